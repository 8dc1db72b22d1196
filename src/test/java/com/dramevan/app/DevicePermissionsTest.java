/*
 * Checks the camera and photo permission methods of the device-permissions plugin. The test plays
 * the system dialog by granting or denying the one permission asked for and handing the outcome to
 * the activity. Each request stays pending until that dialog is played.
 */
package com.dramevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class DevicePermissionsTest {
    private static final String PLUGIN = "DramevanDevicePermissions";

    @Test
    public void cameraBeforeAndAfterTheUserGrantsIt() throws Exception {
        MainActivity main = WebLayer.launch().get();
        // Nothing has been granted on a fresh launch, so the check is false.
        assertFalse(data(main, "checkCamera").getBoolean("granted"));
        String request = WebLayer.call(main, PLUGIN, "requestCamera", null);
        answer(main, Manifest.permission.CAMERA, true);
        JSONObject granted = WebLayer.answer(request).getJSONObject("data");
        assertTrue(granted.getBoolean("granted"));
        assertEquals("granted", granted.getString("state"));
        assertTrue(data(main, "checkCamera").getBoolean("granted"));
        // Asked again after the grant, the request answers without another dialog being played.
        assertTrue(data(main, "requestCamera").getBoolean("granted"));
    }

    @Test
    public void photosUseReadMediaImagesAndADenialResolves() throws Exception {
        MainActivity main = WebLayer.launch().get();
        assertFalse(data(main, "checkPhotos").getBoolean("granted"));
        String request = WebLayer.call(main, PLUGIN, "requestPhotos", null);
        // The photo request has to ask for READ_MEDIA_IMAGES alone. A denial still resolves, with
        // granted false, rather than rejecting.
        answer(main, Manifest.permission.READ_MEDIA_IMAGES, false);
        assertFalse(WebLayer.answer(request).getJSONObject("data").getBoolean("granted"));
    }

    private static JSONObject data(MainActivity main, String method) throws Exception {
        return WebLayer.answer(WebLayer.call(main, PLUGIN, method, null)).getJSONObject("data");
    }

    /** Plays the system permission dialog, with the user's answer. */
    private static void answer(MainActivity main, String permission, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest asked;
        // The permission request is made asynchronously, so the main looper is drained until it is
        // recorded.
        while ((asked = shadowOf(main).getLastRequestedPermission()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly one permission must be requested per call.
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        // Granting on the shadow application is what later check calls see; the result array alone
        // only answers the pending request.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }
}
