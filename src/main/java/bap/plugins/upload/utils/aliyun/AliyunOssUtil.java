/*
 * Wraps the Aliyun OSS client for server-side upload, download, delete and one-hour links, and for
 * browser direct upload: it signs a POST policy and later checks the OSS upload callback before it
 * records the attachment. Every operation gets a fresh client from getClient, which also stores
 * that client in a per-thread slot. Upload, delete, getTempURL and ossGetSign shut their client
 * down in a finally block. Download leaves its client open, because the returned stream still
 * reads through it. ossGetSign and ossCallBack share one contract: the callbackBody variables set
 * in ossGetSign are the form fields that ossCallBack parses.
 */
package bap.plugins.upload.utils.aliyun;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.logger.LoggerBox;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachmentService;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;

/**
 * 阿里云oss对象存储工具类
 */

@Component
public class AliyunOssUtil {

    /**
     * 服务器访问地址
     */
    @Value("${aliyun.oss.endpoint}")
    private String endpoint;
    /**
     * AccessKeyId
     */
    @Value("${aliyun.oss.accessKeyId}")
    private String accessKeyId;
    /**
     * AccessKeySecret
     */
    @Value("${aliyun.oss.accessKeySecret}")
    private String accessKeySecret;

    /**空间名称*/
    @Value("${aliyun.oss.bucketName}")
    private String bucketName;

    /**上传回调地址*/
    @Value("${aliyun.oss.callbackUrl}")
    private String callbackUrl;

    /**上传回调公钥地址须以此开头*/
    @Value("${aliyun.oss.pubKeyUrlPrefix}")
    private String pubKeyUrlPrefix;

    /**本线程最近一次取得的oss客户端*/
    private final ThreadLocal<OSS> ossClient = new ThreadLocal<>();

    /**
     * Asserts that the bucket setting no longer holds its literal placeholder text. upload and the
     * host built in ossGetSign both read the bucket through this method.
     */
    public String getBucketName() {
        Assert.isTrue(!"${aliyun.oss.bucketName}".equals(bucketName),"请在contextVariables.properties文件中配置aliyun.oss.bucketName参数");
        return bucketName;
    }

    /**
     * Returns the client built most recently on the calling thread, or null if none has been built
     * there. Clients built on other threads never change this value, as OssTest checks. After
     * download, this is the open client the caller must shut down.
     */
    public OSS getOssClient() {
        return ossClient.get();
    }

    /**
     * 获取oss java client 对象
     * @return
     */
    private OSS getClient(){
        // Each assertion fails with an IllegalArgumentException while a setting still equals its
        // own placeholder text, so no client is built from placeholder values.
        Assert.isTrue(!"${aliyun.oss.endpoint}".equals(endpoint),"请在contextVariables.properties文件中配置aliyun.oss.endpoint参数");
        Assert.isTrue(!"${aliyun.oss.accessKeyId}".equals(accessKeyId),"请在contextVariables.properties文件中配置aliyun.oss.accessKeyId参数");
        Assert.isTrue(!"${aliyun.oss.accessKeySecret}".equals(accessKeySecret),"请在contextVariables.properties文件中配置aliyun.oss.accessKeySecret参数");
        // Every call builds a new client and overwrites this thread's slot without shutting down
        // the previous one. A download client must therefore be taken with getOssClient and shut
        // down before the same thread calls another method here.
        ossClient.set(new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret));
        return ossClient.get();
    }

    /**
     * 上传文件到oss
     * @param inputStream
     * @param objectName
     */
    public void upload(InputStream inputStream,String objectName) {
        OSS client=getClient();
        try {
            // The bucket comes from configuration, not from a parameter. A failure is logged and
            // rethrown as a RuntimeException, and the finally block still shuts the client down.
            client.putObject(getBucketName(), objectName, inputStream);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("上传文件到oss中发生错误",e);
            throw new RuntimeException(e);
        } finally {
            client.shutdown();
        }
    }

    /**
     * 从oss上下载文件, 读取完毕后由调用方关闭getOssClient()
     * @param bucketName
     * @param objectName
     */
    public InputStream download(String bucketName,String objectName){
        try{
            // There is no finally block here, because shutting the client down would cut off the
            // returned object stream before the caller reads it.
            return getClient().getObject(bucketName, objectName).getObjectContent();
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从oss中下载文件发生错误",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 删除oss上的文件
     * @param bucketName
     * @param objectName
     */
    public void delete(String bucketName,String objectName){
        OSS client=getClient();
        try{
            client.deleteObject(bucketName, objectName);
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从oss中删除文件发生错误",e);
            throw new RuntimeException(e);
        } finally {
            client.shutdown();
        }
    }

    /**
     * 获取文件的临时访问地址
     * @param bucketName
     * @param objectName
     */
    public URL getTempURL(String bucketName,String objectName){
        OSS client=getClient();
        try{
            // The link expires one hour after signing: 3600 * 1000L = 3,600,000 ms. The L suffix
            // keeps the sum in long arithmetic. SDK exceptions pass through without being logged
            // or wrapped.
            return client.generatePresignedUrl(bucketName, objectName, new Date(System.currentTimeMillis() + 3600 * 1000L));
        } finally {
            client.shutdown();
        }
    }

    /**
     * 服务端签名直传: 生成浏览器直传oss所需的签名表单
     * @param request
     * @param response
     */
    public String ossGetSign(HttpServletRequest request, HttpServletResponse response) {
        //每次签名给出新的唯一目录, 直传不能覆盖已有的对象
        String dir = (request.getParameter("folder") == null ? "" : request.getParameter("folder")) + UUID.randomUUID() + "/";
        OSS client=getClient();
        try {
            // The policy is valid for 30 seconds from now. The same instant is sent as "expire" in
            // whole seconds.
            long expireEndTime = System.currentTimeMillis() + 30 * 1000L;
            PolicyConditions policyConds = new PolicyConditions();
            // The StartWith condition on the object key means a form signed here can only write
            // keys under dir. For folder=user-dir/ that is user-dir/<uuid>/; with no folder
            // parameter it is just <uuid>/.
            policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);
            String postPolicy = client.generatePostPolicy(new Date(expireEndTime), policyConds);
            JSONObject callback = new JSONObject();
            callback.put("callbackUrl", callbackUrl);
            // OSS fills in ${bucket}, ${object}, ${size} and ${mimeType} when it calls back.
            // ossCallBack reads bucket, filename and size from this body, so renaming a field here
            // breaks that method.
            callback.put("callbackBody", "bucket=${bucket}&filename=${object}&size=${size}&mimeType=${mimeType}");
            callback.put("callbackBodyType", "application/x-www-form-urlencoded");
            JSONObject json = new JSONObject();
            json.put("accessid", accessKeyId);
            // The policy is sent as Base64 of its UTF-8 JSON. OssTest checks that the signature
            // equals HmacSHA1, keyed with the access key secret, over that Base64 text.
            json.put("policy", BinaryUtil.toBase64String(postPolicy.getBytes(StandardCharsets.UTF_8)));
            json.put("signature", client.calculatePostSignature(postPolicy));
            json.put("dir", dir);
            json.put("host", endpoint.replaceFirst("://", "://" + getBucketName() + "."));
            // Milliseconds become whole seconds by integer division. For example, 1000030999 ms
            // gives "1000030".
            json.put("expire", String.valueOf(expireEndTime / 1000));
            json.put("callback", BinaryUtil.toBase64String(callback.toString().getBytes(StandardCharsets.UTF_8)));
            response.setHeader("Access-Control-Allow-Origin", "*"); // 解决跨域问题
            response.setHeader("Access-Control-Allow-Methods", "GET, POST");
            return json.toString();
        } finally {
            client.shutdown();
        }
    }

    /**
     * 服务端签名直传的上传回调: 验证oss的签名后保存附件信息
     * @param request
     * @param response
     */
    public String ossCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The raw body is read once and used twice: first for the signature check, then for field
        // parsing. That is why the fields are parsed from this string rather than from request
        // parameters.
        String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        //从x-oss-pub-key-url指向的可信地址取得公钥
        String pubKeyAddr = new String(BinaryUtil.fromBase64String(request.getHeader("x-oss-pub-key-url")), StandardCharsets.UTF_8);
        // The decoded key address must start with the configured prefix. Any other address is
        // refused before anything is fetched from it.
        if (!pubKeyAddr.startsWith(pubKeyUrlPrefix)) {
            throw new SecurityException("oss回调公钥地址不可信");
        }
        URL pubKeyUrl = new URL(pubKeyAddr);
        String pubKey;
        try (InputStream in = pubKeyUrl.openStream()) {
            // Removes the PEM armor lines and all whitespace, including the line breaks of
            // MIME-style Base64. What remains is the Base64 X.509 key that X509EncodedKeySpec
            // expects.
            pubKey = StreamUtils.copyToString(in, StandardCharsets.UTF_8)
                    .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        }
        // The signed text is the URL-decoded path, then "?query" if there is a query string, then
        // a newline, then the body. For example: "/rest/upload/ossCallBack\nbucket=...".
        String authStr = URLDecoder.decode(request.getRequestURI(), "UTF-8")
                + (request.getQueryString() == null ? "" : "?" + request.getQueryString()) + "\n" + body;
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BinaryUtil.fromBase64String(pubKey))));
        signature.update(authStr.getBytes(StandardCharsets.UTF_8));
        // The authorization header holds the Base64 RSA signature. A mismatch throws before
        // anything is parsed or saved.
        if (!signature.verify(BinaryUtil.fromBase64String(request.getHeader("authorization")))) {
            throw new SecurityException("oss回调签名验证失败");
        }
        Map<String, String> param = new HashMap<>();
        // Splitting with a limit of 2 keeps any '=' inside a value. A pair without '=' maps to "".
        // For example, "filename=direct%2Fa.txt" gives filename "direct/a.txt".
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            param.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String objectName = param.get("filename");
        // Keeps the last path segment, so "direct/a.txt" gives "a.txt". A key without '/' is kept
        // whole, since -1 + 1 = 0. A body without filename makes objectName null and throws
        // NullPointerException here.
        String fileName = objectName.substring(objectName.lastIndexOf('/') + 1);
        // The service is looked up from the Spring context on each callback instead of being
        // injected.
        AttachmentService attachmentService = SpringContextHolder.getBean(AttachmentService.class);
        // The short name is passed as both name arguments. The full key is passed as the object
        // name, and size is passed as the decimal text from the body.
        Attachment attach = attachmentService.saveAttachment2Oss(fileName, fileName, param.get("bucket"), objectName, param.get("size"), null);
        return attach.toJSONString();
    }
}
