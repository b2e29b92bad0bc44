package su.zenlebex.client54_deliveio.util;

/**
 * A point on the screen, in pixels, that can tell its distance to another one.
 */
public class Point extends android.graphics.Point {
    public Point() {
        super();
    }

    public Point(final int x, final int y) {
        super(x, y);
    }

    public double distanceTo(final Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
