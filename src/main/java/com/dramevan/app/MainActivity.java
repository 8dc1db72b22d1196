package com.dramevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The live-update bundle or the packaged assets are chosen before the bridge reads the
    // server path, and the plugins are registered before the bridge is built.
    DramevanLiveUpdatesPlugin.prepareServerBasePath(this);
    registerPlugin(DramevanContactPickerPlugin.class);
    registerPlugin(DramevanDevicePermissionsPlugin.class);
    registerPlugin(DramevanDistributionPlugin.class);
    registerPlugin(DramevanFileOperationGuardPlugin.class);
    registerPlugin(DramevanInvoiceScannerPlugin.class);
    registerPlugin(DramevanLiveUpdatesPlugin.class);
    registerPlugin(DramevanPrinterPlugin.class);
    registerPlugin(DramevanShortcutsPlugin.class);
    registerPlugin(DramevanSyncGuardPlugin.class);
    registerPlugin(DramevanSystemBarsPlugin.class);
    super.onCreate(savedInstanceState);

    getWindow().getDecorView().setBackgroundColor(DramevanSystemBarsPlugin.getPersistedSurfaceColor(this));
    WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
    // The policy is defined before any page script runs, where the WebView supports it.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(
        webView,
        DramevanDistributionPluginBase.buildDocumentStartScript(this),
        Collections.singleton("*")
      );
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // A shortcut tap reaches the running activity here (singleTask): it becomes the activity's
    // intent, where DramevanShortcutsPlugin.consumeDebtShortcutLaunch reads the launch.
    setIntent(intent);
    super.onNewIntent(intent);
  }
}
