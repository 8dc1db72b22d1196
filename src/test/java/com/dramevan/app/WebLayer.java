/*
 * Shadows WebView so that tests can talk to the Capacitor bridge the way page JavaScript does.
 * call() builds the JSON message the bridge reads and posts it to the androidBridge interface. The
 * bridge's replies reach the WebView as scripts passed to evaluateJavascript, which this shadow
 * records. answers() runs the main looper and scans those scripts for fromNative messages that
 * carry the call's callbackId. launch() starts MainActivity from a launcher intent, and lastLoaded
 * hands tests the last WebView given HTML.
 */
package com.dramevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer: calls plugins through Capacitor's androidBridge as the page does, and reads
 * every message that the bridge sends back to the page. Test classes name it in @Config(shadows).
 */
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
  /**
   * A reply script is this prefix, then the JSON message, then ")"; answers strips both ends.
   */
  private static final String PREFIX = "window.Capacitor.fromNative(";
  /**
   * Static and never cleared, so it gathers scripts from every WebView. Replies to earlier calls
   * are told apart only by their callback ids.
   */
  private static final List<String> scripts = new CopyOnWriteArrayList<>();
  /**
   * Each call takes the next id, so the first call gets "1" and the next "2"; ids keep rising
   * while the class stays loaded, and an old reply cannot match a new call.
   */
  private static int nextCallbackId = 1;
  /** The last WebView that was given HTML to lay out, such as the printer's offscreen view. */
  static WebView lastLoaded;

  @RealObject
  private WebView realView;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // The script is recorded before the normal shadow handling, so every reply the bridge sends is
    // kept.
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    // realView is the WebView behind this shadow, so tests get the very view that was given the
    // HTML.
    lastLoaded = realView;
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  static ActivityController<MainActivity> launch() {
    // A plain launcher intent carries no debt target, which ShortcutsTest relies on when it
    // expects no debt launch from this activity.
    Intent launcher = new Intent(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_LAUNCHER)
      .setClassName("com.dramevan.app", MainActivity.class.getName());
    // setup() takes the activity through create, start and resume, so the bridge and its WebView
    // exist when this returns.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  static String call(MainActivity activity, String pluginId, String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    // Null options become an empty object, so the plugin always gets an options object.
    JSONObject message = new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", method)
      .put("options", options == null ? new JSONObject() : options);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** The first message for the call, waiting for it while the main looper runs. */
  static JSONObject answer(String callbackId) throws Exception {
    return answers(callbackId, 1).get(0);
  }

  static List<JSONObject> answers(String callbackId, int count) throws Exception {
    // The answer gets two minutes before the call fails.
    long deadline = System.currentTimeMillis() + 120_000L;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      List<JSONObject> found = new ArrayList<>();
      for (String script : scripts) {
        if (!script.startsWith(PREFIX)) continue;
        // Cuts the prefix and the last character: "window.Capacitor.fromNative({...})" becomes
        // "{...}".
        JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
        // optString gives "" when there is no callbackId, so such messages never match.
        if (callbackId.equals(message.optString("callbackId"))) found.add(message);
      }
      // Every pass rescans all recorded scripts, so it returns once at least count replies for the
      // id exist, in the order they were sent.
      if (found.size() >= count) return found;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer for call " + callbackId);
      Thread.sleep(5);
    }
  }
}
