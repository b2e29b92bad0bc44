/*
 * Settings record identified by its sequence number, which defaults to 0; enabled starts true and
 * offset 0.
 */
package app.db.entity;

import java.math.BigDecimal;

import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.Rate;

public class SettingsEntity implements Identifiable {
    public int sequence = 0;

    public boolean enabled = true;
    public String locale, currency;
    public BigDecimal limit, minAmount, maxAmount, balance;
    public GlobalExtra extra;
    public Rate rate;

    public Integer pageSize;

    public int offset = 0;

    /**
     * balance and limit are set to BigDecimal.ZERO; the other reference fields are assigned null,
     * the value they would already hold, so only those two are non-null on a new instance.
     */
    public SettingsEntity() {
        this.balance = BigDecimal.ZERO;
        this.limit = BigDecimal.ZERO;
        this.pageSize = null;
        this.rate = null;
        this.minAmount = null;
        this.maxAmount = null;
        this.currency = null;
        this.locale = null;
        this.extra = null;
    }

    @Override
    public Integer getId() {
        return sequence;
    }
}
