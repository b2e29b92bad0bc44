/*
 * Draws a bar chart of GPS satellite signal levels. Every draw paints the background, a baseline
 * and lines for levels 25, 50, 75 and 100. Bars follow only when the view is outside edit mode,
 * the GPS provider is enabled, permission was granted at init, and setSatellites has supplied a
 * non-empty list. Each satellite gets an equal slot holding a bar as tall as its SNR on the 0–100
 * scale, green when used in the fix and amber otherwise, with a white outline and its PRN below.
 */
package su.zenlebex.client54_deliveio.ui.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.a_2;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.GpsSatellite;

class GpsSignalView extends View {
	// Пэйнт для сетки
    private Paint gridPaint;
	private Paint gridMinorPaint;
	// Пэйнт для полосок уровня сигнала
	private Paint signalPaint;
	private Paint notInUsePaint;
	private Paint unusedStrokePaint;
	// Контур вокруг полосок уровня сигнала
	private Paint outlinePaint;
	// Пэйнт для цифр под полосками
	private Paint labelPaint;
	// Фон под диаграммой
	private Paint backgroundPaint;

	Context context;

	boolean hasLocationPermission = false;
	List<GpsSatellite> satellites;
	LocationManager locationManager = null;

	public GpsSignalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
	}

	public GpsSignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
	}

	public void init(Context context) {
		this.context = context;

		// Evaluated once per init call and true only when the result equals PERMISSION_GRANTED.
		// When it is false, onDraw stops after the grid and shows a gps_required toast.
		hasLocationPermission = a_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        gridPaint            = new Paint();
		gridPaint.setColor(0xFFDDDDDD);
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1f);

		// Copies the grid paint's colour, antialiasing and style, with a thinner stroke for the
		// level lines.
		gridMinorPaint         = new Paint(gridPaint);
		gridMinorPaint.setStrokeWidth(0.5f);

		signalPaint          = new Paint();
		signalPaint.setColor(0xFF00BB00);
		signalPaint.setAntiAlias(true);
		signalPaint.setStyle(Paint.Style.FILL);
		signalPaint.setStrokeWidth(1f);

		notInUsePaint   = new Paint(signalPaint);
		notInUsePaint.setColor(0xFFFFCC33);

		unusedStrokePaint   = new Paint(signalPaint);
		unusedStrokePaint.setStyle(Paint.Style.STROKE);

		outlinePaint         = new Paint();
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(1f);

		labelPaint           = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(15);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		backgroundPaint      = new Paint();
		backgroundPaint.setColor(0xFF222222);

		// In the layout editor no LocationManager is fetched, so onDraw renders only the
		// background and grid.
		if (!isInEditMode()) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
	}
	
	public void setSatellites(List<GpsSatellite> aSatellites) {
		satellites = aSatellites;
		// postInvalidate schedules a redraw and may be called off the UI thread. The list is kept
		// by reference and read on the next draw.
		postInvalidate();
	}

    @Override
    @SuppressLint("MissingPermission")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

	    // The 30 px below the baseline hold the PRN labels, and 40 px in total are kept out of the
	    // scale. For a 440 px height the baseline sits at 410, graphScale is 4 and level 100 is
	    // drawn at y 10.
	    int graphBottom = getHeight() - 30;
	    float graphScale = (getHeight() - 40) / 100f;

	    // Закрашиваем фон диаграммы
	    canvas.drawPaint(backgroundPaint);

	    // Рисуем сетку диаграммы
	    canvas.drawLine(0, graphBottom, getWidth(), graphBottom, gridPaint);
	    canvas.drawLine(
			    0,
			    graphBottom - 100 * graphScale,
			    getWidth(),
			    graphBottom - 100 * graphScale,
			    gridMinorPaint
	    );
	    canvas.drawLine(
			    0,
			    graphBottom - 50 * graphScale,
			    getWidth(),
			    graphBottom - 50 * graphScale,
			    gridMinorPaint
	    );
	    canvas.drawLine(
			    0,
			    graphBottom - 25 * graphScale,
			    getWidth(),
			    graphBottom - 25 * graphScale,
			    gridMinorPaint
	    );
	    canvas.drawLine(
			    0,
			    graphBottom - 75 * graphScale,
			    getWidth(),
			    graphBottom - 75 * graphScale,
			    gridMinorPaint
	    );

		// The grid is already drawn, so each early return from here leaves an empty chart.
		if (locationManager == null) return;
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;

		if (!hasLocationPermission) {
			Toast.makeText(context, R.string.gps_required, Toast.LENGTH_SHORT).show();
			return;
		}

		// Далее идет код отрисовки сигналов самой диаграммы
		if (satellites==null || satellites.size()==0) return;

		int satelliteCount = satellites.size();

		// Рассчитываем размеры и отступы полосок
		float sliceWidth    = (float)Math.floor(getWidth() / (float) satelliteCount);
		float barWidth      = sliceWidth - 6f;
		float widthOffset   = (getWidth() - sliceWidth * satelliteCount) / 2f + 3f; // Центрирование строчки с номерами спутников
		float verticalOffset= graphBottom ; //В относительных величинах от 0 до 100 для 0 - это graphBottom


	    // Рисуем столбики
	    for (GpsSatellite satellite : satellites) {
		    if (satellite.isUsedInFix()) {
			    // A bar's top is graphBottom minus SNR times graphScale. With the numbers above,
			    // an SNR of 35 reaches y 410 − 140 = 270.
			    canvas.drawRect(
					    widthOffset,
					    verticalOffset - satellite.getSnr() * graphScale,
					    widthOffset + barWidth,
					    graphBottom,
					    signalPaint
			    );
		    } else {
			    canvas.drawRect(
					    widthOffset,
					    verticalOffset - satellite.getSnr() * graphScale,
					    widthOffset + barWidth,
					    graphBottom,
					    notInUsePaint
			    );
		    }
		    // Контур столбика
		    canvas.drawRect(
				    widthOffset,
				    verticalOffset - satellite.getSnr() * graphScale,
				    widthOffset + barWidth,
				    graphBottom,
				    outlinePaint
		    );

		    // Нумерация столбика
		    canvas.drawText(
				    Integer.toString(satellite.getPrn()),
				    widthOffset + barWidth / 2,
				    graphBottom + 15,
				    labelPaint
		    );

		    // Advancing by a full slot leaves 6 px between neighbouring bars, 3 on each side of
		    // every slot.
		    widthOffset += sliceWidth;
	    }
    }
}
