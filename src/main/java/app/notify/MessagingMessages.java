/*
 * Creates a platform MessagingStyle message from text, timestamp and sender Person, a constructor
 * available only from API 28.
 */
package app.notify;

import android.app.Notification;
import android.app.Person;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class MessagingMessages {
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static Notification.MessagingStyle.Message newMessage(CharSequence msg, long time, Person sender) {
        return new Notification.MessagingStyle.Message(msg, time, sender);
    }
}
