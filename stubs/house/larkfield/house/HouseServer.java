// Stand-in for the Larkfield house studio server, which can't be had here: only the routes that
// MainActivity calls, served on this machine for the tests and the start. The production itself
// (cleanup, tuning, choir, arrangement, mastering) is not rebuilt: each list read moves a queued
// project one step, and a ready project's files are the audio as it was sent. The payment is a
// billing stand-in: it answers unpaid until a test's own call to settle().
package larkfield.house;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves JSON over HTTP on a loopback port chosen by the system, with one instance per class
 * loader through shared(), which also sets larkfield.base to its address. Each request runs
 * route() while holding the instance lock, which settle() also takes; one seq counter numbers both
 * projects and payment references. A project is created, given a lead, and then generated.
 * Generation spends the free trial first and after that credit_per_song from the plan. List reads
 * then move the project toward ready, and only then will /files/ serve its bytes. Refused carries
 * the status and error code that handle() turns into an ok:false body.
 */
public final class HouseServer {

  private static final long MONTH = 30L * 24 * 60 * 60 * 1000;
  private static final List<String> MODES = Arrays.asList("solo", "bgv", "combo", "full", "master");

  /** What the house received for one project. */
  public static final class Project {
    public final String id, visitor, mode, source;
    final long createdAt = System.currentTimeMillis();
    public String status = "created", message = "", leadType, guideType;
    public byte[] lead, guide;
    public JSONObject options;

    Project(String id, String visitor, String mode, String source) {
      this.id = id; this.visitor = visitor; this.mode = mode; this.source = source;
    }
  }

  private static final class Plan {
    boolean trialUsed;
    long activeUntil, credits;
  }

  private static final class Payment {
    final String visitor;
    boolean settled;
    Payment(String visitor) { this.visitor = visitor; }
  }

  private static final class Refused extends Exception {
    final int code;
    final String error;
    Refused(int code, String error, String message) { super(message); this.code = code; this.error = error; }
  }

  /** The price book, read from price-book.json beside this file. */
  public final JSONObject priceBook;
  public final Map<String, Project> projects = new LinkedHashMap<>();
  private final Map<String, Plan> plans = new HashMap<>();
  private final Map<String, Payment> payments = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final String base;
  private int seq;

  private static HouseServer shared;

  /** One house per class loader, started on 127.0.0.1 with larkfield.base pointed at it. */
  public static synchronized HouseServer shared() throws Exception {
    if (shared == null) {
      shared = new HouseServer();
      System.setProperty("larkfield.base", shared.base);
    }
    return shared;
  }

  private HouseServer() throws Exception {
    priceBook = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/house/price-book.json")),
        StandardCharsets.UTF_8));
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.start();
    base = "http://127.0.0.1:" + http.getAddress().getPort();
  }

  // ---------- dispatch ----------

  private void handle(HttpExchange x) throws IOException {
    int code = 200;
    JSONObject out;
    try {
      synchronized (this) { out = route(x); }
      if (out == null) return; // a file went out as it is
    } catch (Refused r) {
      code = r.code;
      out = refusal(r.error, r.getMessage());
    } catch (Exception e) {
      code = 400;
      out = refusal("bad_request", "The house could not read that request.");
    }
    send(x, code, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject route(HttpExchange x) throws Exception {
    String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
    String[] part = path.split("/");
    boolean get = "GET".equals(method), post = "POST".equals(method);
    if (get && path.equals("/api/rates")) return new JSONObject().put("priceBook", priceBook);
    if (get && path.equals("/api/studio/plan")) return ok().put("plan", planJson(plan(query(x, "visitor"))));
    if (get && path.equals("/api/studio/projects")) return list(query(x, "visitor"));
    if (post && path.equals("/api/studio/projects")) return create(body(x));
    if (post && part.length == 6 && path.startsWith("/api/studio/projects/")) {
      Project p = project(part[4]);
      if (part[5].equals("lead") || part[5].equals("guide")) return receive(x, p, part[5]);
      if (part[5].equals("generate")) return generate(p, body(x));
    }
    if (get && part.length == 4 && path.startsWith("/files/")) {
      Project p = project(part[2]);
      if ("ready".equals(p.status)) {
        boolean guide = part[3].startsWith("guide");
        send(x, 200, guide ? p.guideType : p.leadType, guide ? p.guide : p.lead);
        return null;
      }
    }
    if (post && path.equals("/api/payments/init-public")) return startPayment(body(x));
    if (get && part.length == 5 && path.startsWith("/api/payments/verify-public/")) return verify(part[4]);
    throw new Refused(404, "not_found", "The house has no such door.");
  }

  // ---------- plan ----------

  /** Visitor ids are the app's random hex; anything else is refused. */
  private Plan plan(String visitor) throws Refused {
    if (visitor == null || !visitor.matches("[0-9a-f]+"))
      throw new Refused(400, "bad_visitor", "The house did not recognise this phone's visitor id.");
    return plans.computeIfAbsent(visitor, v -> new Plan());
  }

  private long perSong() {
    JSONObject pp = priceBook.optJSONObject("producer_plan");
    return pp == null ? 0 : pp.optLong("credit_per_song");
  }

  private JSONObject planJson(Plan pl) throws Exception {
    JSONObject pp = priceBook.optJSONObject("producer_plan");
    return new JSONObject().put("trial_used", pl.trialUsed)
        .put("active", pl.activeUntil > System.currentTimeMillis()).put("active_until", pl.activeUntil)
        .put("credits", pl.credits).put("price_ngn", pp == null ? 0 : pp.optLong("ngn"))
        .put("credit_per_song", perSong());
  }

  /** The trial check: the free song first, then an active plan carrying one song's credits. */
  private void mayProduce(Plan pl) throws Refused {
    if (!pl.trialUsed) return;
    if (pl.activeUntil <= System.currentTimeMillis())
      throw new Refused(402, "plan_needed", "Your free trial song is used. Unlock the producer plan to make more songs.");
    if (pl.credits < perSong())
      throw new Refused(402, "credits_finished", "Your studio credits are finished for this month. They return when the plan renews.");
  }

  // ---------- projects ----------

  private Project project(String id) throws Refused {
    Project p = projects.get(id);
    if (p == null) throw new Refused(404, "no_project", "The house has no such project.");
    return p;
  }

  private JSONObject create(JSONObject in) throws Exception {
    String visitor = in.optString("visitor"), mode = in.optString("mode");
    Plan pl = plan(visitor);
    if (!MODES.contains(mode)) throw new Refused(400, "unknown_mode", "The studio has no production called '" + mode + "'.");
    mayProduce(pl);
    Project p = new Project("p" + (++seq), visitor, mode, in.optString("source"));
    projects.put(p.id, p);
    return ok().put("project", new JSONObject().put("id", p.id));
  }

  private JSONObject receive(HttpExchange x, Project p, String kind) throws Exception {
    if (!p.visitor.equals(x.getRequestHeaders().getFirst("X-SG-Visitor")))
      throw new Refused(403, "not_yours", "That project belongs to another visitor.");
    byte[] audio = x.getRequestBody().readAllBytes();
    if (audio.length == 0) throw new Refused(400, "empty_audio", "The house received no audio. Record or pick it again.");
    String type = x.getRequestHeaders().getFirst("Content-Type");
    if (kind.equals("lead")) { p.lead = audio; p.leadType = type; p.status = "received"; }
    else { p.guide = audio; p.guideType = type; }
    return ok();
  }

  private JSONObject generate(Project p, JSONObject in) throws Exception {
    if (!p.visitor.equals(in.optString("visitor")))
      throw new Refused(403, "not_yours", "That project belongs to another visitor.");
    if (p.lead == null) throw new Refused(409, "no_lead", "Send the line before asking the studio to produce it.");
    Plan pl = plan(p.visitor);
    mayProduce(pl);
    if (!pl.trialUsed) pl.trialUsed = true;
    else pl.credits -= perSong();
    p.options = in;
    p.status = "queued";
    return ok();
  }

  private JSONObject list(String visitor) throws Exception {
    plan(visitor);
    List<Project> mine = new ArrayList<>();
    for (Project p : projects.values()) if (p.visitor.equals(visitor)) mine.add(p);
    Collections.reverse(mine);
    JSONArray out = new JSONArray();
    for (Project p : mine) {
      step(p);
      out.put(projectJson(p));
    }
    return ok().put("projects", out);
  }

  /** queued, working, then ready; a WAV lead with no samples ends failed. */
  private static void step(Project p) {
    if ("queued".equals(p.status)) p.status = "working";
    else if ("working".equals(p.status)) {
      boolean silent = p.lead.length <= 44 && new String(p.lead, 0, Math.min(4, p.lead.length),
          StandardCharsets.US_ASCII).equals("RIFF");
      p.status = silent ? "failed" : "ready";
      if (silent) p.message = "Your line reached the house silent: no sound was recorded. Record it again and send it once more.";
    }
  }

  private static JSONObject projectJson(Project p) throws Exception {
    JSONObject j = new JSONObject().put("id", p.id).put("mode", p.mode).put("status", p.status)
        .put("created_at", p.createdAt).put("has_guide", p.guide != null).put("message", p.message);
    if (!"ready".equals(p.status)) return j;
    String files = "/files/" + p.id + "/";
    JSONArray stems = new JSONArray();
    if ("master".equals(p.mode)) {
      if (p.options.optString("format").contains("mp3")) stems.put(stem("Mastered MP3", files + "mix.mp3"));
      JSONArray ex = p.options.optJSONArray("exports");
      for (int i = 0; ex != null && i < ex.length(); i++)
        stems.put(stem("Mastered " + ex.optString(i).toUpperCase(), files + "mix." + ex.optString(i)));
    } else {
      stems.put(stem("Lead vocal", files + "lead.wav"));
      if (p.guide != null) stems.put(stem("Arrangement guide", files + "guide.wav"));
    }
    return j.put("mix", new JSONObject().put("url", files + "mix.wav")).put("stems", stems);
  }

  private static JSONObject stem(String name, String url) throws Exception {
    return new JSONObject().put("name", name).put("url", url);
  }

  // ---------- payments ----------

  private JSONObject startPayment(JSONObject in) throws Exception {
    String visitor = in.optString("visitor");
    plan(visitor);
    if (!"producer_plan".equals(in.optString("purpose")))
      throw new Refused(400, "unknown_purpose", "The house takes payment for the producer plan only.");
    String ref = "LSP-" + (++seq) + "-" + Long.toHexString(random.nextLong() & 0xffffffL);
    String code = String.format("%06d", random.nextInt(1000000));
    payments.put(ref, new Payment(visitor));
    return ok().put("authorization_url", base + "/pay/" + ref).put("reference", ref).put("service_code", code);
  }

  private JSONObject verify(String ref) throws Exception {
    Payment p = payments.get(ref);
    if (p == null) throw new Refused(404, "unknown_reference", "The house has no payment under that reference.");
    return ok().put("state", p.settled ? "settled" : "pending").put("message", p.settled
        ? "The payment settled." : "The house has not seen this payment settle yet. If the money left your account, wait a few minutes and try recovery again.");
  }

  /** A test's own call: the payment settles and the visitor's producer plan runs for a month. */
  public synchronized void settle(String ref) {
    Payment p = payments.get(ref);
    p.settled = true;
    Plan pl = plans.get(p.visitor);
    pl.activeUntil = Math.max(pl.activeUntil, System.currentTimeMillis()) + MONTH;
    pl.credits += priceBook.optJSONObject("producer_plan").optLong("credits");
  }

  // ---------- plumbing ----------

  private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

  private static JSONObject refusal(String error, String message) {
    Map<String, Object> m = new HashMap<>();
    m.put("ok", false); m.put("error", error); m.put("message", message);
    return new JSONObject(m);
  }

  private static String query(HttpExchange x, String key) throws Exception {
    String q = x.getRequestURI().getRawQuery();
    if (q != null) for (String kv : q.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0 && kv.substring(0, eq).equals(key)) return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
    }
    return null;
  }

  private static JSONObject body(HttpExchange x) throws Exception {
    return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int code, String type, byte[] bytes) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, bytes.length);
    try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
  }
}
