// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase), which the registry does not
// serve: only the members the app calls, with the library's names.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A one-time hint: the screen is dimmed except around one view, with a title over it. A hint
 * with a showOnce id is shown once per install.
 */
public class FancyShowCaseView extends FrameLayout {
    private static final String PREF_NAME = "PrefShowCaseView";

    private final Activity activity;
    private final String title;
    private final boolean autoTextPosition;
    private final View focusView;
    private final FocusShape focusShape;
    private final String showOnceId;
    private final boolean closeOnTouch;
    private final Paint dimPaint = new Paint();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF focusRect = new RectF();

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        title = builder.title;
        autoTextPosition = builder.autoTextPosition;
        focusView = builder.focusView;
        focusShape = builder.focusShape;
        showOnceId = builder.showOnceId;
        closeOnTouch = builder.closeOnTouch;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        dimPaint.setColor(Color.argb(200, 0, 0, 0));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isShownBefore() {
        return showOnceId != null && preferences().getBoolean(showOnceId, false);
    }

    public void show() {
        if (isShownBefore()) {
            return;
        }
        final ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        if (focusView != null) {
            int[] rootLocation = new int[2];
            int[] viewLocation = new int[2];
            root.getLocationInWindow(rootLocation);
            focusView.getLocationInWindow(viewLocation);
            float left = viewLocation[0] - rootLocation[0];
            float top = viewLocation[1] - rootLocation[1];
            focusRect.set(left, top, left + focusView.getWidth(), top + focusView.getHeight());
        }
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Auto positioning puts the title in the larger free part of the screen, away from the focus.
        boolean below = autoTextPosition && focusView != null && focusRect.centerY() < root.getHeight() / 2f;
        titleParams.gravity = below ? Gravity.BOTTOM : (autoTextPosition && focusView != null ? Gravity.TOP : Gravity.CENTER);
        int margin = (int) (48 * getResources().getDisplayMetrics().density);
        titleParams.setMargins(margin / 3, margin, margin / 3, margin);
        addView(titleView, titleParams);
        setClickable(true);
        setOnClickListener(v -> {
            if (closeOnTouch) {
                root.removeView(this);
            }
        });
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showOnceId != null) {
            preferences().edit().putBoolean(showOnceId, true).apply();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        if (focusView != null && focusShape == FocusShape.ROUNDED_RECTANGLE) {
            float radius = 8 * getResources().getDisplayMetrics().density;
            canvas.drawRoundRect(focusRect, radius, radius, clearPaint);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private boolean autoTextPosition;
        private View focusView;
        private FocusShape focusShape = FocusShape.ROUNDED_RECTANGLE;
        private String showOnceId;
        private boolean closeOnTouch = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder enableAutoTextPosition() {
            this.autoTextPosition = true;
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            this.focusShape = focusShape;
            return this;
        }

        public Builder showOnce(String id) {
            this.showOnceId = id;
            return this;
        }

        public Builder closeOnTouch(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
