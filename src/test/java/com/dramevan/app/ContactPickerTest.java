/*
 * Drives the contact-picker plugin through the bridge in three rounds against a fake contacts
 * provider: a picked row, a cancelled pick, and a picked row that has no data. Each round polls
 * until the plugin has started the system picker, then answers it as the picker would and reads
 * the plugin's reply.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class ContactPickerTest {
    @Test
    public void pickedCancelledAndUnreadableContacts() throws Exception {
        // Registering under the contacts authority routes the plugin's query for the picked data
        // URI to the Contacts class below.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MainActivity main = WebLayer.launch().get();

        JSONObject picked = pick(main, Activity.RESULT_OK, "content://com.android.contacts/data/7").getJSONObject("data");
        assertEquals("Ana Gómez", picked.getString("name"));
        assertEquals("+57 300 123 4567", picked.getString("phone"));
        assertFalse(picked.getBoolean("cancelled"));

        // A cancelled pick comes back with no result intent at all.
        assertTrue(pick(main, Activity.RESULT_CANCELED, null).getJSONObject("data").getBoolean("cancelled"));
        assertEquals("contact_picker_empty",
            pick(main, Activity.RESULT_OK, "content://com.android.contacts/data/8").getJSONObject("error").getString("code"));
    }

    /** Plays the system contact picker, answering with the given contact row. */
    private static JSONObject pick(MainActivity main, int resultCode, String contact) throws Exception {
        String call = WebLayer.call(main, "DramevanContactPicker", "pickPhoneContact", null);
        ShadowActivity.IntentForResult started;
        // The call reaches the plugin asynchronously, so the main looper is drained and the thread
        // yields until the pick request appears.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(Phone.CONTENT_URI, started.intent.getData());
        Intent data = contact == null ? null : new Intent().setData(Uri.parse(contact));
        shadowOf(main).callOnActivityResult(started.requestCode, resultCode, data);
        return WebLayer.answer(call);
    }

    /** The contacts provider: row 7 is a phone contact, row 8 has been deleted. */
    public static class Contacts extends HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row is positional, so the plugin's projection has to list the name column before
            // the phone column. Any other id, such as 8, yields an empty cursor.
            if ("7".equals(uri.getLastPathSegment())) cursor.addRow(new Object[] {"Ana Gómez", "+57 300 123 4567"});
            return cursor;
        }
    }
}
