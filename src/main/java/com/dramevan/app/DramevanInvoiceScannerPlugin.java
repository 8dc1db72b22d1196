/*
 * Bridges the web layer to a native invoice scanner. scanInvoiceDocument claims one active scan id
 * and starts DramevanInvoiceScannerActivity for a result. scanInvoiceDocumentResult then turns the
 * returned intent into one of three outcomes: a resolved JSON page set, a cancelled result, or a
 * rejection with a whitelisted error code. While a scan is active, progress from
 * DramevanInvoiceScannerProgressRegistry is forwarded as invoiceScanProgress events, filtered by
 * activeScanId. Per-scan files live under DramevanInvoiceScannerStorage and are removed on
 * failure, on request, or by age; age sweeps run on one background thread, starting when the
 * plugin loads.
 */
package com.dramevan.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "DramevanInvoiceScanner")
public class DramevanInvoiceScannerPlugin extends Plugin implements DramevanInvoiceScannerProgressRegistry.Listener {
    /**
     * Bounds for cleanupExpiredInvoiceScans: a requested age is clamped to between one minute and
     * seven days (604,800,000 ms).
     */
    private static final long MIN_CLEANUP_AGE_MS = 60_000L;
    private static final long MAX_CLEANUP_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Total device RAM below about 1.7 GB makes getCapabilities report the scanner as unsupported.
     */
    private static final long MIN_SCANNER_RAM_BYTES = 1_700_000_000L;
    /**
     * Twice the 12 MiB representation limit, 25,165,824 bytes, caps how much of result.json
     * readBoundedUtf8 will load.
     */
    private static final int MAX_RESULT_JSON_BYTES = (int) DramevanInvoiceScannerStorage.MAX_REPRESENTATION_BYTES * 2;

    /**
     * A single thread runs the expiry sweeps one after another, off the calling thread;
     * handleOnDestroy stops it.
     */
    private final ExecutorService maintenanceExecutor = Executors.newSingleThreadExecutor();
    /**
     * Empty means no scan is running. It is set on launch and cleared when the activity result
     * arrives or the launch fails. It is volatile so a write here is seen by whichever thread
     * later reads it in onProgress or a plugin method.
     */
    private volatile String activeScanId = "";

    @Override
    public void load() {
        // Paired with the removal in handleOnDestroy, so the static registry stops calling this
        // instance once it is destroyed.
        DramevanInvoiceScannerProgressRegistry.addListener(this);
        maintenanceExecutor.execute(() -> DramevanInvoiceScannerStorage.cleanupExpired(
                getContext(),
                DramevanInvoiceScannerStorage.DEFAULT_RETENTION_MS
        ));
    }

    @Override
    protected void handleOnDestroy() {
        DramevanInvoiceScannerProgressRegistry.removeListener(this);
        // shutdownNow drops queued sweeps and interrupts a running one before the base class tears
        // down.
        maintenanceExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    @Override
    public void onProgress(String scanId, String stage, int page, int totalPages) {
        // Events for any scan other than the active one are dropped, including events that arrive
        // after the result has cleared activeScanId.
        if (!scanId.equals(activeScanId)) return;
        JSObject payload = new JSObject();
        payload.put("scanId", scanId);
        payload.put("stage", stage);
        payload.put("page", page);
        payload.put("totalPages", totalPages);
        // The false flag tells Capacitor not to retain the event for listeners that register
        // later.
        notifyListeners("invoiceScanProgress", payload, false);
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) activityManager.getMemoryInfo(memoryInfo);
        // With no ActivityManager the memory check fails, so the device is reported unsupported.
        boolean memoryReady = activityManager != null && memoryInfo.totalMem >= MIN_SCANNER_RAM_BYTES;
        boolean playServicesReady =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
        boolean supported = memoryReady && playServicesReady;

        JSObject result = new JSObject();
        result.put("supported", supported);
        result.put("native", true);
        result.put("platform", "android");
        // captureReady follows supported, while ocrReady and the feature flags below are reported
        // true regardless of the device checks.
        result.put("captureReady", supported);
        result.put("ocrReady", true);
        result.put("ocrModel", "latin_bundled");
        result.put("maxPages", DramevanInvoiceScannerStorage.MAX_PAGES);
        result.put("maxRepresentationBytes", DramevanInvoiceScannerStorage.MAX_REPRESENTATION_BYTES);
        result.put("jpeg", true);
        result.put("pdf", true);
        result.put("galleryImport", true);
        result.put("structuredBoundingBoxes", true);
        result.put("progressEvents", true);
        result.put("cleanup", true);
        // Missing Play services is reported first when both checks fail; a 1.5 GB device that has
        // Play services gets supported false with reason "insufficient_memory".
        result.put("reason", supported ? "" : !playServicesReady ? "google_play_services_unavailable" : "insufficient_memory");
        call.resolve(result);
    }

    @PluginMethod
    public void scanInvoiceDocument(PluginCall call) {
        // Only one scan may run at a time; a second call is rejected until the first result has
        // been handled.
        if (!activeScanId.isEmpty()) {
            call.reject("Ya hay un escaneo en curso.", "invoice_scan_busy");
            return;
        }
        // The page limit is clamped to 1..MAX_PAGES: 0 becomes 1, 25 becomes 10, and a missing
        // value means 10.
        int pageLimit = Math.max(1, Math.min(
                DramevanInvoiceScannerStorage.MAX_PAGES,
                call.getInt("pageLimit", DramevanInvoiceScannerStorage.MAX_PAGES)
        ));
        boolean allowGalleryImport = call.getBoolean("allowGallery", true);
        String scanId = DramevanInvoiceScannerStorage.createScanId();
        // The id is claimed before launching so progress events for it pass the onProgress filter.
        activeScanId = scanId;
        // The saved call data drops the launch options and keeps the scan id, so the result
        // callback can recover the id from the call when the activity returns no intent.
        call.getData().remove("pageLimit");
        call.getData().remove("allowGallery");
        call.getData().put("scanId", scanId);

        Intent intent = new Intent(getContext(), DramevanInvoiceScannerActivity.class);
        // These extra keys are what the activity receives; the result intent is read back with the
        // same dramevanInvoice prefix.
        intent.putExtra("dramevanInvoiceScanId", scanId);
        intent.putExtra("dramevanInvoicePageLimit", pageLimit);
        intent.putExtra("dramevanInvoiceAllowGallery", allowGalleryImport);
        try {
            startActivityForResult(call, intent, "scanInvoiceDocumentResult");
        } catch (Exception error) {
            // Releasing the claim on a failed launch lets the next scanInvoiceDocument call
            // proceed.
            activeScanId = "";
            call.reject("No se pudo abrir el escáner.", "invoice_scan_launch_failed", error);
        }
    }

    @PluginMethod
    public void cancelInvoiceScan(PluginCall call) {
        // Without an explicit scanId the active one is used; an id that does not match the running
        // scan yields requested false rather than a rejection.
        String scanId = DramevanInvoiceScannerStorage.sanitizeScanId(call.getString("scanId", activeScanId));
        boolean requested =
                !scanId.isEmpty()
                && scanId.equals(activeScanId)
                && DramevanInvoiceScannerActivity.requestCancellation(scanId);
        JSObject result = new JSObject();
        result.put("requested", requested);
        result.put("scanId", requested ? scanId : "");
        // requiresUserDismissal mirrors requested; the scan's own outcome is still delivered to
        // the pending scanInvoiceDocument call through scanInvoiceDocumentResult.
        result.put("requiresUserDismissal", requested);
        call.resolve(result);
    }

    @PluginMethod
    public void cleanupInvoiceScan(PluginCall call) {
        String scanId = DramevanInvoiceScannerStorage.sanitizeScanId(call.getString("scanId", ""));
        if (scanId.isEmpty()) {
            call.reject("El identificador del escaneo no es válido.", "invoice_scan_invalid_id");
            return;
        }
        // The running scan's directory is left alone; it is cleared when its result is handled.
        if (scanId.equals(activeScanId)) {
            call.reject("El escaneo todavía está en curso.", "invoice_scan_busy");
            return;
        }
        // cleanupScan also reports true when the directory was already gone.
        boolean deleted = DramevanInvoiceScannerStorage.cleanupScan(getContext(), scanId);
        JSObject result = new JSObject();
        result.put("cleaned", deleted);
        result.put("scanId", scanId);
        call.resolve(result);
    }

    @PluginMethod
    public void cleanupExpiredInvoiceScans(PluginCall call) {
        long requestedAge = call.getLong("maxAgeMs", DramevanInvoiceScannerStorage.DEFAULT_RETENTION_MS);
        // Example: maxAgeMs 1000 becomes 60,000 and 30 days becomes 7 days; the default is 24
        // hours.
        long maxAgeMs = Math.max(MIN_CLEANUP_AGE_MS, Math.min(MAX_CLEANUP_AGE_MS, requestedAge));
        // The call resolves from the maintenance thread after its sweep, so it waits behind any
        // earlier sweep, including the one started in load.
        maintenanceExecutor.execute(() -> {
            int deleted = DramevanInvoiceScannerStorage.cleanupExpired(getContext(), maxAgeMs);
            JSObject result = new JSObject();
            result.put("cleaned", true);
            result.put("deleted", deleted);
            result.put("maxAgeMs", maxAgeMs);
            call.resolve(result);
        });
    }

    @ActivityCallback
    private void scanInvoiceDocumentResult(PluginCall call, ActivityResult activityResult) {
        Intent data = activityResult.getData();
        String scanId;
        // With no result intent the id comes from the call data stored at launch, falling back to
        // activeScanId.
        if (data == null) {
            String activeId = activeScanId;
            scanId = DramevanInvoiceScannerStorage.sanitizeScanId(call != null ? call.getString("scanId", activeId) : activeId);
        } else {
            scanId = DramevanInvoiceScannerStorage.sanitizeScanId(
                    data.getStringExtra("dramevanInvoiceScanId")
            );
        }
        String status = data == null ? "" : data.getStringExtra("dramevanInvoiceStatus");
        // Cleared before any branch, so every outcome, including a lost call, frees the scanner
        // for the next request.
        activeScanId = "";
        // With no call left to answer, the scan's files are discarded.
        if (call == null) {
            if (!scanId.isEmpty()) DramevanInvoiceScannerStorage.cleanupScan(getContext(), scanId);
            return;
        }
        // A cancelled scan resolves rather than rejects, with an empty pages array.
        if (activityResult.getResultCode() == android.app.Activity.RESULT_CANCELED
                || "cancelled".equals(status)) {
            JSObject cancelled = new JSObject();
            cancelled.put("scanId", scanId);
            cancelled.put("cancelled", true);
            cancelled.put("pages", new JSArray());
            call.resolve(cancelled);
            return;
        }
        if (activityResult.getResultCode() == android.app.Activity.RESULT_OK
                && "complete".equals(status)) {
            String resultPath = data.getStringExtra("dramevanInvoiceResultPath");
            try {
                // The path comes from the result intent, so it is checked against this scan's
                // directory before anything is read.
                File resultFile = validateResultFile(scanId, resultPath);
                // The file's JSON object becomes the resolved value, with native forced to true.
                JSObject result = new JSObject(readBoundedUtf8(resultFile));
                result.put("native", true);
                call.resolve(result);
            } catch (Exception error) {
                // A misplaced, missing, empty, oversized or unparsable result deletes the scan's
                // files before rejecting.
                if (!scanId.isEmpty()) DramevanInvoiceScannerStorage.cleanupScan(getContext(), scanId);
                call.reject("No se pudo recuperar el resultado del escaneo.", "invoice_scan_result_invalid", error);
            }
            return;
        }
        // Any other outcome, including RESULT_OK with a status other than complete, is a failure;
        // codes from the activity pass through sanitizeErrorCode.
        String errorCode = data == null
                ? "invoice_scan_failed"
                : sanitizeErrorCode(data.getStringExtra("dramevanInvoiceErrorCode"));
        if (!scanId.isEmpty()) DramevanInvoiceScannerStorage.cleanupScan(getContext(), scanId);
        call.reject(errorMessage(errorCode), errorCode);
    }

    private File validateResultFile(String scanId, String resultPath) throws Exception {
        // Canonical paths resolve ".." segments and symbolic links, so a path that only looks as
        // if it sits inside the scan directory fails the parent comparison.
        File scanDirectory = DramevanInvoiceScannerStorage.resolveScanDirectory(getContext(), scanId).getCanonicalFile();
        File resultFile = new File(resultPath == null ? "" : resultPath).getCanonicalFile();
        // The file must be named exactly result.json, sit directly in this scan's directory and be
        // a regular file; a null path is treated as empty.
        if (!resultFile.getParentFile().equals(scanDirectory)
                || !"result.json".equals(resultFile.getName())
                || !resultFile.isFile()) {
            throw new IllegalArgumentException("invalid_result_file");
        }
        return resultFile;
    }

    private String readBoundedUtf8(File file) throws Exception {
        // Size is checked up front and again while reading, since the file could change between
        // the two.
        if (file.length() <= 0L || file.length() > MAX_RESULT_JSON_BYTES) {
            throw new IllegalArgumentException("invalid_result_size");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream(
                     (int) Math.min(file.length(), 1024 * 1024)
             )) {
            byte[] buffer = new byte[32 * 1024];
            int total = 0;
            int read;
            // Bytes are counted as they arrive, so a file that grew past 25,165,824 bytes is still
            // cut off.
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_RESULT_JSON_BYTES) {
                    throw new IllegalArgumentException("invalid_result_size");
                }
                output.write(buffer, 0, read);
            }
            // Decoding happens once the whole file is in memory, so multi-byte UTF-8 characters
            // split across 32 KiB chunks stay intact.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private String sanitizeErrorCode(String errorCode) {
        // Only these codes reach JavaScript unchanged; anything else, null included, becomes
        // invoice_scan_failed.
        if ("invoice_scan_invalid_request".equals(errorCode)
                || "invoice_scan_unavailable".equals(errorCode)
                || "invoice_scan_launch_failed".equals(errorCode)
                || "invoice_scan_empty".equals(errorCode)
                || "invoice_scan_page_limit_exceeded".equals(errorCode)
                || "invoice_scan_too_large".equals(errorCode)
                || "invoice_scan_processing_failed".equals(errorCode)) {
            return errorCode;
        }
        return "invoice_scan_failed";
    }

    /**
     * Codes without their own message, such as invoice_scan_invalid_request or
     * invoice_scan_failed, share the generic text.
     */
    private String errorMessage(String errorCode) {
        if ("invoice_scan_unavailable".equals(errorCode)) {
            return "El escáner no está disponible en este dispositivo.";
        }
        if ("invoice_scan_empty".equals(errorCode)) return "No se capturaron páginas.";
        if ("invoice_scan_page_limit_exceeded".equals(errorCode)) {
            return "La factura supera el límite de 10 páginas.";
        }
        if ("invoice_scan_too_large".equals(errorCode)) {
            return "La factura supera el límite de 12 MB incluso después de optimizarla.";
        }
        return "No se pudo procesar la factura.";
    }
}
