package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import su.zenlebex.client54_deliveio.R;

/**
 * Shows a yes/no question at once; the listener runs on "yes" only.
 */
public class ConfirmDialogBuilder {

    public ConfirmDialogBuilder(Context context, int messageId, DialogInterface.OnClickListener onConfirm) {
        this(context, context.getString(messageId), onConfirm);
    }

    public ConfirmDialogBuilder(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirmation)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onConfirm)
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
