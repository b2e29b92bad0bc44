/*
 * Top status bar that shows GPS state, connection state, balance, busy flags, a pre-order counter
 * and a prepaid-time label. Most view setters return early while their views are not yet inflated.
 * onCreateView looks the views up and wires the alert button, drawer toggle, pre-orders shortcut
 * and connection icon. setPrepaidUntil drives the prepaid label by starting a java.util.Timer that
 * fires every minute on its own thread and posts updatePrepaidLabel through mainHandler; the timer
 * is stopped when the deadline is zero or past, and in onPause.
 */
package app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.TransitionUtils;

import currency.CurrencyFormat;
import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.PreOrdersFragment;
import su.zenlebex.client54_deliveio.ui.widgets.icons.IconButton;

public class TopStatusPanelFragment extends BaseFragment {
    private static final String TAG = "TopStatusPanelFragment";

    TextView gpsStatusText;
    ImageView alertButton;
    TextView balanceText;
    TextView preOrdersCountText;
    ImageButton connectionStatusButton;
    IconButton drawerToggle;
    ImageView gpsStatusImage;
    ImageView busyStateImage;
    ImageView systemBusyImage;
    LinearLayout preOrdersLayout;
    TextView prepaidDateText;
    Handler mainHandler;
    private Timer refreshTimer;

    public static TopStatusPanelFragment newInstance() {
        TopStatusPanelFragment fragment = new TopStatusPanelFragment();
        return fragment;
    }

    /**
     * Flips the alert button first. The alert is sent only when the service is ready, and a
     * RemoteException is swallowed, so the button can change even if sending fails.
     */
    public void onAlertClick() {
        toggleAlertButton();

        if (checkServiceReady()) {
            try {
                service.sendAlert();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Navigates only when the host is MainActivity and the current panel is not already the
     * pre-orders screen, so a second copy is not pushed.
     */
    public void openPreOrders() {
        if (activity instanceof MainActivity &&
                !( ((MainActivity)activity).getCurrentPanelFragment() instanceof PreOrdersFragment)) {
            navigateWithExtras(R.id.preOrdersFragment, null, TransitionUtils.getDefaultTransition());
        }
    }

    /**
     * Prepaid deadline in epoch seconds, as passed to setPrepaidUntil; 0 means none.
     */
    private long prepaidUntil;
    /**
     * Preference flag read in onCreate; when true, the pre-orders counter stays hidden whatever
     * the count.
     */
    private boolean dontSend;

    /**
     * Moves GONE to VISIBLE and any other state to GONE. toggleAlertButton differs only for
     * INVISIBLE, which it turns to VISIBLE.
     */
    public void showAlertButton() {
        if (alertButton == null) return;

        alertButton.setVisibility(alertButton.getVisibility() == View.GONE ?
                View.VISIBLE : View.GONE);
    }

    public void toggleAlertButton() {
        if (alertButton == null) return;

        alertButton.setVisibility(alertButton.getVisibility() == View.VISIBLE ?
                View.GONE : View.VISIBLE);
    }

    public void setBalance(double balance) {
        if (balanceText != null) {
            try {
                // requireContext throws IllegalStateException when the fragment is detached; the
                // update is then dropped.
                balanceText.setText(CurrencyFormat.formatDouble(requireContext(), balance, false));
            } catch (IllegalStateException ignored) {}
        }
    }

    public void updateBusyIndicators(boolean isBusy, boolean isSystemBusy) {
        if (busyStateImage != null) {
            try {
                // The personal busy icon is hidden while the system busy state is on, so at most
                // one of the two icons is shown.
                busyStateImage.setVisibility(isBusy && !isSystemBusy ? View.VISIBLE : View.GONE);
            } catch (IllegalStateException ignored) {}
        }
        if (systemBusyImage != null) {
            try {
                systemBusyImage.setVisibility(isSystemBusy ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                LogUtils.logException(TAG, e);
            }
        }
    }

    /**
     * States 0 to 3 map to error, connecting, connected and alternate icons. Any other value
     * leaves the current icon unchanged.
     */
    public void setConnectionState(int state) {
        if (connectionStatusButton == null) return;

        if (state == 0) {
            connectionStatusButton.setImageResource(R.drawable.connecterr);
        } else if (state == 1) {
            connectionStatusButton.setImageResource(R.drawable.connecting);
        } else if (state == 2) {
            connectionStatusButton.setImageResource(R.drawable.connectok);
        } else if (state == 3) {
            connectionStatusButton.setImageResource(R.drawable.connectalt);
        }
    }

    public void updateGpsStatus(boolean isAlive, int inUse, int activeSats) {
        if (gpsStatusImage == null || gpsStatusText == null) return;

        if (isAlive) {
            gpsStatusImage.setImageResource(R.drawable.gpsok);
        } else {
            gpsStatusImage.setImageResource(R.drawable.gpserr);
        }

        // A negative count on either side shows the unknown text instead of for example "5/9".
        if (inUse >= 0 && activeSats >= 0) {
            gpsStatusText.setText(String.format(Locale.getDefault(), "%d/%d", inUse, activeSats));
        } else {
            gpsStatusText.setText(R.string.gps_status_unknown);
        }
    }

    public void setPreOrdersCount(int count) {
        if (preOrdersLayout == null || preOrdersCountText == null) return;

        try {
            preOrdersCountText.setText(String.format(Locale.getDefault(), "%d", count));
            preOrdersLayout.setVisibility((dontSend || count <= 0) ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
    }

    public void setPrepaidUntil(int timestamp) {
        prepaidUntil = timestamp;
        // Both sides are in seconds. A zero or past deadline hides the label and stops the timer,
        // while a future one starts it or refreshes the label.
        long now = System.currentTimeMillis() / 1000;

        LogUtils.logDebug(TAG, String.format(Locale.US, "Prepaid: %d; now: %d", prepaidUntil, now));

        if (prepaidUntil != 0 && prepaidUntil > now) {
            startRefreshTimer();
        } else {
            if (prepaidDateText != null) {
                prepaidDateText.setVisibility(View.GONE);
            }
            stopRefreshTimer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler on the main looper, used by PrepaidRefreshTask to move label updates off the
        // timer thread.
        mainHandler = new Handler(getContext().getMainLooper());

        dontSend = ConfirmFlags.getBoolean(App.getPreferences(requireContext()), "reserv_dontsend");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_top_status_panel, container, false);
        gpsStatusText = view.findViewById(R.id.gpsStatusText);
        gpsStatusImage = view.findViewById(R.id.gpsStatusImage);
        balanceText = view.findViewById(R.id.balanceText);
        alertButton = view.findViewById(R.id.alertButton);
        busyStateImage = view.findViewById(R.id.busyStateEnabledImage);
        systemBusyImage = view.findViewById(R.id.systemBusyStateEnabledImage);
        preOrdersLayout = view.findViewById(R.id.preOrdersLayout);
        preOrdersCountText = view.findViewById(R.id.preOrdersCountText);
        prepaidDateText = view.findViewById(R.id.prepaidDateText);

        connectionStatusButton = view.findViewById(R.id.connectionStatusImage);
        connectionStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertButton();
            }
        });


        drawerToggle =  view.findViewById(R.id.drawerToggle);
        drawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

        preOrdersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreOrders();
            }
        });

        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAlertClick();
            }
        });


        return view;
    }

    public void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // First run at once, then every 60,000 ms. If the timer already exists, only the label
            // is refreshed, so repeated calls never stack timers.
            refreshTimer.schedule(new PrepaidRefreshTask(this), 0, 1 * 60 * 1000);
        } else {
            updatePrepaidLabel();
        }
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            // a cancelled timer cannot be reused; let startRefreshTimer create a new one
            refreshTimer = null;
        }
    }

    public void updatePrepaidLabel() {
        if (prepaidDateText == null) return;

        try {
            final long now = System.currentTimeMillis() / 1000;
            // Seconds until the deadline; day is the whole-day part. Example: 90,000 seconds left
            // gives day 1, and the label combines that day count with the formatted duration. A
            // value of 0 or less keeps the plain duration.
            final int left = (int) (prepaidUntil - now);
            final long day = left / 3600 / 24;

            String timeLeft = AppUtils.formatDuration(left, true, true, false);

            if (day > 0) {
                timeLeft = String.format(Locale.getDefault(),
                        getString(R.string.prepaid_label), day, timeLeft);
            }

            LogUtils.logDebug(TAG, "Prepaid/postpaid remains " + left + " sec,  " + timeLeft);

            prepaidDateText.setText(timeLeft);

            Context c = getContext();
            // Under an hour left, the label gets the highlight background; otherwise the
            // background is cleared.
            if (left < 3600 && c != null) {
                prepaidDateText.setBackground(ContextCompat.getDrawable(c, R.drawable.shapecount));
            } else {
                prepaidDateText.setBackgroundResource(0);
            }
            prepaidDateText.setVisibility(View.VISIBLE);
        } catch (IllegalStateException ex) {
            LogUtils.logWarning(TAG, ex.toString());
        }
    }

    /**
     * Runs on the Timer thread and only posts the update to the main thread. An
     * IllegalStateException from the update cancels this task, so the timer stops running it.
     */
    class PrepaidRefreshTask extends TimerTask {
        TopStatusPanelFragment panel;

        public PrepaidRefreshTask(TopStatusPanelFragment panel) {
            this.panel = panel;
        }

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        panel.updatePrepaidLabel();
                    } catch (IllegalStateException ex) {
                        cancel();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The timer is dropped on pause and is not restarted in onResume; it comes back only
        // through another setPrepaidUntil or startRefreshTimer call.
        stopRefreshTimer();
        super.onPause();
    }
}
