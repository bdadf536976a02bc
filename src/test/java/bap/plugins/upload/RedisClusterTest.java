/*
 * Runs RedisClusterUtil's commands against a three-node cluster: string set/get/exists/del, hash
 * set/get/delete and counter increments. It then checks that RedisUtil, running in cluster mode,
 * reads and deletes keys and sees the same Redis copy of an upload that RedisClusterUtil reads.
 */
package bap.plugins.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bap.plugins.upload.utils.redis.RedisClusterUtil;
import bap.plugins.upload.utils.redis.RedisUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import redis.clients.jedis.exceptions.JedisDataException;

/** Runs in a JVM of its own whose redis.properties lists the three cluster nodes (see pom.xml). */
public class RedisClusterTest {

    @Test
    public void clusterUtilCommandsWorkAcrossTheNodes() {
        // The client must see all three cluster nodes.
        assertEquals(3, RedisClusterUtil.getJedis().getClusterNodes().size());
        // Ten distinct keys, which cluster hashing can place on different nodes.
        for (int i = 0; i < 10; i++) {
            RedisClusterUtil.set("cluster:key" + i, "value" + i);
            assertEquals("value" + i, RedisClusterUtil.get("cluster:key" + i));
            assertTrue(RedisClusterUtil.exists("cluster:key" + i));
            // del returns true when a key was removed and false when none existed.
            assertTrue(RedisClusterUtil.del("cluster:key" + i));
            assertFalse(RedisClusterUtil.exists("cluster:key" + i));
        }
        assertFalse(RedisClusterUtil.del("cluster:missing"));
        RedisClusterUtil.sethash("cluster:hash", new HashMap<>(Map.of("a", "1", "b", "2")));
        assertEquals("2", RedisClusterUtil.gethash("cluster:hash", "b"));
        // delhash returns how many fields it removed, here 1.
        assertEquals(Long.valueOf(1), RedisClusterUtil.delhash("cluster:hash", "b"));
        assertNull(RedisClusterUtil.gethash("cluster:hash", "b"));
        // Clears the counter so the increments start from nothing: the first returns 1 and the
        // second returns 2.
        RedisClusterUtil.del("cluster:counter");
        assertEquals(1, RedisClusterUtil.setIncr("cluster:counter", 60));
        assertEquals(2, RedisClusterUtil.setIncr("cluster:counter", 0));
        RedisClusterUtil.set("cluster:counter", "text");
        // Incrementing a value that is not an integer fails with the Redis error surfaced as
        // JedisDataException.
        assertThrows(JedisDataException.class, () -> RedisClusterUtil.setIncr("cluster:counter", 0));
    }

    @Test
    public void redisUtilInClusterModeKeepsTheUploadsRedisCopy() throws Exception {
        for (int i = 0; i < 10; i++) {
            RedisUtil.set("cluster:util" + i, "v" + i);
            assertEquals("v" + i, RedisUtil.get("cluster:util" + i));
            // RedisUtil.del returns the number of keys removed, here 1.
            assertEquals(Long.valueOf(1), RedisUtil.del("cluster:util" + i));
        }
        JSONObject att = TestHost.uploaded("cluster.txt", "cluster".getBytes(),
                "folder", "/cluster", "plicyType", "uuid", "saveType", "1", "folderPolicy", "0");
        // The upload's Redis copy, under "uploadFile:" plus the id, is JSON. RedisClusterUtil and
        // RedisUtil must both return the same text for it.
        String copy = RedisClusterUtil.get("uploadFile:" + att.getString("id"));
        assertEquals(att.getString("fileName"), new JSONObject(copy).getString("fileName"));
        assertEquals(copy, RedisUtil.get("uploadFile:" + att.getString("id")));
    }
}
