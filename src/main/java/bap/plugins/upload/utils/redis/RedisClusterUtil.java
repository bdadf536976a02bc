/*
 * Static Redis cluster helper: the class initializer reads the password, value timeout and node
 * list from redis.properties and builds one pooled JedisCluster. Every method then delegates to
 * that shared instance. If initialisation fails the class cannot be loaded, so every later call
 * fails too. set applies the configured expiry when one is present.
 */
package bap.plugins.upload.utils.redis;

import bap.util.StringUtil;
import bap.util.properties.PropertiesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public class RedisClusterUtil {
    /**
     * Redis并发访问量大有，使用redis连接池统一管理redis连接
     *
     */

        private static JedisCluster jedis = null;

        //可用连接实例的最大数目，默认值为8；
        //如果赋值为-1，则表示不限制；如果pool已经分配了maxTotal个jedis实例，则此时pool的状态为exhausted(耗尽)。
        private static Integer MAX_TOTAL = 1024;

        //控制一个pool最多有多少个状态为idle(空闲的)的jedis实例，默认值也是8。
        private static Integer MAX_IDLE = 200;

        //等待可用连接的最大时间，单位毫秒，默认值为-1，表示永不超时。如果超过等待时间，则直接抛出JedisConnectionException；
        private static Integer MAX_WAIT_MILLIS = 10*1000;

        //在borrow一个jedis实例时，是否提前进行validate操作；如果为true，则得到的jedis实例均是可用的；
        private static Boolean TEST_ON_BORROW = true;

        private static Boolean TEST_WHILE_IDLE= true;

        private static Boolean TEST_ON_RETURN= true;

        //访问密码
        private static String AUTH;

        static{
            // Static initializers run in textual order, so this value survives only because the
            // later declaration of redis_time_out_setval has no initializer; adding one there
            // would overwrite it.
            redis_time_out_setval = PropertiesUtil.getValue("redis.properties","redis_time_out_setval");
             AUTH = PropertiesUtil.getValue("redis.properties","redis_password");
            try {
                //Jedis连接池配置
                JedisPoolConfig config = new JedisPoolConfig();
                //最大连接数，常用于设置并发
                config.setMaxTotal(MAX_TOTAL);
                //控制一个pool最多有多少个状态为idle(空闲的jedis实例，默认值也是8)
                config.setMaxIdle(MAX_IDLE);
                //表示当borrow一个jedis实例时，最大的等待毫秒数，如果超过等待时间，则直接抛JedisConnectionException；
                config.setMaxWaitMillis(MAX_WAIT_MILLIS);
                //在borrow一个jedis实例时，是否提前validate操作，如果为true，则得到的jedis实例均是可用的
                config.setTestOnBorrow(TEST_ON_BORROW);

                //空闲时是否进行validate操作
                config.setTestWhileIdle(TEST_WHILE_IDLE);

                config.setTestOnReturn(TEST_ON_RETURN);

                // 创建cluster模式的连接池
                String redis_ip = PropertiesUtil.getValue("redis.properties","redis_ip");
                Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
                // redis_ip must be comma-separated host:port pairs. A node without a colon throws
                // ArrayIndexOutOfBoundsException and a non-numeric port throws
                // NumberFormatException, and both are wrapped below.
                String[] nodes=redis_ip.split(",");
                for(String node:nodes){
                    String[] hostAndPort=node.split(":");
                    jedisClusterNode.add(new HostAndPort(hostAndPort[0],Integer.valueOf(hostAndPort[1])));
                }
                // Uses 1000 ms connection and socket timeouts and up to 5 attempts per command;
                // the pool limits set above apply to each cluster node's pool.
                jedis= new JedisCluster(jedisClusterNode, 1000, 1000, 5, AUTH, config);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }




        static String redis_time_out_setval ;

        /**
         * 得到JEDIS实例
         * @return
         */
        public static JedisCluster getJedis() {
            return jedis;
        }


        /**
         *  获取String值
         * @param key
         * @return value
         */
        public static String get(String key){
            return jedis.get(key);
        }

        /**
         * 设置String值
         * @param key
         * @param value
         */
        public static void set(String key,String value){
            // A blank setting stores the value without expiry. Otherwise the text is parsed as
            // seconds for SETEX, so "3600" keeps the value for one hour.
            if (StringUtil.isBlank(redis_time_out_setval)) {
                jedis.set(key, value);
            }else{
                jedis.setex(key, Integer.valueOf(redis_time_out_setval), value);
            }
        }

        /**
         * 添加 哈希对象，不设定值
         * @param key
         * @param hash
         */
        public static void sethash(String key,HashMap<String,String> hash){
            // hmset writes all the given fields into the hash at key and leaves its other fields
            // in place.
            jedis.hmset(key, hash);
        }

        /**
         * 获取哈希对象中 指定字段
         * @param key 哈希对象名
         * @param field 字段名
         * @return 字段的值
         */
        public static String gethash(String key,String field){
            return jedis.hget(key,field);
        }

        /**
         * 删除hash指定键值的值
         * @param key
         * @param field
         * @return 删除已存在键值返回1，反之为0
         */
        public static Long delhash(String key,String field){
            return jedis.hdel(key,field);
        }

        /**
         * 判断key值是否存在
         * @param key
         * @return
         */
        public static boolean exists(String key){
            return jedis.exists(key);
        }


        /**
         * 设置缓存自增长值
         * @param key 缓存的键值
         * @param cacheSeconds 超时时间，0为不超时
         * @return
         */
        public static long setIncr(String key, int cacheSeconds) {
            // Each call resets the expiry, so with cacheSeconds 60 the counter lives 60 seconds
            // after its latest increment; the first call on a missing key returns 1.
            long result = jedis.incr(key);
            if (cacheSeconds != 0) {
                jedis.expire(key, cacheSeconds);
            }
            return result;
        }

        /**
         * 删除缓存数据
         * @param key
         * @return
         */
        public static boolean del(String key){
            // Returns true only when the key existed and DEL then reported exactly one removal;
            // each outcome is also printed to standard output.
            if(jedis.exists(key)){
                //存在，则直接删除
                if (jedis.del(key) == 1) {
                    System.out.println("删除成功");
                    return true;
                } else {
                    System.out.println("删除失败");
                    return false;
                }
            }else{
                System.out.println("数据不存在");
                return false;
            }
        }

        /**
         * 清空所有数据
         * @return
         */
        public static boolean delall(){
            // Issues FLUSHDB through the cluster client and returns true without checking the
            // reply.
            jedis.flushDB();
            return true;
        }
    }
