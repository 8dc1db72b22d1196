/*
 * Keeps each scan's files in its own directory, named by a UUID scan id, under invoice-scans in
 * the app cache. Ids are normalized and pattern-checked, and paths are canonicalized, before any
 * file work, so a resolved directory is always a direct child of that root. Scans are removed
 * singly or by age, and files are exposed through FileProvider content URIs.
 */
package com.dramevan.app;

import android.content.Context;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

final class DramevanInvoiceScannerStorage {
    static final int MAX_PAGES = 10;
    static final long MAX_REPRESENTATION_BYTES = 12L * 1024L * 1024L;
    static final long DEFAULT_RETENTION_MS = 24L * 60L * 60L * 1000L;

    private static final String ROOT_DIRECTORY = "invoice-scans";
    /**
     * Matches the 36-character lowercase form createScanId produces, but also any 36-character run
     * of hex digits and hyphens.
     */
    private static final Pattern SAFE_SCAN_ID = Pattern.compile(
            "^[a-f0-9-]{36}$"
    );

    private DramevanInvoiceScannerStorage() {
    }

    static String createScanId() {
        return UUID.randomUUID().toString();
    }

    static String sanitizeScanId(String scanId) {
        // Input is trimmed and lower-cased first; null and non-matching input both yield "", which
        // callers treat as invalid.
        String normalized = scanId == null ? "" : scanId.trim().toLowerCase();
        return SAFE_SCAN_ID.matcher(normalized).matches() ? normalized : "";
    }

    static File root(Context context) {
        return new File(context.getCacheDir(), ROOT_DIRECTORY);
    }

    static File prepareScanDirectory(Context context, String scanId) throws IOException {
        File directory = resolveScanDirectory(context, scanId);
        // Any leftover contents under the same id are removed first, so the scan starts from an
        // empty directory.
        deleteRecursively(directory);
        // mkdirs returns false when the directory already exists, so only a directory that is
        // still missing is an error.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("scan_directory_unavailable");
        }
        return directory;
    }

    static File resolveScanDirectory(Context context, String scanId) throws IOException {
        String safeScanId = sanitizeScanId(scanId);
        if (safeScanId.isEmpty()) throw new IOException("invalid_scan_id");
        File base = root(context).getCanonicalFile();
        File directory = new File(base, safeScanId).getCanonicalFile();
        // The canonical directory must be a direct child of the canonical root, otherwise the path
        // is refused.
        if (!directory.getParentFile().equals(base)) {
            throw new IOException("invalid_scan_path");
        }
        return directory;
    }

    static String contentUri(Context context, File file) {
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        ).toString();
    }

    static boolean cleanupScan(Context context, String scanId) {
        try {
            File directory = resolveScanDirectory(context, scanId);
            // Returns true when the directory is absent or fully deleted, and false on an invalid
            // id or a failed delete.
            return !directory.exists() || deleteRecursively(directory);
        } catch (Exception ignored) {
            return false;
        }
    }

    static int cleanupExpired(Context context, long maxAgeMs) {
        File[] entries = root(context).listFiles();
        if (entries == null) return 0;
        // Ages under one minute are raised to one minute: maxAgeMs 0 gives a cutoff of now minus
        // 60,000 ms.
        long cutoff = System.currentTimeMillis() - Math.max(60_000L, maxAgeMs);
        int deleted = 0;
        for (File entry : entries) {
            // Only directories named like scan ids are touched; other cache entries are left
            // alone.
            if (!entry.isDirectory() || sanitizeScanId(entry.getName()).isEmpty()) {
                continue;
            }
            // Age is the directory's own last-modified time, and only directories deleted
            // completely are counted.
            if (entry.lastModified() <= cutoff && deleteRecursively(entry)) deleted += 1;
        }
        return deleted;
    }

    static boolean deleteRecursively(File fileOrDirectory) {
        // A missing file counts as deleted.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return true;
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Stops at the first child that cannot be deleted, leaving the rest and the parent
                // in place and returning false.
                if (!deleteRecursively(child)) return false;
            }
        }
        return fileOrDirectory.delete();
    }
}
