/*
 * Draws free orders on a map page loaded from a local HTML asset into a JavaScript-bridged
 * WebView. updateOrders pushes the orders as a JSON array, or clears them when there are none. The
 * page calls setActiveOrder with an order's data, and the fragment shows that order as a card
 * below the map. Tapping the card sends a "$FORD" command for that order. While resumed,
 * service-state events push the current position and the city center into the page.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.TileUrlUtils;

import ui.freeorders.FreeOrderAdapter;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.model.Profile;

public class FreeOrdersMapFragment extends FreeOrdersBaseFragment implements View.OnClickListener {
    View view;
    FrameLayout orderContainer;
    BridgeWebView webView;
    FreeOrderAdapter adapter;
    FreeOrder activeOrder;

    List orders;

    @Override
    public void updateOrders(List orders) {
        // Stored before the view check so onCreateView can replay the latest list once the WebView
        // exists.
        this.orders = orders;

        if (webView == null) {
            return;
        }

        LogUtils.logDebug("FreeOrdersMapFragment", "Free orders map update");
        // A null or empty list clears the map with "resetOrders"; otherwise each FreeOrder's
        // toJson goes into one array sent with "showOrders".
        if (orders == null || orders.size() <= 0) {
            webView.callHandler("resetOrders", null, null);
        } else {
            JSONArray jarr = new JSONArray();
            for (Object order: orders) {
                jarr.put(((FreeOrder)order).toJson());
            }

            webView.callHandler("showOrders", jarr.toString(), null);
        }
    }

    public void updatePosition(double latitude, double longitude, double bearing, double speed) {
        if (webView == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            // Bearing is passed to the page under the name "rotationAngle".
            obj.put("rotationAngle", bearing);
            webView.callHandler("setPosition", obj.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until the page has selected an order.
        if (activeOrder == null) {
            return;
        }

        try {
            // For order id 42 this sends "$FORD;42".
            service.sendCommand("$FORD;" + activeOrder.getOrderId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FreeOrderAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_free_orders_map, container, false);
        orderContainer = view.findViewById(R.id.freeOrdersMapOrderContainer);
        webView = view.findViewById(R.id.freeOrdersMap);
        webView.setDefaultHandler(new DefaultHandler());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        try {
            // If the URL cannot be built the exception is printed and no page is loaded, so the
            // later bridge calls reach an empty view.
            String url = TileUrlUtils.buildTilesUrl("file:///android_asset/freeOrdersMap.html", view);
            webView.loadUrl(url);
        } catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException e) {
            e.printStackTrace();
        }

        webView.registerHandler("setActiveOrder", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The bridge data is parsed into a FreeOrder. The container is cleared first so
                // only one card is shown; the null callback acknowledges the page.
                activeOrder = new FreeOrder(data);
                orderContainer.removeAllViews();
                View v = adapter.inflateItem(activeOrder, null, orderContainer);
                v.setOnClickListener(FreeOrdersMapFragment.this);
                orderContainer.addView(v);
                orderContainer.setVisibility(View.VISIBLE);
                function.onCallBack(null);
            }
        });

        // Replays orders that arrived before the view was created.
        updateOrders(orders);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Code 7 events carry latitude, longitude, bearing and speed in their Bundle and
                // move the position marker.
                eventReceiver.subscribe("SkatServiceState", 7, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        updatePosition(
                                data.getDouble("latitude"),
                                data.getDouble("longitude"),
                                data.getDouble("bearing"),
                                data.getDouble("speed"));
                    }
                });
                eventReceiver.subscribe("SkatServiceState", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        // The WebView is checked in case this event fires before onCreateView.
                        if (webView == null) {
                            return;
                        }

                        String profileJson = data.getString("profile");
                        // A blank profile string, or a profile missing either coordinate, leaves
                        // the city center unchanged.
                        Profile profile = AppUtils.isBlank(profileJson) ? null : new Profile(profileJson);
                        if (profile != null && profile.getLatitude() != null && profile.getLongitude() != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("latitude", profile.getLatitude());
                                obj.put("longitude", profile.getLongitude());
                                webView.callHandler("setCityCenter", obj.toString(), null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }
}
