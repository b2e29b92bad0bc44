/*
 * Account balance record identified by accountId; balance and credit start at BigDecimal.ZERO
 * instead of null.
 */
package app.db.entity;

import java.math.BigDecimal;

public class BalanceEntity implements Identifiable {
    public String accountId;
    public BigDecimal balance;
    public BigDecimal credit;

    public BalanceEntity() {
        this.balance = BigDecimal.ZERO;
        this.credit = BigDecimal.ZERO;
    }

    @Override
    public String getId() {
        return accountId;
    }
}
