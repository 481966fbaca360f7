/*
 * Records mono 16-bit PCM from the microphone at 44100 Hz into a WAV file. start writes a 44-byte
 * placeholder header, then a background thread appends raw samples while the volatile running flag
 * is set. stop clears the flag, waits for the thread, releases the AudioRecord, rethrows any write
 * failure and then overwrites the header with sizes taken from the file length. stop relies on
 * out, so start must come first.
 */
package dev.pages.slgrace_studio.twa;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public final class Recorder {

  private static final int SR = 44100;

  private AudioRecord rec;
  private Thread thread;
  private volatile boolean running;
  private File out;
  private volatile Exception failed; // a write that failed while recording, reported by stop()

  public boolean isRecording() { return running; }

  public void start(File dst) throws Exception {
    int minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // At least 44100 bytes, about half a second at 88200 bytes per second, even when the reported
    // minimum is smaller.
    int bufSize = Math.max(minBuf, SR);

    rec = new AudioRecord(
      MediaRecorder.AudioSource.MIC,
      SR,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      bufSize
    );

    out = dst;
    FileOutputStream raw = new FileOutputStream(out);
    raw.write(new byte[44]); // WAV header stub, filled in by stop()
    raw.close();

    failed = null;
    rec.startRecording();
    running = true;

    thread = new Thread(() -> {
      byte[] buf = new byte[8192];
      // Append mode places the samples after the 44 placeholder bytes.
      try (FileOutputStream fos = new FileOutputStream(out, true)) { // append
        while (running) {
          int n = rec.read(buf, 0, buf.length);
          // Only positive counts are written; a zero or negative result from read is skipped and
          // the loop tries again.
          if (n > 0) fos.write(buf, 0, n);
        }
      } catch (Exception e) { failed = e; }
    });
    thread.start();
  }

  public File stop() throws Exception {
    running = false;
    // Waits at most 800 ms for the worker to leave its loop, then continues either way.
    if (thread != null) thread.join(800);
    if (rec != null) {
      try { rec.stop(); } catch (Exception ignored) {}
      rec.release();
      rec = null;
    }
    if (failed != null) throw failed;

    // WAV header finalize
    long pcmLen = out.length() - 44L;
    // Mode rw writes from offset 0 over the placeholder without truncating the samples. For one
    // second of audio pcmLen is 88200, so the RIFF size is 88236 and the data size is 88200.
    RandomAccessFile r = new RandomAccessFile(out, "rw");
    r.writeBytes("RIFF");
    writeIntLE(r, (int) (36L + pcmLen));
    r.writeBytes("WAVEfmt ");
    writeIntLE(r, 16);
    writeShortLE(r, (short) 1);          // PCM
    writeShortLE(r, (short) 1);          // mono
    writeIntLE(r, SR);                   // sample rate
    writeIntLE(r, SR * 1 * 2);           // byte rate
    writeShortLE(r, (short) (1 * 2));    // block align
    writeShortLE(r, (short) 16);         // bits
    r.writeBytes("data");
    writeIntLE(r, (int) pcmLen);
    r.close();

    return out;
  }

  /**
   * Writes v low byte first, as WAV requires, so 16 becomes the bytes 16, 0, 0, 0.
   */
  private static void writeIntLE(RandomAccessFile r, int v) throws Exception {
    r.write(v & 0xff);
    r.write((v >> 8) & 0xff);
    r.write((v >> 16) & 0xff);
    r.write((v >> 24) & 0xff);
  }

  private static void writeShortLE(RandomAccessFile r, short v) throws Exception {
    r.write(v & 0xff);
    r.write((v >> 8) & 0xff);
  }
}
