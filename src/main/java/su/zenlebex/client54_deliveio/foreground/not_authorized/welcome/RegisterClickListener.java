/*
 * Handles the register button: it asks Firebase Messaging for the current push token and, when the
 * request completes, navigates from the register screen to the driver form. The token goes in the
 * "registrationId" argument only when it is non-null.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized.welcome;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.messaging.FirebaseMessaging;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;

class RegisterClickListener implements View.OnClickListener {
    /**
     * Fragment whose NavController performs the navigation.
     */
    final RegisterFragment fragment;

    RegisterClickListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        LogUtils.logDebug("RegisterFragment", "Button press driver_form settings");

        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    try {
                        // getResult throws RuntimeExecutionException when the token request
                        // failed; that is logged and no navigation happens, so the press has no
                        // visible effect.
                        String token = task.getResult();
                        LogUtils.logDebug("RegisterFragment", "Refreshed push token (handleRegister): " + token);

                        Bundle args = new Bundle();
                        if (token != null)
                            args.putString("registrationId", token);

                        NavHostFragment.findNavController(fragment).navigate(R.id.action_registerFragment_to_driverFormFragment, args);
                    } catch (RuntimeExecutionException e) {
                        LogUtils.logException("RegisterFragment", e);
                    }
                });
        } catch (RuntimeExecutionException e) {
        }
    }
}
