// Stand-in for the dispatch server, which can't be had: answers $LGN, requests (from files) and pings, sends stdin lines to the app, prints what the app sends. Start: java stubs/dispatch-server/DispatchServer.java <port> <login> <password> <data-folder>

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class DispatchServer {
    static String login, password;
    static Path data;
    static volatile Writer current; // the app connected last; stdin lines go there

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java DispatchServer.java <port> <login> <password> <data-folder>");
            System.exit(2);
        }
        login = args[1];
        password = args[2];
        data = Path.of(args[3]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());

        Thread stdin = new Thread(DispatchServer::readStdin);
        stdin.setDaemon(true);
        stdin.start();

        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** The client's checksum (PacketWriter.checksum): XOR of the signed UTF-8 bytes, '$' skipped, stop at '*'. */
    static String checksum(String packet) {
        int cs = 0;
        for (byte b : packet.getBytes(StandardCharsets.UTF_8)) {
            if (b == '$') continue;
            if (b == '*') break;
            cs ^= b;
        }
        return String.format("%02X", cs);
    }

    static void send(Writer out, String line) throws IOException {
        synchronized (out) {
            out.write(line + "\r\n");
            out.flush();
        }
        System.out.println("-> " + line);
    }

    /** Sends a packet framed as the client frames its own: packet*CS. */
    static void sendPacket(Writer out, String packet) throws IOException {
        send(out, packet + "*" + checksum(packet));
    }

    static void serve(Socket socket) {
        System.out.println("app connected from " + socket.getRemoteSocketAddress());
        Writer out = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            current = out;
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("<- " + line);
                answer(out, line);
            }
        } catch (IOException e) {
            System.out.println("connection error: " + e);
        }
        if (current == out) current = null;
        System.out.println("app disconnected");
    }

    static void answer(Writer out, String line) throws IOException {
        if (line.equals("p")) {
            send(out, "p"); // pong to the keep-alive, raw like the ping
            return;
        }
        int star = line.lastIndexOf('*');
        String packet = star >= 0 && line.substring(star + 1).matches("[0-9A-Fa-f]+") ? line.substring(0, star) : line;
        if (packet.startsWith("$LGN;")) {
            String[] f = packet.split(";", -1);
            if (f.length > 2 && f[1].equals(login) && f[2].equals(password)) {
                sendPacket(out, "$SID;" + UUID.randomUUID());
            } else {
                sendPacket(out, "$ERR;notlogin;Wrong login or password");
            }
        } else if (packet.startsWith("$;")) {
            // Request $;reqNo;NAME;payload. An empty reqNo means no answer is wanted.
            String[] f = packet.split(";", 4);
            if (f.length < 3 || f[1].isEmpty()) return;
            sendPacket(out, "$;" + f[1] + ";" + f[2] + ";" + replyFor(f[2]));
        }
    }

    /** The data file named after the command holds "errorClass;payload"; without one: success with {}. */
    static String replyFor(String name) throws IOException {
        Path file = data.resolve(name);
        if (!name.matches("[A-Za-z0-9_]+") || !Files.isRegularFile(file)) return ";{}";
        return String.join("", Files.readAllLines(file, StandardCharsets.UTF_8)).strip();
    }

    static void readStdin() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                Writer out = current;
                if (line.isEmpty()) continue;
                if (out == null) {
                    System.out.println("no app connected");
                    continue;
                }
                try {
                    sendPacket(out, line);
                } catch (IOException e) {
                    System.out.println("not sent: " + e);
                }
            }
        } catch (IOException e) {
            System.out.println("stdin error: " + e);
        }
    }
}
