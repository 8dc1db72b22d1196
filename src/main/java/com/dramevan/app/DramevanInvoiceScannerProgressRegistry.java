/*
 * Relays scan progress from emit callers to every registered Listener, in-process and unbuffered,
 * after cleaning each event: the scan id is sanitized, the stage is limited to a fixed set, and
 * the counters are clamped.
 */
package com.dramevan.app;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class DramevanInvoiceScannerProgressRegistry {
    interface Listener {
        void onProgress(String scanId, String stage, int page, int totalPages);
    }

    /**
     * Copy-on-write lets emit iterate while listeners are added or removed on other threads; a
     * listener added twice is held once.
     */
    private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private DramevanInvoiceScannerProgressRegistry() {
    }

    static void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    static void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    static void emit(String scanId, String stage, int page, int totalPages) {
        String safeScanId = DramevanInvoiceScannerStorage.sanitizeScanId(scanId);
        String safeStage = sanitizeStage(stage);
        // Total is clamped to 0..MAX_PAGES first, then page to 0..total: emit(id, "x", 12, 15)
        // delivers stage "processing" with page 10 of 10.
        int safeTotal = Math.max(0, Math.min(DramevanInvoiceScannerStorage.MAX_PAGES, totalPages));
        int safePage = Math.max(0, Math.min(safeTotal, page));
        for (Listener listener : listeners) {
            listener.onProgress(safeScanId, safeStage, safePage, safeTotal);
        }
    }

    private static String sanitizeStage(String stage) {
        if ("launching".equals(stage)
                || "capturing".equals(stage)
                || "processing".equals(stage)
                || "ocr".equals(stage)
                || "compressing".equals(stage)
                || "complete".equals(stage)
                || "cancelled".equals(stage)) {
            return stage;
        }
        // Unknown and null stages are both reported as processing.
        return "processing";
    }
}
