/*
 * Checks the direct flavour's distribution plugin through the bridge: the policy it reports, the
 * account-center link it opens in a browser, and the https rule for native-update links. Each
 * opened link is read back as the next started activity, which also consumes it. A null afterwards
 * therefore shows that nothing else was opened.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class DistributionTest {
    private static final String PLUGIN = "DramevanDistribution";

    @Test
    public void policyAccountCenterAndNativeUpdate() throws Exception {
        MainActivity main = WebLayer.launch().get();
        JSONObject policy = WebLayer.answer(WebLayer.call(main, PLUGIN, "getPolicy", null)).getJSONObject("data");
        assertEquals(1, policy.getInt("schemaVersion"));
        assertEquals("direct", policy.getString("distribution"));
        assertEquals("full", policy.getString("subscriptionCommerce"));
        assertEquals("self_hosted_apk", policy.getString("binaryUpdates"));
        // The native build reported by the policy is 110, the same number the live-updates status
        // reports.
        assertEquals(110, policy.getInt("nativeBuild"));

        JSONObject opened = WebLayer.answer(WebLayer.call(main, PLUGIN, "openAccountCenter",
            new JSONObject().put("storeSlug", " Mi-Tienda "))).getJSONObject("data");
        assertTrue(opened.getBoolean("opened"));
        assertEquals("account_center", opened.getString("destination"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://accounts.example/cuenta/plan?store=mi-tienda", browser.getDataString());

        JSONObject update = WebLayer.answer(WebLayer.call(main, PLUGIN, "openNativeUpdate",
            new JSONObject().put("url", "https://app-host.example/android/dramevan-110.apk"))).getJSONObject("data");
        assertEquals("native_update", update.getString("destination"));
        assertEquals("https://app-host.example/android/dramevan-110.apk", shadowOf(main).getNextStartedActivity().getDataString());
        JSONObject plain = WebLayer.answer(WebLayer.call(main, PLUGIN, "openNativeUpdate",
            new JSONObject().put("url", "http://app-host.example/android/dramevan-110.apk")));
        // The plugin rejects with the code as its message, so the message field is checked here.
        assertEquals("native_update_url_invalid", plain.getJSONObject("error").getString("message"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void storeSlugRule() throws Exception {
        MainActivity main = WebLayer.launch().get();
        // With no slug at all, the plain plan URL opens without a store query.
        WebLayer.answer(WebLayer.call(main, PLUGIN, "openAccountCenter", null));
        assertEquals("https://accounts.example/cuenta/plan", shadowOf(main).getNextStartedActivity().getDataString());
        // Each rejected slug breaks one rule: a doubled hyphen, a leading or trailing hyphen, a
        // space, or a length of 71 characters.
        for (String slug : new String[] {"a--b", "-tienda", "tienda-", "mi tienda", "x".repeat(71)}) {
            JSONObject answer = WebLayer.answer(WebLayer.call(main, PLUGIN, "openAccountCenter", new JSONObject().put("storeSlug", slug)));
            assertFalse(slug, answer.getBoolean("success"));
            assertEquals("store_slug_invalid", answer.getJSONObject("error").getString("message"));
        }
        // Null here shows that no rejected slug opened a browser.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // 70 characters is still accepted, so the length limit sits exactly between 70 and 71.
        WebLayer.answer(WebLayer.call(main, PLUGIN, "openAccountCenter", new JSONObject().put("storeSlug", "x".repeat(70))));
        assertEquals("https://accounts.example/cuenta/plan?store=" + "x".repeat(70), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
