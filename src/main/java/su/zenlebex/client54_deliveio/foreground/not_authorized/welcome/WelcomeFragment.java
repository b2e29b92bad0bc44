/*
 * Routes the user on from a splash layout: on every resume it opens the register screen when a
 * driver-form URL is configured, and the login screen otherwise.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util2.AppUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class WelcomeFragment extends BaseFragment {
    View rootView;

    /**
     * Same test as DriverFormFragment: branding_new_driver_url must exist by name, must not be
     * "None" and must not be blank.
     */
    protected boolean hasDriverFormUrl() {
        String driverFormUrl;
        Context context = getContext();
        int resID = getResources().getIdentifier("branding_new_driver_url", "string", context.getPackageName());
        driverFormUrl = (resID != 0) ? getString(resID) : "";
        if (driverFormUrl.equals("None")) {
            driverFormUrl = null;
        }

        return !AppUtils.isBlank(driverFormUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The choice is made in onResume, so it runs again each time this screen becomes active.
        if (hasDriverFormUrl()) {
            this.navController.navigate(R.id.action_welcomeFragment_to_registerFragment);
        }
        else {
            this.navController.navigate(R.id.action_welcomeFragment_to_loginFragment);
        }
    }
}
