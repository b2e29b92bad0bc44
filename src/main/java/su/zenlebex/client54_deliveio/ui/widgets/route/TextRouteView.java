/*
 * Lays out an order's route as a vertical list of text blocks: the start place, then each
 * waypoint, then the destination. A marker column on the left joins the blocks with a line, and
 * when enabled a dot shows the current position between the two route places it lies nearest to.
 * The same drawRouteLayout pass serves two roles: onMeasure calls it with a null canvas to compute
 * textBounds for sizing, and onDraw calls it with a real canvas to paint and to store the marker
 * points. refresh clears textBounds so the next measure pass recomputes it, and findPlaceNear maps
 * a touch location back to a Place through the stored markers.
 */
package su.zenlebex.client54_deliveio.ui.widgets.route;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ThemeUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.util.GeoPoint;
import su.zenlebex.client54_deliveio.util.Point;

/**
 * Holds the order and position as the route data; setOrder and setPosition each call refresh, so a
 * change to either remeasures and redraws the view.
 */
public class TextRouteView extends View implements RouteDataHolder{
    Paint largeTextPaint;
    Paint largeNotePaint;
    Paint smallTextPaint;
    Paint smallNotePaint;
    /**
     * Current position used to place the position dot; it becomes null when setPosition gets a
     * null longitude or latitude, which turns the dot off.
     */
    private GeoPoint position = new GeoPoint(53.273735, 56.8681171);
    private Order order = null;
    /**
     * Marker centres from the last real draw, in route order: the start first, then each waypoint
     * with a name or address, then the destination. findPlaceNear reads it, and a measure-only
     * pass never replaces it.
     */
    private List points = new ArrayList();
    /**
     * Coordinates of the latest ACTION_DOWN on this view, kept so a caller can pass them to
     * findPlaceNear.
     */
    public Point touchPoint = new Point();
    /**
     * Gates only the position dot; the connecting line and the route markers are drawn regardless.
     */
    private boolean showPosition = false;

    private Context context;

    Rect textBounds = null; // текстовый блок будет закэширован
    // состояние геометрии вью при кэшировании
    Integer cachedWidthMode = null;
    Integer cachedWidth = null;
    Integer cachedHeightMode = null;
    Integer cachedHeight = null;

    /**
     * Measures, wraps and paints text with one paint onto one canvas. When the canvas is null,
     * drawRouteLayout always passes bboxOnly, so the painter only measures.
     */
    private class TextBlockPainter {
        private Canvas canvas;
        private Paint paint;

        public TextBlockPainter(Canvas canvas, Paint paint) {
            this.canvas = canvas;
            this.paint = paint;
        }

        /**
         * Greedy word wrap: words join the current line while the joined text fits width;
         * otherwise the line is closed and the word starts a new one. For example, if "a b" fits
         * but "a b c" does not, "a b c" gives ["a b", "c"]. A single word wider than width stays
         * whole, and blank or one-word text comes back as a one-element list.
         */
        private List wrapText(final String text, final int width) {
            List lines = new ArrayList();

            if (AppUtils.isBlank(text)) {
                lines.add(text);
                return lines;
            }

            // Splitting on runs of whitespace means extra spaces or line breaks collapse to single
            // spaces in the wrapped output.
            String[] words = text.split("\\s+"); // wrap on one or more spaces
            if (words.length < 2) {
                lines.add(text);
                return lines;
            }

            boolean added = false;

            String line = words[0];
            String nextLine = "";

            for (int j = 1; j < words.length; j++) {
                nextLine = line + " " + words[j];

                int lineWidth = measureWidth(nextLine);

                if (lineWidth > width) {
                    lines.add(line);
                    line = words[j];
                    added = true;
                } else {
                    line = nextLine;
                    added = false;
                }
            }

            // Both branches add the same text: after a fitting append nextLine equals line, and
            // after a break line holds the lone last word.
            if (!added) {
                lines.add(nextLine);
            } else {
                lines.add(line);
            }

            return lines;
        }

        /**
         * Draws one line with its baseline three quarters of the line height below top and returns
         * its box, which is one line height tall and as wide as the measured text. With lineHeight
         * 24 the baseline sits 18 px below top.
         */
        private Rect drawTextRect(String line, int left, int top, boolean bboxOnly) {
            int lineHeight = getLineHeight();
            final int textTop = top + Math.round(lineHeight * 0.75f);

            if (!bboxOnly)
                canvas.drawText(line, left, textTop, paint);

            int top2 = top + lineHeight;
            int right = left + measureWidth(line);

            return new Rect(left, top, right, top2);
        }


        /**
         * Width of the text in pixels, rounded
         */
        private int measureWidth(String text) {
            // Rounding to whole pixels keeps every width comparison during wrapping in integers.
            return Math.round(paint.measureText(text));
        }


        /**
         * Draw wrapped text in rect
         * @param text
         * @param rect Bounding rect
         * @param multiline Print all wrapped lines, not only the first one
         * @param skipPrinting Do not print text
         * @return Bbox of printed/evaluated text
         */
        public Rect drawWrapped(String text, Rect rect, boolean multiline, boolean skipPrinting) {
            // Returns the union of all line boxes so the caller can move the next block below it;
            // with multiline false only the first wrapped line counts.
            int lineHeight = getLineHeight();

            List lines = wrapText(text, rect.width());

            // A blank first line yields an empty rect at the top-left corner, so the caller's
            // union and its next top stay unchanged.
            if (AppUtils.isBlank((String)lines.get(0))) {
                return new Rect(rect.left, rect.top, rect.left, rect.top);
            }

            Rect block = drawTextRect((String)lines.get(0), rect.left, rect.top, skipPrinting);

            // Each further line starts one line height below the previous one.
            int offsetY = lineHeight;

            if (multiline) {
                for (int i = 1; i < lines.size(); i++) {
                    if (AppUtils.isBlank((String) lines.get(i)))
                        break;

                    block.union(drawTextRect((String) lines.get(i), rect.left, rect.top + offsetY, skipPrinting));

                    offsetY += getLineHeight();

                    if (lines.size() <= i + 1) {
                        break;
                    }
                }
            }

            return block;
        }

        /**
         * Get line height for wrapped text
         * @return Line height in pixels
         */
        public int getLineHeight() {
            // getFontMetricsInt(null) returns the font's recommended line spacing, and 5 px is
            // added as a gap, so a spacing of 19 gives 24.
            float lineHeight = paint.getFontMetricsInt(null) * 1.0f;
            return Math.round(lineHeight + 5f);
        }


    }

    /**
     * Lets the comparator inside drawRouteLayout read the current position field.
     */
    static GeoPoint positionOf(TextRouteView o) {
        return o.position;
    }

    public TextRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initPaints();
    }

    private void drawRoute(Canvas canvas) {
        drawRouteLayout(canvas, null, null);
    }

    /**
     * Lays out the start, the waypoints and the destination top to bottom inside contentRect,
     * moving its top below each drawn block, and grows textBounds to cover them. width and height
     * default to the view's current size; a size of 0 means no limit, so text does not wrap.
     */
    private void drawRouteLayout(Canvas canvas, Integer width, Integer height) {
        if (!order.hasFrom())
            return;

        // With no canvas, every painter call only measures, and the marker drawing and the points
        // update below are skipped.
        boolean bboxOnly = canvas == null;
        if (width == null)
            width = getWidth();
        if (height == null)
            height = getHeight();

        final int width_ = width;
        final int height_ = height;

        // One painter per paint, all sharing the same canvas or the same null.
        TextBlockPainter largeNotePainter = new TextBlockPainter(canvas, largeNotePaint);
        TextBlockPainter largeTextPainter = new TextBlockPainter(canvas, largeTextPaint);
        TextBlockPainter smallNotePainter = new TextBlockPainter(canvas, smallNotePaint);
        TextBlockPainter smallTextPainter = new TextBlockPainter(canvas, smallTextPaint);

        // All marker sizes scale with the large note line height. With a line height of 40, the
        // start circle radius is 10, other circles get 6, the text indent is 30, the marker x is
        // 10 and the gap after each block is 14.
        final float pointRadius = largeNotePainter.getLineHeight() * 0.25f;
        final float middlePointRadius = largeNotePainter.getLineHeight() * 0.15f;
        final int indent = Math.round(largeNotePainter.getLineHeight() * 0.5f + pointRadius);
        final int pointsOffset = Math.round(pointRadius);
        final int smallIndent = Math.round(largeNotePainter.getLineHeight() * 0.35f);

        // contentRect spans from indent to width minus indent, so the wrap width is width minus
        // twice the indent, for example 340 for a 400 px view with indent 30.
        int contentWidth = width_ == 0 ? Integer.MAX_VALUE : width_ - indent;
        int contentHeight = height_ == 0 ? Integer.MAX_VALUE : height_;

        Rect contentRect = new Rect(indent, 0, contentWidth, contentHeight);
        List points = new ArrayList();

        // Starts as the marker column, so the measured width includes it even before any text; its
        // left and top stay 0 through the unions.
        textBounds = new Rect(0, 0, indent, 0);

        Place place;

        // начало маршрута:
        // a)  название
        // b)  адрес
            place = order.getFrom();

            // The start marker sits half a line height below the block's top, centred on the box
            // of its first line.
            points.add(new Point(pointsOffset, contentRect.top + Math.round(largeNotePainter.getLineHeight() * 0.5f)));

            if (!AppUtils.isBlank(place.getName())) {
                textBounds.union(largeNotePainter.drawWrapped(place.getName(), contentRect, true, bboxOnly));
                contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
            }

            // The check uses toString while the drawn text comes from formatAddress. When both
            // address and name are blank, a fixed coordinates-only note is drawn instead.
            if (!AppUtils.isBlank(place.toString())) {
                textBounds.union(largeTextPainter.drawWrapped(place.formatAddress(getContext()), contentRect, true, bboxOnly));
                contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
            } else {
                if (AppUtils.isBlank(place.getName())) {
                    String text = getContext().getString(R.string.point_has_coordinates_only);
                    textBounds.union(largeTextPainter.drawWrapped(text, contentRect, true, bboxOnly));
                    contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
                }
            }

            // Leaves a smallIndent gap before the next block.
            contentRect.set(contentRect.left, contentRect.top + smallIndent, contentRect.right, contentRect.bottom);

        // waypoints
        List waypoints = order.getWaypoints();
        if (waypoints != null && waypoints.size() > 0) {

            for (int i = 0; i < waypoints.size(); i++) {
                place = ((Place) waypoints.get(i));

                // A waypoint with neither name nor address gets no marker, no text and no gap. The
                // route list below and findPlaceNear apply the same filter, so their indices line
                // up with points.
                if (!AppUtils.isBlank(place.getName()) || !AppUtils.isBlank(place.toString()))
                    points.add(new Point(pointsOffset, contentRect.top + Math.round(smallNotePainter.getLineHeight() * 0.5f)));

                if (!AppUtils.isBlank(place.getName())) {
                    textBounds.union(smallNotePainter.drawWrapped(place.getName(), contentRect, true, bboxOnly));
                    contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
                }

                if (!AppUtils.isBlank(place.toString())) {
                    textBounds.union(smallTextPainter.drawWrapped(place.formatAddress(getContext()), contentRect, true, bboxOnly));
                    contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
                }

                // small-индент только в случае отрисовки
                if (!AppUtils.isBlank(place.getName()) || !AppUtils.isBlank(place.toString()))
                    contentRect.set(contentRect.left, contentRect.top + smallIndent, contentRect.right, contentRect.bottom);
            }
        }

        // назначение
        if (order.hasDestination()) {
            place = order.getDestination();

            // The destination gets a marker whenever it is present, even without text. Its text
            // uses the small paints, except the coordinates-only note, which uses the large text
            // paint.
            points.add(new Point(pointsOffset, contentRect.top + Math.round(smallNotePainter.getLineHeight() * 0.5f)));

            if (!AppUtils.isBlank(place.getName())) {
                textBounds.union(smallNotePainter.drawWrapped(place.getName(), contentRect, true, bboxOnly));
                contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
            }

            if (!AppUtils.isBlank(place.toString())) {
                textBounds.union(smallTextPainter.drawWrapped(place.formatAddress(getContext()), contentRect, true, bboxOnly));
                contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
            } else {
                if (AppUtils.isBlank(place.getName())) {
                    String text = getContext().getString(R.string.point_has_coordinates_only);
                    textBounds.union(largeTextPainter.drawWrapped(text, contentRect, true, bboxOnly));
                    contentRect.set(contentRect.left, textBounds.bottom, contentRect.right, contentRect.bottom);
                }
            }
        }

        if (canvas != null) {
            // marks:
            // a) first and last points
            // b) waypoints with simple circles
            // c) curret vehicle position
            if (points.size() > 1) {
                Point pointA = (Point) points.get(0);
                Point pointB = (Point) points.get(points.size() - 1);

                // Three one-pixel lines at x-1, x and x+1 make a three-pixel bar from the start
                // marker to the last marker.
                canvas.drawLine(pointA.x, pointA.y, pointB.x, pointB.y, largeTextPaint);
                canvas.drawLine(pointA.x - 1, pointA.y, pointB.x - 1, pointB.y, largeTextPaint);
                canvas.drawLine(pointA.x + 1, pointA.y, pointB.x + 1, pointB.y, largeTextPaint);

                // marks
                canvas.drawCircle(pointA.x, pointA.y, pointRadius, largeTextPaint);
                // The start is taken out so the loop gives every other marker, the last included,
                // the smaller radius. It is put back at index 0 because the route indices below
                // rely on it.
                points.remove(0);

                for (Iterator it = points.iterator(); it.hasNext(); ) {
                    Point point = (Point)it.next();
                    canvas.drawCircle(point.x, point.y, middlePointRadius, largeTextPaint);
                }

                points.add(0, pointA);

                // пока пропустим, если нужно только преобразование координат в точку маршрута
                if (position != null) {

                    // если есть позиция и маршрут содержит более одной точки:
                    // 1) сортируем все доступные точки маршрута по удаленности от позиции
                    // 2) из двух ближайших строим линию между ними, левеля отрезок и нанося отметку-маркер
                    List route = new ArrayList();
                    Place waypoint;

                    // The start always enters route, like its marker. Waypoints enter with the
                    // same has-text filter used for their markers. Route indices are then used to
                    // pick markers from points.
                    if (order.getFrom() != null)
                        route.add(order.getFrom());

                    if (waypoints != null && waypoints.size() > 0) {
                        for (Iterator it = waypoints.iterator(); it.hasNext(); ) {
                            waypoint = (Place)it.next();

                            if (waypoint != null && (!AppUtils.isBlank(waypoint.toString()) || !AppUtils.isBlank(waypoint.getName())))
                                route.add(waypoint);
                        }
                    }

                    if (order.getDestination() != null && (!AppUtils.isBlank(order.getDestination().toString()) || !AppUtils.isBlank(order.getDestination().getName())))
                        route.add(order.getDestination());

                    // отметка позиции возможна только при двух и более точках маршрута
                    if (route.size() > 1 && position != null) {
                        // Works on a copy so that route keeps route order, which is needed to find
                        // the closest place's neighbours. Sorting is by squared distance to
                        // position, nearest first.
                        List routeSorted = new ArrayList(route); // не сортировать оригинальный список
                        Collections.sort(routeSorted, new Comparator() {
                            public int compareByDistance(Place o1, Place o2) {
                                double distance1 = o1.squaredDistanceTo(positionOf(TextRouteView.this)),
                                       distance2 = o2.squaredDistanceTo(positionOf(TextRouteView.this));

                                if (distance1 == distance2)
                                    return 0;
                                else if (distance1 < distance2)
                                    return -1;

                                return 1;
                            }

                            public int compare(Object a, Object b){
                                return compareByDistance((Place)a, (Place)b);
                            }
                        });

                        // route has at least two entries here, so the closest place and
                        // routeSorted.get(1) both exist.
                        Place placeClosest = (Place)routeSorted.get(0);
                        Place placeNextToClosest = null;

                        int indexRouteClosest, indexRouteClosestLeft, indexRouteClosestRight;
                        indexRouteClosest = route.indexOf(placeClosest);
                        // The neighbours' positions in routeSorted are their distance ranks; -1
                        // marks a missing neighbour at either end of the route.
                        indexRouteClosestLeft = indexRouteClosest > 0 ? routeSorted.indexOf(route.get(indexRouteClosest - 1)) : -1;
                        indexRouteClosestRight = indexRouteClosest < route.size() - 1 ? routeSorted.indexOf(route.get(indexRouteClosest + 1)) : -1;

                        // Begins as the second nearest place overall. It is replaced by the nearer
                        // of the closest place's two route neighbours, or by its only neighbour
                        // when it has just one.
                        placeNextToClosest = (Place)routeSorted.get(1); // в любом случае
                        // A smaller rank means nearer to the position. For route [A, B, C] sorted
                        // as [B, C, A], B is closest, A has rank 2 and C has rank 1, so C is
                        // chosen.
                        if (indexRouteClosestLeft != -1 && indexRouteClosestRight != -1)
                            placeNextToClosest = (Place)routeSorted.get(Math.min(indexRouteClosestLeft, indexRouteClosestRight));
                        else if (indexRouteClosestLeft == -1 && indexRouteClosestRight != -1)
                            placeNextToClosest = (Place)routeSorted.get(indexRouteClosestRight);
                        else if (indexRouteClosestLeft != -1)
                            placeNextToClosest = (Place)routeSorted.get(indexRouteClosestLeft);

                        // Same index as indexRouteClosest. It picks the closest place's marker
                        // from points, which assumes route and points share ordering.
                        int indexPointA = route.indexOf(placeClosest);
                        Point nextToPointAOnTheRight = null;

                        if (indexPointA > - 1)
                            nextToPointAOnTheRight = (Point)points.get(indexPointA);
                        else
                            nextToPointAOnTheRight = null;

                        // Each distance is traced through LogUtils debug output; the dot itself is
                        // drawn only when showPosition is set.
                        if (showPosition && nextToPointAOnTheRight != null) {
                            double distanceToClosestPlace = placeClosest.squaredDistanceTo(position);
                            LogUtils.logDebug("TextRouteView", "Distance to closest place " + distanceToClosestPlace);

                            if (placeNextToClosest != null) {
                                double distanceToSecondClosestPlace = placeNextToClosest.squaredDistanceTo(position);
                                LogUtils.logDebug("TextRouteView", "Distance to second closest place " + distanceToSecondClosestPlace);
                                LogUtils.logDebug("TextRouteView", "Closest place is " + route.get(indexRouteClosest).toString());

                                int indexPointB = route.indexOf(placeNextToClosest);

                                if (indexPointB != -1) {
                                    LogUtils.logDebug("TextRouteView", "Second closest place is " + route.get(indexPointB).toString());
                                    Point PointB;
                                    PointB = (Point) points.get(indexPointB);

                                    // The split uses squared distances: the dot moves from the
                                    // closest marker toward the neighbour's marker by the closest
                                    // place's share of their sum.
                                    double totalDistance = distanceToSecondClosestPlace + distanceToClosestPlace;
                                    double distanceInPercent = distanceToClosestPlace * 100 / totalDistance;

                                    LogUtils.logDebug("TextRouteView", "Distance in percent from closest place " + distanceInPercent + "%");

                                    // Example: squared distances of 1 and 3 give 25 percent, so
                                    // with markers at y 20 and 100 the offset is 20 and the dot is
                                    // drawn at y 40. The dot keeps the closest marker's x and uses
                                    // the note paint.
                                    int offsetYOnTheRoute = (int) Math.round(distanceInPercent * (PointB.y - nextToPointAOnTheRight.y) / 100);

                                    canvas.drawCircle(nextToPointAOnTheRight.x, nextToPointAOnTheRight.y + offsetYOnTheRoute, middlePointRadius, largeNotePaint);
                                }  else {
                                    LogUtils.logDebug("TextRouteView", "Second closest place does not exists");
                                }
                            } else {
                                canvas.drawCircle(nextToPointAOnTheRight.x, nextToPointAOnTheRight.y, middlePointRadius, largeNotePaint);
                            }
                        }
                    }
                }

            } else if (points.size() > 0) {
                Point pointA = (Point) points.get(0);
                canvas.drawCircle(pointA.x, pointA.y, pointRadius, largeTextPaint);
            }

            // Markers are stored only after a real draw, so findPlaceNear matches them against
            // what is on screen.
            this.points = points;
        }
    }

    private void initPaints() {
        // Large paints use the large font size and small paints the base size. The text paints
        // take the base font colour, while the note paints read the note colour through
        // getThemeColorWithFallback.
        largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeTextPaint.setColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        largeTextPaint.setTextSize(ThemeUtils.getDimensionPx(getContext(), R.attr.largeFontSize) * 1.0f);

        largeNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeNotePaint.setColor(ThemeUtils.getThemeColorWithFallback(getContext(), R.attr.noteFontColor, true));
        largeNotePaint.setTextSize(ThemeUtils.getDimensionPx(getContext(), R.attr.largeFontSize) * 1.0f);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        smallTextPaint.setTextSize(ThemeUtils.getDimensionPx(getContext(), R.attr.baseFontSize) * 1.0f);

        smallNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallNotePaint.setColor(ThemeUtils.getThemeColorWithFallback(getContext(), R.attr.noteFontColor, true));
        smallNotePaint.setTextSize(ThemeUtils.getDimensionPx(getContext(), R.attr.baseFontSize) * 1.0f);

        // Records the press location only; returning false leaves the event unconsumed, so other
        // touch and click handling still runs.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoint.set((int)event.getX(), (int)event.getY());

                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // In the layout editor a built-in sample order is shown; loading it calls setOrder and
        // thus refresh.
        if (isInEditMode())
            loadSample();
    }

    @Override
    public void setPosition(Double longitude, Double latitude, Double altitude) {
        // A null longitude or latitude clears position. Otherwise the existing GeoPoint is updated
        // in place or a new one is created, with latitude passed first in both cases.
        if (longitude == null || latitude == null)
            position = null;
        else if (position == null)
            position = new GeoPoint(latitude, longitude, altitude);
        else
            position.setCoordinates(latitude, longitude, altitude);

        // refresh forces a new measure and draw so that the dot moves.
        refresh();
    }

    // Перерисовка текстового блока:
    // 1. сбрасывается калькулированный bounds при смене адреса или размеров View (в привязанных Activity)
    // 2. invalidate перерисовывает View
    // 3. requestLayout запускает onMesaure, где:
    // 3.1. определяется textBounds
    // 3.2. запускается отрисовка на бумажке в случае, если текста для данных размеров View нет или если размеры где-то изменились
    // 3.3. если textBounds уже был определен и размеры View не менялись, drawRouteLayout уже не стартует

    @Override
    public void refresh() {
        // сбросим калькулированный bounds
        textBounds = null;

        // This override also serves updateWaypoints, whose RouteDataHolder default calls refresh.
        invalidate();
        requestLayout();
    }

    /**
     * Найти точку маршрута за кординатами на View.
     * Если точка не найдена, возвращается null
     * @param pointAbs Абсолютные координаты точки на View
     * @return Точка маршрута
     */
    public Place findPlaceNear(Point pointAbs) {
        if (points == null || points.size() == 0) // Маршрут не отрисовался
            return null;

        // Sorts a copy of the markers by distance to pointAbs, so points keeps route order for the
        // index lookup below.
        List sorted = new ArrayList(points);

        Collections.sort(sorted, new Comparator() {
            public int compareByDistance(Point o1, Point o2) {
                if (o1.distanceTo(pointAbs) < o2.distanceTo(pointAbs))
                    return -1;

                return 1;
            }

            public int compare(Object a, Object b){
                return compareByDistance((Point)a, (Point)b);
            }
        });

        Point pointNear = (Point)sorted.get(0);

        // Only a marker closer than 1000 in Point distance counts as a hit; farther touches return
        // null.
        if (pointAbs.distanceTo(pointNear) < 1000) {
            int index = points.indexOf(pointNear);

            // Index 0 maps to the start, following indices map to the waypoints that got a
            // marker, and anything later maps to the destination.
            if (index == 0)
                return order.getFrom();

            // markerIndex counts only waypoints that got a marker in drawRouteLayout, so a marker
            // index of 2 means the second such waypoint. An index past all of them falls through
            // to the destination.
            if (order.hasWaypoints()) {
                int markerIndex = 0;
                for (int i = 0; i < order.getWaypoints().size(); i++) {
                    Place waypoint = (Place)order.getWaypoints().get(i);
                    if (!AppUtils.isBlank(waypoint.getName()) || !AppUtils.isBlank(waypoint.toString())) {
                        markerIndex++;
                        if (markerIndex == index)
                            return waypoint;
                    }
                }
            }

            return order.getDestination();
        }

        return null;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public GeoPoint getPosition() {
        return position;
    }

    /**
     * In the layout editor the theme is a fixed default style; at runtime it comes from
     * ThemeUtils.
     */
    protected int getThemeId() {
        if (isInEditMode())
            return R.style.SkatTheme_Default;
        else
            return ThemeUtils.getThemeStyle(getContext());
    }

    /**
     * Builds a preview order with a start, a destination and three waypoints, two of them without
     * names, and applies it through setOrder.
     */
    public void loadSample() {
        Order order = new Order();

        Place place = new Place(Double.valueOf(52.395550), Double.valueOf(55.748767));
        place.setName("Музей экологии и охраны природы");
        place.setStreet("Шамиля Усманова");
        place.setHouse("31/13");
        order.setFrom(place);

        place = new Place(Double.valueOf(52.429633), Double.valueOf(55.740521));
        place.setName("Электротехника в быту");
        place.setStreet("Холмогорова");
        place.setHouse("70");
        order.setTo(place);

        List waypoints = new ArrayList();

        place = new Place(Double.valueOf(53.213089), Double.valueOf(56.872344));
        place.setStreet("Майская");
        place.setHouse("15");
        waypoints.add(place);

        place = new Place(Double.valueOf(52.416501), Double.valueOf(55.731484));
        place.setName("Велик");
        place.setStreet("Орджоникидзе");
        place.setHouse("22");
        waypoints.add(place);

        place = new Place(Double.valueOf(53.200055), Double.valueOf(56.851623));
        place.setStreet("Оружейника Драгунова");
        place.setHouse("68");
        waypoints.add(place);

        order.setWaypoints(waypoints);
        setOrder(order);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a start nothing is drawn, matching drawRouteLayout's own check.
        if (!order.hasFrom()) // точка "ОТ" должна быть заполнена
            return;

        drawRoute(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = 0;
        int width = 0;
        int heightSize = 0;
        int height = 0;

        // найдем текстовый блок с учетом размеров экрана
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Если размер View изменился, перерисуем текст! Иначе можно не рисовать
        // Если размер View не изменился и textBounds посчитан нет, значит необходимо нарисовать текст
        if (textBounds == null ||
            cachedWidthMode == null || cachedWidth == null ||
            cachedHeightMode == null || cachedHeight == null ||
            cachedWidthMode != widthSpecMode || cachedWidth != widthSize ||
            cachedHeightMode != heightSpecMode || cachedHeight != heightSize) {

            // null означает текущий размер View
            Integer layoutWidth = null;
            Integer layoutHeight = null;

            // EXACTLY and AT_MOST pass their size as the layout limit. UNSPECIFIED leaves null, so
            // drawRouteLayout falls back to getWidth or getHeight, which is 0 before the first
            // layout and so means no wrapping.
            if (widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST)
                layoutWidth = widthSize;
            if (heightSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.AT_MOST)
                layoutHeight = heightSize;

            // Measures only: this sets textBounds for the sizing below without painting or
            // touching points.
            drawRouteLayout(null, layoutWidth, layoutHeight);

            // Caching the specs lets a repeat onMeasure with the same specs and a kept textBounds
            // skip the layout pass.
            cachedWidthMode = widthSpecMode;
            cachedWidth = widthSize;
            cachedHeightMode = heightSpecMode;
            cachedHeight = heightSize;
        }

        // подсчитаем целиком "заполняемую" геометрию вью

        int contentWidth = 0;
        int contentHeight = 0;

        if (textBounds != null) {
            // textBounds has left and top of 0, so these sums equal its right and bottom edges,
            // marker column included. When no start exists after a refresh, textBounds stays null
            // and the content size is 0.
            contentWidth = textBounds.left + textBounds.right;
            contentHeight = textBounds.top + textBounds.bottom;
        }

        // AT_MOST shrinks to the text without exceeding the limit, EXACTLY takes the given size,
        // and UNSPECIFIED takes the text size; the height switch below follows the same rules.
        switch (widthSpecMode) {
            case MeasureSpec.AT_MOST:
                // Very easy solution
                width = Math.min(widthSize, contentWidth);

                break;
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                width = contentWidth;
                break;
        }

        switch (heightSpecMode) {
            case MeasureSpec.AT_MOST:
                // Very easy solution
                height = Math.min(heightSize, contentHeight);

                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                height = contentHeight;
                break;
        }

        // Finally, we actually set the size
        setMeasuredDimension(width, height);

        return;
    }

    @Override
    public void setOrder(Order order) {
        // Replacing the order clears the cached bounds through refresh, while points keeps the
        // previous markers until the next draw.
        this.order = order;
        refresh();
    }

    public void setShowPosition(boolean showPosition) {
        // Only stores the flag; it takes effect at the next draw, which this setter does not
        // request.
        this.showPosition = showPosition;
    }
}
