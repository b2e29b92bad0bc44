/*
 * Drives a photo report exchange with one server over OkHttp: authenticate posts credentials,
 * requestUuid fetches a session id, uploadPhoto sends each numbered photo, and confirmUpload
 * closes the session. All four build their URL from baseUrl plus a fixed path and run on the same
 * OkHttpClient. That client's cookie jar carries the cookie set by the login response into the
 * later calls. Responses arrive on OkHttp worker threads, and each outcome is posted through a
 * main-looper Handler to a fragment callback. The uuid delivered to onUuidReceived is the value
 * uploadPhoto and confirmUpload take as their argument.
 */
package app.grid;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.Handler;

import app.progress.ProgressRequestBody;
import app.util2.LogUtils;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;

public class PhotoReportClient {

    /**
     * These paths are appended to baseUrl with no separator handling, so a baseUrl ending in a
     * slash yields a doubled slash. They are public, static and not final, so reassigning one
     * changes it for every instance. The "uuid" in the last three paths is a fixed segment; the
     * real uuid travels as a form field.
     */
    public static String AUTH_PATH = "/photos/mobile/auth/";
    public static String UUID_PATH = "/photos/mobile/uuid/";
    public static String UPLOAD_PATH = "/photos/mobile/uuid/upload/";
    public static String DONE_PATH = "/photos/mobile/uuid/done/";

    /**
     * Every uploaded photo part is labelled with this type, whatever the file actually contains.
     */
    private static final MediaType JPG_MEDIA_TYPE = MediaType.parse("image/jpg");

    private PhotoReportFragment fragment;

    private String baseUrl;

    private OkHttpClient httpClient = null;

    /**
     * Bound to the main looper, so each Runnable posted here runs on the UI thread. It is
     * package-private so UploadCallback can post to it directly.
     */
    final Handler handler;

    public PhotoReportClient(PhotoReportFragment fragment, String baseUrl) {
        this.fragment = fragment;
        this.baseUrl = baseUrl;
        // requireContext throws IllegalStateException when the fragment is not attached, so the
        // client can only be built while it is.
        this.handler = new Handler(fragment.requireContext().getMainLooper());
        // Создание HTTP клиента с поддержкой cookies
        CookieManager cookieManager = new CookieManager();
        // The cookie store lives only in memory and accepts every cookie. The session cookie from
        // authenticate is kept only as long as this client and its httpClient.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        httpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();
    }

    /**
     * Static package-level accessor that lets ReceivedNotifier reach the private fragment field.
     */
    static PhotoReportFragment getFragment(PhotoReportClient client) {
        return client.fragment;
    }

    /**
     * Posts the credentials as a multipart form and reports the result through onReportReady or
     * onReportFailed.
     */
    public void authenticate(String login, String password) {
        // Аутенфикация на сервере. Получение cookie сессии
        LogUtils.logDebug("com.example.photo","Аутентификация");
        String url = baseUrl + AUTH_PATH;
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", login)
                .addFormDataPart("password", password)
                .build();
        Request request = null;
        try {
             // Request.Builder.url throws IllegalArgumentException for a malformed URL. That case
             // is reported as a login error and no call is made.
             request = new Request.Builder()
                     .url(url)
                     .post(requestBody)
                     .build();
        } catch (IllegalArgumentException e) {
            reportLoginError(String.format("Не удалось авторизоваться на сервере. Неверный адрес %s", url));
            return;
        }

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response)  {
                // On a non-2xx response the response is closed to free the connection, and its
                // reason phrase is passed on.
                if (!response.isSuccessful()) {
                    response.close();
                    reportLoginError(response.message());
                    return;
                }

                JSONObject json = null;
                String status = null;
                try{
                    // string() reads and closes the body. Non-JSON text or a missing "status" key
                    // throws here, and the exception message becomes the error.
                    String body = response.body().string();
                    json = new JSONObject(body);
                    status = json.getString("status");
                } catch (Exception e) {
                    reportLoginError(e.getMessage());
                    return;
                }

                if (status != null){
                    if (status.equals("authenticated")) {
                        //Все ок. Пользователь аутентифицирован.
                        String message = null;
                        // Может приходить дополнительная информация о проверке фотоотчета
                        try{
                            // getJSONObject throws when "data" is absent, and the catch leaves
                            // message null, so the fragment gets onReportReady(null). Checked and
                            // accepted also gives null. Checked and rejected gives the rejection
                            // text. Not yet checked fails the login.
                            JSONObject data = json.getJSONObject("data");
                            if (data != null){
                                boolean isChecked = data.getBoolean("is_checked");
                                boolean isAccepted = data.getBoolean("is_accepted");
                                if (isChecked && !isAccepted) {
                                    // If "reject_reason" is missing, getString throws before the
                                    // assignment. message then stays null, and the login still
                                    // succeeds.
                                    message = "Ваш предыдущий фотоотчет отклонен:\n" + data.getString("reject_reason");
                                }
                                if (!isChecked) {
                                    message = "Ваш предыдущий фотоотчет еще не проверен";
                                    reportLoginError("Ваш предыдущий фотоотчет еще не проверен");
                                    return;
                                }
                            }
                        } catch (JSONException e){
                            // Дополнительная информация необязательна
                        }
                        // message is reassigned above, so it cannot be captured by the anonymous
                        // Runnable; this effectively final copy can.
                        String text = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fragment.onReportReady(text);
                            }
                        });
                        return;
                    }
                    // "unauthenticated" gets a credentials message; any other status falls through
                    // to the unknown-reason error.
                    if (status.equals("unauthenticated")){
                        String errMsg ="Не удалось авторизоваться на сервере по одной из причин:\nНеверный логин или пароль\nПользователь неактивен";
                        reportLoginError(errMsg);
                        return;
                    }
                    reportLoginError("Не удалось авторизоваться на сервере по неизвестной причине");
                    return;
                }
                reportLoginError("Неожиданный ответ сервера");
            }

            @Override
            public void onFailure(Call call, IOException e) {
                reportLoginError(e.getMessage());
            }
        });
    }

    private void reportLoginError(String message) {
        // Сообщение об ошибке на главный поток. Иначе нельзя обновить UI.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onReportFailed(message);
            }
        });
    }

    /**
     * Plain GET that relies on the session cookie from authenticate. Errors go to onUuidError and
     * a uuid goes to onUuidReceived.
     */
    public void requestUuid() {
        // Запрос идентификатора фотосессии
        LogUtils.logDebug("com.example.photo","Получение uuid");
        String url = baseUrl + UUID_PATH;
        Request request = new Request.Builder()
                .url(url)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response)  {
                if (!response.isSuccessful()) {
                    response.close();
                    reportUuidError(response.message());
                    return;
                }

                JSONObject json = null;
                String status = null;
                try{
                    String body = response.body().string();
                    json = new JSONObject(body);
                    status = json.getString("status");
                } catch (Exception e) {
                    reportUuidError(e.getMessage());
                    return;
                }

                if (status == null){
                    reportUuidError("Неожиданный ответ сервера");
                    return;
                }

                // Если есть uuid, то его сообщаем в главный поток.
                if (status.equals("ok")) {
                    String uuid = null;
                    try {
                        // getString throws JSONException when "uuid" is absent, so a missing id is
                        // reported rather than passed on as null.
                        uuid = json.getString("uuid") ;
                    } catch (JSONException e) {
                        reportUuidError(e.getMessage());
                        return;
                    }
                    // Captured copy for the Runnable below, since uuid itself is reassigned.
                    String finalUuid = uuid;

                    if (uuid == null){
                        reportUuidError("Неожиданный ответ сервера");
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onUuidReceived(finalUuid);
                        }
                    });
                } else {
                    reportUuidError("Неожиданный ответ сервера");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                reportUuidError(e.getMessage());
            }
        });

    }

    /**
     * Only requests built after this call use the new base; calls already enqueued keep their URL.
     */
    public void setBaseUrl(String baseUrl){
        this.baseUrl = baseUrl;
    }

    private void reportUuidError(String message) {
        // Сообщение об ошибке на главный поток. Иначе нельзя обновить UI.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every uuid error reaches the fragment with this fixed prefix in front of the
                // detail text.
                fragment.onUuidError("Неожиданный ответ сервера: " + message);
            }
        });
    }

    /**
     * Sends one photo as multipart form data. Progress goes to updateUploadProgress, and the
     * result is handled by an UploadCallback that remembers this index and uuid.
     */
    public void uploadPhoto(String uuid, File file, int index) {
        // Загрузка фотографии на сервер
        LogUtils.logDebug("com.example.photo","Загрузка фото на сервер для шага " + index);
        String url = baseUrl + UPLOAD_PATH;
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uuid", uuid)
                .addFormDataPart("index", String.valueOf(index))
                .addFormDataPart("file", String.valueOf(index) + ".jpg",
                        new ProgressRequestBody(RequestBody.create(JPG_MEDIA_TYPE, file),
                            new ProgressRequestBody.ProgressListener() {
                                @Override
                                public void onProgress(int progress) {
                                    // Each progress report is a separate post to the main thread,
                                    // tagged with this photo's index.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.updateUploadProgress(index, progress);
                                        }
                                    });
                                }
                            }))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Each upload gets its own callback holding index and uuid, so concurrent uploads map
        // their results back to the right step.
        httpClient.newCall(request).enqueue(new UploadCallback(this, index, uuid));
    }

    /**
     * Posts the uuid to close the session. "done" triggers onReportSent with that uuid, and any
     * other outcome goes to onCloseError.
     */
    public void confirmUpload(String uuid) {
        //Завершение загрузки фотографий.
        String url = baseUrl + DONE_PATH;
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uuid", uuid)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response)  {
                if (!response.isSuccessful()) {
                    response.close();
                    reportUploadError(response.message());
                    return;
                }

                JSONObject json = null;
                String status = null;
                try{
                    String body = response.body().string();
                    json = new JSONObject(body);
                    status = json.getString("status");
                } catch (Exception e) {
                    reportUploadError(e.getMessage());
                    return;
                }

                if (status == null){
                    reportUploadError("Неожиданный ответ сервера");
                    return;
                }

                // Если статус "done", значит ок.
                if (status.equals("done")) {
                    // The uuid parameter is captured directly, because it is effectively final.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onReportSent(uuid);
                        }
                    });
                } else {
                    reportUploadError("Неожиданный ответ сервера");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Сообщение об ошибке на главный поток. Иначе нельзя обновить UI.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportUploadError(e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Errors from confirmUpload reach the fragment through onCloseError, separately from per-photo
     * upload errors.
     */
    private void reportUploadError(String message) {
        // Сообщение об ошибке на главный поток. Иначе нельзя обновить UI.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onCloseError(message);
            }
        });
    }

    /**
     * Package-private so UploadCallback can report a failure for one photo index.
     */
    void reportPhotoError(int index, String message) {
        // Сообщение об ошибке на главный поток. Иначе нельзя обновить UI.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onUploadError(index, message);
            }
        });
    }
}
