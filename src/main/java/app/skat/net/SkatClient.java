/*
 * Declares the client-side operations on a Skat server link: connecting, logging in, disconnecting
 * and closing, sending raw packets, commands and numbered requests whose replies come back through
 * a MessageSender, registering listeners, and reading server, credential and reserve-server state.
 */
package app.skat.net;

import java.util.List;

import org.json.JSONObject;

import app.util2.MessageSender;

import su.zenlebex.client54_deliveio.model.Server;
import su.zenlebex.client54_deliveio.service.CommandListener;
import su.zenlebex.client54_deliveio.service.connection.SkatException;

public interface SkatClient{
    void sendPacket(String str);
    Server getServer();
    boolean connect() throws SkatException;
    void disconnect();
    void onPongReceived();
    boolean reloadSettings();
    boolean isUsingReserve();
    List getCredentials();
    void close();
    void setCredentials(String str,String str2);
    void login();
    void addConnectionListener(ConnectionListener connectionListener);
    void addCommandListener(CommandListener commandListener);
    /**
     * Declared as varargs here; SkatClientImpl overrides it with a String[] parameter, which Java
     * treats as the same signature.
     */
    void sendCommand(String str,String... strArr);
    void sendStringRequest(String str,String str2,MessageSender messageSender);
    void sendJsonRequest(String str,JSONObject jsonObject,MessageSender messageSender);
    void sendNumberRequest(String str, Number n, MessageSender messageSender);
}
