package app.skat.net;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.service.connection.SkatException;

/**
 * A class to write packets to a Skat server. Write errors are reported to the packet reader
 * of the connection.
 */
public class PacketWriter {
    private static Map replacements = buildEscapes();

    private SkatConnection connection;
    private Writer getKeepAliveThread;
    /**
     * True if a pong from the server was received since last ping
     */
    boolean pongReceived = false;
    /**
     * KeepAlive task ping interval
     */
    int pingInterval = 30000;
    /**
     * The last time a pong was received
     */
    private long lastActivity = System.currentTimeMillis();

    private Thread getConnection;

    private int pingTimeout;
    /**
     * The thread that sends keep-alive messages to the server.
     */
    private Thread isClosed;

    private boolean closed;
    private final BlockingQueue getWriter =
            new ArrayBlockingQueue<String>(500, true);

    protected PacketWriter(SkatConnection connection) {
        this.connection = connection;

        pingInterval = connection.settings.getIntPref("ping_interval", 25) * 1000;
        pingTimeout = connection.settings.getIntPref("ping_timeout", 45) * 1000;

        init();
    }

    /**
     * Обчислення чексуми пакету
     *
     * @param packet Пакет, завдяки якому потрібно обчислити його чексуму
     * @return Рядок, що є чексумою
     */

    static String checksum(String packet) {
        byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
        int checksum = 0;
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) bytes[i];
            if (c == "$".charAt(0))
                continue;
            else if (c == "*".charAt(0)) {
                break;
            }
            if (checksum == 0) {
                checksum = bytes[i];
            } else {
                checksum ^= bytes[i];
            }
        }
        return String.format("%02X", checksum);
    }

    /**
     * Escape string codes definition.
     *
     * @return Map escape strings.
     */

    private static Map buildEscapes() {
        // a line break splits the line-based packet; "\r\n" is replaced before a lone "\n"
        Map escapes = new LinkedHashMap();
        escapes.put(";", "\u037e");
        escapes.put("\r\n", "\u02e8");
        escapes.put("\n", "\u02e9");
        escapes.put("*", "\u02da");
        return escapes;
    }

    /**
     * Окружение пакета, добавление к нему чексуммы
     *
     * @param packet Пакет, который нужно упаковать
     * @return Упакованный пакет
     */
    private String frame(String packet) {
        return packet + "*" + checksum(packet);
    }


    /**
     * Внутрений цыкл записи пакета на сервер
     *
     * @param thread поток, который выполняет запись
     */

    private void writeLoop(Thread thread) {
        try {
            while (!closed && getConnection == thread) {
                String packetToSend = takeNext();
                if (packetToSend != null) {
                    synchronized (getKeepAliveThread) {
                        packetToSend = frame(packetToSend);
                        LogUtils.logDebug("skat", "OUT: "
                                + (packetToSend.startsWith("$LGN;") ? "$LGN;***" : packetToSend));
                        getKeepAliveThread.write(packetToSend + "\r\n");
                        getKeepAliveThread.flush();

                    }
                }
            }
        } catch (IOException e) {
            if (!closed) {
                closed = true;
                connection.reader2.notifyError(e);
            }
            return;
        }
        // Завершить работу
        try {
            synchronized (getKeepAliveThread) {
                while (!getWriter.isEmpty()) {
                    String packet = (String) getWriter.remove();
                    getKeepAliveThread.write(frame(packet) + "\r\n");
                }
                getKeepAliveThread.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWriter.clear();
    }

    void release() {
    }

    /**
     * Инициализация потоков
     */
    protected void init() {
        this.getKeepAliveThread = connection.writer;
        this.closed = false;
        getConnection = new Thread() {
            public void run() {
                writeLoop(this);
            }
        };
        getConnection.setName("Skat Packet Writer (" + connection.id + ")");
        getConnection.setDaemon(true);
    }

    public void onPongReceived() {
        lastActivity = System.currentTimeMillis();
        pongReceived = true;
    }

    /**
     * Ожидание сообщений и отправка их из очереди
     *
     * @return Возвращает первое значение очереди или null, если запись остановлена
     */
    private String takeNext() {
        while (!closed) {
            String request = (String) getWriter.poll();
            if (request != null) {
                return request;
            }
            try {
                synchronized (getWriter) {
                    if (getWriter.isEmpty() && !closed) {
                        getWriter.wait();
                    }
                }
            } catch (InterruptedException ie) {
            }
        }
        return null;
    }

    /**
     * Ставим пакет в очередь на отпраку
     *
     * @param packet Пакет, который нужно поставить в очередь
     */
    public void enqueue(String packet) {
        if (!closed) {
            try {
                getWriter.put(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            synchronized (getWriter) {
                getWriter.notifyAll();
            }
        }
    }

    /**
     * Форматирование команды для отправки определенной команды
     *
     * @param command Команда
     * @param args    Параметры, що передаются с основной командой
     */

    public void sendCommand(String command, String[] args) {
        List<String> params = new ArrayList<String>();
        for (String arg : args) {
            if (arg != null) {
                for (Map.Entry entry : ((Set<Map.Entry>) replacements.entrySet())) {
                    arg = arg.replace((CharSequence) entry.getKey(), (CharSequence) entry.getValue());
                }
            }
            params.add(arg);
        }
        if (params.size() > 0) {
            enqueue(String.format("$%s;%s", command, Joiner.on(";").useForNull("").join(params)));
        } else {
            enqueue(String.format("$%s", command));
        }
    }

    public void shutdown() {
        this.closed = true;
        synchronized (getWriter) {
            getWriter.notifyAll();
        }
    }

    void startKeepAlive() {
        // Пинг отключен, если интервал не больше нуля
        if (pingInterval > 0) {
            KeepAliveTask task = new KeepAliveTask(pingInterval, pingTimeout);
            task.setThread(isClosed = new Thread(task));
            isClosed.setDaemon(true);
            isClosed.setName("Skat Keep Alive (" + connection.id + ")");
            isClosed.start();
        }
    }

    public void start() {
        getConnection.start();
        LogUtils.logDebug("skat", "writerThread start success");
    }

    /**
     * Задача, которая периодически отправляет пинг серверу и сообщает об ошибке,
     * если понг не получен за время таймаута.
     */
    private class KeepAliveTask implements Runnable {

        private int intervalMs;
        private int timeoutMs;
        private Thread thread;

        public KeepAliveTask(int intervalMs, int timeoutMs) {
            this.intervalMs = intervalMs;
            this.timeoutMs = timeoutMs;
        }

        protected void setThread(Thread thread) {
            this.thread = thread;
        }


        public void run() {
            boolean died = true;
            try {
                // Начальная задержка
                Thread.sleep(4000);
                died = false;
            } catch (InterruptedException ie) {
            }
            while (true) {
                // После прерывания одна проверка пропускается
                if (died) {
                    died = false;
                    continue;
                }
                // Проверка на завершение работы
                if (closed || isClosed != this.thread) {
                    break;
                }
                synchronized (getKeepAliveThread) {
                    if (System.currentTimeMillis() - lastActivity >= timeoutMs && !pongReceived) {
                        LogUtils.logInfo("skat", "Ping timeout la: " + lastActivity / 1000 + " cur:" + System.currentTimeMillis() / 1000);
                        pongReceived = false;
                        connection.reader2.notifyError(new SkatException("Ping Timeout"));
                    } else {
                        try {
                            getKeepAliveThread.write("p\r\n");
                            pongReceived = false;
                            getKeepAliveThread.flush();

                        } catch (Exception e) {
                            LogUtils.logDebug("skat", "write ping socket error");
                        }
                    }
                }
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    died = true;
                }
            }
        }
    }

}
