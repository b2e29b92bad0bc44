/*
 * Ticks the given Taxometr on the main looper in skip mode, so a late run ticks only once.
 */
package app.ticker;

import persistence.Taxometr;

public class TargetTickTask extends RepeatingTask {
    private final Taxometr target;
    public TargetTickTask(Taxometr target, long delayMillis) {

        super(false, delayMillis);
        this.target = target;
    }

    @Override
    public void onTick() {
        this.target.tick();
    }

}
