/*
 * Manages one socket link to a Skat server. It opens a socket to the next server from the
 * settings, wraps it in UTF-8 reader and writer streams, and starts a PacketWriter, a
 * SkatPacketReader and the writer's keep-alive pings on them. Outgoing packets and commands are
 * queued on the PacketWriter only while the connected flag is set. Each numbered request keeps a
 * callback and a 5-second timeout under its request number. dispatchCommand completes the matching
 * callback when a command with that number arrives; otherwise the timeout fires. onClosed and
 * closeStreams tear the link down.
 */
package app.skat.net;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

import app.util2.CryptoUtils;
import app.util2.LogUtils;
import app.util2.MessageSender;

import su.zenlebex.client54_deliveio.model.SkatCommand;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.service.connection.SkatException;

/**
 * Соединение с сервером Skat: подключение к серверу, отправка пакетов и запросов,
 * отключение от сервера.
 */
public class SkatConnection extends BaseConnection {

    Socket socket;
    PacketWriter writer2;
    SkatPacketReader reader2;

    String lastError = null;

    /**
     * Set by connectSocket and initStreams and cleared by closeStreams or a failed stream start;
     * connect() returns it.
     */
    private boolean connected = false;
    /**
     * isLoggedIn reports this flag; closeStreams and a failed stream start clear it.
     */
    private boolean authorized = false;
    /**
     * Set through rememberAuth when the link was authorized before a failed start; reconnect then
     * logs in again automatically, and onClosed resets it.
     */
    private boolean keepCredentials = false;
    private boolean ready = false;

    /**
     * Produces request numbers 0, 1, 2, … used as keys in callbacks and timeouts; AtomicLong keeps
     * them unique across threads.
     */
    private AtomicLong requestCounter = new AtomicLong(0);
    /**
     * Maps request number to MessageSender, while timeouts maps it to the Runnable posted on
     * mainHandler. Whichever comes first, the reply or the timeout, removes both entries.
     */
    private HashMap callbacks = new HashMap();
    private HashMap timeouts = new HashMap();

    public ConnectionSettings settings2;
    private String appId;
    private String clientVersion;
    private String pendingLogin = null;

    /**
     * Created with the no-argument Handler constructor, so the constructor must run on a thread
     * with a Looper; timeout runnables run on that thread.
     */
    Handler mainHandler;

    /**
     * Sent in every login packet as a JSON array.
     */
    private String[] features = {"noncash.ordpay", "order.no_modify", "order.chat",
            "rate.decimalRounding", "cmd.usr_json"};

    public SkatConnection(ConnectionSettings settings2, String appId, String clientVersion) {
        super(settings2);
        this.settings2 = settings2;
        this.appId = appId;
        this.clientVersion = clientVersion;
        mainHandler = new Handler();
    }

    /**
     * The host comes from settings.nextServer() on each call, and the port is read after it. A
     * failed socket.connect clears connected and reports the exception to every connection
     * listener instead of throwing. The socket object still exists then, so initStreams is still
     * reached.
     */
    private void connectSocket(ConnectionSettings settings) throws SkatException {
        String server = settings.nextServer();
        Integer port = settings.getCurrentPort();

        LogUtils.logDebug("skat", "connect to " + server + ":" + port.toString());
        try {
            InetSocketAddress address = new InetSocketAddress(server, port);
            LogUtils.logDebug("skat", "Создаем сокет");
            socket = new Socket();
            LogUtils.logDebug("skat", "Сокет создат, подключаемся. Таймаут подключения: " + settings.getTimeout());
            socket.connect(address, settings.getTimeout());
            LogUtils.logDebug("skat", "Подключение прошло успешно");
            connected = true;
        } catch (Exception ex) {
            LogUtils.logDebug("skat", "Could not connect to " + server + ":" + port + ".");
            connected = false;
            for (ConnectionListener listener : (Collection<ConnectionListener>) getConnectionListeners()) {
                listener.onError(ex);
            }
        }

        if (socket == null) {
            LogUtils.logDebug("skat", "Инициализировать сокет не удалось");
            return;
        }

        this.initStreams();
    }

    /**
     * The first start creates the PacketWriter and SkatPacketReader; later starts reuse them and
     * call init() so they pick up the new streams. On reuse the reader gets a reconnect
     * notification here unless keepCredentials is set, in which case reconnect sends it after
     * logging in.
     */
    private void initStreams() throws SkatException {
        // Must be computed before anything is created below, since it decides between creating and
        // reinitializing.
        boolean isCreatingWriters = reader2 == null || writer2 == null;
        LogUtils.logDebug("SKAT", "Init reader and writer");
        // Must come first: PacketWriter's init() takes connection.writer as the stream it writes
        // to.
        openStreams();
        LogUtils.logDebug("SKAT", "Reader and writer inicialized");

        try {
            if (isCreatingWriters) {
                writer2 = new PacketWriter(SkatConnection.this);
                reader2 = new SkatPacketReader(SkatConnection.this);
                LogUtils.logDebug("skat", "reader и writer созданы");
            } else {
                writer2.init();
                reader2.init();
            }


            writer2.start();
            reader2.start();

            LogUtils.logDebug("skat", "reader и writer запущены");
            connected = true;

            // Starts the ping thread only when the ping interval is positive; the default
            // preference gives 25 × 1000 = 25000 ms.
            writer2.startKeepAlive();

            if (isCreatingWriters) {
                LogUtils.logInfo("skat", "connection create");

            } else {
                if (!keepCredentials) {
                    reader2.notifyReconnect();
                }
            }


            LogUtils.logInfo("SKAT", "Инициализация соединения прошла успешно");

        } catch (RuntimeException e1) {
            e1.printStackTrace();
            if (writer2 != null) {
                try {
                    writer2.shutdown();
                } catch (Throwable all) {
                }
                writer2 = null;
            }

            if (reader2 != null) {
                try {
                    reader2.stop();
                } catch (Throwable all) {
                }
                reader2 = null;
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable all) {
                }
                reader = null;
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable all) {
                }
                writer = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
            }

            // Must run before authorized is cleared, or rememberAuth would always see false.
            rememberAuth(authorized);

            authorized = false;
            connected = false;

            throw e1;
        }

    }

    /**
     * Both directions use UTF-8, the same encoding PacketWriter uses for its checksum bytes.
     */
    private void openStreams() throws SkatException {
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        } catch (IOException e) {
            throw new SkatException("SkatError establishing connection with server.");


        }
    }

    /**
     * Remembers that the user had success of authentication. After a reconnection,
     * use this info to automatically re-login.
     *
     * @param authenticated was authenticated.
     */
    private void rememberAuth(boolean authenticated) {
        // Once true it stays true until onClosed resets it, so a later false does not overwrite
        // it.
        if (!keepCredentials)
            keepCredentials = authenticated;
    }

    /**
     * Synchronized so concurrent calls tear down at most once: a second caller finds reader2 and
     * writer2 already null and does nothing.
     */
    @Override
    public synchronized void onClosed() {
        if (reader2 != null && writer2 != null) {
            // Cleanup resources

            closeStreams();

            keepCredentials = false;
            writer2.release();
            writer2 = null;
            reader2.reset();
            reader2 = null;
        }
    }

    @Override
    void dispatchCommand(SkatCommand command) {
        // Commands without a request number go straight to the base dispatch.
        if (command.getRequestNumber() != null) {
            command.getParams();
            String key = command.getRequestNumber();

            // Removing makes reply and timeout mutually exclusive: whichever removes the callback
            // first delivers, and the other finds null.
            MessageSender callback = (MessageSender) callbacks.remove(key);
            if (callback != null) {
                try {
                    synchronized (callback) {
                        Runnable timeout = (Runnable) timeouts.get(key);
                        mainHandler.removeCallbacks(timeout);
                        timeouts.remove(key);

                        if (command.getException() != null) {
                            // An error reply passes the exception's sectionKey and cells; a normal
                            // reply passes the first parameter as the body.
                            callback.sendWithRecipients(null, command.getException().sectionKey, command.getException().cells);
                        } else {
                            callback.sendWithRecipients((String) command.getParams().get(0), null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
        // Every command, numbered or not, also reaches the base class dispatch.
        super.dispatchCommand(command);
    }

    /**
     * Only reports the connected flag; it opens nothing.
     */
    @Override
    public boolean connect() {
        return connected;
    }

    /**
     * Does nothing once isClosed() is true. After a successful connect with keepCredentials set
     * and non-empty login and password, it logs in again and notifies the reader; a login error is
     * printed, not thrown.
     */
    public void reconnect() throws SkatException {
        if (!isClosed()) {

            connectSocket(this.settings);
            if (connected && keepCredentials) {
                try {
                    if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                        sendLogin(settings.getLogin(), settings.getPassword(), settings.hashPassword);
                        reader2.notifyReconnect();

                    } else {
                        LogUtils.logDebug("skat", "не задан логин или пароль");
                    }
                } catch (SkatException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public boolean isLoggedIn() {
        return authorized;
    }

    public void login() throws SkatException {
        if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
            sendLogin(settings.getLogin(), settings.getPassword(), settings.hashPassword);
        } else {
            LogUtils.logDebug("skat", "не задан логин или пароль");
        }
    }

    /**
     * The connect() result is not used. With hashPassword the stored password is decrypted first,
     * and if decryption throws, the stored value is sent unchanged.
     */
    public synchronized void sendLogin(String login, String password, boolean hashPassword) throws SkatException {
        connect();
        LogUtils.logDebug("skat", "skat login send");
        if (hashPassword) {
            try {
                password = CryptoUtils.getCipherHolder().decryptString(password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray featuresJson = new JSONArray();
        for (String s : features) {
            featuresJson.put(s);
        }
        // Fields are login, password, "a" + appId, then 0 (or ratesData when present), Unix time
        // in seconds, clientVersion, client id and the feature array. PacketWriter hides packets
        // starting with "$LGN;" in its debug log.
        if (SkatService.ratesData == null) {
            this.sendPacket(String.format(Locale.US, "$LGN;%s;%s;a%s;0;%d;%s;%s;%s", login, password, appId,
                    System.currentTimeMillis() / 1000, clientVersion, settings2.getClientId(),
                    featuresJson.toString()));
        } else {
            this.sendPacket(String.format(Locale.US, "$LGN;%s;%s;a%s;%s;%d;%s;%s;%s", login, password, appId,
                    SkatService.ratesData, System.currentTimeMillis() / 1000, clientVersion, settings2.getClientId(),
                    featuresJson.toString()));
        }
    }

    /**
     * Called on each pong to reset the settings' failure count.
     */
    public void refreshSettings() {
        settings.resetFailures();
    }

    /**
     * Silently drops the packet while disconnected or before a PacketWriter exists; a null packet
     * throws only while connected.
     */
    public void sendPacket(String packet) {
        if (!connect())
            return;
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        if (writer2 == null) {
            LogUtils.logDebug("skat", "packetWriter is not ready");
            return;
        }
        writer2.enqueue(packet);
    }

    public void sendCommand(String command, String[] args) {
        if (!connect())
            return;
        if (command == null) {
            throw new NullPointerException("Packet is null.");
        }
        if (writer2 == null) {
            LogUtils.logDebug("skat", "packetWriter is not ready");
            return;
        }
        writer2.sendCommand(command, args);
    }

    /**
     * For example, the first request goes out as command "" with args "0", name and params.
     * PacketWriter escapes ";", line breaks and "*" in each argument and formats the result as
     * "$;0;name;params", then appends "*" and the checksum.
     */
    public void sendRequest(String name, String params, MessageSender callback) {
        final String requestNumber = Long.toString(requestCounter.getAndIncrement());
        String[] args = new String[3];
        args[0] = requestNumber;
        args[1] = name;
        args[2] = params;

        // The callback is stored before the packet is queued, so a fast reply finds it.
        callbacks.put(requestNumber, callback);
        this.timeouts.put(requestNumber, new Runnable() {
            @Override
            public void run() {
                synchronized (callback) {
                    MessageSender removed = (MessageSender) callbacks.remove(requestNumber);
                    timeouts.remove(requestNumber);
                    if (removed != null) {
                        callback.send(null, "TimeoutException");
                    }

                }

            }
        });
        // If no reply arrives within 5000 ms, the runnable removes both entries on mainHandler's
        // thread and sends "TimeoutException" to the callback.
        mainHandler.postDelayed((Runnable) timeouts.get(requestNumber), 5000);

        writer2.sendCommand("", args);
    }


    /**
     * Clears the flags first so sendPacket and sendCommand stop queueing, then stops the reader
     * and writer. The 150 ms pause gives the writer thread time to write and flush the packets it
     * drains after shutdown. Only then are the socket and raw streams closed.
     */
    protected void closeStreams() {
        authorized = false;
        connected = false;
        reader2.stop();
        LogUtils.logDebug("skat", "reader shutdown");
        writer2.shutdown();
        LogUtils.logDebug("skat", "writer shutdown");
        try {
            Thread.sleep(150);
        } catch (Exception e) {
        }
        LogUtils.logDebug("skat", "wait time is end");
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
            reader = null;
        }
        LogUtils.logDebug("skat", "rawreader close");
        if (writer != null) {
            try {
                writer.close();
            } catch (Throwable ignored) {
            }
            writer = null;
        }
        LogUtils.logDebug("skat", "rawwriter close");
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.logDebug("skat", "close socket");
    }
}
