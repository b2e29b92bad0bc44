/*
 * Fills the comment pane of an order's details: the extras line, the registration time and a
 * combined comment text with clickable web and phone links. onCreateView inflates the layout and
 * calls bindViews. bindViews reads the current order each time and hides each view whose text ends
 * up empty, so it can be called again when the order changes.
 */
package app.order.details;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import app.util2.AppUtils;
import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.R;

public class CommentFragment extends OrderDetailsFragment {

    @Override
    public void bindViews() {
        if (rootView == null) {
            return;
        }

        TextView extrasView = (TextView)rootView.findViewById(R.id.orderExtras);
        if (extrasView != null) {
            extrasView.setText(order.getExtrasDescription());
            // Visibility is judged from the text the view now holds, so an empty extras
            // description hides the line.
            extrasView.setVisibility(AppUtils.isEmptyCharSequence(extrasView.getText()) ? View.GONE : View.VISIBLE);
        }

        TextView regTime = (TextView)rootView.findViewById(R.id.orderRegTime);
        if (regTime != null) {
            boolean orderSendRegTime = ConfirmFlags.getBoolean(prefs, "order_sendregtime" );
            String prefix = getString(R.string.registered_time);

            // Shown only when the order_sendregtime flag is on and the registration time exists
            // with a non-blank string form; otherwise the line is hidden.
            if (orderSendRegTime && !AppUtils.isBlank(order.getRegistered() != null ? order.getRegistered().toString() : null)) {
                // Prints as the registered_time string, a space, then hour and minute, e.g. 09:05.
                regTime.setText(prefix + " " + timeFormat.format(order.getRegistered()));
                regTime.setVisibility(View.VISIBLE);
            } else {
                regTime.setVisibility(View.GONE);
            }

        }

        TextView commentView = (TextView) rootView.findViewById(R.id.orderComment);
        if (commentView != null) {
            // Each later block puts its line above the current text. The final order from top to
            // bottom is: service name, phone, client flags, priority label, note.
            String comment = order.getNote();

            if (order.hasPriority()) {
                comment = String.format("%s\n%s", order.getPriority().getName(), comment);
            }

            if (order.hasClient()) {
                String clientFlags = order.getClientText(requireContext());
                if (clientFlags != null) {
                    comment = String.format("%s\n%s", clientFlags, comment);
                }
            }

            if (order.hasClient() && order.getClient().hasPhone()) {
                comment = String.format("%s\n%s", String.format(getString(R.string.phone_number), order.getClient().getPhone()), comment);
            }

            if (order.hasService() && !AppUtils.isBlank(order.getService().getName()))
                comment = String.format("%s\n%s", order.getService().getName(), comment);

            commentView.setText(comment);
            commentView.setVisibility(AppUtils.isBlank(comment) ? View.GONE : View.VISIBLE);

            // Runs of four or more digits, optionally with a leading plus, become phone links
            Pattern tel = Pattern.compile("(?:^|[^0-9])(\\+?[0-9]{4,})(?:[^0-9]|$)");
            // Web links are added first, then the phone pattern; the LinkMovementMethod set below
            // is what lets taps on these spans open their targets.
            Linkify.addLinks(commentView, Linkify.WEB_URLS);
            Linkify.addLinks(commentView, tel, "tel:");

            commentView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Shared by every instance; formats only hours and minutes in 24-hour form.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_comment, container, false);
        bindViews();
        return rootView;
    }
}
