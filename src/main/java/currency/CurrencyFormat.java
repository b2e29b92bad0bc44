/*
 * Formats amounts as display text, optionally followed by the symbol of the currency chosen in the
 * app's default preferences. Strings and BigDecimals are parsed to double in parseAndFormat and
 * then handed to formatDouble, which appends the symbol from getCurrency. All of them share the
 * read-only CURRENCIES table, which is filled once when the class loads.
 */
package currency;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util2.CurrencyInfo;

import su.zenlebex.client54_deliveio.App;

public abstract class CurrencyFormat {

    /**
     * Maps a lowercase code, matching the first constructor argument, to its CurrencyInfo. Lookups
     * are case-sensitive, so "EUR" finds nothing.
     */
    private static final Map CURRENCIES;

    static {
        Map tmp = new HashMap();
        tmp.put("eur", new CurrencyInfo("eur", "EUR",  "\u20ac", "%.2f"));           //EUR - EURO
        tmp.put("usd", new CurrencyInfo("usd", "USD",  "$", "%.2f"));               //USD - доллар США
        tmp.put("rur", new CurrencyInfo("rur", "руб.", "\u20BD", "%.0f"));           //руб. - рубль
        tmp.put("kzt", new CurrencyInfo("kzt", "тг.",  "\u20B8", "%.0f"));            //тг. - Казахстанский тенге
        tmp.put("azn", new CurrencyInfo("azn", "azn",  "\u20BC", "%.2f"));            //Манат  Азербайджан - Манат ман. AZN
        tmp.put("amd", new CurrencyInfo("amd", "AMD",  "\u058F", "%.2f"));          //AMD - Драм
        tmp.put("tjs", new CurrencyInfo("tjs", "сом.", "\u0441.", "%.2f"));              //Таджикистан сом
        tmp.put("byn", new CurrencyInfo("byn", "руб.", "\u0440.", "%.2f"));                   //Белорусский рубль, BYN   (ISO 4217,)
        tmp.put("irr", new CurrencyInfo("irr", "IRR",  "\uFDFC", "%.2f"));          //IRR - Риал
        tmp.put("czk", new CurrencyInfo("czk", "Kč",   "Kč", "%.2f"));              //CZK - Крона
        tmp.put("gel", new CurrencyInfo("gel", "ლარი",  "\u20BE", "%.2f"));            //GEL - Грузинский лари
        tmp.put("kgs", new CurrencyInfo("kgs", "сом",  "с", "%.2f"));                //Киргизский сом  KGS
        tmp.put("uah", new CurrencyInfo("uah", "грн",  "\u20B4", "%.2f"));           //грн. - Украинская гривна
        tmp.put("uzs", new CurrencyInfo("uzs", "сўм", "сўм", "%.2f"));              //Узбекский сум
        tmp.put("inr", new CurrencyInfo("inr", "Rs.",  "\u20B9", "%.2f"));           //Индийская рупия
        tmp.put("sek", new CurrencyInfo("sek", "kr",   "kr", "%.2f"));              //Шведская крона
        tmp.put("chf", new CurrencyInfo("chf", "CHF",  "CHF", "%.2f"));              //Швейцарские франки
        tmp.put("bob", new CurrencyInfo("bob", "BOB",  "Bs", "%.2f"));               //Боливийские боливиано
        tmp.put("dkk", new CurrencyInfo("dkk", "kr",   "kr", "%.2f"));               //Датские кроны	 DKK
        tmp.put("xof", new CurrencyInfo("xof", "BCEAO","\u20A3", "%.2f"));         //Валюта стран ВЭАС FCFA (CFA)
        tmp.put("xaf", new CurrencyInfo("xaf", "BEAC", "\u20A3", "%.2f"));         //Валюта стран ЦЭМАК FCFA (CFA)
        tmp.put("ghs", new CurrencyInfo("ghs", "Cedi", "GH₵", "%.2f"));            //Ганские седи 	GHS
        tmp.put("ngn", new CurrencyInfo("ngn", "Naira","\u20A6", "%.2f"));         //Найра Нигерии	NGN
        tmp.put("all", new CurrencyInfo("all", "Lek",  "L", "%.2f"));                //Албанский лек	ALL
        tmp.put("tmt", new CurrencyInfo("tmt", "TMT",  "m", "%.2f"));                //Туркменские маната	TMT
        tmp.put("try", new CurrencyInfo("try", "TRY",  "\u20BA", "%.2f"));               //Турколира   TRY
        tmp.put("pln", new CurrencyInfo("pln", "PLN",  "zł", "%.2f"));              //Злоты       PLN
        tmp.put("aud", new CurrencyInfo("aud", "AUD",  "A$", "%.2f"));              //Австралийский доллар AUD

        // The wrapper makes later put calls throw, so the table stays as built here for every
        // caller.
        CURRENCIES = Collections.unmodifiableMap(tmp);
    }

    public static String formatDouble (Context context, double d, final boolean includeCurrency) {
        // The cast drops the fraction. For values beyond the long range it clamps, and NaN becomes
        // 0, so the equality test below fails and those values take the "%.2f" branch.
        final long l = (long) d;
        StringBuilder sb = new StringBuilder();
        // Whole values print with no decimals and others with two, in the default locale. For
        // example, 5.0 gives "5" and 5.256 gives "5.26", with the locale's decimal separator.
        if (d == l)
            sb.append(String.format(Locale.getDefault(), "%d", l));
        else
            sb.append(String.format(Locale.getDefault(), "%.2f", d));
        if (!includeCurrency)
            return sb.toString();
        // The symbol follows the number after a space, as in "5 ₽" under the "rur" default.
        return String.format(Locale.getDefault(), "%s %s", sb, getCurrency(context).symbol);
    }

    public static String formatString (Context context, String str) {
        return parseAndFormat(context, str, true);
    }

    /**
     * A null str makes Double.parseDouble throw NullPointerException, which the
     * NumberFormatException handler does not catch.
     */
    public static String parseAndFormat (Context context, String str, final boolean includeCurrency) {
        Double d;
        try {
            d = Double.parseDouble(str);
            return formatDouble(context, d, includeCurrency);
        } catch (final NumberFormatException ex) {
            if (!includeCurrency)
                return str;
            return String.format(Locale.getDefault(), "%s %s", str, getCurrency(context).symbol);
        }
    }

    public static String formatBigDecimal(Context context, BigDecimal bigDecimal, final boolean includeCurrency){
        // Null counts as zero, so it prints "0". toString may use exponent form, such as "1E+3",
        // which parseDouble still reads as 1000, giving "1000".
        String s = bigDecimal != null ? bigDecimal.toString() : "0";
        return parseAndFormat(context, s, includeCurrency);
    }

    public static CurrencyInfo getCurrency (Context context) {
        SharedPreferences prefs = App.getDefaultPreferences();
        // A missing preference and a code absent from CURRENCIES both end at the "rur" entry. That
        // entry always exists, so the result is never null.
        CurrencyInfo currency = (CurrencyInfo) CURRENCIES.get(prefs.getString("currency", "rur"));
        if (currency == null)
            currency = (CurrencyInfo) CURRENCIES.get("rur");
        return currency;
    }

}
