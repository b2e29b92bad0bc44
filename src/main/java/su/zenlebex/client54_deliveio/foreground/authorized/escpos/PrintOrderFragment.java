/*
 * Shows one tab per printer page for a single order, passing the order id and the "data" argument
 * to the pager adapter. A cancel button returns to the order screen.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.escpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.printers.PrintersPagerAdapter;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class PrintOrderFragment extends BaseFragment {
    Integer orderId;
    String data;
    ViewPager viewPager;
    PrintersPagerAdapter pagerAdapter;
    View rootView;
    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInt yields 0 when "orderId" is missing; "data" may be null in the same case.
        orderId = getArguments().getInt("orderId", 0);
        data = getArguments().getString("data");

        // The adapter is created in onCreate rather than onCreateView, so a recreated view reuses
        // it with the same order and data.
        pagerAdapter = new PrintersPagerAdapter(requireContext(), getChildFragmentManager(), orderId, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_escpos_print_order, container, false);
        viewPager = rootView.findViewById(R.id.printersViewPager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = rootView.findViewById(R.id.printersTabLayout);
        tabLayout.setupWithViewPager(viewPager);

        PrintOrderFragment fragment = this;

        Button cancelButton = rootView.findViewById(R.id.cancel);
        // Passing false keeps orderFragment itself on the back stack and pops only the
        // destinations above it.
        cancelButton.setOnClickListener(btn ->
                fragment.navController.popBackStack(R.id.orderFragment, false)
        );

        return rootView;
    }
}
