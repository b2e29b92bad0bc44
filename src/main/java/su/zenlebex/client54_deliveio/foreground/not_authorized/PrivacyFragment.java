/*
 * Shows the privacy policy and records the user's consent. The policy HTML is rendered from a
 * template for the current language on a background thread, falling back to English, and is set on
 * the text view through post. The accept button is enabled from the checkbox state. Accepting
 * stores "privacyAccepted" and pops; rejecting finishes the activity.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import app.util2.AppUtils;
import app.util2.LocaleUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class PrivacyFragment extends BaseFragment {
    View rootView;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        TextView privacyText = rootView.findViewById(R.id.privacyText);
        // Rendering runs off the main thread; only the setText is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap data = new HashMap<>();
                // The path ends in the language code, for example "privacy-policy.de" for German.
                String content = AppUtils.renderTemplate(String.format("assets/templates/documents/privacy-policy.%s", LocaleUtils.getCurrentLocale().getLanguage()), data);
                // No policy for the current language, use the English one
                if (content == null) {
                    content = AppUtils.renderTemplate("assets/templates/documents/privacy-policy.en", data);
                }

                // The rendered string is converted from HTML into styled text.
                final Spanned bodyText = Html.fromHtml(content);
                privacyText.post(new Runnable() {
                    @Override
                    public void run() {
                        privacyText.setText(bodyText);
                    }
                });
            }
        }).start();

        Button btnCancel = rootView.findViewById(R.id.handlePrivacyRejected);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });

        Button btnAccept = rootView.findViewById(R.id.handlePrivacyAccepted);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() saves the consent synchronously before leaving the screen.
                prefs.edit().putBoolean("privacyAccepted", true).commit();
                navController.popBackStack();
            }
        });

        // The checkbox itself has this id. Each click enables the accept button exactly when the
        // box ends up checked.
        Button btnChecked = rootView.findViewById(R.id.handlePrivacyChecked);
        btnChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = rootView.findViewById(R.id.handlePrivacyChecked);
                Button btnAccept = rootView.findViewById(R.id.handlePrivacyAccepted);
                btnAccept.setEnabled(checkBox.isChecked());
            }
        });
        return rootView;
    }
}
