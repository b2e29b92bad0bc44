/*
 * Resolves colors and dimensions from the app theme picked by the stored "theme" preference:
 * "light" and "contrast" map to their own styles, and any other value, including the "dark"
 * default, maps to SkatTheme_Default. Attribute lookups read that style resource rather than the
 * context's current theme, so they follow the preference even for a context themed another way;
 * resolveAttrData is the exception and reads the context's theme. Dimensions are rounded and can
 * be divided by scaledDensity, and colors can be rendered as #RRGGBB text.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public abstract class ThemeUtils {
    public static int resolveAttrData(Context context, int resId) {
        TypedValue tv = new TypedValue();
        // resolveRefs true follows attribute references to the final value, and data then holds a
        // color or other raw int, depending on the attribute's type.
        context.getTheme().resolveAttribute(resId, tv, true);
        return tv.data;
    }

    public static int getThemeColor(Context context, int colorId) {
        return getThemeColorWithFallback(context, colorId, false);
    }

    public static int getThemeColorWithFallback(Context context, int colorId, boolean useFallback) {
        // colorId is an attribute id, such as android.R.attr.textColor, looked up in the chosen
        // style.
        int[] textSizeAttr = new int[]{colorId};
        TypedArray array = context.obtainStyledAttributes(getThemeStyle(context), textSizeAttr);
        // A missing attribute reads as 0, the same value as fully transparent black, so a real
        // transparent color also triggers the fallback.
        int color = array.getColor(0, 0);
        array.recycle();
        if (useFallback && color == 0) {
            // Second lookup in the default style, for when the chosen style lacks the color.
            array = context.obtainStyledAttributes(R.style.SkatTheme_Default, textSizeAttr);
            color = array.getColor(0, 0);
            array.recycle();
        }
        return color;
    }

    public static String getDimensionPxString(Context context, int dimenId) {
        // The value is divided by scaledDensity before "px" is added: a 48-pixel dimension at
        // scaledDensity 3 gives "16px".
        return getRoundedDimension(context, dimenId, true) + "px";
    }
    public static int getDimensionPx(Context context, int dimenId) {
        return getRoundedDimension(context, dimenId, false);
    }
    public static int getRoundedDimension(Context context, int dimenId, boolean convertToDp) {
        // Math.round rounds halves up, so 10.5 becomes 11.
        return Math.round(getDimension(context, dimenId, convertToDp));
    }

    /**
     * Returns the hex color formatted as #RRGGBB.
     *
     * @param colorId eg {@link android.R.attr#textColor}.
     * @return the color formatted as #RRGGBB.
     */
    public static String getHexColor(int colorId) {
        return formatHexColor(App.getAppContext(), colorId);
    }
    /**
     * Formats a color obtained with {@link ThemeUtils#getThemeColor}.
     *
     * @param context the context used to resolve the theme.
     * @param colorId eg {@link android.R.attr#textColor}.
     * @return the color formatted as #RRGGBB.
     */
    public static String formatHexColor(Context context, int colorId) {
        int color = getThemeColor(context, colorId);

        // Masking with 0xFFFFFF drops the alpha byte so exactly six hex digits print: 0x80FF8800
        // gives #FF8800.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static float getDimension(Context context, int dimenId, boolean convertToDp) {
        int[] textSizeAttr = new int[]{dimenId};
        TypedArray array = context.obtainStyledAttributes(getThemeStyle(context), textSizeAttr);
        float retval = array.getDimension(0, 0);
        if(convertToDp) {
            // scaledDensity includes the user's font scale, so the result follows the font size
            // setting.
            retval /= context.getResources().getDisplayMetrics().scaledDensity;
        }
        array.recycle();
        return retval;
    }

    public static Resources.Theme getCurrentTheme() {
        // Unlike getThemeStyle, this reads App.getDefaultPreferences instead of
        // App.getPreferences(context), and builds the theme on the application's resources.
        String themeName = App.getDefaultPreferences().getString("theme", "dark");
        int themeId = R.style.SkatTheme_Default;
        // Unknown names and "dark" keep the default style.
        if (themeName != null) {
            switch (themeName) {
                case "light":
                    themeId = R.style.SkatTheme_Light;
                    break;
                case "contrast":
                    themeId = R.style.SkatTheme_Contrast;
                    break;
            }
        }
        return createTheme(themeId);
    }
    public static Resources.Theme createTheme(int themeId) {
        Resources resources = App.getAppContext().getResources();
        Resources.Theme theme = resources.newTheme();
        // force true lets this style override any values already in the new theme.
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getThemeStyle(Context context) {
        // Any failure while reading preferences also falls back to the default style.
        try {
            SharedPreferences prefs = App.getPreferences(context);
            if (prefs != null) {
                String theme = prefs.getString("theme", "dark");
                if (theme == null) {
                    return R.style.SkatTheme_Default;
                }
                int returned = R.style.SkatTheme_Default;
                switch (theme) {
                    case "light":
                        returned = R.style.SkatTheme_Light;
                        break;
                    case "contrast":
                        returned = R.style.SkatTheme_Contrast;
                        break;
                }

                return returned;
            }
        } catch (Exception ignored) {}

        return R.style.SkatTheme_Default;
    }

    public static int getThemeName(Resources.Theme theme) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.themeName, typedValue, true);
        // Gives the resource id that the theme's themeName attribute points to, or 0 when it holds
        // no reference.
        return typedValue.resourceId;
    }
}
