/*
 * Runs a taximeter for one order on top of a persistence layer that holds the shared meter state,
 * the rate list and the saved snapshot. loadRates reads rates from an encrypted local file.
 * findRate or parseRate looks them up by id, and applyRate creates or replaces the per-rate
 * counters in the state. startOrder attaches an order, syncs its extras into extra counters, saves
 * and starts three timers; onLocation then feeds filtered GPS distance into the active counters
 * and switches rates at region borders. finishOrder stops the timers, applies minimum fare,
 * rounding, markup and discount, and drops the saved state, while the build methods render the
 * same state as check JSON, invoice text or summary JSON.
 */
package persistence;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Debug;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ticker.StandTimerTask;
import app.ticker.TargetTickTask;
import app.ticker.TaxMeterTask;
import app.util2.AppUtils;
import app.util2.CryptoUtils;
import app.util2.LogUtils;
import currency.SoundPlayer;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;
import su.zenlebex.client54_deliveio.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.FixTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.TaxCounter;

public class Taxometr extends PersistenceLayer {
    /**
     * Tells whether fixes fall inside the current rate's region; onLocation uses it to switch
     * rates, and applyRate and restoreState set its region id.
     */
    public RegionTracker regionTracker;

    /**
     * Display names of rates that are not private, in file order; position n here maps to an index
     * in rates through nonFixedRateIndexes.
     */
    public List nonFixedRateNames;

    /**
     * First line of the rates file as read by loadRates; set to "0" when the file is missing or
     * cannot be read.
     */
    public String savedRatesState = null;
    public Integer defaultRateId = 0;

    /**
     * Preference taxometr_multi: when set, each non-fixed rate keeps its own counter and a fixed
     * rate counts distance through the fix counter; otherwise applyRate keeps a single counter
     * that is swapped on each rate change.
     */
    private boolean multiMode;

    private final SoundPlayer soundController;

    private final SharedPreferences preferences;

    /**
     * Maps a position in nonFixedRateNames to the index of that rate in rates, e.g. rates [private
     * #5, public #7] gives {0: 1}.
     */
    private Map nonFixedRateIndexes;

    /**
     * elapsedRealtime in milliseconds of the last fix that got through onLocation; 0 means none
     * yet, which onLocation treats as an average speed of 0.
     */
    private long lastFixTime = 0;
    /**
     * True until the first accepted fix, which takes the seat price from the current rate; reset
     * sets it back.
     */
    private boolean firstFix = true;
    /**
     * Preference taxometr_calc_slow: lets distance below the changeover speed but above 1 km/h
     * count even when the rate has no automatic stationary fare.
     */
    private boolean slowCalc = true;

    private static final String TAG_LOG = "Taxometr";

    /**
     * Creates the state, empty rate tables, sound player and region tracker, then reads the meter
     * preferences; reloadSettings re-reads the same keys.
     */
    public Taxometr(SkatService service) {
        this.state = new TaxometrState();
        this.service = service;
        soundController = new SoundPlayer(service);
        this.rates = new ArrayList<Rate>();
        this.settings = new HashMap<Integer, Integer>();
        this.nonFixedRateNames = new ArrayList<String>();
        this.nonFixedRateIndexes = new HashMap<Integer, Integer>();
        this.regionTracker = new RegionTracker(service);

        preferences = App.getDefaultPreferences();

        // taxometrsave_interval is in seconds; startTimers multiplies it by 1000 for the save
        // timer period. A non-numeric value throws NumberFormatException here.
        this.roundingScale = Integer.parseInt(preferences.getString("taxometrsave_interval", "10")); // секунды
        taxometrReady = preferences.getString("taxometr_fix_stand", "0").equals("1");
        loading = preferences.getString("taxometr_stand_without_gps", "0").equals("1");
        slowCalc = preferences.getString("taxometr_calc_slow", "1").equals("1");
        this.multiMode = preferences.getString("taxometr_multi", "0").equals("1");

        log("Выполнен конструктор таксометра");
    }

    /**
     * Builds the check JSON for summ and returns "{}" unless both a rate and an order are present.
     * Extras without a total price get one computed from summ and stored on the extra, so later
     * calls reuse that price.
     */
    public String buildCheckJson(BigDecimal summ) {
        Rate r = this.state.data.rate;
        Order o = this.state.stand.order;

        JSONObject jObject = new JSONObject();

        if (r != null && o != null) {
            // Each extra counter contributes its stat JSON plus amount, keyed by extra id; a
            // counter that fails is logged and skipped, and the rest still go in.
            JSONObject countersExtra = new JSONObject();
            for (int i = 0; i < state.data.extraCounters.size(); i++) {
                int rateId = state.data.extraCounters.keyAt(i);
                TaxCounter extraCounter = state.data.extraCounters.get(rateId);
                try {
                    JSONObject counterJson = extraCounter.toStatJson();
                    counterJson.put("amount",extraCounter.getAmount());
                    countersExtra.put(String.valueOf(rateId), counterJson);
                } catch (JSONException e) {
                    LogUtils.logDebug("skatService", "Ошибка формирования json чека: " + e.getStackTrace().toString());
                }
            }
            JSONObject counters = new JSONObject();
            // A JSONException anywhere below stops filling the remaining keys, but the partly
            // built object is still returned.
            try {
                if (state.data.fixCounter != null)
                    counters.put("fix", state.data.fixCounter.toStatJson());
                for (int i = 0; i < state.data.taxCounters.size(); i++) {
                    TaxCounter cntr = state.data.taxCounters.valueAt(i);
                    counters.put(String.valueOf(cntr.getRate().getId()), cntr.toStatJson());
                }
                // Margin and discount appear only when positive, so an order with no markup has no
                // "margin" key at all.
                if (o.getMarkupAmount(summ).signum() > 0)
                    jObject.put("margin", o.getMarkupAmount(summ).toPlainString());
                if (o.getDiscountAmount(summ).signum() > 0)
                    jObject.put("discount", o.formatDiscount(summ));
                jObject.put("seat", state.data.seatPrice);
                jObject.put("wait", state.data.waitingPrice);
                jObject.put("waitTime", state.data.waitTime);
                jObject.put("counters", counters);
                jObject.put("extrasCounters", countersExtra);

                if (o.getExtras() != null && o.getExtras().size() > 0) {
                    JSONArray jArray = new JSONArray();
                    for (OrderExtra extra : (List<OrderExtra>) o.getExtras()) {
                        if (extra.getTotalPrice() == null)
                            extra.setTotalPrice( extra.calculatePrice(summ, state.data.extraCounters));
                        jArray.put(extra.toJson());
                    }
                    jObject.put("extras", jArray);
                }
            } catch (JSONException e) {
                LogUtils.logDebug("skatService", "Ошибка формирования json чека: " + e.getStackTrace().toString());
            }
        }
        return jObject.toString();
    }

    /**
     * Current metered fare on the stand; finishOrder writes its final amount to baseFare instead,
     * which getFare returns.
     */
    public BigDecimal getPrice() {
        return state.stand.fare;
    }

    /**
     * settings maps rate id to position in rates, so the lookup runs id -> index ->
     * getRate(index). An unknown id falls back to the rate at index 0, which is null when no rates
     * are loaded.
     */
    public Rate findRate(Integer id) {
        Rate defaultRate = getRate(0);
        if (defaultRate == null)
            LogUtils.logDebug(TAG_LOG, "No rates available");

        Integer resultId = settings.get(id);
        if (resultId != null)
            return getRate(resultId);
        else
            LogUtils.logWarning(TAG_LOG, String.format(Locale.US, "Rate %d not found. Returning first available rate #%s", id, defaultRate != null ? defaultRate.getId() : "null"));
        LogUtils.logError(TAG_LOG, "Rate not found. Returning first available rate");
        return defaultRate;
    }

    /**
     * Accepts a rate string such as "12+3" or "12-3", keeping only the part before the first + and
     * then before the first -, so both give findRate(12). A leading underscore makes an ad hoc
     * rate with that fare, e.g. "_150.50" gives fare 150.50 and no sku. Blank input, a bad number
     * or any other exception yields null, and the exception is recorded with Crashlytics.
     */
    public Rate parseRate(String string) {
        try {
            if (string.contains("+")) {
                String[] splitString = string.split("\\+");
                // A string made only of separators splits into an empty array, so the else branch
                // leaves an empty string, which the blank check below turns into null.
                if (splitString.length > 0)
                    string = splitString[0];
                else string = "";
            }
            if (string.contains("-")) {
                String[] splitString = string.split("-");
                if (splitString.length > 0)
                    string = splitString[0];
                else string = "";
            }
            if (AppUtils.isBlank(string))
                return null;
            if (string.startsWith("_")) {
                Rate rate = new Rate();
                rate.setFare(new BigDecimal(string.substring(1)));
                rate.data.sku = null;
                return rate;
            }
            return findRate(Integer.parseInt(string));
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().log(String.format("Error parsing rateString: %s", string));
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
            return null;
        }
    }

    /*********************************************************************************/
    /*
     * Методы геттеры
     */

    public int getStateCode() {
        // Despite the method name, the value is the stand time from the state data.
        return state.data.standTime;
    }

    public BigDecimal getFare() {
        return state.stand.baseFare;
    }

    public int getWaitingTime() {
        return state.data.waitTime;
    }

    /**
     * Creates three fresh tasks on each call: the stand timer and the meter at 1000 ms, and the
     * save timer at roundingScale seconds, e.g. 10 gives 10000 ms. Flag values are passed in at
     * creation, so settings changed later reach the tasks only after the next startTimers; callers
     * stop the old tasks first, as startOrder does.
     */
    public void startTimers() {
        log("Запускаем таймеры");
        this.primaryRates = new StandTimerTask(this.state, this.taxometrReady, this.loading, 1000);
        this.secondaryRates = new TaxMeterTask(this.service, this.state, this.multiMode, this.taxometrReady, 1000);
        this.tertiaryRates = new TargetTickTask(this, this.roundingScale * 1000);

        this.primaryRates.start2(true);
        this.secondaryRates.start2(true);
        this.tertiaryRates.start2(false);
    }

    /**
     * Each cancel has its own try, so a task that is still null before the first startTimers, or
     * one that fails to cancel, does not stop the others from being cancelled.
     */
    public void stopTimers() {
        log("Убиваем все таймеры таксометра");
        try { this.primaryRates.cancel(); } catch (Exception ignored) {}
        try { this.secondaryRates.cancel(); } catch (Exception ignored) {}
        try { this.tertiaryRates.cancel(); } catch (Exception ignored) {}
    }

    /**
     * Run by the third timer every taxometrsave_interval seconds: saves the state.
     */
    public void tick() {
        saveState();
    }

    /**
     * Rebuilds every rate table from the encrypted "rates" file: line one is kept as
     * savedRatesState, and each later line is parsed as one Rate. Returns false, with
     * savedRatesState "0", when the file is absent or reading fails. On success, while the meter
     * is active, it re-applies and saves the current rate, or the first rate if there is no
     * current rate and no non-private rate.
     */
    public boolean loadRates() {
        BufferedReader reader = null;
        log("Загружаем тарифы");

        // Tables are cleared before reading, so a failed load leaves them empty or partly filled
        // rather than holding the previous rates.
        this.rates.clear();
        this.settings.clear();
        this.nonFixedRateNames.clear();
        this.nonFixedRateIndexes.clear();

        int i = 0;

        // Taken before reading; it is this same object, not a newly parsed rate with its id, that
        // applyRateAndSave re-applies below.
        Rate defaultRate = this.state.data.rate;

        if (defaultRate != null) {
            if (defaultRate.hasId()) {
                log("Загружен тариф " + defaultRate.getId());
            }
        }

        try {
            try {
                CryptoUtils.getCipherHolder();
                reader = new BufferedReader(
                        new InputStreamReader(new CipherInputStream(this.service.openFileInput("rates"), CryptoUtils.getDecryptCipher()), "UTF-8")
                );
                this.savedRatesState = reader.readLine();
                String rateString;

                while ((rateString = reader.readLine()) != null) {
                    Rate rate = new Rate();
                    rate.parseFromString(rateString);
                    this.rates.add(rate);
                    // Example: lines for private rate #5 then public #7 give rates [#5, #7],
                    // settings {5: 0, 7: 1}, nonFixedRateNames [name of #7] and
                    // nonFixedRateIndexes {0: 1}. A duplicate id overwrites settings, so findRate
                    // resolves to its last line.
                    this.settings.put(rate.getId(), i);
                    if (!rate.isPrivate()) {
                        this.nonFixedRateNames.add(rate.getDisplayName());
                        this.nonFixedRateIndexes.put(this.nonFixedRateNames.size() - 1, i);
                    }
                    i++;
                }

            } catch (FileNotFoundException e) {
                LogUtils.logInfo("skat", "Нет сохраненных тарифов");
                this.savedRatesState = "0";
                return false;
            } catch (Exception e) {
                if (e.getClass() != FileNotFoundException.class) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                e.printStackTrace();
                this.savedRatesState = "0";
                log("Ошибка при загрузке тарифов");
                return false;
            } finally {
                // An IOException from close reaches the outer catch and makes the method return
                // false even after a good read.
                if (reader != null)
                    reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            log("Ошибка при закрытии файла тарифов");
            return false;
        }

        // Falls back to the first rate only when no rate was set and every loaded rate is private,
        // or none were loaded.
        if (defaultRate == null && this.nonFixedRateIndexes.size() == 0) {
            defaultRate = this.getRate(0);
        }

        if (this.isActive() && defaultRate != null) {
            log("Восстанавливаем тариф с учетом обновленных данных");
            this.applyRateAndSave(defaultRate, true);
        }

        return true;
    }

    /**
     * Handles one location fix. Only gps or fused providers count, and nothing is counted while
     * the meter is stopped or has no rate. Distance since the previous accepted fix is added to
     * the total and the active counters when speed is above the rate's changeover speed, or above
     * 1 km/h with automatic stationary fare or slow calculation. The region check may then switch
     * the rate.
     */
    public void onLocation(Location location) {
        double myspeed;

        // Under a debugger the reported speed is replaced by one derived from the fixes: metres
        // times 3600 over milliseconds gives km/h, e.g. 100 m in 10000 ms gives 36. Above 200 the
        // speed stays 0.
        if (Debug.isDebuggerConnected()) {
            location.setSpeed(0);
            if (lastLocation != null) {

                myspeed =
                        location.distanceTo(lastLocation) * 3600.0 / (SystemClock.elapsedRealtime() - lastFixTime); // км/ч

                if (myspeed <= 200)
                    location.setSpeed((float) myspeed);
            }
        }

        if (location.getProvider() != null && (location.getProvider().equals("gps") || location.getProvider().equals("fused"))) {
            if (state.stand.getStopped()) {
                log("Taximeter is paused. Do not process coordinates");
                // The position still moves forward while stopped, so the next fix measures only
                // from here and distance covered during the pause is not billed; lastFixTime is
                // left as is.
                this.lastLocation = location;
                return;
            }
        } else {
            log("Игнорируем координату не от GPS приемника");
            return;
        }

        try {
            // Location speed is in m/s; times 3.6 gives km/h, e.g. 10 m/s gives 36 km/h.
            state.stand.speed = location.getSpeed() * 3600F / 1000F;
        } catch (Exception ignored) {
        }

        TaxometrState.TaxometrData data = this.state.data;

        Rate activeRate = data.rate;
        TaxCounter activeCounter = null;
        if (activeRate == null) {
            log("Не загружен тариф. игнорируем координаты");
            return;
        } else if (data.taxCounters.get(activeRate.getId()) != null) {
            activeCounter = data.taxCounters.get(data.rate.getId());
        } else {
            log("Счетчик для тарифа " + state.data.rate.getDisplayName() + " еще не загружен");
        }

        double dist = 0;
        if (this.lastLocation != null) {

            log(location.getProvider() + " p: " + this.state.stand.getStopped() + " speed: " + this.state.stand.speed + "(" + this.state.data.rate.getChangeoverSpeed() + ") lon,lat " + location.getLongitude() + "," + location.getLatitude() +
                    " fix: " + this.state.stand.getGpsStand() + " dist:" + this.state.data.distance + " last:" + this.lastLocation.getLongitude() + "," + this.lastLocation.getLatitude());

            dist = location.distanceTo(this.lastLocation);

            // Average speed between fixes is metres * 3600 / elapsed ms = km/h, e.g. 500 m in
            // 20000 ms gives 90 km/h. With lastFixTime 0 it is taken as 0.
            myspeed = lastFixTime == 0 ? 0 : ( 3600.0 * dist ) / (double) (SystemClock.elapsedRealtime() - lastFixTime);    //Средняя скорость в км/ч

            // A jump above 200 km/h, e.g. 1000 m in 10000 ms = 360, drops the fix entirely:
            // neither lastLocation nor lastFixTime changes, so the next fix is compared with the
            // older one over the whole elapsed time.
            if (myspeed > 200) {
                log(String.format("Скачок координаты. Не учитываем ms %s", myspeed));

                Toast.makeText(this.service.getApplicationContext(),
                        "Скачок координаты. Не учитываем ",
                        Toast.LENGTH_LONG).show();

                LogUtils.logVerbose("skatService", "myspeed: " + myspeed + " speed: " + this.state.stand.speed + " dist: " + dist + " time: " + ((SystemClock.elapsedRealtime() - lastFixTime) / 1000.0));
                return;
            }

            log("myspeed: " + myspeed + " speed: " + this.state.stand.speed + " dist: " + dist + " time: " + ((SystemClock.elapsedRealtime() - lastFixTime) / 1000.0));
        }
        else {
            log("lastLocation is null");
        }


        if (this.lastLocation != null) {
            // Above the changeover speed the trip is billed by distance: a fixed rate in multi
            // mode feeds the fix counter, otherwise the active counter does; the stand is then
            // marked paused and disabled.
            if (this.state.stand.speed > this.state.data.rate.getChangeoverSpeed()) {
                this.state.data.distance += dist;
                if (data.rate.isFixed() && this.multiMode && this.state.data.fixCounter != null)
                    this.state.data.fixCounter.addDistance(dist);
                else if (activeCounter != null)
                    activeCounter.addDistance(dist);

                // Добавляем расстояние каждому счетчику доп. услуг
                for (int i = 0; i < this.state.data.extraCounters.size(); i++) {
                    TaxCounter counter = this.state.data.extraCounters.valueAt(i);
                    if (!counter.enabled)
                        counter.addDistance(dist);
                }

                this.state.stand.setPaused(true);
                this.state.stand.enabled = false;
                this.lastLocation = location;
            } else {
                // Below the changeover speed, distance counts only when moving faster than 1 km/h
                // and either the rate has automatic stationary fare or slow calculation is on; the
                // stand is re-enabled in any case.
                if (this.state.stand.speed > 1 && (data.rate.isAutoStationaryFare() || this.slowCalc)
                ) {
                    this.state.data.distance += dist;
                    if (data.rate.isFixed() && this.multiMode && this.state.data.fixCounter != null)
                        this.state.data.fixCounter.addDistance(dist);

                    else if (activeCounter != null)
                        activeCounter.addDistance(dist);

                    // Добавляем расстояние каждому счетчику доп. услуг
                    for (int i = 0; i < this.state.data.extraCounters.size(); i++) {
                        TaxCounter counter = this.state.data.extraCounters.valueAt(i);
                        if (!counter.enabled)
                            counter.addDistance(dist);
                    }
                }

                // lastLocation advances even when the distance was not counted, so slow movement
                // between fixes is dropped rather than carried over to the next fix.
                this.lastLocation = location;

                if (this.state.data.rate.isAutoStationaryFare())
                    this.state.stand.setPaused(false);
                this.state.stand.enabled = true;
            }
        } else {
            // The first fix after reset or startOrder only sets the reference point; no distance
            // is added.
            this.lastLocation = location;
        }

        // Region switching applies only to non-fixed rates once the tracker is ready. A rate
        // marked in-region switches to its switchTo rate on leaving the region, and an
        // out-of-region rate switches on entering it. switchRate saves state, and the service is
        // told of the change, with failures only logged.
        if (regionTracker.isReady() && !state.data.rate.isFixed()) {
            boolean regionContains = regionTracker.contains(location);
            LogUtils.logVerbose("skatService", "Попадание в регион: " + regionContains);
            if (!regionContains && state.data.rate.isInRegion()) {
                LogUtils.logVerbose("skatService", "Выход за пределы региона тарифа, переключаем тариф");
                Toast.makeText(this.service.getApplicationContext(),
                        "Выход за пределы региона тарифа, переключаем тариф",
                        Toast.LENGTH_LONG).show();
                int switchTo = state.data.rate.getSwitchTo();
                switchRate(switchTo, true);
                try {
                    service.changeRate(switchTo);
                } catch (Exception ex) {
                    LogUtils.logVerbose("skatService", "Ошибка при сообщении о смене тарифа");
                }
            } else if (regionContains && !state.data.rate.isInRegion()) {
                LogUtils.logVerbose("skatService", "Выход за пределы региона тарифа, переключаем тариф");
                Toast.makeText(this.service.getApplicationContext(),
                        "Выход за пределы региона тарифа, переключаем тариф",
                        Toast.LENGTH_LONG).show();
                int switchTo = state.data.rate.getSwitchTo();
                switchRate(switchTo, true);
                try {
                    service.changeRate(switchTo);
                } catch (Exception ex) {
                    LogUtils.logVerbose("skatService", "Ошибка при сообщении о смене тарифа");
                }
            }
        } else {
            LogUtils.logVerbose("skatService", "определение региона тарифа неактивно");
        }

        // Set only for fixes that reach this point; the early returns above leave it unchanged.
        lastFixTime = SystemClock.elapsedRealtime();

        // Reads data.rate after a possible region switch, so the seat price comes from the rate in
        // force at the first accepted fix.
        if (this.firstFix) {
            LogUtils.logVerbose("skatService", "Получена первая координата - берем посадку с определенного тарифа");

            state.data.seatPrice = state.data.rate.getPickUp();
            state.data.seatPriceSet = true;

            this.firstFix = false;
        }
    }

    /**
     * Timers are stopped before state.reset, so no timer task runs against the state while it is
     * cleared. lastLocation and firstFix are cleared so the next order starts without carried
     * distance and takes a new seat price.
     */
    public void reset() {
        LogUtils.logVerbose("skatService", "Сбрасываем таксометр");
        this.deactivate();
        this.stopTimers();
        this.state.reset();
        state.stand.setStopped(false);
        this.lastLocation = null;
        this.firstFix = true;
    }


    /**
     * Syncs the order's extras with the extra counters. Each extra with a rate and no total price
     * gets a counter, created on first sight with the current counter count as its index, and is
     * marked counting by enabled = false. Counters whose extra is no longer listed flip to enabled
     * = true, and their extra is kept in the result disabled. It expects an order on the stand, as
     * startOrder sets one before calling.
     */
    public List updateExtras(List extras) {
        List activeCounters = new ArrayList();

        if (extras != null) {
            for (Object extra1 : extras) {
                OrderExtra extra = (OrderExtra) extra1;

                // Extras with no rate, or with a total price already set, get no counter and are
                // not listed as active.
                if (extra.getRate() == null || extra.getTotalPrice() != null) continue;

                if (state.data.extraCounters.indexOfKey(extra.getExtraId()) < 0) {
                    if (extra.getTotalPrice() != null) {
                        continue;
                    } else {
                        state.data.extraCounters.put(extra.getExtraId(),
                                new ExtraTaxCounter(
                                        this.service.getExtra(extra.getExtraId()),
                                        extra.getRate(),
                                        state.data.extraCounters.size()
                                )
                        );
                    }
                }
                // enabled = false marks the counter as counting: onLocation adds distance only to
                // counters whose enabled is false.
                state.data.extraCounters.get(extra.getExtraId()).enabled = false;

                activeCounters.add(extra.getExtraId());
            }
        }

        List<OrderExtra> toDelete = new ArrayList<>();
        OrderExtra extra;
        for (int i = 0; i < state.data.extraCounters.size(); i++) {
            int rateKey = state.data.extraCounters.keyAt(i);
            // Example: with counters for extras 3 and 8 and a new list holding only 3, counter 8
            // becomes enabled = true and stops collecting distance. Extra 8, if absent from the
            // new list, is disabled and appended to the result.
            if (!activeCounters.contains(rateKey)) {
                state.data.extraCounters.get(rateKey).enabled = true;
                extra = null;
                for (OrderExtra eentra : state.data.extras) {
                    if (eentra.getExtraId() != rateKey)
                        continue;
                    extra = eentra;
                    break;
                }

                if (extra != null) {
                    if (extras != null && extras.contains(extra)) {
                        ((OrderExtra) extras.get(extras.indexOf(extra))).setEnabled(false);
                    } else {
                        extra.setEnabled(false);
                        toDelete.add(extra);
                    }
                }
            }
        }
        // Cleared only after the loop, because the loop above still reads the previous extras
        // list; the result is the new list followed by the dropped extras.
        state.data.extras.clear();
        if (extras != null)
            state.data.extras.addAll(extras);
        state.data.extras.addAll(toDelete);

        this.state.stand.order.setExtras(this.state.data.extras);
        return this.state.data.extras;
    }


    /**
     * Despite the parameter name, this sets the GPS stand flag, not the stand's paused flag that
     * onLocation and applyRate use.
     */
    public void setPaused(boolean p) {
        this.state.stand.setGpsStand(p);
    }

    /**
     * The id goes through findRate, so an unknown id applies the rate at index 0; state is saved
     * only when applyRate is true.
     */
    public void switchRate(int id, boolean applyRate) {
        setRateById(id);
        if (applyRate)
            saveState();
    }

    public void setRateById(Integer rateId) {
        log("Устанавливаем тариф с идетификатором: " + rateId);
        // Nothing changes when the id is null or the lookup yields no rate at all.
        if (rateId != null && this.rates != null && this.settings != null) {
            Rate r = findRate(rateId);
            if (r != null)
                applyRate(r);
        }
    }

    /**
     * Sets the rate and its counters. Stand auto-pause follows the rate's automatic stationary
     * fare unless the active meter is standing. An active meter on a non-fixed rate refuses a
     * fixed rate, and an active fixed meter just updates its fix amount. Otherwise a fixed rate
     * gets a new fix counter, multi mode adds one counter per rate, and single mode replaces the
     * counter, carrying over its distance and times.
     */
    public void applyRate(Rate r) {
        log("загружаем тариф " + r.getDisplayName());
        if (!this.isActive() || !this.state.stand.getStanding()) {
            if (r.isAutoStationaryFare()) {
                LogUtils.logVerbose("skatService", "автоматическая стоянка включена");
                this.state.stand.setPaused(false);
                this.state.stand.enabled = false;
            } else {
                LogUtils.logVerbose("skatService", "автоматическая стоянка выключена");
                this.state.stand.setPaused(true);
                this.state.stand.enabled = true;
            }
        }

        // This branch leaves the order's rate and the service notification untouched; only the
        // else branch updates the order and calls notifyRate.
        if (this.isActive() && r.isFixed()) {
            if (this.state.data.rate != null && !this.state.data.rate.isFixed()) {
                log("Таксометр уже запущен, игнорируем переход в фиксированный режим");
                return;
            }

            this.state.data.rate = r;
            if (this.state.data.fixCounter == null) {
                this.state.data.fixCounter = new FixTaxCounter(this.state.stand.order, r, r.getFare(), this.taxometrReady);
            } else {
                this.state.data.fixCounter.setFixAmount(r.getFare());
            }
        } else {
            if (r.isFixed()) {
                this.state.data.fixCounter = new FixTaxCounter(this.state.stand.order, r, r.getFare(), this.taxometrReady);
            } else {
                if (this.multiMode) {
                    // The region id is the rate's region number as text; a region of 0 or less
                    // sets it to null.
                    if (r.getRegion() > 0) {
                        this.regionTracker.setRegionId(String.valueOf(r.getRegion()));
                    } else {
                        this.regionTracker.setRegionId(null);
                    }
                    // Multi mode keeps one counter per rate ever used, indexed in creation order,
                    // and moves no distance between them; returning to an earlier rate resumes its
                    // counter.
                    if (this.state.data.taxCounters.get(r.getId()) == null)
                        this.state.data.taxCounters.put(r.getId(), new TaxCounter(this.state.stand.order, r, this.state.data.taxCounters.size()));

                } else {
                    // Single mode resets the seat price to the new rate's pick-up on every switch.
                    this.state.data.seatPrice = r.getPickUp();
                    if (r.getRegion() > 0) {
                        this.regionTracker.setRegionId(String.valueOf(r.getRegion()));
                    } else {
                        this.regionTracker.setRegionId(null);
                    }
                    // Example: active on rate 3 with 5000 m, a switch to rate 4 creates counter 4
                    // starting at 5000 m with the old total, stand and wait times, and removes
                    // counter 3. When the meter is not active, the new counter starts from zero.
                    TaxCounter oldCounter = this.isActive() && this.state.data.rate != null ? this.state.data.taxCounters.get(this.state.data.rate.getId()) : null;
                    TaxCounter newCounter = new TaxCounter(this.state.stand.order, r, 0);
                    if (oldCounter != null) {
                        newCounter.distance = oldCounter.distance;
                        newCounter.totalTime = oldCounter.totalTime;
                        newCounter.standTime = oldCounter.standTime;
                        newCounter.waitTime = oldCounter.waitTime;
                        this.state.data.taxCounters.remove(this.state.data.rate.getId());
                    }
                    this.state.data.taxCounters.put(r.getId(), newCounter);
                }
            }

            this.state.data.rate = r;

            Order order = this.state.stand.order;
            if (order != null) {
                order.setRate(r);
            }

            // Order id 0 is sent when there is no order.
            this.service.notifyRate((this.state.stand.order == null ? 0 : this.state.stand.order.getId()), this.state.data.rate);
        }
    }

    public void applyRateAndSave(Rate r, boolean applyRate) {
        this.applyRate(r);
        if (applyRate)
            saveState();
    }

    /**
     * Starts metering order o. lastLocation is cleared so the first fix only sets a reference
     * point, and the order is set before updateExtras, which writes the extras back to it. In
     * waiting mode (wait true) the state is saved and the timers start without activating the
     * meter.
     */
    public void startOrder(Order o, boolean wait) {
        this.lastLocation = null;
        this.setOrder(o);

        this.updateExtras(o.getExtras());
        state.stand.setStopped(false);

        this.state.data.waitingModeEnabled = wait;
        if (this.state.data.rate != null) {
            // Waypoint markup is the rate's per-waypoint amount times the number of waypoints,
            // e.g. 50 with 3 waypoints gives 150; without waypoints it is 0.
            this.state.data.waypointMarkup = o.hasWaypoints() ?
                    this.state.data.rate.getWaypointMarkupAmount().multiply(new BigDecimal(o.getWaypoints().size())) : BigDecimal.ZERO;
            this.state.stand.setStandCount(this.state.data.rate.getWaypointMarkup());
        }

        // Old tasks are cancelled before new ones are made. Activation and saveState come before
        // startTimers, so the save timer starts from an already saved state.
        this.stopTimers();
        if (!wait)
            this.activate();
        saveState();
        this.startTimers();

        log(String.format("Запускаем таксометр для заказа %s", o.getId()));

        // Logs every preference; a null value makes toString throw NullPointerException, which is
        // caught so the rest are still logged.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                LogUtils.logDebug("skat", entry.getKey() + ": " + entry.getValue().toString());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }


        log("Запускаем таксометр. режим ожидания: " + wait);

        // Fixed rates are not announced here.
        if (this.state.data.rate != null && !this.state.data.rate.isFixed()) {
            this.service.notifyRate(o.getId(), this.state.data.rate);
        }
    }

    /**
     * With reset, the total distance and every rate and extra counter's distance are zeroed before
     * starting; times and prices are kept.
     */
    public void startOrderWithReset(Order o, boolean wait, boolean reset) {
        if (reset) {
            this.state.data.distance = 0;
            for (int i = 0; i < this.state.data.taxCounters.size(); i++) {
                int rateKey = this.state.data.taxCounters.keyAt(i);
                TaxCounter tc = this.state.data.taxCounters.get(rateKey);
                tc.distance = 0;
            }
            for (int i = 0; i < this.state.data.extraCounters.size(); i++) {
                int rateKey = this.state.data.extraCounters.keyAt(i);
                TaxCounter tc = this.state.data.extraCounters.get(rateKey);
                tc.distance = 0;
            }
        }

        this.startOrder(o, wait);
    }

    /**
     * Closes the order and returns base total, markup and discount, while the payable total is
     * stored in state.stand.baseFare. Timers are stopped first, and onTick of the meter task is
     * called once more by hand before the fare is read. Without a rate it returns zeros after
     * deactivating and dropping the saved state.
     */
    public TaxometrResult finishOrder(Double newTotal) {
        boolean manualTotal = false;

        this.stopAlerts();
        this.stopTimers();
        if (this.secondaryRates != null) {
            this.secondaryRates.onTick();
        }
        Rate r = this.state.data.rate;
        Order o = this.state.stand.order;
        BigDecimal initialTotal = BigDecimal.ZERO;
        BigDecimal markup = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;

        if (r == null) {
            LogUtils.logError("skat", "No tariff in Taxometr on closing order");
            this.deactivate();
            this.deleteSavedState();
            TaxometrResult taxometrResult = new TaxometrResult(initialTotal, markup, discount);
            try {
                this.service.notifyTaximeterResult(o, taxometrResult, this.state.data.waitTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return taxometrResult;
        }

        Integer wait = this.state.data.waitTime;

        BigDecimal total = this.state.stand.fare;
        TaxometrState.TaxometrData data = this.state.data;

        LogUtils.logDebug("skatService",
                "Останавливаем таксометр " + String.format("Ожидание %d (%.2f). fix %s, multi %s", wait, data.waitingPrice, data.rate.isFixed(), this.multiMode)
        );

        if (newTotal != null) {
            manualTotal = true;
            LogUtils.logDebug("skatService","будет использована сумма введеная вручную " + newTotal);
            // A manual total wins and is rounded half-up to cents, e.g. 123.456 gives 123.46;
            // markup and discount then stay zero.
            total = BigDecimal.valueOf(newTotal).setScale(2, RoundingMode.HALF_UP);
        }

        // The floor is minimum fare plus waiting price: a minimum of 100 and waiting of 20 lift a
        // metered 90 to 120. A manual total below it is left alone.
        if (total.compareTo(r.getMinFare().add(this.state.data.waitingPrice)) < 0) {
            if (!manualTotal) { //считаем мин цену . если руками - не трогаем
                total = r.getMinFare().add(this.state.data.waitingPrice);
            } else {
                log("Цена введена вручную, не добавляем ожидание");
            }
        }

        if (!manualTotal){ /*тупо берем введенную един. считать не надо*/

            // Rounds with the rate's roundTo when it is non-zero, except for a fixed rate whose
            // total still equals its fixed fare, which is kept exact.
            if (r.getRoundTo().compareTo( BigDecimal.ZERO) != 0
                    && !(r.isFixed()
                    && total.compareTo(r.getFare()) == 0)) {
                total = r.roundFare(total);
            }
            initialTotal = total;
            if (o != null) {
                //Ограничиваем маржу и скидку в случае таксометра
                markup = o.getMarkupAmount(total);
                //Применяем маржу к общей сумме
                BigDecimal sumMarkup = total.add(markup);

                // Markup is taken on the rounded total and discount on total plus markup; a larger
                // discount is capped and the total becomes 0. E.g. 200 with markup 20 and discount
                // 30 gives 190, while a discount of 250 gives 0, with the discount cut to 220.
                discount = o.getDiscountAmount(sumMarkup);
                if (discount.compareTo(sumMarkup) > 0) { //если скидка больше общей суммы
                    discount = sumMarkup;
                    total = BigDecimal.ZERO;
                }
                else {
                    total = sumMarkup.subtract(discount);
                }
            }
        } else {
            initialTotal = total;
        }

        this.deactivate();
        this.deleteSavedState();

        // baseFare now holds the amount after markup and discount, while the result carries the
        // total before them.
        state.stand.baseFare = total;

        TaxometrResult taxometrResult = new TaxometrResult(initialTotal, markup, discount);

        try {
            service.notifyTaximeterResult(o, taxometrResult, this.state.data.waitTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taxometrResult;
    }

    /**
     * Flips the stopped flag; while stopped, onLocation drops fixes. A pause sound is played on
     * stopping, and looped sound is stopped on resume.
     */
    public void togglePause() {
        state.stand.setStopped(!state.stand.getStopped());
        if (state.stand.getStopped())
            soundController.playSound("sound:taximeter:paused");
        else
            soundController.stopLooped();
    }

    /**
     * Clears stopped so finishOrder never leaves the meter paused, and silences looping sound.
     */
    public void stopAlerts() {
        this.state.stand.setStopped(false);
        soundController.stopLooped();
    }

    /**
     * Re-reads the same preferences as the constructor; running timers keep the values they were
     * built with until startTimers runs again.
     */
    public void reloadSettings() {
        this.roundingScale = Integer.parseInt(preferences.getString("taxometrsave_interval", "10")); // секунды
        this.taxometrReady = preferences.getString("taxometr_fix_stand", "0").equals("1");
        this.loading = preferences.getString("taxometr_stand_without_gps", "0").equals("1");
        this.slowCalc = preferences.getString("taxometr_calc_slow", "1").equals("1");
        this.multiMode = preferences.getString("taxometr_multi", "0").equals("1");
    }

    @Override
    public void restoreState() {
        super.restoreState();

        if (this.state.data.rate != null && !this.state.data.rate.isFixed()) {
            if (this.state.data.rate.getRegion() > 0) {
                this.regionTracker.setRegionId(String.valueOf(this.state.data.rate.getRegion()));
            } else {
                this.regionTracker.setRegionId(null);
            }
        }
    }

    /**
     * Clears the stand's paused flag; onLocation sets it again on the next fix above the
     * changeover speed.
     */
    public void stopCounting() {
        this.state.stand.setPaused(false);
    }

    /**
     * Despite the name, returns the total time, not the wait time.
     */
    public int getWaitCounter() {
        return this.state.data.totalTime;
    }

    /**
     * Renders the invoice from the fix counter, each rate counter, each extra counter, then the
     * extras that have no counter, each followed by a line break, and finally the rate template.
     * Markup is formatted on the fare, and discount on the fare with markup applied; without an
     * order both show "0.00".
     */
    public String buildInvoiceText(boolean isPrinter) {
        StringBuilder builder = new StringBuilder();
        if (this.state.data.fixCounter != null) {
            builder.append(this.state.data.fixCounter.renderTemplate(isPrinter));
            builder.append("\n");
        }
        for (int i = 0; i < this.state.data.taxCounters.size(); i++) {
            builder.append(this.state.data.taxCounters.valueAt(i).renderTemplate(isPrinter));
            builder.append("\n");
        }
        for (int i = 0; i < this.state.data.extraCounters.size(); i++) {
            builder.append(this.state.data.extraCounters.valueAt(i).renderTemplate(isPrinter));
            builder.append("\n");
        }

        for (int i = 0; i < this.state.data.extras.size(); i++) {
            OrderExtra orderExtra = this.state.data.extras.get(i);
            if (state.data.extraCounters.indexOfKey(orderExtra.getExtraId()) > -1)
                continue;

            builder.append(orderExtra.renderTemplate(isPrinter));
            builder.append("\n");
        }

        Map<String, Object> view = new HashMap<>();

        view.put("seatPrice", String.format(Locale.ENGLISH, "%.2f", this.state.data.seatPrice));

        String markup = null;
        String discount = null;
        if (this.state.stand.order != null) {
            markup = this.state.stand.order.formatMarkup(this.state.stand.fare);
            BigDecimal totalSumm = this.state.stand.order.applyMarkup(this.state.stand.fare);
            discount = this.state.stand.order.formatDiscount(totalSumm);
        }

        view.put("markup", markup == null ? "0.00" : markup);
        view.put("discount", discount == null ? "0.00" : discount);

        String minPrice = "0.00";
        String waitingPrice = "0.00";
        BigDecimal roundTo = BigDecimal.ZERO;

        if (this.state.data.rate != null) {
            minPrice = String.format(Locale.ENGLISH, "%.2f", this.state.data.rate.getMinFare());
            waitingPrice = String.format(Locale.ENGLISH, "%.2f", this.state.data.rate.getWaitingRate());
            roundTo = this.state.data.rate.getRoundTo();
        }

        // Wait seconds split into hh:mm:ss, e.g. 3725 gives 01:02:05.
        int hours = this.state.data.waitTime / 3600;
        int minutes = (this.state.data.waitTime / 60) % 60;
        int seconds = this.state.data.waitTime % 60;

        view.put("minFare", minPrice);
        view.put("waitingPrice", waitingPrice);
        view.put("waitingTime", String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds));

        view.put("roundTo", roundTo);
        view.put("fare", String.format(Locale.ENGLISH, "%.2f", this.state.stand.baseFare));

        // For printing, lines holding only spaces or tabs are removed from the whole text; screen
        // text keeps them.
        if (isPrinter)
            builder.append(AppUtils.renderTemplate("assets/templates/invoice/print/rate", view));
        else
            builder.append(AppUtils.renderTemplate("assets/templates/invoice/rate", view));

        // Удаление пустых строк
        return isPrinter ? builder.toString().replaceAll("(?m)^[ \t]*\r?\n", "") : builder.toString();
    }

    /**
     * Gives the same figures as buildInvoiceText plus every counter as JSON and the order's extras
     * with their total price. Unlike buildCheckJson, a missing total price is computed from the
     * current fare into the JSON only and not stored on the extra. A JSONException leaves a partly
     * filled object.
     */
    public String buildSummaryJson() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("seatPrice", String.format(Locale.ENGLISH, "%.2f", this.state.data.seatPrice));

            String markup = null;
            String discount = null;
            if (this.state.stand.order != null) {
                markup = this.state.stand.order.formatMarkup(this.state.stand.fare);
                BigDecimal totalSumm = this.state.stand.order.applyMarkup(this.state.stand.fare);
                discount = this.state.stand.order.formatDiscount(totalSumm);
            }
            jObject.put("markup", markup == null ? "0.00" : markup);
            jObject.put("discount", discount == null ? "0.00" : discount);

            String minPrice = "0.00";
            String waitingPrice = "0.00";
            BigDecimal roundTo = BigDecimal.ZERO;

            if (this.state.data.rate != null) {
                minPrice = String.format(Locale.ENGLISH, "%.2f", this.state.data.rate.getMinFare());
                waitingPrice = String.format(Locale.ENGLISH, "%.2f", this.state.data.rate.getWaitingRate());
                roundTo = this.state.data.rate.getRoundTo();
            }

            jObject.put("minFare", minPrice);
            jObject.put("waitingPrice", waitingPrice);
            jObject.put("waitingTime", AppUtils.formatHms(this.state.data.waitTime));
            jObject.put("seatPrice", String.format(Locale.ENGLISH, "%.2f", this.state.data.seatPrice));
            jObject.put("roundTo", roundTo);
            jObject.put("fare", String.format(Locale.ENGLISH, "%.2f", this.state.stand.baseFare));

            JSONObject countersExtra = new JSONObject();
            for (int i = 0; i < state.data.extraCounters.size(); i++) {
                int rateId = state.data.extraCounters.keyAt(i);
                TaxCounter extraCounter = state.data.extraCounters.get(rateId);
                try {
                    JSONObject counterJson = extraCounter.toJson();
                    counterJson.put("amount",extraCounter.getAmount());
                    countersExtra.put(String.valueOf(rateId), counterJson);
                } catch (JSONException e) {
                    LogUtils.logErrorWithThrowable(TAG_LOG, "Ошибка формирования json чека", e);
                }
            }

            jObject.put("extrasCounters", countersExtra);

            JSONObject counters = new JSONObject();
            if (this.state.data.fixCounter != null)
                counters.put("fix", this.state.data.fixCounter.toJson());

            for (int i = 0; i < this.state.data.taxCounters.size(); i++){
                TaxCounter cntr = this.state.data.taxCounters.valueAt(i);
                counters.put(String.valueOf(cntr.getRate().getId()), cntr.toJson());
            }
            jObject.put("counters", counters);

            if (this.state.stand.order != null && this.state.stand.order.hasExtras()){

                JSONArray jArray = new JSONArray();

                for(OrderExtra extra : (List<OrderExtra>) this.state.stand.order.getExtras()) {

                    JSONObject eJson = extra.toJson();
                    if (extra.getTotalPrice() == null)
                        eJson.put("total_price",extra.calculatePrice( this.getPrice(), this.state.data.extraCounters).toPlainString());
                    else eJson.put("total_price",extra.getTotalPrice().toPlainString());

                    jArray.put(eJson);

                }
                jObject.put("extras", jArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObject.toString();
    }

    public Rate getCurrentRate() {
        return this.state.data.rate;
    }

    /**
     * No rate gives id 1, unlike getPendingRateId, which gives 0.
     */
    public int getRateId() {
        return this.state.data.rate == null ? 1 : this.state.data.rate.getId();
    }

    /**
     * 0 when there is no rate, it is fixed, or it has no id; otherwise the rate id.
     */
    public int getPendingRateId() {
        return this.state.data.rate == null || this.state.data.rate.isFixed()
                || !this.state.data.rate.hasId()
                ? 0 : this.state.data.rate.getId();
    }

    /**
     * Total distance in metres as summed from Location.distanceTo, truncated, e.g. 1234.9 gives
     * 1234.
     */
    public int getDistance() {
        return (int) this.state.data.distance;
    }

    /**
     * Without a rate, the free_timeout preference, default "10", is used; a non-numeric value
     * throws NumberFormatException.
     */
    public int getFreeTimeout() {
        return this.state.data.rate == null ?
                Integer.valueOf(preferences.getString("free_timeout", "10"))
                :
                this.state.data.rate.getFreeWaitingTime();
    }
}
