package app.grid;

import a5.c0_2;
import a5.e_2;
import a5.f_2;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Handles the reply to one uploadPhoto call. Only status "received" reaches onStepUploaded. Every
 * other outcome goes to onUploadError for the same index.
 */
class UploadCallback implements f_2 {

    final int index;
    final String uuid;
    final PhotoReportClient client;

    UploadCallback(PhotoReportClient client, int index, String uuid){
        this.client = client;
        this.index = index;
        this.uuid = uuid;
    }

    @Override
    public void a(e_2 call, c0_2 response)
    {
        String bodyStr = response.c().u();
        if (!response.B()) {
            // When the message is null, the text is built from response.i() instead, so the
            // fragment does not get a null message here.
            client.reportPhotoError(index, response.C() == null ?
                "Ответ сервера: " + String.valueOf(response.i()) :
                response.C());
            return;
        }

        String status = null;
        JSONObject json = null;
        try{
            json = new JSONObject(bodyStr);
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
            // Posted through the client's main-looper handler because the fragment is updated
            // there.
            client.handler.post(new ReceivedNotifier(this));
        } else {
            client.reportPhotoError(index,"Неожиданный ответ сервера");
        }
    }

    @Override
    public void b(e_2 call, IOException e) {
        client.reportPhotoError(index,e.getMessage());
    }
}
