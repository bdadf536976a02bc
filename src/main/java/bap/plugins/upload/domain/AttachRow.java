/*
 * JPA entity for table sys_attachrow that links one attachment to one field of one business
 * record, identified by entity class name, field name and record id. It holds only plain string
 * columns with getters and setters; the id comes from IdEntity.
 */
package bap.plugins.upload.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 业务表字段与附件关系实体类
 */
@Description("附件关系表")
@Entity
@Table(name="sys_attachrow")
public class AttachRow extends IdEntity {

	private static final long serialVersionUID = 3620582365926618373L;
	/**
	 * Stored as a plain string column with no relationship mapping, so no join to the attachment
	 * is declared here.
	 */
	@Description("附件id")
	@Column(name="attachmentid")
	private String attachmentId;
	/**
	 * The column length is 500 so that long class names fit.
	 */
	@Description("业务实体类名")
	@Column(length=500,name="classname")
	private String className;
	@Description("字段名称")
	@Column(name="filedname")
	private String filedName;
	@Description("业务记录id")
	@Column(name="recordid")
	private String recordId;

	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getFiledName() {
		return filedName;
	}
	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}
	public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
}
