/*
 * Launches ShellActivity through the package's launcher intent, fetches the Bridge that onCreate
 * registered as "bttv", and calls its methods directly as the page would. Replies are read back
 * from the last JavaScript the WebView evaluated: page polls the main looper until a wanted call
 * appears, and reply and assertReply parse the arguments of __bttvCb. saveAs and
 * listenWithPermission play the system save screen and the permission dialog. Two shadow classes
 * make the offscreen print page load at once and record the print job. The discover test runs the
 * BttvPeer program as a separate process.
 */
package de.welbeno.tv.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Launches ShellActivity as Android does and calls the Bridge as the page would. */
@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {

  /**
   * Set afresh by launch before each test.
   */
  private ActivityController<ShellActivity> controller;
  private ShellActivity act;
  private Bridge bridge;

  /**
   * setup() runs the activity through create, start and resume, so onCreate has already built the
   * WebView and added the Bridge before the shadow is asked for it.
   */
  @Before public void launch() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // If the manifest has no launcher for this package, this is null and the next line fails the
    // test with an exception.
    Intent launcher = pm.getLaunchIntentForPackage("de.welbeno.tv.patron");
    assertEquals(ShellActivity.class.getName(), launcher.getComponent().getClassName());
    controller = Robolectric.buildActivity(ShellActivity.class, launcher).setup();
    act = controller.get();
    bridge = (Bridge) shadowOf(act.web).getJavascriptInterface("bttv");
  }

  /** The last JavaScript the page got that contains part, once the Bridge's threads have run. */
  private String page(String part) throws InterruptedException {
    // Up to 500 rounds with a 20 ms sleep, about ten seconds, because Bridge replies can come from
    // other threads and reach the page through tasks posted to the main looper, which idle() runs.
    for (int n = 0; n < 500; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Only the last evaluated script is kept, so each reply must be awaited before the next call
      // can overwrite it.
      String js = shadowOf(act.web).getLastEvaluatedJavascript();
      if (js != null && js.contains(part)) return js;
      Thread.sleep(20);
    }
    // fail always throws, so the return below only satisfies the compiler.
    fail("the page got no " + part + ", last: " + shadowOf(act.web).getLastEvaluatedJavascript());
    return null;
  }

  /** The arguments [id, ok, data] of the page's __bttvCb call for id. */
  private JSONArray reply(String id) throws Exception {
    // Matching the quoted id and the comma keeps one id from matching a longer one, such as "e1"
    // inside "e10".
    String js = page("__bttvCb(" + Bridge.quote(id) + ",");
    // Skips the 9 characters of "__bttvCb(" and drops the closing parenthesis, then wraps the rest
    // in brackets: __bttvCb("i",true,"ok") becomes ["i",true,"ok"].
    return new JSONArray("[" + js.substring(js.lastIndexOf("__bttvCb(") + 9, js.length() - 1) + "]");
  }

  /**
   * getString also turns non-string data into text, so data is compared as text.
   */
  private void assertReply(String id, boolean ok, String data) throws Exception {
    JSONArray r = reply(id);
    assertEquals(ok, r.getBoolean(1));
    assertEquals(data, r.getString(2));
  }

  // ---- start, info, keepAwake, store, discover, destroy ----------------------------------------

  @Test public void startLoadsThePageAndRegistersTheBridge() throws Exception {
    String url = shadowOf(act.web).getLastLoadedUrl();
    assertEquals("file:///android_asset/patron/index.html", url);
    assertTrue(act.web.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge);
    // The start page must define window.__bttvCb, the function every reply calls.
    try (InputStream in = act.getAssets().open(Config.START)) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("window.__bttvCb"));
    }
    System.out.println("loaded " + url + ", Bridge registered as bttv");
  }

  @Test public void info() throws Exception {
    bridge.info("i", null);
    // The data is JSON text inside a string, so it is parsed a second time.
    JSONObject o = new JSONObject(reply("i").getString(2));
    assertEquals("android", o.getString("platform"));
    assertEquals("patron", o.getString("app"));
    assertEquals("1.1.0", o.getString("version"));
    assertEquals(Locale.getDefault().getLanguage(), o.getString("lang"));
    assertFalse(o.getString("model").isEmpty());
  }

  @Test public void keepAwakeFromThePageThread() throws Exception {
    for (boolean on : new boolean[]{true, false}) {
      // Runs keepAwake off the main thread, as page calls arrive. The flag change is posted to the
      // UI thread and only runs when assertReply idles the main looper, so the flags are read
      // after the reply.
      Thread t = new Thread(() -> bridge.keepAwake("k", "{\"on\":" + on + "}"));
      t.start();
      t.join();
      assertReply("k", true, "ok");
      int flags = act.getWindow().getAttributes().flags;
      assertEquals(on, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
  }

  @Test public void storeSetThenGet() throws Exception {
    bridge.storeSet("sepet.1", "{\"adet\":2}");
    bridge.storeGet("g", "sepet.1");
    // Store reads reply through __bttvStoreCb, and the stored JSON comes back as an escaped string
    // literal.
    assertTrue(page("__bttvStoreCb(\"g\",").endsWith("(\"g\",\"{\\\"adet\\\":2}\")"));
  }

  @Test public void storeEmptyContentDeletesAndMissingKeyReadsNull() throws Exception {
    bridge.storeSet("k", "x");
    bridge.storeSet("k", "");
    // Shows that a key is kept as kasa/<key>.json under the files folder and that empty content
    // removes it.
    assertFalse(new File(act.getFilesDir(), "kasa/k.json").exists());
    bridge.storeGet("m", "k");
    // A missing key answers with a bare null, not a string.
    assertTrue(page("__bttvStoreCb(\"m\",").endsWith("(\"m\",null)"));
  }

  /** Broadcasts: runs only in the README's network namespace, where v0 holds 10.99.0.1/24. */
  @Test public void discoverFindsThePeer() throws Exception {
    // Refuses to run when any interface other than lo, v0 or v1 is up, so the probe broadcast
    // cannot leave the test namespace.
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      if (ni.isUp() && !Arrays.asList("lo", "v0", "v1").contains(ni.getName()))
        fail("discover must not broadcast on this machine's network (" + ni.getName()
            + " is up): run the tests with the README's test command");
    // Uses the same JDK's java to run the peer's source directly; merged stderr means a startup
    // error shows up as the first line and fails the check below.
    Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/BttvPeer.java", "tv-7").redirectErrorStream(true).start();
    try {
      // Waits for "ready" so the peer is listening before the probe goes out.
      assertEquals("ready", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
      bridge.discover("d", "{\"ms\":1000}");
      JSONArray found = new JSONArray(reply("d").getString(2));
      assertEquals(1, found.length());
      assertEquals("tv-7", found.getJSONObject(0).getString("id"));
      // The ip comes from the sender of the answer, since the peer's answer carries only its id.
      assertEquals("10.99.0.1", found.getJSONObject(0).getString("ip"));
    } finally {
      // The peer loops forever, so it must be killed even when an assertion fails.
      peer.destroy();
    }
  }

  @Test public void destroyReleasesTheSpeechEngines() throws Exception {
    // speak creates the speech engine and listenWithPermission creates the recognizer; destroy
    // then runs onDestroy, which calls bridge.destroy.
    bridge.speak("s", "{}");
    listenWithPermission("l");
    shadowOf(Looper.getMainLooper()).idle();
    controller.destroy();
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
  }

  // ---- saveFile, shareFile, ShareProvider, print -----------------------------------------------

  /** Plays the save screen: the chosen file is out, or null when cancelled. */
  private void saveAs(File out) {
    // Runs the posted task that opens the save screen.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
    // 12 is the request code onActivityResult sends to bridge.onSaveResult.
    assertEquals(12, r.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
    // A cancel passes no data, so onActivityResult hands null to the Bridge.
    shadowOf(act).receiveResult(r.intent, out == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        out == null ? null : new Intent().setData(Uri.fromFile(out)));
  }

  @Test public void saveFileWritesB64AndText() throws Exception {
    File out = new File(act.getCacheDir(), "kayit.csv");
    // 250 is stored as a negative byte, which checks that values above 127 survive the base64
    // round trip.
    byte[] bytes = {1, 2, (byte) 250};
    String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
    bridge.saveFile("b", "{\"name\":\"kayit.csv\",\"mime\":\"text/csv\",\"b64\":\"" + b64 + "\"}");
    saveAs(out);
    assertReply("b", true, "ok");
    assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    // With no name or mime given, the text is written as UTF-8 into the same file, replacing the
    // bytes.
    bridge.saveFile("t", "{\"text\":\"sipariş\"}");
    saveAs(out);
    assertReply("t", true, "ok");
    assertEquals("sipariş", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
  }

  @Test public void saveFileCancelledOrInvalidBase64() throws Exception {
    bridge.saveFile("c", "{\"text\":\"x\"}");
    saveAs(null);
    assertReply("c", false, "İptal edildi");
    // A single base64 character cannot decode, so the error reply comes without a save screen, as
    // the null check below confirms.
    bridge.saveFile("v", "{\"b64\":\"A\"}");
    assertFalse(reply("v").getBoolean(1));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(act).getNextStartedActivityForResult());
  }

  @Test public void shareFileServesTheFileThroughShareProvider() throws Exception {
    // The slash and colon in the name become underscores, as the URI and cursor checks show.
    bridge.shareFile("p", "{\"name\":\"a/b:c.csv\",\"mime\":\"text/csv\",\"text\":\"x;1\"}");
    assertReply("p", true, "ok");
    Intent chooser = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The read grant lets the receiving app open the content URI.
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://de.welbeno.tv.patron.paylas/a_b_c.csv", uri.toString());
    try (InputStream in = act.getContentResolver().openInputStream(uri)) {
      assertEquals("x;1", new String(in.readAllBytes(), "UTF-8"));
    }
    assertEquals("text/csv", act.getContentResolver().getType(uri));
    try (Cursor c = act.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("a_b_c.csv", c.getString(0));
      // Column 0 is the name and column 1 the size: "x;1" is 3 bytes.
      assertEquals(3, c.getLong(1));
    }
  }

  @Test public void shareProviderRefusesWritesAndOtherFolders() throws Exception {
    // Waiting for the reply makes sure a.json exists before the provider is probed.
    bridge.shareFile("p", "{\"name\":\"a.json\",\"text\":\"{}\"}");
    reply("p");
    // Puts a file in kasa for the path-escape attempt below to aim at.
    bridge.storeSet("k", "gizli");
    ContentResolver cr = act.getContentResolver();
    String base = "content://de.welbeno.tv.patron.paylas/";
    // Opening for writing must fail with FileNotFoundException.
    try { cr.openFileDescriptor(Uri.parse(base + "a.json"), "w"); fail("w"); }
    catch (FileNotFoundException expected) { }
    // An encoded ../ path must not reach files outside the shared folder.
    try { cr.openInputStream(Uri.parse(base + Uri.encode("../../files/kasa/k.json"))); fail(".."); }
    catch (FileNotFoundException expected) { }
    assertNull(cr.query(Uri.parse(base + "yok.csv"), null, null, null, null));
    // The type follows the extension regardless of case; an unknown extension gives
    // application/octet-stream.
    assertEquals("application/json", cr.getType(Uri.parse(base + "a.JSON")));
    assertEquals("application/octet-stream", cr.getType(Uri.parse(base + "a.txt")));
  }

  /** Finishes every loadDataWithBaseURL at once, as the offscreen page would. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    /**
     * Static because the test cannot reach the shadow instance; holds the last HTML loaded.
     */
    static String html;
    @Implementation @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String hist) {
      html = data;
      // Reports the load as finished before passing it on, so the Bridge goes on to print without
      // waiting for a real page.
      performSuccessfulPageLoadClientCallbacks();
      super.loadDataWithBaseURL(base, data, mime, enc, hist);
    }
  }

  /** The print service: records the job. */
  @Implements(PrintManager.class)
  public static class Printer {
    /**
     * Static records of the last job; returning a null PrintJob is enough for this test.
     */
    static String title;
    static PrintAttributes attributes;
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
      title = name;
      attributes = attrs;
      return null;
    }
  }

  /**
   * Written out in full because the app has its own Config class.
   */
  @Test @org.robolectric.annotation.Config(shadows = {LoadingWebView.class, Printer.class})
  public void printLoadsThePageOffscreenThenPrintsA4() throws Exception {
    bridge.print("y", "{\"title\":\"Fiş\",\"html\":\"<p>1 çay</p>\"}");
    assertReply("y", true, "ok");
    assertEquals("<p>1 çay</p>", LoadingWebView.html);
    assertEquals("Fiş", Printer.title);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, Printer.attributes.getMediaSize());
  }

  // ---- speak, stopSpeak --------------------------------------------------------------------------

  @Test public void speakChoosesAFemaleVoiceThenStops() throws Exception {
    Locale tr = Locale.forLanguageTag("tr-TR");
    ShadowTextToSpeech.addLanguageAvailability(tr);
    // Both voices have equal quality and latency, so only their names set them apart.
    Voice male = new Voice("tr-tr-x-male", tr, 400, 300, false, null);
    Voice female = new Voice("tr-tr-x-smtf", tr, 400, 300, false, null);
    ShadowTextToSpeech.addVoice(male);
    ShadowTextToSpeech.addVoice(female);
    bridge.speak("s", "{\"text\":\"Hoş geldiniz\"}");
    shadowOf(Looper.getMainLooper()).idle();
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // The engine's init is delivered by hand, and the speak reply is awaited only after it.
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertReply("s", true, "ok");
    assertEquals("Hoş geldiniz", tts.getLastSpokenText());
    assertEquals(female, tts.getCurrentVoice());
    bridge.stopSpeak("x", null);
    assertReply("x", true, "ok");
    assertTrue(tts.isStopped());
  }

  @Test public void speakBeforeTheEngineIsReadyOrWithoutOne() throws Exception {
    bridge.speak("a", "{}");
    // The first call's engine is still starting, so a second speak is refused at once.
    bridge.speak("b", "{}");
    assertReply("b", false, "Sesli okuma hazır değil");
    // A failed init answers the speak that was waiting for it.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
    assertReply("a", false, "Sesli okuma yok");
  }

  // ---- listen, stopListen ------------------------------------------------------------------------

  /** listen as the page calls it, with the permission asked for and granted, and a recognizer. */
  private ShadowSpeechRecognizer listenWithPermission(String id) {
    // Registers a recognition service so the Bridge finds a recognizer; the names are arbitrary.
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "tanima";
    ri.serviceInfo.name = "tanima.Servis";
    shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    bridge.listen(id, "{\"lang\":\"de-DE\"}");
    shadowOf(Looper.getMainLooper()).idle();
    // The permission is asked for only while not granted; once granted, later calls in the same
    // test skip this block.
    if (!act.hasMic()) {
      ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
      assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
      shadowOf(act).grantPermissions(Manifest.permission.RECORD_AUDIO);
      // Granting in the shadow delivers no callback, so the activity's result method is called
      // directly.
      act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
          new int[]{PackageManager.PERMISSION_GRANTED});
    }
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test public void listenAsksForTheMicThenRecognizes() throws Exception {
    ShadowSpeechRecognizer rec = listenWithPermission("l");
    // The requested language reaches the recognizer as its language extra.
    assertEquals("de-DE", rec.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    rec.triggerOnReadyForSpeech(new Bundle());
    // Recognizer state goes to the page through __bttvEvent, not through a reply.
    page("__bttvEvent('listening', true)");
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("zwei tee", "zwei see")));
    rec.triggerOnResults(results);
    JSONObject o = new JSONObject(reply("l").getString(2));
    // The first result is the text, and all results are kept as alternatives.
    assertEquals("zwei tee", o.getString("text"));
    assertEquals(2, o.getJSONArray("alternatives").length());
    bridge.stopListen("x", null);
    assertReply("x", true, "ok");
  }

  @Test public void listenRefusedOrWithoutRecognizer() throws Exception {
    // No recognition service is registered in this test.
    bridge.listen("r", null);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
    act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[]{PackageManager.PERMISSION_DENIED});
    assertReply("r", false, "Mikrofon izni verilmedi.");
    shadowOf(act).grantPermissions(Manifest.permission.RECORD_AUDIO);
    bridge.listen("n", null);
    // With the permission granted, the missing service is the next reason to refuse.
    assertReply("n", false, "Bu telefonda konuşma tanıma servisi yok. Yazarak komut verebilirsiniz.");
  }

  @Test public void listenErrorMessagesPerCode() throws Exception {
    // 99 is no known error code, so its message carries the number.
    int[] codes = {SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, 99};
    String[] messages = {"Ses anlaşılamadı.",
        "Konuşma tanıma için bu dilin çevrimdışı paketi yok veya internet gerekiyor.",
        "Mikrofon izni verilmedi.", "Konuşma tanınamadı (99)."};
    for (int n = 0; n < codes.length; n++) {
      // Each round starts a new listen under its own id, so its reply is told apart from the
      // earlier ones.
      ShadowSpeechRecognizer rec = listenWithPermission("e" + n);
      rec.triggerOnError(codes[n]);
      assertReply("e" + n, false, messages[n]);
    }
  }
}
