/*
 * Lets the web layer start and stop the sync notification service. start clamps pendingCount to at
 * least 1 and launches the service through ContextCompat.startForegroundService. Calling start
 * again while the service runs updates the count shown. Both methods resolve at once with the
 * requested state, not a confirmed one.
 */
package com.dramevan.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DramevanSyncGuard")
public class DramevanSyncGuardPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    Context context = getContext();
    int pendingCount = Math.max(1, call.getInt("pendingCount", 1));
    Intent intent = DramevanSyncForegroundService.createStartIntent(context, pendingCount);
    ContextCompat.startForegroundService(context, intent);

    JSObject result = new JSObject();
    result.put("supported", true);
    result.put("active", true);
    result.put("pendingCount", pendingCount);
    call.resolve(result);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context context = getContext();
    context.stopService(new Intent(context, DramevanSyncForegroundService.class));

    JSObject result = new JSObject();
    result.put("supported", true);
    result.put("active", false);
    call.resolve(result);
  }
}
