/*
 * Shows a yes/no dialog asking for a photo report and, when the user confirms, navigates to the
 * photo report screen.
 */
package app.util2;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client54_deliveio.R;

/**
 * Класс для показа диалогового окна подтверждения запроса фотоотчета
 */
public abstract class PhotoReportDialogUtils {

    private static final String TAG = "PhotoReportDialogUtils";

    /**
     * Показ диалога запроса фотоотчета
     * @param fragment - фрагмент, в котором открывается диалог
     * @param photoReportMessage - сообщение, объясняющее что нужно сделать для получения отчета
     */
    public static void showPhotoReportDialog(final Fragment fragment, String photoReportMessage){
        // A null fragment shows nothing; requireContext below still throws if the fragment is not
        // attached.
        if(fragment == null)
            return;

        LogUtils.logDebug(TAG, "Запрашиваем фотоотчет " + photoReportMessage);
        String message = fragment.requireContext().getString(R.string.make_photoreport);

        // A non-blank custom text goes on its own line above the standard prompt, so a text X
        // yields X, a line break, then the string resource.
        if(!AppUtils.isBlank(photoReportMessage)){
            message = photoReportMessage  + "\n" + message;
        }

        new android.app.AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.photoreport)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Navigation uses the controller of the fragment passed in; the negative
                        // button has no listener, so it only closes the dialog.
                        NavHostFragment.findNavController(fragment).navigate(R.id.photoReportFragment);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}
