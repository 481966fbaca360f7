/*
 * Follows a sent project through My Projects as HouseServer moves it one step on each list read:
 * queued, then working, then ready or failed. A ready solo must play its mix and queue
 * DownloadManager requests. Their URLs must point at the house's /files/<id>/ paths and their
 * titles must come from the stem names. Leaving the screen must stop the refresh so the project
 * stays working. A WAV header with no samples must end failed, showing the house's message and
 * noting the guide.
 */
package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaPlayer;

import larkfield.house.HouseServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

  /** Sends a solo; My Projects then shows it being made. */
  static HouseServer.Project soloInTheStudio(Studio s) throws Exception {
    s.tap("Solo");
    HouseServer.Project p = ProductionTest.produce(s, "Or upload a recorded line", "Make my solo studio-ready");
    // The first list read after sending moves the project from queued to working.
    s.waitFor("In the studio now");
    return p;
  }

  @Test
  public void aReadyProjectPlaysAndDownloads() throws Exception {
    Studio s = Studio.launch();
    HouseServer.Project p = soloInTheStudio(s);
    s.idleFor(15000); // the refresh
    s.waitFor("Ready. Your finished audio is below.");
    assertFalse(s.shows("Asking the studio..."));
    String files = System.getProperty("larkfield.base") + "/files/" + p.id + "/";
    MediaPlayer player = s.hear("Hear it", DataSource.toDataSource(files + "mix.wav"));
    s.idleFor(10); // prepared
    assertTrue(player.isPlaying());
    s.tap("Download the full mix (mastered WAV)");
    s.tap("Download: Lead vocal");
    ShadowDownloadManager dm = shadowOf((DownloadManager) s.app.getSystemService(Context.DOWNLOAD_SERVICE));
    assertEquals(2, dm.getRequestCount());
    DownloadManager.Request mix = dm.getRequest(0), lead = dm.getRequest(1);
    assertEquals(files + "mix.wav", shadowOf(mix).getUri().toString());
    // The mix gets a fixed title. A stem's title is its name with spaces turned into dashes, so
    // Lead vocal becomes larkfield-Lead-vocal.wav.
    assertEquals("larkfield-sound-mix.wav", shadowOf(mix).getTitle());
    assertEquals(files + "lead.wav", shadowOf(lead).getUri().toString());
    assertEquals("larkfield-Lead-vocal.wav", shadowOf(lead).getTitle());
  }

  @Test
  public void refreshStopsOnceTheScreenIsLeft() throws Exception {
    Studio s = Studio.launch();
    HouseServer.Project p = soloInTheStudio(s);
    s.tap("Back to the studio menu");
    s.idleFor(30000);
    // 30 s of looper time, plus some real time for any background call, must cause no further list
    // read, so the status stays where the last read left it.
    Thread.sleep(300);
    assertEquals("working", p.status);
  }

  @Test
  public void aFailedProjectShowsItsModeGuideAndMessage() throws Exception {
    Studio s = Studio.launch();
    s.tap("Full Song Production");
    s.tap("Or upload a guide hum");
    s.pick("RIFF-a-hummed-guide".getBytes());
    s.tap("Or upload your sung song");
    // 44 bytes that begin with RIFF: the length and prefix that HouseServer's step treats as a
    // silent line.
    byte[] silent = new byte[44];
    System.arraycopy("RIFF".getBytes(), 0, silent, 0, 4);
    s.pick(silent);
    s.tap("Produce my full song");
    s.waitFor("In the studio now");
    s.idleFor(15000);
    s.waitFor("The studio could not finish this one.");
    // The failed card keeps its mode title and notes the guide, because the house still reports
    // has_guide as true.
    assertTrue(s.texts().containsAll(java.util.Arrays.asList("Full Song Production", "Arrangement guide attached.",
        "Your line reached the house silent: no sound was recorded. Record it again and send it once more.")));
  }
}
