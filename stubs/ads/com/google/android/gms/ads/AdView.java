// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
// A plain view that takes the banner's size; loading shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

  public AdView(Context context) { super(context); }

  public void setAdSize(AdSize size) {
    float d = getResources().getDisplayMetrics().density;
    setMinimumWidth((int) (size.width * d));
    setMinimumHeight((int) (size.height * d));
  }

  public void setAdUnitId(String id) {}

  /**
   * Does nothing here; the SDK's AdView requests and shows an ad.
   */
  public void loadAd(AdRequest request) {}
}
