/*
 * Listener with one method, called when some work finishes, with no result passed.
 */
package app.util2;

public interface Callback {
    void onFinished();
}
