/*
 * Tariff record with base, perKm and perMinute values, identified by tariffId.
 */
package app.db.entity;

public class TariffEntity implements Identifiable {
    public Integer tariffId;
    public String tariffName;
    public Double base, perKm, perMinute;

    @Override
    public Object getId() {
        return tariffId;
    }
}
