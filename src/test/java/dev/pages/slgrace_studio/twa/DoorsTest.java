/*
 * Checks the priced doors. Text to Audio and Advert Jingles must quote the house price book, and
 * the desks button must open the house's /desk page. A door whose book entry is missing must say
 * that its price is not open.
 */
package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoorsTest {

  @Test
  public void doorsPriceFromTheBookOrAreNotOpen() throws Exception {
    Studio s = Studio.launch();
    s.tap("Text to Audio");
    s.waitFor("Price: NGN 5,000, from the house price book.");
    s.tap("Open the Larkfield desks");
    assertEquals(System.getProperty("larkfield.base") + "/desk", shadowOf(s.app).getNextStartedActivity().getDataString());
    s.tap("Back to the studio menu");
    s.tap("Advert Jingles");
    s.waitFor("Price: NGN 25,000, from the house price book. Order through the Larkfield desks below and mention Advert Jingles.");
    s.tap("Back to the studio menu");
    // The entry is taken out of the shared HouseServer's own book, which later tests read too. The
    // finally block puts it back even if the wait fails.
    JSONObject jingle = (JSONObject) s.house.priceBook.remove("advert_jingle");
    try {
      s.tap("Advert Jingles");
      s.waitFor("This door's price is not open yet.");
    } finally {
      s.house.priceBook.put("advert_jingle", jingle);
    }
  }
}
