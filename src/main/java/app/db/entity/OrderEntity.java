/*
 * Order record identified by orderId, combining customer, route and service ids, pickup and
 * drop-off places, an item list, a status tag, a payment line item and several dates. On a new
 * instance total, the dates and the object references are null, and distance and standingTime are
 * 0.
 */
package app.db.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderEntity implements Identifiable {
    public Integer orderId;
    public UserEntity contact;
    public Integer customerId, routeId, serviceId;
    public Double total;
    public List<PlaceData> items;
    public TagEntity status;
    public Integer version, quantity, weight, priority;
    public PlaceData pickupPoint;
    public PlaceData dropoffPoint;
    public PlaceEntity priorityLevel;
    public Date createdDate, updatedDate, dueDate, closedDate, shippedDate, deliveredDate;
    /**
     * Every Boolean flag starts at Boolean.FALSE rather than null, so unboxing them on a fresh
     * order cannot throw.
     */
    public Boolean paid = Boolean.FALSE, cancelled = Boolean.FALSE, refunded = Boolean.FALSE,
                   urgent = Boolean.FALSE, fragile = Boolean.FALSE, signed = Boolean.FALSE,
                   insured = Boolean.FALSE, express = Boolean.FALSE, returned = Boolean.FALSE,
                   archived = Boolean.FALSE;
    public OrderItemEntity payment;
    public boolean taxable = false;
    /**
     * Money adjustments start at BigDecimal.ZERO so arithmetic on a new order needs no null
     * checks.
     */
    public BigDecimal discount = BigDecimal.ZERO, tax = BigDecimal.ZERO,
                      shipping = BigDecimal.ZERO, fee = BigDecimal.ZERO;
    public boolean rounded = false;
    /**
     * The three lists start empty rather than null; notes hold SettingsEntity, while attachments
     * and events hold BalanceEntity.
     */
    public List<SettingsEntity> notes = new ArrayList<>();
    public List<BalanceEntity> attachments = new ArrayList<>();
    public List<BalanceEntity> events = new ArrayList<>();
    public String comment;
    public int distance, standingTime;

    public OrderEntity() {}

    @Override
    public Integer getId() {
        return orderId;
    }
}
