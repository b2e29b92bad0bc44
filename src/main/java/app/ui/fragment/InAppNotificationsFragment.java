/*
 * Shows a list of in-app notifications and a banner for a pending next order, with a seconds
 * countdown and a pair of green and red bars whose layout weights track how much of the order's
 * response time has passed. setNextOrder stores the order and deadline, resets the bars and
 * refreshes the banner. A CountdownTicker, running only between onResume and onPause, calls
 * updateCountdown, which animates the bars on the UI thread. Notification lists arrive through
 * onResult from the subscription made in onResume, are paired into NotificationItems and submitted
 * to the adapter, whose removal callbacks collapse the list smoothly. The banner's Open and
 * Dismiss actions either navigate to the order-ask screen or send a dismiss intent to the service,
 * and both hide the banner.
 */
package app.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import animator.ListItemAnimator;

import app.notify2.NotificationItem;
import app.ticker.RepeatingTask;
import app.util2.AppUtils;
import app.util2.LayoutWeightHolder;
import app.util2.LogUtils;
import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.SkatService;

public class InAppNotificationsFragment extends BaseFragment implements EventReceiver.ResultListener {
    private InAppNotificationAdapter adapter;
    private RecyclerView notificationsList;

    /**
     * Order shown in the banner, or null when there is none; it is saved and restored across
     * recreation together with nextOrderTimeout.
     */
    private Order nextOrder;
    /**
     * Whole seconds remaining when setNextOrder was called; this is the denominator for the
     * elapsed fraction in updateCountdown, so the bars run from empty to full over this span.
     */
    private long timeLeft;
    /**
     * Deadline in epoch milliseconds; 0 means there is no countdown, and updateCountdown skips all
     * work while it is not positive.
     */
    private long nextOrderTimeout;
    private LinearLayout nextOrderLayout;
    private ObjectAnimator greenLineAnimator;
    private ObjectAnimator redLineAnimator;
    private LayoutWeightHolder greenLineWrapper;
    private LayoutWeightHolder redLineWrapper;

    public static InAppNotificationsFragment newInstance() {
        InAppNotificationsFragment fragment = new InAppNotificationsFragment();
        return fragment;
    }

    /**
     * Static nested class that holds an explicit fragment reference and forwards each tick to
     * updateCountdown; 1000 is the interval handed to RepeatingTask.
     */
    public static class CountdownTicker extends RepeatingTask {
        private final InAppNotificationsFragment fragment;

        public CountdownTicker(InAppNotificationsFragment fragment) {
            super(false, 1000);
            this.fragment = fragment;
        }

        @Override
        public void onTick() {
            fragment.updateCountdown();
        }
    }

    /**
     * Created with the fragment, so a single ticker is cancelled in onPause and started again in
     * each onResume.
     */
    private final CountdownTicker countdownTicker = new CountdownTicker(this);

    /**
     * The banner is hidden before the null check, so a tap hides it even when no order is set.
     * Mode 2, the order and its deadline are passed so the ask screen can keep counting down to
     * the same moment.
     */
    private void openOrderAsk() {
        if (nextOrderLayout != null) {
            nextOrderLayout.setVisibility(View.GONE);
        }
        if (nextOrder == null) return;

        Bundle bd = new Bundle();
        bd.putInt("mode", 2);
        bd.putParcelable("order",nextOrder);
        bd.putLong("timeoutTimestamp",nextOrderTimeout);
        navigateWithExtras(R.id.orderAskFragment, bd, TransitionUtils.getDefaultTransition());
    }

    /**
     * Asks the service to dismiss the current order by its id, using the "order.dismiss" action.
     * The banner is hidden at once without waiting for any reply.
     */
    private void sendDismissIntent() {
        if (nextOrderLayout != null) {
            nextOrderLayout.setVisibility(View.GONE);
        }
        if (nextOrder == null) return;

        Intent intent = new Intent(requireContext(), SkatService.class) ;
        intent.setAction("order.dismiss");
        intent.putExtra("order.order_id", nextOrder.getId());

        requireContext().startService(intent);
    }

    /**
     * Only removals are handled. Each removed position whose view is still laid out makes that
     * view's parent collapse by the item's measured height. Inserts, moves and changes are left to
     * the item animator.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {

        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {

        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {

        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            RecyclerView.LayoutManager layoutManager = notificationsList.getLayoutManager();
            if (layoutManager == null) return;
            // Positions that are already off screen return null from findViewByPosition and are
            // skipped, so only visible rows add a collapse.
            for (int i = positionStart; i < positionStart + itemCount; i++) {
                View v = layoutManager.findViewByPosition(i);
                if (v != null) {
                    collapseView((View)v.getParent(), v.getMeasuredHeight());
                }
            }
        }
    };

    private static final String TAG = "InAppNotificationsFragment";

    private View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The adapter and its observer are created on each attach, before onCreateView binds the
        // adapter to the list.
        adapter = new InAppNotificationAdapter(this);
        adapter.registerAdapterDataObserver(adapterObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing to restore on a fresh start. On recreation the saved order and deadline are
        // reapplied through setNextOrder, which also recomputes timeLeft from the time left now,
        // so the bars restart from empty.
        if (savedInstanceState == null) return;

        nextOrder = savedInstanceState.getParcelable("nextOrder");
        nextOrderTimeout = savedInstanceState.getLong("nextOrderTimeoutTimestamp");

        setNextOrder(nextOrder, nextOrderTimeout);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_in_app_notifications, container, false);

        // Vertical scrolling is turned off, so the list does not scroll its items and its size
        // follows its content, which is what collapseView animates.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        notificationsList = rootView.findViewById(R.id.inAppNotificationsList);
        notificationsList.setAdapter(adapter);

        final ListItemAnimator itemAnimator = new ListItemAnimator();
        notificationsList.setItemAnimator(itemAnimator);

        notificationsList.setLayoutManager(layoutManager);

        notificationsList.setNestedScrollingEnabled(true);

        View.OnClickListener openHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrderAsk();
            }
        };

        nextOrderLayout = rootView.findViewById(R.id.nextOrder);
        nextOrderLayout.setOnClickListener(openHandler);

        Button buttonOpen = nextOrderLayout.findViewById(R.id.open);
        buttonOpen.setOnClickListener(openHandler);
        Button buttonDismiss = (Button)nextOrderLayout.findViewById(R.id.dismiss);
        buttonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDismissIntent();
            }
        });


        // Each animator starts with a single value, the bar's current weight. updateCountdown
        // replaces the start and end values on every tick. The 1000 duration matches the ticker
        // interval, so one animation spans one tick.
        LinearLayout greenLine = nextOrderLayout.findViewById(R.id.greenLine);
        greenLineWrapper = new LayoutWeightHolder(greenLine);
        greenLineAnimator = ObjectAnimator.ofFloat(
                greenLineWrapper,
                "weight",
                greenLineWrapper.getWeight());
        greenLineAnimator.setInterpolator(new LinearInterpolator());
        greenLineAnimator.setDuration(1000);

        LinearLayout redLine = nextOrderLayout.findViewById(R.id.redLine);
        redLineWrapper = new LayoutWeightHolder(redLine);
        redLineAnimator = ObjectAnimator.ofFloat(
                redLineWrapper,
                "weight",
                redLineWrapper.getWeight());
        redLineAnimator.setInterpolator(new LinearInterpolator());
        redLineAnimator.setDuration(1000);
        // Fills the banner from any order that was restored in onCreate before the views existed.
        refreshNextOrderView();

        return rootView;
    }

    /**
     * Pins the view to its measured height, then shrinks it by height over 500 ms with an
     * accelerating curve, and returns it to WRAP_CONTENT at the end so it settles at its real
     * size. Example: a measured height of 600 and a height of 200 give 500 when the interpolated
     * time is 0.5.
     */
    public void collapseView(View view, int height) {
        final int initialTranslation = view.getMeasuredHeight();


        AccelerateInterpolator interpolator = new AccelerateInterpolator(2.0f);


        view.getLayoutParams().height = initialTranslation;
        view.requestLayout();
        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1.0) {

                    view.getLayoutParams().height = initialTranslation - (int) (height * interpolatedTime);
                }
                else
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                view.requestLayout();
            }


            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        collapseAnimation.setDuration(500  );

        collapseAnimation.setInterpolator(interpolator);
        view.startAnimation(collapseAnimation); // start animation

    }

    /**
     * Returns early before onCreateView has run. Posting to the root view runs the update on the
     * UI thread, so the ticker can call it from any thread.
     */
    private void updateCountdown() {
        if (rootView == null) return;
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (nextOrderTimeout > 0) {
                    // Whole seconds to the deadline, rounded; after the deadline this goes
                    // negative and is shown as such.
                    long left = Math.round((nextOrderTimeout - System.currentTimeMillis()) / 1000.0);

                    TextView timerView = (TextView)nextOrderLayout.findViewById(R.id.timer);
                    timerView.setText(String.format(Locale.getDefault(), "%d", left));

                    // Fraction of the response time that has passed, capped at 1. Example:
                    // timeLeft 30 and left 20 give 10/30 ≈ 0.33 for green and 0.67 for red. A
                    // timeLeft of zero or less fills the green bar at once.
                    final float weight = timeLeft > 0 ? Math.min(1f, (float)(timeLeft - left) / timeLeft) : 1f;

                    greenLineAnimator.setFloatValues(greenLineWrapper.getWeight(), weight);
                    greenLineAnimator.start();

                    redLineAnimator.setFloatValues(redLineWrapper.getWeight(), 1f - weight);
                    redLineAnimator.start();
                }
            }
        });
    }

    private void refreshNextOrderView() {
        if (nextOrderLayout == null) return;

        // Clearing nextOrderTimeout here also stops updateCountdown from changing the bars while
        // no order is shown.
        if (nextOrder == null) {
            nextOrderTimeout = 0;
            nextOrderLayout.setVisibility(View.GONE);
            return;
        }

        nextOrderLayout.setVisibility(View.VISIBLE);

        TextView srcView = (TextView)nextOrderLayout.findViewById(R.id.src);
        // A pickup address that is missing or blank is replaced with a note that only coordinates
        // are known. A blank destination instead hides its row.
        if (nextOrder.hasFrom() && !AppUtils.isBlank(nextOrder.getFrom().toString())) {
            srcView.setText(nextOrder.getFrom().toString());
        } else {
            srcView.setText(requireContext().getString(R.string.point_has_coordinates_only));
        }

        TextView dstView = (TextView)nextOrderLayout.findViewById(R.id.dst);
        if (!nextOrder.hasDestination() || AppUtils.isBlank(nextOrder.getDestination().toString())) {
            dstView.setVisibility(View.GONE);
        } else {
            dstView.setVisibility(View.VISIBLE);
            dstView.setText(nextOrder.getDestination().toString());
        }
        updateCountdown();
    }

    /**
     * Running animators are cancelled before the bars are reset to green 0 and red 1; otherwise an
     * animation in flight would overwrite the reset. The null checks let this run before the views
     * exist, for example from onCreate.
     */
    public void setNextOrder(Order order, long timeoutTimestamp) {
        nextOrder = order;
        nextOrderTimeout = timeoutTimestamp;
        timeLeft = Math.round((nextOrderTimeout - System.currentTimeMillis()) / 1000.0);

        if (greenLineAnimator != null) {
            greenLineAnimator.cancel();
        }
        if (greenLineWrapper != null) {
            greenLineWrapper.setWeight(0f);
        }
        if (redLineAnimator != null) {
            redLineAnimator.cancel();
        }
        if (redLineWrapper != null) {
            redLineWrapper.setWeight(1f);
        }
        refreshNextOrderView();
    }

    /**
     * Removals in the submitted list reach adapterObserver, which collapses the list. The
     * countdown is redrawn right away instead of waiting for the next tick.
     */
    public void setNotifications(List<NotificationItem> list) {
        adapter.submitList(list);
        updateCountdown();
    }

    @Override
    public void onPause() {
        countdownTicker.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ticker runs only while the fragment is resumed; onPause cancels it.
        countdownTicker.start2(true);

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Subscribes on the activity to "NotifyManager" with code 1, which matches the
                // result code handled in onResult.
                eventReceiver.subscribe("NotifyManager", 1, InAppNotificationsFragment.this);
            }
        });
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Code 1 carries two parallel lists. Each id is paired with the notification at the same
        // index, so ids must be at least as long as notifications. If either list is missing, the
        // event is ignored.
        synchronized (this) {
            switch (resultCode) {
                case 1 : {
                    final List<Integer> ids = resultData.getIntegerArrayList("notificationsIds");
                    final List<Notification> messages = resultData.getParcelableArrayList("notifications");
                    if (messages != null && ids != null) {

                        LogUtils.logInfo(TAG, "EVENT_MESSAGES_LIST: " + messages.size() + " items");

                        final List<NotificationItem> list = new ArrayList<>();
                        for (int i = 0; i < messages.size(); i++) {
                            list.add(new NotificationItem(ids.get(i), messages.get(i)));
                        }

                        setNotifications(list);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate.
        outState.putParcelable("nextOrder", nextOrder);
        outState.putLong("nextOrderTimeoutTimestamp", nextOrderTimeout);

        super.onSaveInstanceState(outState);
    }
}
