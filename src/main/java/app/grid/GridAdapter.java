/*
 * Backs a photo grid by keeping the photo items and a square thumbnail for each in two parallel
 * lists that share indices. getView builds or reuses a cell for each item and shows a progress bar
 * and text while the item is marked as loading. Adding or replacing an item decodes its file
 * through the content resolver, scales it and center-crops it. If that fails, the file path is
 * decoded directly. Each method that changes items, thumbnails or loading state calls
 * notifyDataSetChanged so the grid redraws.
 */
package app.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.R;

public class GridAdapter extends BaseAdapter {

    /**
     * Caches the three child views of a cell so that a recycled view skips the findViewById
     * lookups.
     */
    public static class ViewHolder {
        ImageView image;
        ProgressBar progressBar;
        TextView progressText;
    }

    public static String TAG = "GridAdapter";

    private Context context;
    private List<PhotoItem> items;
    /**
     * Holds the thumbnail for the item at the same index in items. An entry is null where no
     * bitmap was loaded or where both decodes failed.
     */
    private List<Bitmap> bitmaps;

    public GridAdapter(final Context context) {
        this.context = context;
        items = new ArrayList<>();
        bitmaps = new ArrayList<>();
    }

    private ViewHolder createViewHolder(final View view) {
        final ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.grid_item_image);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.image_progressBar);
        holder.progressText = (TextView) view.findViewById(R.id.progress_text);
        return holder;
    }

    /**
     * Appends exactly one bitmap slot per item, so bitmaps stays the same length as items. The
     * slot is null when loading is off or when both decodes fail, and in that second case a long
     * toast reports the first failure's message. The bitmap from the fallback decode is stored as
     * decoded, with no scaling or cropping.
     */
    public void addItem(final PhotoItem item, final boolean shouldLoadBitmap) {
        items.add(item);
        Bitmap bitmap = null;
        if (shouldLoadBitmap) {
            try {
                Uri uri = Uri.fromFile(item.file);
                bitmap = cropToSquare(MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri));
            } catch (NullPointerException | IOException | OutOfMemoryError e) {
                LogUtils.logWarning(TAG, e.toString());
                try {
                    bitmap = BitmapFactory.decodeFile(item.file.getAbsolutePath());
                } catch (Exception | OutOfMemoryError ex) {
                    LogUtils.logError(TAG, ex.toString());
                    Toast.makeText(this.context, "Не удалось создать уменьшенную копию изображения: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        bitmaps.add(bitmap);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        bitmaps.clear();
        notifyDataSetChanged();
    }

    public PhotoItem getPhoto (int position) { return items.get(position); }

    /**
     * Scales the image so its longer side is at most 512 px, keeping the aspect ratio with integer
     * division. It then cuts a centered square whose side is the shorter side. For example,
     * 2000x1000 scales to 512x256, and x = 256 - 128 = 128 gives a 256x256 square. Images at or
     * under 512 px on both sides are only cropped.
     */
    public Bitmap cropToSquare (Bitmap bitmapIn) {
        final int IMG_SIZE_LIMIT_PX = 512;
        int outWidth;
        int outHeight;
        int inWidth = bitmapIn.getWidth();
        int inHeight = bitmapIn.getHeight();
        if (inWidth > IMG_SIZE_LIMIT_PX || inHeight > IMG_SIZE_LIMIT_PX ) {
            if(inWidth > inHeight){
                outWidth = IMG_SIZE_LIMIT_PX;
                outHeight = (inHeight * IMG_SIZE_LIMIT_PX) / inWidth;
            } else {
                outHeight = IMG_SIZE_LIMIT_PX;
                outWidth = (inWidth * IMG_SIZE_LIMIT_PX) / inHeight;
            }
            bitmapIn = Bitmap.createScaledBitmap(bitmapIn, outWidth, outHeight, false);
            System.gc(); //в Android нет гарантии, что память будет высвобождена.
            //Так что после вызова gc() возможен OutOfMemoryError,
            //а исключения можно вылавливать;)
        }

        Bitmap bitmap = bitmapIn;
        if (bitmap.getWidth() >= bitmap.getHeight()) {

            bitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );

        } else {

            // Portrait case: 1000x3000 scales to 170x512, because 512000/3000 rounds down. Then y
            // = 256 - 85 = 171 gives a 170x170 square.
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        return bitmap;
    }

    public List<PhotoItem> getItems() { return items; }

    /**
     * Clears the loading flag and the progress text. The position must be a valid index into
     * items.
     */
    public void stopLoading(final int position) {
        getPhoto(position).state.loading = false;
        getPhoto(position).state.progressText = "";
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Positions double as item ids.
        return position;
    }

    @Override
    public View getView(final int position, View contentView, final ViewGroup parent) {
        final PhotoItem item = getPhoto(position);
        ViewHolder holder = null;
        if (contentView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating without a parent means the layout root's own layout parameters are not
            // applied here.
            contentView = inflater.inflate(R.layout.item_photo, null);
            holder = createViewHolder(contentView);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        if (holder != null) {
            // Runs for both new and recycled views. A recycled cell therefore always gets this
            // position's bitmap and loading state rather than keeping those of the item it showed
            // before.
            holder.image.setImageBitmap(this.bitmaps.get(position));
            if (item.state.loading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressText.setText(item.state.progressText);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setText("");
            }
        }
        return contentView;
    }

    /**
     * Marks the item as loading with empty text until setProgressText supplies some.
     */
    public void startLoading(final int position) {
        getPhoto(position).state.loading = true;
        getPhoto(position).state.progressText = "";
        notifyDataSetChanged();
    }

    public void setProgressText(final int position, String progress) {
        getPhoto(position).state.progressText = progress;
        notifyDataSetChanged();
    }

    /**
     * Unlike addItem, this always decodes the new file. The position must already exist, since
     * both lists use set, which fails on an out-of-range index.
     */
    public void replaceItem(final PhotoItem item, final int position) {
        items.set(position, item);
        Bitmap bitmap = null;
        try {
            Uri uri = Uri.fromFile(item.file);
            bitmap = cropToSquare(MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri));
        } catch (NullPointerException | IOException | OutOfMemoryError e) {
            LogUtils.logWarning(TAG, e.toString());
            try {
                bitmap = BitmapFactory.decodeFile(item.file.getAbsolutePath());
            } catch (Exception | OutOfMemoryError ex) {
                LogUtils.logError(TAG, ex.toString());
                Toast.makeText(this.context, "Не удалось создать уменьшенную копию изображения: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        bitmaps.set(position, bitmap);
        notifyDataSetChanged();
    }

}
