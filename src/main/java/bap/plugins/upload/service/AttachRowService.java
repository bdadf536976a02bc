/*
 * Links uploaded attachments to a business record's field, which is identified by entity class
 * name, field name and record id. Each link is stored as an AttachRow in the database. For entity
 * classes outside Constant.CLASSNAMELIST, the link is also cached in Redis under PROJECT_KEY +
 * "class_field_id" as JSON holding a comma-terminated attachmentId list. Reads for those classes
 * are served from that cache plus per-attachment UPLOAD_KEY entries, while listed classes are read
 * from the database and have their cache keys cleared. Update is delete-then-save, so
 * saveAttachRelation rebuilds the cache from scratch after the deletes.
 */
package bap.plugins.upload.service;

import bap.core.domain.IdEntity;
import bap.core.service.BaseService;
import bap.plugins.upload.domain.AttachRow;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class AttachRowService extends BaseService {

    /**
     * 保存业务表中的文件信息
     * @param entityClass
     * @param filedName
     * @param entityId
     * @param attachIdArr
     */
    public void saveAttachRelation(Class<?> entityClass, String filedName, String entityId, String[] attachIdArr) {
        // An empty or null id array writes nothing and leaves the cache untouched.
        if (attachIdArr != null && attachIdArr.length > 0) {// NOSONAR
            Optional.of(attachIdArr).ifPresent(arr -> {
                // One database row is saved per id; a duplicate id in the array yields duplicate
                // rows.
                Arrays.asList(arr).stream().forEach(id -> {
                    AttachRow row = new AttachRow();
                    row.setAttachmentId(id);
                    row.setClassName(entityClass.getName());
                    row.setFiledName(filedName);
                    row.setRecordId(entityId);
                    baseDao.save(row);
                });
                String key = entityClass.getName() + "_" + filedName + "_" + entityId;
                AttachRow arc = new AttachRow();
                String ids = "";
                // An absent or empty cache entry leaves the merged set empty, so only the new ids
                // are cached.
                String relationJson = RedisUtil.get(Constant.PROJECT_KEY + key);
                JSONObject relation = JSON.parseObject(relationJson);
                Set<String> set = new LinkedHashSet<String>();
                String attachmentId = "";
                if (!ObjectUtils.isEmpty(relation)) {
                    attachmentId = relation.getString("attachmentId");
                    // String.split drops trailing empty strings, so the cached value "a,b," splits
                    // to a and b.
                    String[] split = attachmentId.split(",");
                    set.addAll(Arrays.asList(split));
                }
                // LinkedHashSet keeps first-seen order and removes repeats, e.g. cached "a,b,"
                // plus new b,c gives a,b,c.
                set.addAll(Arrays.asList(attachIdArr));
                for (String value : set) {
                    // Every id, including the last, is followed by a comma: a,b,c becomes
                    // "a,b,c,". The delete in AttachmentService relies on this "id," form.
                    ids += value + ",";
                }
                arc.setAttachmentId(ids);
                arc.setClassName(entityClass.getName());
                arc.setFiledName(filedName);
                arc.setRecordId(entityId);
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(arc);
                // The key fields are dropped because the Redis key already encodes them.
                jsonObject.remove("className");
                jsonObject.remove("filedName");
                jsonObject.remove("recordId");
                // Listed classes are not cached: their relation key and each merged attachment's
                // upload entry are removed instead.
                if (Constant.CLASSNAMELIST.contains(entityClass.getName())) {
                    RedisUtil.del(Constant.PROJECT_KEY + key);
                    for (String attachId : set) {
                        RedisUtil.del(Constant.UPLOAD_KEY + attachId);
                    }
                } else {
                    RedisUtil.set(Constant.PROJECT_KEY + key, jsonObject.toString());
                }
            });
        }
    }

    /**
     * 获取业务表关联的文件信息
     * @param className
     * @param filedName
     * @param entityId
     * @return
     */
    public List<Attachment> getAttachmentList(String className, String filedName, String entityId) {
        String hql = "select a from Attachment a ,AttachRow ar where ar.className=? and ar.filedName=?" +
                "and ar.recordId=? and ar.attachmentId=a.id order by a.uploadTime desc";
        List<Attachment> acs = new ArrayList<Attachment>();
        // Unlisted classes are read only from Redis. Ids whose UPLOAD_KEY entry is missing are
        // skipped silently, and results follow the cached id order rather than upload time.
        if (!Constant.CLASSNAMELIST.contains(className)) {
            String json = RedisUtil.get(Constant.PROJECT_KEY + className + "_" + filedName + "_" + entityId);
            if (StringUtil.isNotBlank(json)) {
                AttachRow relation = JSON.parseObject(json, AttachRow.class);
                if (!ObjectUtils.isEmpty(relation)) {
                    String attachmentId = relation.getAttachmentId();
                    if (StringUtil.isNotBlank(attachmentId)) {
                        String[] split = attachmentId.split(",");
                        for (String attachmentid : split) {
                            String attachmentJson = RedisUtil.get(Constant.UPLOAD_KEY + attachmentid);
                            if (StringUtil.isNotEmpty(attachmentJson)) {
                                Attachment attachment = JSONObject.parseObject(attachmentJson, Attachment.class);
                                acs.add(attachment);
                            }
                        }
                    }
                }
            }
        } else {
            // Listed classes query the database by joining AttachRow to Attachment, newest upload
            // first.
            acs = baseDao.findByHql(hql, className, filedName, entityId);
        }
        return acs;
    }

    public static void main(String[] args) {
        List<Attachment> acs = new ArrayList<Attachment>();
        JSONObject json = new JSONObject();
        json.put("11", acs);
        System.out.println(json);
    }

    /**
     * 获取业务表关联的文件信息
     * @param entityClass
     * @param filedName
     * @param entityId
     * @return
     */
    public List<Attachment> getAttachmentList(Class<?> entityClass, String filedName, String entityId) {
        return getAttachmentList(entityClass.getName(), filedName, entityId);
    }

    /**
     * Removes every relation row for each attachment id but does not touch the Redis relation
     * cache. The array must be non-null because Optional.of rejects null.
     */
    protected void deleteAttachmentRow(String[] atttachIdArr) {
        Optional.of(atttachIdArr).ifPresent(arr -> {
            Arrays.asList(arr).forEach(id -> {
                String deleteHQL = "delete AttachRow ar where ar.attachmentId = ?";
                baseDao.execNoResultHql(deleteHQL, id);
            });
        });
    }

    /**
     * 删除业务表附件关系
     * @param entityIdArr
     * @param clazz
     * @param filedName
     * @param isDelAttach
     */
    public void deleteAttachmentRow(String[] entityIdArr, Class<?> clazz, String filedName, boolean isDelAttach) {
        Optional.of(entityIdArr).ifPresent(arr -> {
            Arrays.asList(arr).forEach(id -> {
                String hql = "from AttachRow ar where ar.recordId=? and ar.className=? and ar.filedName=?";
                // Finds all rows for one record and field. A record with no rows leaves its cache
                // key in place.
                List<AttachRow> ars = baseDao.findByHql(hql, id, clazz.getName(), filedName);
                ars.forEach(ar -> {
                    // When isDelAttach is set, the Attachment row and its cached copy are removed
                    // along with the relation.
                    if (isDelAttach) {
                        baseDao.execNoResultHql("delete from Attachment where id=?", ar.getAttachmentId());
                        RedisUtil.del(Constant.UPLOAD_KEY + ar.getAttachmentId());
                    }
                    RedisUtil.del(Constant.PROJECT_KEY + clazz.getName() + "_" + filedName + "_" + id);
                    baseDao.delete(ar);
                });
            });
        });
    }

    /**
     * 更新业务表附件关系
     * @param clazz
     * @param filedName
     * @param entityId
     * @param attachIdArr
     */
    public void updateAttachmentRow(Class<?> clazz, String filedName, String entityId, String[] attachIdArr) {
        // The old rows and cache are cleared first, so a null or empty attachIdArr leaves the
        // field with no attachments.
        String deleteHQL = "delete AttachRow ar where ar.className=? and ar.recordId = ? and ar.filedName=? ";
        baseDao.execNoResultHql(deleteHQL, clazz.getName(), entityId, filedName);
        RedisUtil.del(Constant.PROJECT_KEY + clazz.getName() + "_" + filedName + "_" + entityId);
        if (attachIdArr != null && attachIdArr.length > 0) {// NOSONAR
            Optional.of(attachIdArr).ifPresent(arr -> {
                saveAttachRelation(clazz, filedName, entityId, attachIdArr);
            });
        }
    }
}
