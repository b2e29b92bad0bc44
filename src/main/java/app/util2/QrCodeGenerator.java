/*
 * Draws text as a black-and-white QR code bitmap sized from the screen. One shared instance
 * measures the display when getInstance first runs. Callers set content and margin with chained
 * setters and then call getBitmap, which encodes again on every call. Because content and margin
 * are fields of the single instance, all callers share them.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

public class QrCodeGenerator {

    /**
     * Created on the first getInstance call; the context passed on later calls is ignored.
     */
    private static QrCodeGenerator instance;

    private int margin;
    private int height;
    private int width;
    private String content;

    private QrCodeGenerator(Context context) {
        // A 1080×2400 screen gives height 1000 and width 830.
        height = (int) (context.getResources().getDisplayMetrics().heightPixels / 2.4);
        width = (int) (context.getResources().getDisplayMetrics().widthPixels / 1.3);
        LogUtils.logError("Dimension = %s", "" + height);
        LogUtils.logError("Dimension = %s", "" + width);
    }

    private Bitmap generate() {
        try {
            // The square side is the smaller of the two, 830 in the example above.
            int side = Math.min(height, width);
            // Uses error correction level H. The margin is the quiet-zone width and stays 0 until
            // setMargin is called. If content is unset, encode fails and getBitmap returns null.
            BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side, Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H, EncodeHintType.MARGIN, margin));
            Bitmap bitmap = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Each set module becomes a black pixel and every other one white, at the size
                    // of the matrix itself.
                    bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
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
