// Stand-in for Google Play services' document scanner result: reads the pages' image URIs
// (EXTRA_PAGES) and the PDF's URI and page count (EXTRA_PDF, EXTRA_PDF_PAGE_COUNT) from the
// intent that the scanner screen returns.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads plain intent extras: no page list gives no pages, no PDF URI gives a null PDF, and no PDF
 * count gives the number of page images, so three images give 3.
 */
public class GmsDocumentScanningResult {
    public static final String EXTRA_PAGES = "pages";
    public static final String EXTRA_PDF = "pdf";
    public static final String EXTRA_PDF_PAGE_COUNT = "pdfPageCount";

    private final List<Page> pages;
    private final Pdf pdf;

    private GmsDocumentScanningResult(List<Page> pages, Pdf pdf) {
        this.pages = pages;
        this.pdf = pdf;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        if (intent == null) return null;
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(EXTRA_PAGES, Uri.class);
        List<Page> pages = new ArrayList<>();
        if (imageUris != null) {
            for (Uri uri : imageUris) pages.add(new Page(uri));
        }
        Uri pdfUri = intent.getParcelableExtra(EXTRA_PDF, Uri.class);
        Pdf pdf = pdfUri == null ? null : new Pdf(pdfUri, intent.getIntExtra(EXTRA_PDF_PAGE_COUNT, pages.size()));
        return new GmsDocumentScanningResult(pages, pdf);
    }

    public List<Page> getPages() {
        return pages;
    }

    public Pdf getPdf() {
        return pdf;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }

    public static class Pdf {
        private final Uri uri;
        private final int pageCount;

        Pdf(Uri uri, int pageCount) {
            this.uri = uri;
            this.pageCount = pageCount;
        }

        public Uri getUri() {
            return uri;
        }

        public int getPageCount() {
            return pageCount;
        }
    }
}
