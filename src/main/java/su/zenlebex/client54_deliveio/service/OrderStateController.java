/*
 * Keeps the driver's active order and a countdown timer. Page, timer and on-place flags are saved
 * as JSON in a private file named "currentorder", while the order itself goes to generalStorage.
 * The constructor starts a background thread for file writes and then reloads the saved state,
 * which finds the active order in storage again and broadcasts it. setCurrentOrder and clearOrder
 * save state and then emit a sticky state event (code 4) carrying the order or null. OrderTimer
 * counts timerSec down on each tick, saves state on even values and reports the count to the
 * service.
 */
package su.zenlebex.client54_deliveio.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppStorage;
import app.ticker.RepeatingTask;
import app.util2.LogUtils;
import su.zenlebex.client54_deliveio.model.Order;

public class OrderStateController {

    /**
     * Null when no order is active; broadcast under the key "activeOrder" and never written to the
     * state file, since it is looked up in storage on load.
     */
    public Order currentOrder;

    /**
     * Set only in clearOrder, to the order being cleared.
     */
    public Order finishedOrder;

    /**
     * Saved as "onplace"; when the countdown reaches zero it decides whether wait-mode autostart
     * is considered.
     */
    private boolean onPlace;

    public int currentPage = 0;
    /**
     * Counts down once per tick while timerActive and is saved as "timer_sec"; ticks keep
     * decrementing past zero, so it can go negative.
     */
    public int timerSec = 0;
    /**
     * Last value given to applyTimer; it is not saved to the file, and getTimerRemaining returns
     * it while the timer is stopped.
     */
    public int timerValue;

    public boolean timerActive = false;
    /**
     * Set on a zero tick while on place when the "wait_autostart" preference is not "1"; not
     * written to the state file.
     */
    public boolean autostartPending;
    public boolean awaitingConfirmation;

    private SkatService service;
    private AppStorage dataStore;

    /**
     * File writes are posted here so callers of saveState do not wait on disk I/O, and writes run
     * in the order they were posted.
     */
    public HandlerThread writeThread = new HandlerThread("StateController Write Handler");
    public Handler writeHandler;

    private OrderTimer timer;

    public OrderStateController(SkatService service, AppStorage dataSource) {
        LogUtils.logDebug("skatService", "Создаем контроллер заказа");
        this.service = service;
        dataStore = dataSource;

        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        // Must exist before loadFromFile, because resumeTimer cancels the current timer and
        // stopTimer calls it without a null check.
        timer = new OrderTimer();

        if (loadFromFile()){
            LogUtils.logDebug("skatService", "Состояние заказа успешно загружено из файла");
        } else {
            LogUtils.logDebug("skatService", "Загрузить состояние заказа не удалось");
        }
    }

    /**
     * A null order is ignored, with no save and no broadcast; otherwise the order is marked active
     * and stored before it becomes current.
     */
    public synchronized void setCurrentOrder(Order order) {

        if (order == null) {
            return;
        }

        order.setActive(true);
        dataStore.generalStorage.updateOrder(order);
        currentOrder = order;

        saveState();

        broadcastActiveOrder();
    }

    /**
     * Sticky emit, so receivers that subscribe later still get the last active order; after
     * clearOrder or dropOrder the parcelable is null.
     */
    public synchronized void broadcastActiveOrder() {
        Bundle data = new Bundle();
        data.putParcelable("activeOrder", currentOrder);
        service.stateBroadcaster.emitSticky("SkatServiceState", 4, data, true);
    }

    /**
     * Requires a current order, since getId is called on it at once; if storage returns null,
     * setCurrentOrder ignores it and the old order stays current.
     */
    public synchronized void changeOrderId(int newid) {
        Integer oldid = currentOrder.getId();

        LogUtils.logDebug("skat", String.format("Замена идентификатора заказа %s -> %s", oldid, newid));

        Order order = dataStore.generalStorage.changeOrderId(oldid, newid);
        setCurrentOrder(order);
    }

    /**
     * The order is stored with active set to false before the reference is dropped, then the state
     * file and the broadcast follow.
     */
    public synchronized void clearOrder() {
        if (currentOrder == null) return;

        finishedOrder = currentOrder;
        currentOrder.setActive(false);
        dataStore.generalStorage.save(currentOrder.data);
        currentOrder = null;

        saveState();

        broadcastActiveOrder();
    }

    /**
     * Returns null both with no order and with an order whose id fails hasPositiveId.
     */
    public synchronized Integer getActiveOrderId() {
        if (currentOrder != null && currentOrder.hasPositiveId()) {
            return currentOrder.getId();
        }

        return null;
    }

    public synchronized Integer getTimerRemaining() {
        if (!timerActive) return timerValue;

        return -timerSec;
    }

    /**
     * Returns false and leaves all fields untouched if the file is missing or unreadable.
     * currentPage, timer_active and timer_sec are required, while onplace is optional and keeps
     * its current value when absent. Lines are joined without separators, which JSON parsing does
     * not need.
     */
    public synchronized boolean loadFromFile() {
        LogUtils.logDebug("skatService", "Читаем состояние заказа из файла");

        String content = "";
        try {
            InputStream inputStream = service.openFileInput("currentorder");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String receiveString ;
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                content = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            LogUtils.logWarning("skatService", "Файл заказа не найден: " + e.toString());
            return false;
        } catch (IOException e) {
            LogUtils.logError("skatService", "Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().log("Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        try {
            LogUtils.logDebug("skatService", content);
            JSONObject state = new JSONObject(content);
            currentPage = state.getInt("currentPage");
            timerActive = state.getBoolean("timer_active");
            timerSec = state.getInt("timer_sec");
            // Continues counting from the saved timerSec, for example from 120 if that was the
            // value last written.
            if (timerActive) resumeTimer();

            try {
                onPlace = state.getBoolean("onplace");
            } catch (Exception e) {
                LogUtils.logDebug("skatService", "onplace не сохранен");
            }

        } catch (JSONException e) {
            LogUtils.logError("skatService", "Ошибка загрузки json состояния: " + e.toString());
            return false;
        } catch (Exception e) {
            LogUtils.logError("skatService", "Ошибка парсинга файла состояния: " + e.toString());
            return false;
        }

        // Reached only after the JSON parsed, so a corrupt file leaves currentOrder unset and
        // sends no broadcast.
        currentOrder = dataStore.generalStorage.findActiveOrder();

        broadcastActiveOrder();

        return true;
    }

    /**
     * Unlike clearOrder, it neither stores the order nor saves the file nor sets finishedOrder;
     * the timer task is not cancelled, and its ticks only zero timerSec from then on.
     */
    public synchronized void dropOrder() {
        if (currentOrder != null) {
            currentOrder.setActive(false);
        }
        currentOrder = null;
        timerActive = false;

        broadcastActiveOrder();
    }

    public synchronized void leavePlace() {
        LogUtils.logDebug("skatService", "Выключаем режим на месте");
        onPlace = false;
    }

    /**
     * The JSON is built under the lock, so the file gets one consistent snapshot even if fields
     * change before the posted write runs; the order data itself is stored at once on the calling
     * thread.
     */
    public void saveState() {
        final JSONObject json = new JSONObject();
        synchronized(this) {
            LogUtils.logVerbose("skatService", "Сохраняем состояние заказа в файл");

            if (currentOrder != null) {
                dataStore.generalStorage.save(currentOrder.data);
            }

            try {
                json.put("currentPage", currentPage);
                json.put("timer_sec", timerSec);
                json.put("timer_active", timerActive);
                json.put("onplace", onPlace);
                LogUtils.logVerbose("skatService", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream outputStream = service.openFileOutput("currentorder", Context.MODE_PRIVATE);

                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                    outputStreamWriter.write(json.toString());
                    outputStreamWriter.flush();
                    // Forces the written bytes to the storage device before closing, without
                    // requiring metadata to be synced.
                    outputStream.getChannel().force(false);
                    outputStreamWriter.close();
                } catch (IOException e) {
                    LogUtils.logError("skatService", "Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().log("Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                LogUtils.logVerbose("skatService", "Состояние заказа сохранено в файл");
            }
        });
    }

    /**
     * Sets the assigned flag, which a tick reads when the countdown hits zero; none of these
     * setters save or broadcast.
     */
    public void setCurrentOrderFlag(boolean flag) {
        if (currentOrder != null) {
            currentOrder.setAssigned(flag);
        }
    }

    public synchronized void setRegistered(boolean registered) {
        if (currentOrder != null) {
            currentOrder.setSynchronized(registered);
        }
    }

    public synchronized void setOrderState(int code) {
       if (currentOrder != null) {
          currentOrder.setRateId(code);
       }
    }

    public synchronized void setOrderToggle(boolean v) {
        if (currentOrder != null) {
            currentOrder.setBonusInPercent(v);
        }
    }

    /**
     * Status 4 reactivates an order that was marked inactive; the order is handed to finishOrder
     * whatever the status.
     */
    public synchronized void advanceOrderStatus(int status) {
        if (currentOrder == null) return;

        currentOrder.setStatus(status);

        if (!currentOrder.isActive() && status == 4) {
            currentOrder.setActive(true);
        }

        service.finishOrder(currentOrder);
    }

    public synchronized void arrivePlace() {
        LogUtils.logDebug("skatService", "Включаем режим на месте");
        onPlace = true;
    }

    /**
     * Always clears the on-place flag.
     */
    public synchronized void startTimer(int valueSec) {
        applyTimer(valueSec, false);
    }

    /**
     * Leaves the timer stopped: applyTimer(300, true) gives timerSec = timerValue = 300 and
     * onPlace true, but counting starts only when resumeTimer is called.
     */
    public synchronized void applyTimer(int valueSec, boolean onPlace) {
        LogUtils.logDebug("skatService", "устанавливаем таймер заказа" + valueSec);
        stopTimer();
        timerSec = valueSec;
        timerValue = valueSec;
        this.onPlace = onPlace;
        service.reportPenalty(valueSec);
    }

    /**
     * A fresh OrderTimer replaces the old one, so counting restarts from the current timerSec;
     * errors from cancelling the old task are ignored.
     */
    public synchronized void resumeTimer() {
        try {
            timer.cancel();
        } catch (Exception e){
        }

        timer = new OrderTimer();

        timerActive = true;
        LogUtils.logDebug("skatService", "запускаем таймер заказа" + timerSec);
    }

    /**
     * After this, getTimerRemaining returns timerValue instead of the negated count.
     */
    public synchronized void stopTimer() {
        timer.cancel();
        timerActive = false;
    }

    /**
     * Inner task that reads and writes the controller's fields; it is created with 1000 and
     * started by its own constructor.
     */
    class OrderTimer extends RepeatingTask {

        OrderTimer() {
            super(1000);
            start2(false);
        }

        @Override
        public void onTick() {

            // A tick that arrives while the timer is inactive zeroes the counter and does nothing
            // more.
            if (!timerActive) {
                timerSec = 0;
                return;
            }

            timerSec--;

            // Zero is crossed once per countdown, because later ticks go negative; on place, the
            // wait_autostart preference "1" starts wait mode at once, otherwise a pending
            // autostart is flagged and saved.
            if (timerSec == 0 && onPlace) {
                LogUtils.logDebug("skatService", "Таймер ожидания истек. wait_autostart" +  service.prefs.getString("wait_autostart", "0"));
                if (service.prefs.getString("wait_autostart", "0").equals("1")) {
                    LogUtils.logDebug("skatService", "Сработал автоматический таймер платного ожидания");
                    service.startWaitMode();
                } else {

                    autostartPending = true;
                    saveState();
                }
            }

            if (timerSec == 0 && currentOrder != null && !currentOrder.isAssigned()) {
                LogUtils.logDebug("skatService", "Таймаут установки времени");
            }

            // и еще раз в 2 с записываем состояние заказа, а оно включает timer_sec
            if (timerSec % 2 == 0) saveState();

            // Reported on every active tick, including the negative values after zero.
            service.reportPenalty(timerSec);
        }
    }
}
