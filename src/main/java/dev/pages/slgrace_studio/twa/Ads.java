/*
 * Wraps the Google Mobile Ads SDK in static helpers that keep at most one interstitial and one
 * rewarded ad cached in static fields. init starts the SDK and preloads both ads once. The show
 * methods either display the cached ad or, when none is ready, start a new load and return at
 * once. After an ad is dismissed, its field is cleared and a replacement is loaded, so each loaded
 * ad is shown only once.
 */
package dev.pages.slgrace_studio.twa;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class Ads {

  /**
   * Set before the SDK call, so any later call to init returns early.
   */
  private static boolean inited = false;
  private static InterstitialAd interstitial;
  private static RewardedAd rewarded;

  public static void init(Activity a) {
    if (inited) return;
    inited = true;

    // The completion listener does nothing, so the preloads below start without waiting for
    // initialization to finish.
    MobileAds.initialize(a, new OnInitializationCompleteListener() { 
      @Override public void onInitializationComplete(InitializationStatus status) {}
    });

    loadInterstitial(a);
    loadRewarded(a);
  }

  /**
   * Attaches a full-width, content-height banner to parent and starts its load at once; the
   * returned view is already in the hierarchy.
   */
  public static AdView banner(Activity a, ViewGroup parent) {
    AdView v = new AdView(a);
    v.setAdSize(AdSize.BANNER);
    v.setAdUnitId(AdsConfig.bannerId());

    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    parent.addView(v, lp);

    AdRequest req = new AdRequest.Builder().build();
    v.loadAd(req);
    return v;
  }

  private static void loadInterstitial(Activity a) {
    AdRequest req = new AdRequest.Builder().build();
    // The result arrives later through the callback; a failure leaves the field null, so the next
    // showInterstitial call starts another load.
    InterstitialAd.load(a, AdsConfig.interstitialId(), req, new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(InterstitialAd ad) {
        interstitial = ad;
      }
      @Override
      public void onAdFailedToLoad(LoadAdError e) {
        interstitial = null;
      }
    });
  }

  public static boolean showInterstitial(Activity a) {
    if (interstitial == null) {
      loadInterstitial(a);
      return false;
    }
    // A fresh callback is set on each show, so dismissing this ad clears the field and loads the
    // next one.
    interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        interstitial = null;
        loadInterstitial(a);
      }
    });
    interstitial.show(a);
    return true;
  }

  private static void loadRewarded(Activity a) {
    AdRequest req = new AdRequest.Builder().build();
    RewardedAd.load(a, AdsConfig.rewardedId(), req, new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd ad) {
        rewarded = ad;
      }
      @Override
      public void onAdFailedToLoad(LoadAdError e) {
        rewarded = null;
      }
    });
  }

  // With no ad loaded yet, the reward is granted right away.
  public static void showRewarded(Activity a, Runnable onReward) {
    if (rewarded == null) {
      loadRewarded(a);
      onReward.run();
      return;
    }
    rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        rewarded = null;
        loadRewarded(a);
      }
    });
    // onReward runs only when the SDK reports the reward as earned; closing the ad before that
    // never calls it.
    rewarded.show(a, new OnUserEarnedRewardListener() { 
      @Override
      public void onUserEarnedReward(RewardItem item) {
        onReward.run();
      }
    });
  }

  private Ads() {}
}
