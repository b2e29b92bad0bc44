package app.util2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeGeneratorTest {
    @Test
    public void bitmapReadsBackAsTheContent() throws Exception {
        String content = "driver:secret@dispatch.example:1050";
        Bitmap bitmap = QrCodeGenerator.getInstance(RuntimeEnvironment.getApplication())
                .setContent(content).setMargin(2).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(content, new QRCodeReader().decode(image).getText());
    }
}
