package sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferenceUtils {
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
