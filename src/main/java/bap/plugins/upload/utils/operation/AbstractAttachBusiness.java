/*
 * Extension hooks that FinalOperationService runs on an attachment around its save.
 */
package bap.plugins.upload.utils.operation;

import bap.plugins.upload.domain.Attachment;

public interface AbstractAttachBusiness {

    Attachment saveBefore(Attachment attachment);
    Attachment saveAfter(Attachment attachment);
}
