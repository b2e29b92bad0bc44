package navigation;

/**
 * A screen that wants the back press before the activity handles it.
 */
public interface BackHandler {
    /**
     * Returns true when the press was consumed; false lets the activity go back as usual.
     */
    boolean handleBack();
}
