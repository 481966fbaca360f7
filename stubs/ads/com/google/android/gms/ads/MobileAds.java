// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    // Calls back at once; the SDK reports completion asynchronously, later.
    listener.onInitializationComplete(new InitializationStatus());
  }

  private MobileAds() {}
}
