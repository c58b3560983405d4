/*
 * Drives the Admob, ChartBoost and UnityAds helpers inside a started game activity. The three
 * shadows replace the callbacks into native code and append a tag to CALLS, so each test asserts
 * which callbacks fired and in what order. start() gives each test fresh helper singletons and an
 * empty CALLS.
 */
package com.utils;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import com.fenlania.deadventure.DeadVenture;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.ShadowAdmob.class, AdsTest.ShadowChartBoost.class, AdsTest.ShadowUnityAds.class})
public class AdsTest {
    static final List<String> CALLS = new ArrayList<>();

    @Implements(Admob.class) public static class ShadowAdmob {
        @Implementation protected void interstitialFinishedCallback() { CALLS.add("inter"); }
        @Implementation protected void rewardedFinishedCallback(boolean b) { CALLS.add("rewarded " + b); }
    }

    @Implements(ChartBoost.class) public static class ShadowChartBoost {
        @Implementation protected void onInterstitialFinished() { CALLS.add("cbInter"); }
        @Implementation protected void onDidShowRewardedVideoAd(String l, int r) { CALLS.add(l + " " + r); }
    }

    @Implements(UnityAds.class) public static class ShadowUnityAds {
        @Implementation protected void onVideoAdFinished(boolean b) { CALLS.add("unity " + b); }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Object field(Object o, String n) throws Exception {
        // The field is always looked up on Admob, so only Admob fields can be read.
        Field f = Admob.class.getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    // Fresh helper singletons, then the whole game start (DeadVenture.onCreate inits every ad helper).
    static DeadVenture start() throws Exception {
        // A static field whose type is its own class is taken as the singleton slot and nulled,
        // which forces getInstance to build a new helper.
        for (Class<?> c : new Class<?>[] {Admob.class, ChartBoost.class, UnityAds.class})
            for (Field f : c.getDeclaredFields())
                if (f.getType() == c) { f.setAccessible(true); f.set(null, null); }
        DeadVenture a = Robolectric.buildActivity(DeadVenture.class).setup().get();
        idle();
        // Callbacks fired during start-up are discarded, so each test's list starts empty.
        CALLS.clear();
        return a;
    }

    static Cocos2dxGLSurfaceView gl() { return Cocos2dxGLSurfaceView.getInstance(); }

    @Test // AdMob interstitial: placeholder id fails and retries; a loaded ad shows, finishes, and is replaced
    public void admobInterstitial() throws Exception {
        DeadVenture a = start();
        Admob ad = Admob.getInstance();
        // With only the start-up id nothing is loaded, so the show fails, yet the call leaves an
        // interstitial object in place.
        assertFalse(ad.ShowInterstitial());
        assertNotNull(field(ad, "interstitial"));
        idle();
        // The arguments after the frame layout are the banner, interstitial and rewarded ids, in
        // the order these tests pass them.
        ad.Init(a, gl(), null, null, "ca-app-pub-1/2", null);
        idle();
        assertTrue(ad.ShowInterstitial());
        idle();
        assertEquals(asList("inter"), CALLS);
        // The finished ad was replaced, so a second show also succeeds.
        assertTrue(ad.ShowInterstitial());
    }

    @Test // AdMob rewarded: HasCachedRewarded retries a failed load; a loaded ad shows and rewards
    public void admobRewarded() throws Exception {
        DeadVenture a = start();
        Admob ad = Admob.getInstance();
        ad.Init(a, gl(), null, null, null, "bad");
        idle();
        assertFalse(ad.HasCachedRewarded());
        assertNotNull(field(ad, "mRewardedAd"));
        idle();
        ad.Init(a, gl(), null, null, null, "ca-app-pub-1/3");
        // Loading takes a main-looper turn: the result is false right after Init and true after
        // idle.
        assertFalse(ad.HasCachedRewarded());
        idle();
        assertTrue(ad.HasCachedRewarded());
        ad.ShowRewarded();
        idle();
        assertEquals(asList("rewarded true"), CALLS);
    }

    @Test // AdMob banner: hidden at the bottom, shown only under 12.5% of the screen height
    public void admobBanner() throws Exception {
        DeadVenture a = start();
        Admob ad = Admob.getInstance();
        FrameLayout f = a.getMainFrameLayout();
        ad.Init(a, gl(), f, "ca-app-pub-1/4", null, null);
        idle();
        // The banner is the frame's last child.
        View b = f.getChildAt(f.getChildCount() - 1);
        assertTrue(b instanceof AdView);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) b.getLayoutParams()).gravity);
        assertEquals(GONE, b.getVisibility());
        ad.SetBannerVisible(true);
        assertEquals(VISIBLE, b.getVisibility());
        assertEquals(50f, Admob.getBannerHeight(), 0);
        // 50 px over 470 px is about 0.106, under the 0.125 limit, so the banner may be shown.
        assertEquals(50f / 470, Admob.getBannerHeightRatio(), 1e-6);
        ad.SetBannerVisible(false);
        assertEquals(GONE, b.getVisibility());
        // 38 over 301 is about 0.126, at or above 0.125, so SetBannerVisible(true) below leaves
        // the banner gone.
        RuntimeEnvironment.setQualifiers("w320dp-h402dp-ldpi"); // 38 px banner on a 301 px screen
        // start runs again so the activity is rebuilt under the new qualifiers.
        a = start();
        f = a.getMainFrameLayout();
        Admob.getInstance().Init(a, gl(), f, "ca-app-pub-1/4", null, null);
        Admob.getInstance().SetBannerVisible(true);
        assertTrue(Admob.getBannerHeightRatio() >= 0.125f);
        assertEquals(GONE, f.getChildAt(f.getChildCount() - 1).getVisibility());
    }

    @Test // Chartboost: interstitial and rewarded video show, back closes them, native code hears
    public void chartboost() throws Exception {
        DeadVenture a = start();
        ChartBoost cb = ChartBoost.getInstance();
        cb.init(a, gl(), "app-id", "app-signature");
        // Nothing is cached on the first call, so it returns false; after idle the interstitial is
        // ready.
        assertFalse(cb.showInterstitial("L"));
        idle();
        assertTrue(cb.showInterstitial("L"));
        idle();
        // Back closes the interstitial instead of finishing the activity, and the finish callback
        // fires.
        a.onBackPressed();
        idle();
        assertFalse(a.isFinishing());
        assertEquals(asList("cbInter"), CALLS);
        cb.cacheRewardedVideoAd("R");
        idle();
        cb.showRewardedVideoAd("R");
        idle();
        // Back is consumed while the rewarded video shows, and closing it reports location R with
        // reward 1.
        assertTrue(cb.onBackPressed());
        idle();
        // An uncached location still reports a callback, with reward 0.
        cb.showRewardedVideoAd("Z");
        idle();
        assertEquals(asList("cbInter", "R 1", "Z 0"), CALLS);
        // With interstitials turned off, show still returns true but nothing is on screen, so back
        // is not consumed.
        cb.setDisplayInterstitial(false);
        assertTrue(cb.showInterstitial("L"));
        idle();
        assertFalse(cb.onBackPressed());
    }

    @Test // Unity Ads: placeholder id gives no ad (false); a numeric game id plays one to the end (true)
    public void unityAds() throws Exception {
        DeadVenture a = start();
        UnityAds u = UnityAds.getInstance();
        // Before init no ad can play, so the callback reports false.
        u.showRewardedVideoAd("video");
        idle();
        u.init(a, gl(), "1234567");
        u.showRewardedVideoAd("video");
        idle();
        assertEquals(asList("unity false", "unity true"), CALLS);
    }
}
