/*
 * Runs on a worker thread started by PrivacyActivity. It reads the policy HTML template for the
 * device language, falling back to English when that template is missing. It parses the HTML into
 * a Spanned and posts a PolicyUpdater to the TextView, so the text itself is set on the UI thread.
 */
package su.zenlebex.client54_deliveio.ui.launch;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client54_deliveio.util.LanguageUtil;
import su.zenlebex.client54_deliveio.util.StringUtils;

// Loads the privacy policy in the current language, falling back to English
class PolicyLoader implements Runnable {

    final TextView view;


    PolicyLoader(PrivacyActivity activity, TextView textView) {
        this.view = textView;
    }


    @Override
    public void run() {
        Map<String, Object> arguments = new HashMap<>();
        // The language code picks the asset, so a current language "de" reads privacy-policy.de; a
        // null result triggers the English fallback.
        String text = StringUtils.loadTemplate(String.format("assets/templates/documents/privacy-policy.%s", LanguageUtil.current().getLanguage()), arguments);
        if (text == null)
            text = StringUtils.loadTemplate("assets/templates/documents/privacy-policy.en", arguments);
        final Spanned spanned = Html.fromHtml(text);
        // View.post hands the update to the UI thread, since a TextView must not be changed from
        // this worker thread.
        view.post(new PolicyUpdater(this, spanned));
    }
    
}
