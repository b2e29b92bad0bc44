/*
 * Static helpers for the app: string resources looked up through the app context, ISO-8601 date
 * parsing and formatting, durations shown as colon-separated two-digit fields, blank checks,
 * literal split and join, and Handlebars template rendering. formatDuration converts to
 * milliseconds and calls formatDurationMillis, which collects its fields in a list and passes them
 * to join. The ISO formatter is one public static instance shared by all callers, and
 * formatIsoDate sets its time zone on every call.
 */
package app.util2;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.format.ISODateTimeFormat;

import currency.CurrencyFormat;
import su.zenlebex.client54_deliveio.App;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;
import com.github.jknack.handlebars.helper.ConditionalHelpers;

public abstract class AppUtils {

    /**
     * Captured once when the class loads, so later changes to the JVM default zone are not picked
     * up.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();
    /**
     * The 'Z' is a quoted literal, so the output carries no real offset; the clock time printed is
     * in the zone formatIsoDate sets.
     */
    public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);

    public static String getString(int msgId) {
        return App.getAppContext().getString(msgId);
    }

    public static Date parseIsoDate(String str) {
        if (str == null) {
            return null;
        }

        try {
            // Accepts a date with an optional time. toLocalDateTime drops the parsed offset, so
            // "2020-01-01T10:00+03:00" becomes 10:00 on the device's local clock rather than the
            // converted instant.
            return ISODateTimeFormat.dateOptionalTimeParser().withOffsetParsed().parseDateTime(str).toLocalDateTime().toDate();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static String formatIsoDate(Date date) {
        if (date == null) {
            return null;
        }
        else {
            DateFormat dateFormat = isoDateFormat;
            dateFormat.setTimeZone(AppUtils.defaultTimeZone);
            return dateFormat.format(date);
        }
    }

    public static boolean equalsNullSafe(String a, String b) {
        if (a == null || b == null) {
            // Returns true only when both are null; a single null gives false.
            return (a == null && b == null);
        }
        return a.equals(b);
    }

    public static String formatDuration(int durationSeconds,
                                        boolean showHours, boolean showMin, boolean showSec) {
        // Widening to long before the multiply keeps large second counts from overflowing int at
        // this step.
        return formatDurationMillis(durationSeconds * 1000L, showHours, showMin, showSec);
    }

    public static String formatDurationMillis(long durationMillis, boolean showHours, boolean showMin, boolean showSec) {
        List<String> list = new ArrayList<>();
        // Truncates to whole seconds, so 3725000 ms becomes 3725 s, which gives hours 1, minutes 2
        // and seconds 5; with all three flags on the result is "01:02:05".
        int duration = (int)(durationMillis / 1000);

        int sec;
        int min;
        int hours;
        sec = duration % 60;
        min = duration / 60 % 60;
        // Hours wrap at 24 and days are dropped, so 90000 s gives hours 1.
        hours = duration / 3600 % 24;

        if (showHours) {
            list.add(String.format(Locale.getDefault(), "%02d", Math.abs(hours)));
        }
        if (showMin) {
            list.add(String.format(Locale.getDefault(), "%02d", Math.abs(min)));
        }
        // With minutes shown, seconds print as the 0-59 field. Without minutes, the else branch
        // prints the whole duration in seconds, so 125 s with only showSec gives "125".
        if (showMin && showSec) {
            list.add(String.format(Locale.getDefault(), "%02d", Math.abs(sec)));
        }
        else if (!showMin && showSec) {
            list.add(String.format(Locale.getDefault(), "%02d", Math.abs(duration)));
        }
        // Each field is printed as an absolute value and the sign is added once in front, so -65 s
        // with minutes and seconds gives "-01:05".
        String sign = duration < 0 ? "-" : "";

        return sign + AppUtils.join(list, ":");
    }


    public static boolean isEmptyCharSequence(CharSequence content) {
        // Null becomes null, which isBlank counts as blank.
        return isBlank(content != null ? content.toString() : null);
    }

    public static boolean isBlank(String s) {
        // trim makes whitespace-only strings count as blank.
        return (s == null) || s.equals("") || s.trim().equals("");
    }

    public static String join(List<String> lst, String delim) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // The delimiter goes before every element except the first; an empty list gives "".
        for (String str : lst) {
            if (first) {
                first = false;
            }
            else {
                sb.append(delim);
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Splits on the delimiter taken literally, not as a regular expression.
     */
    public static String[] split(String s, String delimiter) {
        // String.split drops trailing empty pieces, so splitting "a,b," on "," gives two elements.
        return s.split(java.util.regex.Pattern.quote(delimiter));
    }

    public static String formatHms(int durationSeconds) {
        int sec = durationSeconds % 60;
        int min = durationSeconds / 60 % 60;
        // Unlike formatDurationMillis, hours do not wrap here: 90061 s gives "25:01:01".
        int hours = durationSeconds / 3600 ;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, min, sec);
    }

    public static String renderTemplate(String template, Map map) {
        // Looked up once per render and captured by the "$" helper below.
        CurrencyInfo currency = CurrencyFormat.getCurrency(App.getAppContext());
        Handlebars engine = new Handlebars();
        // "__" takes a string resource name as its argument and outputs that resource's text
        // unescaped, as in {{__ "title"}}.
        engine.registerHelper("__", new Helper<Object>() {
            @Override
            public Object apply(Object object, Options arg) {
                return resolveString((String)object, arg);
            }

            // Looks up a string resource by its name
            public Object resolveString(String key, Options arg) {
                // getIdentifier returns 0 when no string resource has that name.
                int id = App.getAppContext().getResources().getIdentifier(key, "string", App.getAppContext().getPackageName());
                String result = App.getAppContext().getString(id);
                return new Handlebars.SafeString(result);
            }

        });

        engine.registerHelper("eq", ConditionalHelpers.eq);
        engine.registerHelper("neq", ConditionalHelpers.neq);
        engine.registerHelper("gt", ConditionalHelpers.gt);
        engine.registerHelper("gte", ConditionalHelpers.gte);
        engine.registerHelper("lt", ConditionalHelpers.lt);
        engine.registerHelper("lte", ConditionalHelpers.lte);
        engine.registerHelper("and", ConditionalHelpers.and);
        engine.registerHelper("or", ConditionalHelpers.or);
        engine.registerHelper("not", ConditionalHelpers.not);

        engine.registerHelper("$", new Helper<Object>() {
            @Override
            public Object apply(Object object, Options arg1) {
                // Outputs the currency symbol unescaped and ignores any arguments.
                return new Handlebars.SafeString(currency.symbol);
            }
        });

        try {
            // The template is compiled again on every call; an IOException gives null.
            return engine.compile(template).apply(map);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String integerToString(Integer value)
    {
        // Null stays null instead of becoming the text "null".
        if (value != null) return value.toString(); else return null;
    }
}
