package app.navigator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Place;

/**
 * Hands a route to the navigation app the driver has: a geo: link to the place, by its coordinates
 * or, without them, by its address. The navigator starts from its own position; the given start
 * is only used when the place has neither.
 */
public abstract class NavigatorUtils {
    public static void navigateTo(Activity activity, Location from, Place to) {
        if (to == null) {
            return;
        }
        Uri uri;
        if (to.hasCoordinates()) {
            uri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f",
                    to.getLatitude(), to.getLongitude(), to.getLatitude(), to.getLongitude()));
        } else if (!to.formatAddress(activity).isEmpty()) {
            uri = Uri.parse("geo:0,0?q=" + Uri.encode(to.formatAddress(activity)));
        } else if (from != null) {
            uri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", from.getLatitude(), from.getLongitude()));
        } else {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.navigator_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
