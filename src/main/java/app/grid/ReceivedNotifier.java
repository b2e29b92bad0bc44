/*
 * Runs on the main thread after an upload is accepted, telling the fragment which session uuid and
 * step index were received.
 */
package app.grid;

import su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;

class ReceivedNotifier implements Runnable{

    final UploadCallback callback;

    ReceivedNotifier(UploadCallback callback){
        this.callback = callback;
    }

    @Override
    public void run(){
        PhotoReportFragment fragment = PhotoReportClient.getFragment(callback.client);
        fragment.onStepUploaded(callback.uuid, callback.index);
    }
}
