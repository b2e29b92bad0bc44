package su.zenlebex.client54_deliveio.ui.widgets.route;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.util.GeoPoint;

public interface RouteDataHolder {
    /**
     * Longitude comes first, then latitude, then altitude.
     */
    void setPosition(Double longitude, Double latitude, Double altitude);
    void refresh();
    GeoPoint getPosition();
    void setOrder(Order order);
}
