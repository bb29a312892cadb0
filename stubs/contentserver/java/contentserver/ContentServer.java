package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the content server of the app, which can't be had here. It serves the folder
 * stubs/contentserver/content over HTTPS under the endpoints that the app asks for, and asks for
 * a client certificate signed by its own CA (the app's asset cacertificate.crt; the app presents
 * the identity www.prod.service-portal.example.p12). The host names of the app's environments
 * reach it through the JVM's host file (stubs/contentserver/hosts, -Djdk.net.hosts.file).
 * <p>
 * The lists are built from the files in the folder:
 * <ul>
 * <li>{@code config/device.xml}: the device configuration file, at {@code /config/device};</li>
 * <li>{@code config/<id>/}: a device configuration, listed at {@code /config}, downloaded as a
 * zip of its files;</li>
 * <li>{@code config/obd/configuration.xml} and {@code config/obd/locale/<ll-CC>.xml}: the OBD
 * configuration and its locales, listed at {@code /config/obd/locale/locales};</li>
 * <li>{@code language/<ll>.xml}: the language files, listed at {@code /language/languages};</li>
 * <li>{@code content/<brand>/<country>/<language>/brandDevice.xml}: the brand devices;</li>
 * <li>{@code content/<brand>/<country>/<language>/<type>_P<parameter>_<df>_<du>/}: a content
 * package, its device name in {@code package.properties}, listed at
 * {@code /content/<brand>/<country>/<language>} and downloaded as a zip of its files.</li>
 * </ul>
 * Dates are the files' modification times. {@code PUT /clients/<token>} answers 204.
 */
public class ContentServer {

    private static final String KEYSTORE_PASSWORD = "contentserver";
    private static HttpsServer s_server;
    private static final java.util.concurrent.atomic.AtomicInteger s_failing = new java.util.concurrent.atomic.AtomicInteger();
    private static volatile String s_failingPrefix = "/";

    private final File m_root;

    private ContentServer(File root) {
        m_root = root;
    }

    /**
     * Starts the server on the port once per JVM; a port already served is left to that server.
     */
    public static synchronized void start(File folder, int port) throws Exception {
        if (s_server != null) {
            return;
        }
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return;
        }
        SSLContext sslContext = sslContext(folder);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        ContentServer content = new ContentServer(new File(folder, "content"));
        server.createContext("/", content::handle);
        // Each exchange on its own thread, so that one slow client holds up no other request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        s_server = server;
    }

    /**
     * The next requests whose path starts with the prefix, as many as given, answer 503 as a
     * server that is down would.
     */
    public static void fail(String prefix, int count) {
        s_failingPrefix = prefix;
        s_failing.set(count);
    }

    private static SSLContext sslContext(File folder) throws Exception {
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(folder, "server.p12"))) {
            identity.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, KEYSTORE_PASSWORD.toCharArray());

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(new File(folder, "../../src/main/assets/cacertificate.crt"))) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith(s_failingPrefix) && s_failing.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith("/clients/")) {
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            File file = new File(m_root, path);
            if (path.equals("/config")) {
                send(exchange, list(file, "deviceID", true));
            } else if (path.equals("/language/languages")) {
                send(exchange, list(new File(m_root, "language"), "language", false));
            } else if (path.equals("/config/obd/locale/locales")) {
                send(exchange, list(new File(m_root, "config/obd/locale"), "language", false));
            } else if (file.isFile()) {
                send(exchange, Files.readAllBytes(file.toPath()));
            } else if (file.isDirectory() && path.startsWith("/content/")) {
                send(exchange, packages(file));
            } else if (new File(m_root, path + ".xml").isFile()) {
                send(exchange, Files.readAllBytes(new File(m_root, path + ".xml").toPath()));
            } else if (path.endsWith(".zip") && new File(m_root, path.substring(0, path.length() - 4)).isDirectory()) {
                send(exchange, zip(new File(m_root, path.substring(0, path.length() - 4)), !path.startsWith("/config/")));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The folders (or the .xml files) of a folder as a JSON list of id, url and date.
     */
    private String list(File folder, String idKey, boolean folders) {
        StringBuilder json = new StringBuilder("[");
        for (File file : sorted(folder)) {
            String name = file.getName();
            if (folders ? !file.isDirectory() || name.equals("obd") : !name.endsWith(".xml")) {
                continue;
            }
            String id = folders ? name : name.substring(0, name.length() - 4);
            String url = "/" + m_root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            json.append(json.length() > 1 ? "," : "")
                    .append(String.format("{\"%s\":\"%s\",\"url\":\"%s\",\"lastModifiedDate\":\"%s\"}",
                            idKey, id, folders ? url + ".zip" : url, date(file)));
        }
        return json.append("]").toString();
    }

    /**
     * The package folders of a brand, country and language as a JSON list.
     */
    private String packages(File folder) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (File dir : sorted(folder)) {
            String[] parts = dir.getName().split("_");
            if (!dir.isDirectory() || parts.length != 4 || !parts[1].startsWith("P")) {
                continue;
            }
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "package.properties"))) {
                properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String url = "/" + m_root.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/') + ".zip";
            json.append(json.length() > 1 ? "," : "")
                    .append(String.format("{\"boilerType\":\"%s\",\"parameter\":\"%s\",\"df\":\"%s\",\"du\":\"%s\","
                                    + "\"deviceName\":\"%s\",\"url\":\"%s\",\"size\":%d,\"lastModifiedDate\":\"%s\"}",
                            parts[0], parts[1].substring(1), parts[2], parts[3], properties.getProperty("deviceName"),
                            url, zip(dir, true).length, date(dir)));
        }
        return json.append("]").toString();
    }

    /**
     * The files of a folder as a zip. Package entries start with "/", as the app unpacks them
     * under its package folder; device configuration entries are plain file names.
     */
    private static byte[] zip(File folder, boolean rooted) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addFiles(zip, folder, rooted ? "/" : "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File file : sorted(folder)) {
            if (file.isDirectory()) {
                addFiles(zip, file, prefix + file.getName() + "/");
            } else if (!file.getName().equals("package.properties")) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * The newest modification time in a file or folder, as the app reads dates.
     */
    private static String date(File file) {
        long modified = file.lastModified();
        for (File child : sorted(file)) {
            modified = Math.max(modified, child.isDirectory() ? 0 : child.lastModified());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(modified));
    }
}
