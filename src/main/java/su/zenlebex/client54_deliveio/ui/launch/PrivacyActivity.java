/*
 * Shows the privacy policy and reports the user's choice to LaunchActivity. The policy text loads
 * on a background thread. The accept button follows the checkbox state. Accepting stores the flag
 * and returns RESULT_OK, while rejecting returns RESULT_CANCELED, which makes LaunchActivity
 * finish.
 */
package su.zenlebex.client54_deliveio.ui.launch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.prefs.PrefKeys;
import su.zenlebex.client54_deliveio.ui.base.BaseActivity;

public class PrivacyActivity extends BaseActivity {

    @SuppressLint("ApplySharedPref")
    public void handlePrivacyAccepted(View view) {
        // commit() writes synchronously, so the flag is already stored when LaunchActivity resumes
        // and reads it in isPrivacyAccepted.
        prefs.edit().putBoolean(PrefKeys.PRIVACY_ACCEPTED, true).commit();
        setResult(Activity.RESULT_OK);
        finish();
    }

    
    public void handlePrivacyChecked(View view) {
        CheckBox acceptBox = findViewById(R.id.privacyAcceptCheckBox);
        Button acceptButton = findViewById(R.id.privacyAcceptButton);
        // The button is enabled exactly while the box is checked, so unchecking disables it again.
        acceptButton.setEnabled(acceptBox.isChecked());
    }

    
    public void handlePrivacyRejected(View view) {
        // LaunchActivity treats this result as a refusal and closes on its next resume.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView textView = findViewById(R.id.privacyText);
        // The template is read off the UI thread; the text appears later, when PolicyUpdater runs.
        new Thread(new PolicyLoader(this, textView)).start();
    }
}
