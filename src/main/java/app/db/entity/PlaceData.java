package app.db.entity;

import java.math.BigDecimal;

public class PlaceData {
    public Double latitude, longitude;
    public String street, city, house, floor, apartment, entrance, region, name;
    public BigDecimal markupFixed, markupPercent;
}
