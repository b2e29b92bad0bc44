package app.util2;

import android.content.Context;
import android.graphics.Bitmap;

import qrcode.QrBitmapRenderer;
import qrcode.QrEncoder;

public class QrCodeGenerator {

    private static QrCodeGenerator instance;

    private int margin;
    private int height;
    private int width;
    private String content;

    private QrCodeGenerator(Context context) {
        height = (int) (context.getResources().getDisplayMetrics().heightPixels / 2.4);
        width = (int) (context.getResources().getDisplayMetrics().widthPixels / 1.3);
        LogUtils.logError("Dimension = %s", "" + height);
        LogUtils.logError("Dimension = %s", "" + width);
    }

    private Bitmap generate() {
        try {
            int side = Math.min(height, width);
            Bitmap bitmap = QrBitmapRenderer.render(QrEncoder.encode(content, QrEncoder.ErrorCorrection.HIGH), side, margin);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static QrCodeGenerator getInstance(Context context) {
        if (instance == null) {
            instance = new QrCodeGenerator(context);
        }
        return instance;
    }

    public Bitmap getBitmap() {
        return generate();
    }

    public QrCodeGenerator setContent(String content) {
        this.content = content;
        return this;
    }

    public QrCodeGenerator setMargin(int margin) {
        this.margin = margin;
        return this;
    }

}
