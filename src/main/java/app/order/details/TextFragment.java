/*
 * Shows an order's route as text and hosts the client and comment panes as child fragments, chosen
 * by mode. onCreateView adds the missing children in one transaction, binds the route view, then
 * commits. onResume subscribes to position updates for the route view.
 */
package app.order.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.ui.widgets.route.TextRouteView;

public class TextFragment extends OrderDetailsFragment  {
    ClientInfoFragment clientFragment;
    CommentFragment commentFragment;

    TextRouteView textRouteView;

    @Override
    public void bindViews() {
        if (textRouteView != null && order != null) {
            textRouteView.setOrder(order);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_text, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Mode 0 shows both parts, 1 only the client, 2 only the comment
        if (mode == 0 || mode == 1) {
            // Looks first for a child restored into the container, so a recreated view doesn't add
            // a second copy.
            clientFragment = (ClientInfoFragment) getChildFragmentManager().findFragmentById(R.id.client);

            if (clientFragment == null) {
                clientFragment = new ClientInfoFragment();
                // Status 4 hides the price; the child's onCreate may still replace this from
                // prefs.
                clientFragment.hidePrice = this.order.getStatus().intValue() == 4;

                Bundle b = new Bundle();
                b.putParcelable("order", order);
                // Only the order is passed, so the child's mode reads as 0.
                clientFragment.setArguments(b);

                transaction.add(R.id.client, clientFragment);
            }
        }

        if (mode == 0 || mode == 2) {
            commentFragment = (CommentFragment) getChildFragmentManager().findFragmentById(R.id.comment);

            if (commentFragment == null) {
                commentFragment = new CommentFragment();

                Bundle b = new Bundle();
                b.putParcelable("order", order);
                commentFragment.setArguments(b);

                transaction.add(R.id.comment, commentFragment);
            }
        }

        textRouteView = (TextRouteView) rootView.findViewById(R.id.textRouteView);
        // Binds the route view right away; the children bind their own views when their views are
        // created.
        bindViews();

        // Committed after all adds so both children join in one transaction; modes other than 0, 1
        // or 2 add none.
        transaction.commit();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Same position code as the map pane; missing keys read as 0.0.
                eventReceiver.subscribe("SkatServiceState", 7, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        if (textRouteView == null)
                            return;

                        double latitude = resultData.getDouble("latitude");
                        double longitude = resultData.getDouble("longitude");
                        double bearing = resultData.getDouble("bearing");
                        textRouteView.setPosition(latitude, longitude, bearing);
                    }
                });
            }
        });
    }
}
