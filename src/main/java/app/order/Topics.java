/*
 * Lists eight topic names in one shared public array, two of them prefixed IMPORTANT.
 */
package app.order;

public abstract class Topics {
    public static final String[] TOPICS = new String[] {
            "CHAT_ORDER",
            "NOTICE",
            "ON_THE_RUN",
            "PRE_ORDER",
            "POWER_SAVE",
            "ORDERS",
            "IMPORTANT.NOTICE",
            "IMPORTANT.ORDERS",
    };
}
