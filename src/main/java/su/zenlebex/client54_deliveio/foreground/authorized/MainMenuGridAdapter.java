/*
 * Builds the main grid menu from two preference flags and adds live state on top: busy status,
 * unread ads and reserved orders counts, and an active taximeter icon. A preference listener
 * rebuilds the list when either flag changes. Each setter stores its value and calls
 * notifyDataSetChanged. getView then uses the key of each item to override the title, icon or
 * badge that the base class bound.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class MainMenuGridAdapter extends MainMenuBaseAdapter {

	public MainMenuGridAdapter(Context context) {
		super(context);
		registerPreferenceListener();
	}

	/**
	 * These are exactly the two keys that loadItems reads, so a change to either one rebuilds the
	 * menu.
	 */
	static private final List watchedSettingKeys = Arrays.asList("changestatus_enable", "cabinet_enabled");
	static List getWatchedSettingKeys() {
		return watchedSettingKeys;
	}

	/**
	 * These values live outside items and are applied only in getView. They are assigned after the
	 * base constructor has already run loadItems, which does not read them.
	 */
	private Integer reservedOrdersCount = 0;
	private Integer unreadAdsCount = 0;
	public boolean busy = false;

	// SharedPreferences хранит слушателей по слабым ссылкам, поэтому держим ссылку в поле.
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	/**
	 * Called from the constructor after super, so items already exists when the listener starts
	 * rebuilding it.
	 */
	private void registerPreferenceListener() {
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				LogUtils.logDebug("MainMenuGridAdapter", "Изменена настройка " + key);
				// A change to any other key is only logged.
				if (getWatchedSettingKeys().contains(key)) {
					loadItems();
				}
			}
		};

		App.getPreferences(context).registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	protected void loadItems() {
		// A fresh list replaces the old one on every call. With changestatus_enable "1" and
		// cabinet_enabled "0" the order is changestatus, regions, taxometr, reservorders,
		// messages, ads, statistic, advanced, settings, exit, which is 10 entries; without the
		// first flag there are 9.
		items = new ArrayList();

		SharedPreferences prefs = App.getDefaultPreferences();

		// Only the exact string "1" turns the entry on; a missing key falls back to "0".
		if (Objects.equals(prefs.getString("changestatus_enable", "0"), "1")) {
			items.add(new MainMenuBaseAdapter.MenuItem("changestatus", context.getString(R.string.status_busy), R.drawable.status_busy));
		}

		items.add(new MainMenuBaseAdapter.MenuItem("regions", context.getString(R.string.regions), R.drawable.regions));
		items.add(new MainMenuBaseAdapter.MenuItem("taxometr", context.getString(R.string.taxometr), R.drawable.taxometr));
		items.add(new MainMenuBaseAdapter.MenuItem("reservorders", context.getString(R.string.reservorders), R.drawable.calendar));
		items.add(new MainMenuBaseAdapter.MenuItem("messages", context.getString(R.string.messages), R.drawable.messages));
		items.add(new MainMenuBaseAdapter.MenuItem("ads", context.getString(R.string.open_ads), R.drawable.ads_quad));

		// cabinet and statistic share one slot, so exactly one of them appears.
		if (Objects.equals(prefs.getString("cabinet_enabled", "0"), "1")) {
			items.add(new MainMenuBaseAdapter.MenuItem("cabinet", context.getString(R.string.cabinet), R.drawable.cabinet));
		} else {
			items.add(new MainMenuBaseAdapter.MenuItem("statistic", context.getString(R.string.statistic), R.drawable.chronometer));
		}

		items.add(new MainMenuBaseAdapter.MenuItem("advanced", context.getString(R.string.advanced),R.drawable.info));
		items.add(new MainMenuBaseAdapter.MenuItem("settings", context.getString(R.string.settings), R.drawable.settings));
		items.add(new MainMenuBaseAdapter.MenuItem("exit", context.getString(R.string.exit), R.drawable.exit));

		notifyDataSetChanged();
	}

	public void setUnreadAdsCount(Integer count){
		LogUtils.logDebug("MainMenuGridAdapter", "Изменилось количество непрочитанных объявлений: " + count);
		unreadAdsCount = count;
		notifyDataSetChanged();
	}

	public void setBusy(boolean busy){
		this.busy = busy;
		notifyDataSetChanged();
	}

	public void setReservedOrdersCount(int count) {
		reservedOrdersCount = count;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = super.getView(position, convertView, parent);
		MenuItem item = (MenuItem) getItem(position);

		// The holder is the one the base getView stored or reused, so the views it holds were
		// already bound and the badge was hidden.
		ViewHolder holder = (ViewHolder) result.getTag();

		if (holder != null) {
			switch (item.key) {
				case "changestatus":
					// The entry offers the opposite of the current state: while busy it shows the
					// free title and icon.
					if (busy) {
						holder.titleView.setText(context.getString(R.string.status_free));
						holder.iconView.setImageResource(R.drawable.status_free);
					} else {
						holder.titleView.setText(context.getString(R.string.status_busy));
						holder.iconView.setImageResource(R.drawable.status_busy);
					}
					break;
				case "ads":
					// A zero count leaves the badge hidden as the base class left it.
					if (unreadAdsCount > 0) {
						LogUtils.logDebug("MainMenuGridAdapter", "Показываем значок с кол-во объявлений");
						// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
						holder.countView.setText(String.format(Locale.ENGLISH, "%d", unreadAdsCount));
						holder.countView.setVisibility(View.VISIBLE);
					}
					break;
				case "reservorders":
					if (reservedOrdersCount > 0) {
						LogUtils.logDebug("MainMenuGridAdapter", "Показываем значок с кол-во предварительных");
						holder.countView.setText(String.format(Locale.ENGLISH, "%d", reservedOrdersCount));
						holder.countView.setVisibility(View.VISIBLE);
					}
					break;
			}
		}

		return result;
	}

	/**
	 * Changes the existing item's iconRes in place. A later loadItems creates a new taxometr item
	 * with the inactive icon, so the active state does not survive a rebuild.
	 */
	public void setTaxometrActive(boolean active) {
		// items is a raw list, so this cast is unchecked; it relies on loadItems adding only
		// MenuItem objects.
		for (MainMenuBaseAdapter.MenuItem item: (List<MainMenuBaseAdapter.MenuItem>) items) {
			if (item.key.equals("taxometr")) {
				item.iconRes = active ? R.drawable.taxometr_active : R.drawable.taxometr;
				break;
			}
		}

		notifyDataSetChanged();
	}

}
