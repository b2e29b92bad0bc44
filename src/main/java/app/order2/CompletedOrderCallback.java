package app.order2;

import android.widget.Toast;

import org.json.JSONObject;

import app.util2.FiscalDialogUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.FiscalCallback;

/**
 * Receives fiscal events from the service and posts each one to the fragment's main-thread
 * handler, because dialogs and toasts must be shown from the UI thread.
 */
class CompletedOrderCallback extends FiscalCallback.Stub {

    final CompletedOrderFragment fragment;

    CompletedOrderCallback(CompletedOrderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void notifyFiscalResult(final int orderId, final String checkId, final String link) {
        fragment.handler.post(() -> {
            try {
                // Any exception here, including requireContext on a detached fragment, is logged
                // and, while the fragment has a context, reported with update_error.
                FiscalDialogUtils.showFiscalDialog(fragment.getChildFragmentManager(),
                        orderId, null, link);

                Toast.makeText(fragment.getContext(), fragment.requireContext().getString(R.string.check_register_success), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LogUtils.logException("CompletedViewFragment", e);
                if (fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void notifyFiscalState(final int fiscalStatus) {
        fragment.handler.post(() -> {
            if (!fragment.isAdded()) {
                return;
            }
            FiscalDialogUtils.showProgressDialog(fragment.requireContext(),
                    fragment.getChildFragmentManager(), fiscalStatus);
        });
    }

    @Override
    public void notifyFiscalFailure(final int orderId, final String valueJSON, final String errorDetails) {
        fragment.handler.post(() -> {
            try {
                JSONObject json = new JSONObject(valueJSON);
                // getString throws when qrCode is missing, and the JSONObject constructor throws
                // on malformed or null input. Either way the user sees update_error instead of the
                // dialog, while the fragment has a context.
                String qr = json.getString("qrCode");

                FiscalDialogUtils.showFiscalDialog(fragment.getChildFragmentManager(),
                        orderId, qr, errorDetails);
            } catch (Exception e) {
                LogUtils.logException("CompletedViewFragment", e);
                if (fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
