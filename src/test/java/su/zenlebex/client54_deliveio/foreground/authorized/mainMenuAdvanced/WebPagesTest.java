package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.PostingResultReceiver;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.ScreenFixture;

/** The driver's cabinet and the card payment page opened at the server's web address with the driver's credentials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, PostedWebView.class})
public class WebPagesTest extends ScreenFixture {

    @Test
    public void opensTheCabinetAtTheServersWebAddressWithTheCredentials() throws Exception {
        App.getDefaultPreferences().edit().putString("cabinet_enabled", "1").putString("webport", "8080").commit();
        open(R.id.cabinetFragment, null);
        PostedWebView posted = Shadow.extract(view(R.id.webView));
        assertEquals("http://127.0.0.1:8080/cabinet/", posted.postedUrl);
        assertEquals("username=driver&password=secret&lang=en", posted.postedData);
    }

    @Test
    public void withoutTheCabinetTheLoginFormIsPostedTheCredentials() throws Exception {
        open(R.id.cabinetFragment, null);
        WebView web = view(R.id.webView);
        PostedWebView posted = Shadow.extract(web);
        assertEquals("http://127.0.0.1/mobile/", posted.postedUrl);
        assertEquals("username=driver&password=secret&this_is_the_login_form=1", posted.postedData);
    }

    @Test
    public void cardPaymentPostsTheCredentialsToThePaymentPage() throws Exception {
        open(R.id.paymentFragment, null);
        PostedWebView posted = Shadow.extract(view(R.id.webView));
        assertEquals("http://127.0.0.1/mobile/pay/", posted.postedUrl);
        assertEquals("username=driver&password=secret&lang=en", posted.postedData);
    }
}
