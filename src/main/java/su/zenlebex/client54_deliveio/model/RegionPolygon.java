/*
 * Holds a region polygon as a GroupEntity with an id and a list of latitude/longitude vertices,
 * loaded from and saved to JSON. The constructor fills the entity straight away. containsPoint
 * reads the vertices through getCoordinates and tests by ray casting, treating latitude and
 * longitude as flat plane coordinates.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class RegionPolygon extends ParcelableJsonObject {

    public GroupEntity polygon = new GroupEntity();

    public RegionPolygon(JSONObject datum) {
        fillFromJson(datum);
    }

    @Override
    public void fillFromJson(JSONObject datum) {
        try {
            // A missing id throws before the list is reset, leaving the previous members in place.
            // After the reset, a bad point stops the loop and keeps the points read before it. All
            // exceptions are caught and printed.
            polygon.groupId = datum.getInt("id");
            polygon.members = new ArrayList<>();

            // Absent or null coordinates leave an empty list, for which containsPoint returns
            // false.
            if (datum.has("coordinates") && !datum.isNull("coordinates")) {
                JSONArray pp = datum.getJSONArray("coordinates");
                for (int j = 0; j < pp.length(); j++) {
                    JSONObject uno = pp.getJSONObject(j);
                    polygon.members.add(new GroupEntity.Coordinate(uno.getDouble("lat"), uno.getDouble("lon")));
                }
            }

        }  catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public JSONObject toJson() {
        JSONObject poly = new JSONObject();
        JSONArray points = new JSONArray();
        try {
            poly.put("id", polygon.getId());
            for (GroupEntity.Coordinate poi : (List<GroupEntity.Coordinate>) polygon.members) {
                JSONObject point = new JSONObject();
                point.put("lat", poi.latitude);
                point.put("lon", poi.longitude);
                points.put(point);
            }
            poly.put("coordinates", points);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return poly;
    }

    // Ray casting: counts polygon edges crossing the point's latitude on one side of it
    public boolean containsPoint(double latitude, double longitude)
    {
        List<GroupEntity.Coordinate> polyPoints = getCoordinates();
        // Fewer than two vertices cannot enclose a point.
        if (polyPoints==null || polyPoints.size() <= 1) return false;

        // The walk starts with the closing edge from the last vertex to the first, so the list
        // need not repeat its first point.
        int prevIndex = polyPoints.size() - 1;
        boolean latSign =
            (polyPoints.get(prevIndex).latitude < latitude);

        int intersectCount = 0;
        for (int j=0; j < polyPoints.size(); j++)
        {
            GroupEntity.Coordinate poi0 = polyPoints.get(j);
            GroupEntity.Coordinate poi1 = polyPoints.get(prevIndex);

            // The strict less-than puts a vertex lying exactly on the test latitude on the upper
            // side, so an edge that only touches the line at one end is not counted twice.
            boolean poi0LatTest = (poi0.latitude < latitude);

            GroupEntity.Coordinate c1 = new GroupEntity.Coordinate(poi1.latitude - latitude, poi1.longitude - longitude);
            GroupEntity.Coordinate c0 = new GroupEntity.Coordinate(poi0.latitude - latitude, poi0.longitude - longitude);

            // The sign of this cross product of the two vertex offsets tells which side of the
            // edge the point lies on. Combined with the edge's direction, it counts only crossings
            // at a smaller longitude than the point.
            double cross = (c0.latitude - c1.latitude) * c1.longitude - c1.latitude * (c0.longitude - c1.longitude);

            if (poi0LatTest && !latSign && cross > 0) {
                ++intersectCount;
            }
            if (!poi0LatTest && latSign && cross < 0) {
                ++intersectCount;
            }
            // The current vertex becomes the previous one for the next edge, and its side of the
            // latitude is carried along so it is not recomputed.
            prevIndex = j;
            latSign = poi0LatTest;
        }

        // An odd count means inside. Example: square (0,0),(0,2),(2,2),(2,0) as (lat, lon). Point
        // (1,1) counts only the edge at longitude 0, so the count is 1 and the point is inside.
        // Point (1,3) counts the edges at longitude 0 and 2, so the count is 2 and the point is
        // outside.
        return (intersectCount & 1) != 0;

    }

    public Integer getId() {
        return polygon.groupId;
    }

    public List getCoordinates() {
        return polygon.members;
    }
    public static final Parcelable.Creator<RegionPolygon> CREATOR = new ParcelableCreatorFactory().createCreator(RegionPolygon.class);

    /**
     * Returns an empty string when the polygon or its id is null; otherwise it returns the id as
     * text.
     */
    @Override
    public String toString() {
        return polygon == null? "" : polygon.getId() == null ? "" : polygon.getId().toString();
    }
}
