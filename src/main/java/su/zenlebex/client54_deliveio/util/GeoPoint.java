package su.zenlebex.client54_deliveio.util;

import android.graphics.PointF;

/**
 * A position on the map: x is the longitude, y the latitude, plus the direction of travel.
 */
public class GeoPoint extends PointF {
    public double rotationAngle;

    public GeoPoint(final double longitude, final double latitude) {
        this(longitude, latitude, 0d);
    }

    public GeoPoint(final double longitude, final double latitude, final double rotationAngle) {
        setCoordinates(longitude, latitude, rotationAngle);
    }

    public void set(final double longitude, final double latitude, final double rotationAngle) {
        setCoordinates(longitude, latitude, rotationAngle);
    }

    public void setCoordinates(final double longitude, final double latitude, final double rotationAngle) {
        super.set((float) longitude, (float) latitude);
        this.rotationAngle = rotationAngle;
    }
}
