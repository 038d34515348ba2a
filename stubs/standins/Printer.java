/*
 * Stand-in for the LAN printer, a device: run it as its own process inside a network namespace
 * with a private address (PrinterTest does). HTTP on ports 80 and 18910 answers what it receives
 * (method, path, content type, body length and SHA-256) and so takes uploads; POST /fetch makes it
 * fetch {"url","range"} with that Range header, as a printer fetches a file served to it, and
 * answer the status, Content-Range, length and SHA-256 it got. A TLS socket on 9883 answers every
 * byte it is sent with the same bytes. Plain JDK only, so it needs no class path but its own.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class Printer {
    private Printer() {
    }

    /** args: a PKCS12 key store (password changeit) for the TLS port. Prints "ready" once listening. */
    public static void main(String[] args) throws Exception {
        for (int port : new int[]{80, 18910}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 16);
            server.createContext("/", exchange -> answer(exchange, port));
            server.start();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(9883);
        Thread echo = new Thread(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> {
                        try (Socket socket = client) {
                            byte[] buffer = new byte[8192];
                            for (int count; (count = socket.getInputStream().read(buffer)) != -1; ) {
                                socket.getOutputStream().write(buffer, 0, count);
                                socket.getOutputStream().flush();
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception stopped) {
                    return;
                }
            }
        });
        echo.start();
        System.out.println("ready");
        System.out.flush();
        // Runs until the test ends the process.
        echo.join();
    }

    private static void answer(HttpExchange exchange, int port) {
        try (HttpExchange done = exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            String reply;
            if ("POST".equals(exchange.getRequestMethod()) && "/fetch".equals(path)) {
                reply = fetch(field(new String(body, StandardCharsets.UTF_8), "url"),
                        field(new String(body, StandardCharsets.UTF_8), "range"));
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                reply = "{\"port\":" + port + ",\"method\":\"" + exchange.getRequestMethod() + "\",\"path\":\""
                        + exchange.getRequestURI().getRawPath() + "\",\"query\":\"" + nullToEmpty(exchange.getRequestURI().getRawQuery())
                        + "\",\"contentType\":\"" + nullToEmpty(type) + "\",\"length\":" + body.length
                        + ",\"sha256\":\"" + sha256(body) + "\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } catch (Exception failed) {
            try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        }
    }

    private static String fetch(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (!range.isEmpty()) connection.setRequestProperty("Range", range);
        int status = connection.getResponseCode();
        byte[] content;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            content = in == null ? new byte[0] : in.readAllBytes();
        }
        return "{\"status\":" + status + ",\"contentRange\":\"" + nullToEmpty(connection.getHeaderField("Content-Range"))
                + "\",\"length\":" + content.length + ",\"sha256\":\"" + sha256(content) + "\"}";
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1).replace("\\/", "/") : "";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
