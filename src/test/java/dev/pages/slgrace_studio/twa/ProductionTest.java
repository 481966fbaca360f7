/*
 * Sends each production path through its screen and checks what HouseServer stored: the lead bytes
 * and type, the source, the mode, and the options the app sent. produce() is the shared path. It
 * answers the upload picker with LINE, sets the screen's spinners in order, taps the send button
 * and waits for My Projects. assertOptions drops the visitor key and compares the rest with a
 * lenient JSON literal. Missing input and refusals are checked by what the screen shows and by no
 * project reaching the house.
 */
package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import larkfield.house.HouseServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each production path, checked by what the house received. */
@RunWith(RobolectricTestRunner.class)
public class ProductionTest {

  /**
   * Plain text, not WAV content, yet produce expects it stored with type audio/wav. It does not
   * begin with RIFF, so HouseServer's step never takes it for silence and the project ends ready.
   */
  static final byte[] LINE = "a sung line, as the document picker hands it over".getBytes();

  /** Picks the line, sets the spinners and sends it; the app then lands in My Projects. */
  static HouseServer.Project produce(Studio s, String upload, String go, int... spinners) throws Exception {
    s.tap(upload);
    s.pick(LINE);
    // Spinners are set by their order on screen. Any spinner past the end of the array keeps its
    // default.
    for (int i = 0; i < spinners.length; i++) s.views(Spinner.class).get(i).setSelection(spinners[i]);
    s.tap(go);
    s.waitFor("Everything you have sent to the studio");
    HouseServer.Project p = s.project();
    assertArrayEquals(LINE, p.lead);
    assertEquals("audio/wav", p.leadType);
    assertEquals("uploaded", p.source);
    // The visitor in the options must be the id stored on this phone.
    assertEquals(s.visitor(), p.options.getString("visitor"));
    return p;
  }

  static void assertOptions(String expected, HouseServer.Project p) throws Exception {
    // The options are copied by reparsing, so removing visitor leaves the stored project
    // untouched.
    JSONObject o = new JSONObject(p.options.toString());
    o.remove("visitor");
    // The two toString results are compared, so values must match in JSON type too. For example,
    // voices:12 must arrive as a number, not as the string "12".
    assertEquals(new JSONObject(expected).toString(), o.toString());
  }

  @Test
  public void solo() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo");
    HouseServer.Project p = produce(s, "Or upload a recorded line", "Make my solo studio-ready", 1, 2);
    assertEquals("solo", p.mode);
    assertOptions("{cleanup:strong,autotune:gentle,preset:hall,master:true,mode:solo}", p);
  }

  @Test
  public void backupChoir() throws Exception {
    Studio s = Studio.launch();
    s.tap("Backup Choir");
    HouseServer.Project p = produce(s, "Or upload a recorded line", "Generate my choir", 1, 3, 1, 2);
    assertOptions("{cleanup:original,voices:12,texture:american,space:big,automix:true,master:true,mode:bgv}", p);
  }

  @Test
  public void soloPlusBackup() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo + Backup");
    HouseServer.Project p = produce(s, "Or upload a recorded line", "Make my solo + backup",
        2, 1, 0, 2, 1);
    assertOptions("{cleanup:strong,autotune:off,preset:bright,voices:4,texture:general,space:off,automix:true,"
        + "master:true,mode:combo}", p);
  }

  @Test
  public void fullSongWithAGuide() throws Exception {
    Studio s = Studio.launch();
    s.tap("Full Song Production");
    s.tap("Or upload a guide hum");
    // The guide is picked before the sung song, and its bytes must reach the house's guide field
    // unchanged.
    s.pick("RIFF-a-hummed-guide".getBytes());
    // Only the first spinner is set on this screen. Every other option goes out at its default.
    HouseServer.Project p = produce(s, "Or upload your sung song", "Produce my full song", 3);
    assertEquals("full", p.mode);
    assertArrayEquals("RIFF-a-hummed-guide".getBytes(), p.guide);
    assertOptions("{cleanup:strong,autotune:auto,preset:warm,arrangement:afropop,voices:8,texture:african,"
        + "space:gentle,automix:true,master:true,mode:full}", p);
  }

  @Test
  public void masteringSendsTheTickedVersions() throws Exception {
    Studio s = Studio.launch();
    s.tap("Mastering");
    // performClick toggles each box, so a ticked box ends unticked. MP3 is left untouched and goes
    // out as format, while the ticked others go out as exports.
    for (int i : new int[] { 0, 2, 4 }) s.views(CheckBox.class).get(i).performClick(); // WAV off, FLAC and OGG on
    // Mastering has no spinners, so produce sets none.
    HouseServer.Project p = produce(s, "Pick the song from this phone", "Master my song");
    assertEquals("master", p.mode);
    assertOptions("{format:mp3,exports:[flac,ogg],master:true,mode:master}", p);
  }

  @Test
  public void noLineOrNoVersionSendsNothing() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo");
    s.tap("Make my solo studio-ready");
    // With no line, the send button only shows this prompt.
    assertTrue(s.shows("Record or upload your line first, then tap this button."));
    s.tap("Back to the studio menu");
    s.tap("Mastering");
    s.tap("Pick the song from this phone");
    s.pick(LINE);
    for (int i : new int[] { 0, 1 }) s.views(CheckBox.class).get(i).performClick(); // WAV and MP3 off
    s.tap("Master my song");
    assertTrue(s.shows("Choose at least one finished version above."));
    // Neither attempt may create a project at the house.
    assertNull(s.project());
  }

  @Test
  public void aRefusalOffersPlanAndCredits() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo");
    produce(s, "Or upload a recorded line", "Make my solo studio-ready"); // the free trial song
    s.tap("Back to the studio menu");
    s.tap("Solo");
    s.tap("Or upload a recorded line");
    s.pick(LINE);
    s.tap("Make my solo studio-ready");
    // HouseServer answers 402 plan_needed once the trial song is used, and the app is expected to
    // show that message.
    s.waitFor("Your free trial song is used. Unlock the producer plan");
    s.tap("Open Plan & Credits");
    assertTrue(s.shows("Unlock the producer plan (Paystack)"));
  }
}
