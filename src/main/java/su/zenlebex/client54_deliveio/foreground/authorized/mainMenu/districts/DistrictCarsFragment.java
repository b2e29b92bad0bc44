/*
 * Lists the cars of one region, chosen by the "regionId" argument, as strings. loadCars clears the
 * list and asks the service for that region's cars. The reply arrives through
 * carsListener.notifyRegionCars, which drops other regions and posts the new list to the main
 * looper.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.service.RegionCarsCallback;

public class DistrictCarsFragment extends BaseFragment {
    View rootView;
    Integer regionId;
    Handler handler;
    RegionCarsCallback.Stub carsListener;
    ArrayAdapter carsAdapter;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerRegionCarsCallback(carsListener);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
        loadCars();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if(service != null) {
            try {
                service.unregisterRegionCarsCallback(carsListener);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void createListener() {
        carsListener = new RegionCarsCallback.Stub() {
            @Override
            public void notifyRegionCars(int eventRegionId, final List cars) {
                // Only cars of the region shown here are taken
                if(eventRegionId != regionId) { return; }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clear then addAll replaces the whole list with the pushed one.
                        carsAdapter.clear();
                        carsAdapter.addAll(cars);
                    }
                });
            }
        };
    }

    public void loadCars() {
        // Called from onServiceReady, onCreate and onCreateView. Only a call made once the
        // service, regionId and view all exist clears and requests, and carsAdapter itself exists
        // only once the view is created.
        if(service == null || regionId == null || rootView == null) { return; }
        carsAdapter.clear();

        try {
            service.requestRegionCars(regionId);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the listener and its handler exist before anything
        // registers or posts.
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // A missing argument yields region 0.
        regionId = extras.getInt("regionId", 0);

        loadCars();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_district_cars, container, false);

        carsAdapter = new ArrayAdapter<String>(requireContext(), R.layout.item_list_string);

        ListView carsList = (ListView) rootView.findViewById(R.id.regionCarsList);
        carsList.setEmptyView(rootView.findViewById(R.id.emptyList));
        carsList.setAdapter(carsAdapter);

        loadCars();

        return rootView;
    }
}
