/*
 * Handles the native-update request of the direct flavour. It accepts only an https URL with a
 * host and opens it outside the app. It then answers with the distribution policy plus the opened
 * flag and destination, or rejects with one of two codes.
 */
package com.dramevan.app;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Distribution plugin of the direct flavour, whose native updates are a self-hosted APK opened in
 * the browser.
 */
@CapacitorPlugin(name = "DramevanDistribution")
public class DramevanDistributionPlugin extends DramevanDistributionPluginBase {
    @Override
    @PluginMethod
    public void openNativeUpdate(PluginCall call) {
        Uri destination = Uri.parse(call.getString("url", ""));
        // A missing url parses from the empty default and has no scheme, so it is rejected here
        // too. The scheme comparison is case-sensitive.
        if (!"https".equals(destination.getScheme()) || destination.getHost() == null) {
            call.reject("native_update_url_invalid");
            return;
        }

        try {
            openExternalUri(destination);
            JSObject result = buildPolicy(getContext());
            result.put("opened", true);
            result.put("destination", "native_update");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("native_update_unavailable");
        }
    }
}
