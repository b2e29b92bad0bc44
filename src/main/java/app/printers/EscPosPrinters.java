/*
 * Builds ESC/POS printer objects for Bluetooth and USB links and picks the text encoding from the
 * app's current language. Both factory methods look up LocaleUtils.getCurrentLanguage() in
 * codePageByLanguage. A hit passes that charset and code page to the printer; a miss uses the
 * constructor without an encoding. Both methods use the same print geometry.
 */
package app.printers;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;

import java.util.HashMap;
import java.util.Map;

import app.util2.LocaleUtils;

/**
 * Declared abstract so it cannot be instantiated; every member is static.
 */
abstract class EscPosPrinters {
    // Charset and printer code page number by language code
    public static Map codePageByLanguage = new HashMap<String, EscPosCharsetEncoding>() {
        {
            put("cs", new EscPosCharsetEncoding("Windows-1250", 72));
            put("sq", new EscPosCharsetEncoding("Windows-1250", 72));
            put("lt", new EscPosCharsetEncoding("Windows-1250", 72));

            put("ru", new EscPosCharsetEncoding("Windows-1251", 73));
            put("be", new EscPosCharsetEncoding("Windows-1251", 73));
            put("uk", new EscPosCharsetEncoding("Windows-1251", 73));

            put("de", new EscPosCharsetEncoding("Windows-1252", 71));
            put("es", new EscPosCharsetEncoding("Windows-1252", 71));
            put("fr", new EscPosCharsetEncoding("Windows-1252", 71));
            put("sv", new EscPosCharsetEncoding("Windows-1252", 71));
            put("it", new EscPosCharsetEncoding("Windows-1252", 71));

            put("tr", new EscPosCharsetEncoding("Windows-1254", 91));

            put("fa", new EscPosCharsetEncoding("Windows-1256", 92));

            put("lv", new EscPosCharsetEncoding("cp775", 95));

            put("az", new EscPosCharsetEncoding("ISO-8859-6", 22));
        }
    };

    /**
     * device.connect() opens the Bluetooth link before the printer is built and throws
     * EscPosConnectionException on failure. The arguments 203, 48.0F and 32 are the library's dpi,
     * printable width in millimetres and characters per line. Example: "ru" gives Windows-1251
     * with code page 73, while a language missing from the map gets no encoding.
     */
    public static EscPosPrinter createPrinterForDevice(BluetoothConnection device) throws EscPosConnectionException {
        String lang = LocaleUtils.getCurrentLanguage();
        if (!codePageByLanguage.containsKey(lang)) {
            return new EscPosPrinter(device.connect(), 203, 48.0F, 32);
        }
        EscPosCharsetEncoding codePage = (EscPosCharsetEncoding) codePageByLanguage.get(lang);
        EscPosPrinter printer = new EscPosPrinter(device.connect(), 203, 48.0F, 32, codePage);
        return printer;
    }

    /**
     * Unlike the Bluetooth variant, this passes the connection as given, without calling connect.
     */
    public static EscPosPrinter createPrinterForConnection(UsbConnection connection) throws EscPosConnectionException {
        String lang = LocaleUtils.getCurrentLanguage();
        if (!codePageByLanguage.containsKey(lang)) {
            return new EscPosPrinter(connection, 203, 48.0F, 32);
        }
        EscPosCharsetEncoding codePage = (EscPosCharsetEncoding) codePageByLanguage.get(lang);
        EscPosPrinter printer = new EscPosPrinter(connection, 203, 48.0F, 32, codePage);
        return printer;
    }
}
