/*
 * Creates a platform MessagingStyle whose user is the given Person; that constructor requires API
 * 28.
 */
package app.notify;

import android.app.Notification;
import android.app.Person;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class MessagingStyles {
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static Notification.MessagingStyle newMessagingStyle(Person operator) {
        return new Notification.MessagingStyle(operator);
    }
}
