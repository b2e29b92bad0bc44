/*
 * Shows an order's route on a map view and keeps it current while the fragment is resumed.
 * bindViews pushes the order into the map view. onResume subscribes, through the shared event
 * receiver, to two result codes of the SkatServiceState channel: one updates the map view's
 * position and bearing, the other recenters it on the city from the profile.
 */
package app.order.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util2.AppUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.model.Profile;
import su.zenlebex.client54_deliveio.ui.widgets.route.MapRouteView;

public class MapFragment extends OrderDetailsFragment {
    MapRouteView mapRouteView;

    @Override
    public void bindViews() {
        // Both checks are needed because bindViews can run through setOrder before the view is
        // inflated or before an order is set.
        if (mapRouteView != null && order != null) {
            mapRouteView.setOrder(order);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_map, container, false);
        mapRouteView = (MapRouteView)rootView.findViewById(R.id.mapRouteView);
        bindViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Code 7 results carry latitude, longitude and bearing; a missing key reads as 0.0
                // from the Bundle.
                eventReceiver.subscribe("SkatServiceState", 7, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        // Guards against results arriving before onCreateView has found the view.
                        if (mapRouteView == null)
                            return;

                        double latitude = resultData.getDouble("latitude");
                        double longitude = resultData.getDouble("longitude");
                        double bearing = resultData.getDouble("bearing");
                        mapRouteView.setPosition(latitude, longitude, bearing);
                    }
                });

                eventReceiver.subscribe("SkatServiceState", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        if (mapRouteView == null)
                            return;

                        String profileJSON = resultData.getString("profile");

                        // A blank profile string, or a profile without both coordinates, leaves
                        // the city center unchanged.
                        Profile profile = !AppUtils.isBlank(profileJSON) ? new Profile(profileJSON) : null;
                        if (profile == null || profile.getLatitude() == null || profile.getLongitude() == null)
                            return;

                        mapRouteView.setCityCenter(profile.getLatitude(), profile.getLongitude());
                    }
                });
            }
        });
    }
}
