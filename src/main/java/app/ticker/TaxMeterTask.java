/*
 * Recomputes a taxi fare on each tick from the shared meter state and publishes it to the service.
 * onTick picks the fixed or metered calculation by the rate and writes the fare and waiting cost
 * back into the TaxometrState. It then applies the order's markup and discount, builds a text
 * summary and sends everything through sendTaximeterData. Both calculations also copy
 * extra-counter sums into the order's extras. multiCounter chooses per-counter sums over
 * single-rate formulas, and timeBased decides whether fixed fares charge stand and wait time.
 */
package app.ticker;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Locale;

import app.util2.AppUtils;
import app.util2.CurrencyInfo;

import currency.CurrencyFormat;

import persistence.TaxometrState;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.taxometr.counters.TaxCounter;

import static java.math.BigDecimal.ZERO;

public class TaxMeterTask extends RepeatingTask {
    /**
     * When false, fixed fares charge no stand or wait time, and the display shows the fixed label
     * with no per-km or waiting rate.
     */
    private final boolean timeBased;
    /**
     * When true, fares are summed from the separate tax counters and the fix counter instead of
     * from one rate's formulas.
     */
    private final boolean multiCounter;
    private final TaxometrState meter;
    private final SkatService service;
    private final CurrencyInfo currency;

    /**
     * Result of one fare calculation: price is the final fare, meterCost the stand-time part and
     * waitCost the waiting part, and all three are zero when the rate is null.
     */
    public class FareResult {
        BigDecimal price = ZERO;
        BigDecimal meterCost = ZERO;
        BigDecimal waitCost = ZERO;

        private FareResult() {
        }

        private FareResult(BigDecimal price, BigDecimal meterCost, BigDecimal waitCost) {
            this.price = price;
            this.meterCost = meterCost;
            this.waitCost = waitCost;
        }
    }

    public void log(String message) {

    }


    public TaxMeterTask(SkatService service, TaxometrState meter, boolean multiCounter, boolean timeBased, long delayMillis) {

        super(delayMillis);
        this.service = service;
        this.meter = meter;
        this.multiCounter = multiCounter;
        this.timeBased = timeBased;
        this.currency = CurrencyFormat.getCurrency(service);
    }

    /**
     * For each non-null extra counter, finds the order extra with the same id and sets its price
     * to the counter amount. Only the first match is updated, and the extras list is written back
     * to the order after each counter.
     */
    private void applyCounters() {
        //Переносим суммы дополнительных счетчиков в цены доп. услуг заказа

        for (int i = 0; i < this.meter.data.extraCounters.size(); i++) {
            TaxCounter counter = this.meter.data.extraCounters.valueAt(i);
            if (counter != null) {
                int key = this.meter.data.extraCounters.keyAt(i);
                for (OrderExtra e : this.meter.data.extras) {
                    if (key == e.getExtraId()) {
                        e.setRatePrice(counter.getAmount());
                        break;
                    }
                }
                this.meter.stand.order.setExtras(this.meter.data.extras);
            }
        }

    }

    private FareResult calcFixedFare(Rate rate) {
        if (rate == null)
            return new FareResult();
        BigDecimal meterCost;
        BigDecimal waitCost;
        BigDecimal price;

        // standTime is divided by 60 to match the rate's free stationary time, and the result only
        // feeds the log message.
        double fixedTime = (meter.data.standTime / 60.0) - rate.getFreeStationaryTime();
        if (fixedTime < 0) {
            log("Не считаем время стоянки: " + fixedTime);
        }
        if (timeBased) {
            meterCost = TaxCounter.getStandCost(meter.data.standTime, rate);
            waitCost = TaxCounter.getWaitCost(meter.data.waitTime, rate);
        } else {
            meterCost = ZERO;
            waitCost = ZERO;
        }

        // When a fix counter exists in multi-counter mode, the price is that counter's amount plus
        // waiting, and the stand cost is not added.
        if (multiCounter && meter.data.fixCounter != null) {
            price = meter.data.fixCounter.getAmount().add(waitCost);
        } else {
            price = rate.getFare().add(meterCost).add(waitCost);
        }
        applyCounters();
        log(String.format("Фиксированная цена: стоимость + стояночное время + временя ожидания: %s+%s+%s",
                price, meterCost, waitCost));
        // Rounding applies only in time-based mode, when the rate asks for realtime rounding and
        // has a non-zero step; it goes through meter.data.rate, which onTick passes in as rate.
        if (timeBased && rate.isRoundFareRealtime() && rate.getRoundTo().compareTo(ZERO) != 0) {
            return new FareResult(meter.data.rate.roundFare(price), meterCost, waitCost);
        } else {
            return new FareResult(price, meterCost, waitCost);
        }
    }


    private FareResult calcMeterFare(Rate rate) {

        if (rate == null)
            return new FareResult();

        BigDecimal meterCost;
        BigDecimal waitCost = ZERO;
        BigDecimal totalCost;

        // Multi-counter mode: the total is the seat price plus the fix counter plus the amount of
        // every counter, while the wait and stand parts are summed separately for the result.
        if (multiCounter) {
            log("Ведем расчет в режиме мультисчетчик");

            meterCost = ZERO;
            BigDecimal distanceCost = ZERO;
            totalCost = meter.data.seatPrice;
            if (meter.data.fixCounter != null) {
                totalCost = totalCost.add(meter.data.fixCounter.getAmount());
            }

            for (int i = 0; i < meter.data.taxCounters.size(); i++) {
                TaxCounter taxCounter = meter.data.taxCounters.valueAt(i);
                if (taxCounter != null) {
                    distanceCost = distanceCost.add(taxCounter.getDistanceAmount());
                    waitCost = waitCost.add(taxCounter.getWaitAmount());
                    meterCost = meterCost.add(taxCounter.getStandAmount());
                    totalCost = totalCost.add(taxCounter.getAmount());
                }
            }

        } else {
            log("Ведем расчет в режиме одного тарифа");
            // Single-rate mode: the total is time, distance (truncated to an int), seat and stand
            // cost, and waiting is kept apart to be added after the minimum-fare check.
            meterCost = TaxCounter.getStandCost(meter.data.standTime, rate);
            totalCost = TaxCounter.getTimeCost(meter.data.totalTime, rate)
                    .add(TaxCounter.getDistanceCost((int) meter.data.distance, rate))
                    .add(meter.data.seatPrice)
                    .add(meterCost);
            waitCost = TaxCounter.getWaitCost(meter.data.waitTime, rate);
        }
        applyCounters();

        BigDecimal price;
        // The minimum fare replaces the total, but waiting is still added: total 80, minimum 100
        // and waiting 15 give 115. The waypoint markup comes after this check, so the minimum
        // never absorbs it.
        if (rate.isShowMinFare() && totalCost.compareTo(rate.getMinFare()) < 0) {
            price = rate.getMinFare().add(waitCost);
        } else {
            price = totalCost.add(waitCost);
        }
        if (meter.data.waypointMarkup != null) {
            price = price.add(meter.data.waypointMarkup);
        }

        // Unlike the fixed fare, rounding here does not depend on timeBased.
        if (rate.isRoundFareRealtime() && rate.getRoundTo().compareTo(ZERO) != 0) {
            return new FareResult(meter.data.rate.roundFare(price), meterCost, waitCost);
        } else {
            return new FareResult(price, meterCost, waitCost);
        }

    }


    @Override
    public void onTick() {
        try {
            String summary;

            TaxometrState m = meter;
            Rate rate = m.data.rate;
            Order order = m.stand.order;

            FareResult fareResult;
            // Both branches write the fare and the waiting price into the shared state before the
            // markup and summary steps read them.
            if (rate.isFixed()) {
                fareResult = calcFixedFare(rate);
                meter.stand.fare = fareResult.price;
                meter.data.waitingPrice = fareResult.waitCost;
            } else {
                fareResult = calcMeterFare(rate);
                meter.stand.fare = fareResult.price;
                meter.data.waitingPrice = fareResult.waitCost;
            }

            // The discount is formatted and later applied against the marked-up price, so the
            // markup always comes first.
            BigDecimal priceWithMarkup = order.applyMarkup(meter.stand.fare);
            String markupInfo = order.formatMarkup(meter.stand.fare);
            if (markupInfo != null) {
                markupInfo = String.format("%s: %s%s", AppUtils.getString(R.string.markup), markupInfo, currency.symbol);
            }
            String discountInfo = order.formatDiscount(priceWithMarkup);
            if (discountInfo != null) {
                discountInfo = String.format("%s: %s%s", AppUtils.getString(R.string.discount), discountInfo, currency.symbol);
            }

            // The raw price line, which is the marked-up price before the discount, appears only
            // when a discount exists.
            String rawPriceInfo = null;
            if (discountInfo != null) {
                rawPriceInfo = String.format(AppUtils.getString(R.string.raw_price) + ": %.2f%s", order.applyMarkup(meter.stand.fare), currency.symbol);
            }
            String rateName = "-";
            String farePerKm = "-";
            String waitingRate = "-";
            // The rate fields default to a dash, and if reading one of them throws, the fields not
            // yet read keep the dash.
            try {
                rateName = rate.getDisplayName();
                if (rate.isFixed() && rateName == null) rateName = service.getString(R.string.fixed);

                farePerKm = String.format("%s", rate.getFarePerKm());
                waitingRate = String.format("%s", rate.getStationaryFare());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!timeBased && rate.isFixed()) {
                rateName = service.getString(R.string.fixed);
                farePerKm = "-";
                waitingRate = "-";
            }


            String waitTimeInfo = null;
            // Wait time is shown as minutes and seconds, so 125 gives 02:05.
            if (meter.data.waitTime > 0) {
                int w = meter.data.waitTime;
                int s = w % 60;
                int m1 = w / 60;
                waitTimeInfo = String.format(AppUtils.getString(R.string.wait_time) + ": %02d:%02d", m1, s);
            }
            // Only the non-null lines are joined, so a missing markup, discount or wait line
            // leaves no gap.
            summary = Joiner.on("\n").skipNulls().join(rawPriceInfo, markupInfo, discountInfo, waitTimeInfo);


            try {
                log(String.format(Locale.ENGLISH, "distance: %.2f totalTime:%d-%d(%d) speed:%.1f waiting:%.2f (%.2f)",
                        meter.data.distance, meter.data.totalTime, meter.data.standTime, meter.stand.getStandCount(),
                        meter.stand.speed, rate.getWaitingRate(), meter.data.waitingPrice));
                BigDecimal priceWithDiscount = order.applyDiscount(priceWithMarkup);

                //кэшируем текущую цену со скидкой, именно она передается в sendTaximeterData
                meter.stand.baseFare = priceWithDiscount;

                // A failure here is printed and skipped, so the counter log below still runs.
                service.sendTaximeterData(meter.stand.getStanding(), meter.stand.getPaused(),
                        meter.data.distance, priceWithDiscount, meter.data.standTime, meter.stand.getStandCount(),
                        summary, meter.stand.speed, meter.data.waitTime, meter.data.totalTime,
                        meter.stand.getStopped(), rateName, farePerKm, waitingRate);

            } catch (Exception e) {
                e.printStackTrace();
            }


            for (int i = 0; i < meter.data.taxCounters.size(); i++) {
                TaxCounter counter = meter.data.taxCounters.valueAt(i);
                if (counter != null) {
                    log(counter.describe());
                }
            }

            log("Посадка: " + meter.data.seatPrice);


        } catch (Exception e2) {
            // Any other failure in the tick is printed and swallowed, and the task goes on to the
            // next tick.
            e2.printStackTrace();

        }


    }


}
