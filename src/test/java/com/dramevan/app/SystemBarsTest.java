/*
 * Exercises the DramevanSystemBars plugin. setSystemBars colours the status and navigation bars,
 * sets the status bar icon contrast and paints the window background with the surface colour. That
 * colour is also kept, so the next launch starts with it. An unreadable colour makes the call
 * fail. The second test traces how two keyboard modes combine and how the original soft-input mode
 * comes back.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class SystemBarsTest {
  private static final String PLUGIN = "DramevanSystemBars";

  @Test
  public void barsAreColouredAndTheSurfaceIsKeptForTheNextStart() throws Exception {
    MainActivity main = WebLayer.launch().get();
    // Colours are sent as "#rrggbb" strings, and the assertions compare them with Color.parseColor
    // of the same strings; darkIcons false should leave light status-bar appearance off.
    JSONObject applied = WebLayer.answer(WebLayer.call(main, PLUGIN, "setSystemBars", new JSONObject()
      .put("surfaceColor", "#102030").put("statusBarColor", "#405060").put("navigationBarColor", "#708090")
      .put("darkIcons", false))).getJSONObject("data");
    // Only the presence of the status bar height is checked, not its value.
    assertTrue(applied.getJSONObject("metrics").has("statusBarHeightCssPx"));
    Window window = main.getWindow();
    assertEquals(Color.parseColor("#405060"), window.getStatusBarColor());
    assertEquals(Color.parseColor("#708090"), window.getNavigationBarColor());
    assertFalse(new WindowInsetsControllerCompat(window, window.getDecorView()).isAppearanceLightStatusBars());
    assertEquals(Color.parseColor("#102030"), ((ColorDrawable) window.getDecorView().getBackground()).getColor());
    // A fresh activity shows the stored surface colour, the same start-up path that
    // MainActivityTest seeds through shared preferences.
    MainActivity next = WebLayer.launch().get();
    assertEquals(Color.parseColor("#102030"), ((ColorDrawable) next.getWindow().getDecorView().getBackground()).getColor());

    // "azul" is not a colour, so the whole call reports success false even though "#ffffff" is
    // valid; getSystemBars still answers ok afterwards.
    JSONObject rejected = WebLayer.answer(WebLayer.call(main, PLUGIN, "setSystemBars",
      new JSONObject().put("surfaceColor", "#ffffff").put("statusBarColor", "azul")));
    assertFalse(rejected.getBoolean("success"));
    assertTrue(WebLayer.answer(WebLayer.call(main, PLUGIN, "getSystemBars", null)).getJSONObject("data").getBoolean("ok"));
  }

  @Test
  public void keyboardModesPanNothingAndRestore() throws Exception {
    MainActivity main = WebLayer.launch().get();
    // The starting mode mixes a state bit with an adjust mode, so the checks below also show that
    // STATE_HIDDEN is kept through every change.
    main.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    mode(main, "setEmbeddedPortalKeyboardMode", true);
    // Trace: portal on gives ADJUST_PAN; adding the store-settings mode keeps PAN; turning the
    // portal off while the store-settings mode is still on gives ADJUST_NOTHING; turning both off
    // gives the original ADJUST_RESIZE back.
    assertEquals(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputMode(main));
    mode(main, "setStoreSettingsViewportMode", true);
    assertEquals(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputMode(main));
    mode(main, "setEmbeddedPortalKeyboardMode", false);
    assertEquals(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_NOTHING, softInputMode(main));
    mode(main, "setStoreSettingsViewportMode", false);
    assertEquals(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE, softInputMode(main));
  }

  /**
   * Besides the soft-input mode, each call must echo the requested active flag in its data.
   */
  private static void mode(MainActivity main, String method, boolean active) throws Exception {
    JSONObject answer = WebLayer.answer(WebLayer.call(main, PLUGIN, method, new JSONObject().put("active", active)));
    assertEquals(active, answer.getJSONObject("data").getBoolean("active"));
  }

  private static int softInputMode(MainActivity main) {
    // The raw field holds both the state and the adjust bits, which is why the assertions compare
    // against OR-ed flags.
    return main.getWindow().getAttributes().softInputMode;
  }
}
