package errorreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.util2.CrashReports;

import su.zenlebex.client54_deliveio.R;

/**
 * Lets the driver describe a problem; the text goes out as a crash report.
 */
public class ErrorReportDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new ErrorReportDialog().show(fragmentManager, "errorReport");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText messageEdit = new EditText(requireContext());
        messageEdit.setHint(R.string.error_report_hint);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.error_report)
                .setView(messageEdit)
                .setPositiveButton(R.string.send, (dialog, which) -> {
                    CrashReports.reportUserMessage(messageEdit.getText().toString());
                    Toast.makeText(requireContext(), R.string.error_report_sent, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
