// Stand-in for the Google Mobile Ads SDK (no network, no real ads): only what Ads.java calls.
package com.google.android.gms.ads;

public class AdRequest {

  public static class Builder {
    public AdRequest build() { return new AdRequest(); }
  }
}
