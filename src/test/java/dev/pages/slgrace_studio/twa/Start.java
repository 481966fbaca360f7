/*
 * Waits by polling until the plan line's loading text is gone, then prints every text on screen in
 * order, for a person to read; nothing is asserted.
 */
package dev.pages.slgrace_studio.twa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not in the default test run): launches MainActivity under Robolectric against the
 * house stand-in, lets the splash pass and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Studio s = Studio.launch();
    s.waitUntil(() -> !s.shows("Reading your studio plan..."), "the plan line never loaded");
    System.out.println("---- Larkfield Sound, home screen ----");
    for (String t : s.texts()) System.out.println(t);
  }
}
