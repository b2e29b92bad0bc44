/*
 * Shows a child dialog listing the taximeter rates the bound service offers and passes the tapped
 * rate back to the hosting fragment. showRateChooser gathers the rates. If the current order has a
 * fixed rate, it also adds that rate's parent. It then shows toasts on failure or an empty list,
 * and otherwise attaches a new instance through the host's child fragment manager. The rates
 * travel in the arguments bundle and fill an ArrayAdapter in onCreate; each row shows a Rate
 * through its toString.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

public class RateChooseDialogFragment extends ServiceFragment implements AdapterView.OnItemClickListener {
	public interface OnRateSelectedListener {
		void onRateSelected(Rate rate);
	}

	ArrayList<Rate> rates;
	ArrayAdapter adapter;

	/**
	 * A failure of getRates ends the call with a toast, while a failure of the later
	 * getCurrentOrder call is only logged and the rates already fetched are kept.
	 */
	public static void showRateChooser(Fragment fragment, SkatServiceBinder skatServiceBinder) {
		ArrayList<Rate> rates;

		try {
			rates = (ArrayList<Rate>) skatServiceBinder.getRates();
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(fragment.getContext(), R.string.there_is_no_rates_for_taximeter, Toast.LENGTH_SHORT).show();
			return;
		}

		// Для фиксированного тарифа текущего заказа добавляем в список его родительский тариф.
		try {
			Order order = skatServiceBinder.getCurrentOrder();
			if (order != null) {
				Rate orderRate = order.getRate();
				if (orderRate != null && orderRate.isFixed()) {
					// getRates may return null; a new list lets the parent rate still be offered.
					if (rates == null) {
						rates = new ArrayList<>();
					}

					// contains relies on Rate.equals to avoid a duplicate entry. For example, with
					// rates [A, B] and a fixed order rate whose parent is B, the list stays [A,
					// B]; with parent C it becomes [A, B, C].
					if (!rates.contains(orderRate.getParent())) {
						rates.add(orderRate.getParent());
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Checked after merging, so a lone parent rate is enough to show the dialog.
		if (rates == null || rates.size() == 0) {
			Toast.makeText(fragment.getContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
			return;
		}

		RateChooseDialogFragment rateChooseDialogFragment = RateChooseDialogFragment.newInstance(rates);

		// Adding through the child fragment manager makes the given fragment this dialog's parent,
		// which onItemClick later looks up as the listener.
		FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
		transaction.add(rateChooseDialogFragment, "RateChooseDialogFragment");
		transaction.commit();
	}

	public static RateChooseDialogFragment newInstance(ArrayList<Rate> rates) {
		RateChooseDialogFragment fragment = new RateChooseDialogFragment();

		Bundle args = new Bundle();
		// Rates are passed in arguments rather than fields so they come back when the fragment is
		// recreated.
		args.putParcelableArrayList("rates", rates);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is created before the arguments check, so onCreateView always has one; with
		// no arguments it stays empty and the empty view shows.
		adapter = new ArrayAdapter<Rate>(requireContext(), R.layout.item_list_string);

		Bundle args = getArguments();
		if (args == null) {
			return;
		}

		rates = args.getParcelableArrayList("rates");
		adapter.addAll(rates);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_start_taximeter_dialog, container, false);
		ListView listView = view.findViewById(R.id.ratesList);
		// emptyList is shown automatically whenever the adapter has no rows.
		listView.setEmptyView(view.findViewById(R.id.emptyList));
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Выбранный тариф передаётся родительскому фрагменту.
		Fragment parentFragment = getParentFragment();
		// If the parent does not implement the listener, the selection is dropped, but the dialog
		// is still dismissed.
		if (parentFragment instanceof OnRateSelectedListener) {
			OnRateSelectedListener listener = (OnRateSelectedListener) parentFragment;
			listener.onRateSelected((Rate) adapter.getItem(position));
		}

		this.dismiss();
	}
}
