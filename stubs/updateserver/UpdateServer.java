/*
 * Stand-in for AldeRiaFM's update server, over HTTP on this machine. Given an APK file, its
 * version code and name, it builds the update manifest (size and SHA-256 computed from the file),
 * signs it with update_private_key.pem (the private half of res/raw/update_public_key) and serves
 * it at /fm/update.php, and the APK itself at the manifest's url. Without an APK it answers 204.
 * Start: java stubs/updateserver/UpdateServer.java PORT [APK CODE VERSION [MIN_SDK]]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

public final class UpdateServer {
    public static final File KEY = new File("stubs/updateserver/update_private_key.pem");
    private final HttpServer server;
    private volatile byte[] apk;
    private volatile String manifest;

    public UpdateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fm/update.php", exchange -> {
            String body = manifest;
            if (body == null) reply(exchange, 204, null);
            else reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/apk/", exchange -> reply(exchange, apk == null ? 404 : 200, apk));
        server.start();
    }

    public String endpoint() { return base() + "/fm/update.php"; }

    private String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Publishes an APK: the manifest is built from the file and signed with the key in pem. */
    public void publish(File file, long code, String version, int minSdk, File pem) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String json = "{\"code\":" + code + ",\"version\":\"" + version + "\",\"url\":\"" + base()
                + "/apk/AldeRiaFM-" + code + ".apk\",\"size\":" + bytes.length + ",\"sha256\":\""
                + sha256 + "\",\"minSdk\":" + minSdk + "}";
        byte[] signed = json.getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey(pem));
        signature.update(signed);
        Base64.Encoder base64 = Base64.getEncoder();
        apk = bytes;
        manifest = "{\"manifest\":\"" + base64.encodeToString(signed) + "\",\"signature\":\""
                + base64.encodeToString(signature.sign()) + "\"}";
    }

    private static PrivateKey privateKey(File pem) throws Exception {
        String body = Files.readString(pem.toPath()).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        exchange.close();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
        if (args.length > 3) server.publish(new File(args[1]), Long.parseLong(args[2]), args[3],
                args.length > 4 ? Integer.parseInt(args[4]) : 26, KEY);
        System.out.println("Update server: " + server.endpoint());
    }
}
