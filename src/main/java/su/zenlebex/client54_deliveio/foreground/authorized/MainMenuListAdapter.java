/*
 * Builds the secondary list menu once, at construction, and registers no preference listener.
 * Three optional entries are controlled by "1"/"0" preference flags, and the gps entry appears
 * only when the Google location provider is unavailable. For example, with all flags "0" and
 * Google available, the list is just sync and about.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Objects;

import location.LocationProviderFactory;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class MainMenuListAdapter extends MainMenuBaseAdapter {
	public MainMenuListAdapter(Context context) {
		super(context);
	}

	@Override
	protected void loadItems() {
		items = new ArrayList();

		SharedPreferences prefs = App.getDefaultPreferences();

		// Each optional entry checks its own flag independently, so the first three entries keep
		// their relative order and any subset can appear.
		if (Objects.equals(prefs.getString("cardpay_enable", "0"), "1")) {
			items.add(new MenuItem("pay", context.getString(R.string.add_payment), R.drawable.card));
		}

		if (Objects.equals(prefs.getString("photo_enable", "0"), "1")) {
			items.add(new MenuItem("photo", context.getString(R.string.photoreport), R.drawable.camera));
		}

		if (Objects.equals(prefs.getString("promised_payments_active", "0"), "1")) {
			items.add(new MenuItem("promised_payment", context.getString(R.string.promised_payment), R.drawable.wxbanker));
		}

		items.add(new MenuItem("sync", context.getString(R.string.sync), R.drawable.sync));

		// The GPS status entry is offered only when the Google provider check fails.
		if (!LocationProviderFactory.isGoogleProviderAvailable(context)) {
			items.add(new MenuItem("gps", context.getString(R.string.gps_status), R.drawable.gps));
		}

		items.add(new MenuItem("about", context.getString(R.string.about), R.drawable.about));

		notifyDataSetChanged();
	}
}
