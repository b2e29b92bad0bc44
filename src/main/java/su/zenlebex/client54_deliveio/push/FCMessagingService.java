package su.zenlebex.client54_deliveio.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import d.a0;
import d.c0;
import d.d0;
import d.e_2;
import d.f;
import d.w;
import d.x;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.database.AppDatabase;
import su.zenlebex.client54_deliveio.notification.ChatNotifier;
import su.zenlebex.client54_deliveio.notification.MessageNotifier;
import su.zenlebex.client54_deliveio.notification.NotificationHandler;
import su.zenlebex.client54_deliveio.notification.ReservationNotifier;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMember;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.model.entity.ChatChannelRecord;
import su.zenlebex.client54_deliveio.model.entity.InboxMessage;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class FCMessagingService extends FirebaseMessagingService {
    /**
     * A single permit lets only one token upload run at a time. It is taken on entry to
     * sendPushToken and held until the response or failure callback finishes, so a second call
     * waits for the previous request.
     */
    private static final Semaphore pushSemaphore = new Semaphore(1);

    @Override
    public void onCreate() {
        super.onCreate();
        App.getPreferences();
    }

    @Override
    public void onNewToken(String token) {
        AppLog.debug("FCMessagingService", "Refreshed push token (onNewToken): " + token);
        // Each new token is fetched again and sent through the same path as every other refresh,
        // so it goes through the same queuing and duplicate check.
        FCMessagingService.refreshPushToken();
    }

    public static void refreshPushToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        try {
                            // getResult throws when the token task failed. That is caught here and
                            // only logged, so nothing is sent.
                            String phoneToken = task.getResult();
                            AppLog.debug("FCMessagingService", "Refreshed push token (sendRegistrationToServer): " + phoneToken);
                            FCMessagingService.sendPushToken(App.getContext(), phoneToken);
                        } catch (RuntimeExecutionException e) {
                            AppLog.error("FCMessagingService", e.toString());
                        }
                    });
        } catch (RuntimeExecutionException ignored) {
        }
    }

    public static void sendPushToken(Context context, String phoneToken) {
        try {
            // If the thread is interrupted while waiting, no permit was taken, so it returns
            // without releasing.
            FCMessagingService.pushSemaphore.acquire();
        } catch (InterruptedException ignored) {
            return;
        }

        AppLog.debug("FCMessagingService", "Run send push token");

        //Получение настроек
        SharedPreferences sp = App.getPreferences();

        //Установка адреса сервера
        ServerSettings.put("server", sp.getString("mainServer", ""));

        //Установка адреса
        String address = sp.getString("location_address", "");

        //Установка клиента
        String customer = sp.getString("mainServer", "") + ":" + sp.getString("mainPort", "");

        //Получение данных пользователя
        String userData = sp.getString("user", null);
        User user = null;

        if (!StringUtils.isEmpty(userData))
            user = new User(userData);

        //Получение версии приложения
        String appVersion;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package still sends a payload, with "no" as the version.
            appVersion = "no";
        }

        //Сборка POST
        JSONObject json = new JSONObject();
        try {
            json.put("app", "terminal");
            json.put("os", "android");
            json.put("app_version", appVersion);
            json.put("customer", customer);
            json.put("token", phoneToken);
            // The address is added only when it is not empty, and the IDs only when they are not
            // null. A key that is left out changes the string compared below.
            if(!StringUtils.isEmpty(address))
                json.put("address", address);
            if (user != null) {
                json.put("user", user.getLogin());

                if (user.getCityId() != null)
                    json.put("cityId", StringUtils.toInt(user.getCityId()));

                if (user.getServiceId() != null)
                    json.put("serviceId", StringUtils.toInt(user.getServiceId()));

                if (user.getQueueId() != null)
                    json.put("queueId", StringUtils.toInt(user.getQueueId()));
            }
        } catch (JSONException e) {
            FCMessagingService.pushSemaphore.release();
            AppLog.warn("FCMessagingService", "Do not send push token: json error\n" + e.getMessage());
            return;
        }

        String jsonString = json.toString();

        // The whole payload string is compared with the last one the server accepted. A change in
        // token, version, server, address or user triggers a new send, and an identical payload is
        // skipped.
        if (StringUtils.areEqual(jsonString, sp.getString("broadcastDataSent", null))) {
            FCMessagingService.pushSemaphore.release();
            AppLog.warn("FCMessagingService", "Do not send push token: equals data was sent");
            return;
        }

        w.a_2 formBuilder = new w.a_2();
        formBuilder.e(w.f_3);

        // Every JSON field becomes a form field with a string value, so numeric IDs are sent as
        // their text.
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String key = i.next();
            try {
                formBuilder.a(key, json.getString(key));
            } catch (JSONException e) {
                FCMessagingService.pushSemaphore.release();
                AppLog.error("FCMessagingService", "Do not send push token: json error\n" + e.getMessage());
                return;
            }
        }

        AppLog.debug("FCMessagingService", "Sending push token to push-relay.example");
        x okHttpClient = new x.b_2().a();
        a0.a_2 builder = new a0.a_2();
        builder.g("https://push-relay.example/devices/add");
        builder.e(formBuilder.d());

        okHttpClient.r(builder.a()).m(new f() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void a(e_2 call, c0 _response) {
                // The JSON response looks like this:
                // { "status": "ok" }

                if (!_response.x()) {
                    FCMessagingService.pushSemaphore.release();
                    AppLog.debug("FCMessagingService", "Push token not sent: " + _response.toString());
                    return;
                }

                String status;

                try {
                    d0 body = _response.h();
                    if (body == null)
                        return;
                    JSONObject rootObj = new JSONObject(body.t());
                    status = rootObj.getString("status");
                } catch (Exception e) {
                    FCMessagingService.pushSemaphore.release();
                    AppLog.debug("FCMessagingService", "Push token not sent: invalid server response");
                    return;
                }

                // The payload is recorded only on status "ok". Any other status leaves
                // "fcm_needSend" and the old payload in place, so the next call sends again.
                if(status.equals("ok")) {
                    SharedPreferences.Editor spe = App.getPreferences().edit();
                    spe.remove("fcm_needSend");
                    spe.putString("broadcastDataSent", jsonString);
                    // commit writes before the permit is released below, so a waiting call
                    // compares against the new payload.
                    spe.commit();

                    AppLog.debug("FCMessagingService", "Push token sent");
                }
                else
                    AppLog.debug("FCMessagingService", "Push token not sent: incorrect status " + status);

                FCMessagingService.pushSemaphore.release();
            }

            @Override
            public void b(e_2 call, IOException e) {
                FCMessagingService.pushSemaphore.release();
                AppLog.debug("FCMessagingService", "Fail to send push token to server: " + e.toString());
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.debug("FCMessagingService", "From: " + remoteMessage.getFrom());

        String mType = null;
        // A message with no data, or data without "type", goes to the generic handler, the same as
        // an unknown type.
        if (remoteMessage.getData().size() != 0)
            mType = remoteMessage.getData().get("type");

        if (mType == null) {
            NotificationHandler.handle(this, remoteMessage);
        } else {
            Map<String, String> data = remoteMessage.getData();
            AppLog.debug("FCMessagingService", "Message data payload: " + data);
            AppDatabase database = AppDatabase.getInstance(this.getApplicationContext());

            switch (mType) {
                case "1": { //Новое сообщение
                    // "id" must be present and an integer. A stored message with the same id is
                    // overwritten: its title is replaced, its text is cleared and its remote id is
                    // updated.
                    Integer msgId = Integer.valueOf(Objects.requireNonNull(data.get("id")));
                    InboxMessage mMessage = database.messageDao.findById(msgId);

                    if (mMessage == null) {
                        mMessage = new InboxMessage();
                        mMessage.id = msgId;
                    }

                    mMessage.title = data.get("title");
                    mMessage.text = null;
                    mMessage.remoteId = remoteMessage.getMessageId();

                    database.messageDao.save(mMessage);
                    MessageNotifier.show(this.getApplicationContext(), mMessage);

                    break;
                }
                case "2": { //Новое сообщение в чат
                    ChatChannel chatChannel = new ChatChannel(data.get("channel"));
                    ChatMember chatSender = new ChatMember(data.get("sender"));

                    ChatMessage m = new ChatMessage(data.get("message"));
                    m.setChannelId(chatChannel.getId());
                    m.setSender(chatSender);

                    // If a stored message with this id exists and is the same as the pushed one,
                    // the method returns without saving or notifying. A repeated push therefore
                    // raises no second notification.
                    ChatMessage b = new ChatMessage(database.chatMessageDao.findById(m.getId()));
                    //Если существует сообщение с таким id и оно не пустое
                    if(b.data != null) {
                        //Если новое сообщение совпадает со старым
                        if (b.isSameAs(m))
                            return;
                    }

                    database.chatMessageDao.save(m.getId(), m);

                    // A locally stored channel record replaces the pushed channel, so the unread
                    // count and the order id come from local data.
                    ChatChannelRecord r = database.chatChannelDao.findById(chatChannel.getId());
                    if(r != null)
                        chatChannel = new ChatChannel(r);

                    //Запрашивает БД на наличие сообщений в канале
                    int unreadsCount = database.chatMessageDao.countUnread(chatChannel);
                    //Находит заказ, указанный в канале
                    Order order = database.orderDao.findById(Integer.parseInt(chatChannel.getOrderId()));
                    String orderString = null;

                    //Если заказ существует и у него есть данные для отображения
                    if(order != null && order.getDetails() != null)
                        orderString = order.getDetails().getTitle(this);

                    ChatNotifier.show(this.getApplicationContext(), chatChannel, unreadsCount, orderString);

                    break;
                }
                case "3": //Обновление резервационного заказа
                    try {
                        // "order" must be a JSON object with an integer "id" and
                        // "time.reservation_human". If it is missing or malformed, no notification
                        // is shown, and the full data map plus the exception are recorded in
                        // Crashlytics.
                        Integer id = new JSONObject(Objects.requireNonNull(data.get("order"))).getInt("id");
                        String text = new JSONObject(data.get("order")).getJSONObject("time").getString("reservation_human");

                        ReservationNotifier.show(this.getApplicationContext(), id, text);
                    } catch (NullPointerException | JSONException e) {
                        FirebaseCrashlytics.getInstance().setCustomKey("notification.data", data.toString());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                default:
                    NotificationHandler.handle(this, remoteMessage);
                    break;
            }
        }
    }
}
