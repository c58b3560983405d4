// Stand-in for the AdMob SDK's AdListener (no ad network here): ad events, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    // errorCode 1 is AdMob's "invalid request".
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
