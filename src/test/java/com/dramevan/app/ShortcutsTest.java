/*
 * Checks the debt shortcut of the DramevanShortcuts plugin. createDebtShortcut asks
 * ShortcutManager to pin a shortcut whose intent opens MainActivity. consumeDebtShortcutLaunch
 * reports, once per launch intent, whether the activity was opened for the debts section. The
 * cases are a cold start from the pinned shortcut, a tap delivered to the running activity as a
 * new intent, a VIEW URL that names finances and debts, and a device that cannot pin shortcuts.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class ShortcutsTest {
  private static final String PLUGIN = "DramevanShortcuts";

  @Test
  public void pinnedShortcutOpensDebtsOnce() throws Exception {
    ActivityController<MainActivity> running = WebLayer.launch();
    MainActivity main = running.get();
    JSONObject created = data(main, "createDebtShortcut");
    assertTrue(created.getBoolean("requested"));
    // Robolectric's ShortcutManager keeps pin requests, so the requested shortcut can be read back
    // as pinned.
    ShortcutInfo shortcut = main.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
    assertEquals("Deudas Dramevan", shortcut.getShortLabel().toString());
    Intent launch = shortcut.getIntent();
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

    // A second activity built from the shortcut's own intent plays a cold start from the home
    // screen.
    MainActivity fromShortcut = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    JSONObject first = data(fromShortcut, "consumeDebtShortcutLaunch");
    assertTrue(first.getBoolean("opened"));
    assertEquals("finance-debts", first.getString("target"));
    // Reading the launch clears it: the second call on the same activity reports false.
    assertFalse(data(fromShortcut, "consumeDebtShortcutLaunch").getBoolean("opened"));
    // The activity started from the launcher intent never had a debt launch to report.
    assertFalse(data(main, "consumeDebtShortcutLaunch").getBoolean("opened"));

    // A tap while the app runs reaches the running activity as a new intent (singleTask).
    running.newIntent(shortcut.getIntent());
    // Here the first consume after newIntent reports the debt launch again, even though this
    // activity's earlier launch was already read.
    JSONObject tapped = data(main, "consumeDebtShortcutLaunch");
    assertTrue(tapped.getBoolean("opened"));
    assertEquals("finance-debts", tapped.getString("target"));
    assertFalse(data(main, "consumeDebtShortcutLaunch").getBoolean("opened"));
  }

  @Test
  public void debtLaunchesByUrlAndUnsupportedPinning() throws Exception {
    // The upper-case "OPEN=Finances" still counts, so the parameter name and value are matched
    // without regard to case.
    Intent byUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/?OPEN=Finances&section=debts"))
      .setClassName("com.dramevan.app", MainActivity.class.getName());
    assertTrue(data(Robolectric.buildActivity(MainActivity.class, byUrl).setup().get(), "consumeDebtShortcutLaunch").getBoolean("opened"));
    // The URL still says open=finances but has panel=ventas instead of section=debts, and that is
    // not a debt launch.
    Intent otherPanel = new Intent(byUrl).setData(Uri.parse("https://app.example/?open=finances&panel=ventas"));
    assertFalse(data(Robolectric.buildActivity(MainActivity.class, otherPanel).setup().get(), "consumeDebtShortcutLaunch").getBoolean("opened"));

    MainActivity main = WebLayer.launch().get();
    // The shadow is told the launcher cannot pin. The plugin then answers in its data with
    // supported false and a reason, not with an error.
    shadowOf(main.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
    JSONObject unsupported = data(main, "createDebtShortcut");
    assertFalse(unsupported.getBoolean("supported"));
    assertEquals("pin_shortcut_not_supported", unsupported.getString("reason"));
  }

  /**
   * Unwraps the data of the call's first answer; passing null options makes WebLayer send an empty
   * object.
   */
  private static JSONObject data(MainActivity activity, String method) throws Exception {
    return WebLayer.answer(WebLayer.call(activity, PLUGIN, method, null)).getJSONObject("data");
  }
}
