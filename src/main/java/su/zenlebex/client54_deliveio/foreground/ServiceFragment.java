/*
 * A DialogFragment base that copies the binder into service2 in onAttach, from a parent
 * BaseFragment or, under a NavHostFragment, from the hosting BaseActivity; nothing here changes
 * service2 afterwards. onCreate runs the getServer hook only when a binder was found. The dialog
 * is created without a title area, and each onResume sets its window to full width and content
 * height through getWebUrl.
 */
package su.zenlebex.client54_deliveio.foreground;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

import androidx.navigation.NavController;

public abstract class ServiceFragment extends DialogFragment {
    public SkatServiceBinder service2;
    protected NavController navController2;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();

        if (parent instanceof BaseFragment) {
            service2 = ((BaseFragment) parent).service;
        } else if (parent instanceof NavHostFragment) {
            BaseActivity activity = (BaseActivity) parent.requireActivity();
            service2 = activity.service;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (service2 != null) {
            getServer();
        }
        navController2 = NavHostFragment.findNavController(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //The code below turns off the title framework that creates an empty view
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        getWebUrl();
    }

    /**
     * Empty hook for subclasses, called from onCreate only when service2 is set.
     */
    protected void getServer() {
    }

    /**
     * Returns whether a binder is held; when not, it shows a toast if the fragment is still
     * attached.
     */
    public boolean getLogin() {
        boolean serviceRunning = service2 != null;
        if (!serviceRunning) {
            try {
                Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                //Fragment not currently attached to activity
            }
        }
        return serviceRunning;
    }

    /**
     * Needs a dialog with a window; requireNonNull throws NullPointerException when getDialog or
     * getWindow returns null.
     */
    protected void getWebUrl() {
        final Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
