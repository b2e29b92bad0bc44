/*
 * Form for requesting a promised payment through the bound service. onCreate builds a main-thread
 * Handler and the service callback stub; onServiceReady registers that stub and
 * onServiceDisconnected unregisters it. The service's callbacks arrive off the UI thread, so each
 * is posted to the handler. There it fills in the limits, shows notes and status, or reports
 * success and leaves the screen. onClick checks the two inputs and sends a "$PROMISEDPAYMENT"
 * command, then disables the controls until a callback enables them again. The enabled flag is
 * kept in a field so a newly created view gets the current state.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.service.PromisedPaymentsCallback;

public class PromisedPaymentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Starts false, so the inputs stay locked until the service reports limits or a status.
     */
    boolean controlsEnabled = false;
    View rootView;
    EditText amountEdit;
    EditText lengthEdit;
    /**
     * Set by notifyPromisedPayment; it picks the length label and which command format onClick
     * sends.
     */
    boolean lengthInHours = false;
    Button requestButton;
    /**
     * One Toast is reused, so a new message replaces the text of the previous one.
     */
    Toast toast;
    private PromisedPaymentsCallback.Stub serviceCallback;
    Handler mainHandler;

    /**
     * Lets the callback runnables reach the private setter by passing the fragment explicitly.
     */
    static void showError(PromisedPaymentFragment fragment, String s) {
        fragment.setErrorText(s);
    }

    private void setErrorText(String s) {
        // Needs rootView, so it only works after onCreateView.
        TextView textView = rootView.findViewById(R.id.errorTextView);
        textView.setText(s);
    }

    static void showToastMessage(PromisedPaymentFragment fragment, String s) {
        fragment.showToast(s);
    }

    private void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            // Registers the stub that onCreate created before super.onCreate.
            service.registerPromisedPaymentsCallback(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
            // The error goes into the view only if it has been inflated.
            if (rootView != null)
                setErrorText(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // Controls are locked first, so no request can be sent while unbound.
        setControlsEnabled(false);
        if (service != null)
            try {
                service.unregisterPromisedPaymentsCallback(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public void createServiceListener() {
        this.serviceCallback = new PromisedPaymentsCallback.Stub() {
            @Override
            public void notifyPaymentNote(String s) throws RemoteException {
                // Each callback hops to the main thread, because views may only be changed there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A note locks the controls; a status in the next callback unlocks them.
                        setControlsEnabled(false);
                        showError(PromisedPaymentFragment.this, s);
                    }
                });
            }

            @Override
            public void notifyPaymentStatus(String s) throws RemoteException {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setControlsEnabled(true);
                        showError(PromisedPaymentFragment.this, s);
                    }
                });
            }

            @Override
            public void notifyPromisedPayment(final double amountMax, final double lengthMax, final boolean inHours, final boolean hasCommission, final double commission, final boolean isPercents, final boolean per_day) {
                LogUtils.logInfo("PromisedPaymentFragment", "onPromisedPaymentEnabled");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stored before the label is set so a later onClick uses the same
                            // unit.
                            lengthInHours = inHours;
                            setControlsEnabled(true);
                            TextView lengthTextView = rootView.findViewById(R.id.lengthTextView);
                            if (lengthInHours)
                                lengthTextView.setText(R.string.promised_payment_length_hours);
                            else
                                lengthTextView.setText(R.string.promised_payment_length);
                            TextView amountMaxView = rootView.findViewById(R.id.amountMaxTextView);
                            amountMaxView.setText(String.format(Locale.ENGLISH, getString(R.string.promised_payment_amountMax), amountMax));
                            // Prefills the maximum with two decimals, e.g. 500.0 gives "500.00".
                            amountEdit.setText(String.format(Locale.ENGLISH, "%.2f", amountMax));

                            TextView lengthMaxView = rootView.findViewById(R.id.lengthMaxTextView);
                            lengthMaxView.setText(String.format(Locale.ENGLISH, getString(R.string.promised_payment_lengthMax), lengthMax));
                            lengthEdit.setText(String.format(Locale.ENGLISH, "%.2f", lengthMax));
                            if (hasCommission) {
                                // Commission text gets "%" when isPercents is set and a per-day
                                // suffix when per_day is set; without commission the message line
                                // is cleared.
                                showError(PromisedPaymentFragment.this, String.format(getString(R.string.promised_payment_commission_amount), commission, isPercents ? "%" : "", per_day ? getString(R.string.promised_payment_commission_per_day) : ""));
                            } else {
                                showError(PromisedPaymentFragment.this, "");
                            }
                        } catch (IllegalStateException ignored) {}
                    }
                });
            }

            @Override
            public void notifyPromisedPaymentsReset() throws RemoteException {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setControlsEnabled(true);
                        showToastMessage(PromisedPaymentFragment.this, getString(R.string.promised_payment_success));
                        // After a successful request the screen is left.
                        navController.popBackStack();
                    }
                });
            }
        };
    }

    /**
     * Null checks allow calls before onCreateView; the saved flag is applied to the views at
     * creation.
     */
    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        if (requestButton != null)
            requestButton.setEnabled(enabled);
        if (amountEdit != null)
            amountEdit.setEnabled(enabled);
        if (lengthEdit != null)
            lengthEdit.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        // Does nothing unless the base class reports the service ready.
        if (!checkServiceReady())
            return;
        setErrorText("");
        double amount;
        double length;
        // Any parse failure, including empty text or a comma decimal such as "1,5", shows the
        // invalid-amount message and sends nothing.
        try {
            String amtStr = amountEdit.getText().toString();
            amount = Double.parseDouble(amtStr);
        } catch (Exception e) {
            setErrorText(getString(R.string.promised_payment_invalid_amount));
            return;
        }
        try {
            String lenStr = lengthEdit.getText().toString();
            length = Double.parseDouble(lenStr);
        } catch (Exception e) {
            setErrorText(getString(R.string.promised_payment_invalid_length));
            return;
        }
        // Locale.US forces a dot decimal separator. For example, amount 100 and 12 hours gives
        // "$PROMISEDPAYMENT;100.00;0.5000;12.00", while 3 days gives
        // "$PROMISEDPAYMENT;100.00;3.0000".
        try {
            // When the length is in hours, the service also expects it converted to days
            if (!lengthInHours)
                service.sendCommand(String.format(Locale.US, "$PROMISEDPAYMENT;%.2f;%.4f", amount, length));
            else
                service.sendCommand(String.format(Locale.US, "$PROMISEDPAYMENT;%.2f;%.4f;%.2f", amount, length / 24.0, length));
            // Locked until notifyPaymentNote, notifyPaymentStatus, notifyPromisedPayment or the
            // reset callback answers.
            setControlsEnabled(false);
        } catch (RemoteException e) {
            setErrorText(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handler, callback stub and toast are created before super.onCreate, so they already
        // exist when base-class setup runs.
        mainHandler = new Handler(requireContext().getMainLooper());
        createServiceListener();
        toast = Toast.makeText(requireContext(), "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_promised_payment, container, false);
        requestButton = rootView.findViewById(R.id.requestPromisedPaymentButton);
        amountEdit = rootView.findViewById(R.id.amountEditText);
        lengthEdit = rootView.findViewById(R.id.lengthEditText);
        requestButton.setOnClickListener(this);
        // Applies the stored flag to the new widgets, so a recreated view keeps the current lock
        // state.
        setControlsEnabled(controlsEnabled);
        return rootView;
    }
}
