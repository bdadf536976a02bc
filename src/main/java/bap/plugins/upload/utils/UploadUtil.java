package bap.plugins.upload.utils;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachRowService;

import java.util.List;

/**
 * 文件上传工具类
 */
public class UploadUtil {
	
	/**
	 * 保存表中字段附件的关系
	 * @param entityClass 实体类
	 * @param filedName 字段名称
	 * @param entityId 实体id
	 * @param attachIdArr 附件id
	 */
	public static void saveAttachRelation(Class<?> entityClass,String filedName,String entityId,String[] attachIdArr) {
		// The service is fetched from the Spring context on every call so that static callers need
		// no injection. The context must already be started.
		AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
		bean.saveAttachRelation(entityClass, filedName, entityId, attachIdArr);
	}
	
	
	/**
	 * 获取附件列表
	 * @param className 类名
	 * @param filedName 字段名称
	 * @param entityId 业务实体id
	 * @return List<Attachment> 附件列
	 */
	 public static List<Attachment> getAttachmentList(String className,String filedName,String entityId) {
		 // This overload takes the class by name. The overload below takes the Class object. Both
		 // go to the same service bean.
		 AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
		 return bean.getAttachmentList(className,filedName,entityId);
	 }
	 /**
	  * 获取附件列表
	  * @param entityClass 实体类
	  * @param filedName 字段名称
	  * @param entityId 业务实体id
	  * @return List<Attachment> 附件列
	  */
  	 public static List<Attachment> getAttachmentList(Class<?> entityClass,String filedName,String entityId) {
  		 AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
  		 return bean.getAttachmentList(entityClass,filedName,entityId);
  	 }
	 
	 
		/**
		 * 根据实体和字段 删除附件
		 */
		public static void deleteAttachmentRow(String[] entityIdArr,Class<?> clazz,String filedName,boolean isDelAttach) {
			// Every id in entityIdArr is handled for the one class and field. isDelAttach is
			// passed to the service unchanged.
			AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
			bean.deleteAttachmentRow(entityIdArr, clazz, filedName, isDelAttach);
		}
		 
		/**
		 * 根据实体和字段 更新附件信息
		 */
		public static void updateAttachmentRow(Class<?> clazz,String filedName,String entityId,String[] attachIdArr) {
			AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
			bean.updateAttachmentRow(clazz, filedName, entityId, attachIdArr);
		}
}
