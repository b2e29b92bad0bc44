package navigation;

/**
 * A screen that handles the back button itself.
 */
public interface BackHandler {
    /**
     * @return true when the press was handled and must go no further.
     */
    boolean handleBack();
}
