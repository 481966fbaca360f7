package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Record, upload and hear a line through a production screen's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class LeadTest {

  /** The microphone gives these samples once, then silence ends. */
  static final byte[] SAMPLES = new byte[10000];

  static {
    // Each sample is i*7 truncated to a byte, so the values are not all zero and repeat every 256.
    // For example, index 1 gives 7 and index 37 gives 259, which becomes 3.
    for (int i = 0; i < SAMPLES.length; i++) SAMPLES[i] = (byte) (i * 7);
  }

  /** Records through the screen's buttons; returns the take left in app storage. */
  static File record(Studio s) throws Exception {
    // Counts the bytes handed out so far. waitUntil polls this count to learn that the whole line
    // has been read.
    AtomicInteger given = new AtomicInteger();
    ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
        // Hands out at most what is left. With 4096-byte reads, for example, the calls give 4096,
        // 4096, 1808, then 0.
        int n = Math.min(size, SAMPLES.length - given.get());
        if (n <= 0) { LockSupport.parkNanos(5_000_000); return 0; } // paced silence once the line is given
        System.arraycopy(SAMPLES, given.get(), buf, off, n);
        given.addAndGet(n);
        return n;
      }
    });
    s.tap("Record your line");
    // Stop is tapped only after all 10000 bytes were read, so the file must hold all of them.
    s.waitUntil(() -> given.get() == SAMPLES.length, "the microphone was not read");
    s.tap("Stop recording");
    File[] takes = s.app.getFilesDir().listFiles((d, n) -> n.startsWith("line-") && n.endsWith(".wav"));
    assertEquals(1, takes.length);
    return takes[0];
  }

  @Test
  public void recordingLeavesAWavOfTheMicrophonesSamples() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo");
    File take = record(s);
    assertTrue(s.shows("Your line is ready. Hear it, or record again to replace it."));
    byte[] wav = Files.readAllBytes(take.toPath());
    ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4));
    // The RIFF chunk size counts the 36 header bytes after it plus the data: 36 + 10000 = 10036.
    assertEquals(36 + SAMPLES.length, h.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8));
    assertEquals(1, h.getShort(22)); // mono
    // 44100 Hz at 16 bits a sample. The data size at offset 40 is in bytes, so 10000 bytes make
    // 5000 samples.
    assertEquals(44100, h.getInt(24));
    assertEquals(16, h.getShort(34));
    assertEquals("data", new String(wav, 36, 4));
    assertEquals(SAMPLES.length, h.getInt(40));
    assertArrayEquals(SAMPLES, Arrays.copyOfRange(wav, 44, wav.length));
    // hear() registers the file's path as a media source before tapping, so the player made by the
    // tap can start.
    assertTrue(s.hear("Hear my line", DataSource.toDataSource(take.getAbsolutePath())).isPlaying());
  }

  @Test
  public void uploadAsksForAudioAndAPickFillsTheBox() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo");
    s.tap("Or upload a recorded line");
    Intent asked = shadowOf(s.app).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
    assertEquals("audio/*", asked.getType());
    // A cancelled pick must not leave a ready line on the screen.
    shadowOf(s.app).receiveResult(asked, Activity.RESULT_CANCELED, null);
    assertFalse(s.shows("Your line is ready"));
    Uri picked = s.pick(ProductionTest.LINE);
    assertTrue(s.shows("Your line is ready. Hear it, or pick again to replace it."));
    // The player is expected to be given the picked content Uri itself.
    assertTrue(s.hear("Hear my line", DataSource.toDataSource(s.app, picked)).isPlaying());
    File take = record(s); // a recording after a pick replaces it
    s.tap("Make my solo studio-ready");
    s.waitFor("Everything you have sent to the studio");
    // source is what the house stored for the project. It must be recorded, not uploaded, because
    // the recording came after the pick.
    assertEquals("recorded", s.project().source);
    assertArrayEquals(Files.readAllBytes(take.toPath()), s.project().lead);
  }

  @Test
  public void hearingNothingSaysSo() throws Exception {
    Studio s = Studio.launch();
    s.tap("Solo");
    s.tap("Hear my line");
    // Tapping hear before any take must only show this toast.
    assertEquals("Nothing recorded yet.", ShadowToast.getTextOfLatestToast());
  }
}
