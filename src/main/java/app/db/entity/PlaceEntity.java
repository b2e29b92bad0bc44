/*
 * Place record identified by placeId, holding name, city, country and latitude.
 */
package app.db.entity;

public class PlaceEntity implements Identifiable {
    public Integer placeId;
    public String placeName;
    public String city, country;
    public double latitude;

    @Override
    public Integer getId() {
        return placeId;
    }
}
