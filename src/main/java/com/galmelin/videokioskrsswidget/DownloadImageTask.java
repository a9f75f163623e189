/*
 * Loads an item's image in the background and hands it, rounded by
 * SetImageTask.getRoundedCornerBitmap, to WidgetProvider.showDownloadedImage on the main thread.
 * An http or https URL is first looked up in the cache directory under the MD5 of the URL, and is
 * downloaded only when that file is missing or cannot be decoded. Any other non-empty string is
 * opened as an asset path, and a null or empty one gives no image. Every failure ends as a null
 * bitmap, and showDownloadedImage is called in that case too.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Gets an item's image off the main thread: downloaded (and kept in the cache directory under the
 * MD5 of its URL), or read from the assets for a bare file name. The widget is then shown with it,
 * or without it when there is none.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final Context mContext;
    private final WidgetProvider mProvider;
    private final VKRSSWidget mWidget;
    private final VKRSSFeedItem mItem;

    public DownloadImageTask(Context context, WidgetProvider provider, int feedIndex, VKRSSWidget widget, VKRSSFeedItem item) {
        mContext = context;
        mProvider = provider;
        mWidget = widget;
        mItem = item;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String url = urls[0];
        try {
            Bitmap bitmap = null;
            if (url == null || url.length() == 0) {
                return null;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                File cached = new File(mContext.getCacheDir(), MD5Hash.md5(url));
                if (cached.isFile()) {
                    bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
                }
                if (bitmap == null) {
                    byte[] bytes = readAll(new URL(url).openStream());
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Only bytes that decode as an image are written to the cache, so a reply that
                    // is not an image is fetched again next time rather than kept.
                    if (bitmap != null) {
                        cached.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(cached);
                        out.write(bytes);
                        out.close();
                    }
                }
            } else {
                InputStream in = mContext.getAssets().open(url);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            return bitmap == null ? null : SetImageTask.getRoundedCornerBitmap(bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole stream into memory and closes it, because the same bytes are needed both to
     * decode the bitmap and to write the cache file.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The widget id comes from the widget itself, and a null bitmap is passed on as it is.
        mProvider.showDownloadedImage(mContext, mWidget.getAppWidgetID(), bitmap, mWidget, mItem);
    }
}
