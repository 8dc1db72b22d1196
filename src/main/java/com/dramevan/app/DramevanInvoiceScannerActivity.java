/*
 * Turns a document scan into files and OCR data for the caller. It starts the ML Kit document
 * scanner with the requested page limit and gallery setting. It then runs the pages through one
 * background thread: text recognition per page, JPEG compression under a byte budget, a PDF that
 * is either copied or rebuilt, and a result.json that describes everything. Progress stages go to
 * the progress registry, and the result path comes back through the activity result. Cancellation
 * is a volatile flag, set by requestCancellation or onDestroy and checked between steps, and
 * finishWithResult sends only the first terminal result.
 */
package com.dramevan.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DramevanInvoiceScannerActivity extends AppCompatActivity {
    /**
     * Intent extra keys. The first three are read from the launching intent; the rest are written
     * on the returned intent. The status extra carries one of the three STATUS_ values.
     */
    static final String EXTRA_SCAN_ID = "dramevanInvoiceScanId";
    static final String EXTRA_PAGE_LIMIT = "dramevanInvoicePageLimit";
    static final String EXTRA_ALLOW_GALLERY = "dramevanInvoiceAllowGallery";
    static final String EXTRA_STATUS = "dramevanInvoiceStatus";
    static final String EXTRA_ERROR_CODE = "dramevanInvoiceErrorCode";
    static final String EXTRA_RESULT_PATH = "dramevanInvoiceResultPath";
    static final String STATUS_COMPLETE = "complete";
    static final String STATUS_CANCELLED = "cancelled";
    static final String STATUS_FAILED = "failed";

    /**
     * Paired by index with JPEG_QUALITIES, so both arrays must keep the same length. Attempt 0
     * downsizes pages to a 3600 px longest side at quality 96; each later attempt shrinks both,
     * down to 1280 px at quality 64.
     */
    private static final int[] JPEG_MAX_DIMENSIONS = {3600, 3200, 2800, 2400, 2100, 1800, 1500, 1280};
    private static final int[] JPEG_QUALITIES = {96, 94, 92, 88, 83, 77, 70, 64};
    /**
     * A first OCR pass scoring at least this much in scoreRecognizedTextContent is kept without
     * running the enhanced second pass. The score can reach at most 178.
     */
    private static final int STRONG_INVOICE_OCR_SCORE = 130;
    /**
     * Longest side, in pixels, of the bitmap handed to text recognition, so OCR boxes are in this
     * downscaled coordinate space.
     */
    private static final int OCR_MAX_DIMENSION = 3200;
    /**
     * Edge length in pixels of the square blocks whose mean luminance forms the local background
     * grid in enhanceDocumentBitmap.
     */
    private static final int DOCUMENT_FILTER_BLOCK_SIZE = 64;
    /**
     * Applied separately to the summed JPEG bytes and to the PDF size; each must fit on its own.
     */
    private static final long MAX_REPRESENTATION_BYTES = DramevanInvoiceScannerStorage.MAX_REPRESENTATION_BYTES;
    /**
     * Matches either a thousands-grouped number such as "1.234.567,89" or "1 200", or a plain
     * number with exactly two decimals such as "12,50". Both may have an optional "$" prefix, so a
     * bare "12" is not counted as an amount.
     */
    private static final Pattern OCR_AMOUNT_PATTERN = Pattern.compile(
            "(?:\\$\\s*)?\\d{1,3}(?:[.,\\s]\\d{3})+(?:[.,]\\d{1,2})?|(?:\\$\\s*)?\\d+[.,]\\d{2}");
    /**
     * A token of at least four characters, drawn from letters, digits and ". _ / -".
     * Case-insensitive because the scorer matches it against lowercased text.
     */
    private static final Pattern OCR_PRODUCT_ID_PATTERN = Pattern.compile(
            "\\b[A-Z0-9][A-Z0-9._/-]{3,}\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Registered in onCreate and used once by launchScanner to show the scanner UI.
     */
    private ActivityResultLauncher<IntentSenderRequest> scannerLauncher;
    /**
     * Single thread, so pages are processed strictly in order. onDestroy's shutdownNow interrupts
     * it, which ensureNotCancelled and Tasks.await observe.
     */
    private final ExecutorService processingExecutor = Executors.newSingleThreadExecutor();
    private String scanId = "";
    private int pageLimit = DramevanInvoiceScannerStorage.MAX_PAGES;
    private boolean allowGallery = true;
    /**
     * Volatile because it is written on the main thread or by requestCancellation and read on the
     * processing thread.
     */
    private volatile boolean cancellationRequested = false;
    /**
     * Guard for finishWithResult. Every finish path reaches it on the main thread, either directly
     * or through runOnUiThread.
     */
    private boolean terminalResultSent = false;

    /**
     * Weak, so the static field lets requestCancellation find the latest instance without keeping
     * a destroyed activity alive.
     */
    private static WeakReference<DramevanInvoiceScannerActivity> activeActivity = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty sanitized id makes the request invalid, a few lines below.
        scanId = DramevanInvoiceScannerStorage.sanitizeScanId(
                getIntent().getStringExtra(EXTRA_SCAN_ID));
        // Clamps the requested limit to the range 1..MAX_PAGES; for example, 0 becomes 1 and a
        // value above MAX_PAGES becomes MAX_PAGES.
        pageLimit = Math.max(1, Math.min(DramevanInvoiceScannerStorage.MAX_PAGES,
                getIntent().getIntExtra(EXTRA_PAGE_LIMIT, DramevanInvoiceScannerStorage.MAX_PAGES)));
        allowGallery = getIntent().getBooleanExtra(EXTRA_ALLOW_GALLERY, true);

        // Registration has to happen during onCreate, before the activity is started, for the
        // Activity Result API to deliver results after a recreation.
        scannerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                this::handleScannerResult);

        // Published before the id check. An instance that fails here is finishing, so
        // requestCancellation rejects it.
        activeActivity = new WeakReference<>(this);
        if (scanId.isEmpty()) {
            finishFailed("invoice_scan_invalid_request");
            return;
        }

        // On recreation the scanner is not relaunched; the pending scanner result is delivered to
        // the launcher registered above.
        if (savedInstanceState == null) {
            launchScanner();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears only if the reference still points here, so a newer instance that already
        // replaced it stays reachable.
        if (activeActivity.get() == this) activeActivity.clear();
        // Stops in-flight processing at its next checkpoint when the activity dies before a result
        // was sent; shutdownNow also interrupts a blocked OCR wait.
        if (!terminalResultSent) cancellationRequested = true;
        processingExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returns true only when a live, non-finishing instance holds the same sanitized id. It only
     * sets the flag: the worker stops at its next ensureNotCancelled, or the scanner's return is
     * treated as a cancel.
     */
    static boolean requestCancellation(String requestedScanId) {
        DramevanInvoiceScannerActivity activity = activeActivity.get();
        if (activity == null || activity.isFinishing()) return false;
        String sanitizedId = DramevanInvoiceScannerStorage.sanitizeScanId(requestedScanId);
        if (sanitizedId.isEmpty() || !sanitizedId.equals(activity.scanId)) return false;
        activity.cancellationRequested = true;
        return true;
    }

    private void launchScanner() {
        // Stages run in order: launching, capturing, processing, ocr per page, compressing, and
        // then complete or cancelled. Failures emit no stage.
        DramevanInvoiceScannerProgressRegistry.emit(scanId, "launching", 0, 0);
        // Both JPEG and PDF are requested. The page images feed OCR and compression, and the
        // scanner's PDF is reused when it copies within the byte limit.
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(allowGallery)
                .setPageLimit(pageLimit)
                .setResultFormats(
                        GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                        GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();

        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
        scanner.getStartScanIntent(this)
                .addOnSuccessListener(sender -> {
                    // A cancellation that arrives while the scan intent is being fetched ends the
                    // flow before any scanner UI appears.
                    if (cancellationRequested) {
                        finishCancelled();
                        return;
                    }
                    DramevanInvoiceScannerProgressRegistry.emit(scanId, "capturing", 0, 0);
                    try {
                        scannerLauncher.launch(new IntentSenderRequest.Builder(sender).build());
                    } catch (Exception e) {
                        // Any exception from starting the scanner activity ends the flow as a
                        // launch failure instead of propagating.
                        finishFailed("invoice_scan_launch_failed");
                    }
                })
                .addOnFailureListener(e -> finishFailed("invoice_scan_unavailable"));
    }

    private void handleScannerResult(ActivityResult result) {
        // Backing out of the scanner, or any other non-OK result, is treated as a cancellation
        // rather than a failure.
        if (cancellationRequested || result.getResultCode() != RESULT_OK) {
            finishCancelled();
            return;
        }

        // A missing or null scan result, or an empty page list, is reported as an empty scan.
        GmsDocumentScanningResult scanResult =
                GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
        List<GmsDocumentScanningResult.Page> pages =
                scanResult == null ? null : scanResult.getPages();
        if (pages == null || pages.isEmpty()) {
            finishFailed("invoice_scan_empty");
            return;
        }
        // Too many pages fails the whole scan instead of truncating it; the MAX_PAGES check also
        // holds if pageLimit were ever larger.
        if (pages.size() > pageLimit || pages.size() > DramevanInvoiceScannerStorage.MAX_PAGES) {
            finishFailed("invoice_scan_page_limit_exceeded");
            return;
        }

        DramevanInvoiceScannerProgressRegistry.emit(scanId, "processing", 0, pages.size());
        // All decoding, OCR and file writing happens off the main thread.
        processingExecutor.execute(() -> processResult(scanResult, pages));
    }

    private void processResult(GmsDocumentScanningResult scanResult,
                               List<GmsDocumentScanningResult.Page> pages) {
        // Declared outside the try so every catch branch can delete partial output.
        File scanDirectory = null;
        try {
            ensureNotCancelled();
            scanDirectory = DramevanInvoiceScannerStorage.prepareScanDirectory(this, scanId);
            List<Uri> sourcePages = new ArrayList<>();
            for (GmsDocumentScanningResult.Page page : pages) {
                sourcePages.add(page.getImageUri());
            }
            // OCR runs first, on the scanner's original page images, before any compression.
            JSONArray ocrPages = recognizePages(sourcePages);
            ensureNotCancelled();
            DramevanInvoiceScannerProgressRegistry.emit(scanId, "compressing", 0, pages.size());
            // A null PDF URI makes buildRepresentations rebuild the PDF from the compressed pages.
            RepresentationResult representations =
                    buildRepresentations(
                            sourcePages,
                            scanResult.getPdf() == null ? null : scanResult.getPdf().getUri(),
                            scanDirectory);
            ensureNotCancelled();
            JSONObject payload = buildPayload(ocrPages, representations, scanDirectory);
            ensureNotCancelled();

            // result.json is written before the last checkpoint. A cancellation after this point
            // still deletes the whole directory through the InterruptedException branch.
            File resultFile = new File(scanDirectory, "result.json");
            try (FileOutputStream output = new FileOutputStream(resultFile)) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
            }

            ensureNotCancelled();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_STATUS, STATUS_COMPLETE);
            intent.putExtra(EXTRA_SCAN_ID, scanId);
            intent.putExtra(EXTRA_RESULT_PATH, resultFile.getAbsolutePath());
            // Progress is emitted from the worker, but finishing is posted to the main thread,
            // where finishWithResult applies its first-result-wins guard.
            DramevanInvoiceScannerProgressRegistry.emit(scanId, "complete", pages.size(), pages.size());
            runOnUiThread(() -> finishWithResult(RESULT_OK, intent));
        } catch (InterruptedException e) {
            if (scanDirectory != null) DramevanInvoiceScannerStorage.deleteRecursively(scanDirectory);
            runOnUiThread(this::finishCancelled);
        } catch (ScanTooLargeException e) {
            if (scanDirectory != null) DramevanInvoiceScannerStorage.deleteRecursively(scanDirectory);
            runOnUiThread(() -> finishFailed("invoice_scan_too_large"));
        } catch (Exception e) {
            if (scanDirectory != null) DramevanInvoiceScannerStorage.deleteRecursively(scanDirectory);
            runOnUiThread(() -> finishFailed("invoice_scan_processing_failed"));
        }
    }

    /**
     * Checks both the flag and the thread's interrupt status, because onDestroy may only interrupt
     * the thread through shutdownNow.
     */
    private void ensureNotCancelled() throws InterruptedException {
        if (cancellationRequested || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("cancelled");
        }
    }

    /**
     * Tasks.await blocks, and it throws if called on the main thread, so this must run on the
     * processing executor.
     */
    private JSONArray recognizePages(List<Uri> sourcePages) throws Exception {
        JSONArray array = new JSONArray();
        // One recognizer serves every page and is closed in the finally block, even when a page
        // fails or the scan is cancelled.
        TextRecognizer recognizer =
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            for (int index = 0; index < sourcePages.size(); index++) {
                ensureNotCancelled();
                DramevanInvoiceScannerProgressRegistry.emit(
                        scanId, "ocr", index + 1, sourcePages.size());
                Bitmap source = null;
                Bitmap prepared = null;
                try {
                    // Returns a non-null bitmap no larger than OCR_MAX_DIMENSION, or throws, so
                    // later width and height reads are safe.
                    source = decodeScaledBitmap(sourcePages.get(index), OCR_MAX_DIMENSION);
                    Text best = Tasks.await(recognizer.process(InputImage.fromBitmap(source, 0)));
                    int bestScore = scoreRecognizedTextContent(best.getText());

                    // Prefer a fast SDK pass. Only invest in the deterministic local document
                    // filter when the first pass does not yet show a strong invoice structure.
                    if (bestScore < STRONG_INVOICE_OCR_SCORE) {
                        prepared = enhanceDocumentBitmap(source);
                        Text enhanced =
                                Tasks.await(recognizer.process(InputImage.fromBitmap(prepared, 0)));
                        int enhancedScore = scoreRecognizedTextContent(enhanced.getText());
                        // Strictly greater, so a tie keeps the unfiltered first pass.
                        if (enhancedScore > bestScore) best = enhanced;
                    }

                    ensureNotCancelled();
                    // Width and height here are those of the downscaled OCR bitmap, which is the
                    // space all boxes and corner points are expressed in.
                    array.put(serializeOcrPage(
                            index, source.getWidth(), source.getHeight(), best));
                } finally {
                    // enhanceDocumentBitmap always returns a new bitmap, and both bitmaps are
                    // freed whether or not recognition succeeded.
                    if (prepared != null && prepared != source) prepared.recycle();
                    if (source != null) source.recycle();
                }
            }
        } finally {
            recognizer.close();
        }
        return array;
    }

    /**
     * Builds an invoice-likeness score from line count, keywords, amounts and product lines.
     * Example: "Factura\nTotal 1.200,00" gives 2 lines (+2), "factura" (+14), "total" (+10) and
     * one amount (+2), for 28, well below the 130 threshold.
     */
    static int scoreRecognizedTextContent(String value) {
        String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return 0;
        // \R splits on any line-break sequence, so OCR output with CR, LF or CRLF is counted the
        // same way.
        String[] lines = text.split("\\R");
        int lineCount = 0;
        int productLines = 0;
        for (String line : lines) {
            String normalizedLine = line.trim();
            if (normalizedLine.isEmpty()) continue;
            lineCount++;
            Matcher amountsInLine = OCR_AMOUNT_PATTERN.matcher(normalizedLine);
            int amounts = 0;
            while (amountsInLine.find()) amounts++;
            // A product line has at least two amounts and any token the product-id pattern
            // matches; each one adds 10, capped at 40.
            if (amounts >= 2 && OCR_PRODUCT_ID_PATTERN.matcher(normalizedLine).find()) {
                productLines++;
            }
        }

        Matcher amountsInDocument = OCR_AMOUNT_PATTERN.matcher(text);
        int amounts = 0;
        while (amountsInDocument.find()) amounts++;

        // Line count adds at most 24. Every keyword test below is a whole-string match with
        // DOTALL, so it fires if the word appears anywhere in the text.
        int score = Math.min(24, lineCount);
        if (text.matches("(?s).*\\b(?:factura|invoice)\\b.*")) score += 14;
        if (text.matches("(?s).*\\b(?:nit|rut)\\b.*")) score += 8;
        if (text.matches("(?s).*\\b(?:fecha|date)\\b.*")) score += 6;
        if (text.matches("(?s).*\\b(?:descripci[oó]n|producto|detalle|concepto)\\b.*")) {
            score += 12;
        }
        if (text.matches("(?s).*\\b(?:cantidad|cant\\.?|qty)\\b.*")) score += 10;
        if (text.matches("(?s).*\\b(?:precio|unitario|valor\\s+bruto)\\b.*")) score += 10;
        // The [t7] and [o0] classes also accept common OCR confusions such as "sub7otal" or
        // "subt0tal".
        if (text.matches("(?s).*\\bsub[-\\s]?[t7][o0]tal\\b.*")) score += 8;
        if (text.matches("(?s).*\\b(?:impue[s5]t[o0]s?|iva|tax)\\b.*")) score += 8;
        if (text.matches("(?s).*\\bt[o0]tal\\b.*")) score += 10;
        // Each amount anywhere in the text adds 2, capped at 28 (14 amounts).
        score += Math.min(28, amounts * 2);
        score += Math.min(40, productLines * 10);
        return score;
    }

    /**
     * Mirrors the block, line and element tree of the recognized text as JSON, with geometry at
     * every level.
     */
    private JSONObject serializeOcrPage(int index, int width, int height, Text text)
            throws Exception {
        JSONObject page = new JSONObject();
        page.put("index", index);
        page.put("sourceWidth", width);
        page.put("sourceHeight", height);
        String fullText = text.getText();
        page.put("text", fullText);
        JSONArray blocks = new JSONArray();
        int elementCount = 0;
        // Summed from raw element confidences so the page mean is rounded only once.
        double confidenceSum = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            JSONObject blockJson = new JSONObject();
            blockJson.put("text", block.getText());
            putGeometry(blockJson, block.getBoundingBox(), block.getCornerPoints());
            JSONArray lines = new JSONArray();
            for (Text.Line line : block.getLines()) {
                JSONObject lineJson = new JSONObject();
                lineJson.put("text", line.getText());
                lineJson.put("confidence", roundConfidence(line.getConfidence()));
                lineJson.put("angle", roundCoordinate(line.getAngle()));
                lineJson.put("language", sanitizeLanguage(line.getRecognizedLanguage()));
                putGeometry(lineJson, line.getBoundingBox(), line.getCornerPoints());
                JSONArray elements = new JSONArray();
                for (Text.Element element : line.getElements()) {
                    float confidence = element.getConfidence();
                    confidenceSum += confidence;
                    elementCount += 1;
                    JSONObject elementJson = new JSONObject();
                    elementJson.put("text", element.getText());
                    elementJson.put("confidence", roundConfidence(confidence));
                    elementJson.put("angle", roundCoordinate(element.getAngle()));
                    elementJson.put("language", sanitizeLanguage(element.getRecognizedLanguage()));
                    putGeometry(elementJson, element.getBoundingBox(), element.getCornerPoints());
                    elements.put(elementJson);
                }
                lineJson.put("elements", elements);
                lines.put(lineJson);
            }
            blockJson.put("lines", lines);
            blocks.put(blockJson);
        }
        // Page confidence is the mean over all elements on the page, or 0.0 with no elements; for
        // example, elements at 0.9 and 0.8 give 0.85.
        page.put("confidence", elementCount == 0 ? 0.0 : roundConfidence((float) (confidenceSum / elementCount)));
        page.put("blocks", blocks);
        return page;
    }

    /**
     * A missing box is written as JSON null, while cornerPoints is always an array, empty when no
     * corners are available.
     */
    private void putGeometry(JSONObject target, Rect box, Point[] corners) throws Exception {
        if (box == null) {
            target.put("box", JSONObject.NULL);
        } else {
            JSONObject boxJson = new JSONObject();
            boxJson.put("left", box.left);
            boxJson.put("top", box.top);
            boxJson.put("right", box.right);
            boxJson.put("bottom", box.bottom);
            boxJson.put("width", box.width());
            boxJson.put("height", box.height());
            target.put("box", boxJson);
        }
        JSONArray cornerArray = new JSONArray();
        if (corners != null) {
            for (Point corner : corners) {
                JSONObject pointJson = new JSONObject();
                pointJson.put("x", corner.x);
                pointJson.put("y", corner.y);
                cornerArray.put(pointJson);
            }
        }
        target.put("cornerPoints", cornerArray);
    }

    /**
     * The scanner's PDF is copied once, before the loop. If that copy succeeds it is reused for
     * every attempt and only the JPEGs are retried; otherwise the PDF is rebuilt from each
     * attempt's JPEGs. Running out of attempts raises ScanTooLargeException.
     */
    private RepresentationResult buildRepresentations(
            List<Uri> sourcePages, Uri gmsPdfUri, File scanDirectory) throws Exception {
        File pdfFile = new File(scanDirectory, "document.pdf");
        boolean pdfFromGms = gmsPdfUri != null &&
                copyUriWithinLimit(gmsPdfUri, pdfFile, MAX_REPRESENTATION_BYTES);

        for (int attempt = 0; attempt < JPEG_MAX_DIMENSIONS.length; attempt++) {
            ensureNotCancelled();
            // Removes the previous attempt's page files so a smaller retry leaves no stale JPEGs
            // behind.
            deletePageFiles(scanDirectory);
            List<PageRepresentation> pages = writeCompressedPages(
                    sourcePages, scanDirectory, JPEG_MAX_DIMENSIONS[attempt], JPEG_QUALITIES[attempt]);
            long totalJpegBytes = 0;
            for (PageRepresentation page : pages) totalJpegBytes += page.file.length();
            // Moves to the next, smaller size and quality when the pages together exceed the byte
            // budget.
            if (totalJpegBytes > MAX_REPRESENTATION_BYTES) continue;

            boolean regenerated = !pdfFromGms;
            if (!pdfFromGms) writePdf(pages, pdfFile);
            // A copied PDF already passed the size limit, so with pdfFromGms this succeeds on the
            // first attempt whose JPEGs fit.
            if (pdfFile.isFile() && pdfFile.length() > 0 &&
                    pdfFile.length() <= MAX_REPRESENTATION_BYTES) {
                return new RepresentationResult(pages, pdfFile, totalJpegBytes,
                        JPEG_MAX_DIMENSIONS[attempt], JPEG_QUALITIES[attempt], regenerated);
            }
            // Removes an oversized rebuilt PDF before retrying with smaller pages.
            if (!pdfFromGms) pdfFile.delete();
        }
        throw new ScanTooLargeException();
    }

    /**
     * Files are named page-001.jpg onward (1-based, three digits), while PageRepresentation keeps
     * the 0-based index.
     */
    private List<PageRepresentation> writeCompressedPages(
            List<Uri> sourcePages, File scanDirectory, int maxDimension, int quality) throws Exception {
        List<PageRepresentation> pages = new ArrayList<>();
        for (int index = 0; index < sourcePages.size(); index++) {
            ensureNotCancelled();
            Bitmap bitmap = decodeScaledBitmap(sourcePages.get(index), maxDimension);
            if (bitmap == null) throw new IOException("invoice_page_decode_failed");
            File output = new File(scanDirectory, String.format(Locale.US, "page-%03d.jpg", index + 1));
            try {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                        throw new IOException("invoice_page_encode_failed");
                    }
                    stream.flush();
                }
                // Records the encoded bitmap's own size, which writePdf later uses as the PDF page
                // size.
                pages.add(new PageRepresentation(index, output, bitmap.getWidth(), bitmap.getHeight()));
            } finally {
                bitmap.recycle();
            }
        }
        return pages;
    }

    /**
     * Produces a high-contrast grayscale representation for OCR. The algorithm combines
     * local background calibration, global luminance range mapping and white/black point
     * clipping. The source alpha channel is preserved.
     */
    private Bitmap enhanceDocumentBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // Ceiling division: a width of 2000 gives 32 block columns, the last one 16 px wide.
        int blocksX = (width + DOCUMENT_FILTER_BLOCK_SIZE - 1) / DOCUMENT_FILTER_BLOCK_SIZE;
        int blocksY = (height + DOCUMENT_FILTER_BLOCK_SIZE - 1) / DOCUMENT_FILTER_BLOCK_SIZE;
        int blockCount = blocksX * blocksY;
        long[] sums = new long[blockCount];
        int[] counts = new int[blockCount];
        int[] histogram = new int[256];

        // First pass converts each pixel in place to gray using the 0.299/0.587/0.114 luma
        // weights, while collecting per-block sums and a 256-bin histogram.
        for (int index = 0; index < pixelCount; index++) {
            int pixel = pixels[index];
            int luminance = Math.max(0, Math.min(255, Math.round(
                    Color.red(pixel) * 0.299f +
                            Color.green(pixel) * 0.587f +
                            Color.blue(pixel) * 0.114f)));
            int x = index % width;
            int y = index / width;
            int block = (y / DOCUMENT_FILTER_BLOCK_SIZE) * blocksX +
                    (x / DOCUMENT_FILTER_BLOCK_SIZE);
            sums[block] += luminance;
            counts[block] += 1;
            histogram[luminance] += 1;
            pixels[index] = Color.argb(Color.alpha(pixel), luminance, luminance, luminance);
        }

        float[] localBackground = new float[blockCount];
        for (int block = 0; block < blockCount; block++) {
            // A block with no pixels is treated as white background.
            localBackground[block] = counts[block] == 0 ? 255f :
                    (sums[block] / (float) counts[block]);
        }

        // The 1.5% and 98.5% luminance percentiles bound the global stretch. high is forced to at
        // least low + 24, so the range never drops below 24.
        int low = histogramPercentile(histogram, pixelCount, 0.015f);
        int highCandidate = histogramPercentile(histogram, pixelCount, 0.985f);
        int high = Math.max(low + 24, highCandidate);
        float range = Math.max(24f, high - low);
        float localWeight = 0.84f;
        float globalWeight = 0.16f;
        // A narrow range means low contrast, so the local difference gets the larger gain.
        float gain = range < 110f ? 2.45f : 2.15f;
        float bias = 244f;
        float whitePoint = 242f;
        float blackPoint = 28f;

        for (int index = 0; index < pixelCount; index++) {
            int pixel = pixels[index];
            // Red equals green and blue after the first pass, so red alone is the gray value.
            int luminance = Color.red(pixel);
            int x = index % width;
            int y = index / width;
            // Shifting by half a block puts block centers on whole numbers for bilinear
            // interpolation. x = 96 gives bx = 1.0, exactly block 1's center; x = 128 gives bx =
            // 1.5, halfway between the centers of blocks 1 and 2.
            float bx = (x / (float) DOCUMENT_FILTER_BLOCK_SIZE) - 0.5f;
            float by = (y / (float) DOCUMENT_FILTER_BLOCK_SIZE) - 0.5f;
            int blockX0 = Math.max(0, Math.min(blocksX - 1, (int) Math.floor(bx)));
            int blockY0 = Math.max(0, Math.min(blocksY - 1, (int) Math.floor(by)));
            // At the last row or column the neighbour is clamped to the same block, so
            // interpolation degrades to that block's value.
            int blockX1 = Math.max(0, Math.min(blocksX - 1, blockX0 + 1));
            int blockY1 = Math.max(0, Math.min(blocksY - 1, blockY0 + 1));
            float tx = Math.max(0f, Math.min(1f, bx - (float) Math.floor(bx)));
            float ty = Math.max(0f, Math.min(1f, by - (float) Math.floor(by)));

            float top = localBackground[blockY0 * blocksX + blockX0] * (1f - tx) +
                    localBackground[blockY0 * blocksX + blockX1] * tx;
            float bottom = localBackground[blockY1 * blocksX + blockX0] * (1f - tx) +
                    localBackground[blockY1 * blocksX + blockX1] * tx;
            float background = top * (1f - ty) + bottom * ty;

            // Example with low 40 and high 220 (gain 2.15): paper at luminance 200 on a 200
            // background gives 204.96 + 36.27 = 241.23, so 241. Ink at 60 on the same background
            // gives -47.88 + 4.53, below 28, so 0.
            float local = (bias + gain * (luminance - background)) * localWeight;
            float global = (luminance - low) * 255f / range * globalWeight;
            float adjusted = local + global;
            // Values at or above 242 snap to pure white and at or below 28 to pure black, removing
            // faint background noise and gray ink.
            if (adjusted >= whitePoint) adjusted = 255f;
            else if (adjusted <= blackPoint) adjusted = 0f;
            int value = Math.max(0, Math.min(255, Math.round(adjusted)));
            pixels[index] = Color.argb(Color.alpha(pixel), value, value, value);
        }

        // The source bitmap is left untouched; the caller recycles both.
        Bitmap filtered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        filtered.setPixels(pixels, 0, width, 0, 0, width, height);
        return filtered;
    }

    /**
     * Returns the smallest luminance whose cumulative count reaches round(pixelCount ×
     * percentile), at least 1. For 1,000,000 pixels at 0.015, that target is 15,000.
     */
    private int histogramPercentile(int[] histogram, int pixelCount, float percentile) {
        int target = Math.max(1, Math.round(pixelCount * percentile));
        int total = 0;
        for (int value = 0; value < histogram.length; value++) {
            total += histogram[value];
            if (total >= target) return value;
        }
        return 255;
    }

    /**
     * Opens the URI twice: once to read bounds only, then to decode. The result is never null and
     * never wider or taller than maxDimension; failures throw IOException.
     */
    private Bitmap decodeScaledBitmap(Uri uri, int maxDimension) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("invoice_page_unavailable");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("invoice_page_invalid");
        }

        int sampleSize = 1;
        // Doubles the sample size while the sampled larger side exceeds twice the target. An
        // 8000×6000 page with a 1800 limit samples by 4 to about 2000×1500, then is scaled by 0.9
        // to 1800×1350.
        while (Math.max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > maxDimension * 2) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize;
        Bitmap decoded;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("invoice_page_unavailable");
            decoded = BitmapFactory.decodeStream(input, null, decode);
        }
        if (decoded == null) throw new IOException("invoice_page_decode_failed");

        int largest = Math.max(decoded.getWidth(), decoded.getHeight());
        if (largest <= maxDimension) return decoded;
        float scale = maxDimension / (float) largest;
        Bitmap scaled = Bitmap.createScaledBitmap(
                decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)),
                true);
        // createScaledBitmap can return the same instance, so the original is recycled only when a
        // new bitmap was made.
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }

    /**
     * Re-decodes each JPEG written for this attempt, so PDF pages hold exactly the compressed
     * pixels. Each page's PDF size equals the bitmap's pixel size.
     */
    private void writePdf(List<PageRepresentation> pages, File output) throws Exception {
        PdfDocument document = new PdfDocument();
        try {
            for (PageRepresentation page : pages) {
                ensureNotCancelled();
                Bitmap bitmap;
                try (FileInputStream input = new FileInputStream(page.file)) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                if (bitmap == null) throw new IOException("invoice_pdf_page_invalid");
                try {
                    PdfDocument.PageInfo pageInfo =
                            new PdfDocument.PageInfo.Builder(
                                    Math.max(1, bitmap.getWidth()),
                                    Math.max(1, bitmap.getHeight()),
                                    page.index + 1).create();
                    PdfDocument.Page pdfPage = document.startPage(pageInfo);
                    Canvas canvas = pdfPage.getCanvas();
                    // White fill under each page image, so transparent areas render as paper.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    document.finishPage(pdfPage);
                } finally {
                    bitmap.recycle();
                }
            }
            ensureNotCancelled();
            // Nothing is written to disk until every page has been added and the final checkpoint
            // has passed. The document is closed in the finally block either way.
            try (FileOutputStream stream = new FileOutputStream(output)) {
                document.writeTo(stream);
                stream.flush();
            }
        } finally {
            document.close();
        }
    }

    /**
     * Extends each OCR page object, index for index, with its JPEG URI and size. This relies on
     * OCR pages and representation pages being built in the same source order with the same count.
     */
    private JSONObject buildPayload(JSONArray ocrPages, RepresentationResult representations,
                                    File scanDirectory) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("scanId", scanId);
        payload.put("cancelled", false);
        payload.put("pageCount", representations.pages.size());
        payload.put("maxPages", DramevanInvoiceScannerStorage.MAX_PAGES);
        payload.put("ocrEngine", "mlkit_text_recognition_v2_latin_bundled");

        JSONArray pages = new JSONArray();
        for (int index = 0; index < representations.pages.size(); index++) {
            PageRepresentation representation = representations.pages.get(index);
            JSONObject page = ocrPages.getJSONObject(index);
            page.put("imageUri", DramevanInvoiceScannerStorage.contentUri(this, representation.file));
            page.put("mimeType", "image/jpeg");
            page.put("sizeBytes", representation.file.length());
            page.put("previewWidth", representation.width);
            page.put("previewHeight", representation.height);
            pages.put(page);
        }
        payload.put("pages", pages);

        JSONObject pdf = new JSONObject();
        pdf.put("uri", DramevanInvoiceScannerStorage.contentUri(this, representations.pdfFile));
        pdf.put("mimeType", "application/pdf");
        pdf.put("sizeBytes", representations.pdfFile.length());
        pdf.put("pageCount", representations.pages.size());
        payload.put("pdf", pdf);

        JSONObject compression = new JSONObject();
        compression.put("jpegQuality", representations.jpegQuality);
        compression.put("jpegMaxDimension", representations.jpegMaxDimension);
        compression.put("jpegBytes", representations.jpegBytes);
        compression.put("pdfRegenerated", representations.pdfRegenerated);
        compression.put("pdfBytes", representations.pdfFile.length());
        compression.put("maxRepresentationBytes", MAX_REPRESENTATION_BYTES);
        payload.put("compression", compression);
        // Points at result.json, which processResult writes right after this payload is built.
        payload.put("resultUri", DramevanInvoiceScannerStorage.contentUri(this, new File(scanDirectory, "result.json")));
        return payload;
    }

    /**
     * Copies the URI in 64 KiB chunks. It deletes the output and returns false once more than
     * maxBytes has been read, on any exception, and also returns false for an empty source. The
     * caller then rebuilds the PDF.
     */
    private boolean copyUriWithinLimit(Uri uri, File output, long maxBytes) {
        try (InputStream input = getContentResolver().openInputStream(uri);
             FileOutputStream stream = new FileOutputStream(output)) {
            if (input == null) return false;
            byte[] buffer = new byte[65536];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                copied += read;
                if (copied > maxBytes) {
                    stream.close();
                    output.delete();
                    return false;
                }
                stream.write(buffer, 0, read);
            }
            stream.flush();
            return copied > 0;
        } catch (Exception ignored) {
            output.delete();
            return false;
        }
    }

    /**
     * Deletes only page-*.jpg files; the PDF and other files stay. A null listing, such as for an
     * unreadable directory, is ignored.
     */
    private void deletePageFiles(File scanDirectory) {
        File[] pages = scanDirectory.listFiles((File dir, String name) ->
                name.startsWith("page-") && name.endsWith(".jpg"));
        if (pages == null) return;
        for (File page : pages) page.delete();
    }

    /**
     * Keeps tags such as "en" or "es-419"; anything else, including null or blank, becomes "und".
     */
    private String sanitizeLanguage(String value) {
        String language = value == null ? "und" : value.trim();
        return language.matches("^[A-Za-z]{2,3}([_-][A-Za-z0-9]{2,8})*$") ? language : "und";
    }

    /**
     * Clamps to 0..1 and keeps four decimals; for example, 0.87654 becomes 0.8765.
     */
    private double roundConfidence(float value) {
        float bounded = Math.max(0f, Math.min(1f, value));
        return Math.round(bounded * 10000d) / 10000d;
    }

    /**
     * Keeps two decimals; for example, -3.14159 becomes -3.14.
     */
    private double roundCoordinate(float value) {
        return Math.round(value * 100d) / 100d;
    }

    /**
     * Deletes all scan storage, emits the cancelled stage and returns RESULT_CANCELED with the
     * scan id.
     */
    private void finishCancelled() {
        DramevanInvoiceScannerStorage.cleanupScan(this, scanId);
        DramevanInvoiceScannerProgressRegistry.emit(scanId, STATUS_CANCELLED, 0, 0);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_STATUS, STATUS_CANCELLED);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        finishWithResult(RESULT_CANCELED, intent);
    }

    /**
     * Deletes all scan storage and returns RESULT_FIRST_USER with an error code, falling back to a
     * generic code when none is given. No progress stage is emitted.
     */
    private void finishFailed(String code) {
        DramevanInvoiceScannerStorage.cleanupScan(this, scanId);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_STATUS, STATUS_FAILED);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        intent.putExtra(EXTRA_ERROR_CODE, code == null ? "invoice_scan_failed" : code);
        finishWithResult(RESULT_FIRST_USER, intent);
    }

    /**
     * First call wins: any later success, cancel or failure result is dropped, so the caller
     * receives exactly one result.
     */
    private void finishWithResult(int resultCode, Intent intent) {
        if (terminalResultSent) return;
        terminalResultSent = true;
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Raised only when every JPEG size and quality attempt exceeds the byte budget; it is reported
     * as invoice_scan_too_large.
     */
    private static final class ScanTooLargeException extends Exception {}

    /**
     * index is 0-based; width and height are the encoded JPEG's pixel size.
     */
    private static final class PageRepresentation {
        final int index;
        final File file;
        final int width;
        final int height;

        PageRepresentation(int index, File file, int width, int height) {
            this.index = index;
            this.file = file;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Records the sizes and settings of the attempt that fit, which buildPayload copies into the
     * compression section.
     */
    private static final class RepresentationResult {
        final List<PageRepresentation> pages;
        final File pdfFile;
        final long jpegBytes;
        final int jpegMaxDimension;
        final int jpegQuality;
        final boolean pdfRegenerated;

        RepresentationResult(List<PageRepresentation> pages, File pdfFile, long jpegBytes,
                             int jpegMaxDimension, int jpegQuality, boolean pdfRegenerated) {
            this.pages = pages;
            this.pdfFile = pdfFile;
            this.jpegBytes = jpegBytes;
            this.jpegMaxDimension = jpegMaxDimension;
            this.jpegQuality = jpegQuality;
            this.pdfRegenerated = pdfRegenerated;
        }
    }
}
