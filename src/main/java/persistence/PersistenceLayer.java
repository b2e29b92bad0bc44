/*
 * Persists taxometer state to an encrypted private file and rebuilds it on startup. saveState
 * serialises the TaxometrState fields and its counter collections into one JSONObject on the
 * calling thread, then posts the encrypted file write to a dedicated HandlerThread. restoreState
 * replaces state with a fresh TaxometrState, then reads and decrypts the same file. It fills the
 * scalar fields first and only then parses counters, extras, extra counters and the fix counter.
 * Every accessor that reaches state.stand needs restoreState to have created state first, and
 * deleteSavedState removes the file that both sides use.
 */
package persistence;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import app.ticker.RepeatingTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.CryptoUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.FixTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.TaxCounter;

public abstract class PersistenceLayer {
	protected Map<Integer, Integer> settings;
	protected Location lastLocation = null;
	protected boolean active = false;

	protected TaxometrState state;
	protected SkatService service;

	//<editor-fold desc="Rates and counters">
	protected RepeatingTask primaryRates, secondaryRates, tertiaryRates;
	/**
	 * Raw list that getRate indexes into. Entries are cast to Rate and handed out as copies.
	 */
	protected List rates; // all available rates

	protected boolean taxometrReady, loading;
	
	protected Integer roundingScale = 15;

	/**
	 * All saves are posted to this one looper, so file writes run in the order they were posted
	 * and never overlap each other.
	 */
	protected HandlerThread writeThread;
	protected Handler writeHandler;

	//</editor-fold>
	public PersistenceLayer() {
		// The thread is started before getLooper is called, because the Handler needs a running
		// looper to attach to.
		this.writeThread = new HandlerThread("PersistenceLayer Write Handler");
		this.writeThread.start();
		this.writeHandler = new Handler(this.writeThread.getLooper());
	}



	//<editor-fold desc="Парсеры данных">
	private SparseArray<TaxCounter> parseCounters(JSONObject j) {
		SparseArray<TaxCounter> counters = new SparseArray<>();

		try {
			this.log("Загружаем счетчики");

			JSONArray jcounters = j.getJSONArray("counters");

			for (int i = 0; i < jcounters.length(); i++) {
				JSONObject jcounter = jcounters.getJSONObject(i);
				TaxCounter counter = new TaxCounter(jcounter);
				int rid = counter.getRate().getId();
				counters.put(rid, counter);
			}
		} catch (Exception ignored) {
			this.log("Ошибка загрузки счетчиков" + ignored.toString());
		}

		return counters;
	}

	/**
	 * Returns an empty or partly filled list when "extras" is missing or an entry fails to parse.
	 */
	private List parseExtras(JSONObject j) {
		List extras = new ArrayList<>();

		try {
			this.log("Загружаем доп услуги");

			JSONArray jextras = j.getJSONArray("extras");

			for (int i = 0; i < jextras.length(); i++) {
				JSONObject jextra = jextras.getJSONObject(i);
				OrderExtra extra = new OrderExtra(jextra);

				extras.add(extra);
			}
		} catch (Exception ignored) {
			this.log("Ошибка загрузки доп услуг" + ignored.toString());
		}

		return extras;
	}

	/**
	 * Counters are keyed by the global extra's entity id cast to Integer. A failed cast or parse
	 * is caught and stops the loop, keeping the entries already added.
	 */
	private SparseArray<ExtraTaxCounter> parseExtraCounters(JSONObject j) {
		SparseArray<ExtraTaxCounter> counters = new SparseArray<>();

		try {
			this.log("Загружаем счетчики доп услуг");
			JSONArray jcounters = j.getJSONArray("extrasCounters");

			for (int i = 0; i < jcounters.length(); i++) {
				JSONObject jcounter = jcounters.getJSONObject(i);
				ExtraTaxCounter counter = new ExtraTaxCounter(jcounter);
				int xid = (Integer) counter.getGlobalExtra().getEntityId();
				counters.put(xid, counter);
			}
		} catch (Exception ignored) {
			this.log("Ошибка загрузки доп услуг " + ignored.toString());
		}

		return counters;
	}

	/**
	 * Returns null when "fix_counter" is absent or anything fails. The rate is chosen by fallback:
	 * first the stored rate string, then the current order's rate, then the first entry of rates.
	 * A null order makes the order lookup throw, and the catch below then returns null.
	 */
	private FixTaxCounter parseFixCounter(JSONObject j) {
		FixTaxCounter fix = null;

		try {
			this.log("Загружаем фиксированный счетчик");
			if (j.has("fix_counter")) {
				JSONObject jfix = j.getJSONObject("fix_counter");
				Rate rate = null;

				try {
					rate = new Rate(jfix.getString("rate"));
				} catch (JSONException e) {
					this.log("Не удалось загрузить данные тарифа для фиксированного счетчика");
				}

				if (rate == null) {
					rate = this.state.stand.order.getRate();
				}

				if (rate == null) {
					rate = this.getRate(0);
					this.log("Используем первый доступный тариф");
				}

				// The amount is parsed from a string so that BigDecimal keeps the exact decimal
				// digits, for example "150.50" stays 150.50.
				BigDecimal fix_amount = new BigDecimal(jfix.getString("fix_amount"));
				fix = new FixTaxCounter(this.state.stand.order, rate, fix_amount, this.taxometrReady);
				fix.totalTime = jfix.getInt("totalTime");
				fix.standTime = jfix.getInt("standTime");
				fix.waitTime = jfix.getInt("waitTime");
				fix.distance = jfix.getDouble("dist");
			}
			else {
				this.log("Фикс счетчик отсутствует в сохранененном состоянии");
			}
		} catch (Exception e) {
			this.log("Ошибка загрузки фикс счетчика" + e.toString());
			e.printStackTrace();
		}

		return fix;
	}
	//</editor-fold>

	private JSONObject readSavedState() {
		JSONObject j = null;

		try {
			String state;

			CryptoUtils.getCipherHolder();
			String filename = "taxometrstate";
			FileInputStream fis = this.service.openFileInput(filename);
			try {
				CipherInputStream cis = new CipherInputStream(fis, CryptoUtils.getDecryptCipher());
				InputStreamReader ir = new InputStreamReader(cis);
				BufferedReader br = new BufferedReader(ir);
				StringBuilder b = new StringBuilder();

				String line;
				// readLine drops line terminators while joining. The JSON written by saveState is
				// a single line, so nothing is lost.
				while ((line = br.readLine()) != null) {
					b.append(line);
				}

				// Closing the cipher stream also closes fis. The finally block still closes fis
				// when reading throws before this point.
				cis.close();

				state = b.toString();
			} finally {
				fis.close();
			}

			if (state != null) {
				j = new JSONObject(state);
			}
		} catch (FileNotFoundException e) {
			this.log("Файл состояния таксометра не найден: " + e.toString());
		} catch (JSONException e) {
			this.log("Ошибка загрузки json состояния таксометра: " + e.toString());
		} catch (IOException e) {
			this.log("Ошибка чтения файла состояния таксометра: " + e.toString());
			FirebaseCrashlytics.getInstance().log("Ошибка чтения файла состояния таксометра: " + e.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return j;
	}

	void activate() {
		this.active = true;
	}

	void deactivate() {
		this.active = false;
	}

	public void deleteSavedState() {
		LogUtils.logVerbose("skatService", "Удаляем файл состояния таксометра");

		File dir = this.service.getFilesDir();
		File file = new File(dir, "taxometrstate");
		file.delete();
	}

	public TaxometrState getState() {
		return this.state;
	}

	public Order getOrder() {
		return this.state.stand.order;
	}

	/**
	 * Returns a copy, so callers can change the rate without altering the shared list. An
	 * out-of-range index or a null entry gives null.
	 */
	public Rate getRate(int idx) {
		try {
			Rate r = (Rate) this.rates.get(idx);
			if (r == null) return null;
			return r.copy();
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public List getRates() {
		return this.rates;
	}

	public boolean isActive() { return this.active; }

	/**
	 * With no readable file, state stays a fresh default TaxometrState. If any required scalar key
	 * is missing or malformed, the method returns after reporting, leaving some scalars set and
	 * the collections empty.
	 */
	public void restoreState() {
		this.state = new TaxometrState();

		JSONObject j = readSavedState();
		if (j == null) return;

		try {
			this.state.data.rate = new Rate(j.getString("rate"));
			this.state.data.totalTime = j.getInt("totalTime");
			this.state.data.distance = (float) j.getDouble("totalDistance");
			this.state.data.seatPrice = new BigDecimal(j.getString("seatPrice"));
			this.state.data.waitingPrice = new BigDecimal(j.getString("waitingPrice"));
			this.state.data.standTime = j.getInt("standTime");
			this.state.data.waitingModeEnabled = j.getBoolean("isWaitingModeEnabled");
			this.state.data.waitTime = j.getInt("waitTime");
			this.state.data.seatPriceSet = j.getBoolean("seatPriceHasAlreadySet");

			BigDecimal waypointMarkup = null;
			// optString with a null fallback yields null only when the key is absent. saveState
			// removes the key for a null markup, so a null markup round-trips as null.
			String wpValue = j.optString("waypointMarkup", null);
			if (wpValue != null) {
				waypointMarkup = new BigDecimal(j.getString("waypointMarkup"));
			}
			this.state.data.waypointMarkup = waypointMarkup;
		} catch (JSONException e) {
			FirebaseCrashlytics.getInstance().log(j.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			return;
		}

		// Each collection parser catches its own errors, so one broken section does not block the
		// others.
		this.state.data.taxCounters = this.parseCounters(j);
		this.state.data.extras = this.parseExtras(j);
		this.state.data.extraCounters = this.parseExtraCounters(j);
		this.state.data.fixCounter = this.parseFixCounter(j);
	}

	public void log(String m) {
		LogUtils.logDebug("PersistenceLayer", m);
	}

	/**
	 * Nothing is written while no rate is set, so the file keeps its previous content. The JSON
	 * snapshot is built here from live state, and the posted task only serialises j, which is not
	 * changed after posting.
	 */
	public void saveState() {
		if (this.state.data.rate == null) {
			this.log("Тариф не установлен, состояние не сохраняем");
			return;
		}

		final JSONObject j = new JSONObject();

		try {
			// The rate is stored as JSON text inside a string, matching new
			// Rate(j.getString("rate")) in restoreState.
			j.put("rate", this.state.data.rate.toJson().toString());
			j.put("totalDistance", this.state.data.distance);
			j.put("standTime", this.state.data.standTime);
			j.put("totalTime", this.state.data.totalTime);
			j.put("waitTime", this.state.data.waitTime);
			j.put("isWaitingModeEnabled", this.state.data.waitingModeEnabled);
			j.put("seatPrice", this.state.data.seatPrice);
			j.put("waitingPrice", this.state.data.waitingPrice);
			j.put("seatPriceHasAlreadySet", this.state.data.seatPriceSet);

			String waypointPrice = null;
			if (this.state.data.waypointMarkup != null) {
				waypointPrice = this.state.data.waypointMarkup.toString();
			}
			// JSONObject.put with a null value removes the key, so an absent key means no markup.
			j.put("waypointMarkup", waypointPrice);
		} catch (JSONException e) {
			this.log("Ошибка сохранения таксометра");
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		try {
			JSONArray jcounters = new JSONArray();

			// SparseArray iteration by index visits keys in ascending order.
			for (int i = 0; i < this.state.data.taxCounters.size(); i++) {
				int rid = this.state.data.taxCounters.keyAt(i);
				TaxCounter cntr = (TaxCounter) this.state.data.taxCounters.get(rid);
				JSONObject jcounter = cntr.toJson();

				jcounters.put(jcounter);
			}

			j.put("counters", jcounters);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONArray jextras = new JSONArray();

			for (OrderExtra e : (List<OrderExtra>) this.state.data.extras) {
				jextras.put(e.toJson());
			}

			j.put("extras", jextras);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONArray jextraCounters = new JSONArray();

			for (int i = 0; i < this.state.data.extraCounters.size(); i++) {
				int rid = this.state.data.extraCounters.keyAt(i);
				ExtraTaxCounter cntr = (ExtraTaxCounter) this.state.data.extraCounters.get(rid);
				JSONObject jcounter = cntr.toJson();

				jextraCounters.put(jcounter);
			}

			j.put("extrasCounters", jextraCounters);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (this.state.data.fixCounter != null) {
				j.put("fix_counter", this.state.data.fixCounter.toJson());
			}
		} catch (Exception e) {
			this.log("Ошибка сохранения фик счетчика " + e.toString());
			e.printStackTrace();
		}

		this.writeHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					CryptoUtils.getCipherHolder();
					// Mode 0 is MODE_PRIVATE, which replaces any existing file. Closing the writer
					// also closes the CipherOutputStream, which finishes the cipher and writes the
					// last block.
					OutputStreamWriter os = new OutputStreamWriter(new CipherOutputStream(service.openFileOutput("taxometrstate", 0), CryptoUtils.getEncryptCipher()));
					try {
						os.write(j.toString());

						LogUtils.logVerbose("skatService", "сохраняем таксометр\n" + j.toString());
					} finally {
						os.close();
					}
				} catch (IOException e) {
					log("Ошибка записи файла состояния таксометра: " + e.toString());
					FirebaseCrashlytics.getInstance().log("Ошибка записи файла состояния таксометра: " + e.toString());
					FirebaseCrashlytics.getInstance().recordException(e);
				}

				log("Состояние таксометра сохранено в файл");
			}
		});
	}

	/**
	 * state must already exist, i.e. restoreState has run, or this throws NullPointerException.
	 */
	public void setOrder(Order v) {
		this.state.stand.order = v;
	}
}
