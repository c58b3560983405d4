package com.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Loads the images behind Play Games Uris (player icons) through the ContentResolver. Called off
 * the UI thread; bitmaps are ARGB_8888, 4 bytes a pixel, as GPlayService copies them.
 */
public class GPlayServiceImageLoader {

    private final Activity mActivity;

    public GPlayServiceImageLoader(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns null for a null Uri or one that can't be read or decoded.
     */
    public Bitmap loadImage(Uri uri) {
        if (uri == null)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
