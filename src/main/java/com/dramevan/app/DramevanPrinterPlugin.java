/*
 * Prints caller-supplied HTML through Android's print framework. printHtml validates the input and
 * clamps the paper options. On the UI thread, createPrintJob then loads the HTML into an
 * unattached WebView with JavaScript and file and content access turned off. When the page
 * finishes, the WebView's print adapter goes to PrintManager with attributes from
 * buildPrintAttributes, and the call resolves once the dialog is requested. The WebView stays in
 * activePrintViews until its job ends or printing fails, and releasePrintView destroys it.
 */
package com.dramevan.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "DramevanPrinter")
public class DramevanPrinterPlugin extends Plugin {
    /**
     * HTML longer than two million characters is rejected before any WebView is created.
     */
    private static final int MAX_HTML_CHARS = 2_000_000;
    /**
     * Interval between checks of whether a print job has ended.
     */
    private static final long PRINT_VIEW_RETENTION_MS = 5 * 60_000L;
    /**
     * Identity-based set holding strong references to WebViews still in use; membership also makes
     * releasePrintView act only once per view.
     */
    private final Set<WebView> activePrintViews = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Delayed release checks are posted to the main thread, where WebView calls belong.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html", "");
        if (html == null || html.trim().isEmpty()) {
            call.reject("No hay contenido para imprimir.", "printing_empty");
            return;
        }
        if (html.length() > MAX_HTML_CHARS) {
            call.reject("El comprobante supera el limite permitido.", "printing_too_large");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("La ventana de impresion no esta disponible.", "printing_activity_missing");
            return;
        }

        String jobName = sanitizeJobName(call.getString("jobName", "Dramevan - Factura"));
        String paperSize = String.valueOf(call.getString("paperSize", "80mm")).trim().toLowerCase();
        // Sizes are clamped in millimetres: width 40–220, height 50–1200, margin 0–12. See clamp
        // for missing or non-finite values.
        double paperWidthMm = clamp(call.getDouble("paperWidthMm", 80.0), 40.0, 220.0);
        double paperHeightMm = clamp(call.getDouble("paperHeightMm", 180.0), 50.0, 1200.0);
        double marginMm = clamp(call.getDouble("marginMm", 3.0), 0.0, 12.0);

        // WebView work and printing run on the UI thread; printHtml returns before the call is
        // resolved.
        activity.runOnUiThread(() -> createPrintJob(
            call,
            activity,
            html,
            jobName,
            paperSize,
            paperWidthMm,
            paperHeightMm,
            marginMm
        ));
    }

    private void createPrintJob(
        PluginCall call,
        Activity activity,
        String html,
        String jobName,
        String paperSize,
        double paperWidthMm,
        double paperHeightMm,
        double marginMm
    ) {
        // The WebView is never attached to a layout; it only renders the HTML for printing.
        WebView printView = new WebView(activity);
        activePrintViews.add(printView);
        WebSettings settings = printView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        AtomicBoolean started = new AtomicBoolean(false);
        printView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, so only the first call starts a print
                // job.
                if (!started.compareAndSet(false, true)) return;
                try {
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    if (printManager == null) {
                        releasePrintView(view);
                        call.reject("El servicio de impresion no esta disponible.", "printing_service_missing");
                        return;
                    }

                    PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
                    PrintAttributes attributes = buildPrintAttributes(
                        paperSize,
                        paperWidthMm,
                        paperHeightMm,
                        marginMm
                    );
                    // print opens the system print dialog, so resolving right after means opened
                    // reports that the dialog was requested, not that anything was printed.
                    PrintJob job = printManager.print(jobName, adapter, attributes);

                    JSObject result = new JSObject();
                    result.put("opened", true);
                    result.put("paperSize", paperSize);
                    call.resolve(result);
                    // The view is kept while the print adapter may still render from it: looked at
                    // every 5 minutes, it is released once the print job has ended.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (job != null && !job.isCompleted() && !job.isFailed() && !job.isCancelled()) {
                                mainHandler.postDelayed(this, PRINT_VIEW_RETENTION_MS);
                            } else {
                                releasePrintView(view);
                            }
                        }
                    }, PRINT_VIEW_RETENTION_MS);
                } catch (Exception error) {
                    releasePrintView(view);
                    call.reject("No se pudo abrir la impresion.", "printing_open_failed", error);
                }
            }
        });
        printView.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
    }

    private PrintAttributes buildPrintAttributes(
        String paperSize,
        double paperWidthMm,
        double paperHeightMm,
        double marginMm
    ) {
        // One margin value is used for all four sides, converted to mils.
        PrintAttributes.Builder builder = new PrintAttributes.Builder()
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(new PrintAttributes.Margins(
                mmToMils(marginMm),
                mmToMils(marginMm),
                mmToMils(marginMm),
                mmToMils(marginMm)
            ));

        // a4 and letter map to the standard sizes and ignore width and height; any other name gets
        // a custom size.
        if ("a4".equals(paperSize)) {
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        } else if ("letter".equals(paperSize)) {
            builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
        } else {
            builder.setMediaSize(new PrintAttributes.MediaSize(
                "DRAMEVAN_" + paperSize.toUpperCase(),
                "Dramevan " + Math.round(paperWidthMm) + " mm",
                mmToMils(paperWidthMm),
                mmToMils(Math.max(paperHeightMm, paperWidthMm + 1))
            ));
        }

        return builder.build();
    }

    private void releasePrintView(WebView printView) {
        // Views not in the set are already released or unknown, so a second release does nothing.
        if (printView == null || !activePrintViews.remove(printView)) return;
        try {
            printView.stopLoading();
            printView.destroy();
        } catch (Exception ignored) {
        }
    }

    private int mmToMils(double millimeters) {
        // Mils are thousandths of an inch: 80 mm is 80 / 25.4 × 1000 ≈ 3149.6, rounded to 3150;
        // negative results become 0.
        return Math.max(0, (int) Math.round((millimeters / 25.4) * 1000));
    }

    private double clamp(Double value, double min, double max) {
        // A missing, NaN or infinite value falls back to the minimum, not to the caller's default:
        // a NaN margin gives 0 mm.
        double numeric = value == null || value.isNaN() || value.isInfinite() ? min : value;
        return Math.min(max, Math.max(min, numeric));
    }

    private String sanitizeJobName(String value) {
        // Tabs and line breaks become spaces, and the name is cut to its first 80 characters;
        // blank or null input uses the default name.
        String cleaned = String.valueOf(value == null ? "Dramevan - Factura" : value)
            .replaceAll("[\\r\\n\\t]", " ")
            .trim();
        if (cleaned.isEmpty()) return "Dramevan - Factura";
        return cleaned.substring(0, Math.min(80, cleaned.length()));
    }
}
