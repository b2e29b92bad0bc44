package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseActivity;

/**
 * A host for the order screens in tests: the status panel's inner graph in a NavHostFragment, started at an empty
 * "home" destination, and the service bound as the app binds it. MainActivity is not used because its resume runs
 * the signature check.
 */
public class OrdersHost extends BaseActivity {
    static final int HOME = 0x7f7e0001;
    NavController nav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavHostFragment host = new NavHostFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, host)
                .setPrimaryNavigationFragment(host).commitNow();
        nav = host.getNavController();
        NavGraph graph = nav.getNavInflater().inflate(R.xml.panel);
        FragmentNavigator.Destination home = new FragmentNavigator.Destination(
                nav.getNavigatorProvider().getNavigator(FragmentNavigator.class));
        home.setId(HOME);
        home.setClassName(Fragment.class.getName());
        graph.addDestination(home);
        graph.setStartDestination(HOME);
        nav.setGraph(graph);
        bindToService();
    }
}
