/*
 * Reads confirmation flags from SharedPreferences, taking each default from a lazily made map and
 * accepting either a stored boolean or a "1"/"0" string.
 */
package settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConfirmFlags {
	
	public static Map defaults;

	public static boolean getBoolean( SharedPreferences pref, String key ) {
		Map defaults = getDefaults();
		Boolean isDefaultTrue = ((Boolean) defaults.get( key ));
		boolean isTrue = isDefaultTrue != null ? isDefaultTrue.booleanValue() : false;
		
		return readBoolean( pref, key, isTrue );
	}

	public static boolean readBoolean( SharedPreferences pref, String key, boolean def ) {
		// Listed keys are read as booleans first; a ClassCastException means a string was stored,
		// so it falls through to the string check, where only "1" counts as true.
		if ( flagKeys().contains( key ) ) {
			try {
				return pref.getBoolean( key, def );
			} catch ( ClassCastException e ) {}
		}
		
		// check string value
		return "1".equals( pref.getString( key, def ? "1" : "0" ) );
	}

	public static List flagKeys() {
		return new ArrayList() {{
			add( "cfrmStartStop" );
			add( "cfrmTime" );
			add( "cfrmOnplace" );
			add( "cfrmReject" );
			add( "reserv_dontsend" );
			add( "order_sendregtime" );
		}};
	}

	public static Map getDefaults() {
		if ( defaults != null ) {
			return defaults;
		}
		
		// Starts empty, so getBoolean defaults to false unless entries are put into this map.
		return defaults = new HashMap();
	}
}
