/*
 * Maps attachment metadata to sys_attachment: display and physical names, the storage kind, where
 * the content lives (fileName, bucketName or a blob row id), plus size, upload time and media
 * duration, all held as strings. Implementing JSONString lets org.json serialize it through
 * toJSONString. The controller relies on that for both upload replies and attachment lists.
 */
package bap.plugins.upload.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.core.logger.LoggerBox;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 附件实体类
 */
@Description("附件表")
@Entity
@Table(name="sys_attachment")
public class Attachment extends IdEntity implements JSONString {

	private static final long serialVersionUID = -8684645407188494777L;
	@Description("附件名称")
	@Column(length=500,name="attachname")
	private String attachName;
	@Description("物理名称")
	@Column(length=500,name="physicalname")
	private String physicalName;
	/**
	 * Only this field writes the blobentityid column. The blobEntity relation below maps the same
	 * column as read-only, so setting blobEntity alone changes nothing in the database.
	 */
	@Description("附件存储id")
	@Column(name="blobentityid")
	private String blobEntityId;
	@Description("bucketName")
	@Column(name="bucketname")
	private String bucketName;
	@Description("附件存储实体类")
	@ManyToOne
	@JoinColumn(name="blobentityid",insertable=false,updatable=false)
	private AttachBlobEntity blobEntity;
	/**
	 * Read by the preview endpoint as "0" database blob, "1" local file, "2" MinIO and "3" OSS;
	 * other values produce no content there.
	 */
	@Description("存储类型")
	@Column(length=10,name="attachtype")
	private String attachType;
	/**
	 * Serves as a path suffix for local files and as the object key for MinIO and OSS storage.
	 */
	@Description("相对工程的文件路径")
	@Column(length=500,name="filename")
	private String fileName;
	@Description("附件大小")
	@Column(length=30,name="filesize")			
	private String size;
	/**
	 * Defaults to the creation time as a 14-digit local timestamp, year down to second. A row
	 * loaded from the database replaces it with the stored value.
	 */
	@Description("上传时间")
	@Column(name="uploadtime")
	private String uploadTime=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	@Description("音视频时长(单位：秒)")
	@Column(name="duration")
	private String duration;
	
	public String getUploadTime() {
		return uploadTime;
	}
	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}
	
	public String getAttachName() {
		return attachName;
	}
	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getPhysicalName() {
		return physicalName;
	}
	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getAttachType() {
		return attachType;
	}
	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}
	public String getBlobEntityId() {
		return blobEntityId;
	}
	public void setBlobEntityId(String blobEntityId) {
		this.blobEntityId = blobEntityId;
	}
	public String getBucketName() {
		return bucketName;
	}
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	public AttachBlobEntity getBlobEntity() {
		return blobEntity;
	}
	public void setBlobEntity(AttachBlobEntity blobEntity) {
		this.blobEntity = blobEntity;
	}
	@Override
	public String toJSONString() {
		// Writes id plus nine fields but not blobEntity, so the binary content is never pulled
		// into the JSON. org.json drops a key whose value is null, so unset fields are simply
		// absent.
		JSONObject json=new JSONObject();
		try {
			json.put("id", this.id).put("uploadTime", this.uploadTime)
			.put("attachName", this.attachName).put("size", this.size)
			.put("physicalName", this.physicalName).put("fileName", this.fileName)
			.put("attachType", this.attachType).put("duration", this.duration)
			.put("blobEntityId", this.blobEntityId).put("bucketName", this.bucketName);
		} catch (JSONException e) {
			// On failure the method still returns the keys added before the exception rather than
			// throwing.
			LoggerBox.EXCEPTION_LOGGER.record("附件信息转JSON发生异常。", e);
		}
		return json.toString();
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
}
