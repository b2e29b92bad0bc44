/*
 * Lets the user pick the sound for one preference key from three choices: no sound (stored as an
 * empty string), the app's built-in default (stored as "default"), or a system notification sound
 * from the RingtoneManager picker (stored as its URI string). show() builds the fragment from the
 * clicked Preference, passing key, title and current value as arguments; onCreate restores them
 * and onCreateView binds the radio buttons, each choice going through selectValue, which also
 * previews the sound. Nothing is written until OK, which saves currentValue under key; Cancel
 * dismisses without saving.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.util2.AppUtils;

import currency.SoundPlayer;

import settings.PreferenceDefaults;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;

public class SoundPreferenceDialog extends ServiceFragment {

    /**
     * Store the chosen value is written to; it is the same App.getPreferences source newInstance
     * reads the starting value from.
     */
    SharedPreferences prefs2;

    private String key;
    private String title;
    /**
     * Selection shown in the dialog; it becomes the stored value only when OK is pressed.
     */
    private String currentValue;
    private View rootView;
    /**
     * Plays previews; created in onAttach so it exists before onCreateView calls selectValue.
     */
    private SoundPlayer soundPresets;

    /**
     * Registered in onCreate, as registerForActivityResult must be called before the fragment is
     * started.
     */
    ActivityResultLauncher resultLauncher;

    public SoundPreferenceDialog() {

    }

    public static SoundPreferenceDialog newInstance(Preference preference) {
        SoundPreferenceDialog fragment = new SoundPreferenceDialog();
        // A missing key reads as "default", matching the summary shown in PreferencesListFragment.
        String value = App.getPreferences(preference.getContext()).getString(preference.getKey(), "default");
        Bundle args = new Bundle();
        args.putString("key", preference.getKey());
        args.putString("title", preference.getTitle().toString());
        args.putString("value", value);
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(FragmentManager fragmentManager, Preference pref) {
        SoundPreferenceDialog fragment = SoundPreferenceDialog.newInstance(pref);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without a container view, under the tag "SoundPreferenceDialog".
        transaction.add(fragment, "SoundPreferenceDialog");
        transaction.commit();
    }

    private void saveValue() {
        prefs2.edit().putString(key, currentValue).apply();
    }

    /**
     * With the custom option chosen, the picker button is shown and OK stays disabled until a
     * ringtone is picked.
     */
    public void updateButtons(boolean custom) {
        ((Button) rootView.findViewById(R.id.customButton)).setVisibility(custom ? View.VISIBLE : View.GONE);
        ((Button) rootView.findViewById(R.id.okButton)).setEnabled(!custom);
    }

    /**
     * The single place the selection changes: it sets currentValue, checks the matching radio
     * button, labels the custom option with the ringtone title and plays a preview. For example
     * "default" checks defaultRadio, hides customButton, enables OK and plays the resource
     * PreferenceDefaults maps to this key. The setChecked calls can fire the radio listeners,
     * which call this method again with the same value; that nested call finds the buttons already
     * in place, so it stops there.
     */
    public void selectValue(String uri) {
        currentValue = uri;

        ((RadioButton) rootView.findViewById(R.id.disabledRadioButton)).setChecked(AppUtils.isBlank(uri));
        ((RadioButton) rootView.findViewById(R.id.defaultRadioButton)).setChecked(("default").equals(uri));
        RadioButton customRadio = (RadioButton) rootView.findViewById(R.id.customRadioButton);
        customRadio.setChecked(!AppUtils.isBlank(uri) && !("default").equals(uri));
        String title = PreferencesListFragment.resolveRingtoneTitle(requireContext(), uri, false);
        // With defaultToUnknown false, any fallback case returns null and the generic custom-sound
        // text is shown.
        customRadio.setText(AppUtils.isBlank(title) ? requireContext().getString(R.string.custom_sound) : title);
        ((Button) rootView.findViewById(R.id.customButton)).setVisibility(customRadio.isChecked() ? View.VISIBLE : View.GONE);
        ((Button) rootView.findViewById(R.id.okButton)).setEnabled(
                !customRadio.isChecked() || !AppUtils.isBlank(uri) && !("default").equals(uri)
        );

        // Empty means no sound, so any running preview is stopped.
        if (AppUtils.isBlank(uri)) {
            soundPresets.stopOneShot();
        } else if (uri.equals("default")) {
            // The built-in default is looked up per key as a resource id; a key with no entry gets
            // no preview.
            Integer resId = (Integer) PreferenceDefaults.getDefaults().get(key);
            if (resId != null) {
                soundPresets.playOneShot(resId);
            }
        } else {
            soundPresets.playOneShotUri(uri);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        prefs2 = App.getPreferences(context);
        soundPresets = new SoundPlayer(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The picker's result arrives here, after this fragment has been recreated if that
        // happened meanwhile.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object o) {
                ActivityResult result = (ActivityResult) o;
                handleResult(result);
            }

            public void handleResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // A result without data or extras leaves the current selection unchanged.
                    if (intent == null || intent.getExtras() == null)
                        return;
                    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI is the picker's silent entry and becomes the empty
                    // no-sound value.
                    selectValue(uri != null ? uri.toString() : "");
                }
            }
        });

        // Key and title from newInstance arguments take precedence; the value comes from saved
        // state when there is one, so an unsaved choice survives recreation.
        Bundle savedBundle = getArguments();
        if (savedBundle == null) {
            // With neither arguments nor saved state, key, title and value stay null.
            if (savedInstanceState == null)
                return;

            key = savedInstanceState.getString("key", null);
            title = savedInstanceState.getString("title", null);
            currentValue = savedInstanceState.getString("value", null);
        } else {
            key = savedBundle.getString("key");
            title = savedBundle.getString("title");
            currentValue = savedInstanceState != null
                    ? savedInstanceState.getString("value", savedBundle.getString("value"))
                    : savedBundle.getString("value");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedBundle) {

        // Saves the current, possibly unsaved, choice so it survives recreation.
        savedBundle.putString("key", key);
        savedBundle.putString("title", title);
        savedBundle.putString("value", currentValue);
        super.onSaveInstanceState(savedBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sound_preference_dialog, container, false);
        ((TextView) rootView.findViewById(R.id.titleTextView)).setText(title);
        RadioButton disabledRadio = (RadioButton) rootView.findViewById(R.id.disabledRadioButton);
        RadioButton defaultRadio = (RadioButton) rootView.findViewById(R.id.defaultRadioButton);
        RadioButton customRadio = (RadioButton) rootView.findViewById(R.id.customRadioButton);

        // Each listener unchecks the other two options, so only one stays checked.
        disabledRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectValue("");
                defaultRadio.setChecked(false);
                customRadio.setChecked(false);
            }
        });

        defaultRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectValue("default");
                disabledRadio.setChecked(false);
                customRadio.setChecked(false);
            }
        });

        // Choosing custom does not change currentValue; only a picker result does, through
        // selectValue.
        customRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                updateButtons(true);
                disabledRadio.setChecked(false);
                defaultRadio.setChecked(false);
            }
        });

        rootView.findViewById(R.id.customButton).setOnClickListener(v -> {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The picker lists notification sounds and offers both a default and a silent entry.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            Uri defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultNotificationUri);
            // Preselects the picker: a stored URI as itself, an empty value as null (the silent
            // entry), and "default" or null as the system default notification sound.
            if (currentValue != null &&
                    !AppUtils.equalsNullSafe(currentValue, "default")) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        "".equals(currentValue) ? null :
                                Uri.parse(currentValue));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultNotificationUri);
            }
            resultLauncher.launch(intent);
        });


        rootView.findViewById(R.id.okButton).setOnClickListener(v -> {
            // OK is the only path that writes the selection to the preferences.
            saveValue();
            dismiss();
        });

        rootView.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());

        // Runs after the listeners are attached, so checking a button here also runs its listener;
        // this syncs the view with the restored or initial value.
        selectValue(currentValue);

        return rootView;
    }
}
