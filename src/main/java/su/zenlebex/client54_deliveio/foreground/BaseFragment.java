/*
 * Base for fragments that reach the service through a SkatServiceBinder. onAttach takes the binder
 * from a parent BaseFragment or, under a NavHostFragment, from the hosting BaseActivity. onPause
 * drops it through bindService(null) and releases the EventManager, and onResume takes it again
 * from the activity. Subclasses react through the onServiceReady and onServiceDisconnected hooks
 * and call checkServiceReady before using service. Login, password, server and web address come
 * from SharedPreferences, with the service as source or fallback.
 */
package su.zenlebex.client54_deliveio.foreground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import java.util.List;
import java.util.Objects;

import app.util2.AppUtils;
import app.util2.CryptoUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtils;

import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventManager;
import su.zenlebex.client54_deliveio.model.Server;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

public abstract class BaseFragment extends Fragment {

    protected NavController navController;
    protected EventManager eventReceiver;
    public SkatServiceBinder service;
    public BaseActivity activity;
    public SharedPreferences prefs;
    private String login;
    private String password;

    /**
     * Fills login and password in one pass. When "asklogin" is true both start empty, so the
     * service is asked whenever a binder is present; on RemoteException the blank values stay.
     */
    private void loadCredentials(){
        login = prefs.getBoolean("asklogin", false) ? "" : prefs.getString("login", "");
        password = prefs.getBoolean("asklogin", false) ? "" : CryptoUtils.getStoredPassword(prefs);
        // Falls back to the login and password held by the service
        if (service != null && (AppUtils.isBlank(login) || AppUtils.isBlank(password))) {
            try {
                List<String> locks = service.getCredentials();
                // Index 0 holds the login and index 1 the password; only the password is trimmed.
                login = locks.get(0);
                password = locks.get(1).trim();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a binder is held. Otherwise it shows a toast if still attached and
     * asks the activity to bind again, and callers skip their service call.
     */
    public boolean checkServiceReady(){
        if (service != null){
            return true;
        }else{
            try {
                Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e){
                //Fragment not currently attached to activity
            }
            resetActivityState();
            return false;
        }
    }

    /**
     * NavController throws IllegalArgumentException when the id can't be reached from the current
     * destination; these three helpers log and swallow it, leaving the screen unchanged.
     */
    protected void navigate(int resourceId){
        try {
            navController.navigate(resourceId);
        }catch (IllegalArgumentException e){
            LogUtils.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateWithArgs(int resourceId, Bundle args){
        try {
            navController.navigate(resourceId, args);
        }catch (IllegalArgumentException e){
            LogUtils.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateWithExtras(int resourceId, Bundle args, NavOptions animations){
        try {
            navController.navigate(resourceId, args, animations);
        }catch (IllegalArgumentException e){
            LogUtils.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs from onCreate if onAttach already found a binder, and from bindService when a non-null
     * binder arrives while a context is attached.
     */
    protected void onServiceReady() {
    }

    /**
     * bindService(null) calls this before clearing the field, so an override still sees the old
     * binder in service.
     */
    protected void onServiceDisconnected() {
    }

    public void runOnActivity(Runnable r) {
        if (activity == null) return;
        activity.runWhenServiceBound(r);
    }

    public void resetActivityState() {
        if (activity == null) return;
        activity.bindToService();
    }

    /**
     * Passing null is how onPause detaches: the disconnect hook runs first, then the field and the
     * EventManager both take the new value.
     */
    protected void bindService(SkatServiceBinder binder) {
        if (binder == null) onServiceDisconnected();
        service = binder;
        eventReceiver.setService(binder);

        if (binder != null && getContext() != null) {
            onServiceReady();
        }
    }

    public void openDrawer() {
        Activity activity = getActivity();
        if (activity == null) return;
        DrawerLayout drawer = activity.findViewById(R.id.window);
        drawer.open();
    }

    public void closeDrawer() {
        Activity activity = getActivity();
        if (activity == null) return;
        DrawerLayout drawer = activity.findViewById(R.id.window);
        drawer.close();
    }

    public void toggleDrawer() {
        Activity activity = getActivity();
        if (activity == null) return;
        DrawerLayout drawer = activity.findViewById(R.id.window);
        if (drawer.isOpen()) drawer.close();
        else drawer.open();
    }

    @Override
    @CallSuper
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A new EventManager is made on every attach; the binder is copied only when the parent is
        // one of the two known types.
        eventReceiver = new EventManager(context);
        Fragment parent = getParentFragment();

        if (parent instanceof BaseFragment) {
            service = ((BaseFragment) parent).service;
            eventReceiver.setService(service);
        } else if (parent instanceof NavHostFragment) {
            BaseActivity activity = (BaseActivity) parent.requireActivity();
            service = activity.service;
            eventReceiver.setService(service);
        }

        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            this.activity = (BaseActivity) act;
        }
    }

    @Override
    @CallSuper
    public void onCreate(Bundle savedInstanceState) {
        // Preferences and locale are set before super.onCreate, so the chosen language is in place
        // for everything created afterwards.
        prefs = App.getPreferences(getContext());
        LocaleUtils.applyLanguage(requireContext(), prefs.getString("locale", LocaleUtils.getSupportedLanguage(requireContext())));
        super.onCreate(savedInstanceState);
        navController = NavHostFragment.findNavController(this);

        if (service != null) onServiceReady();

    }

    @Override
    public void onPause() {
        // From here until onResume the fragment gets no events and service is null.
        eventReceiver.release();
        bindService(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            SkatServiceBinder s = activity.service;
            if (s != null) bindService(s);
        }
    }

    public void exitApp() {
        if (activity == null) return;
        activity.exitApp();
    }

    /**
     * Cached: loadCredentials runs only while the field is still null.
     */
    protected String getPassword() {
        if (password == null)
            loadCredentials();
        return password;
    }

    protected String getLogin() {
        if (login == null)
            loadCredentials();
        return login;
    }

    /**
     * With no binder the call throws NullPointerException, caught like RemoteException; both fall
     * through to a server built from preferences.
     */
    public Server getServer() {
        try {
            return service.getServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogUtils.logWarning("BaseFragment", "Not connected to service, getting server from preferences");
        }
        Server server = new Server();
        server.setTitle("main");
        server.setHost(prefs.getString("mainServer", ""));
        // Used when "mainPort" is absent or not a number: "abc" gives 1050, "2050" gives 2050.
        int port = 1050;
        try {
            port = Integer.parseInt(Objects.requireNonNull(prefs.getString("mainPort", "1050")));
        }catch (NumberFormatException ignored){}

        server.setPort(port);
        return server;
    }

    public String getWebUrl() {
        final boolean sslEnabled = ConfirmFlags.readBoolean(prefs, "web_use_ssl", false);
        final String protocol = sslEnabled ? "https" : "http";
        String domain = getServer().getHost();
        String port = prefs.getString("webport", "80");
        if (sslEnabled ? port.equals("443") : port.equals("80")) {
            return String.format("%s://%s",
                    protocol,
                    domain
            );
        } else {
            return String.format("%s://%s:%s",
                    protocol,
                    domain,
                    port
            );
        }

    }
}
