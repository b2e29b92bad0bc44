/*
 * Positive-button handler for the profile proposal dialog. It asks the service to select the
 * proposed profile id, and a RemoteException is only printed.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.content.DialogInterface;
import android.os.RemoteException;

class ProfileProposalConfirmListener implements DialogInterface.OnClickListener {

    final ProfileProposalRunnable runnable;

    ProfileProposalConfirmListener(ProfileProposalRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        try {

            runnable.callback.activity.service.selectProfile(runnable.profileId);

        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }
}
