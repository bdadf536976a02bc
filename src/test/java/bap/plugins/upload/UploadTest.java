package bap.plugins.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class UploadTest {

    @Test
    public void diskUploadIsSavedUnderTheDatedFolderAndDownloads() throws Exception {
        byte[] content = "会议纪要 notes\n".getBytes(StandardCharsets.UTF_8);
        JSONObject att = TestHost.uploaded("notes.txt", content,
                "folder", "/upload", "plicyType", "uuid", "saveType", "1", "folderPolicy", "2");
        assertEquals("1", att.getString("attachType"));
        String month = new SimpleDateFormat("yyyy/MM").format(new Date());
        assertTrue(att.getString("fileName"), att.getString("fileName").matches("/upload/" + month + "/[0-9a-f-]{36}\\.txt"));
        assertArrayEquals(content, Files.readAllBytes(TestHost.WEB_ROOT.resolve(att.getString("fileName").substring(1))));

        HttpResponse<byte[]> download = TestHost.get("/rest/upload/download/" + att.getString("id"));
        assertEquals(200, download.statusCode());
        assertArrayEquals(content, download.body());
        assertEquals("attachment; filename=notes.txt", download.headers().firstValue("Content-disposition").get());
    }
}
