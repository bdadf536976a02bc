/*
 * Saves an attachment inside one transaction and caches it as JSON in Redis. Every
 * AbstractAttachBusiness bean's saveBefore hook runs before the save, and each saveAfter hook runs
 * after it.
 */
package bap.plugins.upload.utils.operation;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.service.BaseService;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinalOperationService extends BaseService {
    @Transactional
    public Attachment handle(Attachment att) {
        Map<String, AbstractAttachBusiness> beanMap=SpringContextHolder.getBeansOfType(AbstractAttachBusiness.class);
        // When the bean lookup returns null, nothing is saved or cached and the attachment comes
        // back unchanged.
        if (beanMap != null) {
            beanMap.forEach((k, v) -> v.saveBefore(att));
            baseDao.save(att);
            beanMap.forEach((k, v) -> v.saveAfter(att));
            JSONObject jsonObject=(JSONObject)JSONObject.toJSON(att);
            // The id is read after baseDao.save, so the cache key uses whatever id the save left
            // on the object.
            RedisUtil.set(Constant.UPLOAD_KEY+att.getId(), jsonObject.toString());
        }
        return att;
    }
}
