package app.skat.net;

import java.io.BufferedReader;
import java.util.Arrays;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.model.SkatCommand;

/**
 * Reads lines from a Skat server and hands them to the connection as commands. A push is
 * <code>$NAME;p1;p2*CS</code>, a reply to a request is
 * <code>$;reqNo;NAME;errorClass;payload*CS</code>, and a bare <code>p</code> is the pong to the
 * keep-alive ping. Read errors close the connection and are reported to its listeners.
 */
public class SkatPacketReader {

    private SkatConnection connection;
    private BufferedReader reader;
    private Thread readerThread;
    private volatile boolean done;

    protected SkatPacketReader(SkatConnection connection) {
        this.connection = connection;
        init();
    }

    /**
     * Инициализация потока чтения
     */
    protected void init() {
        this.reader = connection.reader;
        this.done = false;
        readerThread = new Thread() {
            public void run() {
                readLoop(this);
            }
        };
        readerThread.setName("Skat Packet Reader (" + connection.id + ")");
        readerThread.setDaemon(true);
    }

    public void start() {
        readerThread.start();
        LogUtils.logDebug("skat", "readerThread start success");
    }

    /**
     * Stops reading; errors after this are not reported.
     */
    public void stop() {
        done = true;
    }

    /**
     * Drops the stream and the thread of the closed connection.
     */
    public void reset() {
        done = true;
        reader = null;
        readerThread = null;
    }

    /**
     * Tells the connection listeners that the connection was opened again.
     */
    public void notifyReconnect() {
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            listener.onReconnect();
        }
    }

    /**
     * Closes the connection and reports the error to the connection listeners, once.
     */
    public void notifyError(Exception e) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
        }
        LogUtils.logDebug("skat", "connection error: " + e);
        connection.onClosed();
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            listener.onError(e);
        }
    }

    private void notifyClose() {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
        }
        LogUtils.logDebug("skat", "connection closed by server");
        connection.onClosed();
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            listener.onClose();
        }
    }

    private void readLoop(Thread thread) {
        BufferedReader in = reader;
        try {
            String line;
            while (!done && readerThread == thread) {
                line = in.readLine();
                if (line == null) {
                    notifyClose();
                    return;
                }
                if (done) {
                    return;
                }
                LogUtils.logDebug("skat", "IN: " + line);
                handleLine(line);
            }
        } catch (Exception e) {
            notifyError(e);
        }
    }

    private void handleLine(String line) {
        if (line.equals("p") || line.equals("P")) {
            connection.refreshSettings();
            connection.writer2.onPongReceived();
            return;
        }
        String packet = stripChecksum(line);
        if (!packet.equals(line) && !line.substring(packet.length() + 1).equalsIgnoreCase(PacketWriter.checksum(packet))) {
            LogUtils.logWarning("skat", "Wrong checksum, packet dropped: " + line);
            return;
        }
        SkatCommand command = parse(line);
        if (command != null) {
            connection.dispatchCommand(command);
        }
    }

    /**
     * Parses one line: the checksum (handleLine has checked it) is dropped, a reply is split into
     * request number, name, error class and payload, a push into name and parameters. Escaped
     * characters are restored in each field. An empty line gives null.
     */
    static SkatCommand parse(String line) {
        String packet = stripChecksum(line);
        if (packet.startsWith("$")) {
            packet = packet.substring(1);
        }
        if (packet.isEmpty()) {
            return null;
        }
        if (packet.startsWith(";")) {
            String[] fields = packet.split(";", 5);
            String[] rData = Arrays.copyOfRange(fields, 1, 5);
            for (int i = 0; i < rData.length; i++) {
                rData[i] = unescape(rData[i]);
            }
            return new SkatCommand(rData);
        }
        String[] fields = packet.split(";", -1);
        String[] params = Arrays.copyOfRange(fields, 1, fields.length);
        for (int i = 0; i < params.length; i++) {
            params[i] = unescape(params[i]);
        }
        return new SkatCommand(unescape(fields[0]), params);
    }

    /**
     * Drops a trailing <code>*CS</code>, when what follows the last <code>*</code> is hex.
     */
    static String stripChecksum(String line) {
        int star = line.lastIndexOf('*');
        if (star >= 0 && line.substring(star + 1).matches("[0-9A-Fa-f]+")) {
            return line.substring(0, star);
        }
        return line;
    }

    /**
     * Restores the characters the protocol sends escaped: U+037E is ';', U+02DA is '*', U+02E9
     * a line break and U+02E8 a CR LF.
     */
    static String unescape(String field) {
        if (field == null) {
            return null;
        }
        return field.replace("\u037e", ";")
                .replace("\u02da", "*")
                .replace("\u02e8", "\r\n")
                .replace("\u02e9", "\n");
    }
}
