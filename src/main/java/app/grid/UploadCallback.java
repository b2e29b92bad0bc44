/*
 * Handles the server's answer to one photo upload and keeps the step index and session uuid for
 * routing the result. A "received" status posts a ReceivedNotifier to the main thread. Every other
 * outcome goes through the client's reportPhotoError for this index.
 */
package app.grid;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

class UploadCallback implements Callback {

    final int index;
    final String uuid;
    final PhotoReportClient client;

    UploadCallback(PhotoReportClient client, int index, String uuid){
        this.client = client;
        this.index = index;
        this.uuid = uuid;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        // The body is read before the status check, and string() closes it, so the response is
        // released on both paths.
        String bodyStr = response.body().string();
        if (!response.isSuccessful()) {
            // When the message is null, the text is built from response.code() instead, so the
            // fragment does not get a null message here.
            client.reportPhotoError(index, response.message() == null ?
                "Ответ сервера: " + String.valueOf(response.code()) :
                response.message());
            return;
        }

        String status = null;
        JSONObject json = null;
        try{
            json = new JSONObject(bodyStr);
            // Non-JSON bodies and a missing "status" key both throw here and are reported with the
            // exception message.
            status = json.getString("status");
        } catch (Exception e) {
            client.reportPhotoError(index, e.getMessage());
            return;
        }

        if (status == null){
            client.reportPhotoError(index,"Неожиданный ответ сервера");
            return;
        }

        // Если статус received, то это нормально.
        if (status.equals("received")) {
            // Posted through the client's main-looper handler, so onStepUploaded runs on the UI
            // thread.
            client.handler.post(new ReceivedNotifier(this));
        } else {
            client.reportPhotoError(index,"Неожиданный ответ сервера");
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Network failures, with no HTTP response, are reported against the same index.
        client.reportPhotoError(index,e.getMessage());
    }
}
