/*
 * Records attachment metadata for four storage kinds and deletes attachments across the database,
 * Redis and storage. Each save method fills an Attachment with a type code and storage location,
 * then passes it to FinalOperationService. The codes are "1" for a file under a folder, "0" for
 * bytes held as a database Blob, "2" for a MinIO object and "3" for an Aliyun OSS object.
 * delAttachment reverses a save: it removes the local file, cache entries, database rows and the
 * remote object, branching on the same type codes. The servlet context is needed only for
 * resolving local file paths and is injected through ServletContextAware.
 */
package bap.plugins.upload.service;

import bap.core.domain.IdEntity;
import bap.core.service.BaseService;
import bap.plugins.upload.domain.AttachBlobEntity;
import bap.plugins.upload.domain.AttachRow;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.minio.MinioUtil;
import bap.plugins.upload.utils.operation.FinalOperationService;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.hibernate.LobHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.ServletContextAware;

@Service
public class AttachmentService extends BaseService implements ServletContextAware {

    @Autowired
    private AttachRowService attachRowService;
    @Autowired
    private FinalOperationService operationService;
    @Autowired
    private MinioUtil minioUtil;
    @Autowired
    private AliyunOssUtil aliyunOssUtil;
    /**
     * Set by Spring through setServletContext; delAttachment uses it to find the web root.
     */
    private ServletContext sc;

    /**
     * 保存添加上传基本信息
     * @param attachName
     * @param physicalName
     * @param floder
     * @param size
     * @param duration
     * @return
     */
    public Attachment saveAttachment(String attachName, String physicalName, String floder, String size,
            String duration) {
        Attachment attach = new Attachment();
        attach.setAttachName(attachName);

        attach.setAttachType("1");

        // Backslashes become forward slashes, so folder "upload\img" with "x.png" gives fileName
        // "upload/img/x.png".
        floder = floder.replaceAll("\\\\", "/");
        attach.setPhysicalName(physicalName);
        // 文件保存路径
        attach.setFileName(floder + "/" + physicalName);
        attach.setSize(size);
        // 时长
        attach.setDuration(duration);
        // 交由操作服务处理
        operationService.handle(attach);
        return attach;
    }

    public Attachment saveAttachment(String attachName, String duration, InputStream input) {
        Blob fileblob = null;
        Attachment attach = new Attachment();
        try {
            // The whole stream is read into memory, and any failure in reading or Blob creation is
            // rethrown as a RuntimeException.
            byte[] bytes = input.readAllBytes();
            LobHelper helper = baseDao.getSession().getLobHelper();
            fileblob = helper.createBlob(bytes);
            // Size is the Blob length in bytes as a string.
            attach.setSize(fileblob.length() + "");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // 时长
        attach.setDuration(duration);
        attach.setAttachName(attachName);
        attach.setAttachType("0");
        AttachBlobEntity abe = new AttachBlobEntity();
        abe.setAttachContent(fileblob);
        // The Blob entity is saved before its id is linked, so the attachment can point at its
        // generated id.
        baseDao.save(abe);
        attach.setBlobEntityId(abe.getId());
        // 交由操作服务处理
        operationService.handle(attach);
        return attach;
    }

    /**
     * 保存添加上传基本信息
     * @param origName
     * @param reName
     * @param bucketName
     * @param objectName
     * @param size
     * @param duration
     * @return
     */
    public Attachment saveAttachment2Minio(String origName, String reName, String bucketName, String objectName,
            String size, String duration) {
        Attachment attach = new Attachment();
        attach.setAttachName(origName);
        attach.setPhysicalName(reName);
        attach.setBucketName(bucketName);
        // MinIO uploads store the bucket and object name; delAttachment uses both to remove the
        // object.
        attach.setAttachType("2");
        attach.setFileName(objectName);
        attach.setSize(size);
        // 时长
        attach.setDuration(duration);
        // 交由操作服务处理
        operationService.handle(attach);
        return attach;
    }

    /**
     * 保存添加上传基本信息
     * @param origName
     * @param reName
     * @param bucketName
     * @param objectName
     * @param size
     * @param duration
     * @return
     */
    public Attachment saveAttachment2Oss(String origName, String reName, String bucketName, String objectName,
            String size, String duration) {
        Attachment attach = new Attachment();
        attach.setAttachName(origName);
        attach.setPhysicalName(reName);
        attach.setBucketName(bucketName);
        // Same shape as the MinIO variant, but type "3" routes deletion to the Aliyun OSS client.
        attach.setAttachType("3");
        attach.setFileName(objectName);
        attach.setSize(size);
        // 时长
        attach.setDuration(duration);
        // 交由操作服务处理
        operationService.handle(attach);
        return attach;
    }

    /**
     * 删除文件,无论是否删除成功,都会删除数据库记录
     * @param attachId
     * @return
     */
    @Transactional
    public boolean delAttachment(String attachId) {
        // Never reassigned, so the method returns true whenever it completes without an exception.
        boolean success = true;
        String json = RedisUtil.get(Constant.UPLOAD_KEY + attachId);
        // The Redis copy is preferred; the database is consulted only when the cache has no usable
        // entry.
        Attachment attach = JSON.parseObject(json, Attachment.class);
        if (ObjectUtils.isEmpty(attach)) {
            attach = baseDao.get(Attachment.class, attachId);
        }
        if (attach != null) {
            String absolute = attach.getFileName();
            if (absolute != null && !"".equals(absolute)) {
                String webpath = sc.getRealPath("/");
                // The stored relative fileName is resolved under the web root. The result of
                // File.delete is ignored, so a missing file does not stop the rest.
                absolute = webpath.replaceAll("\\\\", "/") + "/" + absolute;
                new File(absolute).delete();
            }
            RedisUtil.del(Constant.UPLOAD_KEY + attach.getId());
            List<AttachRow> attachRows = baseDao.findByHql("from AttachRow where attachmentId=?", attach.getId());
            if (!CollectionUtils.isEmpty(attachRows)) {
                // Only the first relation row's cache entry is edited; its record and field decide
                // the key.
                AttachRow attachRow = attachRows.get(0);
                if (!Constant.CLASSNAMELIST.contains(attachRow.getClassName())) {
                    String key = Constant.PROJECT_KEY + attachRow.getClassName() + "_" + attachRow.getFiledName() + "_"
                            + attachRow.getRecordId();
                    String relationJson = RedisUtil.get(key);
                    if (StringUtil.isNotEmpty(relationJson)) {
                        JSONObject relation = JSONObject.parseObject(relationJson);
                        String attachmentId = relation.getString("attachmentId");
                        // Removes the "id," segment, e.g. "a,b,c," minus b gives "a,c,". If
                        // nothing remains, the key is deleted.
                        attachmentId = attachmentId.replaceAll(attachId + ",", "");
                        if (StringUtils.isEmpty(attachmentId)) {
                            RedisUtil.del(key);
                        } else {
                            relation.put("attachmentId", attachmentId);
                            RedisUtil.set(key, relation.toString());
                        }
                    }
                }
            }

            // The database deletions follow in order: the attachment itself, its Blob row for type
            // "0", then all its relation rows.
            baseDao.delete(attach);

            if ("0".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBlobEntityId())) {
                baseDao.delete(AttachBlobEntity.class, attach.getBlobEntityId());
            }

            // 删除其关联的业务关系表
            attachRowService.deleteAttachmentRow(new String[] {attachId});

            // Remote objects are deleted last, after the database work, and only when a bucket
            // name is recorded.
            if ("2".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBucketName())) {
                minioUtil.delete(attach.getBucketName(), attach.getFileName());
            }
            if ("3".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBucketName())) {
                aliyunOssUtil.delete(attach.getBucketName(), attach.getFileName());
            }
        }
        return success;
    }

    @Override
    public void setServletContext(ServletContext sc) {
        this.sc = sc;
    }
}
