// Stand-in for the AdMob SDK's RewardedAdCallback (no ad network here): events of a shown ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    // errorCode 1: the ad was already shown; 2: the ad is not loaded.
    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
