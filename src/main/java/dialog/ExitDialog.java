package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseActivity;

/**
 * Asks whether to leave the app; "yes" closes it the way the exit button does.
 */
public class ExitDialog extends DialogFragment {

    public static ExitDialog newInstance() {
        return new ExitDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.exit)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).exitApp();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
