/*
 * Group record identified by groupId with an untyped members list.
 */
package app.db.entity;

import java.util.List;

public class GroupEntity implements Identifiable {
    public Integer groupId;
    public List members;

    @Override
    public Integer getId() {
        return groupId;
    }

    /**
     * Plain latitude/longitude pair fixed at construction; GroupEntity's own fields do not use it.
     */
    public static class Coordinate {
        public double latitude;
        public double longitude;

        public Coordinate(double lat, double lng) {
            this.latitude = lat;
            this.longitude = lng;
        }
    }
}
