package app.skat.net;

import android.content.SharedPreferences;

import app.util2.AppUtils;

/**
 * Connection settings read from the preferences: the main and reserve server, the credentials
 * and the session id. After a failed attempt the next attempt goes to the other server, when a
 * reserve server is set.
 */
public class ConnectionSettings {
    private static final int DEFAULT_PORT = 1050;

    private SharedPreferences preferences;

    String login;
    String password;
    boolean hashPassword;
    boolean useReserve = false;

    private String mainServer;
    private String mainPort;
    private String reserveServer;
    private String reservePort;
    /**
     * Connection attempts since the server last answered.
     */
    private int failures = 0;
    /**
     * Socket connect timeout, ms
     */
    private int timeout = 15000;

    public ConnectionSettings(SharedPreferences preferences) {
        reload(preferences);
    }

    public void reload(SharedPreferences preferences) {
        this.preferences = preferences;
        mainServer = preferences.getString("mainServer", "");
        mainPort = preferences.getString("mainPort", "");
        reserveServer = preferences.getString("reservServer", "");
        reservePort = preferences.getString("reservPort", "");
        login = preferences.getString("login", "");
        password = preferences.getString("password", "");
        hashPassword = preferences.getBoolean("useHashPassword", false);
        useReserve = false;
        failures = 0;
    }

    /**
     * Server and port are set, and so are login and password.
     */
    public boolean isValid() {
        return !AppUtils.isBlank(mainServer) && !AppUtils.isBlank(mainPort)
                && !AppUtils.isBlank(login) && !AppUtils.isBlank(password);
    }

    /**
     * The server for the next connection attempt. While the last attempt got no answer, each
     * attempt switches between the main and the reserve server, if a reserve server is set.
     */
    public synchronized String nextServer() {
        if (failures > 0 && !AppUtils.isBlank(reserveServer)) {
            useReserve = !useReserve;
        }
        failures++;
        return getCurrentServer();
    }

    /**
     * The server answered: the next attempt starts with the current server again.
     */
    public synchronized void resetFailures() {
        failures = 0;
    }

    public String getCurrentServer() {
        return useReserve ? reserveServer : mainServer;
    }

    public Integer getCurrentPort() {
        return parseInt(useReserve ? reservePort : mainPort, DEFAULT_PORT);
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * A preference stored as a String, read as a number.
     */
    public int getIntPref(String key, int defaultValue) {
        return parseInt(preferences.getString(key, null), defaultValue);
    }

    /**
     * The id of the last session, sent at login.
     */
    public String getClientId() {
        return preferences.getString("sid", "");
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private static int parseInt(String value, int defaultValue) {
        if (AppUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
