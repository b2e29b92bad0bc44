/*
 * Custom View that draws satellite signal-to-noise ratios as a bar chart. setSatellites stores the
 * list and asks for a redraw. onDraw always paints the background and five horizontal grid lines.
 * It draws bars only when a LocationManager exists, the GPS provider is enabled, the location
 * permission was granted and the list is non-empty. Bars are green for satellites used in the fix
 * and yellow otherwise, with a white outline and the satellite id below each bar.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.GpsSatellite;

public class GpsSignalView extends View {
    private Paint gridPaint;
    private Paint thinGridPaint;
    private Paint goodSignalPaint;
    private Paint weakSignalPaint;
    private Paint goodSignalStrokePaint;
    private Paint borderPaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    Context context;

    boolean hasLocationPermission = false;
    private boolean permissionToastShown = false;
    LocationManager locationManager = null;
    List<GpsSatellite> satellites;

    /**
     * Constructor used for XML inflation; it delegates with defStyleAttr 0.
     */
    public GpsSignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialize(context);
    }

    public GpsSignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void initialize(Context context) {
        this.context = context;
        // The permission is checked once at creation; a grant made later is not seen by this
        // instance.
        hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        gridPaint = new Paint();
        gridPaint.setColor(0xFFdddddd);
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);

        // The copy keeps color, anti-aliasing and stroke style; only the width is thinner.
        thinGridPaint = new Paint(gridPaint);
        thinGridPaint.setStrokeWidth(0.5f);

        goodSignalPaint = new Paint();
        goodSignalPaint.setColor(0xFF00BB00);
        goodSignalPaint.setAntiAlias(true);
        goodSignalPaint.setStyle(Paint.Style.FILL);
        goodSignalPaint.setStrokeWidth(1);

        weakSignalPaint = new Paint(goodSignalPaint);
        weakSignalPaint.setColor(0xFFffcc33);

        // Same green, but as an outline.
        goodSignalStrokePaint = new Paint(goodSignalPaint);
        goodSignalStrokePaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint();
        borderPaint.setColor(0xffffffff);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(15);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff222222);

        // In the layout editor preview no LocationManager is fetched, so onDraw stops after the
        // grid.
        if (!isInEditMode()) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 40px are reserved below the chart for the satellite labels
        float dataHeight = getHeight() - 40;
        float unit = dataHeight / 100f;

        // With a height of 240 the baseline is at y=210, so SNR 100 reaches y=10 and the labels
        // sit at y=225.
        int dataBottom = getHeight() - 30;

        canvas.drawPaint(backgroundPaint);

        canvas.drawLine(0, dataBottom, getWidth(), dataBottom, gridPaint);
        // Grid lines mark SNR 100, 50, 25 and 75 above the baseline.
        canvas.drawLine(0, dataBottom - 100 * unit, getWidth(), dataBottom - 100 * unit, thinGridPaint);
        canvas.drawLine(0, dataBottom - 50 * unit, getWidth(), dataBottom - 50 * unit, thinGridPaint);
        canvas.drawLine(0, dataBottom - 25 * unit, getWidth(), dataBottom - 25 * unit, thinGridPaint);
        canvas.drawLine(0, dataBottom - 75 * unit, getWidth(), dataBottom - 75 * unit, thinGridPaint);

        // Without an enabled GPS provider only the empty grid is shown.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        if (!hasLocationPermission) {
            // The toast appears at most once per view instance, not on every redraw.
            if (!permissionToastShown) {
                permissionToastShown = true;
                Toast.makeText(context, R.string.gps_required, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (satellites == null || satellites.size() == 0)
            return;

        // Width 300 with 7 satellites gives step floor(42.86)=42, barWidth 36 and offset
        // (300-294)/2+3=6, so the first bar spans x 6–42 and the next starts at 48.
        float step = (float) Math.floor(getWidth() / (float) satellites.size());
        float barWidth = step - 6;
        float offset = (getWidth() - step * satellites.size()) / 2 + 3;

        int satIdx = 0;
        for (GpsSatellite gpsSatellite : satellites) {
            float leftSide = (step * satIdx + offset);
            // Satellites used in the fix are green; the others are yellow.
            if (gpsSatellite.isUsedInFix()) {
                canvas.drawRect(leftSide, dataBottom - gpsSatellite.getSignalToNoiseRatio() * unit,
                        leftSide + barWidth, dataBottom, goodSignalPaint);
            } else {
                canvas.drawRect(leftSide, dataBottom - gpsSatellite.getSignalToNoiseRatio() * unit,
                        leftSide + barWidth, dataBottom, weakSignalPaint);
            }
            // A white outline is drawn over every bar whatever its fill color.
            canvas.drawRect(leftSide, dataBottom - gpsSatellite.getSignalToNoiseRatio() * unit,
                    leftSide + barWidth, dataBottom, borderPaint);
            // The id is centered under its bar, 15px above the bottom edge.
            canvas.drawText(Integer.toString(gpsSatellite.getSatelliteId()),
                    leftSide + barWidth / 2, getHeight() - 15, textPaint);
            satIdx++;
        }
    }

    public void setSatellites(List<GpsSatellite> satellites) {
        this.satellites = satellites;
        // postInvalidate also works off the UI thread; the list is kept by reference and read on
        // the next draw.
        postInvalidate();
    }
}
