/*
 * Shared Redis key prefixes, plus a class-name list read once from redis.properties. The list is
 * split on commas without trimming, and it is empty when the property is absent.
 */
package bap.plugins.upload.utils.redis;

import bap.util.properties.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constant {

    // 上传redis缓存
    public static final String UPLOAD_KEY = "uploadFile:";
    // 项目文档redis标识
    public static final String PROJECT_KEY = "projectObj:";
    //读取properties中的数据,拼装List
    public static final List<String> CLASSNAMELIST= PropertiesUtil.getValue("redis.properties","classNameList") !=null ? Arrays.asList(PropertiesUtil.getValue("redis.properties","classNameList").split(",")) : new ArrayList<>();
}
