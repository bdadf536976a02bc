/*
 * Uploads through the test host with saveType 3 and checks the object over HTTP at the configured
 * OSS endpoint. It also checks the per-thread client that download leaves open, the fields
 * ossGetSign returns for browser direct upload, and ossCallBack's signature and key-address
 * checks. Object URLs are built path-style, as endpoint/bucket/key.
 */
package bap.plugins.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.properties.PropertiesUtil;

import com.aliyun.oss.OSS;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

/** The OSS store against the stand-in OSS server that stubs/services.sh starts. */
public class OssTest {

    private static final String OSS = PropertiesUtil.getValue("contextVariables.properties", "aliyun.oss.endpoint")
            + "/" + PropertiesUtil.getValue("contextVariables.properties", "aliyun.oss.bucketName") + "/";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Sends the given request to the object's URL and returns the raw body and status.
     */
    private static HttpResponse<byte[]> object(HttpRequest.Builder request, String key) throws Exception {
        return CLIENT.send(request.uri(URI.create(OSS + key)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void ossUploadDownloadPreviewAndCancel() throws Exception {
        byte[] content = "oss object".getBytes();
        JSONObject att = TestHost.uploaded("oss.txt", content,
                "folder", "/upload", "plicyType", "uuid", "saveType", "3", "folderPolicy", "2");
        assertEquals("3", att.getString("attachType"));
        assertEquals("bap-upload", att.getString("bucketName"));
        String key = att.getString("fileName");
        assertEquals(att.getString("physicalName"), key.substring(key.lastIndexOf('/') + 1));
        assertArrayEquals(content, object(HttpRequest.newBuilder(), key).body());

        String id = att.getString("id");
        assertArrayEquals(content, TestHost.get("/rest/upload/download/" + id).body());
        assertArrayEquals(content, TestHost.get("/rest/upload/previewImg/" + id).body());

        AliyunOssUtil oss = SpringContextHolder.getBean(AliyunOssUtil.class);
        // Closing the stream does not shut down the client download built on this thread.
        oss.download("bap-upload", key).close();
        OSS downloading = oss.getOssClient();
        // getTempURL on another thread fills only that thread's slot. This thread's slot must
        // still hold the download client afterwards.
        Thread other = new Thread(() -> oss.getTempURL("bap-upload", key));
        other.start();
        other.join();
        assertSame("the client this download must shut down", downloading, oss.getOssClient());
        // The test shuts the client down itself, as any caller of download must.
        downloading.shutdown();

        assertEquals(200, TestHost.get("/rest/upload/cancel/" + id).statusCode());
        // After cancel, the object is gone from the server.
        assertEquals(404, object(HttpRequest.newBuilder(), key).statusCode());
        assertTrue(TestHost.query("select id from sys_attachment where id=?", id).isEmpty());
        assertNull(RedisUtil.get("uploadFile:" + id));
    }

    @Test
    public void signForDirectUploadIsTheHmacOfThePolicy() throws Exception {
        // folder=user-dir/ must produce dir user-dir/<uuid>/, with a fresh UUID on each call.
        JSONObject sign = new JSONObject(TestHost.send(HttpRequest.newBuilder(), "/rest/upload/ossGetSign?folder=user-dir/").body());
        String policy = sign.getString("policy");
        // Recomputes HmacSHA1, keyed with the configured secret, over the Base64 policy text,
        // which must equal the returned signature.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(PropertiesUtil.getValue("contextVariables.properties", "aliyun.oss.accessKeySecret")
                .getBytes(), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes())), sign.getString("signature"));
        JSONObject decoded = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        assertTrue(decoded.has("expiration"));
        String dir = sign.getString("dir");
        assertTrue("a new folder of its own under user-dir/", dir.matches("user-dir/[0-9a-f-]{36}/"));
        // The first policy condition limits keys to those starting with dir.
        assertEquals("[\"starts-with\",\"$key\",\"" + dir + "\"]", decoded.getJSONArray("conditions").get(0).toString());
        for (String field : new String[] {"accessid", "host", "expire", "callback"}) {
            assertTrue(field, sign.has(field));
        }
        JSONObject callback = new JSONObject(new String(Base64.getDecoder().decode(sign.getString("callback"))));
        assertTrue(callback.getString("callbackBody").contains("${object}"));
    }

    @Test
    public void callbackSignedByOssRecordsTheObjectAndAWrongSignatureOrKeyRecordsNothing() throws Exception {
        // The RSA key is written as PEM with MIME Base64, which has line breaks. ossCallBack
        // strips those breaks along with the armor.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        byte[] pem = ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n").getBytes();
        // The public key is published under the configured prefix, which is the only kind of
        // address ossCallBack fetches from.
        String ossKeyUrl = PropertiesUtil.getValue("contextVariables.properties", "aliyun.oss.pubKeyUrlPrefix") + "key.pem";
        CLIENT.send(HttpRequest.newBuilder(URI.create(ossKeyUrl)).PUT(HttpRequest.BodyPublishers.ofByteArray(pem)).build(),
                HttpResponse.BodyHandlers.discarding());
        String key = "direct/" + UUID.randomUUID() + ".txt";
        byte[] content = "uploaded by the browser".getBytes();
        object(HttpRequest.newBuilder().PUT(HttpRequest.BodyPublishers.ofByteArray(content)), key);
        // The same PEM is also placed in the bucket at an address outside the prefix. The
        // signature is valid there too, so a refusal in that case can only come from the address.
        object(HttpRequest.newBuilder().PUT(HttpRequest.BodyPublishers.ofByteArray(pem)), key + ".pem");
        // The body is form-encoded the way OSS sends it, with "/" written as %2F.
        String body = "bucket=bap-upload&filename=" + key.replace("/", "%2F") + "&size=" + content.length + "&mimeType=text%2Fplain";

        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(keys.getPrivate());
        // Signs the path, a newline and the body, with no query string. This is the same text
        // ossCallBack rebuilds from the request.
        signature.update(("/rest/upload/ossCallBack\n" + body).getBytes());
        String signed = Base64.getEncoder().encodeToString(signature.sign());
        // The first case changes the body after signing (size=1 followed by the real size), so
        // verification fails. The second case sends the correct body with the key address outside
        // the prefix.
        String[][] refused = {{body.replace("size=", "size=1"), ossKeyUrl}, {body, OSS + key + ".pem"}};
        for (String[] wrong : refused) {
            HttpResponse<String> answer = callback(signed, wrong[1], wrong[0]);
            assertEquals(500, answer.statusCode());
            // A refused callback answers 500 with code "500" in its JSON body.
            assertEquals("500", new JSONObject(answer.body()).getString("code"));
        }
        // Neither refused callback may create an attachment record.
        assertTrue(TestHost.query("select id from sys_attachment where filename=?", key).isEmpty());

        HttpResponse<String> ok = callback(signed, ossKeyUrl, body);
        assertEquals(200, ok.statusCode());
        JSONObject att = new JSONObject(ok.body());
        // The accepted callback records an OSS attachment (type "3") whose fileName is the full
        // object key.
        assertEquals("3", att.getString("attachType"));
        assertEquals(key, att.getString("fileName"));
        assertArrayEquals(content, TestHost.get("/rest/upload/download/" + att.getString("id")).body());
    }

    /**
     * Sends the Base64 signature as authorization and the Base64 key address as x-oss-pub-key-url.
     */
    private static HttpResponse<String> callback(String signed, String keyUrl, String body) throws Exception {
        return TestHost.send(HttpRequest.newBuilder().header("authorization", signed)
                .header("x-oss-pub-key-url", Base64.getEncoder().encodeToString(keyUrl.getBytes()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)), "/rest/upload/ossCallBack");
    }
}
