package app.util2;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The components that take commands, one listener per context.
 */
public abstract class CommandBus {
    public interface CommandListener {
    }

    private static final Map<Context, CommandListener> listeners = new HashMap<>();

    public static synchronized void register(Context context, CommandListener listener) {
        listeners.put(context, listener);
    }

    public static synchronized void unregister(Context context) {
        listeners.remove(context);
    }
}
