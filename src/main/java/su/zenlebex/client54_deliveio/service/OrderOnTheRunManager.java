/*
 * Manages one order offered on the run that must be confirmed within a limited time. start
 * remembers the order, posts a timeout task on the Handler and asks the service to prompt with the
 * timeout. confirm, reject and cancel all clear the active flag and remove the pending task.
 * confirm reloads the order from storage, marks it unsynchronized with a confirmation time and
 * minutes, saves it and sends "$BINDORD". reject sends "$RJCT" with a reason, plus coordinates
 * when a location is known, and then removes the order from storage. When the timeout fires, it
 * rejects first, then cancels the notification and finishes the order with status 95.
 */
package su.zenlebex.client54_deliveio.service;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import notify.OrderNotifier;
import app.storage.AppStorage;
import app.util2.LogUtils;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.Order;

public class OrderOnTheRunManager {
    private final int MS_PER_SECOND = 1000;
    private SkatService skatService;
    private AppStorage orderDb;
    /**
     * Filled in the constructor with the preference value unchanged; start uses it as a number of
     * seconds.
     */
    private int timeoutSeconds = 30;
    private Runnable timeoutTask;
    private Date expiresAt = null;
    private boolean active = false;
    private Order order = null;
    private Handler handler;
    /**
     * Lets the anonymous timeout task call reject on this manager.
     */
    private OrderOnTheRunManager self = this;

    /***
     * Класс для работы с заказами вдогонку, ожидающими подтверждения ограниченное время
     */
    public OrderOnTheRunManager(SkatService service, AppStorage orderStorage) {
        this.skatService = service;
        this.orderDb = orderStorage;
        // new Handler() binds to the looper of the thread that constructs the manager.
        handler = new Handler();
        SharedPreferences prefs = App.getPreferences(service.getApplicationContext());
        // "0" means the setting is unset, and then "timeselect_timeout" is used instead,
        // defaulting to "30". A non-numeric value makes parseInt throw.
        String data = prefs.getString("order_on_the_run_wait_timeout", "0");
        Objects.requireNonNull(data);
        int mins = Integer.parseInt(data);
        if (mins == 0) {
            data = prefs.getString("timeselect_timeout", "30");
            Objects.requireNonNull(data);
            mins = Integer.parseInt(data);

        }
        timeoutSeconds = mins;
    }

    /**
     * Пользователь подтвердил выполнение заказа вдогонку
     *
     * @param minutes на какое время услуга
     */
    public void confirm(Integer minutes) {
        LogUtils.logDebug("OrderOnTheRunManager", "Подтвержден заказ вдогонку");
        active = false;
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        // Needs a prior start so that order is set. The order is reread by id so the saved copy
        // reflects storage, and null means it has since been removed.
        order = orderDb.generalStorage.findOrderById(order.getId());
        if (order != null) {
            order.setSynchronized(false);
            order.setConfirmed(new Date());
            order.setBindMinutes(minutes);

            orderDb.generalStorage.save(order.data);
            skatService.sendCommand(String.format("$BINDORD;%s;%s", order.getId(), minutes));
        } else {
            LogUtils.logError("OrderOnTheRunManager", "Подтвержденный заказ не найден в базе");
        }
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Any previously posted timeout is removed first, so only the newest order can time out. With
     * a value of 30, the task is posted 30000 ms ahead and expiresAt is now plus 30 seconds.
     */
    public void start(final Order order, boolean needCall) {
        if (handler != null) {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
        }
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("OrderOnTheRunManager", "Заказ вдогонку отклоняем по времени");
                // Rejecting first sends the timeout reason and removes the order from storage
                // before the activity is told to cancel.
                self.reject(true);
                try {
                    OrderNotifier.cancelOrderNotification(skatService, order.getId());
                    LogUtils.logDebug("OrderOnTheRunManager", "Оповещаем activity об отмене заказа в догонку");
                    order.setStatus(95);
                    skatService.finishOrder(order);
                } catch (NullPointerException e) {

                }
            }
        };
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeoutSeconds);

        expiresAt = cal.getTime();
        handler.postDelayed(timeoutTask, timeoutSeconds * MS_PER_SECOND);
        active = true;
        this.order = order;

        LogUtils.logDebug("OrderOnTheRunManager", "Оповещаем activity о заказе в догонку");
        skatService.askOrderWithTimeout(order, 2, timeoutSeconds);
    }

    public boolean isActive() {
        return active;
    }

    public void cancel() {
        reject(false);
    }

    /**
     * Sends one of four forms, for example "$RJCT;17;ON_RUN_TIMEOUT;37.600000;55.700000" with
     * longitude before latitude. Without a last location the form is "$RJCT;17;ON_RUN". The order
     * field keeps its reference afterwards.
     */
    public void reject(boolean timeout) {
        LogUtils.logDebug("OrderOnTheRunManager", "Заказ вдогонку отклонен");
        active = false;
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (order == null) {
            return;
        }
        order.setSynchronized(false);
        if (skatService.lastLocation != null) {
            if (timeout) {
                skatService.sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN_TIMEOUT;%f;%f",
                        order.getId(), skatService.lastLocation.getLongitude(), skatService.lastLocation.getLatitude()));
            } else {
                skatService.sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN;%f;%f",
                        order.getId(), skatService.lastLocation.getLongitude(), skatService.lastLocation.getLatitude()));
            }

        } else {
            if (timeout) {
                skatService.sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN_TIMEOUT", order.getId()));
            } else {
                skatService.sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN", order.getId()));
            }

        }
        orderDb.generalStorage.remove(order.getId());
    }

}
