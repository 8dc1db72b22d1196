/*
 * Hands one HTTPS file to the system DownloadManager, then tracks and collects it. enqueue checks
 * the URL and file name, clears any old file at the app-specific Downloads path, and returns a
 * Ticket holding the system id. query turns the manager's row for that id into a Snapshot, and
 * awaitCompletion polls query on the calling thread until the download succeeds, fails or
 * disappears. copyCompletedToPrivateFile then streams the finished file into a caller-chosen file
 * under a size cap, and remove cancels the system entry and deletes the downloaded file.
 */
package com.dramevan.app;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

final class DramevanBackgroundDownload {
  static final long NO_DOWNLOAD_ID = -1L;
  /**
   * Sleep between polls in awaitCompletion, so a listener gets about one snapshot every 650 ms
   * while the download runs.
   */
  private static final long PROGRESS_INTERVAL_MS = 650L;

  interface ProgressListener {
    void onProgress(Snapshot snapshot);
  }

  static final class Ticket {
    final long id;
    final String fileName;

    Ticket(long id, String fileName) {
      this.id = id;
      this.fileName = fileName;
    }
  }

  /**
   * Immutable reading of one DownloadManager row. found is false when the id has no row. Negative
   * byte counts, such as the -1 the manager reports for an unknown total, are clamped to zero.
   */
  static final class Snapshot {
    final boolean found;
    final int status;
    final int reason;
    final long downloadedBytes;
    final long totalBytes;

    Snapshot(boolean found, int status, int reason, long downloadedBytes, long totalBytes) {
      this.found = found;
      this.status = status;
      this.reason = reason;
      this.downloadedBytes = Math.max(0L, downloadedBytes);
      this.totalBytes = Math.max(0L, totalBytes);
    }

    boolean isPending() {
      return found
        && (status == DownloadManager.STATUS_PENDING
          || status == DownloadManager.STATUS_RUNNING
          || status == DownloadManager.STATUS_PAUSED);
    }

    boolean isSuccessful() {
      return found && status == DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * A missing row also counts as failed, so polling stops instead of waiting on a download that
     * was removed.
     */
    boolean isFailed() {
      return !found || status == DownloadManager.STATUS_FAILED;
    }

    /**
     * Stays at 0 while the total is unknown and at 99 or less until the status is successful. For
     * 512 of 1024 bytes it gives 512*100/1024 = 50.
     */
    int progressPercent() {
      if (isSuccessful()) return 100;
      if (totalBytes <= 0L) return 0;
      return (int) Math.max(0L, Math.min(99L, (downloadedBytes * 100L) / totalBytes));
    }
  }

  private DramevanBackgroundDownload() {}

  static Ticket enqueue(
    @NonNull Context context,
    @Nullable URL sourceUrl,
    @NonNull String fileName,
    @NonNull String title,
    @NonNull String description,
    @NonNull String mimeType,
    @Nullable String acceptHeader
  ) throws Exception {
    if (sourceUrl == null || !"https".equalsIgnoreCase(sourceUrl.getProtocol())) {
      throw new IllegalArgumentException("background_download_url_invalid");
    }
    // The name must be 3 to 120 letters, digits, dots, underscores or hyphens, so it can hold no
    // path separator. For example, "update-110.apk" passes.
    if (fileName == null || !fileName.matches("[A-Za-z0-9._-]{3,120}")) {
      throw new IllegalArgumentException("background_download_file_name_invalid");
    }

    DownloadManager manager = getManager(context);
    // A stale file at the same name is removed before enqueueing; if it can't be deleted, the call
    // fails before any download starts.
    File existingFile = getDestinationFile(context, fileName);
    if (existingFile.exists() && !existingFile.delete()) {
      throw new IllegalStateException("background_download_destination_busy");
    }

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sourceUrl.toString()));
    request.setTitle(title);
    request.setDescription(description);
    request.setMimeType(mimeType);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
    request.setAllowedOverMetered(true);
    request.setAllowedOverRoaming(false);
    request.addRequestHeader("Cache-Control", "no-cache");
    if (acceptHeader != null && !acceptHeader.trim().isEmpty()) {
      request.addRequestHeader("Accept", acceptHeader.trim());
    }

    // The returned id is what query, awaitCompletion, copyCompletedToPrivateFile and remove all
    // take. The name is kept so remove can delete the same file later.
    long downloadId = manager.enqueue(request);
    return new Ticket(downloadId, fileName);
  }

  static Snapshot query(@NonNull Context context, long downloadId) throws Exception {
    // Ids of zero or below, including NO_DOWNLOAD_ID, skip the manager and come back as a missing
    // snapshot, which isFailed reports as failed.
    if (downloadId <= 0L) return missingSnapshot();
    DownloadManager manager = getManager(context);
    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
    try (
      Cursor cursor = manager.query(query)
    ) {
      if (cursor == null || !cursor.moveToFirst()) return missingSnapshot();
      int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
      long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      return new Snapshot(true, status, reason, downloaded, total);
    }
  }

  static Snapshot awaitCompletion(
    @NonNull Context context,
    long downloadId,
    @Nullable ProgressListener progressListener
  ) throws Exception {
    // Blocks the caller. An interrupt ends the loop with InterruptedException, and Thread.sleep
    // also throws if the interrupt lands during the wait.
    while (!Thread.currentThread().isInterrupted()) {
      Snapshot snapshot = query(context, downloadId);
      // The listener also receives the final snapshot before it is returned.
      if (progressListener != null) progressListener.onProgress(snapshot);
      if (snapshot.isSuccessful() || snapshot.isFailed()) return snapshot;
      Thread.sleep(PROGRESS_INTERVAL_MS);
    }
    throw new InterruptedException("background_download_interrupted");
  }

  static long copyCompletedToPrivateFile(
    @NonNull Context context,
    long downloadId,
    @Nullable File targetFile,
    long maxBytes
  ) throws Exception {
    if (targetFile == null || targetFile.getParentFile() == null) {
      throw new IllegalStateException("background_download_target_invalid");
    }
    if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
      throw new IllegalStateException("background_download_target_unavailable");
    }

    // Bytes go first to a ".part" sibling and replace the target only after a full copy, so a
    // failed or oversized copy never leaves a partial target.
    File temporaryFile = new File(targetFile.getParentFile(), targetFile.getName() + ".part");
    if (temporaryFile.exists()) temporaryFile.delete();

    DownloadManager manager = getManager(context);
    ParcelFileDescriptor descriptor = manager.openDownloadedFile(downloadId);
    if (descriptor == null) {
      throw new IllegalStateException("background_download_file_missing");
    }

    long copied = 0L;
    try (
      InputStream sourceStream = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(descriptor));
      OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile))
    ) {
      byte[] buffer = new byte[32 * 1024];
      int read;
      while ((read = sourceStream.read(buffer)) != -1) {
        copied += read;
        // A maxBytes of zero or less turns the cap off. The check runs before writing: with a cap
        // of 100000 and full 32 KiB reads, three reads reach 98304 and pass, the fourth reaches
        // 131072 and throws, and the catch deletes the partial file.
        if (maxBytes > 0L && copied > maxBytes) {
          throw new IllegalStateException("background_download_too_large");
        }
        out.write(buffer, 0, read);
      }
    } catch (Exception error) {
      temporaryFile.delete();
      throw error;
    }

    // If removing the old target or renaming fails, the temporary file is deleted before the call
    // throws.
    if (targetFile.exists() && !targetFile.delete()) {
      temporaryFile.delete();
      throw new IllegalStateException("background_download_target_busy");
    }
    if (!temporaryFile.renameTo(targetFile)) {
      temporaryFile.delete();
      throw new IllegalStateException("background_download_commit_failed");
    }
    return copied;
  }

  /**
   * Each step swallows its own errors, so a failed cancel still lets the file deletion run and
   * cleanup never throws.
   */
  static void remove(@NonNull Context context, long downloadId, @Nullable String fileName) {
    try {
      if (downloadId > 0L) getManager(context).remove(downloadId);
    } catch (Exception ignored) {
    }
    try {
      File targetFile = getDestinationFile(context, fileName);
      if (targetFile.exists()) targetFile.delete();
    } catch (Exception ignored) {
    }
  }

  private static DownloadManager getManager(@NonNull Context context) {
    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) throw new IllegalStateException("download_manager_unavailable");
    return manager;
  }

  /**
   * Resolves to the same app-specific Downloads directory the enqueued request writes to. Throws
   * when that storage is unavailable and the directory comes back null.
   */
  private static File getDestinationFile(@NonNull Context context, @NonNull String fileName) {
    File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (root == null) throw new IllegalStateException("background_download_directory_unavailable");
    return new File(root, fileName);
  }

  private static Snapshot missingSnapshot() {
    return new Snapshot(false, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN, 0L, 0L);
  }
}
