package topics;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push topic subscriptions of the driver's city, service and queue. The topic is named
 * kind + "_" + id, e.g. "city_12".
 */
public abstract class PushTopics {

    public static void subscribe(String kind, String id) {
        FirebaseMessaging.getInstance().subscribeToTopic(kind + "_" + id);
    }

    public static void unsubscribe(String kind, String id) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(kind + "_" + id);
    }
}
