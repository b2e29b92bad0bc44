package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView shadow that also keeps the last page posted to, which Robolectric's own does not, and
 * restores nothing from no state, as the platform's WebView does where Robolectric's rejects it.
 */
@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
