/*
 * Exposes two JS-callable methods for a pinned home-screen shortcut to a debts panel. One asks the
 * launcher to pin the shortcut. The other lets the web layer check once whether the current
 * activity was started from it. The launch intent carries three markers: a custom action, a URL
 * and a string extra. isDebtShortcutIntent accepts any one of them, so a launch still matches if
 * only the URL survives. Unsupported devices resolve with supported false and a reason code
 * instead of rejecting.
 */
package com.dramevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DramevanShortcuts")
public class DramevanShortcutsPlugin extends Plugin {
  /**
   * These three markers are written into the shortcut intent and read back by
   * isDebtShortcutIntent, so changing any of them stops matching intents built with the old value.
   */
  static final String DEBT_SHORTCUT_ACTION = "com.dramevan.app.OPEN_FINANCE_DEBTS";
  static final String DEBT_SHORTCUT_TARGET = "finance-debts";
  static final String DEBT_SHORTCUT_EXTRA = "dramevanShortcutTarget";

  @PluginMethod
  public void createDebtShortcut(PluginCall call) {
    // Pinning through ShortcutManager needs API 26. Older versions resolve rather than reject, so
    // JS can branch on supported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      resolveUnsupported(call, "unsupported_android_version");
      return;
    }

    Context context = getContext();
    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
    // getSystemService can return null, and a launcher may not support pin requests at all.
    if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
      resolveUnsupported(call, "pin_shortcut_not_supported");
      return;
    }

    // The same label is used for both the short and the long label.
    String label = call.getString("title", "Deudas Dramevan");
    String url = call.getString("url", "https://app.example/?open=finances&panel=deudas");
    Intent launchIntent = new Intent(DEBT_SHORTCUT_ACTION, Uri.parse(url));
    launchIntent.setPackage(context.getPackageName());
    // An explicit component means the custom action needs no intent filter for the intent to reach
    // MainActivity.
    launchIntent.setClass(context, MainActivity.class);
    launchIntent.putExtra(DEBT_SHORTCUT_EXTRA, DEBT_SHORTCUT_TARGET);
    // NEW_TASK is needed for a launch from the launcher. CLEAR_TOP brings an existing MainActivity
    // forward and finishes the activities above it.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // A fixed ID means repeated requests refer to one shortcut rather than adding new ones.
    ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "dramevan-finance-debts")
      .setShortLabel(label)
      .setLongLabel(label)
      .setIcon(Icon.createWithResource(context, R.drawable.ic_debt_shortcut))
      .setIntent(launchIntent)
      .build();

    // The result is true when the request was handed to the launcher, not when the user accepted
    // it. The null callback means no acceptance is reported back.
    boolean requested = shortcutManager.requestPinShortcut(shortcut, null);
    JSObject result = new JSObject();
    result.put("supported", true);
    result.put("requested", requested);
    call.resolve(result);
  }

  @PluginMethod
  public void consumeDebtShortcutLaunch(PluginCall call) {
    // getActivity can be null when the plugin is not attached, which yields opened false.
    Intent intent = getActivity() != null ? getActivity().getIntent() : null;
    boolean opened = isDebtShortcutIntent(intent);

    // Clearing the extra, data and action means the same intent no longer matches. A second call
    // after a shortcut launch returns opened false and an empty target.
    if (opened && intent != null) {
      intent.removeExtra(DEBT_SHORTCUT_EXTRA);
      intent.setData(null);
      intent.setAction(Intent.ACTION_MAIN);
    }

    JSObject result = new JSObject();
    result.put("supported", true);
    result.put("opened", opened);
    result.put("target", opened ? DEBT_SHORTCUT_TARGET : "");
    call.resolve(result);
  }

  /**
   * Checks the extra, then the action, then the URL text, and the first hit wins. The URL is
   * lowercased and must contain open=finances plus one panel or section substring. The default URL
   * matches, while ?open=finances alone does not. Substring tests make parameter order irrelevant.
   */
  static boolean isDebtShortcutIntent(Intent intent) {
    if (intent == null) {
      return false;
    }

    if (DEBT_SHORTCUT_TARGET.equals(intent.getStringExtra(DEBT_SHORTCUT_EXTRA))) {
      return true;
    }

    if (DEBT_SHORTCUT_ACTION.equals(intent.getAction())) {
      return true;
    }

    Uri data = intent.getData();
    if (data == null) {
      return false;
    }

    String normalized = data.toString().toLowerCase();
    return normalized.contains("open=finances")
      && (normalized.contains("panel=deudas")
        || normalized.contains("panel=debts")
        || normalized.contains("section=debts"));
  }

  /**
   * Shared by the early exits of createDebtShortcut, so requested is always false alongside the
   * reason code.
   */
  private void resolveUnsupported(PluginCall call, String reason) {
    JSObject result = new JSObject();
    result.put("supported", false);
    result.put("requested", false);
    result.put("reason", reason);
    call.resolve(result);
  }
}
