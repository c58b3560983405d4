// Stand-in for the Chartboost SDK (no ad network here): one SDK per process, its state kept in
// memory. Once started, a cache always finds an ad; a shown ad stays on screen until
// onBackPressed closes it. Delegate callbacks come on the main thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

    private static final ChartboostDelegate NO_DELEGATE = new ChartboostDelegate() {
    };

    private static volatile boolean sStarted = false;
    private static volatile ChartboostDelegate sDelegate = NO_DELEGATE;
    private static final Set<String> sInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> sRewardedVideos = Collections.synchronizedSet(new HashSet<String>());
    // What is on screen, if anything: its location and whether it is a video.
    private static volatile boolean sShowing = false;
    private static volatile String sShownLocation = null;
    private static volatile boolean sShownVideo = false;

    private Chartboost() {
    }

    // Starts over: only a non-empty id and signature start the SDK.
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        // Only emptiness is checked here, whereas Chartboost verifies the id and signature with
        // its servers. So a wrong but non-empty pair starts this stub, even though it would fail
        // to start a real session.
        sStarted = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
        sDelegate = NO_DELEGATE;
        sInterstitials.clear();
        sRewardedVideos.clear();
        sShowing = false;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate == null ? NO_DELEGATE : delegate;
    }

    // There are no views or sessions here to follow the activity's lifecycle.
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    // Closes what is on screen and answers true; false when nothing is shown.
    public static boolean onBackPressed() {
        if (!sShowing) {
            return false;
        }
        sShowing = false;
        final String location = sShownLocation;
        final boolean video = sShownVideo;
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (video) {
                    delegate.didCloseRewardedVideo(location);
                    delegate.didDismissRewardedVideo(location);
                } else {
                    delegate.didCloseInterstitial(location);
                    delegate.didDismissInterstitial(location);
                }
            }
        });
        return true;
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (!sStarted) {
                    delegate.didFailToLoadInterstitial(location, CBImpressionError.SESSION_NOT_STARTED);
                } else if (delegate.shouldRequestInterstitial(location)) {
                    sInterstitials.add(location);
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return sInterstitials.contains(location);
    }

    public static void showInterstitial(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                CBImpressionError error = showError(sInterstitials, location);
                if (error != null) {
                    delegate.didFailToLoadInterstitial(location, error);
                } else if (delegate.shouldDisplayInterstitial(location)) {
                    sInterstitials.remove(location);
                    sShownVideo = false;
                    sShownLocation = location;
                    sShowing = true;
                    delegate.didDisplayInterstitial(location);
                }
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (!sStarted) {
                    delegate.didFailToLoadRewardedVideo(location, CBImpressionError.SESSION_NOT_STARTED);
                } else {
                    sRewardedVideos.add(location);
                    delegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return sRewardedVideos.contains(location);
    }

    // A shown video plays to its end at once and earns a reward of 1.
    public static void showRewardedVideo(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                CBImpressionError error = showError(sRewardedVideos, location);
                if (error != null) {
                    delegate.didFailToLoadRewardedVideo(location, error);
                } else if (delegate.shouldDisplayRewardedVideo(location)) {
                    sRewardedVideos.remove(location);
                    sShownVideo = true;
                    sShownLocation = location;
                    sShowing = true;
                    delegate.willDisplayVideo(location);
                    delegate.didDisplayRewardedVideo(location);
                    delegate.didCompleteRewardedVideo(location, 1);
                }
            }
        });
    }

    // Null when a show of the location can go ahead.
    private static CBImpressionError showError(Set<String> cached, String location) {
        if (!cached.contains(location)) {
            return CBImpressionError.NO_AD_FOUND;
        }
        return sShowing ? CBImpressionError.IMPRESSION_ALREADY_VISIBLE : null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
