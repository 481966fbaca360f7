/*
 * Launch-level checks of MainActivity through the Studio driver. The first test builds the
 * activity with new Studio() rather than Studio.launch(), so it can read the splash text before
 * idling past it. After the splash it checks the menu cards and the three-part root layout, and
 * that the microphone permission was requested. The second test walks every card and back, reading
 * each screen's title from a fixed place in texts(). The third calls Ads directly and needs no
 * looper idling, because the ad classes call back synchronously.
 */
package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void splashThenShellWithMenuAndBanner() throws Exception {
    Studio s = new Studio();
    assertTrue(s.texts().containsAll(Arrays.asList("Larkfield Sound", "Sing one line. The studio does the rest.")));
    // This is the same 1500 ms of main-looper time that Studio.launch idles, and it is enough for
    // the splash to pass.
    s.idleFor(1500);
    assertTrue(s.texts().containsAll(Arrays.asList("Larkfield Sound", "What shall we make?", "Solo", "Backup Choir",
        "Solo + Backup", "Full Song Production", "Mastering", "Text to Audio", "Advert Jingles")));
    // The root is taken as the AdView's grandparent: the AdView sits in the banner strip, and the
    // strip is a child of the root.
    ViewGroup root = (ViewGroup) s.views(AdView.class).get(0).getParent().getParent();
    assertEquals(3, root.getChildCount()); // header, scrolling body, banner strip
    // Setup is expected to have asked for microphone access, and for nothing else in that same
    // request.
    assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
        shadowOf(s.app).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void eachCardOpensItsScreenAndBackReturns() throws Exception {
    Studio s = Studio.launch();
    for (String card : new String[] { "Solo", "Backup Choir", "Solo + Backup", "Full Song Production", "Mastering",
        "Text to Audio", "Advert Jingles", "My Projects", "Plan & Credits" }) {
      s.tap(card);
      assertEquals(card, s.texts().get(2)); // after the header's two lines
      s.tap("Back to the studio menu");
      assertTrue(s.shows("What shall we make?"));
    }
  }

  @Test
  public void interstitialShowsAndRewardRuns() throws Exception {
    Studio s = Studio.launch();
    assertTrue(Ads.showInterstitial(s.app));
    // A one-element array is used because the lambda may only write through an effectively final
    // variable. The check right after works only because the reward callback runs inside
    // showRewarded.
    boolean[] rewarded = { false };
    Ads.showRewarded(s.app, () -> rewarded[0] = true);
    assertTrue(rewarded[0]);
  }
}
