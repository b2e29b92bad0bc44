/*
 * Asks the driver to start the taximeter when the car moves too fast while the active order has a
 * status accepted by isCodeThreeOrElevenOrSeven. It follows three state events: code 4 sets the
 * active order, code 10 replaces it only when the ids match, and code 7 brings speed readings.
 * Showing the ask plays a looped sound and emits code 11 with showAskDialog true, and hiding it
 * stops the sound and emits false. suppressAsk blocks the ask until a reading at or below the
 * threshold, and release hides the ask and unsubscribes from all three events.
 */
package su.zenlebex.client54_deliveio.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;

import app.order.CodePredicates;
import currency.SoundPlayer;
import events.EventManager;

public class TaximeterNotStartedNotificator {

    EventManager stateClient;

    ResultReceiver speedReceiver;
    long speedSubscription;

    ResultReceiver activeOrderReceiver;
    long activeOrderSubscription;

    ResultReceiver orderUpdateReceiver;
    long orderUpdateSubscription;

    /**
     * Keeps the sound and the emit from repeating while speed stays above the threshold.
     */
    boolean askShown = false;
    SharedPreferences prefs;
    Order order;
    SoundPlayer alarm;
    /**
     * Set only by suppressAsk and cleared only by a reading at or below the threshold.
     */
    boolean suppressed = false;

    public TaximeterNotStartedNotificator(SkatService service, EventManager stateClient, SoundPlayer alarm){
        this.stateClient = stateClient;
        this.alarm = alarm;

        this.prefs = App.getPreferences(service);

        // All three receivers are built on a handler for the service's main looper.
        this.speedSubscription = stateClient.listen("SkatServiceState", 7, speedReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                if (order != null) {
                    if (CodePredicates.isCodeThreeOrElevenOrSeven(order.getStatus())) {
                        double speed = resultData.getDouble("speed");

                        Rate rate = order.getRate();
                        // The threshold is the rate's changeover speed, or 10 without a rate, and
                        // it must be strictly exceeded: with a changeover of 15, speed 20 shows
                        // the ask, while speed 15 hides it and lifts suppression.
                        if (rate == null) {
                            if (speed > 10) {
                                showStartAsk();
                            } else {
                                suppressed = false;
                                hideAsk();
                            }
                        } else if (speed > rate.getChangeoverSpeed()) {
                            showStartAsk();
                        } else {
                            suppressed = false;
                            hideAsk();
                        }
                    }
                }
            }
        });

        this.activeOrderSubscription = stateClient.listen("SkatServiceState", 4, activeOrderReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            public void onReceiveResult(int resultCode, Bundle data) {
                data.setClassLoader(Order.class.getClassLoader());
                // An empty bundle gives a null order; any change of active order hides an ask that
                // is showing.
                order = data.isEmpty() ? null : (Order) data.getParcelable( "activeOrder");
                hideAsk();
            }
        });

        this.orderUpdateSubscription = stateClient.listen("SkatServiceState", 10, orderUpdateReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (order != null) {
                    resultData.setClassLoader(Order.class.getClassLoader());
                    // Updates for other order ids are ignored, as is everything received before an
                    // active order is known.
                    if (resultData.getInt("orderId") == order.getId()) {
                        order = resultData.getParcelable( "order");
                        hideAsk();
                    }
                }
            }
        });
    }

    private void showStartAsk(){

        // The preference defaults to true; when false, the ask is never shown.
        if (!prefs.getBoolean("cfrmNotStartedTaximeter", true)) return;
        if (!suppressed && !askShown) {
            askShown = true;
            alarm.playLooped("sound:taximeter:start_ask");

            Bundle data = new Bundle();
            data.putBoolean("showAskDialog", true);
            stateClient.emit("SkatServiceState", 11, data);
        }
    }

    private void hideAsk(){
        hideAsk(false);
    }

    /**
     * The parameter shadows the field; true forces the sound stop and the false emit even when no
     * ask is shown, which release relies on.
     */
    private void hideAsk(boolean suppressed) {
        if (suppressed || askShown) {
            askShown = false;
            alarm.stopLooped();

            Bundle data = new Bundle();
            data.putBoolean("showAskDialog", false);
            stateClient.emit("SkatServiceState", 11, data);
        }
    }

    /**
     * The field is set before hiding, so later fast readings do not show the ask again.
     */
    public void suppressAsk(){
        suppressed = true;
        hideAsk();
    }

    public void release() {
        hideAsk(true);

        stateClient.stopListen("SkatServiceState", 7, speedSubscription);
        stateClient.stopListen("SkatServiceState", 4, activeOrderSubscription);
        stateClient.stopListen("SkatServiceState", 10, orderUpdateSubscription);
    }
}
