/*
 * Shows an incoming order and lets the driver answer it before a deadline: pick an arrival time
 * from up to six buttons, accept or confirm a pre-order, or reject. onCreate reads the mode,
 * deadline and order from saved state or arguments, onCreateView builds the buttons and the
 * details child fragment, and onResume starts the countdown whose ticks arrive in onConfirmed.
 * Each answer goes to the bound service and sets busy, which disables the buttons until
 * onOrderUpdated clears it or leaves the screen; orderListener feeds onOrderUpdated on the main
 * thread. The mode field decides both which buttons show and which service call an answer or a
 * pending response makes.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import androidx.navigation.NavController;
import app.navigator.NavigatorUtils;
import app.order.CodePredicates;
import app.order.details.OrderDetailsFragment;
import navigation.BackHandler;
import dialogs.ConfirmDialogBuilder;
import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.SingleClickListener;
import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.OrderCallback;

/**
 * Окно взаимодействия с поступившим заказом
 */
public class OrderAskFragment extends BaseFragment implements BackHandler, SingleClickListener.ClickCallback{
    //Режим отображения окна
    int mode = 0;
    //Диалог для подтверждения "сколько ехать"
    boolean confirmTime = false;
    //Диалог для подтверждения сброса заказа
    boolean confirmReject = true;
    /**
     * Set once onOrderUpdated has navigated to the order screen, so repeated notifications with a
     * matching status do not navigate again.
     */
    boolean navigatedToOrder = false;
    //Окно не ожидает ввода, если busy == true
    boolean busy;

    //Заказ из аргументов фрагмента
    Order order;
    //Момент времени, когда заказ выпадет из очереди (предопределено настройками)
    long timeoutAt;
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    /**
     * Main-looper handler that orderListener posts to, so service callbacks, which may arrive off
     * the main thread, do their UI work on the main thread.
     */
    Handler handler;

    //Интерфейс callback-а
    OrderCallback.Stub orderListener;
    /**
     * Таймер обратного отсчёта до тайм-аута
     */
    SingleClickListener timer = new SingleClickListener(this);
    //Контейнеры
    View view;
    /**
     * Details child fragment, looked up by tag in onCreateView so a fragment restored by the child
     * manager is reused instead of a second one being added.
     */
    OrderDetailsFragment orderDetailsFragment;
    /**
     * Raw list of the six time buttons built in onCreateView; entries are null where the layout
     * lacks that id, and setBusy and showOrderInfo skip them.
     */
    List timeButtons;

    /**
     * Registers the listener once the service is bound, removes this order by id from the
     * service's pending list, then fills the distance, which needs the service's last location.
     */
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerOrderCallback(orderListener);
            if (order != null && order.getId() != null) {
                service.removePendingOrder(order.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        updateDistance();
    }

    /**
     * Unregisters the same listener instance that onServiceReady registered; skipped when the
     * service reference is already gone.
     */
    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.unregisterOrderCallback(orderListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Единый метод для отправки ответа по заказу и возврату на основной экран
     */
    void sendAndNavigateBack() {
        // Sends first, then leaves; leaving also fires navListener, whose own sendPendingResponse
        // returns early if this first send set busy.
        sendPendingResponse();
        navigateBack();
    }

    /**
     * Запрашивает подтверждение отмены, отправляет ответ и закрывает окно
     */
    public void confirmCancel() {
        // Nothing to cancel without an order, and no dialog while a response is already awaited.
        if (order == null || busy) {
            return;
        }

        // Only the dialog's confirm callback answers and exits; dismissing the dialog leaves the
        // screen as it is.
        new ConfirmDialogBuilder(getContext(), R.string.confirm_cancel_order, (dialog, which) -> {
            sendPendingResponse();
            cancelAndExit();
        });
    }

    /**
     * Отправляет ответ на сервер, о состоявшемся выборе или отказе водителя
     */
    public void sendPendingResponse() {
        // A no-op while busy, so one answer is sent per wait; e.g. onRejectClick followed by
        // navListener firing on the way out sends a single reject when the first call succeeds.
        if (busy || service == null || order == null) {
            return;
        }

        try {
            // Busy is set for every mode, though only modes 1, 2 and 4 issue a call; any other
            // mode just locks the buttons.
            setBusy(true);

            // Modes 1 and 2 reject the offered order, mode 4 unbinds it.
            if (mode == 1 || mode == 2) {
                service.rejectOrder(order.getId());
            } else if (mode == 4) {
                service.unbindOrder(order.getId());
            }
        } catch (RemoteException e) {
            // A failed remote call unlocks the buttons so the driver can answer again.
            setBusy(false);
            e.printStackTrace();
        }
    }

    /**
     * Заполняет переменную объектом, реализующим интерфейс обратного вызова OrderCallback
     */
    public void createListener() {
        // Binder stub handed to the service; notifyOrder hops to the main thread through handler
        // before touching the view, and notifyOrderStatus does nothing here.
        orderListener = new OrderCallback.Stub() {
            @Override
            public void notifyOrder(Order received) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderUpdated(received);
                    }
                });
            }

            @Override
            public void notifyOrderStatus(int id, int status) {

            }
        };
    }

    /**
     * Отправляет выбранное на кнопке время прибытия в минутах
     */
    public void onTimeButtonClick(View v) {
        if (order == null || busy || !checkServiceReady()) {
            return;
        }

        // The minute value is the button's text, which showOrderInfo may have replaced from the
        // orderTimeChoose preference; e.g. text "10" sends 10 minutes.
        final String buttonText = ((Button) v).getText().toString();
        final int minutes = Integer.parseInt(buttonText);
        // With cfrmTime on, the same two calls run only after the driver confirms the minutes in a
        // dialog.
        if (confirmTime) {
            //Вызываем диалог, для подтверждения времени
            new ConfirmDialogBuilder(getContext(),
                    getString(R.string.arrival_confirmation) + minutes + getString(R.string.minutes_with_question_mark),
                    (dialog, which) -> {
                // Checked again because the service may have gone while the dialog was open.
                if (!checkServiceReady()) {
                    return;
                }

                setBusy(true);
                try {
                    // Mode 2 accepts a specific order by id with the time; every other mode
                    // answers the service's pending order with just the minutes.
                    if (mode == 2) {
                        service.acceptOrderWithTime(order.getId(), minutes);
                    } else {
                        service.acceptPendingOrder(minutes);
                    }
                } catch (RemoteException e) {
                    setBusy(false);
                    e.printStackTrace();
                }
            });
        } else {
            try {
                // Busy goes on before the call and stays on until onOrderUpdated reports back or
                // the call throws.
                setBusy(true);
                if (mode == 2) {
                    service.acceptOrderWithTime(order.getId(), minutes);
                } else {
                    service.acceptPendingOrder(minutes);
                }
            } catch (RemoteException e) {
                setBusy(false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Принимает предварительный заказ
     */
    public void onAcceptPreOrder() {
        if (order == null || busy || !checkServiceReady()) {
            return;
        }

        if (confirmTime) {
            //Вызываем диалог, для подтверждения принятия
            new ConfirmDialogBuilder(getContext(), getString(R.string.take_order_confirm), (dialog, which) -> {
                if (!checkServiceReady()) {
                    return;
                }

                // Unlike the time buttons, busy is set only after the call returns, so a
                // RemoteException leaves the buttons enabled with no reset needed.
                try {
                    service.acceptPreOrder(order.getId());
                    setBusy(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
        } else {
            try {
                service.acceptPreOrder(order.getId());
                setBusy(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Подтверждает предварительный заказ
     */
    public void onConfirmPreOrder() {
        if (order == null || busy || !checkServiceReady()) {
            return;
        }

        // Confirms without a dialog, whatever cfrmTime says.
        try {
            service.confirmPreOrder(order.getId());
            setBusy(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обрабатывает отказ водителя от заказа
     */
    public void onRejectClick() {
        // cfrmReject, on by default, puts a confirmation dialog in front of the reject-and-leave
        // path.
        if (confirmReject) {
            new ConfirmDialogBuilder(getContext(), R.string.confirm_cancel_order, (dialog, which) -> sendAndNavigateBack());
        } else {
            sendAndNavigateBack();
        }
    }

    /**
     * Прокладывает навигатор к пункту «А» поступившего заказа
     */
    public void startNavigator() {
        // The last known location is the route's start and the order's from point its end; a
        // RemoteException shows a toast instead of opening a navigator.
        if (order != null && checkServiceReady()) {
            try {
                NavigatorUtils.navigateTo(requireActivity(), service.getLastLocation(), order.getFrom());
            } catch (RemoteException e) {
                Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Обработчик нажатия кнопки "назад"
     *
     * @return false — в режиме 3; иначе true после запроса подтверждения отмены.
     */
    @Override
    public boolean handleBack() {
        // Mode 3 skips the cancel dialog entirely; any other mode returns true and asks for cancel
        // confirmation, which itself does nothing while busy or without an order.
        if (mode == 3) {
            return false;
        }
        confirmCancel();
        return true;
    }

    /**
     * Обновляет обратный отсчёт и закрывает окно по истечении тайм-аута
     */
    @Override
    public void onConfirmed() {
        // Each tick of timer lands here; the remaining time is the deadline minus now, e.g. a
        // deadline 15000 ms ahead shows about 15 seconds and counts down from there.
        final long timeNow = System.currentTimeMillis();
        final long millis = timeoutAt - timeNow;
        if (view != null) {
            final TextView timer = view.findViewById(R.id.orderAskTimer);
            timer.setText(AppUtils.formatDurationMillis(millis, false, true, true));
        }

        // Once the deadline passes the screen stops the timer and leaves without sending any
        // response.
        if (millis <= 0) {
            LogUtils.logDebug("OrderAskFragment", "Timeout order #" + order.getId()
                    + " reached: "
                    + (millis / 1000)
                    + " sec = "
                    + timeoutAt
                    + " vs "
                    + timeNow
            );
            cancelAndExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handler and listener are created before super.onCreate, so orderListener already exists
        // by the time onServiceReady registers it.
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);

        // Confirmation flags come from preferences: the arrival-time dialog is off by default, the
        // reject dialog on by default.
        confirmTime = prefs.getBoolean("cfrmTime", false);
        confirmReject = prefs.getBoolean("cfrmReject", true);

        // The preference holds seconds as text; the default "15" gives a deadline of now plus 15 *
        // 1000 = 15000 ms.
        final String timeoutSrc = this.prefs.getString("timeselect_timeout", "15");
        final int timeoutMsec = Integer.parseInt(Objects.requireNonNull(timeoutSrc));

        this.timeoutAt = System.currentTimeMillis();
        this.timeoutAt += Math.round(timeoutMsec * 1000);
        // First tick while view is still null, so only the deadline check runs.
        this.onConfirmed();

        // Saved state wins over arguments, so after recreation the mode, deadline and order are
        // the ones onSaveInstanceState stored.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        mode = args.getInt("mode");
        final long customTimeoutAt = args.getLong("timeoutTimestamp", -1);
        // A stored positive timestamp replaces the fresh deadline, so recreation keeps counting
        // toward the original moment instead of restarting the full timeout.
        if (customTimeoutAt > 0) {
            timeoutAt = customTimeoutAt;
        }

        this.order = args.getParcelable("order");
        // Without an order the screen leaves at once; onResume also leaves while order is null.
        if (this.order == null) {
            Toast.makeText(requireContext(),"Order to show is not specified",Toast.LENGTH_SHORT).show();
            navigateBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order_ask, container, false);
        // Layouts with an orderDetails container get the details fragment with second argument 0;
        // the tag lookup reuses a fragment the child manager restored.
        if (view.findViewById(R.id.orderDetails) != null) {
            orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
            if (orderDetailsFragment == null) {
                orderDetailsFragment = OrderDetailsFragment.newInstance(order, 0);

                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.orderDetails, orderDetailsFragment, "OrderDetailsFragment");
                transaction.commit();
            }
        }

        // Six fixed ids; findViewById yields null for ids missing from the current layout, and
        // those are kept as null entries.
        this.timeButtons = new ArrayList<Button>() {{
            add((Button) view.findViewById(R.id.timeButton1));
            add((Button) view.findViewById(R.id.timeButton2));
            add((Button) view.findViewById(R.id.timeButton3));
            add((Button) view.findViewById(R.id.timeButton4));
            add((Button) view.findViewById(R.id.timeButton5));
            add((Button) view.findViewById(R.id.timeButton6));
        }};

        // Each present button sends its own text as minutes through onTimeButtonClick.
        for (Button button : (List<Button>)this.timeButtons) {
            if (button == null) {
                continue;
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeButtonClick(v);
                }
            });
        }

        // Run only after timeButtons is filled, since setBusy walks that list whenever view is
        // set.
        setBusy(false);

        final Button navigatorButton = (Button) view.findViewById(R.id.startNavigatorButton);
        navigatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigator();
            }
        });

        final Button acceptButton = (Button) view.findViewById(R.id.acceptPreOrderButton);
        if (acceptButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAcceptPreOrder();
                }
            });
        }

        final Button rejectButton = (Button) view.findViewById(R.id.rejectButton);
        if (rejectButton != null) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRejectClick();
                }
            });
        }

        final Button confirmButton = (Button) view.findViewById(R.id.acceptPreOrderConfirmButton);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirmPreOrder();
                }
            });
        }

        // Layouts with orderAskDetails get the details fragment under a separate tag, with second
        // argument 2 in landscape and 0 otherwise; unlike the first branch, the replace is
        // committed even when the tagged fragment was found.
        if (view.findViewById(R.id.orderAskDetails) != null) {
            this.orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-waiting");
            if (this.orderDetailsFragment == null) {
                final int currentOrientation = this.getResources().getConfiguration().orientation;
                this.orderDetailsFragment = OrderDetailsFragment.newInstance(this.order, currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
            }

            final FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.orderAskDetails, this.orderDetailsFragment, "OrderDetailsFragment-waiting");
            transaction.commit();
        }

        // Button visibility depends on mode and the texts on the order, so both run after all
        // views are bound.
        updateButtonVisibility();
        showOrderInfo(order);

        return view;
    }

    /**
     * Leaving for any destination outside this order flow sends the pending response; the four
     * listed ids, this screen included, are ignored.
     */
    final NavController.OnDestinationChangedListener navListener = (c, dest, args) -> {
        switch (dest.getId()) {
            case R.id.orderFragment:
            case R.id.orderAskFragment:
            case R.id.acceptOrderActionFragment:
            case R.id.rejectOrderActionFragment:
                return;
        }

        // при переходе на другой фрагмент — отправляем pending response
        sendPendingResponse();
    };

    @Override
    public void onPause() {
        // The countdown and the navigation listener live only between onResume and onPause.
        timer.cancel();
        navController.removeOnDestinationChangedListener(navListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logDebug("OrderAskFragment", "onResume: " + (order != null ? order.toString() : "null"));

        navController.addOnDestinationChangedListener(navListener);

        // An isAtLeast90 status leads to a cancelled toast and leaving instead of showing the
        // offer.
        if (order == null) {
            navigateBack();
        } else if (CodePredicates.isAtLeast90(order.getStatus())) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_SHORT).show();
            navigateBack();
        } else {
            // Reserved orders get no countdown; showOrderInfo puts their reservation text in the
            // timer view instead.
            if (order != null && !order.isReserved() && timeoutAt > 0) {
                timer.start2(true);
            }

            // Refetches the order from the service so a change that came while paused goes through
            // onOrderUpdated; skipped until the service is bound.
            runOnActivity(() -> {
                try {
                    if (this.order != null && this.service != null) {
                        final Order o = this.service.getOrder(this.order.getId());
                        this.onOrderUpdated(o);
                    }
                } catch (RemoteException e) {

                }
            });
        }
    }

    /**
     * The three keys stored here are read back in onCreate, which prefers this bundle over the
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Сохраняет показанный режим окна
        outState.putInt("mode", mode);
        //Сохраняет время, в которое показ завершится (по таймауту)
        outState.putLong("timeoutTimestamp", timeoutAt);
        //Сохраняет общую модель заказа
        outState.putParcelable("order", order);
        super.onSaveInstanceState(outState);
    }

    /**
     * Закрывает текущее окно
     */
    protected void cancelAndExit() {
        // Stops the countdown first so no further tick repeats the exit.
        timer.cancel();
        navigateBack();
    }

    /**
     * Применяет к вью обновлённую дистанцию
     */
    protected void updateDistance() {
        if (view != null) {
            final TextView distanceView = (TextView) view.findViewById(R.id.orderAskDistance);
            // Distance is shown only when the order has a from point with coordinates; e.g. 2345 m
            // to it prints "2.35km", with Locale.US fixing the decimal point.
            if (order != null && order.hasFrom() && order.getFrom().hasCoordinates()) {
                try {
                    // A null service or last location throws NullPointerException, which hides the
                    // distance just like a failed remote call.
                    final Location last = service.getLastLocation();
                    final Location current = new Location("");
                    current.setLatitude(order.getFrom().getLatitude());
                    current.setLongitude(order.getFrom().getLongitude());

                    distanceView.setText(String.format(Locale.US,"%.2fkm", (last.distanceTo(current) / 1000.0)));
                } catch (NullPointerException | RemoteException e) {
                    // Service or GPS not running
                    distanceView.setVisibility(View.GONE);
                }
            } else {
                distanceView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Возвращается на предыдущий экран
     */
    void navigateBack() {
        try {
            // A failed navigateUp is logged instead of thrown, so callers can invoke this from any
            // lifecycle state.
            navController.navigateUp();
        } catch (IllegalStateException e) {
            LogUtils.logError("OrderAskFragment", e.getMessage());
        }
    }

    /**
     * Обрабатывает поступление заказов от сервера
     *
     * @param ord Заказ, пришедший со структурой объекта Order
     */
    protected void onOrderUpdated(final Order ord) {
        // Notifications for other orders, or with no order loaded, are ignored.
        if (order == null) {
            return;
        }
        if (ord == null || !ord.getId().equals(order.getId())) {
            return;
        }

        // A missing status only ends the wait, re-enabling the buttons.
        if (ord.getStatus() == null) {
            setBusy(false);
            return;
        }

        // Outside mode 2, an isSpecialCode status opens the order screen for this id once, guarded
        // by navigatedToOrder; a failed navigation is swallowed.
        if (mode != 2 && CodePredicates.isSpecialCode(ord.getStatus()) && !navigatedToOrder) {
            navigatedToOrder = true;
            final Bundle data = new Bundle();
            data.putInt("orderId", ord.getId());

            try {
                final NavController nav = this.navController;
                nav.navigate(R.id.orderFragment, data, TransitionUtils.getTransitionFor(nav));
            } catch (IllegalStateException ise) {

            }
        } else if (mode == 2 && CodePredicates.isNotStatusOneOrFive(ord.getStatus())) {
            // In mode 2, an isNotStatusOneOrFive status closes the screen without a toast.
            navigateBack();
        } else if (CodePredicates.isHighNonHundred(ord.getStatus())) {
            // An isHighNonHundred status shows the cancelled toast while a context is still
            // available, then leaves.
            try {
                Toast.makeText(this.requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            navigateBack();
        } else {
            // Any other status means the answer was processed without leaving, so the buttons come
            // back.
            setBusy(false);
        }
    }

    /**
     * Mode 3 shows only the pre-order accept button, mode 4 only the confirm button, and every
     * other mode the time buttons.
     */
    public void updateButtonVisibility() {
        if (view == null) {
            return;
        }

        final View acceptButton = view.findViewById(R.id.acceptPreOrderButton);
        final View confirmButton = view.findViewById(R.id.acceptPreOrderConfirmButton);
        final View timeButtons = view.findViewById(R.id.orderAskTimeButtonsContainer);
        if (mode == 3) {
            confirmButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.VISIBLE);
            timeButtons.setVisibility(View.GONE);
        } else if (mode == 4) {
            confirmButton.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.GONE);
            timeButtons.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            timeButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Отключает кнопки на время, под которое, от сервера не пришёл ответ
     */
    protected void setBusy(boolean shouldSetBusy) {
        // The flag is set even without a view; the enabled state of the time, reject, accept and
        // confirm buttons follows it when the view exists.
        busy = shouldSetBusy;
        if (view != null) {
            for (int i=0; i< timeButtons.size(); ++i) {
                final TextView btn = (TextView) timeButtons.get(i);
                if (btn != null) {
                    btn.setEnabled(!shouldSetBusy);
                }
            }

            final Button reject = (Button) view.findViewById(R.id.rejectButton);
            if (reject != null) {
                reject.setEnabled(!shouldSetBusy);
            }
            final Button accept = (Button) view.findViewById(R.id.acceptPreOrderButton);
            if (accept != null) {
                accept.setEnabled(!shouldSetBusy);
            }
            final Button acceptConfirm = (Button) view.findViewById(R.id.acceptPreOrderConfirmButton);
            if (acceptConfirm != null) {
                acceptConfirm.setEnabled(!shouldSetBusy);
            }
        }
    }

    /**
     * Обновляет информацию о заказе во view
     */
    protected void showOrderInfo(Order order) {
        if (view == null || order == null) {
            return;
        }

        final SharedPreferences prefs = App.getPreferences(requireContext());
        final LinearLayout prioritiesView = view.findViewById(R.id.priorityLevel);
        // The priority's bgColor string is parsed with Color.parseColor for the strip background;
        // no priority hides the strip.
        if (order.getPriority() != null) {
            prioritiesView.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
            prioritiesView.setVisibility(LinearLayout.VISIBLE);
        } else {
            prioritiesView.setVisibility(LinearLayout.GONE);
        }

        // orderTimeChoose is a comma list of minutes; e.g. "5,10,20" relabels the first three time
        // buttons and leaves the rest as the layout set them.
        final String timeChoose = prefs.getString("orderTimeChoose", "");
        if (!AppUtils.isBlank(timeChoose)) {
            final String[] orderTimes = timeChoose.split(",");

            for (int i = 0; i < this.timeButtons.size(); ++i) {
                final TextView btn = (TextView)this.timeButtons.get(i);

                // The same index addresses the button and the entry, so a null button leaves its
                // entry unused rather than shifting it to the next button.
                if (btn != null) {
                    if (orderTimes.length <= i) {
                        break;
                    }
                    // Reformatting through Integer.valueOf drops leading zeros, so "05" shows as
                    // "5".
                    btn.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(orderTimes[i])));
                }
            }
        }

        if (order.isReserved()) {
            final TextView preorderTime = view.findViewById(R.id.orderAskTimer);
            preorderTime.setText(order.getReservationText());
        }
    }
}
