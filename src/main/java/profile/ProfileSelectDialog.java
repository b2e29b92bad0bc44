package profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Profile;

/**
 * Lists the driver's profiles; the chosen one is sent to the service through the binder of the
 * fragment that added this dialog.
 */
public class ProfileSelectDialog extends DialogFragment {

    public static ProfileSelectDialog newInstance(ArrayList<Profile> profiles) {
        ProfileSelectDialog dialog = new ProfileSelectDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("profiles", profiles);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        args.setClassLoader(Profile.class.getClassLoader());
        final ArrayList<Profile> profiles = args.getParcelableArrayList("profiles");
        final String[] names = new String[profiles == null ? 0 : profiles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles.get(i).getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.profile_select)
                .setItems(names, (dialog, which) -> selectProfile(profiles.get(which)))
                .setNegativeButton(R.string.no, null)
                .create();
    }

    private void selectProfile(Profile profile) {
        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment && ((BaseFragment) parent).checkServiceReady()) {
            try {
                ((BaseFragment) parent).service.selectProfile(profile.getId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
