/*
 * Person profile record identified by profileId; every field is a reference type and starts null
 * on construction.
 */
package app.db.entity;

public class ProfileEntity implements Identifiable {
    public Integer profileId;
    public String firstName, lastName, nickname, gender, city, country, bio;
    public Integer age, heightCm, zip;
    public Double rating, lat, lon;

    public ProfileEntity() {}

    @Override
    public Integer getId() {
        return profileId;
    }
}
