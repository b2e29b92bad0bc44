package su.zenlebex.client54_deliveio.foreground;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test stand-in for the code's https hosts (config.example, apps.updates.example, push-relay.example, register.example), reached through
 * the run's own https proxy setting (surefire's argLine names 127.0.0.1; while this runs the proxy port is its port): it
 * answers CONNECT, then speaks TLS itself with a certificate for those hosts made by the JDK's keytool and trusted while
 * it runs (by the default socket factory and, for OkHttp, as the JDK's trust store). {@link #bodies} maps "host/path" to
 * a 200 body; anything else gets 404. {@link #posted} holds the request bodies.
 */
class HttpsStandIn implements AutoCloseable {
    private static final char[] PASS = "standin".toCharArray();
    private static KeyStore keys;

    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<String> posted = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final SSLContext serverTls;
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final String previousPort = System.getProperty("https.proxyPort");
    private final String previousTrustStore = System.getProperty("javax.net.ssl.trustStore");
    private static File keysFile;

    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            File file = new File(Files.createTempDirectory("standin").toFile(), "keys.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=config.example",
                    "-ext", "SAN=dns:config.example,dns:apps.updates.example,dns:push-relay.example,dns:register.example", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            keysFile = file;
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASS);
            }
        }
        return keys;
    }

    HttpsStandIn() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys(), PASS);
        serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keys());
        SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        clientTls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keysFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The request head up to the blank line, read byte by byte so nothing after it is taken. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
            if (out.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String host = head(plain.getInputStream()).split(" ")[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), false);
            tls.setUseClientMode(false);
            String head = head(tls.getInputStream());
            String path = head.split(" ")[1];
            Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
            if (length.find()) posted.add(new String(tls.getInputStream().readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8));
            requests.add(host + path);
            String body = bodies.get(host + path);
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            OutputStream out = tls.getOutputStream();
            out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
            tls.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        System.setProperty("https.proxyPort", previousPort);
        System.clearProperty("javax.net.ssl.trustStorePassword");
        if (previousTrustStore == null) System.clearProperty("javax.net.ssl.trustStore");
        else System.setProperty("javax.net.ssl.trustStore", previousTrustStore);
    }
}
