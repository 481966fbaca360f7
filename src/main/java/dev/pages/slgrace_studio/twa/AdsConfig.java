/*
 * Chooses the ad unit ID for each ad format from a test set or a live set, driven by the
 * compile-time USE_TEST_ADS switch.
 */
package dev.pages.slgrace_studio.twa;

public final class AdsConfig {

  public static final boolean USE_TEST_ADS = true;

  public static final String APP_ID = "";

  private static final String TEST_BANNER = "ca-app-pub-3940256099942544/6300978111";
  private static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
  private static final String TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917";

  private static final String LIVE_BANNER = "";
  private static final String LIVE_INTERSTITIAL = "";
  private static final String LIVE_REWARDED = "";

  /**
   * USE_TEST_ADS is true here, so this always returns the test value and the live one is never
   * used.
   */
  private static String pick(String live, String test) {
    return USE_TEST_ADS ? test : live;
  }

  public static String bannerId() { return pick(LIVE_BANNER, TEST_BANNER); }
  public static String interstitialId() { return pick(LIVE_INTERSTITIAL, TEST_INTERSTITIAL); }
  public static String rewardedId() { return pick(LIVE_REWARDED, TEST_REWARDED); }

  private AdsConfig() {}
}
