package su.zenlebex.client54_deliveio.ui.widgets.route;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.util.GeoPoint;

public interface RouteDataHolder {
    /**
     * Longitude comes first, then latitude, then altitude.
     */
    void setPosition(Double longitude, Double latitude, Double altitude);
    /** Redraws from the current order and position; a holder that only overrides updateWaypoints resends them. */
    default void refresh() {
        updateWaypoints();
    }
    /** Pushes the order's points to the view again; a holder that only overrides refresh redraws. */
    default void updateWaypoints() {
        refresh();
    }
    GeoPoint getPosition();
    void setOrder(Order order);
}
