// Stand-in for Aliyun OSS: a small HTTP server that keeps objects as files under FOLDER/bucket/key.
// Path-style only (/bucket/key); PUT stores, GET returns, DELETE removes; no signature is checked.
// Run: java stubs/oss/OssServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class OssServer {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, root);
            }
        });
        server.start();
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if ("PUT".equals(exchange.getRequestMethod())) {
            Files.createDirectories(file.getParent());
            Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
            exchange.sendResponseHeaders(200, -1);
        } else if (!Files.isRegularFile(file)) {
            byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>0</RequestId>"
                    + "<HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(404, error.length);
            exchange.getResponseBody().write(error);
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            Files.delete(file);
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }
}
