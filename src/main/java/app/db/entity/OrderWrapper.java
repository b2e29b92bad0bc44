/*
 * Wraps an Order with flags and a timestamp; getId needs order to be non-null.
 */
package app.db.entity;

import su.zenlebex.client54_deliveio.model.Order;

public class OrderWrapper implements Identifiable {
    public Order order;
    public int flags;
    public long timestamp;

    @Override
    public Integer getId() {
        return order.getId();
    }
}
