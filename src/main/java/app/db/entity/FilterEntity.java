/*
 * Filter settings record identified by filterId, a primitive defaulting to 0, so getId never
 * returns null.
 */
package app.db.entity;

import java.math.BigDecimal;

import su.zenlebex.client54_deliveio.model.Rate;

public class FilterEntity implements Identifiable {
    public int filterId = 0;
    public BigDecimal minimum;
    public BigDecimal maximum;
    public Integer minCount;
    public Integer maxCount;
    public boolean includeAll;
    public Rate rate;
    public String mode;
    public boolean flag;
    public String title, code, note, description;
    public Integer limit;

    /**
     * Amount bounds start at zero, mode at "all" and both booleans false, while minCount,
     * maxCount, rate and limit are explicitly null.
     */
    public FilterEntity() {
        this.minimum = BigDecimal.ZERO;
        this.maximum = BigDecimal.ZERO;
        this.minCount = null;
        this.maxCount = null;
        this.includeAll = false;
        this.rate = null;
        this.mode = "all";
        this.flag = false;
        this.limit = null;
    }

    @Override
    public Integer getId() {
        return filterId;
    }
}
