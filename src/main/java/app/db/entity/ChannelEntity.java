/*
 * Channel record whose id is a composite key built from title and name; the no-arg constructor
 * leaves key null.
 */
package app.db.entity;

public class ChannelEntity implements Identifiable {
    public String key;
    public String channelName;
    public String channelTitle;
    public ChannelRef channel;
    public boolean archived;

    public ChannelEntity() {}

    public ChannelEntity(String name, String title) {
        this.channelName = name;
        this.channelTitle = title;
        key = makeKey(name,title);
    }

    /**
     * Key is title, a pipe, then name: title "Ops" and name "general" give "Ops|general"; a null
     * part becomes the text "null".
     */
    public static String makeKey(String name, String title) {
        return title+"|"+name;
    }

    @Override
    public String getId() {
        return key;
    }
}
