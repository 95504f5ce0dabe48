/*
 * Stand-in for the app's servers, which can't be had here: the ad server (h5.example), the update
 * server (update.app.example) and the file host (files.example) that serves the ad image and the
 * APK. It listens on loopback only and is reached as the JVM's HTTP proxy, so the app's fixed host
 * names stay as they are. Everything it answers is read or computed from the input folder.
 *
 * Run: java stubs/StubServer.java INPUT_FOLDER PORT_FILE   (writes the port it took to PORT_FILE)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

public class StubServer {

    private static final String FILE_HOST = "http://files.example/";

    public static void main(String[] args) throws Exception {
        final File input = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(input, exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        Files.write(new File(args[1]).toPath(), String.valueOf(server.getAddress().getPort()).getBytes());
    }

    private static void answer(File input, HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if ("h5.example".equals(host) && path.equals("/api/index/")) {
            File image = find(input, ".png", ".jpg", ".jpeg", ".gif", ".webp");
            send(exchange, 200, utf8(image == null
                    ? "{\"stat\":0,\"imgUrl\":\"\",\"error\":\"no ad image in the input folder\"}"
                    : "{\"stat\":1,\"imgUrl\":\"" + FILE_HOST + image.getName() + "\",\"error\":\"\"}"));
        } else if ("update.app.example".equals(host) && path.equals("/index.php")
                && "POST".equals(exchange.getRequestMethod())) {
            File apk = find(input, ".apk");
            if (apk == null) {
                send(exchange, 404, utf8("no APK in the input folder"));
                return;
            }
            Properties release = new Properties();
            try (Reader reader = Files.newBufferedReader(new File(input, "release.properties").toPath())) {
                release.load(reader);
            }
            byte[] bytes = Files.readAllBytes(apk.toPath());
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b));
            }
            send(exchange, 200, utf8("{\"version\":" + Integer.parseInt(release.getProperty("version_code").trim())
                    + ",\"user_version\":" + quote(release.getProperty("version_name"))
                    + ",\"updatelog\":" + quote(release.getProperty("update_log"))
                    + ",\"filesize\":" + bytes.length + ",\"md5\":\"" + md5 + "\",\"filename\":" + quote(apk.getName())
                    + ",\"downurl\":" + quote(FILE_HOST + apk.getName()) + "}"));
        } else if ("files.example".equals(host) && new File(input, path).getParentFile().equals(input)
                && new File(input, path).isFile()) {
            send(exchange, 200, Files.readAllBytes(new File(input, path).toPath()));
        } else {
            send(exchange, 404, utf8("not found: " + host + path));
        }
    }

    /** The first file of the folder, by name, that ends in one of the suffixes. */
    private static File find(File folder, String... suffixes) {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            for (String suffix : suffixes) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(suffix)) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
