// Stand-in for the AdMob SDK's AdSize (no ad network here): BANNER is 320x50 dp; SMART_BANNER is
// full width and 32, 50 or 90 dp high for screens up to 400 dp, up to 720 dp, or taller.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize SMART_BANNER = new AdSize(-1);

    private final int mHeightDp; // -1: depends on the screen (smart banner)

    private AdSize(int heightDp) {
        mHeightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = mHeightDp;
        if (heightDp < 0) {
            float screenDp = metrics.heightPixels / metrics.density;
            heightDp = screenDp <= 400 ? 32 : (screenDp <= 720 ? 50 : 90);
        }
        return Math.round(heightDp * metrics.density);
    }
}
