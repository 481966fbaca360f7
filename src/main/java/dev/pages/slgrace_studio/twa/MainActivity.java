/*
 * Builds every screen of an audio production client in code, sends recordings and settings to the
 * house server over HTTP, and lists the resulting projects with their downloads. onCreate shows a
 * splash, then buildMain creates a header, a scrolling body and a bottom banner; each show method
 * then clears and refills that body through beginScreen. Network calls run on plain worker threads
 * and hand their results back through runOnUiThread, and the screenSeq counter lets the projects
 * poll stop once another screen opens. Production screens gather a LeadBox (a recorded file or a
 * picked document) plus spinner choices, and submit runs the create, upload and generate calls in
 * order. Payments keep a pending reference in preferences, which the recovery button and onResume
 * check against the server.
 */
package dev.pages.slgrace_studio.twa;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The studio app: five production paths, two paid doors, projects and plan.
 *
 * Every screen is built here, in Java, with plain views. Visitors are
 * anonymous: a random hex id in private preferences rides every call.
 */
public class MainActivity extends Activity {

  // The house server; the system property larkfield.base points runs and tests elsewhere.
  private static final String BASE = System.getProperty("larkfield.base", "https://larkfield.example");
  /**
   * Price book endpoint, read by loadPlan when the visitor's plan cannot be read and by
   * showPaidDoor for each door; both look under "priceBook" for a key and treat a missing or zero
   * "ngn" as no price.
   */
  private static final String PRICE_BOOK = BASE + "/api/rates";
  /**
   * Colours packed as ARGB ints and passed straight to the Ui helpers, GradientDrawable and
   * setTextColor across the screens.
   */
  private static final int GOLD = 0xFFC9A227, NAVY = 0xFF12204A, CREAM = 0xFFFFF8EC,
      INK = 0xFF1A1A2E, CARD = 0xFFFFFDF6, LINE = 0xFFE4D6A8;

  /**
   * Request code for the audio document picker; onActivityResult applies a result only when it
   * carries this code.
   */
  private static final int REQ_PICK = 21;

  /**
   * Opened in onCreate before anything reads it; holds the visitor id, the pending payment
   * reference and its service code.
   */
  private SharedPreferences prefs;
  /**
   * Bound to the main looper, so the delayed runnables posted here (the splash hand-off and the
   * projects poll) run on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Created in buildMain about 1.5 seconds after onCreate; until then scroll and body are null,
   * which is why onResume checks body before acting.
   */
  private ScrollView scroll;
  private LinearLayout body;
  /**
   * The plan text view of the current home or Plan & Credits screen; loadPlan and the silent
   * payment check in onResume write into it, and it keeps pointing at that view after other
   * screens open.
   */
  private TextView planLine;
  /**
   * At most one player exists at a time: playBox and playUrl both call stopPlayer first, which
   * releases the old one, and onDestroy releases the last.
   */
  private MediaPlayer player;
  /**
   * Only read and written on the UI thread (beginScreen, the loadProjects callback and the posted
   * poll), so the comparisons need no locking.
   */
  private int screenSeq = 0; // bumps on every screen; stale async work self-cancels

  // ---------- small builders ----------

  private Bitmap logoBitmap() {
    // Reads the logo from the app's assets; any failure, including a missing asset, yields null,
    // and logoView then shows an empty image view of the asked width.
    try {
      InputStream in = getAssets().open("slgrace-logo.png");
      Bitmap b = BitmapFactory.decodeStream(in);
      in.close();
      return b;
    } catch (Exception e) { return null; }
  }

  private ImageView logoView(int dpWidth) {
    // Each call decodes the asset again, so splash, header and home footer each hold their own
    // bitmap; the height follows the image's proportions through setAdjustViewBounds with
    // WRAP_CONTENT.
    ImageView iv = new ImageView(this);
    Bitmap b = logoBitmap();
    if (b != null) iv.setImageBitmap(b);
    iv.setAdjustViewBounds(true);
    iv.setLayoutParams(new LinearLayout.LayoutParams((int) Ui.dp(this, dpWidth),
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return iv;
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // prefs must exist before visitor() or the pending payment check runs, so it is set first.
    prefs = getSharedPreferences("slgracestudio", MODE_PRIVATE);
    // Ads.init runs once here, before buildMain hands the banner container to Ads.banner.
    Ads.init(this);
    // Splash: the logo on navy, held for 1.5 seconds before the main screen.
    LinearLayout splash = Ui.column(this);
    splash.setBackgroundColor(NAVY);
    splash.setGravity(Gravity.CENTER);
    int pad = (int) Ui.dp(this, 32);
    splash.setPadding(pad, pad, pad, pad);

    ImageView logo = logoView(220);
    // The layout params logoView set are replaced so the splash logo can be centred horizontally
    // in its column.
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) Ui.dp(this, 220),
        LinearLayout.LayoutParams.WRAP_CONTENT);
    llp.gravity = Gravity.CENTER_HORIZONTAL;
    logo.setLayoutParams(llp);
    splash.addView(logo);

    TextView title = Ui.tv(this, "Larkfield Sound", 26, Color.WHITE, true);
    title.setGravity(Gravity.CENTER);
    splash.addView(title, Ui.wrapM(this, 6));

    TextView tag = Ui.tv(this, "Sing one line. The studio does the rest.", 14, GOLD, false);
    tag.setGravity(Gravity.CENTER);
    splash.addView(tag, Ui.wrapM(this, 2));

    TextView site = Ui.tv(this, "larkfield.example", 13, Color.WHITE, false);
    site.setGravity(Gravity.CENTER);
    splash.addView(site, Ui.wrapM(this, 10));

    setContentView(splash);
    // buildMain runs 1500 ms later on the main thread and replaces the splash content view; an
    // onResume during that window still sees body as null.
    ui.postDelayed(this::buildMain, 1500);
  }

  // ---------- shell: brand header, body, banner ----------

  private void buildMain() {
    // The shell is built once; later screens only refill body, so the header and banner stay in
    // place across navigation.
    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(CREAM);

    // Brand header: logo and wordmark.
    LinearLayout header = Ui.column(this);
    header.setBackgroundColor(NAVY);
    header.setPadding((int) Ui.dp(this, 18), (int) Ui.dp(this, 14), (int) Ui.dp(this, 18),
        (int) Ui.dp(this, 12));
    LinearLayout hrow = new LinearLayout(this);
    hrow.setOrientation(LinearLayout.HORIZONTAL);
    hrow.setGravity(Gravity.CENTER_VERTICAL);
    hrow.addView(logoView(110));
    LinearLayout wm = Ui.column(this);
    wm.setPadding((int) Ui.dp(this, 12), 0, 0, 0);
    wm.addView(Ui.tv(this, "Larkfield Sound", 20, Color.WHITE, true));
    wm.addView(Ui.tv(this, "larkfield.example", 11.5f, GOLD, false));
    hrow.addView(wm);
    header.addView(hrow);
    root.addView(header);

    scroll = new ScrollView(this);
    body = Ui.column(this);
    int pad = (int) Ui.dp(this, 16);
    body.setPadding(pad, (int) Ui.dp(this, 14), pad, (int) Ui.dp(this, 18));
    scroll.addView(body);
    // Height 0 with weight 1 lets the scroll view take all the height left between header and
    // banner, keeping the banner pinned at the bottom while the body scrolls.
    root.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

    // Banner strip at the bottom
    LinearLayout ad = Ui.column(this);
    ad.setBackgroundColor(NAVY);
    root.addView(ad);
    Ads.banner(this, ad);
    setContentView(root);

    // The microphone permission is asked once the shell is up, with request code 1; if recording
    // cannot start later, the toast in leadPicker points the user back to this permission.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
    }
    // Fills the body for the first time; until here the scroll view is empty.
    showHome();
  }

  // ---------- the visitor id and the screen scaffold ----------

  private String visitor() {
    // The id is made once and kept under "visitor"; every later call returns the same string, so
    // plan, projects and payments are all asked for under one id per install.
    String id = prefs.getString("visitor", "");
    if (id.isEmpty()) {
      // Two hex strings joined with no separator: the clock millis, then a random double in [0,1)
      // scaled by 1e9 and truncated, so 0 to 999999999; a draw of 0.5 gives 500000000, hex
      // "1dcd6500". Hex drops leading zeros, so the id has no set length.
      id = Long.toHexString(System.currentTimeMillis())
          + Long.toHexString((long) (new SecureRandom().nextDouble() * 1e9));
      prefs.edit().putString("visitor", id).apply();
    }
    return id;
  }

  private void beginScreen(String h1, String lede) {
    // Bumping the sequence before clearing invalidates any projects load or poll started for the
    // previous screen.
    screenSeq++;
    body.removeAllViews();
    // New screens start at the top instead of keeping the last scroll offset.
    scroll.scrollTo(0, 0);
    // A null heading, as home passes, skips both heading and lede; a lede is only shown together
    // with a heading.
    if (h1 != null) {
      body.addView(Ui.tv(this, h1, 19, NAVY, true), Ui.wrapM(this, 2));
      if (lede != null) body.addView(Ui.tv(this, lede, 13.5f, INK, false), Ui.wrapM(this, 3));
    }
  }

  private void backHome() {
    // The button lands at the current end of body, so each screen calls backHome last to put it at
    // the bottom.
    Button b = Ui.btn(this, "Back to the studio menu", NAVY, Color.WHITE);
    b.setOnClickListener(v -> showHome());
    body.addView(b, Ui.wrapM(this, 8));
  }

  private void menuCard(String title, String sub, View.OnClickListener go) {
    // Rounded card with a gold border; the text column takes all free width through weight 1, a
    // chevron glyph sits at the right, and the whole card takes the click.
    LinearLayout card = Ui.column(this);
    GradientDrawable g = new GradientDrawable();
    g.setColor(CARD);
    g.setCornerRadius(Ui.dp(this, 12));
    g.setStroke((int) Ui.dp(this, 1.5f), GOLD);
    card.setBackground(g);
    card.setPadding((int) Ui.dp(this, 14), (int) Ui.dp(this, 12), (int) Ui.dp(this, 14), (int) Ui.dp(this, 12));
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout txt = Ui.column(this);
    txt.addView(Ui.tv(this, title, 16.5f, NAVY, true));
    txt.addView(Ui.tv(this, sub, 12.5f, INK, false));
    row.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    row.addView(Ui.tv(this, "\u203A", 26, GOLD, true));
    card.addView(row);
    card.setOnClickListener(go);
    body.addView(card, Ui.wrapM(this, 4));
  }

  private Spinner spinner(String... options) {
    // Options keep the given order, so getSelectedItemPosition() indexes the value arrays in the
    // screen builders; those arrays must list their values in the same order and length as the
    // labels.
    Spinner s = new Spinner(this);
    ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);
    s.setAdapter(a);
    return s;
  }

  // ---------- home ----------

  private void showHome() {
    // Home has no heading; planLine is replaced by a fresh view each time, so the plan fetch and
    // onResume's payment check write into the one on screen.
    beginScreen(null, null);
    planLine = Ui.tv(this, "Reading your studio plan...", 13, NAVY, true);
    body.addView(planLine, Ui.wrapM(this, 3));
    // loadPlan fills the line in the background; the menu below is built at once without waiting.
    loadPlan(planLine);

    body.addView(Ui.tv(this, "What shall we make?", 17, NAVY, true), Ui.wrapM(this, 5));
    menuCard("Solo",
        "Your one voice, cleaned, tuned and mixed to a studio finish.",
        v -> showSolo());
    menuCard("Backup Choir",
        "Sing one line; a choir of backup voices gathers round it.",
        v -> showChoir());
    menuCard("Solo + Backup",
        "Your polished solo and the full choir together, in one go.",
        v -> showCombo());
    menuCard("Full Song Production",
        "You sing; the studio adds the choir and builds the music under you.",
        v -> showFull());
    menuCard("Mastering",
        "Bring a finished song; take it back mastered, ready for the world.",
        v -> showMaster());

    body.addView(Ui.tv(this, "More doors", 17, NAVY, true), Ui.wrapM(this, 6));
    // Both paid doors share showPaidDoor and are told apart by the price-book key passed first.
    menuCard("Text to Audio", "Your words, voiced clean and ready to use.",
        v -> showPaidDoor("text_to_audio", "Text to Audio",
            "Type or paste your words and receive them as clean voiced audio, ready to use anywhere."));
    menuCard("Advert Jingles", "A professional jingle for your business or product.",
        v -> showPaidDoor("advert_jingle", "Advert Jingles",
            "A professional jingle with a clean music bed for your business or product, made by the house studio."));

    body.addView(Ui.tv(this, "Your work", 17, NAVY, true), Ui.wrapM(this, 6));
    menuCard("My Projects", "Every song you have sent to the studio, and its downloads.",
        v -> showProjects());
    menuCard("Plan & Credits", "Your free trial, your producer plan and your studio credits.",
        v -> showPlan());

    body.addView(Ui.tv(this,
        "Every recording passes the House Mic first: cleanup, then clarity and presence shaping, before any mixing. " +
        "The space in every mix sits behind your voice; your voice always projects forward.", 12, GOLD, false),
        Ui.wrapM(this, 8));

    // Sign-off at the bottom of the home body: logo, site and creed
    LinearLayout foot = Ui.column(this);
    foot.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView mini = logoView(130);
    LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams((int) Ui.dp(this, 130),
        LinearLayout.LayoutParams.WRAP_CONTENT);
    ml.gravity = Gravity.CENTER_HORIZONTAL;
    mini.setLayoutParams(ml);
    foot.addView(mini);
    TextView creed = Ui.tv(this, "larkfield.example", 12.5f, NAVY, true);
    creed.setGravity(Gravity.CENTER);
    foot.addView(creed, Ui.wrapM(this, 2));
    TextView blurb = Ui.tv(this,
        "Larkfield Sound: the production house of Larkfield. Built on the Rock: grace and truth (John 1:14).",
        11.5f, INK, false);
    blurb.setGravity(Gravity.CENTER);
    foot.addView(blurb, Ui.wrapM(this, 2));
    body.addView(foot, Ui.wrapM(this, 10));
  }

  // ---------- recording / upload panels ----------

  /** One source: either a freshly recorded file or an uploaded document uri. */
  static final class LeadBox {
    /**
     * Once a source exists exactly one of file and uri is set: recording sets file and clears uri,
     * a pick sets uri and clears file.
     */
    File file;
    /**
     * The status line of the panel showing this box, so a pick result arriving in onActivityResult
     * updates the right view.
     */
    TextView statusView;
    Uri uri;
    /**
     * kind feeds the button labels ("Hear my line"), the status wording and the prefix of a
     * recorded file's name.
     */
    String kind = "line"; // "line", "guide", "song"

    private LeadBox() {}

    /**
     * Only says a source was chosen; it does not check that the file or uri can still be read.
     */
    boolean present() { return file != null || uri != null; }
  }

  /**
   * The box waiting on the document picker: set just before the picker starts, cleared once a
   * result is applied. One field means only the latest pick is tracked.
   */
  private LeadBox pickTarget;

  /** Record button + upload button + hear button for one source. */
  private void leadPicker(LeadBox box, String recordLabel, String uploadLabel, Runnable onReady) {
    // Each panel owns its own Recorder, so the record button toggles: the first tap starts a new
    // file named kind-millis.wav in the app's private files directory, the second stops it and
    // stores the file in the box. Every caller passes null for onReady.
    final Recorder rec = new Recorder();
    Button rbtn = Ui.btn(this, recordLabel, GOLD, NAVY);
    // A box that already holds a source starts with the ready message; a new box starts blank.
    TextView status = Ui.tv(this, box.present() ? "Your " + box.kind + " is ready. Hear it, or record again to replace it." : "",
        13, INK, false);
    box.statusView = status;
    rbtn.setOnClickListener(v -> {
      if (!rec.isRecording()) {
        try {
          rec.start(new File(getFilesDir(), box.kind + "-" + System.currentTimeMillis() + ".wav"));
          rbtn.setText("Stop recording");
        } catch (Exception e) {
          toast("The microphone could not start. Check the permission.");
        }
      } else {
        try {
          // Clearing uri keeps the box to one source, so readBox and playBox use the fresh
          // recording.
          box.file = rec.stop(); box.uri = null;
          rbtn.setText(recordLabel);
          status.setText("Your " + box.kind + " is ready. Hear it, or record again to replace it.");
          if (onReady != null) onReady.run();
        } catch (Exception e) {
          toast("The recording could not be saved.");
        }
      }
    });
    body.addView(rbtn, Ui.wrapM(this, 3));

    Button ubtn = Ui.btn(this, uploadLabel, NAVY, Color.WHITE);
    ubtn.setOnClickListener(v -> {
      // The target box is remembered before the system picker takes over, because the result comes
      // back later through onActivityResult.
      pickTarget = box;
      // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and an audio type offers only audio documents
      // that can be opened as a stream.
      Intent f = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      f.addCategory(Intent.CATEGORY_OPENABLE);
      f.setType("audio/*");
      startActivityForResult(f, REQ_PICK);
    });
    body.addView(ubtn, Ui.wrapM(this, 3));

    Button hear = Ui.btn(this, "Hear my " + box.kind, NAVY, Color.WHITE);
    hear.setOnClickListener(v -> playBox(box));
    body.addView(hear, Ui.wrapM(this, 3));
    body.addView(status, Ui.wrapM(this, 2));
  }

  /** Upload-only panel, used by Mastering. */
  private void pickOnly(LeadBox box) {
    // Mastering has no record button: the song must come from the picker, and its Hear button
    // plays that picked file as the before version.
    TextView status = Ui.tv(this, "", 13, INK, false);
    box.statusView = status;
    Button ubtn = Ui.btn(this, "Pick the song from this phone", GOLD, NAVY);
    ubtn.setOnClickListener(v -> {
      pickTarget = box;
      Intent f = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      f.addCategory(Intent.CATEGORY_OPENABLE);
      f.setType("audio/*");
      startActivityForResult(f, REQ_PICK);
    });
    body.addView(ubtn, Ui.wrapM(this, 3));
    Button hear = Ui.btn(this, "Hear my " + box.kind + " (the BEFORE)", NAVY, Color.WHITE);
    hear.setOnClickListener(v -> playBox(box));
    body.addView(hear, Ui.wrapM(this, 3));
    body.addView(status, Ui.wrapM(this, 2));
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Only a successful pick with data, for a box still waiting, is applied; a cancelled pick
    // leaves the box as it was.
    super.onActivityResult(request, result, data);
    if (request == REQ_PICK && result == RESULT_OK && data != null && data.getData() != null
        && pickTarget != null) {
      Uri u = data.getData();
      try {
        // A lasting read grant keeps the uri readable after the activity is gone; a provider that
        // refuses it throws, and the uri is still used for this session.
        getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception ignored) {}
      pickTarget.uri = u; pickTarget.file = null;
      if (pickTarget.statusView != null)
        pickTarget.statusView.setText("Your " + pickTarget.kind + " is ready. Hear it, or pick again to replace it.");
      // Clearing the target stops a stray later result from landing in an old box.
      pickTarget = null;
    }
  }

  /**
   * The old player is stopped before the box is checked, so Hear on an empty box also halts
   * playback; a recorded file plays by path, a picked document through the content resolver, and
   * prepare() runs synchronously on these local sources.
   */
  private void playBox(LeadBox box) {
    try {
      stopPlayer();
      player = new MediaPlayer();
      if (box.file != null) player.setDataSource(box.file.getAbsolutePath());
      else if (box.uri != null) player.setDataSource(this, box.uri);
      else { toast("Nothing recorded yet."); return; }
      player.prepare();
      player.start();
    } catch (Exception e) {
      toast("That file could not be played here.");
    }
  }

  private void playUrl(String url) {
    try {
      stopPlayer();
      player = new MediaPlayer();
      // A url not starting with "http" is taken as a path on the house server and prefixed with
      // BASE, the same rule download uses.
      player.setDataSource(url.startsWith("http") ? url : (BASE + url));
      // Network sources are prepared asynchronously and start from the prepared callback, so the
      // UI thread never blocks on the stream.
      player.prepareAsync();
      player.setOnPreparedListener(MediaPlayer::start);
      toast("Loading the preview...");
    } catch (Exception e) {
      toast("The preview could not start just now.");
    }
  }

  private void stopPlayer() {
    // stop() throws if the player never reached a playable state; the catch lets release still run
    // so the player is freed.
    if (player != null) { try { player.stop(); } catch (Exception ignored) {} player.release(); player = null; }
  }

  // ---------- little http helpers ----------

  /** Opens the box's audio for streaming, so a song of any size is never held whole in memory. */
  private InputStream readBox(LeadBox box) throws Exception {
    // Only called from postAudio; the screens check lead.present() before submitting, and submit
    // uploads the guide only when it is present.
    return box.file != null ? new FileInputStream(box.file)
        : getContentResolver().openInputStream(box.uri);
  }

  /**
   * A picked document keeps the type its provider reports when that is an audio type; anything
   * else, including every recorded file, is labelled audio/wav, matching the .wav name leadPicker
   * gives recordings.
   */
  private String boxType(LeadBox box) {
    if (box.uri != null) {
      String t = getContentResolver().getType(box.uri);
      if (t != null && t.startsWith("audio/")) return t;
    }
    return "audio/wav";
  }

  /**
   * Returns the parsed reply or null: a network error, an unparsable body or an empty reply all
   * give null, which callers treat as "could not reach". A 4xx or 5xx reply with a JSON body still
   * parses, since readAll reads the error stream, so callers see the server's "message" and
   * "error".
   */
  private JSONObject postJson(String url, JSONObject body) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "application/json");
      c.setConnectTimeout(10000); c.setReadTimeout(30000);
      c.setDoOutput(true);
      OutputStream o = c.getOutputStream();
      o.write(body.toString().getBytes("UTF-8"));
      o.close();
      String text = readAll(c);
      return text.isEmpty() ? null : new JSONObject(text);
    } catch (Exception e) { return null; }
  }

  /**
   * A plain GET with the same connect and read timeouts as postJson and the same null rules.
   */
  private JSONObject getJson(String url) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(10000); c.setReadTimeout(30000);
      String text = readAll(c);
      return text.isEmpty() ? null : new JSONObject(text);
    } catch (Exception e) { return null; }
  }

  private String readAll(HttpURLConnection c) throws Exception {
    // Status 400 and above is read from the error stream so the server's JSON failure reply
    // reaches fail(); getErrorStream can return null, which leaves an empty string that callers
    // turn into null.
    InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] buf = new byte[8192]; int n;
    // The loop ends when read returns -1 at the end of the stream.
    if (in != null) while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
    // Decoded as UTF-8 whatever charset the reply declares.
    return new String(o.toByteArray(), "UTF-8");
  }

  /**
   * Sends the raw audio as the request body with the visitor id in the X-SG-Visitor header; the
   * project id travels in the path.
   */
  private JSONObject postAudio(String path, LeadBox box) {
    try {
      InputStream audio = readBox(box);
      if (audio == null) return null;
      HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", boxType(box));
      c.setRequestProperty("X-SG-Visitor", visitor());
      // The 120 s read timeout, against 30 s for JSON calls, leaves the server time to take in a
      // large upload before it answers.
      c.setConnectTimeout(10000); c.setReadTimeout(120000);
      c.setDoOutput(true);
      // Chunked mode with 0 picks the default chunk size and sends bytes as they are written, so
      // the connection does not buffer the whole song to learn its length.
      c.setChunkedStreamingMode(0);
      OutputStream o = c.getOutputStream();
      byte[] buf = new byte[8192]; int n;
      while ((n = audio.read(buf)) > 0) o.write(buf, 0, n);
      audio.close();
      o.close();
      String text = readAll(c);
      return text.isEmpty() ? null : new JSONObject(text);
    } catch (Exception e) { return null; }
  }

  /** Plain-English failure message; offers Plan & Credits when the plan or credits ran out. */
  private void fail(TextView status, JSONObject j, LinearLayout recover) {
    // Called from worker threads: text and error code are worked out there and all view changes
    // are posted to the UI thread. With j null the message says nothing was charged and the
    // recording stays on the phone; otherwise the server's "message" is shown.
    final String msg = j == null
        ? "The studio could not be reached just now. Check your connection and try again; your recording is safe on this phone and nothing has been charged."
        : j.optString("message", "The studio could not take that in just now. Nothing has been charged.");
    final String err = j == null ? "" : j.optString("error", "");
    runOnUiThread(() -> {
      status.setText(msg);
      // Only the two plan errors put a shortcut button into the recover area, replacing what it
      // held; other errors leave it unchanged.
      if (recover != null && ("plan_needed".equals(err) || "credits_finished".equals(err))) {
        recover.removeAllViews();
        Button b = Ui.btn(this, "Open Plan & Credits", GOLD, NAVY);
        b.setOnClickListener(v -> showPlan());
        recover.addView(b, Ui.wrapM(this, 3));
      }
    });
  }

  /**
   * The producing flow shared by every production path:
   * POST /api/studio/projects -> .../lead -> (.../guide) -> .../generate.
   */
  private void submit(String mode, LeadBox lead, LeadBox guide, JSONObject body, TextView status, LinearLayout recover) {
    // Runs four calls in order on one worker thread, each needing the previous one's success:
    // create the project and read its id, upload the lead, upload the guide only when present,
    // then post the settings to generate. The first failure goes through fail and ends the run, so
    // generate is never asked for after a failed upload.
    status.setText("Sending your line to the studio...");
    new Thread(() -> {
      try {
        // "source" records whether the lead was recorded or picked; "guide" is true when a guide
        // is present, otherwise the key is sent with a JSON null value.
        JSONObject mk = postJson(BASE + "/api/studio/projects",
            new JSONObject().put("visitor", visitor()).put("mode", mode)
            .put("source", lead.file != null ? "recorded" : "uploaded")
            .put("guide", guide != null && guide.present() ? true : JSONObject.NULL));
        if (mk == null || !mk.optBoolean("ok")) { fail(status, mk, recover); return; }
        // getString throws when the reply has no project id; the outer catch then reports it
        // through fail as a connection problem.
        String id = mk.getJSONObject("project").getString("id");
        JSONObject le = postAudio("/api/studio/projects/" + id + "/lead", lead);
        if (le == null || !le.optBoolean("ok")) { fail(status, le, recover); return; }
        if (guide != null && guide.present()) {
          JSONObject ge = postAudio("/api/studio/projects/" + id + "/guide", guide);
          if (ge == null || !ge.optBoolean("ok")) { fail(status, ge, recover); return; }
        }
        // put adds to and returns the screen's own settings object, so those settings gain visitor
        // and mode here before they are sent.
        JSONObject params = body.put("visitor", visitor()).put("mode", mode);
        JSONObject gen = postJson(BASE + "/api/studio/projects/" + id + "/generate", params);
        if (gen == null || !gen.optBoolean("ok")) { fail(status, gen, recover); return; }
        // Success leaves this screen: showProjects bumps screenSeq and starts its own load.
        runOnUiThread(() -> {
          toast("The studio is on it. Watch it land in My Projects.");
          showProjects();
        });
      } catch (Exception e) {
        fail(status, null, recover);
      }
    }).start();
  }

  // ---------- production screens ----------

  private void showSolo() {
    // Solo always sends cleanup "strong" and master true; only the autotune and the mix preset
    // come from the spinners.
    beginScreen("Solo",
        "Your voice stays your voice. The studio cleans the room noise away, sets the tuning right at the song's pitch, balances the frequencies like an engineer, and masters the result. A finished song in minutes, not hours.");
    LeadBox lead = new LeadBox(); lead.kind = "line";
    leadPicker(lead, "Record your line", "Or upload a recorded line", null);
    body.addView(Ui.tv(this, "Your sound", 15, NAVY, true), Ui.wrapM(this, 5));
    Spinner auto = spinner("Autotune: auto, find my key", "Autotune: gentle, keep it natural", "Autotune: off, my pitch as sung");
    body.addView(auto, Ui.wrapM(this, 3));
    Spinner preset = spinner("Studio mix: warm and close", "Studio mix: bright and open", "Studio mix: church hall");
    body.addView(preset, Ui.wrapM(this, 3));
    TextView status = Ui.tv(this, "", 14, INK, false);
    LinearLayout recover = Ui.column(this);
    Button go = Ui.btn(this, "Make my solo studio-ready", GOLD, NAVY);
    go.setOnClickListener(v -> {
      // The lead check runs before any network work, so a tap with nothing recorded makes no call.
      if (!lead.present()) { status.setText("Record or upload your line first, then tap this button."); return; }
      try {
        // Each value array lines up with its spinner's labels by position: the second autotune
        // label sends "gentle". The try exists for JSONObject.put's checked exception; anything
        // thrown inside is swallowed and the tap does nothing.
        submit("solo", lead, null, new JSONObject()
            .put("cleanup", "strong")
            .put("autotune", new String[] {"auto", "gentle", "off"}[auto.getSelectedItemPosition()])
            .put("preset", new String[] {"warm", "bright", "hall"}[preset.getSelectedItemPosition()])
            .put("master", true), status, recover);
      } catch (Exception ignored) {}
    });
    // Status and recover sit below the button: submit writes progress and errors into status, and
    // fail may put a plan button into recover.
    body.addView(go, Ui.wrapM(this, 5));
    body.addView(status, Ui.wrapM(this, 3));
    body.addView(recover);
    backHome();
  }

  private void showChoir() {
    // Mode "bgv" is the choir path; modeLabel maps it back to "Backup Choir" on the projects list.
    beginScreen("Backup Choir",
        "Sing one strong line: a chorus, a hook, one good pass. The choir is grown from this line alone, locked to your exact timing, and mastered before it comes back.");
    LeadBox lead = new LeadBox(); lead.kind = "line";
    leadPicker(lead, "Record your line", "Or upload a recorded line", null);
    body.addView(Ui.tv(this, "Your choir", 15, NAVY, true), Ui.wrapM(this, 5));
    Spinner cleanup = spinner("Clean it properly (room noise removed, my true voice kept)", "Keep my original line exactly");
    body.addView(cleanup, Ui.wrapM(this, 3));
    Spinner voices = spinner("4 voices", "6 voices", "8 voices", "12 voices", "16 voices");
    // Position 2 is the third label, so the choir starts at 8 voices.
    voices.setSelection(2);
    body.addView(voices, Ui.wrapM(this, 3));
    Spinner texture = spinner("African", "American", "General");
    body.addView(texture, Ui.wrapM(this, 3));
    Spinner space = spinner("Space: gentle hall", "Space: off", "Space: big cathedral");
    body.addView(space, Ui.wrapM(this, 3));
    body.addView(Ui.tv(this,
        "The space sits behind your voice: your voice always projects forward, and the reverb never swallows it: warm, calm, furnished. " +
        "Auto-mix is on, and the mix is auto-mastered at the house loudness standard.", 12, GOLD, false), Ui.wrapM(this, 3));
    TextView status = Ui.tv(this, "", 14, INK, false);
    LinearLayout recover = Ui.column(this);
    Button go = Ui.btn(this, "Generate my choir", GOLD, NAVY);
    go.setOnClickListener(v -> {
      if (!lead.present()) { status.setText("Record or upload your line first, then tap this button."); return; }
      try {
        submit("bgv", lead, null, new JSONObject()
            .put("cleanup", cleanup.getSelectedItemPosition() == 1 ? "original" : "neaten")
            .put("voices", new int[] {4, 6, 8, 12, 16}[voices.getSelectedItemPosition()])
            .put("texture", new String[] {"african", "american", "general"}[texture.getSelectedItemPosition()])
            .put("space", new String[] {"gentle", "off", "big"}[space.getSelectedItemPosition()])
            .put("automix", true).put("master", true), status, recover);
      } catch (Exception ignored) {}
    });
    body.addView(go, Ui.wrapM(this, 5));
    body.addView(status, Ui.wrapM(this, 3));
    body.addView(recover);
    backHome();
  }

  private void showCombo() {
    // Combo sends the solo settings and the choir settings together under mode "combo"; cleanup is
    // always "strong", with no cleanup spinner on this screen.
    beginScreen("Solo + Backup",
        "Both together, in one place: your line is cleaned, tuned and mixed like a solo, and the choir gathers round the finished voice. One recording, one tap, the whole vocal production.");
    LeadBox lead = new LeadBox(); lead.kind = "line";
    leadPicker(lead, "Record your line", "Or upload a recorded line", null);
    body.addView(Ui.tv(this, "Your solo sound", 15, NAVY, true), Ui.wrapM(this, 5));
    Spinner auto = spinner("Autotune: auto, find my key", "Autotune: gentle, keep it natural", "Autotune: off, my pitch as sung");
    body.addView(auto, Ui.wrapM(this, 3));
    Spinner preset = spinner("Studio mix: warm and close", "Studio mix: bright and open", "Studio mix: church hall");
    body.addView(preset, Ui.wrapM(this, 3));
    body.addView(Ui.tv(this, "Your choir", 15, NAVY, true), Ui.wrapM(this, 5));
    Spinner voices = spinner("4 voices", "6 voices", "8 voices", "12 voices", "16 voices");
    voices.setSelection(2);
    body.addView(voices, Ui.wrapM(this, 3));
    Spinner texture = spinner("African", "American", "General");
    body.addView(texture, Ui.wrapM(this, 3));
    Spinner space = spinner("Space: gentle hall", "Space: off", "Space: big cathedral");
    body.addView(space, Ui.wrapM(this, 3));
    TextView status = Ui.tv(this, "", 14, INK, false);
    LinearLayout recover = Ui.column(this);
    Button go = Ui.btn(this, "Make my solo + backup", GOLD, NAVY);
    go.setOnClickListener(v -> {
      if (!lead.present()) { status.setText("Record or upload your line first, then tap this button."); return; }
      try {
        submit("combo", lead, null, new JSONObject()
            .put("cleanup", "strong")
            .put("autotune", new String[] {"auto", "gentle", "off"}[auto.getSelectedItemPosition()])
            .put("preset", new String[] {"warm", "bright", "hall"}[preset.getSelectedItemPosition()])
            .put("voices", new int[] {4, 6, 8, 12, 16}[voices.getSelectedItemPosition()])
            .put("texture", new String[] {"african", "american", "general"}[texture.getSelectedItemPosition()])
            .put("space", new String[] {"gentle", "off", "big"}[space.getSelectedItemPosition()])
            .put("automix", true).put("master", true), status, recover);
      } catch (Exception ignored) {}
    });
    body.addView(go, Ui.wrapM(this, 5));
    body.addView(status, Ui.wrapM(this, 3));
    body.addView(recover);
    backHome();
  }

  private void showFull() {
    // The only screen with a second source: the guide box is optional and submit uploads it after
    // the lead only when present. Cleanup, autotune and preset are set in code; the arrangement
    // spinner chooses the music style.
    beginScreen("Full Song Production",
        "The complete job, made simple: you sing the song, the studio polishes your voice, gathers the choir round it, and builds the music under you: pad, bass and rhythm in your song's own key. Record, then hear the finished song.");
    LeadBox lead = new LeadBox(); lead.kind = "line";
    leadPicker(lead, "Record your song", "Or upload your sung song", null);
    body.addView(Ui.tv(this, "The feel of the production", 15, NAVY, true), Ui.wrapM(this, 5));
    Spinner arr = spinner("Worship: pad and bass, calm and deep", "Praise: pad, bass and light rhythm",
        "Ballad: soft pad and bass", "Afropop: pad, bass and a lively rhythm");
    body.addView(arr, Ui.wrapM(this, 3));
    body.addView(Ui.tv(this, "Your choir inside the song", 15, NAVY, true), Ui.wrapM(this, 5));
    Spinner voices = spinner("4 voices", "6 voices", "8 voices", "12 voices", "16 voices");
    voices.setSelection(2);
    body.addView(voices, Ui.wrapM(this, 3));
    Spinner texture = spinner("African", "American", "General");
    body.addView(texture, Ui.wrapM(this, 3));
    Spinner space = spinner("Space: gentle hall", "Space: off", "Space: big cathedral");
    body.addView(space, Ui.wrapM(this, 3));
    body.addView(Ui.tv(this, "Arrangement guide (if you want it)", 15, NAVY, true), Ui.wrapM(this, 6));
    body.addView(Ui.tv(this,
        "Hum or sing the feel of the song here: its rise and fall, where it should swell and where it should rest. " +
        "The studio reads your guide and shapes the arrangement around it. Leave it empty and the studio follows your song itself.",
        13, INK, false), Ui.wrapM(this, 3));
    // A separate box with kind "guide" names its recordings guide-millis.wav and labels its Hear
    // button "Hear my guide".
    LeadBox guide = new LeadBox(); guide.kind = "guide";
    leadPicker(guide, "Record my guide", "Or upload a guide hum", null);
    TextView status = Ui.tv(this, "", 14, INK, false);
    LinearLayout recover = Ui.column(this);
    Button go = Ui.btn(this, "Produce my full song", GOLD, NAVY);
    go.setOnClickListener(v -> {
      if (!lead.present()) { status.setText("Record or upload your song first, then tap this button."); return; }
      try {
        submit("full", lead, guide, new JSONObject()
            .put("cleanup", "strong").put("autotune", "auto").put("preset", "warm")
            .put("arrangement", new String[] {"worship", "praise", "ballad", "afropop"}[arr.getSelectedItemPosition()])
            .put("voices", new int[] {4, 6, 8, 12, 16}[voices.getSelectedItemPosition()])
            .put("texture", new String[] {"african", "american", "general"}[texture.getSelectedItemPosition()])
            .put("space", new String[] {"gentle", "off", "big"}[space.getSelectedItemPosition()])
            .put("automix", true).put("master", true), status, recover);
      } catch (Exception ignored) {}
    });
    body.addView(go, Ui.wrapM(this, 5));
    body.addView(status, Ui.wrapM(this, 3));
    body.addView(recover);
    backHome();
  }

  private void showMaster() {
    // Mastering takes only a picked song, since pickOnly offers no recording, and sends a main
    // format plus a list of extra exports under mode "master".
    beginScreen("Mastering",
        "Master your song here. Pick the song as it stands, WAV or MP3, any size. The house mastering stage finishes it for distribution: loudness at the broadcast standard, harshness tamed, warmth kept.");
    LeadBox lead = new LeadBox(); lead.kind = "song";
    pickOnly(lead);
    body.addView(Ui.tv(this,
        "Hear it as it stands with the Hear button above: that is your BEFORE. The AFTER, in every version you choose, waits in My Projects when the stage is done.",
        13, INK, false), Ui.wrapM(this, 3));
    body.addView(Ui.tv(this, "Choose your finished versions", 15, NAVY, true), Ui.wrapM(this, 5));
    // WAV and MP3 start ticked; FLAC, M4A and OGG start unticked.
    CheckBox wav = masterCheck("WAV: the distributor standard, 44.1 kHz / 16-bit, full quality", true);
    CheckBox mp3 = masterCheck("MP3: 320 kbps, plays everywhere", true);
    CheckBox flac = masterCheck("FLAC: lossless, smaller than WAV, full quality kept", false);
    CheckBox aac = masterCheck("M4A (AAC 256 kbps): the Apple-friendly version", false);
    CheckBox ogg = masterCheck("OGG (Opus 160 kbps): light file, clean sound", false);
    body.addView(wav, Ui.wrapM(this, 2));
    body.addView(mp3, Ui.wrapM(this, 2));
    body.addView(flac, Ui.wrapM(this, 2));
    body.addView(aac, Ui.wrapM(this, 2));
    body.addView(ogg, Ui.wrapM(this, 2));
    TextView status = Ui.tv(this, "", 14, INK, false);
    LinearLayout recover = Ui.column(this);
    Button go = Ui.btn(this, "Master my song", GOLD, NAVY);
    go.setOnClickListener(v -> {
      if (!lead.present()) { status.setText("Pick the song first, then tap this button."); return; }
      // With nothing ticked the tap stops here, so the "wav" fallback below only arises with WAV
      // and MP3 both off and some extra format on.
      if (!wav.isChecked() && !mp3.isChecked() && !flac.isChecked() && !aac.isChecked() && !ogg.isChecked()) {
        status.setText("Choose at least one finished version above."); return;
      }
      try {
        // WAV and MP3 make the main format; "wav" when neither is checked.
        String fmt = wav.isChecked() ? (mp3.isChecked() ? "wav+mp3" : "wav")
            : (mp3.isChecked() ? "mp3" : "wav");
        // The other checked versions ride as extra exports.
        JSONArray exFormats = new JSONArray();
        // Example: WAV and MP3 off with FLAC and OGG on gives format "wav" and exports
        // ["flac","ogg"]; WAV on, MP3 off, FLAC on gives "wav" and ["flac"].
        if (flac.isChecked()) exFormats.put("flac");
        if (aac.isChecked()) exFormats.put("m4a");
        if (ogg.isChecked()) exFormats.put("ogg");
        // The AAC box sends "m4a", the file extension, not the codec name.
        submit("master", lead, null, new JSONObject().put("format", fmt).put("exports", exFormats).put("master", true), status, recover);
      } catch (Exception ignored) {}
    });
    body.addView(go, Ui.wrapM(this, 5));
    body.addView(status, Ui.wrapM(this, 3));
    body.addView(recover);
    backHome();
  }

  private CheckBox masterCheck(String label, boolean checked) {
    // Builds a loose checkbox; showMaster adds each one to the body in its own order.
    CheckBox c = new CheckBox(this);
    c.setText(label);
    c.setTextSize(14);
    c.setTextColor(INK);
    c.setChecked(checked);
    c.setPadding((int) Ui.dp(this, 4), (int) Ui.dp(this, 6), (int) Ui.dp(this, 4), (int) Ui.dp(this, 6));
    return c;
  }

  // ---------- project labels ----------

  private static String modeLabel(String mode) {
    // The keys match the mode strings the screens pass to submit; any other mode, including an
    // empty one, shows "Studio project".
    if ("solo".equals(mode)) return "Solo";
    if ("bgv".equals(mode)) return "Backup Choir";
    if ("combo".equals(mode)) return "Solo + Backup";
    if ("full".equals(mode)) return "Full Song Production";
    if ("master".equals(mode)) return "Mastering";
    return "Studio project";
  }

  private static String statusWords(String s) {
    // "created" and "received" share one message; an unknown state comes back as the raw string,
    // so an empty status shows an empty line.
    if ("created".equals(s) || "received".equals(s)) return "With the studio: your line is in.";
    if ("queued".equals(s)) return "In the queue: the studio takes it in turn.";
    if ("working".equals(s)) return "In the studio now: being produced and mastered.";
    if ("ready".equals(s)) return "Ready. Your finished audio is below.";
    if ("failed".equals(s)) return "The studio could not finish this one.";
    return s;
  }

  // ---------- projects ----------

  private void showProjects() {
    beginScreen("My Projects",
        "Everything you have sent to the studio lives here, held safely in the house. This page refreshes itself while any song is still being made.");
    // Captured after beginScreen bumped the counter, so this load and its later polls belong to
    // this screen only.
    final int seq = screenSeq;
    LinearLayout list = Ui.column(this);
    body.addView(list);
    list.addView(Ui.tv(this, "Asking the studio...", 13, INK, false), Ui.wrapM(this, 3));
    loadProjects(list, seq);
    // The button is added after the list container, so cards arriving later still sit above it.
    backHome();
  }

  private void loadProjects(LinearLayout list, int seq) {
    // Fetches on a worker thread, then rebuilds the list on the UI thread; if another screen has
    // opened in the meantime the result is dropped and no further poll is scheduled.
    new Thread(() -> {
      JSONObject j = getJson(BASE + "/api/studio/projects?visitor=" + visitor());
      runOnUiThread(() -> {
        if (seq != screenSeq) return; // you moved on; stop refreshing
        // Clearing first replaces the "Asking" line or the previous poll's cards, so refreshes
        // never stack cards twice.
        list.removeAllViews();
        if (j == null || !j.optBoolean("ok")) {
          list.addView(Ui.tv(this,
              "Your projects could not be read just now. Check your connection and open this page again; nothing is lost, the house holds them all.",
              13.5f, INK, false), Ui.wrapM(this, 3));
          return;
        }
        JSONArray arr = j.optJSONArray("projects");
        if (arr == null || arr.length() == 0) {
          list.addView(Ui.tv(this,
              "No projects yet. Choose a section from the studio menu and make your first song: the first one is free.",
              13.5f, INK, false), Ui.wrapM(this, 3));
          return;
        }
        // Any project whose status is neither "ready" nor "failed", including an empty or unknown
        // status, keeps the page polling.
        boolean anyWorking = false;
        // One formatter serves all cards; the UK locale settles month names and am/pm markers.
        SimpleDateFormat when = new SimpleDateFormat("d MMM, h:mm a", Locale.UK);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject p = arr.optJSONObject(i);
          if (p == null) continue;
          String status = p.optString("status", "");
          if (!"ready".equals(status) && !"failed".equals(status)) anyWorking = true;
          LinearLayout card = Ui.column(this);
          GradientDrawable g = new GradientDrawable();
          g.setColor(CARD);
          g.setCornerRadius(Ui.dp(this, 12));
          g.setStroke((int) Ui.dp(this, 1.5f), GOLD);
          card.setBackground(g);
          card.setPadding((int) Ui.dp(this, 13), (int) Ui.dp(this, 10), (int) Ui.dp(this, 13), (int) Ui.dp(this, 10));
          card.addView(Ui.tv(this, modeLabel(p.optString("mode", "")), 15.5f, NAVY, true));
          long ms = p.optLong("created_at", 0);
          // A missing or zero created_at leaves out the time line rather than showing the epoch.
          if (ms > 0) card.addView(Ui.tv(this, when.format(new Date(ms)), 11.5f, INK, false));
          card.addView(Ui.tv(this, statusWords(status), 13, INK, false));
          if (p.optBoolean("has_guide"))
            card.addView(Ui.tv(this, "Arrangement guide attached.", 12, GOLD, false));
          if ("failed".equals(status)) {
            String err = p.optString("message", "");
            if (!err.isEmpty()) card.addView(Ui.tv(this, err, 12.5f, INK, false));
          }
          if ("ready".equals(status)) {
            JSONObject mix = p.optJSONObject("mix");
            String preview = null;
            JSONArray stems0 = p.optJSONArray("stems");
            // Preview choice: the last stem whose url ends in "mix.mp3" wins; without one the mix
            // url is used, and if both are missing or empty no Hear button appears.
            if (stems0 != null) for (int k = 0; k < stems0.length(); k++) {
              JSONObject s = stems0.optJSONObject(k);
              if (s != null && s.optString("url", "").endsWith("mix.mp3")) preview = s.optString("url");
            }
            if (preview == null) preview = mix != null ? mix.optString("url", "") : "";
            if (!preview.isEmpty()) {
              Button hear = Ui.btn(this, "Hear it", GOLD, NAVY);
              final String u = preview;
              hear.setOnClickListener(v -> playUrl(u));
              card.addView(hear, Ui.wrapM(this, 3));
            }
            if (mix != null) {
              String mixUrl = mix.optString("url", "");
              if (!mixUrl.isEmpty()) {
                // The mix is saved under one set file name whatever its url's extension.
                Button dl = Ui.btn(this, "Download the full mix (mastered WAV)", GOLD, NAVY);
                dl.setOnClickListener(v -> download(mixUrl, "larkfield-sound-mix.wav"));
                card.addView(dl, Ui.wrapM(this, 3));
              }
            }
            JSONArray stems = p.optJSONArray("stems");
            if (stems != null) for (int k = 0; k < stems.length(); k++) {
              JSONObject s = stems.optJSONObject(k);
              if (s == null) continue;
              String url = s.optString("url", "");
              // Stems without a url are skipped; a stem without a name is labelled "Stem".
              String name = s.optString("name", "Stem");
              if (url.isEmpty()) continue;
              // The extension is whatever follows the last dot of the last path segment, e.g.
              // ".../lead.flac" gives "flac"; a segment with no dot falls back to "wav".
              String last = url.substring(url.lastIndexOf('/') + 1);
              String ext = last.contains(".") ? last.substring(last.lastIndexOf('.') + 1) : "wav";
              Button dl = Ui.btn(this, "Download: " + name, NAVY, Color.WHITE);
              // Runs of characters other than ASCII letters and digits become one hyphen each:
              // "Lead Vocal (dry)" becomes "Lead-Vocal-dry-", then the prefix and extension are
              // added.
              dl.setOnClickListener(v -> download(url, "larkfield-" + name.replaceAll("[^A-Za-z0-9]+", "-") + "." + ext));
              card.addView(dl, Ui.wrapM(this, 2));
            }
          }
          list.addView(card, Ui.wrapM(this, 4));
        }
        // Every 15 s the whole fetch reruns; the sequence is checked both before the rerun and
        // when its reply arrives, so leaving the screen stops the cycle.
        if (anyWorking) // poll while any project is still being made
          ui.postDelayed(() -> { if (seq == screenSeq) loadProjects(list, seq); }, 15000);
      });
    }).start();
  }

  // ---------- plan & credits ----------

  private void showPlan() {
    // planLine is pointed at this screen's status so onResume's silent check updates the text
    // shown here; the same view also takes payment start, recovery and verify messages, so
    // whichever finishes last is what shows.
    beginScreen("Plan & Credits",
        "One free trial song, on the house. After that, the producer plan unlocks the whole studio for a month at a time, carrying studio credits: every finished song is metered in credits, and the plan renews monthly. Prices come from the house price book, never from this app.");
    TextView status = Ui.tv(this, "Reading your studio plan...", 14, NAVY, true);
    body.addView(status, Ui.wrapM(this, 4));
    planLine = status;
    loadPlan(status);

    Button unlock = Ui.btn(this, "Unlock the producer plan (Paystack)", GOLD, NAVY);
    // Unlock and recovery both report into the plan line instead of separate views.
    unlock.setOnClickListener(v -> startUnlock(status));
    body.addView(unlock, Ui.wrapM(this, 4));
    Button recovery = Ui.btn(this, "I paid but got cut off: recovery", NAVY, Color.WHITE);
    recovery.setOnClickListener(v -> verifyPending(status, true));
    body.addView(recovery, Ui.wrapM(this, 3));

    body.addView(Ui.tv(this,
        "When you pay, the house gives you a service code. Keep it: if anything cuts you off after paying, " +
        "the recovery button above restores you with the house's own record, and the studio unlocks only when the house confirms the payment settled. " +
        "No card detail ever touches this app.", 12.5f, INK, false), Ui.wrapM(this, 4));
    backHome();
  }

  private void loadPlan(TextView status) {
    // First asks for this visitor's plan; only when that reply is missing, not ok, or has no plan
    // object does it fall back to the public price book, and with neither it shows a general line.
    new Thread(() -> {
      JSONObject j = getJson(BASE + "/api/studio/plan?visitor=" + visitor());
      if (j != null && j.optBoolean("ok")) {
        JSONObject plan = j.optJSONObject("plan");
        if (plan != null) {
          // Example: trial_used true, active false, credits 0, price_ngn 25000 and no
          // credit_per_song give "Your free trial song is used. Producer plan: not active. Studio
          // credits: 0. Plan price: NGN 25,000 a month."
          StringBuilder sb = new StringBuilder();
          sb.append(plan.optBoolean("trial_used")
              ? "Your free trial song is used."
              : "Your free trial song is waiting: one full song, free.");
          if (plan.optBoolean("active")) {
            sb.append(" Producer plan: active");
            long until = plan.optLong("active_until", 0);
            // A missing or zero active_until still reports the plan as active, just without an end
            // date.
            if (until > 0) sb.append(" until ").append(new SimpleDateFormat("d MMM yyyy", Locale.UK)
                .format(new Date(until))).append(".");
            else sb.append(".");
          } else sb.append(" Producer plan: not active.");
          sb.append(" Studio credits: ").append(plan.optLong("credits", 0)).append(".");
          // Price and per-song cost appear only when the server sends a positive value; "%,d" with
          // the UK locale groups thousands with commas.
          long ngn = plan.optLong("price_ngn", 0);
          if (ngn > 0) sb.append(" Plan price: NGN ").append(String.format(Locale.UK, "%,d", ngn)).append(" a month.");
          long cps = plan.optLong("credit_per_song", 0);
          if (cps > 0) sb.append(" One finished song costs ").append(cps).append(" credits.");
          final String line = sb.toString();
          runOnUiThread(() -> status.setText(line));
          return;
        }
      }
      // Fall back to the price book for the plan line.
      JSONObject rates = getJson(PRICE_BOOK);
      // The general line stays when the price book is unreachable or lists no positive
      // producer_plan price.
      String line = "One free trial of one song. After that, the producer plan unlocks the studio, metered by studio credits.";
      if (rates != null) {
        JSONObject pb = rates.optJSONObject("priceBook");
        JSONObject pp = pb != null ? pb.optJSONObject("producer_plan") : null;
        if (pp != null && pp.optLong("ngn", 0) > 0) {
          line = "One free trial of one song. After that: NGN " + String.format(Locale.UK, "%,d", pp.optLong("ngn"))
              + " a month, the producer plan, carrying a monthly studio-credit allowance.";
          // The credits sentence is added only when the price book gives a positive monthly
          // allowance.
          if (pp.optLong("credits", 0) > 0)
            line += " This plan carries " + pp.optLong("credits") + " credits a month.";
        }
      }
      final String fine = line;
      runOnUiThread(() -> status.setText(fine));
    }).start();
  }

  // ---------- Paystack: unlock the producer plan ----------

  private void startUnlock(TextView status) {
    // Asks the server to open a producer-plan payment, keeps its reference so a later check can
    // confirm it, then opens the returned payment page in the browser.
    status.setText("Starting your payment with the house...");
    new Thread(() -> {
      JSONObject j = null;
      try {
        j = postJson(BASE + "/api/payments/init-public",
            new JSONObject().put("visitor", visitor()).put("purpose", "producer_plan")
            .put("source", "studio-app"));
      } catch (Exception ignored) {}
      if (j == null || !j.optBoolean("ok")) {
        final String msg = j == null ? "The payment door could not be reached just now. Check your connection and try again." : j.optString("message", "The payment door could not start just now.");
        runOnUiThread(() -> status.setText(msg));
        return;
      }
      // Each field reads its first name and falls back to the second: "authorization_url" then
      // "url", "reference" then "ref".
      final String url = j.optString("authorization_url", j.optString("url", ""));
      final String ref = j.optString("reference", j.optString("ref", ""));
      final String code = j.optString("service_code", "");
      // The reference is stored before the browser opens, so onResume or the recovery button can
      // check it even after this screen is gone; a reply without a reference stores nothing, and
      // recovery then reports no waiting payment.
      if (!ref.isEmpty()) prefs.edit().putString("pending_ref", ref).putString("pending_code", code).apply();
      runOnUiThread(() -> {
        if (!code.isEmpty())
          status.setText("Your service code is " + code + ". Keep it: if anything cuts you off after paying, recovery restores you with it.");
        // With no page url the status is overwritten, replacing the service-code message.
        if (!url.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        else status.setText("The payment page did not come back. Try again in a moment.");
      });
    }).start();
  }

  private void verifyPending(TextView status, boolean showResult) {
    // showResult false is the silent mode used by onResume: a settled payment is still applied and
    // reported, but unsettled or failed checks change nothing on screen.
    final String ref = prefs.getString("pending_ref", "");
    if (ref.isEmpty()) {
      if (showResult) status.setText("No payment is waiting on this phone. If you paid on another phone, give the Larkfield support desk your service code and they will restore you.");
      return;
    }
    new Thread(() -> {
      JSONObject j = getJson(BASE + "/api/payments/verify-public/" + ref);
      // Settled means an ok reply with state "settled" or with "paid" true; a failed fetch counts
      // as unsettled and keeps the reference for another try.
      boolean settled = j != null && j.optBoolean("ok") && ("settled".equals(j.optString("state")) || j.optBoolean("paid"));
      runOnUiThread(() -> {
        if (settled) {
          // Only the reference is removed, which stops onResume from checking again; the service
          // code stays in prefs.
          prefs.edit().remove("pending_ref").apply();
          status.setText("Payment confirmed by the house. The studio is unlocked. Welcome, producer.");
          // Reloads the plan into the same line, so the confirmation gives way to the new plan
          // text once it arrives.
          loadPlan(status);
        } else if (showResult) {
          String msg = j != null && !j.optString("message", "").isEmpty() ? j.optString("message")
              : "That payment has not settled yet. If the money left your account, wait a few minutes and try recovery again; your service code keeps you safe.";
          status.setText(msg);
        }
      });
    }).start();
  }

  // ---------- paid doors ----------

  private void showPaidDoor(String doorKey, String title, String blurb) {
    // doorKey picks both the hint text and the price-book entry; the typed words stay on this
    // screen, and the desks button opens the house's desk page in the browser.
    beginScreen(title, blurb);
    TextView status = Ui.tv(this, "Reading the house price book...", 15, NAVY, true);
    body.addView(status, Ui.wrapM(this, 4));

    EditText words = new EditText(this);
    words.setHint("advert_jingle".equals(doorKey)
        ? "Tell the studio about your business or product: its name, what it does, and the feel you want."
        : "Type or paste the words you want voiced.");
    words.setTextSize(14);
    words.setMinLines(4);
    words.setGravity(Gravity.TOP);
    body.addView(words, Ui.wrapM(this, 3));

    body.addView(Ui.tv(this,
        "Keep your words here while you read the price; then carry them to the Larkfield desks to place the order, " +
        "and the house studio makes it for you.", 12.5f, INK, false), Ui.wrapM(this, 3));

    Button desks = Ui.btn(this, "Open the Larkfield desks", GOLD, NAVY);
    desks.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/desk"))));
    body.addView(desks, Ui.wrapM(this, 4));

    new Thread(() -> {
      JSONObject rates = getJson(PRICE_BOOK);
      // Shown when the price book cannot be read or has no positive "ngn" for this door.
      String line = "This door's price is not open yet. The house is setting it; check back shortly.";
      if (rates != null) {
        JSONObject pb = rates.optJSONObject("priceBook");
        JSONObject d = pb != null ? pb.optJSONObject(doorKey) : null;
        if (d != null && d.optLong("ngn", 0) > 0)
          line = "Price: NGN " + String.format(Locale.UK, "%,d", d.optLong("ngn"))
              + ", from the house price book. Order through the Larkfield desks below and mention " + title + ".";
      }
      final String fin = line;
      runOnUiThread(() -> status.setText(fin));
    }).start();
    backHome();
  }

  // ---------- downloads ----------

  private void download(String url, String filename) {
    // DownloadManager carries out the transfer outside the app, notifies when it completes and
    // saves into the public Music directory under the given name; relative urls get BASE in front,
    // as in playUrl.
    if (url == null || url.isEmpty()) { toast("That file is not ready yet."); return; }
    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request req = new DownloadManager.Request(
        Uri.parse(url.startsWith("http") ? url : (BASE + url)));
    req.setTitle(filename);
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, filename);
    dm.enqueue(req);
    toast("Downloading " + filename);
  }

  // ---------- plumbing ----------

  @Override
  protected void onResume() {
    // On first launch onResume runs during the splash, while body and planLine are still null, so
    // no payment check happens until the shell is built.
    super.onResume();
    // Coming back with a pending payment reference: check it quietly, keeping the current screen
    // and what it holds.
    if (!prefs.getString("pending_ref", "").isEmpty() && planLine != null && body != null) {
      // planLine is the plan line last shown, on home or Plan & Credits; passing false keeps an
      // unsettled result from overwriting it.
      verifyPending(planLine, false);
    }
  }

  @Override
  protected void onDestroy() {
    // The player is released before the activity goes away.
    stopPlayer();
    super.onDestroy();
  }

  /**
   * Every message uses the long toast duration.
   */
  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
