/*
 * Relays status events from the service to the status panel screen. Every callback posts a task to
 * the fragment's uiHandler, so the work runs on the main looper rather than on the calling thread.
 * Several events pass their values to one of the fragment's child panels. Order updates and idle
 * events navigate. The session events, the stop event and the profile event open dialogs. The
 * handler is read when an event arrives, and the panels and service are read when each task runs,
 * so the fragment must create them before this callback is registered.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import org.joda.time.DateTime;

import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.StatusCallback;

/**
 * Holds a strong reference to its fragment. StatusPanelFragment builds one in each onCreateView
 * through createServiceCallback, registers it with registerStatusCallback and later unregisters
 * the same instance with unregisterStatusCallback.
 */
class ServiceCallback extends StatusCallback.StatusCallbackStub {
    final StatusPanelFragment fragment;

    ServiceCallback(StatusPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOrderFinished(Order order, long time) {
        // The order and time go to the in-app notifications panel unchanged.
        fragment.uiHandler.post(() -> fragment.inAppNotificationsPanel.setNextOrder(order, time));
    }

    @Override
    public void onIdle() {
        // findNavController(fragment) finds the controller that holds this fragment, not the child
        // controller that getNavController returns, so this navigation happens one level above the
        // inner panel area.
        fragment.uiHandler.post(() -> NavHostFragment.findNavController(fragment).navigate(R.id.permissionsFragment, null, TransitionUtils.getDefaultTransition()));
    }

    @Override
    public void onStatusCode(int statusCode) {
        fragment.uiHandler.post(() -> fragment.topStatusPanel.setConnectionState(statusCode));
    }

    /**
     * The three session events first tell the service that its session offer is being shown and
     * then ask for confirmation. A failed call is ignored and the prompt still appears. The prompt
     * is dropped if another confirmation is already open.
     */
    @Override
    public void onBalanceChanged(String accountName, double balance) {
        fragment.uiHandler.post(() -> {
            if (fragment.checkServiceReady()) {
                try {
                    fragment.service.onSessionConfirmRequested();
                } catch (RemoteException ignored) {
                }
                fragment.showStartSessionConfirm(accountName, balance);
            }
        });
    }

    @Override
    public void onShiftChanged(int shift) {
        // The shift value is passed to setPreOrdersCount as is.
        fragment.uiHandler.post(() -> fragment.topStatusPanel.setPreOrdersCount(shift));
    }

    @Override
    public void onPaymentRecorded(String accountName, double balance, String lastPayment) {
        fragment.uiHandler.post(() -> {
            if (fragment.checkServiceReady()) {
                try {
                    fragment.service.onSessionConfirmRequested();
                } catch (RemoteException ignored) {
                }
                // new DateTime(String) parses ISO 8601 text. Text it cannot parse throws inside
                // this posted task, after onSessionConfirmRequested has already been sent.
                fragment.showSessionBillingAsk(accountName, balance, new DateTime(lastPayment).toDate());
            }
        });
    }

    @Override
    public void onSpeedChanged(int speed) {
        // The speed value is passed to setPrepaidUntil as is.
        fragment.uiHandler.post(() -> fragment.topStatusPanel.setPrepaidUntil(speed));
    }

    @Override
    public void onDoorStateChanged(boolean gpsEnabled, int numSats, int accuracy) {
        fragment.uiHandler.post(() -> fragment.topStatusPanel.updateGpsStatus(gpsEnabled, numSats, accuracy));
    }

    @Override
    public void onStarted() {
        fragment.uiHandler.post(() -> {

        });
    }

    @Override
    public void onTariffChanged(int tariffId, int groupId, boolean isCountered, String tariffName) {
        fragment.uiHandler.post(() -> fragment.bottomStatusPanel.updateCounts(tariffId, groupId, tariffName));
    }

    @Override
    public void onStopped() {
        fragment.uiHandler.post(() -> fragment.showLoginDialog());
    }

    @Override
    public void onFareUpdated(String accountName, double balance, int sessionTime) {
        fragment.uiHandler.post(() -> {
            if (fragment.checkServiceReady()) {
                try {
                    fragment.service.onSessionConfirmRequested();
                } catch (RemoteException ignored) {
                }
                fragment.showSessionAsk(accountName, balance, sessionTime);
            }
        });
    }

    @Override
    public void onOrderUpdated(Order order, int command, long startTime) {
        fragment.uiHandler.post(() -> {
            // The order screen receives command, order and startTime under the keys mode, order
            // and timeoutTimestamp.
            final Bundle args = new Bundle();
            args.putInt("mode", command);
            args.putParcelable("order", order);
            args.putLong("timeoutTimestamp", startTime);
            try {
                NavDestination destination = fragment.getNavController().getCurrentDestination();
                // Navigation happens when no destination is current or when a different one is. If
                // the order screen is already showing, these arguments are not delivered and the
                // update is dropped.
                if (destination == null || destination.getId() != R.id.orderAskFragment) {
                    fragment.getNavController().navigate(R.id.orderAskFragment, args, TransitionUtils.getDefaultTransition());
                }
            } catch (IllegalStateException ignored) {
            }
        });
    }

    @Override
    public void onMessageReceived(String profileName, int index) {
        // Only "yes" calls selectProfile with index, and only when the service is ready. "no" just
        // cancels the dialog.
        fragment.uiHandler.post(() -> {
            // requireContext throws IllegalStateException if the fragment is no longer attached
            // when this task runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            // profile_proposal is used as a format string with profileName as its argument.
            // setCancelable(false) stops back presses and outside taps from closing the dialog, so
            // one of the two buttons must be chosen.
            builder.setMessage(String.format(fragment.getString(R.string.profile_proposal), profileName))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dlg, id) -> {
                        if (fragment.checkServiceReady()) {
                            try {
                                fragment.service.selectProfile(index);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });
    }
}
