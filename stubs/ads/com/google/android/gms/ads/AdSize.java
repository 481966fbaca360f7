// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
package com.google.android.gms.ads;

public final class AdSize {

  public static final AdSize BANNER = new AdSize(320, 50);

  final int width, height; // dp

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
