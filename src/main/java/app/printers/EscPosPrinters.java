package app.printers;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import i1.a_2;
import i1.b_2;

import java.util.HashMap;
import java.util.Map;

import app.util2.LocaleUtils;

/**
 * Builds printers whose code page is picked from the current app language.
 */
abstract class EscPosPrinters {
    // Charset and printer code page number by language code
    public static Map codePageByLanguage = new HashMap<String, a_2>() {
        {
            put("cs", new a_2("Windows-1250", 72));
            put("sq", new a_2("Windows-1250", 72));
            put("lt", new a_2("Windows-1250", 72));

            put("ru", new a_2("Windows-1251", 73));
            put("be", new a_2("Windows-1251", 73));
            put("uk", new a_2("Windows-1251", 73));

            put("de", new a_2("Windows-1252", 71));
            put("es", new a_2("Windows-1252", 71));
            put("fr", new a_2("Windows-1252", 71));
            put("sv", new a_2("Windows-1252", 71));
            put("it", new a_2("Windows-1252", 71));

            put("tr", new a_2("Windows-1254", 91));

            put("fa", new a_2("Windows-1256", 92));

            put("lv", new a_2("cp775", 95));

            put("az", new a_2("ISO-8859-6", 22));
        }
    };

    /**
     * Languages missing from codePageByLanguage use the constructor without a code page. All other
     * arguments are the same in both branches and in createPrinterForConnection.
     */
    public static b_2 createPrinterForDevice(l1.a_2 device) throws EscPosConnectionException {
        String lang = LocaleUtils.getCurrentLanguage();
        if (!codePageByLanguage.containsKey(lang)) {
            return new b_2(device.a(), 203, 48.0F, 32);
        }
        a_2 codePage = (a_2) codePageByLanguage.get(lang);
        b_2 printer = new b_2(device.a(), 203, 48.0F, 32, codePage);
        return printer;
    }

    /**
     * Same language lookup as createPrinterForDevice, for a connection built from a UsbManager and
     * a UsbDevice.
     */
    public static b_2 createPrinterForConnection(m1.a_2 connection) throws EscPosConnectionException {
        String lang = LocaleUtils.getCurrentLanguage();
        if (!codePageByLanguage.containsKey(lang)) {
            return new b_2(connection, 203, 48.0F, 32);
        }
        a_2 codePage = (a_2) codePageByLanguage.get(lang);
        b_2 printer = new b_2(connection, 203, 48.0F, 32, codePage);
        return printer;
    }
}
