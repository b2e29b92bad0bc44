package app.util2;

/**
 * A currency as CurrencyFormat lists it: its code, name, symbol and amount format.
 */
public class CurrencyInfo {
    public final String code;
    public final String name;
    public final String symbol;
    public final String format;

    public CurrencyInfo(String code, String name, String symbol, String format) {
        this.code = code;
        this.name = name;
        this.symbol = symbol;
        this.format = format;
    }
}
