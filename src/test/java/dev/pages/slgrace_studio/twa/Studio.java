/*
 * Drives one MainActivity built with Robolectric, with a single HouseServer shared across the
 * class loader. Views are found by walking the decor view tree depth-first, so texts() and views()
 * follow layout order, which tests rely on when they index into them. Taps and picks are followed
 * by idling the main looper. Waits alternate idling with 20 ms real sleeps, so background calls to
 * the house can finish and post back. project() and visitor() read the house's records and the
 * app's preferences, so tests can check what actually arrived.
 */
package dev.pages.slgrace_studio.twa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import larkfield.house.HouseServer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives MainActivity under Robolectric against the house stand-in, as a person would. */
final class Studio {

  final HouseServer house;
  final ActivityController<MainActivity> controller;
  final MainActivity app;

  Studio() throws Exception {
    house = HouseServer.shared(); // before MainActivity reads larkfield.base
    // setup() runs create, start and resume, so the activity is on screen when the constructor
    // returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
  }

  /** Launches the app and lets the splash pass. */
  static Studio launch() throws Exception {
    Studio s = new Studio();
    // 1500 ms of main-looper time covers the splash; the fake clock advances, no real time passes.
    s.idleFor(1500);
    return s;
  }

  void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** Every text on screen, in order. */
  List<String> texts() {
    List<String> out = new ArrayList<>();
    // Buttons count too, because Button extends TextView.
    for (View v : views(View.class)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
    return out;
  }

  <T extends View> List<T> views(Class<T> type) {
    List<T> out = new ArrayList<>();
    collect(app.getWindow().getDecorView(), type, out);
    return out;
  }

  private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
    // A parent is added before its children, which gives pre-order depth-first order.
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
  }

  boolean shows(String part) {
    for (String t : texts()) if (t.contains(part)) return true;
    return false;
  }

  /** Idles the main looper while the background calls run, until the text shows. */
  String waitFor(String part) throws InterruptedException {
    waitUntil(() -> shows(part), "never showed \"" + part + "\"");
    // Returns the first whole text that matches, so a caller can check the rest of that line.
    for (String t : texts()) if (t.contains(part)) return t;
    return null;
  }

  void waitUntil(BooleanSupplier done, String failure) throws InterruptedException {
    // Up to 500 rounds of 20 ms, about 10 s of real time, before the test fails.
    for (int i = 0; i < 500; i++) {
      // Idling first runs anything that background work has posted to the main thread since the
      // last round.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(20);
    }
    // The failure message lists the texts on screen, showing where the app stopped.
    fail(failure + " in " + texts());
  }

  /** Clicks the text's nearest clickable view: a button, or the card around a title. */
  void tap(String text) {
    for (View v : views(TextView.class)) {
      // Only an exact match of the whole text counts.
      if (!((TextView) v).getText().toString().equals(text)) continue;
      while (!v.hasOnClickListeners()) v = (View) v.getParent();
      v.performClick();
      // Runs whatever the click posted to the main thread before the test looks again.
      shadowOf(Looper.getMainLooper()).idle();
      return;
    }
    fail("no \"" + text + "\" in " + texts());
  }

  /** Taps a hear button with the host's player told of the source; returns the player made. */
  MediaPlayer hear(String button, DataSource source) {
    // Tells Robolectric's player that this source lasts 1000 ms with no preparation delay, so the
    // app's player can use it.
    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    MediaPlayer[] made = { null };
    // Catches the player the app creates during the tap. If no player was made, null is returned.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);
    tap(button);
    return made[0];
  }

  String visitor() { return app.getSharedPreferences("slgracestudio", Activity.MODE_PRIVATE).getString("visitor", ""); }

  /** The newest project that this visitor's phone made at the house, or null. */
  HouseServer.Project project() {
    HouseServer.Project last = null;
    // Projects are kept in insertion order, so the last match is the newest.
    for (HouseServer.Project p : house.projects.values()) if (p.visitor.equals(visitor())) last = p;
    return last;
  }

  /** Answers the document picker that the last tap opened with a picked audio file. */
  Uri pick(byte[] audio) {
    // Takes the next unanswered start-for-result, which must be the picker opened by the last tap.
    ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
    // A fresh Uri for every pick, so repeated picks never share one registered stream.
    Uri u = Uri.parse("content://picker/audio/" + System.nanoTime());
    // The supplier gives a new stream on each open, so the app may read the audio more than once.
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(audio));
    shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(u));
    return u;
  }
}
