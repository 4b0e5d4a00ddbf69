/*
 * Stand-in for the app's server, written for tests on this machine (not the real server).
 * Main: starts HTTP (default 127.0.0.1:80), HTTPS (443, key from stand-in.p12 beside the jar) and
 * socket.io (8888), then prints "stand-in server ready". It runs until it is killed; state is in memory.
 * Options (each also as a system property standin.<name>): --host=127.0.0.1 --http=80 --https=443
 * --socket=8888 --data=<dir for uploaded files, default a new temp dir> --keystore=<p12> --storepass=changeit
 * (a port of 0 leaves that listener out).
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        // Keep-alive connections stay open for 10 minutes (the JDK server closes them after 30 s idle, and the
        // app's pooled HTTPS connection then fails its next POST with a broken pipe, which it does not retry).
        System.setProperty("sun.net.httpserver.idleInterval", "600");
        Map<String, String> o = new HashMap<>();
        for (String a : args) {
            if (!a.startsWith("--") || !a.contains("=")) throw new IllegalArgumentException("bad option " + a);
            o.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        String host = opt(o, "host", "127.0.0.1");
        int http = Integer.parseInt(opt(o, "http", "80")), https = Integer.parseInt(opt(o, "https", "443")),
                socket = Integer.parseInt(opt(o, "socket", "8888"));
        String d = opt(o, "data", "");
        Path data = d.isEmpty() ? Files.createTempDirectory("stand-in-data") : Files.createDirectories(Path.of(d));
        Path jarDir = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path ks = Path.of(opt(o, "keystore", jarDir.resolve("stand-in.p12").toString()));
        char[] pass = opt(o, "storepass", "changeit").toCharArray();

        Store store = new Store(data, "http://s.site.example", "http://www.app.example");
        Web web = new Web(store, socket);
        if (http > 0) {
            HttpServer h = HttpServer.create(new InetSocketAddress(host, http), 64);
            h.createContext("/", web);
            h.setExecutor(Executors.newFixedThreadPool(8));
            h.start();
        }
        if (https > 0) {
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) { k.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(k, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer h = HttpsServer.create(new InetSocketAddress(host, https), 64);
            h.setHttpsConfigurator(new HttpsConfigurator(ssl));
            h.createContext("/", web);
            h.setExecutor(Executors.newFixedThreadPool(8));
            h.start();
        }
        if (socket > 0) new Control(store, host, socket).start();
        System.out.println("data dir " + data + "; http " + host + ":" + http + ", https :" + https + ", socket.io :" + socket);
        System.out.println("stand-in server ready");
    }

    private static String opt(Map<String, String> o, String k, String def) {
        return o.getOrDefault(k, System.getProperty("standin." + k, def));
    }
}
