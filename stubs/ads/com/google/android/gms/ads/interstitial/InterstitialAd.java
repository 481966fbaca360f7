// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
// Loading hands back a blank ad; showing it is dismissed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

  private FullScreenContentCallback callback;

  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loaded) {
    // Calls back inside load and never fails; the SDK loads over the network and answers later.
    loaded.onAdLoaded(new InterstitialAd());
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

  public void show(Activity activity) {
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}
