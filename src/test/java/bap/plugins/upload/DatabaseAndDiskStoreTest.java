/*
 * Uploads files through the test host with the database store (saveType 0) and the disk store
 * (saveType 1). It then checks the blob rows, the Redis copy, the download and preview bodies,
 * check_download, cancelling several ids at once, and which uploads the rules refuse. Each upload
 * sends the form fields folder, plicyType, saveType and folderPolicy. Results are read back by SQL
 * through TestHost.query, by RedisUtil and from HTTP status codes and bodies.
 */
package bap.plugins.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachmentService;
import bap.plugins.upload.utils.policy.FileNamePolicy;
import bap.plugins.upload.utils.redis.RedisUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DatabaseAndDiskStoreTest {

    /**
     * Sixteen bytes under a .png name. Every test compares them byte for byte after a round trip,
     * and 2 * IMAGE.length = 32 in the multi-part case.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    @Test
    public void databaseUploadKeepsTheBytesInTheBlobTableAndServesThem() throws Exception {
        // saveType "0" stores the content in sys_attachment_blobentity, and the record reports
        // attachType "0".
        JSONObject att = TestHost.uploaded("图片.png", IMAGE,
                "folder", "/db", "plicyType", "uuid", "saveType", "0", "folderPolicy", "0");
        assertEquals("0", att.getString("attachType"));
        assertArrayEquals(IMAGE, TestHost.query("select attachcontent from sys_attachment_blobentity where id=?",
                att.getString("blobEntityId")).get(0));
        // Every upload also leaves a copy of its record in Redis under "uploadFile:" plus its id.
        assertNotNull(RedisUtil.get("uploadFile:" + att.getString("id")));

        HttpResponse<byte[]> download = TestHost.get("/rest/upload/download/" + att.getString("id"));
        assertArrayEquals(IMAGE, download.body());
        // The expected header name is the GBK bytes of the name read back one byte per char. The
        // two CJK characters take two bytes each, so "图片.png" becomes 8 chars.
        String name = new String("图片.png".getBytes("GBK"), StandardCharsets.ISO_8859_1);
        assertEquals("attachment; filename=" + name, download.headers().firstValue("Content-disposition").get());
        assertArrayEquals(IMAGE, TestHost.get("/rest/upload/previewImg/" + att.getString("id")).body());

        // Calls saveAttachment directly inside a transaction, with a stream made of two joined
        // copies. The blob must hold all 32 bytes, not only the first part.
        Attachment parts = new TransactionTemplate(SpringContextHolder.getBean(PlatformTransactionManager.class)).execute(
                status -> SpringContextHolder.getBean(AttachmentService.class).saveAttachment("parts.txt", null,
                        new SequenceInputStream(new ByteArrayInputStream(IMAGE), new ByteArrayInputStream(IMAGE))));
        assertEquals(2 * IMAGE.length, TestHost.query("select attachcontent from sys_attachment_blobentity where id=?",
                parts.getBlobEntityId()).get(0).length);
    }

    @Test
    public void diskPreviewAndCheckBeforeDownload() throws Exception {
        JSONObject att = TestHost.uploaded("photo.png", IMAGE,
                "folder", "/img", "plicyType", "date", "saveType", "1", "folderPolicy", "3");
        String id = att.getString("id");
        assertTrue(att.getString("physicalName").matches("\\d{20}\\.png"));
        // Renaming by date keeps the file in its original directory.
        assertEquals(new File("/img"), FileNamePolicy.reName(new File("/img/photo.png"), "date").getParentFile());
        assertArrayEquals(IMAGE, TestHost.get("/rest/upload/previewImg/" + id).body());
        HttpResponse<byte[]> check = TestHost.get("/rest/upload/check_download/" + id);
        assertEquals(200, check.statusCode());
        // While the file exists, check_download answers 200 with an empty JSON object.
        assertEquals("{}", new String(check.body(), StandardCharsets.UTF_8));

        // fileName starts with "/". substring(1) makes it relative, so resolve stays under
        // WEB_ROOT; an absolute argument would replace the root entirely.
        Files.delete(TestHost.WEB_ROOT.resolve(att.getString("fileName").substring(1)));
        check = TestHost.get("/rest/upload/check_download/" + id);
        // With the file gone, both check_download and download fail with 500, and check_download
        // gives the message "文件不存在".
        assertEquals(500, check.statusCode());
        assertEquals("文件不存在", new JSONObject(new String(check.body(), StandardCharsets.UTF_8)).getString("errorMessage"));
        assertEquals("download of the missing file", 500, TestHost.get("/rest/upload/download/" + id).statusCode());
    }

    @Test
    public void withNoWhitelistAFileNameWithoutSuffixIsSaved() throws Exception {
        // Points the property lookup at an empty properties file, so no suffix whitelist is
        // configured. The finally block clears the property so that later tests read the normal
        // settings.
        Path settings = Files.createTempFile("contextVariables", ".properties");
        System.setProperty("contextVariables.properties", settings.toString());
        try {
            JSONObject att = TestHost.uploaded("Makefile", "all:".getBytes(),
                    "folder", "/plain", "plicyType", "uuid", "saveType", "1", "folderPolicy", "0");
            // plicyType "uuid" gives a 36-character name. A file without a suffix gets no
            // extension appended.
            assertTrue(att.getString("physicalName").matches("[0-9a-f-]{36}"));
        } finally {
            System.clearProperty("contextVariables.properties");
        }
    }

    @Test
    public void cancelOfTwoIdsRemovesRecordsBlobFileAndRedisCopies() throws Exception {
        JSONObject disk = TestHost.uploaded("a.txt", "disk".getBytes(),
                "folder", "/cancel", "plicyType", "other", "saveType", "1", "folderPolicy", "1");
        JSONObject db = TestHost.uploaded("b.txt", "blob".getBytes(),
                "folder", "/cancel", "plicyType", "uuid", "saveType", "0", "folderPolicy", "0");
        Path file = TestHost.WEB_ROOT.resolve(disk.getString("fileName").substring(1));
        assertTrue(Files.exists(file));

        // Two ids joined by a comma cancel both attachments in one request, even though they use
        // different stores.
        HttpResponse<byte[]> cancel = TestHost.get("/rest/upload/cancel/" + disk.getString("id") + "," + db.getString("id"));
        assertEquals(200, cancel.statusCode());
        assertFalse(Files.exists(file));
        for (JSONObject att : new JSONObject[] {disk, db}) {
            assertTrue(TestHost.query("select id from sys_attachment where id=?", att.getString("id")).isEmpty());
            assertNull(RedisUtil.get("uploadFile:" + att.getString("id")));
        }
        // Cancelling the database upload also deletes its blob row.
        assertTrue(TestHost.query("select id from sys_attachment_blobentity where id=?", db.getString("blobEntityId")).isEmpty());
    }

    @Test
    public void uploadRulesRefuseWhatTheyMust() throws Exception {
        String[] form = {"folder", "/rules", "plicyType", "uuid", "saveType", "1", "folderPolicy", "0"};
        assertEquals("suffix outside the whitelist", 500, TestHost.upload("run.exe", "x".getBytes(), form).statusCode());
        // "tx" is only the start of a whitelisted suffix, so the check must compare whole
        // suffixes.
        assertEquals("suffix only a part of a whitelisted one", 500, TestHost.upload("run.tx", "x".getBytes(), form).statusCode());
        // 10485761 = 10 * 1024 * 1024 + 1, which is one byte over the limit.
        assertEquals("over upload_file_maxsize", 500, TestHost.upload("big.txt", new byte[10485761], form).statusCode());
        // The per-request fileExt field narrows the accepted suffixes to pdf and doc, so .txt is
        // refused.
        assertEquals("extension not in fileExt", 500, TestHost.upload("a.txt", "x".getBytes(),
                "folder", "/rules", "plicyType", "uuid", "saveType", "1", "folderPolicy", "0", "fileExt", "pdf,doc").statusCode());
        // None of the refused uploads above may leave a file behind.
        try (Stream<Path> saved = Files.list(TestHost.WEB_ROOT.resolve("rules"))) {
            assertEquals(0, saved.count());
        }
        // "/../outside" would land next to the web root; the upload must fail and create nothing
        // there.
        assertEquals("folder outside the web root", 500, TestHost.upload("a.txt", "x".getBytes(),
                "folder", "/../outside", "plicyType", "uuid", "saveType", "1", "folderPolicy", "0").statusCode());
        assertFalse(Files.exists(TestHost.WEB_ROOT.resolveSibling("outside")));
        // saveType 7 matches no store and is refused.
        assertEquals("unknown saveType", 500, TestHost.upload("a.txt", "x".getBytes(),
                "folder", "/rules", "plicyType", "uuid", "saveType", "7", "folderPolicy", "0").statusCode());
    }
}
