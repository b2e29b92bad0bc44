/*
 * Chooses and applies the app language. getSupportedLanguage picks a start language from a
 * branding resource, then the device language if R.array.locales lists it, then English.
 * applyLanguage and applyLocale remember the device locale once, make the app locale the JVM
 * default and push it into the given context's resource configuration. The static fields are
 * shared across the process, so getCurrentLocale reflects the last applyLocale call.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client54_deliveio.R;

public abstract class LocaleUtils {
    private static Locale defaultLocale;
    private static Locale appLocale;
    private static String fallbackLanguage = "en";
    private static String brandingLanguage = null;

    /**
     * Only a supported value is cached; a missing resource or an unsupported value returns null
     * and is looked up again on the next call.
     */
    public static String getBrandingLanguage(Context context) {
        if (brandingLanguage != null)
            return brandingLanguage;

        int id = context.getResources().getIdentifier("branding_default_lang", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        brandingLanguage = context.getString(id);
        List<String> supported = Arrays.asList(context.getResources()
                .getStringArray(R.array.locales));
        if (!supported.contains(brandingLanguage)) {
            brandingLanguage = null;
            return null;
        }
        return brandingLanguage;
    }

    public static String getSupportedLanguage(Context context) {
        List<String> supported = Arrays.asList(context.getResources()
                .getStringArray(R.array.locales));
        String defaultLang = getBrandingLanguage(context);
        // A branding value of "None" counts as no branding language.
        if (defaultLang != null && !defaultLang.equals("None"))
            return defaultLang;
        Locale current = Locale.getDefault();
        // Only the language part is compared: a device locale de_AT gives "de" if "de" is listed,
        // otherwise "en".
        if (supported.contains(current.getLanguage())) {
            return current.getLanguage();
        }
        return fallbackLanguage;
    }

    public static String getCurrentLanguage() {
        return getCurrentLocale().getLanguage();
    }

    public static Locale getCurrentLocale() {
        if (appLocale != null)
            return appLocale;
        return Locale.getDefault();
    }

    public static Locale localeFor(String language) {
        // null or "system" returns the device locale saved by the first applyLocale call, or the
        // current default if none was saved yet.
        if (language == null || language.equals("system")) {
            return defaultLocale != null ? defaultLocale : Locale.getDefault();
        }
        return new Locale(language);
    }

    public static void applyLanguage(Context context, String language) {
        applyLocale(context, localeFor(language));
    }

    public static void applyLocale(Context context, Locale locale) {
        // Captured only on the first call, before setDefault changes it, so localeFor can later
        // return to the device locale.
        if (defaultLocale == null) {
            defaultLocale = Locale.getDefault();
        }
        appLocale = locale;
        // Locales are compared by display name, so one with the same name as the current default
        // is not set again.
        if (!Locale.getDefault().getDisplayName().equals(appLocale.getDisplayName()))
            Locale.setDefault(appLocale);
        updateResourcesLocale(context);
    }

    public static void updateResourcesLocale(Context context) {
        if (appLocale != null) {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            // Changes the configuration only when the locale differs, and sets layout direction
            // too so right-to-left languages mirror the layout.
            if (!config.locale.getDisplayName().equals(appLocale.getDisplayName())) {
                config.locale = appLocale;
                config.setLayoutDirection(appLocale);
                resources.updateConfiguration(config, dm);
            }
        }
    }
}
