/*
 * Handles Firebase Cloud Messaging for the app in two ways. When the token changes, it fetches the
 * current token and, on a background thread, posts it to a relay endpoint as a multipart form
 * together with app version, server, address and user details. Incoming messages are routed by
 * their "type" data field into an article, chat or reservation notification, or a generic push. A
 * static one-permit semaphore allows only one token send at a time, and it is held until the HTTP
 * callback finishes. After a reply with status "ok", the sent JSON is stored under
 * "broadcastDataSent" so that an identical later payload is skipped.
 */
package su.zenlebex.client54_deliveio.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.entity.ChannelEntity;
import app.db.entity.ChatEntity;
import app.db.entity.Contact;
import app.notify.ArticleNotifier;
import app.notify.ChatNotifications;
import app.notify.NotificationHelper;
import app.storage.AppStorage;
import app.util2.AppUtils;
import app.util2.LogUtils;
import settings.SettingsChangeHandler;
import su.zenlebex.client54_deliveio.notification.ReservationNotifier;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMember;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.User;

public class FCMessagingService extends FirebaseMessagingService {
    /**
     * One permit, taken in sendPushToken and released on every early return or in the HTTP
     * callbacks, so a second send blocks its thread until the first request has completed or
     * failed.
     */
    private static final Semaphore pushSemaphore = new Semaphore(1);

    @Override
    public void onCreate() {
        super.onCreate();
        App.getDefaultPreferences();
    }

    @Override
    public void onNewToken(String token) {
        LogUtils.logDebug("FCMessagingService", "Refreshed push token (onNewToken): " + token);
        // The token passed in is not used directly; it is fetched again through refreshPushToken
        // so all sends share one path.
        FCMessagingService.refreshPushToken();
    }

    public static void refreshPushToken() {
        try {
            // getToken is asynchronous. getResult throws RuntimeExecutionException when the task
            // failed, which the inner catch logs instead of sending anything.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        try {
                            String phoneToken = task.getResult();
                            LogUtils.logDebug("FCMessagingService", "Refreshed push token (sendRegistrationToServer): " + phoneToken);
                            // A separate thread is used because sendPushToken can block on the
                            // semaphore and reads preferences and package info. Without an
                            // executor, the completion listener runs on the main thread.
                            new Thread(() -> FCMessagingService.sendPushToken(App.getAppContext(), phoneToken)).start();
                        } catch (RuntimeExecutionException e) {
                            LogUtils.logError("FCMessagingService", e.toString());
                        }
                    });
        } catch (RuntimeExecutionException ignored) {
        }
    }

    /**
     * Must be called off the main thread because acquire can block. If the wait is interrupted,
     * the method returns without a permit, so there is nothing to release.
     */
    public static void sendPushToken(Context context, String phoneToken) {
        try {
            FCMessagingService.pushSemaphore.acquire();
        } catch (InterruptedException ignored) {
            return;
        }

        LogUtils.logDebug("FCMessagingService", "Run send push token");

        //Получение настроек
        SharedPreferences sp = App.getDefaultPreferences();

        //Установка адреса сервера
        SettingsChangeHandler.putValue("server", sp.getString("mainServer", ""));

        //Установка адреса
        String address = sp.getString("location_address", "");

        //Установка клиента
        String customer = sp.getString("mainServer", "") + ":" + sp.getString("mainPort", "");

        //Получение данных пользователя
        String userData = sp.getString("user", null);
        // The user stays null when the "user" preference is missing or empty, and then the user,
        // cityId, serviceId and queueId fields are left out of the payload.
        User user = null;

        if (!TextUtils.isEmpty(userData))
            user = new User(userData);

        //Получение версии приложения
        String appVersion;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup still lets the token be sent, with "no" as the version.
            appVersion = "no";
        }

        //Сборка POST
        JSONObject json = new JSONObject();
        try {
            json.put("app", "terminal");
            json.put("os", "android");
            json.put("app_version", appVersion);
            // Joins server and port, so "host" and "8080" give "host:8080", and neither being set
            // gives ":".
            json.put("customer", customer);
            json.put("token", phoneToken);
            // Address is added only when non-empty, so an unset address produces no field rather
            // than an empty one.
            if(!TextUtils.isEmpty(address))
                json.put("address", address);
            if (user != null) {
                json.put("user", user.getCode());

                if (user.getCityId() != null)
                    json.put("cityId", user.getCityId());

                if (user.getServiceId() != null)
                    json.put("serviceId", user.getServiceId());

                if (user.getQueueId() != null)
                    json.put("queueId", user.getQueueId());
            }
        } catch (JSONException e) {
            // No request will be made, so the permit is returned here or later sends would block
            // forever.
            FCMessagingService.pushSemaphore.release();
            LogUtils.logWarning("FCMessagingService", "Do not send push token: json error\n" + e.getMessage());
            return;
        }

        String jsonString = json.toString();

        // Compares the whole payload with the last one the server confirmed. If the token, user
        // and settings are all unchanged, the request is skipped.
        if (AppUtils.equalsNullSafe(jsonString, sp.getString("broadcastDataSent", null))) {
            FCMessagingService.pushSemaphore.release();
            LogUtils.logWarning("FCMessagingService", "Do not send push token: equals data was sent");
            return;
        }

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);

        // Each JSON key becomes one form field; getString turns non-string values such as the
        // numeric ids into text.
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String key = i.next();
            try {
                formBuilder.addFormDataPart(key, json.getString(key));
            } catch (JSONException e) {
                FCMessagingService.pushSemaphore.release();
                LogUtils.logError("FCMessagingService", "Do not send push token: json error\n" + e.getMessage());
                return;
            }
        }

        LogUtils.logDebug("FCMessagingService", "Sending push token to push-relay.example");
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        Request.Builder builder = new Request.Builder();
        builder.url("https://push-relay.example/devices/add");
        builder.post(formBuilder.build());

        // enqueue returns at once, so this method exits while still holding the permit; the
        // callbacks below run on an OkHttp thread and must release it.
        okHttpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onResponse(Call call, Response _response) {
                // The JSON response looks like this:
                // { "status": "ok" }

                if (!_response.isSuccessful()) {
                    // The body will not be read on this path, so the response is closed here to
                    // free the connection.
                    _response.close();
                    FCMessagingService.pushSemaphore.release();
                    LogUtils.logDebug("FCMessagingService", "Push token not sent: " + _response.toString());
                    return;
                }

                String status;

                try {
                    ResponseBody body = _response.body();
                    if (body == null) {
                        FCMessagingService.pushSemaphore.release();
                        return;
                    }
                    // string() reads and closes the body. Invalid JSON or a missing "status" key
                    // lands in the catch below.
                    JSONObject rootObj = new JSONObject(body.string());
                    status = rootObj.getString("status");
                } catch (Exception e) {
                    FCMessagingService.pushSemaphore.release();
                    LogUtils.logDebug("FCMessagingService", "Push token not sent: invalid server response");
                    return;
                }

                // Success is recorded only for "ok": the pending-send flag is cleared and the
                // payload is remembered for the duplicate check. Any other status leaves
                // "broadcastDataSent" unchanged, so the next call sends again.
                if(status.equals("ok")) {
                    SharedPreferences.Editor spe = App.getDefaultPreferences().edit();
                    spe.remove("fcm_needSend");
                    spe.putString("broadcastDataSent", jsonString);
                    spe.commit();

                    LogUtils.logDebug("FCMessagingService", "Push token sent");
                }
                else
                    LogUtils.logDebug("FCMessagingService", "Push token not sent: incorrect status " + status);

                FCMessagingService.pushSemaphore.release();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing is stored on a network failure, so a later call with the same data
                // retries.
                FCMessagingService.pushSemaphore.release();
                LogUtils.logDebug("FCMessagingService", "Fail to send push token to server: " + e.toString());
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.logDebug("FCMessagingService", "From: " + remoteMessage.getFrom());

        String mType = null;
        if (remoteMessage.getData().size() != 0)
            mType = remoteMessage.getData().get("type");

        // Messages with no data, or with data but no "type" key, are shown as a generic push.
        if (mType == null) {
            NotificationHelper.showPush(this, remoteMessage);
        } else {
            Map<String, String> data = remoteMessage.getData();
            LogUtils.logDebug("FCMessagingService", "Message data payload: " + data);
            AppStorage database = AppStorage.getInstance(this.getApplicationContext());

            switch (mType) {
                case "1": { //Новое сообщение
                    // A missing "id" throws NullPointerException and a non-numeric one throws
                    // NumberFormatException; neither is caught in this method.
                    Integer msgId = Integer.valueOf(Objects.requireNonNull(data.get("id")));
                    // Reuses the stored record for this id or creates a new one. The title goes
                    // into name, the FCM message id into address, and phone is cleared.
                    Contact mMessage = (Contact) database.articles.get(msgId);

                    if (mMessage == null) {
                        mMessage = new Contact();
                        mMessage.recordId = msgId;
                    }

                    mMessage.name = data.get("title");
                    mMessage.phone = null;
                    mMessage.address = remoteMessage.getMessageId();

                    database.articles.save(mMessage);
                    ArticleNotifier.show(this.getApplicationContext(), mMessage);

                    break;
                }
                case "2": { //Новое сообщение в чат
                    ChatChannel chatChannel = new ChatChannel(data.get("channel"));
                    ChatMember chatSender = new ChatMember(data.get("sender"));

                    ChatMessage m = new ChatMessage(data.get("message"));
                    m.setChannelId((String) chatChannel.getKey());
                    m.setSender(chatSender);

                    // The stored message with the same key is loaded; null data means none is
                    // stored. If the stored copy matches the incoming one, the method returns
                    // before saving or notifying.
                    ChatMessage b = new ChatMessage((ChatEntity) database.chatMessages.get(m.getKey()));
                    //Если существует сообщение с таким id и оно не пустое
                    if(b.data != null) {
                        //Если новое сообщение совпадает со старым
                        if (b.isDuplicateOf(m))
                            return;
                    }

                    // The message is saved before the unread query below, so that query runs
                    // against the updated table.
                    database.chatMessages.replaceMessage((String) m.getKey(), m);

                    // A stored channel record, when present, replaces the one built from the
                    // payload.
                    ChannelEntity r = (ChannelEntity) database.chatChannels.get(chatChannel.getKey());
                    if(r != null)
                        chatChannel = new ChatChannel(r);

                    //Запрашивает БД на наличие сообщений в канале
                    List<ChatMessage> unreads = database.chatMessages.getUnreadMessages(chatChannel);
                    //Находит заказ, указанный в канале
                    Order order = database.generalStorage.findOrderById(Integer.parseInt(chatChannel.getId()));
                    // Stays null when no order matches the channel id or the order has no data;
                    // the channel id must parse as an integer or parseInt throws.
                    String orderString = null;

                    //Если заказ существует и у него есть данные для отображения
                    if(order != null && !order.isDataNull())
                        orderString = order.getDescription(this);

                    ChatNotifications.showWithTitle(this.getApplicationContext(), chatChannel, unreads, orderString);

                    break;
                }
                case "3": //Обновление резервационного заказа
                    try {
                        // A missing "order" field gives NullPointerException, and a missing id,
                        // time or reservation_human key gives JSONException. Both are caught and
                        // reported to Crashlytics with the full data map attached.
                        Integer id = new JSONObject(Objects.requireNonNull(data.get("order"))).getInt("id");
                        String text = new JSONObject(data.get("order")).getJSONObject("time").getString("reservation_human");

                        ReservationNotifier.show(this.getApplicationContext(), id, text);
                    } catch (NullPointerException | JSONException e) {
                        FirebaseCrashlytics.getInstance().setCustomKey("notification.data", data.toString());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                // Unknown type values fall back to the same generic push as untyped messages.
                default:
                    NotificationHelper.showPush(this, remoteMessage);
                    break;
            }
        }
    }
}
