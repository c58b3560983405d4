// Stand-in for the Unity Ads SDK (no ad network here): one SDK per process, state kept in memory.
// A game id of digits initializes it; then every placement is ready and a show plays to the end.
// Listener events come on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED
    }

    private static volatile boolean sInitialized = false;
    private static volatile IUnityAdsListener sListener = null;

    private UnityAds() {
    }

    // Starts over with the new game id and listener.
    public static void initialize(Activity activity, final String gameId, final IUnityAdsListener listener,
            boolean testMode) {
        sListener = listener;
        sInitialized = gameId != null && gameId.matches("\\d+");
        if (!sInitialized) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "Invalid game id: " + gameId);
                    }
                }
            });
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean isReady(String placementId) {
        return sInitialized;
    }

    public static void show(Activity activity, final String placementId) {
        final boolean ready = sInitialized;
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener listener = sListener;
                if (listener == null) {
                    return;
                }
                if (ready) {
                    listener.onUnityAdsStart(placementId);
                    listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                } else {
                    listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
