package app.skat.net;

/**
 * Receives the state changes of a connection: closed, reconnected, or closed by an error.
 */
public interface ConnectionListener {
    void onClose();

    void onReconnect();

    void onError(Exception e);
}
