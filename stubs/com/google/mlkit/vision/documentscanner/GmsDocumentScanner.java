// Stand-in for Google Play services' document scanner client. The scanner screen is a part of the
// device that is not rebuilt here: the intent sender starts ACTION_SCAN with the options as extras,
// and whoever plays the camera answers with GmsDocumentScanningResult's extras.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.ACTION_SCAN";

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = new Intent(ACTION_SCAN)
                .putExtra("galleryImportAllowed", options.galleryImportAllowed)
                .putExtra("pageLimit", options.pageLimit)
                .putExtra("resultFormats", options.resultFormats)
                .putExtra("scannerMode", options.scannerMode);
        PendingIntent pending = PendingIntent.getActivity(
                activity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(pending.getIntentSender());
    }
}
