/*
 * Speaks texts aloud through Android TextToSpeech in the app's current language when the
 * speechIncomingOrder preference is on. The engine is rebuilt whenever the stored locale changes
 * or a call finds the engine's language out of date. Setup ends in an asynchronous callback, so a
 * text arriving during a rebuild is parked in pendingSpeakText or pendingSynthText and replayed
 * once the engine is ready. cacheSpeech can render a text to a temporary file keyed by its hash
 * code, and speak plays that file through SoundPlayer instead of synthesizing again.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import currency.SoundPlayer;
import settings.PreferenceDefaults;
import su.zenlebex.client54_deliveio.App;

public class SpeechHelper {
    private final Context context;
    private final SoundPlayer player;

    private final SharedPreferences prefs;
    /**
     * Language the engine was last set up for; an engine init error sets it to null, which makes
     * speak and cacheSpeech do nothing until a later rebuild succeeds.
     */
    private String language = LocaleUtils.getCurrentLanguage();
    private TextToSpeech tts;
    /**
     * Maps a text's hashCode to the file URI of its rendered audio, so two texts with equal hashes
     * share one entry.
     */
    private Map<Integer, String> cachedFiles = new HashMap<>();
    private String pendingSpeakText;
    private String pendingSynthText;
    /**
     * Kept in a field because SharedPreferences holds change listeners weakly, so an unreferenced
     * lambda could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener localeListener;

    public SpeechHelper(Context context, SoundPlayer player) {
        this.context = context;
        this.player = player;
        prefs = App.getPreferences(context);
        localeListener = (sharedPreferences, key) -> {
            if (key != null && key.equals("locale")) {
                initTts();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(localeListener);
        initTts();
    }

    @SuppressWarnings("deprecation")
    private void initTts() {
        // The old engine is stopped and released before a new one is built, and cache entries are
        // cleared, so texts rendered with the previous engine are synthesized again.
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
        }
        cachedFiles.clear();

        // Setup finishes in this callback once the engine binds; until then language keeps its old
        // value, so calls made meanwhile see a mismatch, park their text and start another
        // rebuild.
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                String currentLang = LocaleUtils.getCurrentLanguage();
                Locale locale = new Locale(currentLang);
                // Any result other than LANG_AVAILABLE falls back to US English.
                if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(locale);
                } else {
                    tts.setLanguage(Locale.US);
                }

                Voice selectedVoice = null;
                try {
                    // The default voice is used if the loop below finds nothing; errors from
                    // engines that throw here are ignored.
                    selectedVoice = tts.getDefaultVoice();
                } catch (IllegalArgumentException | NullPointerException ignored) {
                }
                try {
                    // pick the local voice with the lowest latency for the current language
                    int lowestLatency = 500;
                    for (Voice voice : tts.getVoices()) {
                        if (voice.getLatency() <= lowestLatency
                                && voice.getLocale().getLanguage().equals(currentLang)
                                && !voice.isNetworkConnectionRequired()) {
                            lowestLatency = voice.getLatency();
                            selectedVoice = voice;
                        }
                    }
                } catch (NullPointerException ignored) {
                }
                if (selectedVoice != null) {
                    tts.setVoice(selectedVoice);
                }

                // language is set only after the voice is configured, so the replayed texts below
                // pass the language check instead of rebuilding again.
                language = currentLang;
                if (pendingSpeakText != null) {
                    speak(pendingSpeakText);
                }
                if (pendingSynthText != null) {
                    cacheSpeech(pendingSynthText);
                }
            } else if (status == TextToSpeech.ERROR) {
                language = null;
            }
        });
    }

    public void shutdown() {
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
        }
    }

    public void cacheSpeech(String text) {
        // Does nothing unless the engine set up successfully and the speechIncomingOrder
        // preference is on.
        if (language != null && PreferenceDefaults.getBoolean(prefs, "speechIncomingOrder")) {
            // A stale engine language parks the text and rebuilds; the init callback calls this
            // method again with it.
            if (!language.equals(LocaleUtils.getCurrentLanguage())) {
                pendingSynthText = text;
                initTts();
                return;
            }
            pendingSynthText = null;

            @SuppressWarnings("deprecation")
            String name = "" + text.hashCode();
            File outFile;
            try {
                // With a null directory the file goes to the default temp directory, and its name
                // embeds the text's hash, such as speech-12345 plus a random part.
                outFile = File.createTempFile("speech-" + name, ".jpg", null);
            } catch (IOException e) {
                return;
            }
            @SuppressWarnings("deprecation")
            int result = tts.synthesizeToFile(text, null, outFile, name);
            if (result == TextToSpeech.SUCCESS) {
                cachedFiles.put(text.hashCode(), Uri.fromFile(outFile).toString());
            }
        }
    }

    public void speak(String text) {
        if (language != null && PreferenceDefaults.getBoolean(prefs, "speechIncomingOrder")) {
            if (!language.equals(LocaleUtils.getCurrentLanguage())) {
                pendingSpeakText = text;
                initTts();
                return;
            }
            pendingSpeakText = null;

            @SuppressWarnings("deprecation")
            String name = "" + text.hashCode();
            // The entry is removed before playing, so each cached file is played once.
            if (cachedFiles.containsKey(text.hashCode())) {
                String cachedFile = cachedFiles.get(text.hashCode());
                cachedFiles.remove(text.hashCode());
                if (cachedFile != null) {
                    LogUtils.logDebug("TextToSpeechUtil", "Playing cached speech");
                    player.playOneShotUri(cachedFile);
                    new File(Uri.parse(cachedFile).getPath()).delete();
                    return;
                }
            }

            // Without a cached file the text is spoken directly; QUEUE_FLUSH drops any utterance
            // still playing or queued.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, name);
        }
    }
}
