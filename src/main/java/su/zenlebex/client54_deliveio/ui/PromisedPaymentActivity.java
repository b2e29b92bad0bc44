/*
 * Lets the user request a promised payment by sending a command to the bound service and showing
 * the service's replies. registerCallbacks in onCreate builds a callback that onServiceConnected2
 * registers, and each of its methods posts UI work through uiHandler2 on the main looper. onLimits
 * fills the form with the allowed maximums and enables it. handleRequest validates the fields,
 * sends a $PROMISEDPAYMENT command and disables the form. The success, rejection or error callback
 * then decides whether the form comes back or the screen closes.
 */
package su.zenlebex.client54_deliveio.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.PaymentCallbacks;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;

public class PromisedPaymentActivity extends BaseStatusPanelActivity {

	Handler uiHandler2;
	PaymentCallbacks.Callback cb;
	EditText length_EditText, amount_EditText;
	Button request_Button;
	/**
	 * Set by onLimits; it decides whether the length field is read as hours or days.
	 */
	boolean use_hours = false;
	/**
	 * A single toast is reused, with its text replaced for each message.
	 */
	Toast toast;

	private void showError(String errorMessage) {
		TextView errorView = findViewById(R.id.errorTextView);
		errorView.setText(errorMessage);
	}

	private void showToast(String message) {
		toast.setText(message);
		toast.show();
	}

	public void handleRequest(View v) {
		// Nothing is sent unless the base class reports that the service is running.
		if (!checkServiceRunning()) return;

		// Any earlier error or commission note is cleared before validation.
		showError("");
		double amount;
		try {
			// Any parse failure, including an empty field, shows an error and stops before a
			// command is sent.
			amount = Double.parseDouble(amount_EditText.getText().toString());
		} catch (Exception e) {
			showError(getString(R.string.promised_payment_invalid_amount));
			return;
		}

		double length;
		try {
			length = Double.parseDouble(length_EditText.getText().toString());
		} catch (Exception e) {
			showError(getString(R.string.promised_payment_invalid_length));
			return;
		}

		// In hours mode the length is sent in days, followed by the entered hours
		try {
			if (!use_hours) {
				// Locale.US keeps a dot as the decimal separator on every device; e.g. amount 100
				// and length 3 send $PROMISEDPAYMENT;100.00;3.0000.
				service.sendCommand(String.format(Locale.US, "$PROMISEDPAYMENT;%.2f;%.4f", amount, length));
			} else {
				// For example, amount 100 and 12 hours send $PROMISEDPAYMENT;100.00;0.5000;12.00.
				service.sendCommand(String.format(Locale.US, "$PROMISEDPAYMENT;%.2f;%.4f;%.2f", amount, length/24.0, length));
			}
			// The form stays disabled until onSuccess, onRejected or onLimits enables it again;
			// onError keeps it disabled.
			setFormEnabled(false);
		} catch (RemoteException e) {
			showError(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
		}

	}

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is bound to the main looper so that callback code can touch views.
		uiHandler2 = new Handler(getApplicationContext().getMainLooper());

		request_Button = findViewById(R.id.requestPromisedPaymentButton);
		amount_EditText = findViewById(R.id.amountEditText);
		length_EditText = findViewById(R.id.lengthEditText);

		// The toast is built with the application context and centred on screen.
		toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		// The callback is built here so that it already exists when onServiceConnected2 registers
		// it.
		registerCallbacks();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_promised_payment;
	}

	@Override
	protected void onServiceConnected2() {
		super.onServiceConnected2();
		try {
			service.registerCallback(cb);
		} catch (RemoteException e) {
			e.printStackTrace();
			showError(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
		}
	}

	@Override
	protected void onServiceDisconnected2() {
		super.onServiceDisconnected2();
		// The form is disabled as soon as the connection is lost, whether or not a service
		// reference remains.
		setFormEnabled(false);
		if (service == null) return;
		try {
			service.unregisterCallback(cb);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void registerCallbacks() {
		cb = new PaymentCallbacks.Callback() {
			@Override
			public void onError(String message) {
				uiHandler2.post(new Runnable() {
					@Override
					public void run() {
						// An error leaves the form disabled.
						setFormEnabled(false);
						showError(message);
					}
				});
			}

			@Override
			public void onSuccess() {
				uiHandler2.post(new Runnable() {
					@Override
					public void run() {
						setFormEnabled(true);
						showToast(getString(R.string.promised_payment_success));
						// The activity closes after success; because the toast was made with the
						// application context, it can still be shown.
						finish();
					}
				});
			}

			@Override
			public void onRejected(String message) {
				uiHandler2.post(new Runnable() {
					@Override
					public void run() {
						// A rejection re-enables the form so the user can change the values and
						// try again.
						setFormEnabled(true);
						showError(message);
					}
				});
			}

			@Override
			public void onLimits(final double amount_max, final double length_max, final boolean use_hours, final boolean has_commission, final double commission_percent, final boolean is_percent, final boolean is_per_day) {
				uiHandler2.post(new Runnable() {
					@Override
					public void run() {
						// The field is set through the outer class name because the parameter of
						// the same name shadows it.
						PromisedPaymentActivity.this.use_hours = use_hours;
						setFormEnabled(true);

						TextView length_TextView = findViewById(R.id.lengthTextView);
						if (use_hours) {
							length_TextView.setText(R.string.promised_payment_length_hours);
						} else {
							length_TextView.setText(R.string.promised_payment_length);
						}

						TextView amount_max_TextView = findViewById(R.id.amountMaxTextView);
						amount_max_TextView.setText(String.format(Locale.ENGLISH, getString(R.string.promised_payment_amountMax), amount_max));
						// Fields are prefilled with the maximums and formatted with a dot
						// separator, which Double.parseDouble in handleRequest accepts.
						amount_EditText.setText(String.format(Locale.ENGLISH, "%.2f", amount_max));

						TextView length_max_TextView = findViewById(R.id.lengthMaxTextView);
						length_max_TextView.setText(String.format(Locale.ENGLISH, getString(R.string.promised_payment_lengthMax), length_max));
						length_EditText.setText(String.format(Locale.ENGLISH, "%.2f", length_max));

						if (has_commission) {
							// The commission note reuses the error text view, and the percent sign
							// and per-day suffix are added only when their flags are set.
							showError(String.format(getString(R.string.promised_payment_commission_amount), commission_percent, (is_percent? "%" : ""), (is_per_day? getString(R.string.promised_payment_commission_per_day) : "")));
						} else {
							showError("");
						}
					}
				});
			}
		};
	}

	public void setFormEnabled(boolean state) {
		// Null checks let this run even when the views have not yet been looked up.
		if (request_Button != null) request_Button.setEnabled(state);
		if (amount_EditText != null) amount_EditText.setEnabled(state);
		if (length_EditText != null) length_EditText.setEnabled(state);
	}

}
