package app.ticker;

import persistence.TaxometrState;

import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.taxometr.counters.TaxCounter;

/**
 * Counts the meter's seconds: one tick is one second, in catch-up mode. In waiting mode only the
 * waiting time grows; otherwise the total time grows, and the stand time too while the stand
 * tracker reports standing. A user pause (stopped) counts nothing.
 */
public class StandTimerTask extends RepeatingTask {
    private final TaxometrState meter;
    /** Stand time is counted on a fixed rate only with this set. */
    private final boolean fixStand;
    /** Already applied by the stand tracker, which reads the same setting. */
    private final boolean standWithoutGps;

    public StandTimerTask(TaxometrState meter, boolean fixStand, boolean standWithoutGps, long delayMillis) {
        super(delayMillis);
        this.meter = meter;
        this.fixStand = fixStand;
        this.standWithoutGps = standWithoutGps;
    }

    /**
     * The counter of the current rate: the fix counter for a fixed rate, else the rate's counter.
     */
    private TaxCounter activeCounter(Rate rate) {
        if (rate == null)
            return null;
        if (rate.isFixed())
            return meter.data.fixCounter;
        return meter.data.taxCounters.get(rate.getId());
    }

    @Override
    public void onTick() {
        TaxometrState.TaxometrData data = meter.data;
        TaxometrState.StandTracker stand = meter.stand;
        if (stand.getStopped())
            return;

        Rate rate = data.rate;
        TaxCounter counter = activeCounter(rate);

        if (data.waitingModeEnabled) {
            data.waitTime++;
            if (counter != null)
                counter.incWaitTime();
            return;
        }

        data.totalTime++;
        if (counter != null)
            counter.incTotalTime();
        // Extra counters run while their extra is on the order, as their distance does.
        for (int i = 0; i < data.extraCounters.size(); i++) {
            TaxCounter extra = data.extraCounters.valueAt(i);
            if (extra != null && !extra.enabled)
                extra.incTotalTime();
        }

        if (stand.getStanding()) {
            if (rate == null || !rate.isFixed() || fixStand)
                data.standTime++;
            if (counter != null)
                counter.incStandTime();
            for (int i = 0; i < data.extraCounters.size(); i++) {
                TaxCounter extra = data.extraCounters.valueAt(i);
                if (extra != null && !extra.enabled)
                    extra.incStandTime();
            }
        }

        // A stop starts counting only after the rate's pause (traffic lights): the count runs down
        // while stopped and is set back to the full pause while moving.
        if (stand.enabled) {
            if (stand.getStandCount() > 0)
                stand.decrementStandCount();
        } else if (rate != null) {
            stand.setStandCount(rate.getWaypointMarkup());
        }
    }
}
