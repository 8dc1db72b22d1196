/*
 * Exercises the invoice-scanner plugin end to end. MainActivity asks for a scanner activity, and
 * the test starts that activity itself. The test then answers the scanner's camera request with
 * rendered invoice pages and a PDF, waits for the scanner to finish, and hands its result back to
 * MainActivity. The launch and scannerController fields carry the current scanner between
 * startScanner and finishScanner, so each scan must run startScanner, returnFromScanner and
 * finishScanner in that order. Native graphics mode is set so the rendered pages hold real pixels
 * for text recognition.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceScannerTest {
    private static final String PLUGIN = "DramevanInvoiceScanner";
    /**
     * The scanner launch that MainActivity recorded; finishScanner answers it with its request
     * code.
     */
    private ShadowActivity.IntentForResult launch;
    /**
     * The controller of the newest scanner activity, kept so a configuration change can recreate
     * it.
     */
    private ActivityController<DramevanInvoiceScannerActivity> scannerController;

    @Test
    public void scanThroughTheBridgeGivesOcrJpegsPdfAndProgress() throws Exception {
        MainActivity main = WebLayer.launch().get();
        String events = WebLayer.call(main, PLUGIN, "addListener", new JSONObject().put("eventName", "invoiceScanProgress"));
        // A limit of 3 leaves room for the 2 pages returned below.
        String scan = WebLayer.call(main, PLUGIN, "scanInvoiceDocument", new JSONObject().put("pageLimit", 3));
        Activity scanner = startScanner(main);
        returnFromScanner(scanner, Activity.RESULT_OK, scannedPages(main, 2));
        // The device turns while the pages are processed: the same scanner carries on.
        RuntimeEnvironment.setQualifiers("+land");
        // The recreated activity is the one whose finish is awaited and whose result is returned.
        finishScanner(main, scannerController.configurationChange().get());

        JSONObject result = WebLayer.answer(scan).getJSONObject("data");
        assertEquals(2, result.getInt("pageCount"));
        JSONArray pages = result.getJSONArray("pages");
        for (int index = 0; index < 2; index++) {
            JSONObject page = pages.getJSONObject(index);
            String text = page.getString("text").toUpperCase();
            // Both pages carry the same lines, so every word, including the subtotal amount, is
            // expected on each page.
            for (String word : new String[] {"FACTURA", "NIT", "FECHA", "CANTIDAD", "PRECIO", "SUBTOTAL", "IVA", "TOTAL", "1.250.000,00"}) {
                assertTrue(word + " in " + text, text.contains(word));
            }
            JSONObject element = page.getJSONArray("blocks").getJSONObject(0)
                .getJSONArray("lines").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
            assertTrue(element.getDouble("confidence") > 0.5);
            assertEquals(4, element.getJSONArray("cornerPoints").length());
            // Page images are handed back as content URIs under the app's file provider, not as
            // file paths.
            assertTrue(page.getString("imageUri").startsWith("content://com.dramevan.app.fileprovider/"));
            assertEquals("image/jpeg", page.getString("mimeType"));
        }
        assertTrue(result.getJSONObject("pdf").getLong("sizeBytes") > 0);
        assertFalse(result.getJSONObject("compression").getBoolean("pdfRegenerated"));
        assertTrue(result.getString("resultUri").endsWith("/result.json"));
        assertTrue(result.getBoolean("native"));

        List<String> stages = new ArrayList<>();
        // Exactly seven progress events are read. Stages without a page report 0, each OCR stage
        // reports its page, and complete reports the page count of 2.
        for (JSONObject event : WebLayer.answers(events, 7)) {
            JSONObject data = event.getJSONObject("data");
            stages.add(data.getString("stage") + data.getInt("page"));
        }
        assertEquals(List.of("launching0", "capturing0", "processing0", "ocr1", "ocr2", "compressing0", "complete2"), stages);
    }

    @Test
    public void cancelLimitAndBusyBranches() throws Exception {
        MainActivity main = WebLayer.launch().get();
        String cancelled = WebLayer.call(main, PLUGIN, "scanInvoiceDocument", null);
        Activity scanner = startScanner(main);
        // While the first scan is open, a second call is refused at once instead of being queued.
        JSONObject busy = WebLayer.answer(WebLayer.call(main, PLUGIN, "scanInvoiceDocument", null));
        assertEquals("invoice_scan_busy", busy.getJSONObject("error").getString("code"));
        JSONObject cancel = WebLayer.answer(WebLayer.call(main, PLUGIN, "cancelInvoiceScan", null)).getJSONObject("data");
        assertTrue(cancel.getBoolean("requested"));
        // Even though the scanner returns a page, the earlier cancel request turns the result into
        // a cancellation.
        returnFromScanner(scanner, Activity.RESULT_OK, scannedPages(main, 1));
        finishScanner(main, scanner);
        assertTrue(WebLayer.answer(cancelled).getJSONObject("data").getBoolean("cancelled"));

        String tooMany = WebLayer.call(main, PLUGIN, "scanInvoiceDocument", new JSONObject().put("pageLimit", 1));
        scanner = startScanner(main);
        // Two pages against a limit of 1 reject the scan instead of trimming it.
        returnFromScanner(scanner, Activity.RESULT_OK, scannedPages(main, 2));
        finishScanner(main, scanner);
        assertEquals("invoice_scan_page_limit_exceeded", WebLayer.answer(tooMany).getJSONObject("error").getString("code"));

        String dismissed = WebLayer.call(main, PLUGIN, "scanInvoiceDocument", null);
        scanner = startScanner(main);
        // Dismissing the scanner with no data resolves as cancelled, not as an error.
        returnFromScanner(scanner, Activity.RESULT_CANCELED, null);
        finishScanner(main, scanner);
        assertTrue(WebLayer.answer(dismissed).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void cleanupAndCapabilities() throws Exception {
        MainActivity main = WebLayer.launch().get();
        // An id shaped as a relative path is refused before any file is touched.
        JSONObject invalid = WebLayer.answer(WebLayer.call(main, PLUGIN, "cleanupInvoiceScan", new JSONObject().put("scanId", "../x")));
        assertEquals("invoice_scan_invalid_id", invalid.getJSONObject("error").getString("code"));

        File old = new File(DramevanInvoiceScannerStorage.root(main), DramevanInvoiceScannerStorage.createScanId());
        File recent = new File(DramevanInvoiceScannerStorage.root(main), DramevanInvoiceScannerStorage.createScanId());
        assertTrue(old.mkdirs() && recent.mkdirs());
        // The old folder is dated 25 hours back, and only it is deleted; the fresh one survives.
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        JSONObject expired = WebLayer.answer(WebLayer.call(main, PLUGIN, "cleanupExpiredInvoiceScans", null)).getJSONObject("data");
        assertEquals(1, expired.getInt("deleted"));
        assertFalse(old.exists());
        assertTrue(recent.exists());

        JSONObject cleaned = WebLayer.answer(WebLayer.call(main, PLUGIN, "cleanupInvoiceScan",
            new JSONObject().put("scanId", recent.getName().toUpperCase()))).getJSONObject("data");
        assertTrue(cleaned.getBoolean("cleaned"));
        assertFalse(recent.exists());

        JSONObject capabilities = WebLayer.answer(WebLayer.call(main, PLUGIN, "getCapabilities", null)).getJSONObject("data");
        // The scanner is reported unsupported in this test environment, and the reason code is
        // checked.
        assertFalse(capabilities.getBoolean("supported"));
        assertEquals("google_play_services_unavailable", capabilities.getString("reason"));
    }

    /** Plays the launcher: starts the scanner activity that the plugin asked MainActivity for. */
    private Activity startScanner(MainActivity main) throws Exception {
        // Skips the scanner screens that earlier scanners started.
        while ((launch = shadowOf(main).getNextStartedActivityForResult()) == null || launch.intent.getComponent() == null) {
            // The plugin's request for the scanner activity arrives asynchronously, hence the
            // polling.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // setup runs the activity through create, start and resume; idling afterwards lets it
        // issue its camera request.
        scannerController = Robolectric.buildActivity(DramevanInvoiceScannerActivity.class, launch.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return scannerController.get();
    }

    /** Plays the camera screen: answers the scanner's intent sender. */
    private static void returnFromScanner(Activity scanner, int resultCode, Intent data) {
        // The scanner's camera screen is launched through an intent sender, so its request code
        // comes from the last intent-sender request.
        shadowOf(scanner).callOnActivityResult(shadowOf(scanner).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    /** Plays the launcher again: hands the scanner's result back to MainActivity. */
    private void finishScanner(MainActivity main, Activity scanner) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000L;
        // Page processing runs off the main thread, so the loop keeps draining the main looper for
        // up to two minutes. After the deadline, the current result is forwarded anyway.
        while (!scanner.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Forwarding the scanner's result code and intent to MainActivity stands in for the system
        // returning the scanner's result.
        shadowOf(main).callOnActivityResult(launch.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static Intent scannedPages(Activity context, int count) throws Exception {
        File folder = new File(context.getFilesDir(), "camera");
        folder.mkdirs();
        ArrayList<Uri> pages = new ArrayList<>();
        for (int page = 1; page <= count; page++) {
            // Each page is a white bitmap with black 42-pixel text, drawn 110 pixels apart from a
            // baseline of 160, so the nine lines end at 1040.
            Bitmap bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(42);
            // The first line ends in the page number, so the two pages differ only in that invoice
            // number.
            String[] lines = {
                "FACTURA DE VENTA No. 10" + page, "NIT 900.123.456-7", "Fecha 18/12/2026",
                "Producto  Cantidad  Precio  Total", "ART-001  2  250.000,00  500.000,00",
                "ART-002  3  250.000,00  750.000,00", "Subtotal 1.250.000,00", "IVA 237.500,00",
                "Total 1.487.500,00"};
            for (int line = 0; line < lines.length; line++) canvas.drawText(lines[line], 90, 160 + line * 110, paint);
            File file = new File(folder, "page-" + page + ".png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            pages.add(Uri.fromFile(file));
        }
        // The PDF is a minimal single-page document, so the result's PDF size is above zero.
        File pdf = new File(folder, "scan.pdf");
        try (FileOutputStream output = new FileOutputStream(pdf)) {
            output.write(("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }
        // The extras mirror those of a document-scanning result: the page URIs, the PDF URI and
        // the page count.
        return new Intent()
            .putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, pages)
            .putExtra(GmsDocumentScanningResult.EXTRA_PDF, Uri.fromFile(pdf))
            .putExtra(GmsDocumentScanningResult.EXTRA_PDF_PAGE_COUNT, count);
    }
}
