/*
 * Uploads through the test host with saveType 2 and checks the object directly in MinIO. It first
 * removes the configured bucket so the upload has to create it, then checks download, preview and
 * cancel. A MinIO client built from the same contextVariables.properties settings reads the bucket
 * directly, while TestHost drives the application's REST endpoints.
 */
package bap.plugins.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.properties.PropertiesUtil;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** The MinIO store against S3Proxy, which stubs/services.sh starts. */
public class MinioTest {

    @Test
    public void minioUploadMakesTheBucketAndDownloadsPreviewsAndCancels() throws Exception {
        MinioClient minio = new MinioClient(setting("minio.Endpoint"), setting("minio.AccessKey"), setting("minio.SecretKey"));
        String bucket = setting("minio.bucketName");
        // A bucket must be empty before it can be removed, so its objects are deleted first.
        if (minio.bucketExists(bucket)) {
            for (Result<Item> item : minio.listObjects(bucket)) {
                minio.removeObject(bucket, item.get().objectName());
            }
            minio.removeBucket(bucket);
        }
        byte[] content = "minio object".getBytes();
        JSONObject att = TestHost.uploaded("minio.txt", content,
                "folder", "/upload", "plicyType", "uuid", "saveType", "2", "folderPolicy", "3");
        assertEquals("2", att.getString("attachType"));
        assertEquals(bucket, att.getString("bucketName"));
        String key = att.getString("fileName");
        // folderPolicy "3" puts the object under a folder named for today's day of the month. For
        // example, the key is "07/<physicalName>".
        assertEquals(new SimpleDateFormat("dd").format(new Date()) + "/" + att.getString("physicalName"), key);
        assertArrayEquals(content, minio.getObject(bucket, key).readAllBytes());

        String id = att.getString("id");
        assertArrayEquals(content, TestHost.get("/rest/upload/download/" + id).body());
        assertArrayEquals(content, TestHost.get("/rest/upload/previewImg/" + id).body());

        assertEquals(200, TestHost.get("/rest/upload/cancel/" + id).statusCode());
        // Cancel must delete the object itself, leaving the bucket empty.
        assertFalse(minio.listObjects(bucket).iterator().hasNext());
        assertTrue(TestHost.query("select id from sys_attachment where id=?", id).isEmpty());
        assertFalse(RedisUtil.exists("uploadFile:" + id));
    }

    /**
     * Reads the same settings file the application uses, so the test reaches the same server and
     * bucket.
     */
    private static String setting(String key) {
        return PropertiesUtil.getValue("contextVariables.properties", key);
    }
}
