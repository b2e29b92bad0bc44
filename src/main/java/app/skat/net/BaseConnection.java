package app.skat.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client54_deliveio.model.SkatCommand;
import su.zenlebex.client54_deliveio.service.CommandListener;

/**
 * Base of a connection to a Skat server: the raw streams, the settings and the listeners for
 * connection state and incoming commands.
 */
public abstract class BaseConnection {
    private static int connectionCounter = 0;

    BufferedReader reader;
    BufferedWriter writer;
    ConnectionSettings settings;
    /**
     * Number of this connection, shown in the names of its threads.
     */
    final int id;

    private boolean closed = false;

    private final Collection<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();
    private final Collection<CommandListener> commandListeners =
            new CopyOnWriteArrayList<CommandListener>();

    protected BaseConnection(ConnectionSettings settings) {
        this.settings = settings;
        synchronized (BaseConnection.class) {
            this.id = connectionCounter++;
        }
    }

    /**
     * Opens the connection if needed.
     *
     * @return true if the connection is open
     */
    public abstract boolean connect();

    /**
     * Releases the streams and threads of an open connection.
     */
    public abstract void onClosed();

    /**
     * True once close() was called: the connection does not connect again.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the connection for good and tells the connection listeners.
     */
    public void close() {
        closed = true;
        onClosed();
        for (ConnectionListener listener : connectionListeners) {
            listener.onClose();
        }
    }

    public Collection<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    public void addCommandListener(CommandListener commandListener) {
        commandListeners.add(commandListener);
    }

    public void removeCommandListener(CommandListener commandListener) {
        commandListeners.remove(commandListener);
    }

    /**
     * Hands a command read from the server to every command listener.
     */
    void dispatchCommand(SkatCommand command) {
        for (CommandListener listener : commandListeners) {
            listener.onCommand(command);
        }
    }
}
