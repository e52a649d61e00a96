// Stand-in for the remote services the program calls (the app's own server, Evernote, Dropbox,
// Facebook, Google): one local server on the loopback address, HTTP on 80, HTTPS on 443 and on
// 10083 (the app's Hangouts connect page), reached through the real host names by stubs/hosts. Each
// service is a part class whose register(Services) adds its handlers; each part keeps what it
// receives under the data dir.
// Usage: java -cp <build class path> -Dstubs.hosts=<hosts file> stubs.services.Services <dataDir>
//   (stubs/env.sh starts it so). On start it makes a self-signed certificate for localhost
//   and every name in the hosts file (keystore.p12) and exports it as truststore.p12 (password
//   changeit) for the program's JVM and as services.pem for curl.
package stubs.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Services {

    public static final String PASSWORD = "changeit";

    /** HTTP on 80: the app's own server (localhost) and the services' plain addresses. */
    public final HttpServer http;
    /** HTTPS on 443: the services' real host names. */
    public final HttpsServer https;
    /** HTTPS on 10083: the app's Hangouts connect page. */
    public final HttpsServer hangoutsHttps;
    public final File dataDir;

    private Services(File dataDir, SSLContext ssl) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        hangoutsHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10083), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        hangoutsHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Many threads, so a handler that waits (a sign-in) doesn't hold up the others.
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
        hangoutsHttps.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args[0]);
        File hosts = new File(System.getProperty("stubs.hosts"));
        dataDir.mkdirs();

        Services services = new Services(dataDir, makeCertificate(dataDir, hosts));
        // A plain page at the root of every host, so reachability checks get a 200.
        services.http.createContext("/", Services::rootPage);
        services.https.createContext("/", Services::rootPage);

        AppServer.register(services);
        EvernoteService.register(services);
        DropboxService.register(services);
        FacebookService.register(services);
        HangoutsService.register(services);
        GoogleService.register(services);

        services.http.start();
        services.https.start();
        services.hangoutsHttps.start();
        System.out.println("Services stand-in listening on 80, 443 and 10083, data in " + dataDir.getAbsolutePath());
    }

    private static void rootPage(HttpExchange exchange) throws IOException {
        if ("/".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>Services stand-in</body></html>");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * Makes a new self-signed certificate for localhost, 127.0.0.1 and the names of the hosts file
     * with keytool, and exports it as a trust store and a PEM file beside the key store.
     */
    private static SSLContext makeCertificate(File dataDir, File hosts) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        names.add("localhost");
        for (String line : Files.readAllLines(hosts.toPath())) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                names.add(fields[i]);
            }
        }
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String name : names) {
            san.append(",dns:").append(name);
        }

        File keyStore = new File(dataDir, "keystore.p12");
        File trustStore = new File(dataDir, "truststore.p12");
        File pem = new File(dataDir, "services.pem");
        keyStore.delete();
        trustStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        keytool(keytool, "-genkeypair", "-alias", "services", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost, O=Services stand-in", "-ext", san.toString(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "services", "-file", pem.getPath(),
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "services", "-file", pem.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", command));
        }
    }

    /** At prefix + key on HTTP, answers the token kept for key; 404 while there is none. */
    void tokens(String prefix, Map<String, String> tokens) {
        http.createContext(prefix, exchange -> {
            String token = tokens.get(exchange.getRequestURI().getPath().substring(prefix.length()));
            if (token == null) {
                send(exchange, 404, "text/plain", "no token yet");
            } else {
                send(exchange, 200, "text/plain", token);
            }
        });
    }

    /** The request's body as text. */
    public static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The request's query parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        return fields(exchange.getRequestURI().getRawQuery());
    }

    /** The fields of a query or of a form body, decoded. */
    public static Map<String, String> fields(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The parts of a multipart body, read when first asked for. */
    public static MimeMultipart multipart(HttpExchange exchange) throws IOException, MessagingException {
        try (InputStream in = exchange.getRequestBody()) {
            return new MimeMultipart(new ByteArrayDataSource(in.readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type")));
        }
    }

    /** Answers and logs the request on stdout. */
    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the browser on to another address. */
    public static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }
}
