/*
 * Builds and shows, on the main thread, a dialog asking whether to switch to a profile the service
 * proposed. The name fills the profile_proposal format string. "Yes" selects the stored id through
 * ProfileProposalConfirmListener, and "No" just cancels the dialog.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.app.AlertDialog;
import android.content.DialogInterface;

import su.zenlebex.client54_deliveio.R;

class ProfileProposalRunnable implements Runnable {

    final StatusCallback callback;
    final String profileName;
    final int profileId;

    ProfileProposalRunnable(StatusCallback callback, String title, int id) {
        this.callback = callback;
        this.profileName = title;
        this.profileId = id;
    }

    @Override
    public void run() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(callback.activity);

        alertDialogBuilder.setMessage(String.format(callback.activity.getString(R.string.profile_proposal), profileName));
        // Not cancelable, so the user must answer with one of the two buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.yes, new ProfileProposalConfirmListener(this));
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
