/*
 * Adapts a SkatConnection to the SkatClient interface, building ConnectionSettings from the
 * service's preferences and passing that same settings object to the connection. Most calls
 * forward straight to the connection. tryToConnect drives the reconnect-then-login sequence. The
 * three request methods first turn their payload into JSON text and then hand it to the
 * connection's numbered-request mechanism. Because the settings object is shared, setCredentials
 * and reloadSettings affect the next login or reconnect.
 */
package app.skat.net;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.LogUtils;
import app.util2.MessageSender;

import su.zenlebex.client54_deliveio.model.Server;
import su.zenlebex.client54_deliveio.service.CommandListener;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.service.connection.SkatException;

public class SkatClientImpl implements SkatClient {
    private SharedPreferences preferences;
    public final SkatConnection connection;
    public final ConnectionSettings settings;


    public SkatClientImpl(SkatService service) {
        this.preferences = service.getPrefs();
        this.settings =  new ConnectionSettings(preferences);
        // The balance value and device UUID become the connection's appId and clientVersion, both
        // written into the login packet.
        this.connection = new SkatConnection(settings, service.getBalance(), service.deviceUuid);
    }

    /**
     * connection.connect() only reports the connected flag. When it is false, this reconnects and
     * then sends a login if the connection is not authorized and both login and password are
     * non-empty. Any exception is logged and swallowed, so callers learn the outcome only from
     * connect().
     */
    private void tryToConnect() {
        try {
            if (this.connection.connect()) {
                LogUtils.logDebug("skat", "Текущее подключение активно, отключаемся");
            } else {
                LogUtils.logDebug("SKAT", "Попытка подключения");
                connection.reconnect();
                LogUtils.logDebug("skat", "is auth: " + connection.isLoggedIn());
                if (!connection.connect()) {
                    LogUtils.logDebug("skat", "еще не подключены");

                }

                if (!connection.isLoggedIn()) {
                    if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                        connection.sendLogin(settings.login, settings.password, settings.hashPassword);
                    }
                }
            }


        } catch (Exception ex) {
            LogUtils.logDebug("skat", "tryToConnect(): " + ex.getMessage());

        }
    }

    @Override
    public void sendCommand(String str, String[] strArr) {
        connection.sendCommand(str, strArr);

    }

    /**
     * The title is "main" or "second" depending on useReserve; host and port come from the
     * settings' current server.
     */
    @Override
    public Server getServer() {
        Server server = new Server();
        if (!settings.useReserve) {
            server.setTitle("main");
        } else {
            server.setTitle("second");
        }
        server.setHost(settings.getCurrentServer());
        server.setPort(settings.getCurrentPort());
        return server;

    }

    @Override
    public List getCredentials() {
        List list = new ArrayList();
        list.add(settings.getLogin());
        list.add(settings.getPassword());
        return list;
    }

    @Override
    public void disconnect() {
        // Teardown runs only while the connection reports itself connected; onClosed also drops
        // the connection's packet reader and writer.
        if (connection.connect()) {
            LogUtils.logDebug("skat", "Disconnect from skat server");

            connection.onClosed();
        }
    }

    @Override
    public void close() {
        this.connection.close();
    }

    @Override
    public void sendPacket(String str) {
        connection.sendPacket(str);
    }

    @Override
    public void setCredentials(String str, String str2) {
        settings.setLogin(str);
        settings.setPassword(str2);
    }

    /**
     * A pong resets the settings' failure count and records the time and flag that the keep-alive
     * task checks against the ping timeout.
     */
    @Override
    public void onPongReceived() {

        connection.refreshSettings();
        connection.writer2.onPongReceived();
    }

    @Override
    public boolean reloadSettings() {
        LogUtils.logDebug("skat", "Перезагружаем конфигурацию");
        this.settings.reload(preferences);
        return settings.isValid();
    }

    @Override
    public boolean connect() throws SkatException {
        this.tryToConnect();
        return this.connection.connect();
    }

    @Override
    public void sendJsonRequest(String str, JSONObject jSONObject, MessageSender messageSender) {
        connection.sendRequest(str, jSONObject.toString(), messageSender);
    }

    /**
     * JSONObject.quote wraps the text in double quotes and escapes it, so the payload is a JSON
     * string literal.
     */
    @Override
    public void sendStringRequest(String str, String str2, MessageSender messageSender) {
        connection.sendRequest(str, JSONObject.quote(str2), messageSender);
    }

    /**
     * Removing before adding keeps a listener from being registered twice; a null listener skips
     * the removal but is still passed to add.
     */
    @Override
    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            this.connection.removeConnectionListener(connectionListener);
        }

        this.connection.addConnectionListener(connectionListener);
    }

    @Override
    public void login() {
        try {
            connection.login();
        } catch (SkatException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public boolean isUsingReserve() {
        return settings.useReserve;
    }

    @Override
    public void addCommandListener(CommandListener commandListener) {
        if (commandListener != null) {
            this.connection.removeCommandListener(commandListener);
        }

        connection.addCommandListener(commandListener);
    }

    /**
     * numberToString throws JSONException for a null or non-finite number such as NaN; the
     * callback then receives the key "SendException" instead of a reply.
     */
    @Override
    public void sendNumberRequest(String str, Number number, MessageSender messageSender) {
        try {
            connection.sendRequest(str, JSONObject.numberToString(number), messageSender);
        } catch (JSONException e1) {
            messageSender.send(null, "SendException");
        }

    }
}
