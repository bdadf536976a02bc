/*
 * Checks how attachments are tied to a record's field with UploadUtil: saving, listing, updating
 * and deleting relations, and how cancel updates them. It also checks that a save hook found by
 * the component scan runs around each save. Report relations keep a Redis entry under
 * "projectObj:<class>_<field>_<record>"; Listed relations do not. Listing goes through both
 * UploadUtil and the REST path /rest/upload/<class>/<field>/<record>.
 */
package bap.plugins.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.UploadUtil;
import bap.plugins.upload.utils.operation.AbstractAttachBusiness;
import bap.plugins.upload.utils.redis.RedisUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.stereotype.Component;

public class RelationTest {

    /** Not in classNameList: its attachment lists come from Redis. */
    static class Report {
    }

    /** In the test redis.properties' classNameList: its attachment lists come from the database. */
    static class Listed {
    }

    /** A save hook as another plug-in hands it in; the component scan finds it. */
    @Component
    public static class SaveHook implements AbstractAttachBusiness {
        /**
         * Shared by every test and written from request threads, so it uses a thread-safe list.
         * Readers filter it by attachment name.
         */
        static final List<String> CALLS = new CopyOnWriteArrayList<>();

        @Override
        public Attachment saveBefore(Attachment attachment) {
            // Records whether the attachment already had an id at the time of the call, which
            // tells before-save from after-save.
            CALLS.add("before " + attachment.getAttachName() + " saved=" + (attachment.getId() != null));
            return attachment;
        }

        @Override
        public Attachment saveAfter(Attachment attachment) {
            CALLS.add("after " + attachment.getAttachName() + " saved=" + (attachment.getId() != null));
            return attachment;
        }
    }

    /**
     * Stores a file on disk whose content is its own name and returns the new attachment id.
     */
    private static String upload(String name) throws Exception {
        return TestHost.uploaded(name, name.getBytes(), "folder", "/rel", "plicyType", "uuid", "saveType", "1",
                "folderPolicy", "0").getString("id");
    }

    /**
     * Collects the ids in the data array of the REST listing for one record and field.
     */
    private static Set<String> listed(Class<?> entityClass, String field, String record) throws Exception {
        String body = new String(TestHost.get("/rest/upload/" + entityClass.getName() + "/" + field + "/" + record).body(),
                StandardCharsets.UTF_8);
        return new JSONObject(body).getJSONArray("data").toList().stream()
                .map(att -> (String) ((java.util.Map<?, ?>) att).get("id")).collect(Collectors.toSet());
    }

    private static Set<String> ids(Collection<Attachment> attachments) {
        return attachments.stream().map(Attachment::getId).collect(Collectors.toSet());
    }

    @Test
    public void relatedAttachmentsAreListedFromRedisOrFromTheDatabase() throws Exception {
        for (Class<?> entityClass : new Class<?>[] {Report.class, Listed.class}) {
            String record = UUID.randomUUID().toString();
            Set<String> both = Set.of(upload("a.txt"), upload("b.txt"));
            UploadUtil.saveAttachRelation(entityClass, "files", record, both.toArray(new String[0]));
            String entry = RedisUtil.get("projectObj:" + entityClass.getName() + "_files_" + record);
            // Only Report, which is not in classNameList, gets a Redis relation entry.
            assertEquals(entityClass == Report.class, entry != null);

            assertEquals(both, listed(entityClass, "files", record));
            // Listing by class name and listing by class must both return the same two ids as the
            // REST path.
            assertEquals(both, ids(UploadUtil.getAttachmentList(entityClass.getName(), "files", record)));
            assertEquals(both, ids(UploadUtil.getAttachmentList(entityClass, "files", record)));
        }
    }

    @Test
    public void updateReplacesAndDeleteRemovesRelationsAndOnRequestTheAttachments() throws Exception {
        String record = UUID.randomUUID().toString();
        UploadUtil.saveAttachRelation(Report.class, "docs", record, new String[] {upload("old1.txt"), upload("old2.txt")});
        String kept = upload("kept.txt");
        // Update replaces the two old relations with the single new one.
        UploadUtil.updateAttachmentRow(Report.class, "docs", record, new String[] {kept});
        assertEquals(Set.of(kept), listed(Report.class, "docs", record));

        // With false, only the relations are removed: the attachment and its Redis copy stay.
        UploadUtil.deleteAttachmentRow(new String[] {record}, Report.class, "docs", false);
        assertTrue(listed(Report.class, "docs", record).isEmpty());
        assertTrue(TestHost.query("select id from sys_attachrow where recordid=?", record).isEmpty());
        assertNotNull(RedisUtil.get("uploadFile:" + kept));

        UploadUtil.saveAttachRelation(Report.class, "docs", record, new String[] {kept});
        // With true, the related attachments are deleted as well.
        UploadUtil.deleteAttachmentRow(new String[] {record}, Report.class, "docs", true);
        assertTrue(TestHost.query("select id from sys_attachment where id=?", kept).isEmpty());
        assertNull(RedisUtil.get("uploadFile:" + kept));
    }

    @Test
    public void cancelTakesTheAttachmentOutOfTheRecordsRelationEntry() throws Exception {
        String record = UUID.randomUUID().toString();
        String gone = upload("gone.txt");
        String stays = upload("stays.txt");
        UploadUtil.saveAttachRelation(Report.class, "files", record, new String[] {gone, stays});
        assertEquals(200, TestHost.get("/rest/upload/cancel/" + gone).statusCode());
        // The entry keeps ids as a comma-terminated list. After cancelling one of two, "stays,"
        // remains.
        assertEquals(stays + ",", new JSONObject(RedisUtil.get("projectObj:" + Report.class.getName() + "_files_" + record))
                .getString("attachmentId"));
        assertEquals(Set.of(stays), listed(Report.class, "files", record));
        // Cancel also deletes the cancelled attachment's relation row.
        assertTrue(TestHost.query("select id from sys_attachrow where attachmentid=?", gone).isEmpty());
    }

    @Test
    public void saveHooksRunBeforeAndAfterEverySave() throws Exception {
        upload("hooked.txt");
        List<String> calls = SaveHook.CALLS.stream().filter(call -> call.contains("hooked.txt")).collect(Collectors.toList());
        // One upload gives exactly two calls: before with no id, then after with the id set.
        assertEquals(List.of("before hooked.txt saved=false", "after hooked.txt saved=true"), calls);
    }
}
