/*
 * Base for senders: subclasses implement sendWithRecipients, and send calls it with a null
 * recipient list.
 */
package app.util2;

import java.util.List;

public abstract class MessageSender {

    public abstract void sendWithRecipients(String recipient, String message, List<String> recipients);

    public void send(String recipient, String message) {
        sendWithRecipients(recipient, message, null);
    }
}
