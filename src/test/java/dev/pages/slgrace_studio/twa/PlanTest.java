/*
 * Covers the plan line on the home screen, the Plan & Credits screen, and the producer-plan
 * payment. Results are read back from the app's slgracestudio preferences and from the shared
 * HouseServer. unlock() is the common path: it taps unlock, waits for the service code, and checks
 * that pending_code and pending_ref were stored and that a browser intent opened the house's
 * /pay/<ref> page. Only the test's call to house.settle settles a payment. After that, recovery or
 * a resume must clear pending_ref and show the plan as active with 100 credits.
 */
package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plan line, Plan & Credits, and the producer plan's payment with the house. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

  /**
   * Opens the same private preferences the app uses, so a test can seed or read its keys.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("slgracestudio", 0);
  }

  /** Starts the payment from Plan & Credits; returns the reference that the phone keeps. */
  static String unlock(Studio s) throws Exception {
    s.tap("Plan & Credits");
    s.tap("Unlock the producer plan (Paystack)");
    String shown = s.waitFor("Your service code is ");
    // The code on screen must be the one the app saved as pending_code.
    assertTrue(shown.contains(prefs().getString("pending_code", "?")));
    String ref = prefs().getString("pending_ref", "");
    Intent browser = shadowOf(s.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(System.getProperty("larkfield.base") + "/pay/" + ref, browser.getDataString());
    return ref;
  }

  @Test
  public void planLineReadsTheVisitorsPlan() throws Exception {
    Studio s = Studio.launch();
    // A fresh visitor's plan, as the house returns it. The price and the credits per song come
    // from the price book through the plan call.
    assertEquals("Your free trial song is waiting: one full song, free. Producer plan: not active. Studio credits: 0."
        + " Plan price: NGN 15,000 a month. One finished song costs 10 credits.", s.waitFor("Your free trial"));
  }

  @Test
  public void planLineFallsBackToThePriceBookWhenThePlanCallFails() throws Exception {
    // The value is committed before launch, so the plan call goes out with this id. HouseServer
    // accepts only lowercase hex and refuses it.
    prefs().edit().putString("visitor", "not-a-hex-id").commit(); // the house refuses it
    Studio s = Studio.launch();
    assertEquals("One free trial of one song. After that: NGN 15,000 a month, the producer plan, carrying a monthly"
        + " studio-credit allowance. This plan carries 100 credits a month.", s.waitFor("One free trial"));
  }

  @Test
  public void unlockShowsTheCodeOpensThePaymentAndKeepsTheReference() throws Exception {
    Studio s = Studio.launch();
    String ref = unlock(s);
    assertTrue(ref.startsWith("LSP-"));
  }

  @Test
  public void recoveryFollowsTheHouse() throws Exception {
    Studio s = Studio.launch();
    s.tap("Plan & Credits");
    s.tap("I paid but got cut off: recovery");
    // With no reference stored yet, recovery has nothing to check.
    assertTrue(s.shows("No payment is waiting on this phone."));
    s.tap("Back to the studio menu");
    String ref = unlock(s);
    s.tap("I paid but got cut off: recovery");
    s.waitFor("The house has not seen this payment settle yet.");
    // The payment is still unsettled, so the reference must stay stored and recovery can be tried
    // again.
    assertEquals(ref, prefs().getString("pending_ref", ""));
    // Marks the payment settled, extends the visitor's plan by a month, and adds the price book's
    // monthly credits.
    s.house.settle(ref);
    s.tap("I paid but got cut off: recovery");
    s.waitFor("Payment confirmed by the house. The studio is unlocked.");
    s.waitFor("Producer plan: active until");
    assertTrue(s.shows("Studio credits: 100."));
    // Once the payment is confirmed, the stored reference is cleared to the empty string.
    assertEquals("", prefs().getString("pending_ref", ""));
  }

  @Test
  public void theCheckOnResumeKeepsTheScreenAndUnlocksOnceSettled() throws Exception {
    Studio s = Studio.launch();
    String ref = unlock(s);
    s.controller.pause().resume(); // back from the payment page, unpaid
    assertTrue(s.shows("Your service code is ")); // Plan & Credits stays as it was
    assertEquals(ref, prefs().getString("pending_ref", ""));
    s.house.settle(ref);
    s.controller.pause().resume();
    // The check that runs on resume has not finished when resume() returns, so the test polls
    // until pending_ref is empty.
    s.waitUntil(() -> prefs().getString("pending_ref", "").isEmpty(), "the settled reference stayed");
    s.waitFor("Producer plan: active until");
  }
}
