/*
 * Starts and stops the foreground service that keeps a file operation alive, passing the caller's
 * title and body into its start intent. Each method answers with the state it asked for, not the
 * state the service reached.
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

@CapacitorPlugin(name = "DramevanFileOperationGuard")
public class DramevanFileOperationGuardPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    Context context = getContext();
    // The service cleans the texts and falls back to its defaults for empty ones.
    Intent intent = DramevanFileOperationForegroundService.createStartIntent(
      context,
      call.getString("title", ""),
      call.getString("body", "")
    );
    // ContextCompat uses startForegroundService from API 26 and plain startService below it.
    ContextCompat.startForegroundService(context, intent);

    JSObject result = new JSObject();
    result.put("supported", true);
    result.put("active", true);
    call.resolve(result);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context context = getContext();
    // The reply reports inactive whether or not a service was running.
    context.stopService(new Intent(context, DramevanFileOperationForegroundService.class));

    JSObject result = new JSObject();
    result.put("supported", true);
    result.put("active", false);
    call.resolve(result);
  }
}
