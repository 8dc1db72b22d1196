/*
 * Drives the DramevanPrinter plugin through WebLayer, with PrintManager.print replaced by
 * PrintSpooler, which records each job's name and attributes instead of spooling. For printHtml
 * the test first plays the offscreen page finishing its load and only then waits for the answer.
 * It then checks the job name, paper size and margins handed to the print manager. Blank or
 * oversized HTML is expected to come back as an error code, with no page load played.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.class, PrinterTest.PrintSpooler.class})
public class PrinterTest {
    private static final String PLUGIN = "DramevanPrinter";

    @Test
    public void htmlIsHandedToThePrintManagerWithItsPaperSize() throws Exception {
        MainActivity main = WebLayer.launch().get();
        String print = WebLayer.call(main, PLUGIN, "printHtml", new JSONObject()
            .put("html", "<h1>Factura 1024</h1>").put("jobName", "Factura\n1024").put("paperSize", "80MM"));
        // The answer is awaited only after finishPageLoad returns, so the page load is finished
        // before the test looks for the plugin's reply.
        JSONObject printed = WebLayer.answer(finishPageLoad(print)).getJSONObject("data");
        assertTrue(printed.getBoolean("opened"));
        // The newline in the requested job name comes out as a space in the name given to the
        // print manager.
        assertEquals("Factura 1024", PrintSpooler.names.get(0));
        PrintAttributes.MediaSize receipt = PrintSpooler.attributes.get(0).getMediaSize();
        // 80MM becomes mils: 80 mm / 25.4 = 3.1496 in, so 3150 mils wide; 7087 mils is 180 mm (180
        // / 25.4 = 7.0866 in).
        assertEquals(3150, receipt.getWidthMils());
        assertEquals(7087, receipt.getHeightMils());
        // 118 mils is a 3 mm margin (3 / 25.4 = 0.1181 in).
        assertEquals(118, PrintSpooler.attributes.get(0).getMinMargins().getLeftMils());

        WebLayer.answer(finishPageLoad(WebLayer.call(main, PLUGIN, "printHtml",
            new JSONObject().put("html", "<p>A4</p>").put("paperSize", "a4"))));
        // The lower-case "a4" still maps to ISO_A4, so the paper size name is matched whatever its
        // case. The recorded lists are static and never cleared, so index 1 assumes this is the
        // second job recorded.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintSpooler.attributes.get(1).getMediaSize());
    }

    @Test
    public void emptyAndTooLargeHtmlAreRejected() throws Exception {
        MainActivity main = WebLayer.launch().get();
        assertEquals("printing_empty", WebLayer.answer(WebLayer.call(main, PLUGIN, "printHtml",
            new JSONObject().put("html", " \n "))).getJSONObject("error").getString("code"));
        assertEquals("printing_too_large", WebLayer.answer(WebLayer.call(main, PLUGIN, "printHtml",
            new JSONObject().put("html", "x".repeat(2_000_001)))).getJSONObject("error").getString("code"));
    }

    /** Plays the WebView engine: the offscreen page finishes loading. */
    private static String finishPageLoad(String call) throws Exception {
        // Clearing the field first makes the loop wait for the view loaded by this call, not one
        // left over from an earlier call.
        WebLayer.lastLoaded = null;
        while (WebLayer.lastLoaded == null) {
            // Each pass runs the work posted to the main looper, such as creating the offscreen
            // view and loading the HTML. The sleep gives other threads time between passes. Unlike
            // WebLayer.answers, this loop has no deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        WebView view = WebLayer.lastLoaded;
        // Robolectric renders nothing, so the page-finished event is sent by hand to the
        // WebViewClient the plugin set on the view; the URL passed here is arbitrary.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/");
        return call;
    }

    /** Plays the print spooler: keeps what each print job was handed. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        static final List<String> names = new CopyOnWriteArrayList<>();
        static final List<PrintAttributes> attributes = new CopyOnWriteArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
            names.add(name);
            attributes.add(printAttributes);
            // A null PrintJob goes back to the plugin, and the first test still expects "opened"
            // to be true.
            return null;
        }
    }
}
