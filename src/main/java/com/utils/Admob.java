/*
 * Wraps the mobile ads SDK for a native game. Init stores the activity and GL view, attaches a
 * hidden banner at the bottom of the layout, and starts loading one interstitial and one rewarded
 * ad. Each cache method creates its ad object on the calling thread but posts loadAd to the UI
 * thread. The show methods post the show call to the UI thread, clear the held reference, and
 * request a replacement at once. Volatile ad references and loaded flags carry state between the
 * caller's thread and SDK callbacks, and a non-null reference means a load is pending or done. Ad
 * endings go back to native code through callbacks queued on the GL thread.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class Admob {
    
    /**
     * Shared instance created lazily by getInstance. The static banner helpers read it directly,
     * so they depend on it having been set there.
     */
    private static Admob instance = null;
    private static boolean mDebug = false;
    
      /**
       * Creates the object on the first call; later calls return the same object.
       */
      public static Admob getInstance()
    {
        if (instance == null)
            instance = new Admob();
        return instance;
    }
                    
    /**
     * When true, every load uses the fixed test ad unit IDs in this class and registers the listed
     * test devices instead of the configured IDs.
     */
    private static boolean mTestMode = false; // must set to false

    /**
     * Output is gated by mDebug, which starts false, so logging stays silent unless that flag is
     * changed.
     */
    private static void _log(String msg)
    {
        if (mDebug) Log.i("xgame", "AdMob Java - " + msg );
    }
    
    private final int PosBottom = 0;  // Align bottom of the screen.
    private final int PosTop    = 1;  // Align top of the screen.  
    
    /**
     * Upper bound on banner height as a fraction of screen height. InitBanner tests it when
     * choosing the size, and SetBannerVisible refuses to show a banner at or above it.
     */
    private static float maxBannerRatio = 0.125f; // 12.5%
    
    
    /**
     * Implemented in native code. Both are called only through runOnGLThread, so the game receives
     * them on its render thread.
     */
    public native void  interstitialFinishedCallback();
    public native void  rewardedFinishedCallback(boolean success); // rewarded
    
    private String  mInterstitialID;
    private String  mRewardedID;
    
    // ad instances
    public static Activity    mActivity       = null;
    private GLSurfaceView     mGLSurfaceView  = null;
    private AdView            mBannerView     = null;

    private String            mBannerID;
    private FrameLayout       mBannerParentView;

    /**
     * Written by SDK callbacks on the UI thread and read from the caller's thread, hence volatile.
     * A non-null reference with interstitialLoaded false means a load is still in flight.
     */
    private volatile InterstitialAd interstitial = null; // reference to interstitial
    private volatile boolean interstitialLoaded = false;
    
    private volatile RewardedAd     mRewardedAd = null; // non-null disallows loading new Ad
    private volatile boolean        mRewardedLoaded = false;
    /**
     * Set by onUserEarnedReward while an ad shows and reported when it closes. It is reset before
     * each show.
     */
    private volatile boolean        mHasReward = false;
    
    public Admob()
    {

    }
    
    /**
     * Returns the builder unchanged unless mTestMode is set, in which case each listed device is
     * registered for test ads.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder) {
        if (mTestMode) {
            return builder.addTestDevice("1374A3481B1B3861657D2371865A16E2")
                .addTestDevice("116564C92E7FCB2DB8528411AD47819D")
                .addTestDevice("11C9E0A72ED7A3299CA7E24D3A3EBBE9")
                .addTestDevice("7A3911DC8BE2E086CFD9DC29D8A9B31A")
                .addTestDevice("FD054643BB7DA66A4E5B1B3738689127")
                .addTestDevice("43E7984ED2578448F7C26A002E77D3A6")
                .addTestDevice("3C65C39187387B23C036DF15F8A7D56A")
                .addTestDevice("48D18A4418B5D05DF079791AF17120BC")
                .addTestDevice("BF5C6A277F9FA66B196C079240638101")
                .addTestDevice("3F0F05C6E6F1D229B0186D2B213F508A");
        }
        else
            return builder;
    }
    
      /**
       * Divides by display density; e.g. 150 px at density 3.0 gives 50 dp.
       */
      public static float dpFromPx(Context context, float px)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }
   
    /**
     * Height in dp of the size set on the banner in InitBanner. Returns 0 before Init has stored
     * an activity or when no banner was built.
     */
    public static float getBannerHeight()
    {
        if (mActivity == null || instance.mBannerView == null) return 0; 
        
        float heightInPixels = instance.mBannerView.getAdSize().getHeightInPixels(mActivity);
        
        return dpFromPx(mActivity, heightInPixels);
    }
 
    /**
     * Banner pixel height over screen pixel height; e.g. 150 px on a 1920 px tall screen gives
     * about 0.078. Returns 1.0 when there is no banner.
     */
    public static float getBannerHeightRatio()
    {
        if (mActivity == null || instance.mBannerView == null) return 1.0f; 
        
        float heightInPixels = instance.mBannerView.getAdSize().getHeightInPixels(mActivity);
        
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;

        return heightInPixels / screenHeight;
    }
    
    /**
     * Must run before any cache or show method, since they all use mActivity. A null ID skips that
     * ad type, and the banner also needs mainView. On API level KITKAT only the activity and GL
     * view are stored and no ad is loaded. An exception thrown partway is swallowed, which leaves
     * the later ad types unset.
     */
    public void Init( Activity context, GLSurfaceView glSurfaceView, FrameLayout mainView, String _bannerID, String _interstitialID, String _rewardedID) 
    {
        boolean disabled = false;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            disabled = true;
        }
        
        _log("admob disabled: " + disabled);
    
        Admob.mActivity = context;
        mGLSurfaceView = glSurfaceView;

        if (!disabled)
        {
           try {
                // banner
                mBannerID = _bannerID;
                mBannerParentView = mainView;
                if (_bannerID != null && mainView != null)
                    InitBanner();

                // interstitial
                mInterstitialID = _interstitialID;
                if (mInterstitialID != null)
                    CacheInterstitial();
                
                mRewardedID = _rewardedID;
                if (mRewardedID != null)
                    CacheRewarded();

               
            }
            catch (Exception ex)
            {
            }
        }
    }

     public void InitBanner() {

        try {
            // Adds the view directly rather than posting to the UI thread, so this must be called
            // on the UI thread.
            mBannerView = new AdView(mActivity);

            AdSize adSize = AdSize.SMART_BANNER;

            float density   = mActivity.getResources().getDisplayMetrics().density;
            int screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
            int screenWidth  = mActivity.getResources().getDisplayMetrics().widthPixels;
            
            _log("density = " + density + " screen width = " +  screenWidth + " height = " + screenHeight);
            
            float heightInDP = screenHeight / density;
            float widthInDP  = screenWidth / density;
            _log(" screen width = " + widthInDP + "dp height = " + heightInDP + "dp");

            // large screens can use the standard banner instead
            float bannerRatio  = 90.0f / heightInDP;
            // Compares 90 dp against the screen height in dp. SMART_BANNER stays the size unless
            // both tests pass.
            if (heightInDP > 720 && bannerRatio > maxBannerRatio)
            {
                _log("AdSize is BANNER");
                adSize = AdSize.BANNER;
            }
            else {
                _log("AdSize is SMART_BANNER");

            }

            if (mTestMode)
            {
                mBannerView.setAdUnitId("ca-app-pub-3940256099942544/6300978111"); //test
            }
            else {
                mBannerView.setAdUnitId(mBannerID);
            }

            // full width, own height, pinned to the bottom
            FrameLayout.LayoutParams admobViewParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            admobViewParams.gravity = Gravity.BOTTOM;
            mBannerParentView.addView(mBannerView, admobViewParams);

            // Kept hidden until SetBannerVisible(true) has checked the height ratio.
            mBannerView.setVisibility(View.GONE);

            mBannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    float height = Admob.getBannerHeight();
                    float ratio  = Admob.getBannerHeightRatio();
                    _log("banner onAdLoaded height= " + height + "dp ratio= " + ratio);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    _log("banner failed to load ad:  " + errorCode);
                }
            });

            _log("banner ad request");
            AdRequest request = addTestDevices(new AdRequest.Builder()).build();
            // The SDK needs the unit ID and size set before loadAd.
            mBannerView.setAdSize(adSize);
            mBannerView.loadAd(request);
        } catch (Exception e) {
            _log("banner ad request exception" + e);
        }
    }

    /**
     * Does nothing while a reference is held, so a pending or loaded interstitial is never
     * replaced. A new one is built only after ShowInterstitial or a failed load has cleared the
     * field.
     */
    public void CacheInterstitial()
    {
        if (interstitial == null && mInterstitialID != null) { 
            interstitialLoaded = false;
            interstitial = new InterstitialAd(mActivity);
            if (mTestMode)
            { 
                interstitial.setAdUnitId("ca-app-pub-3940256099942544/1033173712"); // test
            }
            else
            {
                interstitial.setAdUnitId(mInterstitialID); // real
            }

            _log("CacheInterstitial: " + interstitial);

						// Load listener: success marks the ad ready. Failure clears the field so
						// the next ShowInterstitial or CacheInterstitial call starts a fresh load,
						// since nothing retries on its own.
						interstitial.setAdListener(new AdListener() {
	         @Override
						public void onAdLoaded() {
							interstitialLoaded = true;
							_log("interstitial onAdLoaded");
						}

@Override
public void onAdFailedToLoad(int errorCode) {
	interstitial = null;
	_log("interstitial failed to load ad: " + errorCode);
}
						});

   // Copied to a final local so the posted Runnable loads this object even if the field is cleared
   // before it runs.
   final InterstitialAd _interstitial = interstitial;
   
   mActivity.runOnUiThread(new Runnable()
{
    @Override
    public void run()
    {
			// Errors as well as exceptions clear the field, so a failed load does not block later
			// caching.
			try {
				
				AdRequest request = addTestDevices(new AdRequest.Builder()).build();
				_interstitial.loadAd(request);
			}
			catch (Exception e) {
				interstitial = null;
				_log("loadAd" + e);
			}
			catch (Error e) {
				interstitial = null;
				_log("loadAd" + e);
			}
    }
});

 

        }
    }

    /**
     * Returns true once a loaded ad has been handed to the UI thread; the show happens later, and
     * its end arrives through interstitialFinishedCallback. Returns false with no callback when
     * nothing is loaded.
     */
    public boolean ShowInterstitial()
    {
        boolean wasAd = false;
        
        _log("ShowInterstitial - @1");

        if (interstitial != null && interstitialLoaded)
        {
            _log("ShowInterstitial - has cached ad");
            final InterstitialAd _interstitial = interstitial;

            // Set to null so CacheInterstitial won't think there is an in-flight request
            interstitial = null;

            mActivity.runOnUiThread(new Runnable()
            {
		            @Override
                public void run()
                {
                    _log("ShowInterstitial - show on UI thread");
                    try
                    {
                        // Replaces the load listener at show time, so only closing is reported for
                        // this ad.
                        _interstitial.setAdListener(new AdListener()
                        {
                            public void onAdClosed()
                            {
                                runOnGLThread(new Runnable()
                                { public void run()
                                    { interstitialFinishedCallback(); }
                                });
                            }
                        });
                        _interstitial.show();
                    }
                    catch (Exception e)
                    {
                    }

                }});

            // tell caller the ad is showing
            wasAd = true;
        }

        // Runs whether or not an ad was shown. While a load is still pending the field is non-null
        // and nothing new starts.
        if (interstitial == null)
            CacheInterstitial();

        return wasAd;
    }
    
    // Cache a rewarded ad
    public void CacheRewarded()
    {
        // Same guard as CacheInterstitial: a held rewarded ad, pending or loaded, blocks a new
        // one.
        if (mRewardedAd == null && mRewardedID != null) { 
            mRewardedLoaded = false;
            
            if (mTestMode) {
                mRewardedAd = new RewardedAd(mActivity, "ca-app-pub-3940256099942544/5224354917"); // test
            }
            else {
                mRewardedAd = new RewardedAd(mActivity, mRewardedID);
            }

            _log("CacheRewarded: " + mRewardedAd);

            final RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

                @Override
                public void onRewardedAdLoaded() {
                    mRewardedLoaded = true;
                    _log("rewarded onRewardedAdLoaded");
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    // Clearing the reference lets the next HasCachedRewarded, ShowRewarded or
                    // CacheRewarded call try again.
                    mRewardedAd = null;
                    _log("rewarded failed to load ad - " + errorCode);
                }
            };

  // Final copy so the posted load targets this object even if the field is cleared first.
  final RewardedAd _rewarded = mRewardedAd;
     
  mActivity.runOnUiThread(new Runnable()
{
 
    @Override
    public void run()
     {
			 
			try {
				
                    AdRequest request = addTestDevices(new AdRequest.Builder()).build();
                    _rewarded.loadAd(request, adLoadCallback);
			}
			catch (Exception e) {
				mRewardedAd = null;
				_log("loadRewarded" + e);
			}
			catch (Error e) {
				mRewardedAd = null;
				_log("loadRewarded" + e);
			}
                                         
						
    }
});
  
   
        }
    }

    /**
     * Returns nothing. When no loaded ad is held it makes no callback at all, so callers can check
     * HasCachedRewarded first.
     */
    public void ShowRewarded()
    {
        _log("ShowRewarded - @1");
     
        if (mRewardedAd != null && mRewardedLoaded)
        {
            _log("ShowRewarded - has cached ad");
 
            // Set to null so CacheAd won't think there is an in-flight request
            final RewardedAd _rewardedAd = mRewardedAd;
            mRewardedAd = null;

            mActivity.runOnUiThread(new Runnable()
            {
		            @Override
                public void run()
                {
                    _log("ShowRewarded - show on UI thread");
                    try
                    {
                        // Reset before showing so a reward from an earlier ad is not reported for
                        // this one.
                        mHasReward = false;

                        final RewardedAdCallback adCallback = new RewardedAdCallback()
                        {
                            @Override
                            public void onRewardedAdOpened() {
                                _log("ShowRewarded - onRewardedAdOpened");
                            }

                            @Override
                            public void onRewardedAdClosed()
                            {
                                _log("ShowRewarded - onRewardedAdClosed");
                                // Reports whether a reward was earned before closing; e.g. closing
                                // early leaves mHasReward false and the game gets false.
                                callRewardedFinishedCallback(mHasReward);
                            }

                            @Override
                            public void onUserEarnedReward(RewardItem reward) {
                                _log("ShowRewarded - onUserEarnedReward");
                                mHasReward = true;
                            }

                            @Override
                            public void onRewardedAdFailedToShow(int errorCode)
                            {
                                _log("ShowRewarded - onRewardedAdFailedToShow");
                                callRewardedFinishedCallback(false);
                            }
                        };
                        
                        // Checked again on the UI thread. If the SDK no longer reports the ad as
                        // loaded, the game is told the show failed, so it is not left waiting.
                        if (_rewardedAd != null && _rewardedAd.isLoaded())
                        {
                            _rewardedAd.show(mActivity, adCallback);
                        }
                        else
                        {
                            _log("ShowRewarded - !isLoaded");
                            callRewardedFinishedCallback(false);
                            
                        }
                    }
                    catch (Exception e)
                    {
                    }

                }});

        }
            
        // cache a new one if necessary
        if (mRewardedAd == null)
            CacheRewarded();
    }

    /**
     * Also starts a load when nothing is held, so polling keeps a rewarded ad queued. Returns
     * false while that load is pending.
     */
    public boolean HasCachedRewarded()
    {
        boolean hasCached = (mRewardedAd != null && mRewardedLoaded == true);
        // try to cache one if one is not already available
        if (!hasCached)
            CacheRewarded();
        
        return hasCached;
    }
    
    /**
     * Queues the runnable on the GL thread. With no GL view it is dropped, and the native callback
     * never fires.
     */
    public void runOnGLThread(Runnable pRunnable)
    {
        if (mGLSurfaceView != null)
            mGLSurfaceView.queueEvent(pRunnable);
    }
    
    /**
     * Every rewarded outcome goes through here so the native result is delivered on the GL thread.
     */
    public void callRewardedFinishedCallback(final boolean success)
    {
        _log("ShowRewarded - callRewardedFinishedCallback: " + success);
      
        runOnGLThread(new Runnable()
        { public void run()
            { rewardedFinishedCallback(success); }
        });
    }

    /**
     * Forwards the host activity's lifecycle to the banner; pause and resume stop and restart its
     * refresh.
     */
    public void onResume() {

        _log("onResume()");
        if (mBannerView != null) 
            mBannerView.resume();
    }

    public void onPause() {

        _log("onPause()");
        if (mBannerView != null) 
            mBannerView.pause();
    }

    public void onDestroy() {

        _log("onDestroy()");
        if (mBannerView != null) 
            mBannerView.destroy();
    }

    // The banner position is fixed; this does nothing.
    public void SetBannerPosition(int pos) {
        
    }

    // Set whether the banner ad is visible.
    public void SetBannerVisible(final boolean visible) {

        _log("SetVisible: " + " " + visible);

        if (mBannerView == null) return;

        try {

            mActivity.runOnUiThread(new Runnable() { public void run() {
                try {
                    // Checked again because the runnable runs later on the UI thread.
                    if (mBannerView == null) { return; }

                    // Shows the banner only if it takes less than maxBannerRatio of the screen;
                    // e.g. 150 px on a 1920 px screen is about 0.078 and shows, while 150 px on
                    // 1080 px is about 0.139 and the call leaves it hidden without notice.
                    if (visible)
                    {
                        float height =  getBannerHeight();
                        float ratio  =  getBannerHeightRatio();

                        _log("admob banner height " + height + "dp");
                        // check 12.5%
                        
                        if (ratio < maxBannerRatio) 
                            mBannerView.setVisibility(View.VISIBLE);
                    }
                    else {
                        mBannerView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    _log("Ad::SetVisible ex: " + e);
                }
            }});
        } catch (Exception e) {
            _log("Ad::SetVisible ex: " + e);
        }
    }

    
}
