/*
 * Product line record identified by productId, with price, stock and packaging figures, and an
 * optional parent item of the same type.
 */
package app.db.entity;

import java.math.BigDecimal;
import java.util.ArrayList;

public class OrderItemEntity implements Identifiable {
    public Integer productId;
    public String title, sku;
    public int sequence, position, count;
    public BigDecimal unitPrice, minPrice, limitPrice, wholesale, retail, msrp,
                      cost, margin, markup, weight, volume, rating;
    public Integer warehouseId, supplierId, category, brandId;
    public Integer packSize, packCount, stockMin, stockMax, reorder, leadDays;

    public Boolean active, discontinued, featured, promoted;

    public ArrayList<BigDecimal> variants;

    public ArrayList<BigDecimal> images;

    public boolean visible;

    public OrderItemEntity parent;
    public boolean taxable;

    /**
     * variants and images start as empty lists and visible as true; every other reference field,
     * including each BigDecimal price and Boolean flag, starts null, while taxable and the int
     * counters start false and 0.
     */
    public OrderItemEntity() {
        variants = new ArrayList<>();
        images = new ArrayList<>();
        visible = true;
    }

    @Override
    public Integer getId() {
        return productId;
    }
}
