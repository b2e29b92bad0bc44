/*
 * Stored chat message whose getId returns messageId alone, not the composite key below.
 */
package app.db.entity;

public class ChatEntity implements Identifiable {
    public String messageId;
    public String channelId;

    public String text;
    public String author;
    public Long timestamp;

    public ChannelRef channelRef;

    public int priority;

    public ChatEntity() {}

    /**
     * Joins channel and message ids with a pipe, with null turned into empty text: (null, "7")
     * gives "|7", (null, null) gives "|".
     */
    public static String makeKey(String channelId, String messageId) {
        return (channelId != null ? channelId : "")+"|"+(messageId != null ? messageId : "");
    }

    @Override
    public String getId() {
        return messageId;
    }
}
