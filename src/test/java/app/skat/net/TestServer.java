package app.skat.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A dispatch server inside a test: it takes one connection at a time (the next after a drop) on 127.0.0.1 and trades lines. */
public class TestServer implements AutoCloseable {
    public final ServerSocket socket;
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private volatile Socket client;
    private volatile Writer out;

    public TestServer() throws IOException {
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "test-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        try {
            while (!socket.isClosed()) {
                Socket s = socket.accept();
                client = s;
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        received.add(line);
                    }
                } catch (IOException dropped) {
                    // the line was dropped: take the next connection
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** The next line the app sent whose text starts with the prefix (keep-alives and others are skipped). */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no line " + prefix);
    }

    /** Sends a packet with its checksum, framed as the dispatch server frames it. */
    public void send(String packet) throws IOException {
        sendRaw(packet + "*" + PacketWriter.checksum(packet));
    }

    public void sendRaw(String line) throws IOException {
        for (int i = 0; out == null && i < 100; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(line + "\r\n");
        out.flush();
    }

    /** Drops the app's connection, as a server restart does. */
    public void drop() throws IOException {
        out = null;
        client.close();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        if (client != null) {
            client.close();
        }
    }
}
