package updateoptions;

/**
 * How a found update is offered to the user.
 */
public enum UpdateMode {
    /**
     * A dialog over the activity, with a button that opens the update's URL.
     */
    DIALOG
}
