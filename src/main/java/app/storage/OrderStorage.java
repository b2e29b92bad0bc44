/*
 * Stores OrderEntity records in the WaspDb hash "orders", keyed by order id, and answers queries
 * that filter all stored entities by their paid, signed, refunded, cancelled and urgent flags,
 * sorting by creation or due date. Most list queries build on getHeldActiveOrders, and the two
 * bulk remove methods delete whatever getSentOrders or getRejectedOrders return. Every database
 * access here runs under the AppStorage.class monitor; nested calls re-enter it, which Java
 * permits. Lookups return Order wrappers, or null when nothing matches.
 */
package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import app.db.entity.OrderEntity;
import app.order.CodePredicates;
import app.util2.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import su.zenlebex.client54_deliveio.model.Order;

public class OrderStorage extends BaseEntityStorage {

    // Newer orders first
    private static final Comparator createdComparator = new Comparator() {
        // Returns 1 when entity1 was created earlier, e.g. 10:00 against 11:00, so it sorts after
        // entity2; if either date is null the pair compares as equal.
        public int compareEntities(OrderEntity entity1, OrderEntity entity2) {
            int result = 0;

            Date created1 = entity1.createdDate;
            Date created2 = entity2.createdDate;
            if (created1 != null && created2 != null && created1.before(created2)) {
                result = 1;
            } else if (created1 != null && created2 != null && created1.after(created2)) {
                result = -1;
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The casts are unchecked: sorting anything but OrderEntity objects throws
            // ClassCastException.
            return compareEntities((OrderEntity) o1, (OrderEntity) o2);
        }
    };

    /**
     * Orders by updatedDate, newest first, with the same null handling as createdComparator.
     */
    private static final Comparator updatedComparator = new Comparator() {
        public int compareEntities(OrderEntity entity1, OrderEntity entity2) {
            int result = 0;

            Date updated1 = entity1.updatedDate;
            Date updated2 = entity2.updatedDate;
            if (updated1 != null && updated2 != null && updated1.before(updated2)) {
                result = 1;
            } else if (updated1 != null && updated2 != null && updated1.after(updated2)) {
                result = -1;
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntities((OrderEntity) o1, (OrderEntity) o2);
        }
    };

    // Earlier due dates first; orders without a due date come before dated ones
    private static final Comparator scheduledComparator = new Comparator() {
        public int compareEntities(OrderEntity entity1, OrderEntity entity2) {
            int result = 0;

            Date sheduled1 = entity1.dueDate;
            Date sheduled2 = entity2.dueDate;

            if (sheduled1 != null && sheduled2 != null) {
                // Example: due dates 12:00 and 9:00 give a positive result, so the 9:00 order
                // comes first.
                result = sheduled1.compareTo(sheduled2);
            } else if (sheduled1 != null) {
                // Only entity1 is dated, so it goes after the undated entity2.
                result = 1;
            } else if (entity2.dueDate != null) {
                result = -1;
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntities((OrderEntity) o1, (OrderEntity) o2);
        }
    };

    /**
     * Package-private, so only code in app.storage can create it.
     */
    OrderStorage(WaspDb db) {
        super(db);
    }

    @Override
    protected String getHashName() {
        return "orders";
    }

    /**
     * Re-keys an entity: reads it under oldId, removes that key, sets orderId and stores it under
     * newId. Precondition: oldId exists, else entity is null and setting orderId throws. Removing
     * before putting keeps the record when newId equals oldId.
     */
    public Order changeOrderId(int oldId, int newId) {
        synchronized (AppStorage.class) {
            WaspHash hash = openHash();
            OrderEntity entity = hash.get(oldId);
            hash.remove(oldId);
            entity.orderId = newId;
            hash.put(newId, entity);
            // Builds the result from what the hash returns for newId rather than from the local
            // entity.
            return new Order((OrderEntity) hash.get(newId));
        }
    }

    /**
     * Deletes each order getSentOrders returns, that is signed, unpaid, refunded and not urgent.
     */
    public void removeQueuedOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> sentOrders = this.getSentOrders();
            for (final OrderEntity sentOrder : sentOrders) {
                this.remove(sentOrder.orderId);
            }
        }
    }

    /**
     * Returns the first paid entity in the order getAllValues yields them, with no sorting; null
     * when getAllValues returns null or no entity is paid.
     */
    public Order findActiveOrder() {
        synchronized (AppStorage.class) {
            LogUtils.logDebug("storage", "Поиск активного заказа");
            final List<OrderEntity> orders = openHash().getAllValues();
            if(orders != null) {
                Optional<OrderEntity> activeOrders = FluentIterable.from(orders)
                        .firstMatch(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                return input != null && input.paid;
                            }
                        });
                LogUtils.logDebug("storage", "Поиск активного заказа завершен");
                if (activeOrders.isPresent()) {
                    LogUtils.logDebug("storage", "Поиск активного заказа завершен");
                    return new Order(activeOrders.get());
                } else {
                    LogUtils.logDebug("storage", "Поиск активного заказа завершен. Заказ не найден");
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Signed orders whatever their paid state, sorted by due date with undated ones first.
     */
    public List<OrderEntity> getOnHoldOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> orders = openHash().getAllValues();
            if(orders != null) {
                return FluentIterable.from(orders)
                        .filter(
                                    new Predicate<OrderEntity>() {
                                        @Override
                                        public boolean apply(OrderEntity input) {
                                            return input != null && input.signed;
                                        }
                                    })
                        .toSortedList(scheduledComparator);
            }
            return new ArrayList<>();
        }
    }

    /**
     * Unsigned, unpaid orders that have a creation date, newest first; orders without createdDate
     * are filtered out rather than compared.
     */
    public List<OrderEntity> getPendingOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> orders = openHash().getAllValues();
            if(orders != null) {
                List<OrderEntity> orderEntities = FluentIterable.from(orders)
                        .filter(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                return input != null && input.createdDate != null && !input.paid && !input.signed;
                            }
                        })
                        .toSortedList(createdComparator);
                return orderEntities;
            }
            return new ArrayList<>();
        }
    }

    /**
     * Signed but unpaid orders sorted by due date, undated first; getNewOrders, getRejectedOrders,
     * getSentOrders and findNextConfirmedOrder all filter this list.
     */
    public List<OrderEntity> getHeldActiveOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> orders = openHash().getAllValues();
            if(orders != null) {
                List<OrderEntity> orderEntities = FluentIterable.from(orders)
                        .filter(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                return input != null && input.signed && !input.paid;
                            }
                        })
                        .toSortedList(scheduledComparator);
                return orderEntities;
            }
            return new ArrayList<>();
        }
    }

    /**
     * Walks the held active orders in due-date order and takes the first one that is neither
     * refunded nor cancelled and whose quantity is null or fails CodePredicates.isAtLeast90.
     */
    public Order findNextConfirmedOrder() {
        synchronized (AppStorage.class) {
            LogUtils.logDebug("storage", "Поиск следующего подтвержденного заказа");
            Optional<OrderEntity> confirmedOrder = FluentIterable.from(getHeldActiveOrders()).firstMatch(new Predicate<OrderEntity>() {
                @Override
                public boolean apply(OrderEntity input) {
                    boolean result = false;
                    if (input != null && !input.paid && !input.refunded && !input.cancelled) {
                        Integer quantity = input.quantity;
                        if (quantity == null || !CodePredicates.isAtLeast90(quantity)) {
                            result = true;
                        }
                    }
                    return result;
                }
            });
            LogUtils.logDebug("storage", "Поиск следующего заказа завершен");
            if (confirmedOrder.isPresent()) {
                LogUtils.logDebug("storage", "Поиск следующего подтвержденного заказа завершен");
                return new Order(confirmedOrder.get());
            } else {
                LogUtils.logDebug("storage", "Поиск следующего подтвержденного заказа завершен. Заказ не найден");
                return null;
            }
        }
    }

    public Order findOrderById(int orderId) {
        // Negative ids are first tried as a customerId match, and if none is found the same value
        // is looked up as a hash key. Example: -5 returns the entity whose customerId is -5, else
        // whatever is stored under key -5.
        if(orderId < 0) {
            Order order = findOrderByExternalId(orderId);
            if(order != null) {
                return order;
            }
        }
        synchronized (AppStorage.class) {
            LogUtils.logDebug("StorageOrders", String.format("Поиск заказа по идентификатору %s", orderId));
            Order order = null;
            // Any exception from the hash read is logged and swallowed, so callers get null just
            // as for a missing key.
            try {
                OrderEntity orderEntity = openHash().get(orderId);
                if (orderEntity != null) {
                    order = new Order(orderEntity);
                }
            } catch (Exception e) {
                LogUtils.logWarning("StorageOrders", "Не удалось получишь заказ из хранилища");
            }
            LogUtils.logDebug("StorageOrders", "Поиск заказа по идентификатору завершен");
            return order;
        }
    }

    public Order findOrderByExternalId(final Integer externalId) {
        // Only zero or negative values are searched; null or positive returns null at once.
        if(externalId == null || externalId > 0) {
            return null;
        }
        synchronized (AppStorage.class) {
            List<OrderEntity> orders = openHash().getAllValues();
            if(orders != null) {
                Optional<OrderEntity> orderEntity = FluentIterable.from(orders)
                        .firstMatch(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                // If several entities share the customerId, the first in
                                // getAllValues order wins.
                                return input != null && externalId.equals(input.customerId);
                            }
                        });
                if(orderEntity.isPresent()) {
                    return new Order(orderEntity.get());
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Held active orders that are neither refunded nor cancelled; toList keeps the due-date order.
     */
    public List<OrderEntity> getNewOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> orderEntities = getHeldActiveOrders();
            if(orderEntities != null) {
                return FluentIterable.from(orderEntities)
                        .filter(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                return input != null && !input.refunded && !input.cancelled;
                            }
                        })
                        .toList();
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Cancelled held active orders, re-sorted newest created first.
     */
    public List<OrderEntity> getRejectedOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> orderEntities = getHeldActiveOrders();
            if(orderEntities != null) {
                return FluentIterable.from(orderEntities)
                        .filter(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                return input != null && input.cancelled;
                            }
                        })
                        .toSortedList(createdComparator);
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Refunded, non-urgent held active orders, still in due-date order.
     */
    public List<OrderEntity> getSentOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> orderEntities = getHeldActiveOrders();
            if(orderEntities != null) {
                return FluentIterable.from(orderEntities)
                        .filter(new Predicate<OrderEntity>() {
                            @Override
                            public boolean apply(OrderEntity input) {
                                return input != null && input.refunded && !input.urgent;
                            }
                        })
                        .toList();
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Deletes every cancelled order that is signed and unpaid; cancelled orders outside that set
     * are kept.
     */
    public void removeFailedOrders() {
        synchronized (AppStorage.class) {
            List<OrderEntity> rejectedOrders = getRejectedOrders();
            for (final OrderEntity rejectedOrder : rejectedOrders) {
                this.remove(rejectedOrder.orderId);
            }
        }
    }

    /**
     * If an entity is stored under order.getId(), the incoming order is serialized with toJson and
     * loaded through fromJson into an Order built from the stored entity, and that merged object
     * is saved and returned; otherwise the given order is saved and returned as it is.
     */
    public Order updateOrder(Order order) {
        synchronized (AppStorage.class) {
            OrderEntity currentOrderEntity = openHash().get(order.getId());
            if (currentOrderEntity != null) {
                Order currentOrder = new Order(currentOrderEntity);
                currentOrder.fromJson(order.toJson());
                order = currentOrder;
            }
            save(order.data);
            return order;
        }
    }
}
