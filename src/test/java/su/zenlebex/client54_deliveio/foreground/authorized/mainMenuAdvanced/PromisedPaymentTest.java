package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.PostingResultReceiver;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.ScreenFixture;

/** A promised payment: the server's terms shown, an amount and days sent, each answer shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class PromisedPaymentTest extends ScreenFixture {

    private String error() {
        return ((TextView) view(R.id.errorTextView)).getText().toString();
    }

    private void request(String amount, String length) {
        ((EditText) view(R.id.amountEditText)).setText(amount);
        ((EditText) view(R.id.lengthEditText)).setText(length);
        click(R.id.requestPromisedPaymentButton);
    }

    @Test
    public void sendsTheAmountAndDaysAndShowsEachAnswer() throws Exception {
        open(R.id.promisedPaymentFragment, null);
        assertFalse(view(R.id.requestPromisedPaymentButton).isEnabled());

        server.send("$PROMISEDPAYMENTALLOWED;NO;Your debt is too large");
        waitFor(() -> error().equals("Your debt is too large"));
        assertFalse(view(R.id.requestPromisedPaymentButton).isEnabled());

        server.send("$PROMISEDPAYMENTALLOWED;OK;1500;3;False;0;False;False");
        waitFor(() -> view(R.id.requestPromisedPaymentButton).isEnabled());
        assertEquals("1500.00", ((EditText) view(R.id.amountEditText)).getText().toString());
        assertEquals("3.00", ((EditText) view(R.id.lengthEditText)).getText().toString());
        assertEquals("", error());

        request("500", "2");
        server.await("$PROMISEDPAYMENT;500.00;2.0000");
        assertFalse(view(R.id.requestPromisedPaymentButton).isEnabled());
        server.send("$PROMISEDPAYMENT;FAIL;Try again later");
        waitFor(() -> error().equals("Try again later"));
        assertTrue(view(R.id.requestPromisedPaymentButton).isEnabled());

        request("500", "2");
        server.await("$PROMISEDPAYMENT;500.00;2.0000");
        server.send("$PROMISEDPAYMENT;OK");
        waitFor(() -> "The promised payment is granted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.getCurrentPanelFragment() instanceof PromisedPaymentFragment);
    }

    @Test
    public void aLengthInHoursIsAlsoSentInDays() throws Exception {
        open(R.id.promisedPaymentFragment, null);
        server.send("$PROMISEDPAYMENTALLOWED;OK;1500;3;True;5;True;False;48");
        waitFor(() -> view(R.id.requestPromisedPaymentButton).isEnabled());
        assertEquals(activity.getString(R.string.promised_payment_length_hours), ((TextView) view(R.id.lengthTextView)).getText().toString());
        assertEquals("48.00", ((EditText) view(R.id.lengthEditText)).getText().toString());

        request("500", "36");
        server.await("$PROMISEDPAYMENT;500.00;1.5000;36.00");
    }

    @Test
    public void anAmountThatIsNoNumberIsNotSent() throws Exception {
        open(R.id.promisedPaymentFragment, null);
        server.send("$PROMISEDPAYMENTALLOWED;OK;1500;3;False;0;False;False");
        waitFor(() -> view(R.id.requestPromisedPaymentButton).isEnabled());
        request("1,5", "2");
        assertEquals(activity.getString(R.string.promised_payment_invalid_amount), error());
        assertTrue(view(R.id.requestPromisedPaymentButton).isEnabled());
    }
}
