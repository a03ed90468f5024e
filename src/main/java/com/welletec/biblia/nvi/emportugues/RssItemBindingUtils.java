/*
 * Binds one feed item to a recycled row. Texts go through the inherited setText and toText, the
 * description is capped at three lines unless shown whole, and the date is formatted or hidden.
 * The image shows the placeholder at once while an ImageTask downloads the real one. The
 * ImageView's tag links bind and download: bind sets it to the item's image address, and a
 * finished task shows its bitmap only while the tag still matches.
 */
package com.welletec.biblia.nvi.emportugues;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fills a row of the RSS list: title, description, date and image.
 */
public class RssItemBindingUtils extends ItemBindingUtils {

    /**
     * Lines of the description shown when it is not shown whole.
     */
    private static final int DESCRIPTION_LINES = 3;

    @Override
    public void bind(RssAdapter.ViewHolder holder, RssAdapter.Item item, boolean showDate,
            boolean fullDescription, int placeholderResId) {
        setText(holder.title, toText(item.title));
        setText(holder.description, toText(item.description));
        // Each view is checked for null because a row layout may omit any of them.
        if (holder.description != null) {
            // Max lines is set on every bind because rows are reused between items.
            holder.description.setMaxLines(fullDescription ? Integer.MAX_VALUE : DESCRIPTION_LINES);
        }
        if (holder.date != null) {
            if (showDate) {
                setText(holder.date, formatDate(item.date));
            } else {
                // showDate comes from an adapter field fixed at construction, so every row of one
                // list either shows or hides its date.
                holder.date.setVisibility(View.GONE);
            }
        }
        if (holder.image != null) {
            // The placeholder goes in first so a reused row never keeps showing the previous
            // item's picture while the new one loads.
            holder.image.setImageResource(placeholderResId);
            // The tag tells a finished download whether the row still shows its item.
            holder.image.setTag(item.image);
            if (item.image != null) {
                // The thread pool lets several row images download at the same time instead of
                // queuing on AsyncTask's serial executor.
                new ImageTask(holder.image, item.image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Downloads an item's image and shows it in the row.
     */
    private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {

        private final ImageView view;
        private final String url;

        ImageTask(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    // decodeStream returns null for data it cannot decode, which onPostExecute
                    // treats like a failed download.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Network errors give null too, so the row keeps its placeholder.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the row was rebound to another item while the download ran, the tag no longer
            // equals this address and the bitmap is dropped.
            if (bitmap != null && url.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
