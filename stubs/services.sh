#!/usr/bin/env bash
# Starts the stand-ins the tests use, each only when it is down: the Aliyun OSS stand-in (stubs/oss),
# S3Proxy as the MinIO server (stubs/s3proxy) and a three-master Redis cluster on 127.0.0.1:7001-7003.
set -eu
cd "$(dirname "$0")/.."
setting() { sed -n "s#^$1=.*:\([0-9]*\).*#\1#p" src/main/resources/contextVariables.properties; }
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for _ in $(seq 300); do up "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }
log=${TMPDIR:-/tmp}/bap-upload-stubs; mkdir -p "$log"

oss=$(setting aliyun.oss.endpoint)
up "$oss" || nohup java stubs/oss/OssServer.java "$oss" "$log/oss" > "$log/oss.log" 2>&1 &
minio=$(setting minio.Endpoint)
up "$minio" || nohup mvn -B -q -f stubs/s3proxy/pom.xml exec:java > "$log/s3proxy.log" 2>&1 &

if ! redis-cli -p 7001 ping > /dev/null 2>&1; then
    rm -f "$log"/nodes-700?.conf
    for port in 7001 7002 7003; do
        redis-server --port "$port" --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$log/nodes-$port.conf" \
            --dir "$log" --save "" --appendonly no --daemonize yes --logfile "$log/redis-$port.log"
    done
    wait_up 7003
    redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-replicas 0 --cluster-yes > "$log/cluster.log"
fi
until redis-cli -p 7001 cluster info | grep -q cluster_state:ok; do sleep 1; done
wait_up "$oss"
wait_up "$minio"
