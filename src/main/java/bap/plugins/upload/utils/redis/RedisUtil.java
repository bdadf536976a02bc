/*
 * Redis helper that picks its mode once, at class load. A redis_ip with no comma means a single
 * server reached through a configured JedisPool; otherwise it uses a JedisCluster over the listed
 * host:port nodes. Each data method branches on that flag. In single mode it borrows a connection
 * and closes it in finally, which returns it to the pool; in cluster mode it uses the shared
 * cluster client. FinalOperationService writes its attachment cache through set.
 */
package bap.plugins.upload.utils.redis;

import bap.util.properties.PropertiesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisUtil {

        /**
         * Static fields initialise top to bottom before the static block runs, so redis_ip must be
         * read before pool and singleMode use it; a missing property makes class loading fail.
         */
        private static String redis_ip=PropertiesUtil.getValue("redis.properties","redis_ip");

        private static String redis_time_out_setval = PropertiesUtil.getValue("redis.properties","redis_time_out_setval");

        private static String redis_time_out = PropertiesUtil.getValue("redis.properties","redis_time_out");

        private static String redis_password = PropertiesUtil.getValue("redis.properties","redis_password");

        private static JedisCluster jedis = null;

        /**
         * Created with default settings from redis_ip alone; in single mode the static block
         * closes it and replaces it with the fully configured pool.
         */
        private static JedisPool pool = new JedisPool(new JedisPoolConfig(), redis_ip);

        // 单机模式：redis_ip中不含逗号
        private static boolean singleMode=redis_ip.indexOf(",")==-1;

        static{
            // Single mode needs redis_port, redis_time_out and redis_database as integers. Each is
            // parsed with Integer.valueOf, so a missing or non-numeric value stops class loading.
            if(singleMode){
                JedisPoolConfig config = new JedisPoolConfig();
                // Allows up to 200 connections with 1 to 5 kept idle. Callers wait at most one
                // second for a free connection, and borrowed connections are not tested first.
                config.setMaxTotal(200);
                config.setMinIdle(1);
                config.setMaxIdle(5);
                config.setMaxWaitMillis(1000l);
                config.setTestOnBorrow(false);
                String redis_port = PropertiesUtil.getValue("redis.properties","redis_port");
                String redis_database = PropertiesUtil.getValue("redis.properties","redis_database");
                pool.close();
                // Connects with the configured host, port, timeout in milliseconds, password and
                // database index.
                pool = new JedisPool(config, redis_ip, Integer.valueOf(redis_port), Integer.valueOf(redis_time_out), redis_password,Integer.valueOf(redis_database));
            }else{
                try {
                    //Jedis连接池配置
                    JedisPoolConfig config = new JedisPoolConfig();
                    //最大连接数，常用于设置并发
                    config.setMaxTotal(1024);
                    //控制一个pool最多有多少个状态为idle(空闲的jedis实例，默认值也是8)
                    config.setMaxIdle(200);
                    //表示当borrow一个jedis实例时，最大的等待毫秒数，如果超过等待时间，则直接抛JedisConnectionException；
                    config.setMaxWaitMillis(10000l);
                    //在borrow一个jedis实例时，是否提前validate操作，如果为true，则得到的jedis实例均是可用的
                    config.setTestOnBorrow(true);
                    //空闲时是否进行validate操作
                    config.setTestWhileIdle(true);
                    config.setTestOnReturn(true);
                    // 创建cluster模式的连接池
                    Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
                    // Each comma-separated node must be host:port; "hostA:7000,hostB:7001" adds
                    // two HostAndPort entries. A malformed node aborts class loading through the
                    // RuntimeException below.
                    String[] nodes=redis_ip.split(",");
                    for(String node:nodes){
                        String[] hostAndPort=node.split(":");
                        jedisClusterNode.add(new HostAndPort(hostAndPort[0],Integer.valueOf(hostAndPort[1])));
                    }
                    // redis_time_out serves as both the connection and the socket timeout, with up
                    // to 5 attempts per command.
                    jedis= new JedisCluster(jedisClusterNode, Integer.valueOf(redis_time_out), Integer.valueOf(redis_time_out), 5, redis_password, config);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * 得到JEDIS实例
         * @return
         */
        public static JedisCluster getJedis() {
            // 得到节点信息
            Map<String, JedisPool> clusterNodes = jedis.getClusterNodes();
            // Any one node is enough, since each cluster node answers CLUSTER SLOTS for the whole
            // cluster; node keys are "host:port" strings, split on the colon below.
            String anyHost = clusterNodes.keySet().iterator().next();
            //输入获取的anyHost格式为:"127.0.0.1:6379" 这里使用":"分割
            TreeMap<Long, String> tree = new TreeMap<>();
            String[] parts = anyHost.split("\\:");
            //将分离出来的ip和端口信息放入HostAndPort，这样可以获取链接信息
            HostAndPort anyHostAndPort = new HostAndPort(parts[0], Integer.parseInt(parts[1]));
            // This local Jedis shadows the static field and is closed by try-with-resources; the
            // return after the block refers to the shared cluster client.
            try (Jedis jedis = new Jedis(anyHostAndPort.getHost(), anyHostAndPort.getPort())) {
                //对其循环，这里分开处理
                for (Object slotInfoObj :  jedis.clusterSlots()) {
                    // Each CLUSTER SLOTS entry lists the start slot, the end slot and then the
                    // master as host bytes and port, followed by any replicas.
                    List<Object> slotInfo = (List<Object>) slotInfoObj;//获取slot信息

                    List<Object> hostInfos = (List<Object>) slotInfo.get(2);//获取master主机上的redis信息

                    String hostInfo = new String((byte[])hostInfos.get(0)) + ":" + hostInfos.get(1);//获取host和port
                    tree.put((Long)slotInfo.get(0),hostInfo);
                    tree.put((Long)slotInfo.get(1),hostInfo);
                }
            }catch (Exception e){
            }
            // Only meaningful in cluster mode; in single mode the field stays null, and
            // clusterNodes above throws NullPointerException.
            return jedis;
        }


        /**
         * 设置String值
         * @param key
         * @param str
         */
        public static void set(String key,String str){
            if(singleMode){
                // Borrows, uses, then closes in finally, so the connection goes back to the pool
                // even when the command throws; every single-mode branch below follows this
                // pattern.
                Jedis jedis = pool.getResource();
                try {
                    jedis.set(key, str);
                } finally {
                    jedis.close();
                }
            }else{
                // No expiry is set in either mode, so the value stays until it is deleted or
                // overwritten.
                jedis.set(key, str);
            }
        }

        /**
         * 添加 哈希对象，不设定值
         * @param key
         * @param hash
         */
        public static void sethash(String key,HashMap<String,String> hash){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    jedis.hmset(key, hash);
                } finally {
                    jedis.close();
                }
            }else{
                jedis.hmset(key, hash);
            }
        }

        /**
         * 获取哈希对象中 指定字段
         * @param key 哈希对象名
         * @param field 字段名
         * @return 字段的值
         */
        public static String gethash(String key,String field){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    return jedis.hget(key,field);
                } finally {
                    jedis.close();
                }
            }else{
                return jedis.hget(key,field);
            }
        }

        /**
         * 获取缓存数据
         * @param key
         * @return
         */
        public static String get(String key){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    return jedis.get(key);
                }finally{
                    jedis.close();
                }
            }else{
                return jedis.get(key);
            }
        }

        /**
         * 删除缓存数据
         * @param key
         * @return
         */
        public static Long del(String key){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    // Returns the number of keys removed, which is 0 or 1 for a single key.
                    return jedis.del(key);
                }finally{
                    jedis.close();
                }
            }else{
                return jedis.del(key);
            }
        }

        /**
         * 删除hash指定键值的值
         * @param key
         * @param field
         * @return 删除已存在键值返回1，反之为0
         */
        public static Long delhash(String key,String field){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    return jedis.hdel(key,field);
                }finally{
                    jedis.close();
                }
            }else{
                return jedis.hdel(key,field);
            }
        }

        /**
         * 判断key值是否存在
         * @param key
         * @return
         */
        public static boolean exists(String key){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    return jedis.exists(key);
                }finally{
                    jedis.close();
                }
            }else{
                return jedis.exists(key);
            }
        }

        /**
         * 判断hash指定键值是否存在
         * @param key
         * @param field
         * @return
         */
        public static boolean hexists(String key,String field){
            if(singleMode){
                Jedis jedis = pool.getResource();
                try {
                    return jedis.hexists(key,field);
                }finally{
                    jedis.close();
                }
            }else{
                return jedis.hexists(key,field);
            }
        }


}
