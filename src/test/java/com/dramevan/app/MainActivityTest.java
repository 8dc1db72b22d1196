/*
 * Launches MainActivity under Robolectric, with WebLayer standing in for the WebView, and checks
 * three things. The Capacitor bridge must have registered every listed plugin. The window
 * background must come from a surface colour written to shared preferences before launch. A
 * page-style call to DramevanDistribution.getPolicy must come back with a successful answer.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class MainActivityTest {
  @Test
  public void startRegistersEveryPluginAndAPluginAnswersThePage() throws Exception {
    // The colour has to be stored before launch, because the assertion below expects the starting
    // activity to read it and paint its decor view with it; commit() writes synchronously, so the
    // value is there when setup runs.
    RuntimeEnvironment.getApplication()
      .getSharedPreferences("dramevan_native_appearance", 0).edit().putInt("surface_color", Color.BLACK).commit();
    MainActivity activity = WebLayer.launch().get();

    // The bridge keeps its plugins in a private map keyed by plugin name, so the names are read by
    // reflection; the TreeSet sorts them, which keeps the printed list in a stable order.
    Field field = Bridge.class.getDeclaredField("plugins");
    field.setAccessible(true);
    TreeSet<String> plugins = new TreeSet<>(((Map<String, ?>) field.get(activity.getBridge())).keySet());
    System.out.println("Plugins registered by the bridge: " + plugins);
    for (String name : new String[] {
      "DramevanContactPicker", "DramevanDevicePermissions", "DramevanDistribution", "DramevanFileOperationGuard",
      "DramevanInvoiceScanner", "DramevanLiveUpdates", "DramevanPrinter", "DramevanShortcuts",
      "DramevanSyncGuard", "DramevanSystemBars"}) {
      // The plugin name is the failure message, so a failing run names the missing plugin.
      assertTrue(name, plugins.contains(name));
    }
    assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

    JSONObject answer = WebLayer.answer(WebLayer.call(activity, "DramevanDistribution", "getPolicy", null));
    assertTrue(answer.getBoolean("success"));
    assertEquals(110, answer.getJSONObject("data").getInt("nativeBuild"));
  }
}
