/*
 * WebView that draws an order's route on a bundled HTML map page and drives it through the JS
 * bridge. Each update is encoded as JSON and sent with callHandler under a handler name the page
 * handles; updates include the courier position, the list of route points, a point to focus and
 * the city centre. setOrder stores the order and immediately sends its waypoints. focusPlace
 * addresses a point by its position in that same list, so both rely on the same start, waypoints,
 * destination order.
 */
package su.zenlebex.client54_deliveio.ui.widgets.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.LogUtils;
import app.util2.TileUrlUtils;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.util.GeoPoint;

public class MapRouteView extends BridgeWebView implements RouteDataHolder {
    private GeoPoint position = null;
    private Order   order    = null;
    /**
     * Set once the route has been sent on first showing or a place has been focused. While it is
     * false, becoming visible resends the waypoints.
     */
    private boolean focused  = false;

    /**
     * JavaScript must be enabled for the bridge to exchange messages with the page. The
     * transparent background lets the parent show through before the page draws.
     */
    @SuppressLint("SetJavaScriptEnabled") public MapRouteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setDefaultHandler(new DefaultHandler());
        setWebChromeClient(new WebChromeClient());
        getSettings().setJavaScriptEnabled(true);

        try {
            // A failure to build the page URL is only printed, which leaves the view without a
            // loaded page.
            loadUrl(TileUrlUtils.buildTilesUrl("file:///android_asset/routeMap.html", this));
        } catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException e) {
            e.printStackTrace();
        }

        // In the layout editor a built-in sample order is shown instead of live data.
        if (isInEditMode()) {
            loadTestOrder();
        }
    }

    @Override public void setPosition(final Double longitude, final Double latitude, final Double rotationAngle) {
        // The GeoPoint is created once and then updated in place on later calls. Longitude comes
        // first in this method's arguments, while GeoPoint receives latitude first.
        if (position == null) {
            position = new GeoPoint(latitude, longitude, rotationAngle);
        } else {
            position.set(latitude, longitude, rotationAngle);
        }

        if (getPosition() != null) {
            try {
                JSONObject jsonData = new JSONObject();
                // The page receives y as latitude and x as longitude.
                jsonData.put("latitude", position.y);
                jsonData.put("longitude", position.x);
                jsonData.put("rotationAngle", position.rotationAngle);
                callHandler("setPosition", jsonData.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            callHandler("setPosition", null, null);
        }
    }

    /**
     * Builds a JSON array in route order: start point, then each waypoint, then destination. A
     * missing start or destination is simply left out. For example, an order with a start, 3
     * waypoints and a destination yields 5 entries.
     */
    @Override public void updateWaypoints() {
        JSONArray json = new JSONArray();
        if (order.getFrom() != null) {
            json.put(order.getFrom().toJson());
        }

        if (order.hasWaypoints()) {
            for (final Place place : (List<Place>) order.getWaypoints()) {
                json.put(place.toJson());
            }
        }

        if (order.getDestination() != null) {
            json.put(order.getDestination().toJson());
        }

        callHandler("setWaypoints", json.toString(), null);
    }

    public void focusPlace(final Place place) {
        focused = true;
        try {
            final JSONObject jsonData = new JSONObject();
            // Indexes follow the array built by updateWaypoints: the start is 0, waypoint k is
            // k+1, and the destination comes after the last waypoint. With 3 waypoints the
            // destination gets 4 and the second waypoint gets 2. A place not in the waypoint list
            // makes indexOf return -1, which gives index 0.
            if (place.equals(order.getFrom())) {
                jsonData.put("index", 0);
            } else if (place.equals(order.getDestination())) {
                jsonData.put("index", order.hasWaypoints() ? 1 + order.getWaypoints().size() : 1);
            } else {
                jsonData.put("index", order.hasWaypoints() ? order.getWaypoints().indexOf(place) + 1 : 0);
            }
            callHandler("focusPlace", jsonData.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override public void callHandler(final String handlerName, final String data, final CallBackFunction callBack) {
        // Every bridge call is logged at verbose level, with its handler name and payload, before
        // being forwarded.
        LogUtils.logVerbose("MapRouteView", String.format(Locale.ENGLISH, "%s with %s", handlerName, data));
        super.callHandler(handlerName, data, callBack);
    }

    /**
     * Builds an order with a start, a destination and three waypoints and shows it; the
     * constructor calls it only in edit mode.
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

        final List<Place> waypoints = new ArrayList<Place>();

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

    public void setCityCenter(final Double latitude, final Double longitude) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("latitude", latitude);
            jsonData.put("longitude", longitude);
            callHandler("setCityCenter", jsonData.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Order getOrder() {
        return order;
    }

    @Override public GeoPoint getPosition() {
        return position;
    }

    /**
     * The order is stored before updateWaypoints runs, because that method reads it.
     */
    @Override public void setOrder(final Order order) {
        this.order = order;
        updateWaypoints();
    }

    @Override public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // Only the first switch to VISIBLE sends the waypoints, unless focusPlace has already set
        // focused.
        if (visibility == VISIBLE && !focused) {
            focused = true;
            updateWaypoints();
        }
    }
}
