/*
 * Plays notification sounds through three separate MediaPlayer slots: a one-shot slot that a
 * resource-id playlist also drives, a forced slot that ignores the playlist, and a looping slot.
 * getSoundUri resolves sound keys from preferences and falls back to packaged default resources
 * when the value is "default". While a playlist runs, playlistActive turns every one-shot request
 * into a no-op until the list ends, a player fails, or stopOneShot clears it. A call-state
 * listener registered at construction lowers every playing slot during a call and restores full
 * volume at idle. Players created while the audio mode is in-call start quiet.
 */
package currency;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.speech.ArmenianNumberSpeaker;
import app.speech.EnglishNumberSpeaker;
import app.speech.GeorgianNumberSpeaker;
import app.speech.HindiNumberSpeaker;
import app.speech.KarakalpakNumberSpeaker;
import app.speech.NumberPhrases;
import app.speech.NumberSpeaker;
import app.speech.UkrainianNumberSpeaker;
import app.speech.UzbekNumberSpeaker;

import app.util2.AppUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtils;

import settings.PreferenceDefaults;

import su.zenlebex.client54_deliveio.App;

// Logical sound, chosen by the user.
// Value in settings can be one of sounds defined here, or "default".
// "null" means that there is no valid value.
// I.e. either the value is not set in settings, or it's set to "default", and
// the sound is not defined in default settings.
public class SoundPlayer
{
	private static final String TAG = "SoundPlayer";
	
	/**
	 * Preference keys. getSoundUri reads the value stored under each one as a sound URI, as
	 * "default", or as blank.
	 */
	public  static final String SOUND_NEW_ORDER   = "orderSound";
	public  static final String SOUND_ACCEPTED_BY_FO  = "foSound";
	public  static final String SOUND_ACCEPTED_BY_RO  = "roSound";
	public  static final String SOUND_NEW_ACCEPTED_BY_RO  = "newRoSound";
	public  static final String SOUND_POSSIBLE_DISCONNECT = "disconnectSound";
	
	/**
	 * The same five keys in one list, in declaration order, built with an anonymous ArrayList
	 * subclass initializer.
	 */
	public  static final List<String>  SOUND_KEYS =
			new ArrayList<String>() {{
				add(SoundPlayer.SOUND_NEW_ORDER);
				add(SoundPlayer.SOUND_ACCEPTED_BY_FO);
				add(SoundPlayer.SOUND_ACCEPTED_BY_RO);
				add(SoundPlayer.SOUND_NEW_ACCEPTED_BY_RO);
				add(SoundPlayer.SOUND_POSSIBLE_DISCONNECT);
			}};
	/**
	 * Set in the constructor from the "locale" preference and given this player as its owner.
	 */
	public NumberPhrases backend;
	private final Context context;
	private final SharedPreferences prefs;

	public SoundPlayer(Context context)
	{
		this.context = context;
		this.prefs = App.getDefaultPreferences();
		// The saved "locale" wins; if it is absent, the language reported by LocaleUtils is used.
		// Any code not matched below falls to the generic NumberSpeaker.
		String lang = prefs.getString("locale", LocaleUtils.getSupportedLanguage(context));
		switch (lang) {
		case "hi" :
			this.backend = new HindiNumberSpeaker(context, this);
			break;
		case "hy" :
			this.backend = new ArmenianNumberSpeaker(context, this);
			break;
		case "ka" :
			this.backend = new GeorgianNumberSpeaker(context, this);
			break;
		case "uk" :
			this.backend = new UkrainianNumberSpeaker(context, this);
			break;
		case "uz" :
			this.backend = new UzbekNumberSpeaker(context, this);
			break;
		case "kaa" :
			this.backend = new KarakalpakNumberSpeaker(context, this);
			break;
		case "en" :
			this.backend = new EnglishNumberSpeaker(context, this);
			break;
		default :
			this.backend = new NumberSpeaker(context, this);
			break;
		}
		// phoneListener is a field initializer, which Java runs before this constructor body, so
		// it is already set here even though it is declared further down.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * One-shot slot shared by playOneShot, playOneShotUriThen and the playlist; each new sound
	 * releases the previous player first.
	 */
	private MediaPlayer player;
	/**
	 * Only the latest forced player is kept here; an earlier one still playing is not stopped and
	 * is released by its own completion listener.
	 */
	private MediaPlayer forcedPlayer;
	private MediaPlayer loopPlayer;
	/**
	 * Raw list of Integer resource ids; a null element ends playback at that point.
	 */
	private List playlist;
	private int playlistIndex = 0;
	private boolean playlistActive = false;
	private final PhoneStateListener phoneListener = new CallStateListener(this);

	private boolean isInCall()
	{
		// Only MODE_IN_CALL counts, so in any other audio mode a newly started player keeps full
		// volume.
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audio != null && (audio.getMode() == AudioManager.MODE_IN_CALL);
	}

	private void setQuietVolume(MediaPlayer player)
	{
		if (player == null)
			return;
		// Low volume on a logarithmic scale
		final double log1 = Math.log(100-10) / Math.log(100);
		final float volume = (float)(1 - log1);
		player.setVolume(volume, volume);
	}

	/**
	 * Called from the completion listener of each playlist sound. Example with three ids: after
	 * entry 0 ends the index becomes 1 and entry 1 plays, then entry 2, and when the index reaches
	 * 3 the lock is cleared and the index reset to 0.
	 */
	private synchronized void playNextInPlaylist()
	{
		playlistIndex++;
		if(playlistIndex >= playlist.size())
		{
			LogUtils.logDebug("skat", "Плейлист воспроизведения закончен, снимаем блокировку");

			playlistActive = false;
			playlistIndex = 0;
		}
		else
		{
			LogUtils.logDebug("skat", "Проигрываем следующий звук в списке, позиция: " + playlistIndex);

			Integer resId = (Integer) playlist.get(playlistIndex);
			if(resId != null)
			{
				playResourceId(resId);
			}
			else
			{
				LogUtils.logDebug("skat", "Список воспроизведения закончился");

				playlistActive = false;
			}
		}
	}

	/**
	 * Plays one playlist entry on the one-shot slot; it does not check playlistActive, because the
	 * playlist itself calls it.
	 */
	private synchronized void playResourceId(int resId)
	{
		LogUtils.logDebug("skat", "Воспроизводим звук " + resId);

		if(player != null)
		{
			LogUtils.logDebug("skat", "Убиваем старый плеер");

			try {
				player.release();
			}catch(Exception ex) {
				LogUtils.logDebug("skat", ex.getLocalizedMessage());
			}
            player = null;
		}
		
		player = MediaPlayer.create(context, resId);
		
		if(player == null)
		{
			LogUtils.logDebug("skat", "Ошибка создания плеера для " + resId);

			// A resource that cannot be opened ends the whole playlist, so later one-shot requests
			// are accepted again.
			playlistActive = false;
			
			return;
		}
		
		if (isInCall())
			setQuietVolume(player);

		// Releases the field rather than the callback argument, nulls it so stopOneShot and the
		// volume methods skip it, then advances the list. Any exception clears playlistActive so
		// one-shots are not blocked forever.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override public void onCompletion(MediaPlayer player)
					{
						try
						{
							if(SoundPlayer.this.player != null)
                            {
                                try {
                                    SoundPlayer.this.player.release();
                                }catch(Exception ex) {
									LogUtils.logDebug("skat", ex.getLocalizedMessage());

								}
                            }
							
							SoundPlayer.this.player = null;
							
							playNextInPlaylist();
						}
						catch (Exception ex)
						{
							LogUtils.logError("skat", "Проблемы при воспроизведении звука");

							playlistActive = false;
						}
					}
				});
		
		player.start();
	}

	/**
	 * Plays on forcedPlayer whatever the state of playlistActive and the one-shot slot, so it can
	 * overlap other sounds. If the player cannot be created, onDone is never run.
	 */
	private synchronized void playForcedUri(String uri, final Runnable onDone)
	{
		LogUtils.logDebug("skat", "Воспроизводим звук (принудительно) " + uri);

		forcedPlayer = MediaPlayer.create(context, Uri.parse(uri));
		// setQuietVolume returns early on null, so calling it before the null check has no effect
		// on failure.
		if (isInCall())
			setQuietVolume(forcedPlayer);

		if(forcedPlayer == null)
		{
			LogUtils.logDebug("skat", "Ошибка созднаия плеера");

			return;
		}

		forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override public void onCompletion(MediaPlayer mediaPlayer)
			{
				if(mediaPlayer != null)
				{
					try
					{
						mediaPlayer.release();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

						LogUtils.logError("skat", "Ошибка при удалении плеера");
					}
				}
				// Called after the sound is played back, or if an error happens
				if (onDone != null)
					onDone.run();
			}
		});

		forcedPlayer.start();
	}

	private void setFullVolume(MediaPlayer player)
	{
		if (player == null)
			return;
		player.setVolume(1.0f, 1.0f);
	}

	/**
	 * Not synchronized; the call-state listener calls it. Each slot has its own try because a slot
	 * can still hold a player already released by its completion listener, and isPlaying then
	 * throws IllegalStateException.
	 */
	public void lowerVolumeWhilePlaying()
	{
		try {
			// Note: Multiple instances can be playing
			if (player != null && player.isPlaying())
				setQuietVolume(player);
		} catch (IllegalStateException e) {}
		try {
			if (forcedPlayer != null && forcedPlayer.isPlaying())
				setQuietVolume(forcedPlayer);
		} catch (IllegalStateException e) {}
		try {
			if (loopPlayer != null && loopPlayer.isPlaying())
				setQuietVolume(loopPlayer);
		} catch (IllegalStateException e) {}
	}

	/**
	 * Returns URI for playing the sound with the given key.
	 * If the value is "default", returns URI of the default sound resource.
	 */
	public static String getSoundUri(Context context, String key)
	{
		// A null key or a blank value gives null. Any value other than "default" is returned
		// unchanged, and "default" maps to the Integer resource in PreferenceDefaults. A missing
		// preference reads as "default".
		if (key == null)
			return null;
		String uri = App.getPreferences(context)
				.getString(key, "default");
		if (AppUtils.isBlank(uri)) {
			LogUtils.logWarning(TAG, String.format(Locale.US, "Value for sound '%s' is set to empty", key));
			return null;
		}
		if (! uri.equals("default")) {
			LogUtils.logDebug(TAG, String.format(Locale.US, "Value for sound '%s' from settings is '%s'", key, uri));
			return uri;
		}
		Integer defaultValue = (Integer) PreferenceDefaults.getDefaults().get(key);
		if (defaultValue != null) {
			LogUtils.logDebug(TAG, String.format(Locale.US, "Value for sound '%s' is default", key));
			uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
					+ "/" + defaultValue;
			return uri;
		}
		LogUtils.logWarning(TAG, String.format(Locale.US, "Value for sound '%s' is not set", key));
		return null;
	}

	/**
	 * Play the sound, replacing the current one-shot sound
	 */
	public void playSound(String key)
	{
		playSoundThen(key, null);
	}

	/**
	 * Play the sound, replacing the current one-shot sound, then run onDone
	 */
	public void playSoundThen(String key, Runnable onDone)
	{
		playSoundInternal(key, false, onDone);
	}

	/**
	 * Play the sound; if isSuper, on a separate player regardless of the playlist
	 */
	public void playSoundForced(String key, boolean isSuper)
	{
		playSoundInternal(key, isSuper, null);
	}

	/**
	 * Play the sound
	 */
	public void playSoundInternal(String key, boolean isSuper, Runnable onDone)
	{
		LogUtils.logDebug(TAG, "Play sound " + key + (isSuper? " force" : ""));
		String uri = getSoundUri(context, key);
		if (uri == null)
			return;
		// A forced sound plays regardless of the playlist. Otherwise it goes to the one-shot slot
		// and is dropped while a playlist runs, and then onDone is never run.
		if (isSuper)
			playForcedUri(uri, onDone);
		else
			playOneShotUriThen(uri, onDone);
	}

	public synchronized void playLooped(String key)
	{
		LogUtils.logDebug(TAG, "Play infinite sound " + key);
		// Keeps at most one looped sound: the previous one is stopped and released even if the new
		// key resolves to nothing.
		stopLooped();

		String uri = getSoundUri(context, key);
		if (uri == null)
			return;
		loopPlayer = MediaPlayer.create(context, Uri.parse(uri));
		if (loopPlayer == null) {
			LogUtils.logWarning(TAG, "Infinite player is not created");
			return;
		}
		// A looping player never fires completion, so only stopLooped releases it.
		loopPlayer.setLooping(true);
		if (isInCall())
			setQuietVolume(loopPlayer);
		loopPlayer.start();

	}
	
	/**
	 * Starts the first Integer resource id on the one-shot slot; playNextInPlaylist plays the
	 * rest. An empty list only clears the flag. The list is kept by reference, not copied.
	 */
	public synchronized void playPlaylist(List listOfResourceIds)
	{
		playlistActive = true;
		playlist = listOfResourceIds;
		
		if(playlist.size() == 0)
		{
			playlistActive = false;
			
			return;
		}

		playlistIndex = 0;

		LogUtils.logDebug("skat", "Воспроизводим список длиной в " + playlist.size());

		playResourceId((Integer) playlist.get(0));
	}

	public synchronized void playOneShot(int resId)
	{
		LogUtils.logDebug("skat", "Воспроизводим одиночный звук " + resId);

		// Dropped, not queued, while a playlist runs.
		if(playlistActive)
		{
			LogUtils.logDebug("skat", "игнорируем воспроизведение, проигрывается список");

			return;
		}

		if(player != null)
		{
			LogUtils.logDebug("skat", "Убиваем старый плеер");

			try {
				player.release();
			}catch(Exception ex) {
				LogUtils.logDebug("skat", ex.getLocalizedMessage());
			}
			player = null;
		}

		player = MediaPlayer.create(context, resId);

		if(player == null) return;

		if (isInCall())
			setQuietVolume(player);

		// The listener's parameter shadows the field, so it releases the finished player while the
		// field still points at it until the next sound or stopOneShot replaces it.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override public void onCompletion(MediaPlayer player)
			{
				if(player != null)
				{
					try
					{
						player.release();
					}
					catch (Exception ex)
					{
						LogUtils.logError("skat", "Проблемы при воспроизведении одиночного звука");
					}
				}
			}
		});

		try
		{
			player.start();
		}
		catch (Exception ex)
		{
			LogUtils.logError("skat", "Проблемы при началом воспроизведении одиночного звука");
		}
	}
	
	public void playOneShotUri(String uri)
	{
		playOneShotUriThen(uri, null);
	}
	
	/**
	 * Same as playOneShot but for a URI and with a completion callback; onDone is not run when the
	 * request is dropped or the player cannot be created.
	 */
	public synchronized void playOneShotUriThen(String uri, Runnable onDone)
	{
		LogUtils.logDebug("skat", "Воспроизводим одиночный звук " + uri);

		if(playlistActive)
		{
			LogUtils.logDebug("skat", "игнорируем воспроизведение, проигрывается список");
			
			return;
		}

        if(player != null)
		{
            LogUtils.logDebug("skat", "Убиваем старый плеер");

            try {
                player.release();
            }catch(Exception ex) {
				LogUtils.logDebug("skat", ex.getLocalizedMessage());
            }
            player = null;
		}
		// Only IllegalStateException is caught here; other exceptions from create reach the
		// caller.
		try {
			player = MediaPlayer.create(context, Uri.parse(uri));
		} catch (IllegalStateException e) {
			LogUtils.logWarning(TAG, "Проблемы при воспроизведении одиночного звука: " + e.toString());
		}

		if (player == null)
			return;
		if (isInCall())
			setQuietVolume(player);

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override public void onCompletion(MediaPlayer player)
					{
						if(player != null)
						{
							try
							{
								player.release();
							}
							catch (Exception ex)
							{
								LogUtils.logError("skat", "Проблемы при воспроизведении одиночного звука");
							}
						}
						// Called after the sound is played back, or if an error happens
						if (onDone != null)
							onDone.run();
					}
				});
		try {
            player.start();
		} catch (Exception ex) {
			LogUtils.logError("skat", "Проблемы при началом воспроизведении одиночного звука");
        }
	}

	/**
	 * Resource-id variant of playForcedUri without a callback; quiet volume is applied after the
	 * listener is set, with the same result.
	 */
	public synchronized void playForcedResource(int resId)
	{
		LogUtils.logDebug("skat", "Воспроизводим звук (принудительно) " + resId);

		forcedPlayer = MediaPlayer.create(context, resId);
		
		if(forcedPlayer == null)
		{
			LogUtils.logDebug("skat", "Ошибка созднаия плеера");

			return;
		}
		
		forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override public void onCompletion(MediaPlayer mediaPlayer)
				{
					if(mediaPlayer != null)
					{
						try
						{
							mediaPlayer.release();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();

							LogUtils.logError("skat", "Ошибка при удалении плеера");
						}
					}
				}
			});
		
		if (isInCall())
			setQuietVolume(forcedPlayer);

		forcedPlayer.start();
	}
	
	/**
	 * Останавливаем одиночное воспроизведение
	 */
	public synchronized void stopOneShot()
	{
		// Also ends a running playlist: stop does not fire the completion listener, so
		// playNextInPlaylist is not reached, and the flag is cleared below.
		if(player == null) return;

		try {
			// isPlaying can throw IllegalStateException on a player its completion listener
			// already released; that is ignored, and release is still attempted.
			if (player.isPlaying()) {
				player.stop();
                // The 50 ms pause between stop and release holds this object's lock, so other
                // synchronized calls wait during it.
                try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
            }
		} catch (IllegalStateException e) {
			// NOP
		}
        try {
            player.release();
        } catch (Exception ex) {
			LogUtils.logDebug(TAG, ex.getLocalizedMessage());
        }
        player = null;
        playlistActive = false;
	}
	
	/**
	 * Останавливаем непрерывное воспроизведение
	 */
	public synchronized void stopLooped()
	{
		// There is no IllegalStateException guard here; this slot's player is released only by
		// this method, which nulls the field afterwards.
		if(loopPlayer == null) return;

		if (loopPlayer.isPlaying()) {
			loopPlayer.stop();
            try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
        }
        loopPlayer.release();
        loopPlayer = null;
	}
	
	/**
	 * Counterpart of lowerVolumeWhilePlaying: every slot still playing goes back to 1.0 on both
	 * channels, even one that was started quiet.
	 */
	public void restoreVolume()
	{
		try {
			// Note: Multiple instances can be playing
			if (player != null && player.isPlaying())
				setFullVolume(player);
		} catch (IllegalStateException e) {}
		try {
			if (forcedPlayer != null && forcedPlayer.isPlaying())
				setFullVolume(forcedPlayer);
		} catch (IllegalStateException e) {}
		try {
			if (loopPlayer != null && loopPlayer.isPlaying())
				setFullVolume(loopPlayer);
		} catch (IllegalStateException e) {}
	}
	
	/**
	 * Static nested class that holds an explicit reference to its SoundPlayer.
	 */
	private static class CallStateListener extends PhoneStateListener
	{
		SoundPlayer owner;
		
		public CallStateListener(SoundPlayer owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Idle restores volume; any other state, such as ringing or off-hook, lowers it.
			if (state == TelephonyManager.CALL_STATE_IDLE)
				owner.restoreVolume();
			else
				owner.lowerVolumeWhilePlaying();
		}
	}
}
