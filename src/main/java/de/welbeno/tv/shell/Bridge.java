/*
 * Implements the JavaScript bridge for the shell's WebView. Each @JavascriptInterface method
 * receives a request id and a JSON argument string, does its work on the main looper, on a worker
 * thread or in a system service, and answers through reply, which calls window.__bttvCb(id, ok,
 * data) on the UI thread. Work that needs the user (the save dialog, the microphone permission) is
 * parked in pending fields until the activity hands the outcome back through onSaveResult or
 * onMicPermission. The speech engine and the recognizer are created on first use, kept for later
 * calls and released in destroy.
 */
package de.welbeno.tv.shell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Bridge {

  /**
   * Owning activity; supplies the WebView that receives replies, the context for system services
   * and the permission and wake-lock helpers.
   */
  private final ShellActivity act;
  /**
   * Main-looper handler, used because bridge methods run off the UI thread while WebView,
   * TextToSpeech and SpeechRecognizer calls are posted here.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  Bridge(ShellActivity act) { this.act = act; }

  // ---- WebView'a yanıt ------------------------------------------------------

  static String quote(String s) { return JSONObject.quote(s == null ? "" : s); }

  /**
   * Every result reaches JavaScript as a quoted string or null, so a JSONObject or JSONArray
   * arrives as JSON text that the page must parse itself; for example, the array ["a"] becomes the
   * string literal "[\"a\"]".
   */
  private void reply(String id, boolean ok, Object result) {
    String data;
    if (result == null) data = "null";
    else if (result instanceof JSONObject || result instanceof JSONArray)
      data = quote(result.toString());
    else data = quote(String.valueOf(result));
    // The leading window.__bttvCb check makes the call a no-op if the page has not defined the
    // callback.
    String js = "window.__bttvCb && window.__bttvCb(" + quote(id) + "," + ok + "," + data + ")";
    ui.post(() -> act.web.evaluateJavascript(js, null));
  }

  /**
   * Null or malformed input yields an empty object, so every opt lookup below falls back to its
   * default.
   */
  private static JSONObject args(String s) {
    try { return new JSONObject(s == null ? "{}" : s); } catch (Exception e) { return new JSONObject(); }
  }

  // ---- Eklenti köprüsü ------------------------------------------------------

  @JavascriptInterface
  public void info(String id, String json) {
    try {
      JSONObject o = new JSONObject();
      o.put("platform", "android");
      o.put("app", Config.APP);
      o.put("version", Config.VERSION);
      o.put("lang", Locale.getDefault().getLanguage());
      o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      reply(id, true, o);
    } catch (Exception e) { reply(id, false, e.getMessage()); }
  }

  // ---- Yerel ağ keşfi (UDP yayın) ------------------------------------------
  // 47901/udp'ye {t:"bttv-probe"} yayınlanır, {t:"bttv",...} yanıtları
  // süre dolana kadar toplanır.

  @JavascriptInterface
  public void discover(String id, String json) {
    // The wait time is clamped to 800–8000 ms with a default of 2500; ms=100 gives 800 and
    // ms=20000 gives 8000.
    int ms = Math.max(800, Math.min(8000, args(json).optInt("ms", 2500)));
    new Thread(() -> {
      Map<String, JSONObject> found = new LinkedHashMap<>();
      try (DatagramSocket sock = new DatagramSocket()) {
        sock.setBroadcast(true);
        // The 300 ms receive timeout keeps the loop returning to check the deadline and the probe
        // schedule, so it can overrun ms by at most about that much.
        sock.setSoTimeout(300);
        byte[] probe = "{\"t\":\"bttv-probe\"}".getBytes("UTF-8");
        List<String> targets = new ArrayList<>();
        // The limited broadcast is always tried, plus the directed broadcast of every up,
        // non-loopback interface.
        targets.add("255.255.255.255");
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          if (!ni.isUp() || ni.isLoopback()) continue;
          for (InterfaceAddress ia : ni.getInterfaceAddresses())
            if (ia.getBroadcast() != null) targets.add(ia.getBroadcast().getHostAddress());
        }
        long deadline = System.currentTimeMillis() + ms;
        long nextProbe = 0;
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < deadline) {
          // nextProbe starts at 0, so the first pass probes immediately; then probes repeat every
          // 900 ms, about three rounds in the default 2500 ms.
          if (System.currentTimeMillis() >= nextProbe) {
            for (String t : targets) {
              try {
                sock.send(new DatagramPacket(probe, probe.length,
                    InetAddress.getByName(t), 47901));
              } catch (Exception ignored) {}
            }
            nextProbe = System.currentTimeMillis() + 900;
          }
          try {
            DatagramPacket pk = new DatagramPacket(buf, buf.length);
            sock.receive(pk);
            String s = new String(pk.getData(), 0, pk.getLength(), "UTF-8");
            JSONObject o = new JSONObject(s);
            // Only replies tagged "bttv" with a non-empty id count; the sender's address is added
            // as "ip".
            if ("bttv".equals(o.optString("t")) && !o.optString("id").isEmpty()) {
              o.put("ip", pk.getAddress().getHostAddress());
              // A later reply with the same id replaces the earlier one while keeping its
              // first-seen position in the LinkedHashMap.
              found.put(o.optString("id"), o); // kimlik başına tek kayıt
            }
          } catch (SocketTimeoutException | JSONException ignored) {
            // A datagram that is not JSON, or cut off at the buffer's 4096 bytes, is skipped.
          }
        }
        JSONArray arr = new JSONArray();
        for (JSONObject o : found.values()) arr.put(o);
        reply(id, true, arr);
      } catch (Exception e) { reply(id, false, e.getMessage()); }
    }, "bttv-discover").start();
  }

  // Kaydetme ekranından sonuç gelene kadar bekleyen içerik ve istek kimliği.
  private byte[] savePending;
  /**
   * Holds a single request: a second saveFile before the picker returns overwrites both fields,
   * and only the newer id gets an answer.
   */
  private String savePendingId;

  @JavascriptInterface
  public void saveFile(String id, String json) {
    // {name, mime, b64 | text} → SAF ile dosyaya kaydet.
    JSONObject o = args(json);
    try {
      // isNull is true for a missing key as well, so without "b64" the UTF-8 bytes of "text" are
      // saved, or zero bytes if that is absent too.
      savePending = o.isNull("b64") ? o.optString("text").getBytes("UTF-8")
          : Base64.decode(o.optString("b64"), Base64.DEFAULT);
    } catch (Exception e) { reply(id, false, e.getMessage()); return; }
    // The id is stored only after decoding succeeds, so a bad base64 payload is answered at once
    // and leaves no pending save.
    savePendingId = id;
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType(o.optString("mime", "application/octet-stream"));
    i.putExtra(Intent.EXTRA_TITLE, o.optString("name", "dosya"));
    // The picker is started on the UI thread with request code 12; the bytes are written later in
    // onSaveResult.
    ui.post(() -> {
      try { act.startActivityForResult(i, 12); }
      catch (Exception e) { reply(id, false, "Kaydetme ekranı açılamadı"); }
    });
  }

  void onSaveResult(Uri uri) {
    // Both fields are read and cleared first, so a repeated result call finds no id and returns
    // without a second reply.
    String id = savePendingId; byte[] data = savePending;
    savePendingId = null; savePending = null;
    if (id == null) return;
    // A null uri means the picker was dismissed, and the request is answered as cancelled.
    if (uri == null) { reply(id, false, "İptal edildi"); return; }
    try (OutputStream os = act.getContentResolver().openOutputStream(uri)) {
      os.write(data); reply(id, true, "ok");
    } catch (Exception e) { reply(id, false, e.getMessage()); }
  }

  @JavascriptInterface
  public void shareFile(String id, String json) {
    // {name, mime, text} → ShareProvider üzerinden paylaş sayfası.
    JSONObject o = args(json);
    try {
      File dir = new File(act.getCacheDir(), "paylas");
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      // Characters that are reserved in file names are replaced, e.g. "a/b:c.csv" becomes
      // "a_b_c.csv", so the name stays a single segment inside the share folder.
      String safe = o.optString("name", "dosya.txt").replaceAll("[\\\\/:*?\"<>|]", "_");
      File f = new File(dir, safe);
      try (FileOutputStream fos = new FileOutputStream(f)) {
        fos.write(o.optString("text").getBytes("UTF-8"));
      }
      // The authority is the package name plus ".paylas", and the file lives in the cache's
      // "paylas" folder, which is where ShareProvider looks for it.
      Uri uri = Uri.parse("content://" + act.getPackageName() + ".paylas/" + Uri.encode(safe));
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType(o.optString("mime", "application/octet-stream"));
      share.putExtra(Intent.EXTRA_STREAM, uri);
      share.putExtra(Intent.EXTRA_SUBJECT, safe);
      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      ui.post(() -> act.startActivity(Intent.createChooser(share, "Paylaş")));
      // Success is reported once the chooser is queued, not when a target has received the file.
      reply(id, true, "ok");
    } catch (Exception e) { reply(id, false, e.getMessage()); }
  }

  /** Offscreen print views, held until their page is handed to the print manager. */
  private final Set<WebView> printing = new HashSet<>();

  @JavascriptInterface
  public void print(String id, String json) {
    JSONObject o = args(json);
    ui.post(() -> {
      WebView w = new WebView(act);
      // The offscreen view is kept in the set so that a reference to it is held while its HTML
      // loads.
      printing.add(w);
      w.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
          String title = o.optString("title", "WelbeNoTV");
          // Printing is started from onPageFinished, once the HTML is laid out, with A4 paper
          // preset; the reply only says that the print dialog was handed the document.
          pm.print(title, view.createPrintDocumentAdapter(title),
              new PrintAttributes.Builder()
                  .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
          printing.remove(view);
          reply(id, true, "ok");
        }
      });
      w.loadDataWithBaseURL(null, o.optString("html"), "text/html", "utf-8", null);
    });
  }

  // ---- Sesli okuma ----------------------------------------------------------

  private TextToSpeech tts;
  /**
   * Set by the engine's init callback; until then, calls after the first get the "not ready"
   * answer.
   */
  private boolean ttsReady;
  /**
   * Maps utterance id to request id. Each entry is removed by whichever of done, error or stop
   * fires first. Synchronized, as the engine calls the listener on its own thread.
   */
  private final Map<String, String> ttsCallbacks = Collections.synchronizedMap(new LinkedHashMap<>());

  @JavascriptInterface
  public void speak(String id, String json) {
    JSONObject o = args(json);
    ui.post(() -> {
      // The first call creates the engine and is served from the init callback; a call that
      // arrives while init is still pending is refused rather than queued.
      if (tts == null) {
        tts = new TextToSpeech(act, status -> {
          ttsReady = status == TextToSpeech.SUCCESS;
          if (ttsReady) doSpeak(id, o);
          else reply(id, false, "Sesli okuma yok");
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String u) {}
          // done, error and stop all remove the mapping before replying, so each request is
          // answered at most once.
          @Override public void onDone(String u) {
            String cb = ttsCallbacks.remove(u); if (cb != null) reply(cb, true, "ok"); }
          @Override public void onError(String u) {
            String cb = ttsCallbacks.remove(u); if (cb != null) reply(cb, false, "Okunamadı"); }
          @Override public void onStop(String u, boolean interrupted) {
            String cb = ttsCallbacks.remove(u); if (cb != null) reply(cb, true, "durduruldu"); }
        });
      } else if (ttsReady) doSpeak(id, o);
      else reply(id, false, "Sesli okuma hazır değil");
    });
  }

  private void doSpeak(String id, JSONObject o) {
    // The default language is tr-TR; if the engine lacks data for the requested locale, the device
    // locale is used instead.
    Locale loc = Locale.forLanguageTag(o.optString("lang", "tr-TR"));
    int r = tts.setLanguage(loc);
    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
      tts.setLanguage(Locale.getDefault());

    // Kadın sesi tercihi: aynı dil için yüklü, çevrimdışı çalışan yüksek
    // kaliteli sesler öne; adında "female"/"smtf"/"-f<n>" geçenler artı,
    // erkek sesleri eksi puan alır.
    try {
      Voice best = null; int bestScore = Integer.MIN_VALUE;
      for (Voice v : tts.getVoices()) {
        if (v.getLocale() == null || !v.getLocale().getLanguage().equals(loc.getLanguage())) continue;
        String nm = v.getName().toLowerCase(Locale.ROOT);
        Set<String> feats = v.getFeatures();
        if (feats != null && feats.contains("notInstalled")) continue;
        // Voices in the same language are scored; e.g. quality 400 and latency 300 give 4 - 1 = 3,
        // a name containing "female" adds 3, and a matching country adds 1, for 7, while a voice
        // that needs the network loses 2.
        int s = v.getQuality() / 100
              - (v.isNetworkConnectionRequired() ? 2 : 0)
              - v.getLatency() / 200;
        if (nm.contains("female") || nm.contains("smtf") || nm.matches(".*-f\\d+.*")
            || (feats != null && feats.contains("female"))) s += 3;
        // The "female" exclusion stops female names, which contain "male", from also taking the
        // male penalty.
        if ((nm.contains("male") && !nm.contains("female")) || nm.contains("smtm")
            || (feats != null && feats.contains("male"))) s -= 4;
        if (v.getLocale().getCountry().equals(loc.getCountry())) s += 1;
        // The strict comparison keeps the first voice among equal scores; if getVoices fails, the
        // exception is caught and the current voice is kept.
        if (s > bestScore) { bestScore = s; best = v; }
      }
      if (best != null) tts.setVoice(best);
    } catch (Exception ignored) {}

    tts.setSpeechRate(1.0f);
    tts.setPitch(1.05f);
    // A unique utterance id links the engine's progress callbacks back to this request through
    // ttsCallbacks.
    String u = "u" + System.nanoTime();
    ttsCallbacks.put(u, id);
    // QUEUE_FLUSH drops any utterance still playing, and the engine then reports it through
    // onStop, so its request is answered as stopped.
    tts.speak(o.optString("text"), TextToSpeech.QUEUE_FLUSH, new Bundle(), u);
  }

  @JavascriptInterface
  public void stopSpeak(String id, String json) {
    // The reply here only confirms the stop; the interrupted utterance's own request is answered
    // by onStop.
    ui.post(() -> { try { if (tts != null) tts.stop(); } catch (Exception ignored) {} reply(id, true, "ok"); });
  }

  // ---- Konuşmayla sipariş alma ---------------------------------------------

  private SpeechRecognizer rec;
  private RecognitionListener recListener;
  private String micPendingId;
  private String micPendingLang;

  @JavascriptInterface
  public void listen(String id, String json) {
    String lang = args(json).optString("lang", "tr-TR");
    ui.post(() -> {
      // Without the microphone permission, the request waits in the pending fields while the
      // activity asks the user, and onMicPermission resumes it.
      if (!act.hasMic()) { micPendingId = id; micPendingLang = lang; act.askMic(); }
      else startListen(id, lang);
    });
  }

  void onMicPermission(boolean granted) {
    String id = micPendingId; String lang = micPendingLang;
    // Only the id is cleared; the null check below means a stray permission result with nothing
    // pending is ignored.
    micPendingId = null;
    if (id == null) return;
    if (!granted) { reply(id, false, "Mikrofon izni verilmedi."); return; }
    startListen(id, lang);
  }

  private void startListen(String id, String lang) {
    if (!SpeechRecognizer.isRecognitionAvailable(act)) {
      reply(id, false, "Bu telefonda konuşma tanıma servisi yok. Yazarak komut verebilirsiniz.");
      return;
    }
    // A running listen is answered with ERROR_CLIENT before its recognizer goes.
    if (rec != null) { recListener.onError(SpeechRecognizer.ERROR_CLIENT); rec.destroy(); }
    // A new recognizer is made for each listen, and its listener is kept in recListener so the
    // next listen can close this request.
    rec = SpeechRecognizer.createSpeechRecognizer(act);
    // The one-element array is a mutable flag the anonymous listener can set, so results and
    // errors together give exactly one reply per listen.
    final boolean[] done = {false};
    rec.setRecognitionListener(recListener = new RecognitionListener() {
      @Override public void onReadyForSpeech(Bundle p) {
        act.web.evaluateJavascript("window.__bttvEvent && window.__bttvEvent('listening', true)", null);
      }
      @Override public void onEndOfSpeech() {
        act.web.evaluateJavascript("window.__bttvEvent && window.__bttvEvent('listening', false)", null);
      }
      @Override public void onResults(Bundle r) {
        if (done[0]) return; done[0] = true;
        ArrayList<String> m = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        try {
          JSONObject o = new JSONObject();
          JSONArray arr = new JSONArray();
          if (m != null) for (String s : m) arr.put(s);
          o.put("text", m != null && !m.isEmpty() ? m.get(0) : "");
          o.put("alternatives", arr);
          reply(id, true, o);
        } catch (Exception e) { reply(id, false, e.getMessage()); }
      }
      @Override public void onError(int err) {
        if (done[0]) return; done[0] = true;
        String msg;
        // The Turkish messages are shown to the user; ERROR_CLIENT, sent when a newer listen
        // replaces this one, falls into the default, "(5)".
        switch (err) {
          case SpeechRecognizer.ERROR_NO_MATCH:
          case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            msg = "Ses anlaşılamadı."; break;
          case SpeechRecognizer.ERROR_NETWORK:
          case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            msg = "Konuşma tanıma için bu dilin çevrimdışı paketi yok veya internet gerekiyor."; break;
          case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
            msg = "Mikrofon izni verilmedi."; break;
          default: msg = "Konuşma tanınamadı (" + err + ").";
        }
        reply(id, false, msg);
      }
      @Override public void onBeginningOfSpeech() {}
      @Override public void onRmsChanged(float v) {}
      @Override public void onBufferReceived(byte[] b) {}
      @Override public void onPartialResults(Bundle p) {}
      @Override public void onEvent(int t, Bundle p) {}
    });
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    // Up to five hypotheses come back; the first becomes "text" and all of them are listed in
    // "alternatives".
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
    rec.startListening(i);
  }

  @JavascriptInterface
  public void stopListen(String id, String json) {
    // stopListening ends recording but does not end the request; the recognizer's onResults or
    // onError still answers the original listen id.
    ui.post(() -> { if (rec != null) rec.stopListening(); reply(id, true, "ok"); });
  }

  @JavascriptInterface
  public void keepAwake(String id, String json) {
    // Runs on the bridge thread and calls the activity directly, without posting to the UI thread.
    act.keepAwake(args(json).optBoolean("on"));
    reply(id, true, "ok");
  }

  // ---- yerel saklama ---------------------------------------------------------
  // Her anahtar = uygulama içi "kasa/" klasöründe bir JSON dosyası.
  private File storeFile(String ad) {
    File dir = new File(act.getFilesDir(), "kasa");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    // Keys are reduced to letters, digits, "_" and "-", so "user.name" maps to "user_name.json",
    // and distinct keys such as "a.b" and "a/b" share one file.
    String safe = ad.replaceAll("[^a-zA-Z0-9_-]", "_");
    return new File(dir, safe + ".json");
  }

  @JavascriptInterface
  public void storeGet(String id, String ad) {
    new Thread(() -> {
      // Stays null when the file is missing or cannot be read, and JavaScript then receives null
      // through the separate __bttvStoreCb callback.
      String out = null;
      try {
        File f = storeFile(ad);
        if (f.exists()) {
          try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized to the file length and filled by repeated reads, because one
            // read may return fewer bytes.
            byte[] b = new byte[(int) f.length()]; int n = 0, r;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            out = new String(b, 0, n, "UTF-8");
          }
        }
      } catch (Exception ignored) {}
      String js = "window.__bttvStoreCb && window.__bttvStoreCb(" + quote(id) + ","
          + (out == null ? "null" : quote(out)) + ")";
      ui.post(() -> act.web.evaluateJavascript(js, null));
    }).start();
  }

  @JavascriptInterface
  public void storeSet(String ad, String icerik) {
    try {
      File f = storeFile(ad);
      // No reply is sent for a store; null or empty content deletes the key.
      if (icerik == null || icerik.isEmpty()) { f.delete(); return; }
      // Atomik: önce geçici dosyaya, sonra yeniden adlandır (yarım kalan yazma
      // dosyayı bozmasın).
      File tmp = new File(f.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        // Syncing before the rename puts the bytes on disk before the temporary file takes the
        // real name.
        out.write(icerik.getBytes("UTF-8")); out.getFD().sync();
      }
      // If the rename fails, for example because the target is still there, the old file is
      // deleted and the rename is tried once more.
      if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
    } catch (Exception ignored) {}
  }

  void destroy() {
    // Releases the speech engine and recognizer; both are created lazily, so either may still be
    // null.
    if (tts != null) tts.shutdown();
    if (rec != null) rec.destroy();
  }
}
