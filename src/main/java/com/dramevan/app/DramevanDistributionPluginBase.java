/*
 * Base for each build flavor's distribution plugin. It publishes a policy object built from
 * BuildConfig values plus the installed version code, both to plugin calls and as a frozen global
 * script for the web page. It also opens the account-center page in a browser, and subclasses
 * supply openNativeUpdate.
 */
package com.dramevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Locale;

/**
 * Informacion de distribucion y comercio
 * segun el sabor Android compilado.
 */
public abstract class DramevanDistributionPluginBase extends Plugin {
    public static final int POLICY_SCHEMA_VERSION = 1;
    /**
     * Name of the window property that the start script defines.
     */
    public static final String POLICY_GLOBAL = "__DRAMEVAN_DISTRIBUTION_POLICY__";
    private static final String PUBLIC_SLUG_PATTERN = "[a-z0-9]+(?:-[a-z0-9]+)*";

    @PluginMethod
    public void getPolicy(PluginCall call) {
        call.resolve(buildPolicy(getContext()));
    }

    @PluginMethod
    public void openAccountCenter(PluginCall call) {
        String storeSlug = "";
        // The slug is trimmed and lowercased: " My-Store " becomes "my-store" and is accepted.
        // "my--store" and "my_store" are rejected, because the pattern allows only letter-digit
        // runs joined by single hyphens. An empty slug adds no store parameter.
        String rawSlug = call.getString("storeSlug", "");
        if (rawSlug != null) {
            storeSlug = rawSlug.trim().toLowerCase(Locale.ROOT);
        }
        if (!storeSlug.isEmpty() && (storeSlug.length() > 70 || !storeSlug.matches(PUBLIC_SLUG_PATTERN))) {
            call.reject("store_slug_invalid");
            return;
        }

        Uri.Builder destination = Uri.parse(BuildConfig.DRAMEVAN_ACCOUNT_CENTER_URL).buildUpon();
        if (!storeSlug.isEmpty()) {
            destination.appendQueryParameter("store", storeSlug);
        }

        try {
            // The policy is returned only after the browser intent starts. Any failure, such as no
            // app handling the view intent, rejects the call.
            openExternalUri(destination.build());
            JSObject result = buildPolicy(getContext());
            result.put("opened", true);
            result.put("destination", "account_center");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("account_center_unavailable");
        }
    }

    protected final void openExternalUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from a plain Context with no activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    public static JSObject buildPolicy(Context context) {
        JSObject policy = new JSObject();
        policy.put("schemaVersion", POLICY_SCHEMA_VERSION);
        policy.put("distribution", BuildConfig.DRAMEVAN_DISTRIBUTION);
        policy.put("subscriptionCommerce", BuildConfig.DRAMEVAN_SUBSCRIPTION_COMMERCE);
        policy.put("binaryUpdates", BuildConfig.DRAMEVAN_BINARY_UPDATES);
        policy.put("nativeBuild", getNativeBuild(context));
        return policy;
    }

    /**
     * Embeds the policy JSON in a self-running script. defineProperty makes the global frozen,
     * read-only, non-configurable and hidden from enumeration. If defineProperty throws, the
     * script falls back to a plain assignment of the frozen object.
     */
    public static String buildDocumentStartScript(Context context) {
        String policyJson = buildPolicy(context).toString();
        return "(function(){"
                + "try{Object.defineProperty(window,'" + POLICY_GLOBAL + "',{value:Object.freeze(" + policyJson
                + "),writable:false,configurable:false,enumerable:false});}"
                + "catch(error){window." + POLICY_GLOBAL + "=Object.freeze(" + policyJson + ");}"
                + "})();";
    }

    protected static long getNativeBuild(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices read the int versionCode field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
        } catch (Exception error) {
            // A failed lookup reports build 1 instead of throwing.
            return 1L;
        }
    }

    public abstract void openNativeUpdate(PluginCall call);
}
