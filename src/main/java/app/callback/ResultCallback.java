/*
 * Contract for running a value provider and returning an object.
 */
package app.callback;

public interface ResultCallback {

    public interface ValueProvider {
        public Object produce();
    }

    public abstract Object execute(ResultCallback.ValueProvider provider);
}
