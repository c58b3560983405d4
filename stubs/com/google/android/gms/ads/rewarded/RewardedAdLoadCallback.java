// Stand-in for the AdMob SDK's RewardedAdLoadCallback (no ad network here): the result of a load.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    // errorCode 1 is AdMob's "invalid request".
    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
