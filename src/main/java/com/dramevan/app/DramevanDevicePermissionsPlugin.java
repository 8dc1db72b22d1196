/*
 * Reports and requests camera and photo-library permissions for the web layer. Each call resolves
 * with the state as text plus a granted flag. Photo calls use the READ_MEDIA_IMAGES alias on
 * Android 13 and newer and READ_EXTERNAL_STORAGE below that. A google_play distribution skips
 * photo permissions and answers granted with access set to "system_picker". Request methods
 * resolve at once when the permission is already granted; otherwise the system dialog runs and the
 * named callback resolves afterwards.
 */
package com.dramevan.app;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "DramevanDevicePermissions",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "photosLegacy", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "photosAndroid13", strings = { Manifest.permission.READ_MEDIA_IMAGES })
    }
)
public class DramevanDevicePermissionsPlugin extends Plugin {
    private static final String CAMERA_ALIAS = "camera";
    private static final String PHOTOS_ANDROID_13_ALIAS = "photosAndroid13";
    private static final String PHOTOS_LEGACY_ALIAS = "photosLegacy";
    private static final String GOOGLE_PLAY_DISTRIBUTION = "google_play";

    private boolean usesSystemPhotoPickerWithoutBroadAccess() {
        // Only the Play build relies on the system photo picker instead of media permissions.
        return GOOGLE_PLAY_DISTRIBUTION.equals(BuildConfig.DRAMEVAN_DISTRIBUTION);
    }

    // Fixed answer that reads as granted, so the web layer goes straight to the system picker
    // without prompting.
    private JSObject buildSystemPhotoPickerResult() {
        JSObject result = new JSObject();
        result.put("state", PermissionState.GRANTED.toString());
        result.put("granted", true);
        result.put("access", "system_picker");
        return result;
    }

    private String getPhotosAlias() {
        // TIRAMISU is API 33, where READ_MEDIA_IMAGES replaces broad storage read access for
        // images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return PHOTOS_ANDROID_13_ALIAS;
        return PHOTOS_LEGACY_ALIAS;
    }

    private JSObject buildResult(String alias) {
        PermissionState state = getPermissionState(alias);
        JSObject result = new JSObject();
        result.put("state", state.toString());
        result.put("granted", state == PermissionState.GRANTED);
        return result;
    }

    @PluginMethod
    public void checkCamera(PluginCall call) {
        call.resolve(buildResult(CAMERA_ALIAS));
    }

    @PluginMethod
    public void requestCamera(PluginCall call) {
        if (getPermissionState(CAMERA_ALIAS) == PermissionState.GRANTED) {
            call.resolve(buildResult(CAMERA_ALIAS));
            return;
        }
        // Capacitor resolves the callback by this string to the @PermissionCallback method below,
        // so a rename must change both.
        requestPermissionForAlias(CAMERA_ALIAS, call, "cameraPermissionCallback");
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        call.resolve(buildResult(CAMERA_ALIAS));
    }

    @PluginMethod
    public void checkPhotos(PluginCall call) {
        if (usesSystemPhotoPickerWithoutBroadAccess()) {
            call.resolve(buildSystemPhotoPickerResult());
            return;
        }

        String alias = getPhotosAlias();
        call.resolve(buildResult(alias));
    }

    @PluginMethod
    public void requestPhotos(PluginCall call) {
        if (usesSystemPhotoPickerWithoutBroadAccess()) {
            call.resolve(buildSystemPhotoPickerResult());
            return;
        }

        String alias = getPhotosAlias();
        if (getPermissionState(alias) == PermissionState.GRANTED) {
            call.resolve(buildResult(alias));
            return;
        }
        requestPermissionForAlias(alias, call, "photosPermissionCallback");
    }

    @PermissionCallback
    private void photosPermissionCallback(PluginCall call) {
        // Recomputes the alias; the SDK level is unchanged, so it matches the one requested. A
        // denial still resolves, with granted false.
        call.resolve(buildResult(getPhotosAlias()));
    }
}
