package su.zenlebex.client54_deliveio.service;

/**
 * Told whether the server registered an order's fiscal check.
 */
public interface CheckResultListener {
    void onCheckResult(boolean success);
}
