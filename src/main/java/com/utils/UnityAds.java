/*
 * Wraps the Unity Ads SDK for rewarded videos and reports each outcome to native code. init stores
 * the activity and GL view and initializes the SDK with adsListener. showRewardedVideoAd, run on
 * the UI thread, shows the placement if it is ready and otherwise reports false at once. The
 * listener's finish and error callbacks report whether the reward was earned. All results go
 * through onVideoAdFinishedCb to native onVideoAdFinished on the GL view's thread, so init must
 * run before any show request and must be given a GL view.
 */
package com.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;

public class UnityAds {
    private static UnityAds mInstance = null;
    public Activity mActivity;
    /**
     * Passed to the SDK's initialize call.
     */
    boolean mTestMode = false;
    boolean mDebugMode = false;
    private GLSurfaceView mGLSurfaceView;
    
    public UnityAds() {
        mActivity = null;
    }
    
    public static UnityAds getInstance() {
        if(mInstance == null) {
            mInstance = new UnityAds();
        }
        return mInstance;
    }
    
    private void _log(String msg) {
        if(mDebugMode)
            Log.i("xgame", "UnityAds - " + msg);
    }
    
    /**
     * Exceptions from SDK initialization are only logged; after that, hasCachedRewardedVideoAd
     * reports false and any show request returns false.
     */
    public void init(Activity act, final GLSurfaceView glView, final String appID) {
        _log("init - " + appID);
        mActivity = act;
        mGLSurfaceView = glView;
        
        try {
            com.unity3d.ads.UnityAds.initialize(act, appID, adsListener, mTestMode);
        } catch (Exception ex) {
            _log("init - exception - " + ex.toString());
        }
    }
    
    public void onResume() {
    }
    
    public void showRewardedVideoAd(final String placement) {
        _log("showRewardedVideoAd - 0");
        // mActivity is dereferenced outside the try, so calling this before init throws on the
        // caller's thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _log("showRewardedVideoAd - 1");
                        // If no ad is ready, the request ends straight away with an unrewarded
                        // result, and the SDK is never called.
                        if (hasCachedRewardedVideoAd(placement)) {
                            _log("showRewardedVideoAd - 2");
                            com.unity3d.ads.UnityAds.show(mActivity, placement);
                        }
                        else
                        {
                            onVideoAdFinishedCb(false);
                        }
                    }
                catch (Exception ex) {
                    _log("showRewardedVideoAd - exp: " + ex.toString());
                }
            }
        });
    }
    
    public boolean hasCachedRewardedVideoAd(String placement) {
        // True only when the SDK has finished initializing and this placement has an ad loaded.
        boolean result = com.unity3d.ads.UnityAds.isInitialized() && com.unity3d.ads.UnityAds.isReady(placement);
        _log("hasCachedRewardedVideoAd " + result);
        return result;
    }
        
    private void onVideoAdFinishedCb(final boolean res){
        // Without a GL view from init, results are silently dropped.
        if (mGLSurfaceView != null) {
            mGLSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try{
                        onVideoAdFinished(res);
                    } catch (UnsatisfiedLinkError err) {
                        _log("onVideoAdFinished not found " + err);
                    }
                }
            }); 
        }
    }   
    
    private final IUnityAdsListener adsListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String zoneId) {
            _log("onUnityAdsReady: " + zoneId);
        }
        
        @Override
        public void onUnityAdsStart(String zoneId) {
            _log("onUnityAdsStart: " + zoneId);
        }
        
        @Override
        public void onUnityAdsFinish(String zoneId, com.unity3d.ads.UnityAds.FinishState result) {
            _log("onUnityAdsFinish: " + zoneId + " - " + result);
            
            // Only COMPLETED counts as rewarded; SKIPPED and ERROR finishes both report false.
            onVideoAdFinishedCb(com.unity3d.ads.UnityAds.FinishState.COMPLETED.equals(result));
        }
        
        @Override
        public void onUnityAdsError(com.unity3d.ads.UnityAds.UnityAdsError error, String message) {
            _log("onUnityAdsError: " + message);
            // SDK errors are reported as an unrewarded finish, so the native side still gets a
            // result.
            onVideoAdFinishedCb(false);
        }
    };
    private boolean mCanShowInterstitial = true;
    
    /**
     * Implemented in native code; rewarded is true only for a fully watched video.
     */
    public native void onVideoAdFinished(boolean rewarded);
}
