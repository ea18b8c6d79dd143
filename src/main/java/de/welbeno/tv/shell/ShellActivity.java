package de.welbeno.tv.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * Shows the start page from the assets in a WebView and hands it the Bridge as window.bttv.
 */
public class ShellActivity extends Activity {

  /** Request code of the microphone permission; 12 is Bridge.saveFile's. */
  private static final int MIC = 13;

  WebView web;
  private Bridge bridge;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView.setWebContentsDebuggingEnabled(Config.WEBDEBUG);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    bridge = new Bridge(this);
    web.addJavascriptInterface(bridge, "bttv");
    setContentView(web);
    web.loadUrl("file:///android_asset/" + Config.START);
  }

  boolean hasMic() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  void askMic() { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC); }

  /** Called from the page's thread; window flags may only change on the UI thread. */
  void keepAwake(boolean on) {
    runOnUiThread(() -> {
      if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == 12) bridge.onSaveResult(res == RESULT_OK && data != null ? data.getData() : null);
  }

  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    if (req == MIC)
      bridge.onMicPermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override protected void onDestroy() {
    bridge.destroy();
    super.onDestroy();
  }
}
