/*
 * Bridges the web layer to the window's bars, surface colour and keyboard handling. setSystemBars
 * applies colours, edge-to-edge layout and icon contrast. It persists the surface colour for
 * getPersistedSurfaceColor and returns bar and keyboard metrics in CSS pixels. Two keyboard modes
 * share state: portal mode pans the window, and store settings mode stops resizing and instead
 * pads the WebView's parent by the keyboard height. applyManagedSoftInputMode combines both flags,
 * saving the original soft input mode on entry and restoring it when both are off. All window work
 * runs on the UI thread.
 */
package com.dramevan.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@SuppressWarnings("deprecation")
@CapacitorPlugin(name = "DramevanSystemBars")
public class DramevanSystemBarsPlugin extends Plugin {
  private static final String APPEARANCE_PREFERENCES = "dramevan_native_appearance";
  private static final String SURFACE_COLOR_KEY = "surface_color";
  /**
   * Holds the soft input mode saved when the first managed mode turned on; null means nothing is
   * saved.
   */
  private Integer managedPreviousSoftInputMode = null;
  private boolean embeddedPortalKeyboardActive = false;
  private boolean storeSettingsViewportActive = false;
  /**
   * Holds the WebView parent being padded in store settings mode, together with its padding from
   * before, which disable restores.
   */
  private View storeSettingsInsetHost = null;
  private int storeSettingsInsetHostPaddingLeft = 0;
  private int storeSettingsInsetHostPaddingTop = 0;
  private int storeSettingsInsetHostPaddingRight = 0;
  private int storeSettingsInsetHostPaddingBottom = 0;

  /**
   * Needs only a Context, and returns white when the context is null or no colour was stored.
   */
  public static int getPersistedSurfaceColor(Context context) {
    if (context == null) return Color.WHITE;
    return context
        .getSharedPreferences(APPEARANCE_PREFERENCES, Context.MODE_PRIVATE)
        .getInt(SURFACE_COLOR_KEY, Color.WHITE);
  }

  /**
   * apply() writes asynchronously, so a read right after may still see the old value on disk but
   * not in memory.
   */
  private static void persistSurfaceColor(Context context, int color) {
    if (context == null) return;
    context
        .getSharedPreferences(APPEARANCE_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putInt(SURFACE_COLOR_KEY, color)
        .apply();
  }

  /**
   * Looks up a framework dimen by name and divides its pixel size by density, so 63 px at density
   * 2.625 gives 24. A missing resource gives 0, and a non-positive density returns raw pixels.
   */
  private int getSystemDimensionCssPx(String name) {
    Resources resources = getContext().getResources();
    int resourceId = resources.getIdentifier(name, "dimen", "android");
    if (resourceId <= 0) {
      return 0;
    }

    int valuePx = resources.getDimensionPixelSize(resourceId);
    float density = resources.getDisplayMetrics().density;
    if (density <= 0) {
      return valuePx;
    }
    return Math.round(valuePx / density);
  }

  /**
   * Bar heights come from resource dimensions, not live insets, so they are reported even when the
   * bars are hidden. Keyboard keys are added only when root insets exist. Height is the IME bottom
   * inset over density floored at 1, so 840 px at 2.625 gives 320.
   */
  private JSObject getSystemBarMetrics() {
    JSObject metrics = new JSObject();
    metrics.put("statusBarHeightCssPx", getSystemDimensionCssPx("status_bar_height"));
    metrics.put("navigationBarHeightCssPx", getSystemDimensionCssPx("navigation_bar_height"));

    View rootView = getActivity().getWindow().getDecorView();
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(rootView);
    if (rootInsets != null) {
      boolean keyboardVisible = rootInsets.isVisible(WindowInsetsCompat.Type.ime());
      float density = Math.max(1f, getContext().getResources().getDisplayMetrics().density);
      metrics.put("keyboardVisible", keyboardVisible);
      metrics.put(
          "keyboardHeightCssPx",
          keyboardVisible
              ? Math.round(rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom / density)
              : 0
      );
    }
    return metrics;
  }

  /**
   * Forces the content view's first child to MATCH_PARENT height if it differs, then requests
   * layout either way. Non-group or empty content views are ignored.
   */
  private static void restoreCapacitorFullscreenResizeHeight(View contentView) {
    if (!(contentView instanceof ViewGroup)) {
      return;
    }

    ViewGroup contentViewGroup = (ViewGroup) contentView;
    if (contentViewGroup.getChildCount() <= 0) {
      return;
    }

    View bridgeView = contentViewGroup.getChildAt(0);
    ViewGroup.LayoutParams bridgeLayoutParams = bridgeView.getLayoutParams();
    if (bridgeLayoutParams != null && bridgeLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
      bridgeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      bridgeView.setLayoutParams(bridgeLayoutParams);
    }
    bridgeView.requestLayout();
  }

  private void applyManagedSoftInputMode(Window window) {
    // Keeps the state bits of the saved mode and replaces only the adjust bits. Pan wins over
    // adjust-nothing when both flags are set.
    if (embeddedPortalKeyboardActive || storeSettingsViewportActive) {
      // Remember the original mode once so it can be restored when both modes are off
      if (managedPreviousSoftInputMode == null) {
        managedPreviousSoftInputMode = window.getAttributes().softInputMode;
      }
      window.setSoftInputMode(
          (managedPreviousSoftInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
              | (embeddedPortalKeyboardActive
                 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                 : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
      );
      return;
    }

    // When both modes turn off, restores exactly what was saved and clears it, so the next
    // activation saves afresh.
    if (managedPreviousSoftInputMode != null) {
      window.setSoftInputMode(managedPreviousSoftInputMode);
      managedPreviousSoftInputMode = null;
      return;
    }

    // With no managed mode and nothing saved, forces ADJUST_RESIZE while keeping the state bits,
    // for example on a first call with active false.
    window.setSoftInputMode(
        (window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    );
  }

  private void enableStoreSettingsInsetHandling() {
    if (getBridge() == null || getBridge().getWebView() == null) {
      return;
    }

    ViewParent bridgeParent = getBridge().getWebView().getParent();
    if (!(bridgeParent instanceof View)) {
      return;
    }

    View insetHost = (View) bridgeParent;
    // The WebView moved to another parent, so the old host is undone first and gets its padding
    // back.
    if (storeSettingsInsetHost != null && storeSettingsInsetHost != insetHost) {
      disableStoreSettingsInsetHandling();
    }
    // For the same host, only insets are re-requested. Capturing padding again here could record
    // padding that already includes the keyboard.
    if (storeSettingsInsetHost == insetHost) {
      ViewCompat.requestApplyInsets(insetHost);
      return;
    }

    storeSettingsInsetHost = insetHost;
    storeSettingsInsetHostPaddingLeft = insetHost.getPaddingLeft();
    storeSettingsInsetHostPaddingTop = insetHost.getPaddingTop();
    storeSettingsInsetHostPaddingRight = insetHost.getPaddingRight();
    storeSettingsInsetHostPaddingBottom = insetHost.getPaddingBottom();

    // The listener adds the keyboard height only to the original bottom padding, never to the
    // current one.
    final int paddingLeft = storeSettingsInsetHostPaddingLeft;
    final int paddingTop = storeSettingsInsetHostPaddingTop;
    final int paddingRight = storeSettingsInsetHostPaddingRight;
    final int paddingBottom = storeSettingsInsetHostPaddingBottom;

    // Absorb the keyboard inset as bottom padding and hide it from the children
    ViewCompat.setOnApplyWindowInsetsListener(insetHost, (view, windowInsets) -> {
      Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
      boolean imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
      view.setPadding(
          paddingLeft,
          paddingTop,
          paddingRight,
          paddingBottom + (imeVisible ? imeInsets.bottom : 0)
      );
      // Children receive a zero IME inset, so the WebView does not shrink a second time for the
      // keyboard.
      return new WindowInsetsCompat.Builder(windowInsets)
          .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 0))
          .build();
    });
    ViewCompat.requestApplyInsets(insetHost);
  }

  private void disableStoreSettingsInsetHandling() {
    View insetHost = storeSettingsInsetHost;
    if (insetHost == null) {
      return;
    }

    // The listener is removed before padding is restored, so a pending insets pass cannot re-add
    // the keyboard padding.
    ViewCompat.setOnApplyWindowInsetsListener(insetHost, null);
    insetHost.setPadding(
        storeSettingsInsetHostPaddingLeft,
        storeSettingsInsetHostPaddingTop,
        storeSettingsInsetHostPaddingRight,
        storeSettingsInsetHostPaddingBottom
    );
    storeSettingsInsetHost = null;
    ViewCompat.requestApplyInsets(insetHost);
    insetHost.requestLayout();
  }

  /**
   * Asks the decor, content view and WebView to re-dispatch insets and re-layout so a mode change
   * shows at once. The flag also resets the first content child's height.
   */
  private void requestNativeViewportLayout(boolean restoreCapacitorFullscreenHeight) {
    Window window = getActivity().getWindow();
    window.getDecorView().requestApplyInsets();
    window.getDecorView().requestLayout();

    View contentView = getActivity().findViewById(android.R.id.content);
    if (contentView != null) {
      if (restoreCapacitorFullscreenHeight) {
        restoreCapacitorFullscreenResizeHeight(contentView);
      }
      contentView.requestApplyInsets();
      contentView.requestLayout();
    }

    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().requestApplyInsets();
      getBridge().getWebView().requestLayout();
      getBridge().getWebView().invalidate();
    }
  }

  @PluginMethod
  public void setSystemBars(PluginCall call) {
    final String surfaceColor = call.getString("surfaceColor", "#ffffff");
    final String statusBarColor = call.getString("statusBarColor", "#ffffff");
    // The navigation colour defaults to the status colour.
    final String navigationBarColor = call.getString("navigationBarColor", statusBarColor);
    final Boolean darkIconsValue = call.getBoolean("darkIcons", true);
    // darkIcons is true unless explicitly false, while edgeToEdge is true only when explicitly
    // true.
    final boolean darkIcons = darkIconsValue == null || darkIconsValue;
    final Boolean edgeToEdgeValue = call.getBoolean("edgeToEdge", false);
    final boolean edgeToEdge = edgeToEdgeValue != null && edgeToEdgeValue;

    getActivity().runOnUiThread(() -> {
      try {
        Window window = getActivity().getWindow();
        // parseColor throws on an invalid string and the call is rejected below. A bad bar colour
        // is parsed after the surface colour has already been stored and applied.
        int resolvedSurfaceColor = Color.parseColor(surfaceColor);
        persistSurfaceColor(getContext(), resolvedSurfaceColor);
        window.getDecorView().setBackgroundColor(resolvedSurfaceColor);
        View contentView = getActivity().findViewById(android.R.id.content);
        if (contentView != null) {
          contentView.setBackgroundColor(resolvedSurfaceColor);
        }
        if (getBridge() != null && getBridge().getWebView() != null) {
          getBridge().getWebView().setBackgroundColor(resolvedSurfaceColor);
        }

        // With edge-to-edge on, the decor stops fitting system windows and content draws under the
        // bars.
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge);
        window.setStatusBarColor(Color.parseColor(statusBarColor));
        window.setNavigationBarColor(Color.parseColor(navigationBarColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          window.setNavigationBarDividerColor(Color.parseColor(navigationBarColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Turning off contrast enforcement keeps the system from adding a scrim over the
          // requested colours.
          window.setStatusBarContrastEnforced(false);
          window.setNavigationBarContrastEnforced(false);
        }

        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        // The legacy flags are set alongside the insets controller so older versions get the same
        // layout. LIGHT_STATUS_BAR means dark icons.
        int nextSystemUiVisibility = edgeToEdge
            ? systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            : systemUiVisibility & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        nextSystemUiVisibility = darkIcons
            ? nextSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            : nextSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        // LIGHT_NAVIGATION_BAR is available only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          nextSystemUiVisibility = darkIcons
              ? nextSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
              : nextSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        decorView.setSystemUiVisibility(nextSystemUiVisibility);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        controller.setAppearanceLightStatusBars(darkIcons);
        controller.setAppearanceLightNavigationBars(darkIcons);

        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("metrics", getSystemBarMetrics());
        call.resolve(result);
      } catch (Exception error) {
        call.reject("No se pudieron actualizar las barras de sistema.", error);
      }
    });
  }

  @PluginMethod
  public void getSystemBars(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      JSObject result = new JSObject();
      result.put("ok", true);
      result.put("metrics", getSystemBarMetrics());
      call.resolve(result);
    });
  }

  @PluginMethod
  public void setEmbeddedPortalKeyboardMode(PluginCall call) {
    final Boolean active = call.getBoolean("active", false);
    // Only an explicit true enables portal mode.
    final boolean keepJsKeyboardGeometry = active != null && active;

    getActivity().runOnUiThread(() -> {
      try {
        Window window = getActivity().getWindow();
        embeddedPortalKeyboardActive = keepJsKeyboardGeometry;
        applyManagedSoftInputMode(window);
        // The bridge height is restored only when leaving portal mode while store settings mode is
        // also off.
        requestNativeViewportLayout(!keepJsKeyboardGeometry && !storeSettingsViewportActive);

        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("active", keepJsKeyboardGeometry);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("No se pudo ajustar el teclado para el portal embebido.", error);
      }
    });
  }

  @PluginMethod
  public void setStoreSettingsViewportMode(PluginCall call) {
    final Boolean active = call.getBoolean("active", false);
    final boolean keepStoreSettingsViewportActive = active != null && active;

    getActivity().runOnUiThread(() -> {
      try {
        Window window = getActivity().getWindow();
        // The flag is set before the soft input mode is applied, because applyManagedSoftInputMode
        // reads it.
        storeSettingsViewportActive = keepStoreSettingsViewportActive;
        if (keepStoreSettingsViewportActive) {
          enableStoreSettingsInsetHandling();
        } else {
          disableStoreSettingsInsetHandling();
        }
        applyManagedSoftInputMode(window);
        // This method always restores the bridge height, whether the mode is turned on or off.
        requestNativeViewportLayout(true);

        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("active", keepStoreSettingsViewportActive);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("No se pudo estabilizar el viewport de configuracion de tienda.", error);
      }
    });
  }
}
