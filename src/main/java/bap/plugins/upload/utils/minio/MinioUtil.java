/*
 * Wraps MinIO object storage for upload, download and delete, with connection settings injected by
 * Spring from properties. Each public operation calls getClient first. getClient validates the
 * settings, builds a fresh MinioClient and creates the configured bucket if it is missing, and
 * only then does the operation run. Any failure is logged and rethrown as RuntimeException.
 */
package bap.plugins.upload.utils.minio;

import bap.core.logger.LoggerBox;

import io.minio.MinioClient;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * minio对象存储工具类
 */

@Component
public class MinioUtil {

    /**
     * A separate named SLF4J logger, used only for the bucket-exists debug message; errors go
     * through LoggerBox instead.
     */
    private Logger logger = LoggerFactory.getLogger("MinioUtilLogger");
    /**
     * 服务器访问地址
     */
    @Value("${minio.Endpoint}")
    private String endpoint;
    /**
     * 用户名
     */
    @Value("${minio.AccessKey}")
    private String accessKey;
    /**
     * 密码
     */
    @Value("${minio.SecretKey}")
    private String secretKey;

    /**空间名称*/
    @Value("${minio.bucketName}")
    private String bucketName;

    public String getBucketName() {
        // If the property is unresolved, the field holds the literal placeholder text, so Spring's
        // Assert throws IllegalArgumentException carrying the configuration hint.
        Assert.isTrue(!"${minio.bucketName}".equals(bucketName),"请在contextVariables.properties文件中配置minio.bucketName参数");
        return bucketName;
    }

    /**
     * 获取minio java client 对象
     * @return
     */
    private MinioClient getClient(){
        Assert.isTrue(!"${minio.Endpoint}".equals(endpoint),"请在contextVariables.properties文件中配置minio.Endpoint参数");
        Assert.isTrue(!"${minio.AccessKey}".equals(accessKey),"请在contextVariables.properties文件中配置minio.AccessKey参数");
        Assert.isTrue(!"${minio.SecretKey}".equals(secretKey),"请在contextVariables.properties文件中配置minio.SecretKey参数");

        MinioClient minioClient=null;
        try {
            //使用MinIO服务的URL，端口，Access key和Secret key创建一个MinioClient对象
            minioClient = new MinioClient(endpoint,accessKey,secretKey);

            //检查存储桶是否已经存在
            boolean isExist = minioClient.bucketExists(bucketName);
            // Only the configured bucketName is checked and created here, even when download or
            // delete are later given a different bucket.
            if(isExist) {
                logger.debug("Bucket 【{}】 already exists.", bucketName);
            } else {
                //创建存储桶
                minioClient.makeBucket(bucketName);
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得Minio客户端对象发生错误",e);
            throw new RuntimeException(e);
        }
        return minioClient;
    }

    /**
     * 上传文件到服务器
     * @param inputStream
     * @param objectName
     * @param stream_size
     */
    public void upload(InputStream inputStream,String objectName,long stream_size,String contentType) {
        // Uploads into the bucket from getBucketName; stream_size and contentType are handed
        // unchanged to putObject.
        MinioClient client=getClient();
        try {
            client.putObject(getBucketName(), objectName , inputStream, stream_size, contentType);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("上传文件到minio中发生错误",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 从服务器上下载文件
     * @param bucketName
     * @param objectName
     */
    public InputStream download(String bucketName,String objectName){
        MinioClient client=getClient();
        InputStream inputStream=null;
        try{
            // Offset 0 reads the object from its first byte; the returned stream passes to the
            // caller, who must close it.
            inputStream = client.getObject(bucketName,objectName, 0L);
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从minio中下载文件发生错误",e);
            throw new RuntimeException(e);
        }
        return inputStream;
    }

    /**
     * 删除minio上的文件
     * @param bucketName
     * @param objectName
     */
    public void delete(String bucketName,String objectName){
        // Unlike upload, the bucket comes from the caller rather than from the configuration.
        MinioClient client=getClient();
        try{
            //服务器上删除,删除存储桶中的对象
            client.removeObject(bucketName,objectName);
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从minio中删除文件发生错误",e);
            throw new RuntimeException(e);
        }
    }

}
