/*
 * Routes the activity to a screen from two sources. One is the pending intent of an assistant
 * action; the other is the order the bound service currently marks as pending. Both methods
 * navigate through a caller-supplied NavController with the default transition and keep no state
 * beyond the activity reference.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

class OrderActionHandler {
    MainActivity activity;

    public OrderActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Обработчик действий Ассистента для Интента.
     *
     * @param navController Инстанцируемый контроллер навигации.
     * @return true если обработка была запущена.
     */
    public boolean handleIntent(final NavController navController) {
        Intent intent = activity.getPendingIntent();
        if (intent == null) {
            return false;
        }

        // The assistant action is reported as completed as soon as a pending intent exists, even
        // when it carries no URI and the method returns false.
        activity.endAssistAction("http://schema.org/CompletedActionStatus");

        Uri uri = intent.getData();
        if (uri != null) {
            // The intent's data URI is used directly as a deep link into the navigation graph.
            navController.navigate(uri, TransitionUtils.getDefaultTransition());
            return true;
        }

        return false;
    }

    /**
     * Запрашивает у сервиса текущий упорядоченный заказ и, при наличии, открывает его на экран.
     * @param skatServiceBinder Привязка к сервису.
     * @param navController Контроллер навигации.
     */
    public void openOrderRequest(SkatServiceBinder skatServiceBinder, NavController navController) {
        // A RemoteException is only logged and leaves pendingOrder null, so nothing is opened.
        PendingOrder pendingOrder = null;
        try {
            pendingOrder = skatServiceBinder.getCurrentPendingOrder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (pendingOrder != null) {
            final Bundle args = new Bundle();
            // These three keys form the argument contract that orderAskFragment reads.
            args.putInt("mode", pendingOrder.getMode());
            args.putParcelable("order", pendingOrder.getOrder());
            args.putLong("timeoutTimestamp", pendingOrder.getTimeoutTimestamp());

            try {
                NavDestination current = navController.getCurrentDestination();
                // If the ask screen is already showing, it is not pushed a second time; as a
                // result, the new args are not delivered to it.
                if (current != null && current.getId() == R.id.orderAskFragment) {
                    // ок
                } else {
                    // navigate throws IllegalStateException when the graph is not ready, and that
                    // case is swallowed below.
                    navController.navigate(
                            R.id.orderAskFragment,
                            args,
                            TransitionUtils.getDefaultTransition()
                    );
                }
            } catch (IllegalStateException e) {
                // Игнорируем: навигация может быть ещё не инициализирована.
            }
        }
    }
}
