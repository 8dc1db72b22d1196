/*
 * Lets the web layer pick one phone entry from the system contacts app. pickPhoneContact launches
 * the picker, and onContactPicked reads the chosen row's display name and number and resolves
 * them. Backing out resolves with cancelled set to true rather than rejecting, so callers see
 * rejections only for real failures.
 */
package com.dramevan.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DramevanContactPicker")
public class DramevanContactPickerPlugin extends Plugin {
    @PluginMethod
    public void pickPhoneContact(PluginCall call) {
        // Picking from the phone data URI returns a single number row, so the result URI can be
        // queried directly for name and number.
        Intent pickIntent = new Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        );

        try {
            // The string must match the @ActivityCallback method name below, which Capacitor looks
            // up when the picker returns.
            startActivityForResult(call, pickIntent, "onContactPicked");
        } catch (Exception error) {
            call.reject("No se pudo abrir la lista de contactos.", "contact_picker_unavailable");
        }
    }

    @ActivityCallback
    private void onContactPicked(PluginCall call, ActivityResult result) {
        if (call == null) return;

        JSObject payload = new JSObject();
        Intent data = result.getData();

        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            payload.put("cancelled", true);
            call.resolve(payload);
            return;
        }

        Uri contactUri = data.getData();
        String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        try (Cursor cursor = getContext().getContentResolver().query(
            contactUri,
            projection,
            null,
            null,
            null
        )) {
            if (cursor == null || !cursor.moveToFirst()) {
                call.reject("No se pudo leer el contacto seleccionado.", "contact_picker_empty");
                return;
            }

            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // A missing column gives an empty string instead of failing. getString can still
            // return null when the row holds no value.
            String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
            String phone = numberIndex >= 0 ? cursor.getString(numberIndex) : "";

            payload.put("name", name);
            payload.put("phone", phone);
            payload.put("cancelled", false);
            call.resolve(payload);
        } catch (Exception error) {
            call.reject("No se pudo leer el contacto seleccionado.", "contact_picker_read_failed");
        }
    }
}
