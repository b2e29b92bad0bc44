/*
 * Shows the dialogs of a fiscal operation as headless fragments tagged by request code, so the
 * progress dialog and the later result dialog for one code share a tag. showFiscalDialog removes
 * whatever fragment holds that tag and adds a ConfirmDialogFragment in the same transaction, which
 * replaces the progress dialog. IllegalStateException from committing is swallowed in both
 * methods.
 */
package app.util2;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dialogs.ConfirmDialogFragment;
import dialogs.ProgressDialogFragment;
import su.zenlebex.client54_deliveio.R;

public abstract class FiscalDialogUtils {
    public static String getTag(int requestCode) {
        // For example, request code 7 gives the tag FiscalDialogUtils:7.
        return "FiscalDialogUtils:" + requestCode;
    }

    public static void showProgressDialog(Context context, FragmentManager fragmentManager, int requestCode) {
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(
                context.getString(R.string.fiscal_in_process)
        );
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialogFragment, getTag(requestCode));
        try {
            // A plain commit throws once the activity state is saved; the progress dialog is then
            // simply not shown.
            transaction.commit();
        } catch (IllegalStateException ignore) {}
    }

    public static void showFiscalDialog(FragmentManager fragmentManager, int requestCode, String title, String message) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(getTag(requestCode));
        if (previous != null) {
            transaction.remove(previous);
        }
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(requestCode, title, message);
        transaction.add(dialogFragment, getTag(requestCode));
        try {
            // Allowing state loss lets the result dialog commit even after state is saved, though
            // it may be lost if the activity is restored.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ignore) {}
    }
}
