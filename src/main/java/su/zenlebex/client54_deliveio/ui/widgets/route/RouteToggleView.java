/*
 * Container that shows one route presentation at a time and lets the user switch between them.
 * init stacks a scrolling TextRouteView at index 0, a MapRouteView at index 1 outside the layout
 * editor, and a toggle button that is always added last. getActualChildCount excludes that button,
 * and currentIndex picks which of the other children is visible. Order and position updates are
 * forwarded to each child, or the holder found inside it, that implements RouteDataHolder. Tapping
 * a place in the text list switches view and asks the map to focus on it, and setOrder falls back
 * to the text view when a route point lacks coordinates.
 */
package su.zenlebex.client54_deliveio.ui.widgets.route;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.ui.widgets.icons.IconButton;
import su.zenlebex.client54_deliveio.util.GeoPoint;

public class RouteToggleView extends FrameLayout implements RouteDataHolder {

    /**
     * Index, among the content children, of the one that is visible; 0 is the text view.
     */
    private int          currentIndex = 0;
    /**
     * The constructor's attributes and context are kept so that init can pass them to the inner
     * views it creates.
     */
    private AttributeSet attrs        = null;
    private Context      context      = null;
    private Order        order        = null;

    public RouteToggleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attrs = attrs;

        init();
    }

    /**
     * Depth-first search in which a ViewGroup's children are checked, in order, before the view
     * itself, and the first RouteDataHolder found is returned. If none is found the view itself is
     * returned, so callers still test the result with instanceof.
     */
    private View findActiveChild(final View view) {
        if (view instanceof ViewGroup) {
            final ViewGroup cur = (ViewGroup) view;
            for (int i = 0; i < cur.getChildCount(); i++) {
                final View child = findActiveChild(cur.getChildAt(i));
                if (child instanceof RouteDataHolder) {
                    return child;
                }
            }
        }

        return view;
    }

    @Override public void setPosition(final Double longitude, final Double latitude, final Double rotationAngle) {
        for (int i = 0; i < getActualChildCount(); i++) {
            // findActiveChild lets the update reach a holder nested in a wrapper such as the
            // ScrollView.
            final View dataView = findActiveChild(getChildAt(i));
            if (dataView instanceof RouteDataHolder) {
                ((RouteDataHolder) dataView).setPosition(longitude, latitude, rotationAngle);
            }
        }
    }

    @Override public void addView(final View child) {
        super.addView(child);
    }

    @Override public void updateWaypoints() {
        // Unlike the other forwarding methods, this one checks only the direct children, so a
        // holder inside the ScrollView wrapper is not reached.
        for (int i = 0; i < getActualChildCount(); i++) {
            final View dataView = getChildAt(i);
            if (dataView instanceof RouteDataHolder) {
                ((RouteDataHolder) dataView).updateWaypoints();
            }
        }
    }

    protected int dp(final int dp) {
        return (int) (getDensity() * dp);
    }

    /**
     * Restoring saved state is replaced by resending the waypoints, so children do not get their
     * own saved state back; the text wrapper also has saving turned off.
     */
    @Override protected void dispatchRestoreInstanceState(final SparseArray container) {
        updateWaypoints();
    }

    protected void init() {
        // The wrapper, the text view and the map view are all built with this view's XML
        // attributes.
        final ScrollView textRouteWrapper = new ScrollView(context, attrs);
        final int padding = dp(5);
        textRouteWrapper.setPadding(padding, padding, padding, padding);
        textRouteWrapper.setSaveEnabled(false);

        final TextRouteView textRouteView = new TextRouteView(context, attrs);
        final Button toggleButton = createToggleButton(context);

        textRouteWrapper.addView(textRouteView);
        // The order of the addView calls fixes the child indexes (wrapper 0, map 1, button last),
        // which getActualChildCount and showActiveChild rely on.
        addView(textRouteWrapper);

        if (!isInEditMode()) {
            final MapRouteView mapRouteView = createMapView(context, attrs);

            textRouteView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // touchPoint is read from the text view when the click fires. When it resolves
                    // to a place, toggle runs first so the map becomes visible; if it is not yet
                    // focused, it then receives the waypoints before the focus request.
                    final Place place = textRouteView.findPlaceNear(textRouteView.touchPoint);
                    if (place != null) {
                        toggle();
                        mapRouteView.focusPlace(place);
                    }
                }
            });

            addView(mapRouteView);
        }
        addView(toggleButton);

        // Makes index 0, the text view, the only visible content child at start.
        showActiveChild();

        if (isInEditMode()) {
            loadTestOrder();
        }
    }

    public MapRouteView createMapView(Context context, AttributeSet attrs) {
        return new MapRouteView(context, attrs);
    }

    public Button createToggleButton(final Context context) {
        final int paddingV = dp(10);
        final int paddingH = dp(15);
        final int margin = dp(5);
        // The button sits in the top end corner over the content, with a 5 dp margin on each side.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        params.setMargins(margin, margin, margin, margin);
        final IconButton toggleButton = new IconButton(context);
        toggleButton.setLayoutParams(params);
        // Alpha 128 out of 255 makes the background about half transparent.
        toggleButton.getBackground().setAlpha(128);
        toggleButton.setPadding(paddingH, paddingV, paddingH, paddingV);
        toggleButton.setText(R.string.icon_fa_exchange);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                toggle();
            }
        });
        return toggleButton;
    }

    // The last child is the toggle button, so it is not counted.
    public int getActualChildCount() {
        // Example: the wrapper, the map and the button give 3 children and a count of 2. In the
        // layout editor the map is absent and the count is 1.
        return getChildCount() > 0 ? getChildCount() - 1 : 0;
    }

    protected float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public Order getOrder() {
        return order;
    }

    @Override public GeoPoint getPosition() {
        // Returns the position from the first holder found, even if that position is null; it also
        // returns null when no holder exists.
        for (int i = 0; i < getActualChildCount(); i++) {
            final View dataView = findActiveChild(getChildAt(i));
            if (dataView instanceof RouteDataHolder) {
                return ((RouteDataHolder) dataView).getPosition();
            }
        }

        return null;
    }

    /**
     * A missing start, destination or waypoint list counts as valid; only a present place lacking
     * latitude or longitude fails the check. The order must be set before this is called.
     */
    public boolean isOrderValid() {
        Place place = order.getFrom();
        if (place != null) {
            if (place.getLatitude() == null) {
                return false;
            }
            if (place.getLongitude() == null) {
                return false;
            }
        }
        place = order.getDestination();
        if (place != null) {
            if (place.getLatitude() == null) {
                return false;
            }
            if (place.getLongitude() == null) {
                return false;
            }
        }

        final List<Place> waypoints = order.getWaypoints();
        if (waypoints != null) {
            for (final Place p : waypoints) {
                if (p.getLatitude() == null) {
                    return false;
                }
                if (p.getLongitude() == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same sample route as MapRouteView.loadTestOrder, passed through setOrder so every child gets
     * it; init calls it in edit mode.
     */
    public void loadTestOrder() {
        final Order o = new Order();
        final Place fromPlace = new Place(52.395550d, 55.748767d);
        fromPlace.setName("Музей экологии и охраны природы");
        fromPlace.setStreet("Шамиля Усманова");
        fromPlace.setHouse("31/13");
        o.setFrom(fromPlace);
        final Place destPlace = new Place(52.429633d, 55.740521d);
        destPlace.setName("Электротехника в быту");
        destPlace.setStreet("Холмогорова");
        destPlace.setHouse("70");
        o.setTo(destPlace);
        final List<Place> waypoints = new ArrayList<>();
        final Place place1 = new Place(53.213089d, 56.872344d);
        place1.setStreet("Майская");
        place1.setHouse("15");
        waypoints.add(place1);
        final Place place2 = new Place(52.416501d, 55.731484d);
        place2.setName("Велик");
        place2.setStreet("Орджоникидзе");
        place2.setHouse("22");
        waypoints.add(place2);
        final Place place3 = new Place(53.200055d, 56.851623d);
        place3.setStreet("Оружейника Драгунова");
        place3.setHouse("68");
        waypoints.add(place3);
        o.setWaypoints(waypoints);

        setOrder(o);
    }

    public void showActiveChild() {
        // Content children other than currentIndex are set GONE, so they take no space in the
        // FrameLayout.
        for (int i = 0; i < getActualChildCount(); i++) {
            final View dataView = getChildAt(i);
            if (i == currentIndex) {
                dataView.setVisibility(VISIBLE);
            } else {
                dataView.setVisibility(GONE);
            }
        }
    }

    public void toggle() {
        // Cycles through the content children and wraps around: with 2 children the index goes 0,
        // 1, 0.
        currentIndex++;
        if (currentIndex >= getActualChildCount()) {
            currentIndex = 0;
        }

        showActiveChild();
    }

    public void validateAndReset() {
        // Switches back to the text view when isOrderValid does not hold and another child is
        // shown.
        if (!isOrderValid() && currentIndex != 0) {
            currentIndex = 0;
            showActiveChild();
        }
    }

    @Override public void setOrder(final Order order) {
        // Stored first because validateAndReset reads it through isOrderValid.
        this.order = order;

        for (int i = 0; i < getActualChildCount(); i++) {
            final View dataView = findActiveChild(getChildAt(i));
            if (dataView instanceof RouteDataHolder) {
                ((RouteDataHolder) dataView).setOrder(order);
            }
        }

        // Runs after the children have received the order, so a route with a point lacking
        // coordinates switches back to the text view.
        validateAndReset();
    }
}
