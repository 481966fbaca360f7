// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdDismissedFullScreenContent() {}
}
