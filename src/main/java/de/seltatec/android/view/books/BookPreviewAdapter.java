/*
 * Shows an array of image URLs in a RecyclerView, loading each into an ImageView with Glide.
 * BorderTransformation draws a gray 2-pixel frame around each loaded bitmap. Taps on a cell are
 * passed, with the adapter position, to an optional ClickListener set through setClickListener.
 */
package de.seltatec.android.view.books;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class BookPreviewAdapter extends RecyclerView.Adapter<BookPreviewAdapter.ImageViewHolder> {
    private  String[] imageUrls;

    public  class BorderTransformation  extends BitmapTransformation {

        private final String id = "de.seltatec.android.view.books.BorderTransformation";
        /**
         * These bytes are fed into Glide's disk cache key so that cached transformed bitmaps are
         * kept apart from untransformed ones.
         */
        private final byte[] idBytes = id.getBytes(Charset.forName("UTF-8"));

        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

            // Calculate new dimensions
            int newWidth = toTransform.getWidth() + 4;
            // The result is sized from the source bitmap, not from outWidth/outHeight: for
            // example, 200x300 becomes 204x304, leaving 2 pixels on each side for the border.
            int newHeight = toTransform.getHeight() + 4;
            // Create a new Bitmap
            Bitmap result = pool.get(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            // If the pool cannot supply a bitmap, a fresh one of the same size and config is
            // allocated.
            if (result == null) {
                result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            // The whole bitmap is filled gray first; the image drawn at offset (2,2) then covers
            // everything except the 2-pixel frame.
            canvas.drawColor(Color.GRAY);
            canvas.drawBitmap(toTransform, 2, 2, null);
            return result;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(idBytes);

        }
    }

    public BookPreviewAdapter(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    /**
     * While this is null, taps on cells are ignored.
     */
    private ClickListener clickListener = null;

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // inflate the layout
        View view = layoutInflater.inflate(R.layout.book_detail_preview_item, parent, false);
        // The layout's root view must be an ImageView, or this cast throws ClassCastException.
        return new ImageViewHolder((ImageView) view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {

        GlideApp.withContext(holder.imageView.getContext())
                .load(imageUrls[position])
                .transform(new BorderTransformation()) // Draw a gray border around the image
                .into(holder.imageView);


    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return imageUrls.length;
    }


    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;

        public ImageViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION if the item is being removed,
            // so listeners may receive -1.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
