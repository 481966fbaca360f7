// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
// Loading hands back a blank ad; showing it earns the reward, then is dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

  private FullScreenContentCallback callback;

  public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loaded) {
    // Calls back inside load and never fails; the SDK loads over the network and answers later.
    loaded.onAdLoaded(new RewardedAd());
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

  public void show(Activity activity, OnUserEarnedRewardListener earned) {
    earned.onUserEarnedReward(new RewardItem());
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}
