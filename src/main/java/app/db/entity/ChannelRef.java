/*
 * Channel reference by key, name, owner and host; the no-arg constructor leaves key, and so getId,
 * null.
 */
package app.db.entity;

public class ChannelRef implements Identifiable {
    public String key;
    public String channelName;
    public String owner;
    public String host;

    public ChannelRef() {}

    public static String makeKey(String name, String title) {
        return title+"|"+name;
    }

    @Override
    public String getId() {
        return key;
    }
}
