/*
 * Holds app-wide preference defaults and reads boolean settings from SharedPreferences the same
 * way as the flag reader. The default comes from the map, booleanKeys are tried as stored
 * booleans, and anything else is compared with the string "1".
 */
package settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client54_deliveio.R;

public abstract class PreferenceDefaults {
	
	public static Map defaults;
	
	/**
	 * The key's default must be a Boolean or absent, since the cast would fail on the resource ids
	 * below; an absent default counts as false.
	 */
	public static boolean getBoolean( SharedPreferences pref, String key ) {
		Map defaults = getDefaults();
		
		Boolean isDefaultTrue = ((Boolean) defaults.get( key ));
		boolean isTrue = isDefaultTrue != null ? isDefaultTrue.booleanValue() : false;
		
		return readBoolean( pref, key, isTrue );
	}

	public static boolean readBoolean( SharedPreferences pref, String key, boolean def ) {
		// For example, keepKeyguardOff with nothing stored yields its default true, while a key
		// outside this list stored as "true" yields false, because only "1" matches.
		if ( booleanKeys().contains( key ) ) {
			try {
				return pref.getBoolean( key, def );
			} catch ( ClassCastException e ) {}
		}
		
		// check string value
		return "1".equals( pref.getString( key, def ? "1" : "0" ) );
	}

	public static List booleanKeys() {
		return new ArrayList() {{
			add( "keepKeyguardOff" );
			add( "speechIncomingOrder" );
			add( "showOrderMapByDefault" );
		}};
	}

	public static Map getDefaults() {
		if ( defaults != null ) {
			return defaults;
		}
		
		// Built once on the first call and cached in the public field; the sound entries map keys
		// to raw resource ids, and several keys share one sound.
		return defaults = new HashMap() {{
			put( "locale", "system" );
			put( "keepKeyguardOff", true);
			put( "speechIncomingOrder", true );
			put( "showOrderMapByDefault", false );
			put( "orderSound", R.raw.notify_incoming_order );

			// order status change
			put( "sound:order:next", R.raw.notify_next_order );
			put( "sound:order:confirmed", R.raw.notify_order_confirm );
			put( "sound:order:changed", R.raw.notify_order_changed );
			put( "sound:order:canceled", R.raw.notify_order_canceled );

			// other orders
			put( "foSound", R.raw.notify_new_free_order );
			put( "roSound", R.raw.notify_new_preorder );

			put( "newRoSound", R.raw.notify_preorder_assigned );
			put( "sound:preorder:confirm", R.raw.notify_preorder_confirm );
			put( "sound:alert", R.raw.notify_alert );
			put( "sound:order:message", R.raw.notify_message );

			// taximeter sounds
			put( "sound:taximeter:start_ask", R.raw.notify_start_taximeter );
			put( "disconnectSound", R.raw.notify_disconnect );
			put( "sound:taximeter:paused", R.raw.notify_pauseloop );

			// extras checkout
			put( "sound:extras:checkout", R.raw.notify_extras_add );
			
			// system notification channels
			put( "sound:channel:incoming_order", R.raw.notify_order_confirm );
			put( "sound:channel:articles", R.raw.notify_message );
			put( "sound:channel:chat:order", R.raw.notify_chat_message );
			put( "sound:channel:push", R.raw.notify_message );
			put( "sound:channel:preorder", R.raw.notify_new_preorder );
			put( "sound:channel:power_save", R.raw.notify_message );
		}};
	}
}
