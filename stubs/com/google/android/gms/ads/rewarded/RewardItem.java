// Stand-in for the AdMob SDK's RewardItem (no ad network here): the reward handed to
// onUserEarnedReward; the project reads nothing from it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
