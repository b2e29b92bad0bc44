/*
 * Runs on the UI thread through View.post and puts the parsed policy into the loader's TextView.
 */
package su.zenlebex.client54_deliveio.ui.launch;

import android.text.Spanned;

class PolicyUpdater implements Runnable {

    final PolicyLoader loader;
    final Spanned spanned;


    PolicyUpdater(PolicyLoader loader, Spanned spanned) {
        this.loader = loader;
        this.spanned = spanned;
    }


    @Override
    public void run() {
        loader.view.setText(spanned);
    }
    
}
