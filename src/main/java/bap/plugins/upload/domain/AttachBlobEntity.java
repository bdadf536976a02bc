/*
 * Stores attachment content as a JDBC Blob in its own table. An Attachment points at a row through
 * blobEntityId, and the preview endpoint streams this Blob when attachType is "0".
 */
package bap.plugins.upload.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import java.sql.Blob;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 附件存储实体类
 */
@Description("附件存储表")
@Entity
@Table(name="sys_attachment_blobentity")
public class AttachBlobEntity extends IdEntity{
	

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 6285099877121147185L;
	
	@Description("附件内容")
	@Column(name="attachcontent")
	private Blob attachContent;

	public Blob getAttachContent() {
		return attachContent;
	}

	public void setAttachContent(Blob attachContent) {
		this.attachContent = attachContent;
	}
}
