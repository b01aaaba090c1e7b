// Stand-in for the vendor's update server https://updates.vendor.example/check.php, which
// cannot be had here. It serves HTTPS on port 443 of this machine with a certificate for that
// name, made by the JDK's keytool at start into a keystore that the client also takes as its
// trust store (-Djavax.net.ssl.trustStore); -Djdk.net.hosts.file=stubs/hosts points the name here.
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    static final String HOST = "updates.vendor.example";
    static final String PASSWORD = "changeit";

    /** The queries received so far, decoded. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    /** Starts serving, offering latestVersion. */
    public UpdateServer(String latestVersion, Path keystore) throws Exception {
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", HOST, "-keyalg", "RSA", "-validity", "30", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/check.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            System.out.println("UpdateServer: " + query);
            queries.add(query);
            String version = query.replaceAll(".*\\bsoftwareVersion=([^&]*).*", "$1");
            String reply = isOlder(version, latestVersion) ? "1,Version " + latestVersion + " is available" : "0,";
            byte[] body = (URLEncoder.encode(reply, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    static boolean isOlder(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /** Arguments: the version to offer, and the keystore file to make. */
    public static void main(String[] args) throws Exception {
        new UpdateServer(args[0], Paths.get(args[1]));
        System.out.println("UpdateServer: serving https://" + HOST + "/check.php, offering " + args[0]);
    }
}
