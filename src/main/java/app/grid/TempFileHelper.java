/*
 * Manages the working image files for a photo report in a "photo_report" folder under the app's
 * external Pictures directory. createTempFile and getTempFile reserve one file path per step index
 * and record it in tempFiles, so a later call with the same index returns the same file.
 * saveCompressedPhoto then rewrites that file in place as a smaller JPEG, decoding with a sample
 * size, scaling to fit within 1920x1024 and rotating by the EXIF orientation. clearTempDir empties
 * the folder but does not reset tempFiles.
 */
package app.grid;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtils;

public class TempFileHelper {

    private File tempDir;
    /**
     * Position i holds the file for step i. Entries are only replaced or appended, never removed
     * here.
     */
    public List<File> tempFiles = new ArrayList<>();
    public static String TAG = "TempFilesHelper";

    public TempFileHelper(boolean deleteTempFile, Context context){
        tempDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report");
        // File.createTempFile needs the directory to exist, so it is created here in either case.
        if (deleteTempFile) clearTempDir();
        else if (!tempDir.exists()) tempDir.mkdir();
    }
    /**
     * Chooses the largest power-of-two decode step whose result stays at least as large as the
     * request. For example, 4000x3000 with a request of 1365x1024 checks halves 2000x1500: step 1
     * passes, making 2, and 750 fails, so it returns 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Реальные размеры изображения
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both halved dimensions must still meet the request, so the decoded bitmap is never
            // smaller than the target in either direction.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fits the source inside dst while keeping its aspect ratio. For 4000x3000 into 1920x1024, the
     * ratios are 0.48 and 0.341, and the smaller one gives 1365x1024. The clamps below cap either
     * side at its bound if rounding pushed it over.
     */
    private Size calculateScaledSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float widthRatio = (float) dstWidth / srcWidth;
        float heightRatio = (float) dstHeight / srcHeight;
        float ratio = Math.min(widthRatio, heightRatio);

        int scaledWidth = Math.round(srcWidth * ratio);
        int scaledHeight = Math.round(srcHeight * ratio);

        // Проверка ключевых размеров информации (ширина и высота)
        if (scaledWidth > dstWidth) {
            scaledWidth = dstWidth;
            scaledHeight = Math.round(dstWidth * (float) srcHeight / srcWidth);
        }

        if (scaledHeight > dstHeight) {
            scaledHeight = dstHeight;
            scaledWidth = Math.round(dstHeight * (float) srcWidth / srcHeight);
        }

        return new Size(scaledWidth, scaledHeight);
    }

    // Получение ориентации изображения
    private static int getExifRotation(Uri uri) throws IOException {
        // Reads the orientation tag from the file path behind the Uri. Mirrored and transposed
        // orientations fall to the default and are treated as no rotation.
        ExifInterface exif = new ExifInterface(uri.getPath());
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rewrites the photo for this index in place: decode with a sample size, scale to the fitted
     * size, rotate, then save as JPEG quality 90. Any failure is only logged, so the caller cannot
     * tell whether the file was compressed.
     */
    public void saveCompressedPhoto(ContentResolver resolver, int index) {
        Bitmap originalBitmap = null;
        Bitmap scaledBitmap = null;
        FileOutputStream fos = null;

        try {
            // Получаем исходный файл
            File tempFile = getTempFile(index);
            Uri photoUri = Uri.fromFile(tempFile);

            // Получаем ориентацию исходного изображения
            int rotation = getExifRotation(photoUri);

            // Рассчитываем размеры
            final int MAX_WIDTH = 1920;
            final int MAX_HEIGHT = 1024;

            // Первый проход: получаем размеры исходного изображения
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled.
            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);

            // Рассчитываем целевые размеры
            Size targetSize = calculateScaledSize(
                    options.outWidth,
                    options.outHeight,
                    MAX_WIDTH,
                    MAX_HEIGHT
            );

            // Второй проход: декодируем изображение с учетом размеров
            options.inJustDecodeBounds = false;
            // The options still hold outWidth and outHeight from the first pass, which
            // calculateInSampleSize reads.
            options.inSampleSize = calculateInSampleSize(options, targetSize.getWidth(), targetSize.getHeight());
            options.inPreferredConfig = Bitmap.Config.RGB_565; // Уменьшаем потребление памяти

            // If the file is not a decodable image, decodeFile returns null, and the next line
            // throws into the catch before the file is opened for writing.
            originalBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);

            if (originalBitmap.getWidth() != targetSize.getWidth() ||
                    originalBitmap.getHeight() != targetSize.getHeight()) {
                scaledBitmap = Bitmap.createScaledBitmap(
                        originalBitmap,
                        targetSize.getWidth(),
                        targetSize.getHeight(),
                        true
                );
            } else {
                scaledBitmap = originalBitmap;
                originalBitmap = null; // Чтобы не удалить дважды
            }

            // Поворачиваем изображение если нужно
            Bitmap rotatedBitmap = scaledBitmap;
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Rotation runs after scaling, so a 90-degree turn of 1365x1024 saves as
                // 1024x1365, beyond the 1024 height bound.
                rotatedBitmap = Bitmap.createBitmap(
                        scaledBitmap,
                        0, 0,
                        scaledBitmap.getWidth(),
                        scaledBitmap.getHeight(),
                        matrix,
                        true
                );

                // Если создался новый битмап, уничтожаем старый
                if (scaledBitmap != rotatedBitmap) {
                    scaledBitmap.recycle();
                }
                scaledBitmap = rotatedBitmap;
            }

            // Сжимаем в JPEG
            fos = new FileOutputStream(tempFile);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

        } catch (Exception e) {
            LogUtils.logDebug(TAG, "Ошибка сжатия изображения: " + e.getLocalizedMessage());
        } finally {
            // Освобождаем ресурсы
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.logDebug(TAG, "Ошибка закрытия файла: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * File.createTempFile gives a unique name built from the prefix and extension. Deleting it at
     * once leaves only that path, and nothing exists on disk until something writes to it.
     */
    public File createTempFile(int index, String extension) throws IOException {
        String prefix = "photo_sender_" + Integer.toString(index);
        File file = File.createTempFile(prefix, extension, tempDir);
        file.delete();

        if (index < tempFiles.size())
        {
            tempFiles.set(index, file);
        }
        else
        {
            // ArrayList.add(index, ...) needs index equal to the size, so new indices must be
            // requested in order from 0. Skipping one throws IndexOutOfBoundsException.
            tempFiles.add(index, file);
        }
        return file;
    }

    /**
     * Returns the recorded file for an index, or creates a ".jpg" one when the index is past the
     * end of the list.
     */
    public File getTempFile(int index) throws IOException {
        if (tempFiles.size() > index)
        {
            return (File)tempFiles.get(index);
        }
        else
        {
            return createTempFile(index,".jpg");
        }
    }

    /**
     * Deletes only the entries directly in the folder, or creates the folder when it is missing.
     */
    public void clearTempDir() {
        // Очистка папки temp
        if (tempDir.exists()) {
            try {
                String[] fileList = tempDir.list();
                // If list() returns null, the resulting NullPointerException is caught and logged.
                for (int i = 0; i < fileList.length; i++) {
                    File file = new File(tempDir, fileList[i]);
                    file.delete();
                }
            } catch (Exception e){
                LogUtils.logDebug(TAG,"Ошибка очистки временной директории: " + e.getLocalizedMessage());
            }
        }
        else {
            tempDir.mkdir();
        }
    }
}
