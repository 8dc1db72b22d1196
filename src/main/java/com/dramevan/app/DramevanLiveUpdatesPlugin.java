/*
 * Keeps a Capacitor web app on either its packaged assets or a downloaded web bundle, and records
 * all of that state in one private SharedPreferences file. The static startup code and the
 * plugin's call handlers both read and write this file. The normal sequence is check, then
 * downloadUpdate, which starts a background download. When that download finishes,
 * reconcilePendingDownload verifies it and unpacks it into a pending directory. activatePending
 * then makes it active but unconfirmed, and confirmReady clears that validation state.
 * prepareServerBasePath runs at native startup: it chooses the directory to serve and rolls back a
 * version that was never confirmed. Status, check, download, confirm and cleanup work is queued on
 * a single-thread executor, so those tasks run one at a time in submission order.
 */
package com.dramevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Plugin Capacitor para actualizar la webapp descargando bundles web remotos.
 */
@CapacitorPlugin(name = "DramevanLiveUpdates")
public class DramevanLiveUpdatesPlugin extends Plugin {
  /**
   * The only host that resolveZipUrl accepts for ZIP downloads; it is also the host in the fixed
   * manifest URL.
   */
  private static final String HOST_NAME = "app-host.example";
  private static final String HOST = "https://" + HOST_NAME;
  private static final String CHANNEL = "production";
  private static final String PLATFORM = "android";
  /**
   * Name of the private preferences file that holds every key below. Being static,
   * prepareServerBasePath can read it at startup before any plugin instance exists.
   */
  private static final String PREFS = "dramevan_live_updates";
  /**
   * A manifest must carry exactly this schemaVersion. A missing field reads as 0 and is rejected
   * as schema_mismatch.
   */
  private static final int SCHEMA_VERSION = 1;
  /**
   * 64 MiB, which is 67,108,864 bytes. It caps the manifest's declared size and the copied ZIP,
   * and unzip allows twice this much, 128 MiB, of extracted data in total.
   */
  private static final long MAX_ZIP_BYTES = 64L * 1024L * 1024L;

  /**
   * Three version and path pairs: active is served now, pending is unpacked but not yet served,
   * and previous is the rollback target. Cleanup keeps only directories named by these three
   * paths.
   */
  private static final String KEY_ACTIVE_VERSION = "activeVersion";
  private static final String KEY_PENDING_VERSION = "pendingVersion";
  private static final String KEY_PREVIOUS_VERSION = "previousVersion";
  private static final String KEY_ACTIVE_PATH = "activePath";
  private static final String KEY_PENDING_PATH = "pendingPath";
  private static final String KEY_PREVIOUS_PATH = "previousPath";
  /**
   * Set by activatePending and cleared by confirmReady. While they are set, prepareServerBasePath
   * counts launches of the version under validation.
   */
  private static final String KEY_VALIDATION_VERSION = "validationVersion";
  private static final String KEY_VALIDATION_ATTEMPTED = "validationAttempted";
  private static final String KEY_LAST_CHECKED_AT = "lastCheckedAt";
  private static final String KEY_LAST_ERROR = "lastError";
  /**
   * Version code of the native app that the stored live-update state belongs to; a mismatch at
   * startup resets everything to the bundled assets.
   */
  private static final String KEY_NATIVE_BUILD = "nativeBuild";
  /**
   * These five keys describe the one background download being tracked; a positive id means a
   * download is in flight or finished but not yet unpacked. cancelPendingDownload and a successful
   * reconcile always remove all five together.
   */
  private static final String KEY_DOWNLOAD_ID = "liveUpdateBackgroundDownloadId";
  private static final String KEY_DOWNLOAD_FILE_NAME = "liveUpdateBackgroundDownloadFileName";
  private static final String KEY_DOWNLOAD_VERSION = "liveUpdateBackgroundDownloadVersion";
  private static final String KEY_DOWNLOAD_SHA256 = "liveUpdateBackgroundDownloadSha256";
  private static final String KEY_DOWNLOAD_SIZE_BYTES = "liveUpdateBackgroundDownloadSizeBytes";

  /**
   * A single worker means reconcile, cleanup and downloads never touch the same files
   * concurrently.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    super.load();
    // Cleanup runs off the calling thread, which avoids directory walks when the plugin loads.
    executor.execute(() -> cleanupUpdateArtifacts(getContext()));
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Returning to the app is when a download that finished in the background gets unpacked and
    // pushed to listeners. If reconciling throws, the download is dropped and listeners get a
    // plain status flagged downloadRecovered. Cleanup runs in finally on both paths.
    executor.execute(() -> {
      try {
        JSObject reconciled = reconcilePendingDownload();
        if (reconciled != null) {
          notifyListeners("liveUpdateDownloadStateChanged", reconciled, true);
        }
      } catch (Exception err) {
        discardInterruptedBackgroundDownload(err);
        JSObject status = buildStatus(getContext());
        status.put("downloadRecovered", true);
        notifyListeners("liveUpdateDownloadStateChanged", status, true);
      } finally {
        cleanupUpdateArtifacts(getContext());
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts the running task and drops queued ones, so no background work
    // outlives the plugin.
    executor.shutdownNow();
    super.handleOnDestroy();
  }

  /**
   * Static and context-only, so the app can call it at startup before the bridge loads. The
   * native-build check runs first and returns early on a reset. For example, a stored nativeBuild
   * of 41 with an installed build of 42 resets to the bundle, records
   * native_build_changed_reset_live_update, and skips the validation logic entirely.
   */
  public static void prepareServerBasePath(Context context) {
    SharedPreferences prefs = livePrefs(context);
    String activeVersion = prefs.getString(KEY_ACTIVE_VERSION, "bundled");
    String activePath = prefs.getString(KEY_ACTIVE_PATH, "");
    String validationVersion = prefs.getString(KEY_VALIDATION_VERSION, "");
    boolean validationAttempted = prefs.getBoolean(KEY_VALIDATION_ATTEMPTED, false);
    long currentNativeBuild = getNativeBuild(context);
    boolean hasNativeBuild = prefs.contains(KEY_NATIVE_BUILD);

    if (!hasNativeBuild) {
      // Sin build nativa registrada: una live update activa se descarta y se
      // vuelve al bundle empaquetado.
      if (!"bundled".equals(activeVersion)) {
        resetLiveUpdateForNativeBuild(context, prefs, activeVersion, activePath,
          currentNativeBuild, "native_build_initialized_reset_live_update");
        return;
      }
      // First run with no live update active: the current build is recorded and startup continues
      // normally.
      prefs.edit().putLong(KEY_NATIVE_BUILD, currentNativeBuild).apply();
    } else if (prefs.getLong(KEY_NATIVE_BUILD, currentNativeBuild) != currentNativeBuild) {
      // La build nativa cambió: no se heredan bundles remotos de la build anterior.
      resetLiveUpdateForNativeBuild(context, prefs, activeVersion, activePath,
        currentNativeBuild, "native_build_changed_reset_live_update");
      return;
    }

    // A version that was activated but never confirmed ready is given exactly one launch. The
    // first launch sets validationAttempted below. If that flag is still set on the next
    // launch, confirmReady never ran in between, so the app rolls back to the previous version
    // instead of loading the same bundle again.
    if (!validationVersion.isEmpty() && validationAttempted) {
      revertToPrevious(context, prefs);
      return;
    }

    // The flag is written before the bundle loads. A crash or kill before confirmReady therefore
    // leaves it set for the next launch.
    if (!validationVersion.isEmpty()) {
      prefs.edit().putBoolean(KEY_VALIDATION_ATTEMPTED, true).apply();
    }

    // A missing active directory, for example one deleted externally, falls back to the packaged
    // assets. The stored activeVersion is not changed.
    if (!"bundled".equals(activeVersion) && !activePath.isEmpty() && new File(activePath).exists()) {
      setCapacitorServerPath(context, activePath);
    } else {
      clearCapacitorServerPath(context);
    }
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    executor.execute(() -> {
      try {
        reconcilePendingDownload();
        call.resolve(buildStatus(getContext()));
      } catch (Exception err) {
        discardInterruptedBackgroundDownload(err);
        JSObject status = buildStatus(getContext());
        status.put("downloadRecovered", true);
        call.resolve(status);
      }
    });
  }

  @PluginMethod
  public void check(PluginCall call) {
    executor.execute(() -> {
      JSObject checked = null;
      boolean downloadRecovered = false;
      try {
        checked = reconcilePendingDownload();
      } catch (Exception err) {
        // A failure while discarding leaves nothing consistent to report, so the call rejects and
        // records the error.
        try {
          discardInterruptedBackgroundDownload(err);
        } catch (Exception discardErr) {
          saveLastChecked(getContext(), sanitizeError(discardErr));
          call.reject("No se pudo revisar la actualizacion web.", sanitizeError(discardErr));
          return;
        }
        downloadRecovered = true;
      }

      try {
        if (checked != null && checked.optBoolean("downloadPending", false)) {
          call.resolve(checked);
          return;
        }

        // null covers a 404 and a body that does not start with "{"; both are reported as
        // no_manifest rather than as an error.
        JSONObject manifest = fetchManifest();
        if (manifest == null) {
          JSObject result = buildNoManifestResult(getContext());
          if (downloadRecovered) {
            result.put("downloadRecovered", true);
          }
          saveLastChecked(getContext(), "");
          call.resolve(result);
          return;
        }

        JSObject result = buildManifestResult(getContext(), manifest, false);
        if (downloadRecovered) {
          result.put("downloadRecovered", true);
        }
        saveLastChecked(getContext(), "");
        call.resolve(result);
      } catch (Exception err) {
        saveLastChecked(getContext(), sanitizeError(err));
        call.reject("No se pudo revisar la actualizacion web.", sanitizeError(err));
      }
    });
  }

  @PluginMethod
  public void downloadUpdate(PluginCall call) {
    executor.execute(() -> {
      JSObject reconciled = null;
      boolean downloadRecovered = false;
      try {
        reconciled = reconcilePendingDownload();
      } catch (Exception err) {
        try {
          discardInterruptedBackgroundDownload(err);
        } catch (Exception discardErr) {
          cancelPendingDownload(getContext());
          saveLastChecked(getContext(), sanitizeError(discardErr));
          call.reject("No se pudo descargar la actualizacion web.", sanitizeError(discardErr));
          return;
        }
        downloadRecovered = true;
      }

      try {
        if (reconciled != null && reconciled.optBoolean("downloadPending", false)) {
          call.resolve(reconciled);
          return;
        }

        JSONObject manifest = fetchManifest();
        if (manifest == null) {
          JSObject result = buildNoManifestResult(getContext());
          if (downloadRecovered) {
            result.put("downloadRecovered", true);
          }
          saveLastChecked(getContext(), "");
          call.resolve(result);
          return;
        }

        JSObject check = buildManifestResult(getContext(), manifest, false);
        if (downloadRecovered) {
          check.put("downloadRecovered", true);
        }

        // Nothing is downloaded when the bundle needs a newer native build than the one installed,
        // or when this device is outside the rollout.
        if (check.optBoolean("nativeUpdateRequired", false)) {
          saveLastChecked(getContext(), "");
          call.resolve(check);
          return;
        }
        if (!check.optBoolean("updateAvailable", false)) {
          saveLastChecked(getContext(), "");
          call.resolve(check);
          return;
        }

        // Artifact fields are enforced only after an update is known to be available: size in
        // 1..MAX_ZIP_BYTES, a 64-hex sha256, and a zipUrl on the allowed host. A throw lands in
        // the catch, which cancels any download.
        validateManifest(getContext(), manifest, true);

        String version = manifest.getString("version");
        SharedPreferences prefs = livePrefs(getContext());
        // The version is already unpacked and waiting, so it is reported as pending instead of
        // being fetched again.
        if (version.equals(prefs.getString(KEY_PENDING_VERSION, ""))) {
          JSObject status = buildStatus(getContext());
          status.put("updateAvailable", true);
          status.put("downloaded", true);
          status.put("status", "pending");
          status.put("version", version);
          call.resolve(status);
          return;
        }

        // validateManifest has already proved sizeBytes positive, so the 0 default is never stored
        // here.
        long expectedBytes = manifest.optLong("sizeBytes", 0L);
        String expectedSha256 = manifest.getString("sha256").toLowerCase(Locale.ROOT);
        URL zipUrl = resolveZipUrl(manifest.getString("zipUrl"));
        // Only one download id slot exists, so any earlier download is removed before a new one is
        // enqueued.
        cancelPendingDownload(getContext());

        // El ZIP se descarga en segundo plano sin credenciales; su integridad
        // se comprueba por tamaño y SHA-256 al terminar.
        DramevanBackgroundDownload.Ticket ticket = DramevanBackgroundDownload.enqueue(
          getContext(),
          zipUrl,
          "dramevan-live-update-" + safeVersion(version) + ".zip",
          "Actualizacion web de Dramevan",
          "Dramevan seguira descargando aunque cierres la app",
          "application/zip",
          "application/zip,application/octet-stream"
        );

        // All five download keys go in one editor, so reconcile never sees an id without its
        // version, hash and size.
        prefs.edit()
          .putLong(KEY_DOWNLOAD_ID, ticket.id)
          .putString(KEY_DOWNLOAD_FILE_NAME, ticket.fileName)
          .putString(KEY_DOWNLOAD_VERSION, version)
          .putString(KEY_DOWNLOAD_SHA256, expectedSha256)
          .putLong(KEY_DOWNLOAD_SIZE_BYTES, expectedBytes)
          .putString(KEY_LAST_CHECKED_AT, nowIso())
          .remove(KEY_LAST_ERROR)
          .apply();

        JSObject status = buildStatus(getContext());
        status.put("updateAvailable", true);
        status.put("downloadPending", true);
        status.put("backgroundDownload", true);
        status.put("status", "downloading");
        status.put("version", version);
        status.put("sizeBytes", expectedBytes);
        if (downloadRecovered) {
          status.put("downloadRecovered", true);
        }
        // Listeners and the caller receive the same downloading snapshot.
        notifyListeners("liveUpdateDownloadStateChanged", status, true);
        call.resolve(status);
      } catch (Exception err) {
        cancelPendingDownload(getContext());
        saveLastChecked(getContext(), sanitizeError(err));
        call.reject("No se pudo descargar la actualizacion web.", sanitizeError(err));
      }
    });
  }

  @PluginMethod
  public void activatePending(PluginCall call) {
    try {
      SharedPreferences prefs = livePrefs(getContext());
      String pendingVersion = prefs.getString(KEY_PENDING_VERSION, "");
      String pendingPath = prefs.getString(KEY_PENDING_PATH, "");
      // A pending entry whose directory has disappeared is treated as no pending update.
      if (pendingVersion.isEmpty() || pendingPath.isEmpty() || !new File(pendingPath).exists()) {
        call.reject("No hay una actualizacion web pendiente.");
        return;
      }

      String oldVersion = prefs.getString(KEY_ACTIVE_VERSION, "bundled");
      String oldPath = prefs.getString(KEY_ACTIVE_PATH, "");
      prefs.edit()
        .putString(KEY_PREVIOUS_VERSION, oldVersion)
        .putString(KEY_PREVIOUS_PATH, oldPath)
        .putString(KEY_ACTIVE_VERSION, pendingVersion)
        .putString(KEY_ACTIVE_PATH, pendingPath)
        .remove(KEY_PENDING_VERSION)
        .remove(KEY_PENDING_PATH)
        .putString(KEY_VALIDATION_VERSION, pendingVersion)
        .putBoolean(KEY_VALIDATION_ATTEMPTED, false)
        .apply();

      setCapacitorServerPath(getContext(), pendingPath);
      JSObject status = buildStatus(getContext());
      status.put("reloading", true);
      // The call is resolved before the bridge switches its base path, since switching reloads the
      // web view.
      call.resolve(status);
      // Without a bridge only the persisted path changes, so the new bundle is served from the
      // next launch.
      if (getBridge() != null) {
        getBridge().setServerBasePath(pendingPath);
      }
    } catch (Exception err) {
      saveLastChecked(getContext(), sanitizeError(err));
      call.reject("No se pudo activar la actualizacion web.", sanitizeError(err));
    }
  }

  @PluginMethod
  public void confirmReady(PluginCall call) {
    executor.execute(() -> confirmReadyAndCleanup(call));
  }

  /**
   * Records the current native build on every confirm. The validation keys are cleared only when
   * they name the active version, so a confirm from any other bundle leaves a pending validation
   * in place. Cleanup afterwards removes version directories other than active, pending and
   * previous.
   */
  private void confirmReadyAndCleanup(PluginCall call) {
    SharedPreferences prefs = livePrefs(getContext());
    String activeVersion = prefs.getString(KEY_ACTIVE_VERSION, "bundled");
    String validationVersion = prefs.getString(KEY_VALIDATION_VERSION, "");
    prefs.edit().putLong(KEY_NATIVE_BUILD, getNativeBuild(getContext())).apply();
    if (!validationVersion.isEmpty() && validationVersion.equals(activeVersion)) {
      prefs.edit()
        .remove(KEY_VALIDATION_VERSION)
        .remove(KEY_VALIDATION_ATTEMPTED)
        .apply();
    }
    cleanupUpdateArtifacts(getContext());
    JSObject status = buildStatus(getContext());
    status.put("confirmed", true);
    call.resolve(status);
  }

  @PluginMethod
  public void resetToBundled(PluginCall call) {
    cancelPendingDownload(getContext());
    SharedPreferences prefs = livePrefs(getContext());
    prefs.edit()
      .putString(KEY_PREVIOUS_VERSION, prefs.getString(KEY_ACTIVE_VERSION, "bundled"))
      .putString(KEY_PREVIOUS_PATH, prefs.getString(KEY_ACTIVE_PATH, ""))
      .putString(KEY_ACTIVE_VERSION, "bundled")
      .remove(KEY_ACTIVE_PATH)
      .remove(KEY_PENDING_VERSION)
      .remove(KEY_PENDING_PATH)
      .remove(KEY_VALIDATION_VERSION)
      .remove(KEY_VALIDATION_ATTEMPTED)
      .putLong(KEY_NATIVE_BUILD, getNativeBuild(getContext()))
      .apply();

    clearCapacitorServerPath(getContext());
    JSObject status = buildStatus(getContext());
    status.put("reloading", true);
    call.resolve(status);
    if (getBridge() != null) {
      getBridge().setServerAssetPath("public");
    }
    executor.execute(() -> cleanupUpdateArtifacts(getContext()));
  }

  /**
   * Base snapshot that every result builds on; callers add or override fields. Download progress
   * comes from DramevanBackgroundDownload.query for the stored id.
   */
  private static JSObject buildStatus(Context context) {
    SharedPreferences prefs = livePrefs(context);
    JSObject status = new JSObject();
    status.put("ok", true);
    status.put("platform", PLATFORM);
    status.put("channel", CHANNEL);
    status.put("nativeBuild", getNativeBuild(context));
    status.put("activeVersion", prefs.getString(KEY_ACTIVE_VERSION, "bundled"));
    status.put("pendingVersion", prefs.getString(KEY_PENDING_VERSION, ""));
    status.put("previousVersion", prefs.getString(KEY_PREVIOUS_VERSION, ""));
    status.put("validationPending", !prefs.getString(KEY_VALIDATION_VERSION, "").isEmpty());
    status.put("lastCheckedAt", prefs.getString(KEY_LAST_CHECKED_AT, ""));
    status.put("lastError", prefs.getString(KEY_LAST_ERROR, ""));
    long downloadId = prefs.getLong(KEY_DOWNLOAD_ID, DramevanBackgroundDownload.NO_DOWNLOAD_ID);
    // Only positive ids count as a tracked download; NO_DOWNLOAD_ID is the "none" default. If the
    // download manager query fails, the download is still reported as pending rather than lost.
    if (downloadId > 0L) {
      try {
        DramevanBackgroundDownload.Snapshot snapshot = DramevanBackgroundDownload.query(context, downloadId);
        long expectedBytes = prefs.getLong(KEY_DOWNLOAD_SIZE_BYTES, 0L);
        status.put("downloadPending", snapshot.isPending());
        status.put("backgroundDownload", true);
        status.put("downloadVersion", prefs.getString(KEY_DOWNLOAD_VERSION, ""));
        status.put("downloadedBytes", snapshot.downloadedBytes);
        // Before the download reports a total, the size declared in the manifest is shown instead.
        status.put("totalBytes", snapshot.totalBytes > 0L ? snapshot.totalBytes : expectedBytes);
        status.put("progress", snapshot.progressPercent());
      } catch (Exception err) {
        status.put("downloadPending", true);
        status.put("backgroundDownload", true);
      }
    } else {
      status.put("downloadPending", false);
      status.put("backgroundDownload", false);
    }
    return status;
  }

  /**
   * Same base status, marked so the web side can tell "no manifest published" apart from "up to
   * date".
   */
  private static JSObject buildNoManifestResult(Context context) {
    JSObject status = buildStatus(context);
    status.put("ok", true);
    status.put("manifestMissing", true);
    status.put("updateAvailable", false);
    status.put("nativeUpdateRequired", false);
    status.put("status", "no_manifest");
    return status;
  }

  /**
   * updateAvailable needs all three conditions: the device is in the rollout, the native build is
   * new enough, and the version differs from the active one. Versions are compared only for
   * equality, with no ordering. For example, minNativeBuild 12 on installed build 10 gives
   * nativeUpdateRequired true and updateAvailable false.
   */
  private static JSObject buildManifestResult(Context context, JSONObject manifest, boolean validateArtifact) throws Exception {
    validateManifest(context, manifest, validateArtifact);
    SharedPreferences prefs = livePrefs(context);
    String version = manifest.getString("version");
    String activeVersion = prefs.getString(KEY_ACTIVE_VERSION, "bundled");
    // Missing fields default to minNativeBuild 1 and rolloutPercent 100, meaning any build and
    // every device.
    int minNativeBuild = manifest.optInt("minNativeBuild", 1);
    int rolloutPercent = manifest.optInt("rolloutPercent", 100);
    boolean eligible = isDeviceInRollout(context, version, rolloutPercent);
    boolean nativeUpdateRequired = minNativeBuild > getNativeBuild(context);

    JSObject status = buildStatus(context);
    status.put("manifestVersion", version);
    status.put("buildId", manifest.optString("buildId", ""));
    status.put("createdAt", manifest.optString("createdAt", ""));
    status.put("sizeBytes", manifest.optLong("sizeBytes", 0L));
    status.put("mandatory", manifest.optBoolean("mandatory", false));
    status.put("minNativeBuild", minNativeBuild);
    status.put("rolloutPercent", rolloutPercent);
    status.put("rolloutEligible", eligible);
    status.put("nativeUpdateRequired", nativeUpdateRequired);
    status.put("updateAvailable", eligible && !nativeUpdateRequired && !version.equals(activeVersion));
    return status;
  }

  /**
   * Each failure throws IllegalStateException with a short code, which callers pass through
   * sanitizeError into lastError. platform and appId must be present and match, while a missing
   * channel defaults to CHANNEL and passes. Versions must be 3 to 80 characters from letters,
   * digits, dot, underscore and hyphen, so "1.0" passes and "v1" fails.
   */
  private static void validateManifest(Context context, JSONObject manifest, boolean requireArtifactFields) throws Exception {
    if (manifest.optInt("schemaVersion", 0) != SCHEMA_VERSION) {
      throw new IllegalStateException("schema_mismatch");
    }
    if (!PLATFORM.equals(manifest.optString("platform", ""))) {
      throw new IllegalStateException("platform_mismatch");
    }
    if (!context.getPackageName().equals(manifest.optString("appId", ""))) {
      throw new IllegalStateException("app_id_mismatch");
    }
    if (!CHANNEL.equals(manifest.optString("channel", CHANNEL))) {
      throw new IllegalStateException("channel_mismatch");
    }

    String version = manifest.optString("version", "");
    if (version.isEmpty() || !version.matches("[A-Za-z0-9._-]{3,80}")) {
      throw new IllegalStateException("invalid_version");
    }

    int rolloutPercent = manifest.optInt("rolloutPercent", 100);
    if (rolloutPercent < 0 || rolloutPercent > 100) {
      throw new IllegalStateException("invalid_rollout");
    }

    if (requireArtifactFields) {
      long sizeBytes = manifest.optLong("sizeBytes", 0L);
      if (sizeBytes <= 0L || sizeBytes > MAX_ZIP_BYTES) {
        throw new IllegalStateException("invalid_size");
      }
      String sha256 = manifest.optString("sha256", "");
      if (!sha256.matches("[a-fA-F0-9]{64}")) {
        throw new IllegalStateException("invalid_sha256");
      }
      // Called only for its check; an unusable or off-host zipUrl throws here.
      resolveZipUrl(manifest.getString("zipUrl"));
    }
  }

  /**
   * Takes the first two digest bytes as a bucket in 0..65535 and reduces it mod 100 to 0..99. For
   * example, bucket 1234 gives 34, which is eligible at rolloutPercent 35 but not at 34. 0
   * excludes everyone and 100 includes everyone. Seeding with the version gives each release its
   * own sample, while a device stays in or out consistently for that release.
   */
  private static boolean isDeviceInRollout(Context context, String version, int rolloutPercent) throws Exception {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // Every device without an ANDROID_ID shares the "unknown" seed and therefore the same bucket.
    String seed = version + ":" + (androidId == null ? "unknown" : androidId);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = digest.digest(seed.getBytes("UTF-8"));
    int bucket = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    return bucket % 100 < rolloutPercent;
  }

  private static JSONObject fetchManifest() throws Exception {
    // The manifest URL is fixed to this host, platform and channel; the manifest's own fields are
    // checked afterwards in validateManifest.
    URL url = new URL(HOST + "/live-updates/android/production/manifest.json");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    try {
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(15000);
      conn.setRequestMethod("GET");
      int code = conn.getResponseCode();
      // A 404 means no manifest is published. Any other non-2xx code throws, for example
      // manifest_http_503.
      if (code == 404) return null;
      if (code < 200 || code >= 300) {
        throw new IllegalStateException("manifest_http_" + code);
      }
      String raw;
      try (InputStream input = conn.getInputStream()) {
        // The body is capped at 1 MiB, so an oversized response throws instead of filling memory.
        raw = readString(input, 1024 * 1024);
      }
      if (raw == null || !raw.trim().startsWith("{")) return null;
      return new JSONObject(raw.trim());
    } finally {
      conn.disconnect();
    }
  }

  /**
   * A relative zipUrl resolves against HOST, so "/live-updates/x.zip" becomes an https URL on
   * HOST_NAME. An absolute URL must already use https on exactly that host. A malformed string
   * makes URI.create throw.
   */
  private static URL resolveZipUrl(String zipUrl) throws Exception {
    URI uri = URI.create(zipUrl);
    URL resolved = uri.isAbsolute()
      ? uri.toURL()
      : URI.create(HOST).resolve(zipUrl).toURL();
    if (!"https".equals(resolved.getProtocol()) || !HOST_NAME.equals(resolved.getHost())) {
      throw new IllegalStateException("zip_url_not_allowed");
    }
    return resolved;
  }

  /**
   * Returns null when no download is tracked, and a downloading status while it is still running.
   * It cancels and throws when the download failed or its stored metadata is invalid. On success
   * it copies, verifies and unpacks the ZIP, then promotes the result to pending. Callers treat a
   * throw as "discard and report downloadRecovered".
   */
  private JSObject reconcilePendingDownload() throws Exception {
    SharedPreferences prefs = livePrefs(getContext());
    long downloadId = prefs.getLong(KEY_DOWNLOAD_ID, DramevanBackgroundDownload.NO_DOWNLOAD_ID);
    if (downloadId <= 0L) {
      return null;
    }

    DramevanBackgroundDownload.Snapshot snapshot =
      DramevanBackgroundDownload.query(getContext(), downloadId);
    if (snapshot.isPending()) {
      JSObject status = buildStatus(getContext());
      long expectedBytes = prefs.getLong(KEY_DOWNLOAD_SIZE_BYTES, 0L);
      status.put("updateAvailable", true);
      status.put("downloadPending", true);
      status.put("backgroundDownload", true);
      status.put("status", "downloading");
      status.put("version", prefs.getString(KEY_DOWNLOAD_VERSION, ""));
      status.put("sizeBytes", expectedBytes);
      status.put("downloadedBytes", snapshot.downloadedBytes);
      status.put("totalBytes", snapshot.totalBytes > 0L ? snapshot.totalBytes : expectedBytes);
      status.put("progress", snapshot.progressPercent());
      return status;
    }

    if (!snapshot.isSuccessful()) {
      cancelPendingDownload(getContext());
      // The download helper's reason is appended to the code, so lastError shows why the download
      // failed.
      throw new IllegalStateException("live_update_background_download_failed_" + snapshot.reason);
    }

    String version = prefs.getString(KEY_DOWNLOAD_VERSION, "");
    String expectedSha256 = prefs.getString(KEY_DOWNLOAD_SHA256, "");
    long expectedBytes = prefs.getLong(KEY_DOWNLOAD_SIZE_BYTES, 0L);
    // The same checks validateManifest applied, repeated here because the preferences could be
    // partial or edited.
    if (version.isEmpty() || !expectedSha256.matches("[a-fA-F0-9]{64}") || expectedBytes <= 0L) {
      cancelPendingDownload(getContext());
      throw new IllegalStateException("live_update_background_metadata_invalid");
    }

    // This name matches the pattern in cleanupTemporaryFiles, so a leftover from a killed process
    // is removed on a later cleanup.
    File tmpZip = new File(
      getContext().getCacheDir(),
      "dramevan-live-update-" + safeVersion(version) + ".zip"
    );
    File targetDir = new File(getUpdatesRoot(getContext()), safeVersion(version));
    long actualBytes;
    try {
      // unpackVerifiedUpdate deletes its target first, so unpacking into a directory named by
      // active, previous or pending would wipe a bundle in use.
      if (samePath(targetDir, prefs.getString(KEY_ACTIVE_PATH, ""))
          || samePath(targetDir, prefs.getString(KEY_PREVIOUS_PATH, ""))
          || samePath(targetDir, prefs.getString(KEY_PENDING_PATH, ""))) {
        throw new IllegalStateException("update_version_in_use");
      }
      // The copy is bounded by MAX_ZIP_BYTES; the exact size and hash checks follow in
      // unpackVerifiedUpdate.
      actualBytes = DramevanBackgroundDownload.copyCompletedToPrivateFile(
        getContext(),
        downloadId,
        tmpZip,
        MAX_ZIP_BYTES
      );
      unpackVerifiedUpdate(tmpZip, targetDir, expectedBytes, expectedSha256);
    } catch (Exception err) {
      cancelPendingDownload(getContext());
      throw err;
    } finally {
      // Both the temporary ZIP and a .part file of the same name are removed whether unpacking
      // succeeded or threw.
      deleteRecursively(tmpZip);
      deleteRecursively(new File(tmpZip.getParentFile(), tmpZip.getName() + ".part"));
    }

    String downloadFileName = prefs.getString(KEY_DOWNLOAD_FILE_NAME, "");
    // The finished download is removed from the download helper only after the bundle is safely
    // unpacked.
    DramevanBackgroundDownload.remove(getContext(), downloadId, downloadFileName);

    // The pending pair is written and the download keys are cleared in one editor, so the state
    // never shows both a tracked download and its pending result.
    prefs.edit()
      .putString(KEY_PENDING_VERSION, version)
      .putString(KEY_PENDING_PATH, targetDir.getAbsolutePath())
      .putString(KEY_LAST_CHECKED_AT, nowIso())
      .remove(KEY_LAST_ERROR)
      .remove(KEY_DOWNLOAD_ID)
      .remove(KEY_DOWNLOAD_FILE_NAME)
      .remove(KEY_DOWNLOAD_VERSION)
      .remove(KEY_DOWNLOAD_SHA256)
      .remove(KEY_DOWNLOAD_SIZE_BYTES)
      .apply();
    // The new directory is now the pending path, so cleanup keeps it and removes stale versions.
    cleanupUpdateArtifacts(getContext());

    JSObject status = buildStatus(getContext());
    status.put("ok", true);
    status.put("updateAvailable", true);
    status.put("downloaded", true);
    status.put("downloadPending", false);
    status.put("backgroundDownload", true);
    status.put("status", "pending");
    status.put("version", version);
    status.put("sizeBytes", actualBytes);
    return status;
  }

  /**
   * Checks run in a fixed order: size, then hash, then wiping the target, unzipping, and requiring
   * index.html at its top level. For example, an expected 1,048,576 bytes against a 1,048,000-byte
   * file throws zip_size_mismatch before any hashing. The ZIP is deleted in every case, and the
   * target directory whenever any step throws, so no half-extracted bundle remains.
   */
  static void unpackVerifiedUpdate(File zipFile, File targetVersionDir, long expectedBytes, String expectedSha256)
      throws Exception {
    boolean succeeded = false;
    try {
      if (zipFile.length() != expectedBytes) {
        throw new IllegalStateException("zip_size_mismatch");
      }
      String actualSha256 = sha256(zipFile);
      // sha256() returns lowercase hex. downloadUpdate lowercases the expected value before it is
      // stored, so the two strings are comparable.
      if (!expectedSha256.equals(actualSha256)) {
        throw new IllegalStateException("sha256_mismatch");
      }

      deleteRecursively(targetVersionDir);
      if (!targetVersionDir.mkdirs() && !targetVersionDir.exists()) {
        throw new IllegalStateException("cannot_create_update_dir");
      }
      unzip(zipFile, targetVersionDir);
      if (!new File(targetVersionDir, "index.html").isFile()) {
        throw new IllegalStateException("missing_index_html");
      }
      succeeded = true;
    } finally {
      deleteRecursively(zipFile);
      if (!succeeded) {
        deleteRecursively(targetVersionDir);
      }
    }
  }

  /**
   * Removes the stored download through the helper and clears its five keys. When nothing is
   * tracked, it passes NO_DOWNLOAD_ID and an empty name. Active, pending and previous are never
   * touched.
   */
  private static void cancelPendingDownload(Context context) {
    SharedPreferences prefs = livePrefs(context);
    DramevanBackgroundDownload.remove(
      context,
      prefs.getLong(KEY_DOWNLOAD_ID, DramevanBackgroundDownload.NO_DOWNLOAD_ID),
      prefs.getString(KEY_DOWNLOAD_FILE_NAME, "")
    );
    prefs.edit()
      .remove(KEY_DOWNLOAD_ID)
      .remove(KEY_DOWNLOAD_FILE_NAME)
      .remove(KEY_DOWNLOAD_VERSION)
      .remove(KEY_DOWNLOAD_SHA256)
      .remove(KEY_DOWNLOAD_SIZE_BYTES)
      .apply();
  }

  /**
   * The download is cancelled before cleanup, so cleanup no longer spares its file in the
   * downloads directory. The error is recorded last.
   */
  private void discardInterruptedBackgroundDownload(Exception err) {
    Context context = getContext();
    cancelPendingDownload(context);
    cleanupUpdateArtifacts(context);
    saveLastChecked(context, sanitizeError(err));
  }

  /**
   * The trailing separator makes the prefix test exact, so a sibling like ".../1.0evil" does not
   * pass as inside ".../1.0". An entry escaping through ".." throws zip_slip_blocked before
   * anything is written.
   */
  private static void unzip(File zipFile, File targetDir) throws Exception {
    String canonicalTarget = targetDir.getCanonicalPath() + File.separator;
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      ZipEntry entry;
      byte[] buffer = new byte[16 * 1024];
      long totalWritten = 0L;
      while ((entry = zis.getNextEntry()) != null) {
        File outFile = new File(targetDir, entry.getName());
        String canonicalOut = outFile.getCanonicalPath();
        if (!canonicalOut.startsWith(canonicalTarget)) {
          throw new IllegalStateException("zip_slip_blocked");
        }
        if (entry.isDirectory()) {
          if (!outFile.mkdirs() && !outFile.exists()) {
            throw new IllegalStateException("cannot_create_dir");
          }
          continue;
        }
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
          throw new IllegalStateException("cannot_create_parent");
        }
        try (FileOutputStream fos = new FileOutputStream(outFile);
          BufferedOutputStream bos = new BufferedOutputStream(fos)) {
          int read;
          while ((read = zis.read(buffer)) != -1) {
            totalWritten += read;
            // The counter spans all entries, so many small files cannot together exceed 128 MiB of
            // output.
            if (totalWritten > MAX_ZIP_BYTES * 2) {
              throw new IllegalStateException("unzipped_too_large");
            }
            bos.write(buffer, 0, read);
          }
        }
      }
    }
  }

  /**
   * Throws once the running total passes maxBytes; a body of exactly maxBytes is accepted.
   */
  private static String readString(InputStream input, int maxBytes) throws Exception {
    byte[] buffer = new byte[8192];
    int read;
    ByteArrayOutputStream builder = new ByteArrayOutputStream();
    int total = 0;
    while ((read = input.read(buffer)) != -1) {
      total += read;
      if (total > maxBytes) {
        throw new IllegalStateException("response_too_large");
      }
      builder.write(buffer, 0, read);
    }
    // Decoded once at the end, so a character split across two reads stays whole.
    return builder.toString("UTF-8");
  }

  /**
   * Returns 64 lowercase hex characters, two per digest byte, which is the form
   * unpackVerifiedUpdate compares against.
   */
  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      hex.append(String.format(Locale.ROOT, "%02x", b));
    }
    return hex.toString();
  }

  /**
   * Keeps the three referenced version directories and deletes the rest. In the cache an empty
   * current name spares no file, so every matching temporary ZIP or .part goes. In the external
   * downloads directory only the tracked download's file and its .part survive.
   */
  private static void cleanupUpdateArtifacts(Context context) {
    SharedPreferences prefs = livePrefs(context);
    File updatesRoot = getUpdatesRoot(context);
    cleanupOldVersions(
      updatesRoot,
      prefs.getString(KEY_ACTIVE_PATH, ""),
      prefs.getString(KEY_PENDING_PATH, ""),
      prefs.getString(KEY_PREVIOUS_PATH, "")
    );

    cleanupTemporaryFiles(context.getCacheDir(), "");
    boolean hasActiveDownload = prefs.getLong(KEY_DOWNLOAD_ID, DramevanBackgroundDownload.NO_DOWNLOAD_ID) > 0L;
    String activeDownloadFileName = hasActiveDownload
      ? prefs.getString(KEY_DOWNLOAD_FILE_NAME, "")
      : "";
    cleanupTemporaryFiles(
      context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
      activeDownloadFileName
    );
  }

  static void cleanupOldVersions(File updatesRoot, String activePath, String pendingPath, String previousPath) {
    // listFiles returns null when the root is not a readable directory, and then nothing is
    // deleted.
    File[] children = updatesRoot.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (samePath(child, activePath)
          || samePath(child, pendingPath)
          || samePath(child, previousPath)) {
        continue;
      }
      deleteRecursively(child);
    }
  }

  /**
   * Canonical comparison keeps a referenced directory from being deleted because of a symlink or
   * ".." in its stored path. An empty or null path matches nothing, so it protects no directory.
   */
  private static boolean samePath(File file, String path) {
    if (path == null || path.isEmpty()) {
      return false;
    }
    try {
      return file.getCanonicalPath().equals(new File(path).getCanonicalPath());
    } catch (IOException ignored) {
      return file.getAbsolutePath().equals(path);
    }
  }

  /**
   * A null directory covers getExternalFilesDir being unavailable. Only regular files with the
   * live-update ZIP name pattern are candidates, and failed deletes are ignored.
   */
  static void cleanupTemporaryFiles(File directory, String currentName) {
    if (directory == null) {
      return;
    }
    File[] children = directory.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      String name = child.getName();
      if (child.isFile()
          && name.matches("dramevan-live-update-[A-Za-z0-9._-]+\\.zip(?:\\.part)?")
          && !name.equals(currentName)
          && !name.equals(currentName + ".part")) {
        child.delete();
      }
    }
  }

  /**
   * The previous pair stays in place, so after a revert it equals the active pair. The unconfirmed
   * version's directory is no longer referenced and goes on the next cleanup. If the previous
   * directory is gone, the bundle is served, while activeVersion still names the previous version.
   */
  private static void revertToPrevious(Context context, SharedPreferences prefs) {
    String previousVersion = prefs.getString(KEY_PREVIOUS_VERSION, "bundled");
    String previousPath = prefs.getString(KEY_PREVIOUS_PATH, "");
    SharedPreferences.Editor editor = prefs.edit()
      .putString(KEY_ACTIVE_VERSION, previousVersion)
      .remove(KEY_PENDING_VERSION)
      .remove(KEY_PENDING_PATH)
      .remove(KEY_VALIDATION_VERSION)
      .remove(KEY_VALIDATION_ATTEMPTED)
      .putString(KEY_LAST_ERROR, "previous_update_did_not_confirm_ready");

    if (!"bundled".equals(previousVersion) && !previousPath.isEmpty() && new File(previousPath).exists()) {
      editor.putString(KEY_ACTIVE_PATH, previousPath);
      setCapacitorServerPath(context, previousPath);
    } else {
      editor.remove(KEY_ACTIVE_PATH);
      clearCapacitorServerPath(context);
    }
    editor.apply();
  }

  /**
   * The active pair becomes previous, with a null or empty version stored as "bundled". Active
   * becomes bundled, the current build is recorded, and reason is stored as lastError.
   */
  private static void resetLiveUpdateForNativeBuild(
    Context context,
    SharedPreferences prefs,
    String activeVersion,
    String activePath,
    long currentNativeBuild,
    String reason
  ) {
    cancelPendingDownload(context);
    prefs.edit()
      .putString(
        KEY_PREVIOUS_VERSION,
        activeVersion == null || activeVersion.isEmpty() ? "bundled" : activeVersion
      )
      .putString(KEY_PREVIOUS_PATH, activePath == null ? "" : activePath)
      .putString(KEY_ACTIVE_VERSION, "bundled")
      .remove(KEY_ACTIVE_PATH)
      .remove(KEY_PENDING_VERSION)
      .remove(KEY_PENDING_PATH)
      .remove(KEY_VALIDATION_VERSION)
      .remove(KEY_VALIDATION_ATTEMPTED)
      .putLong(KEY_NATIVE_BUILD, currentNativeBuild)
      .putString(KEY_LAST_ERROR, reason)
      .apply();
    clearCapacitorServerPath(context);
  }

  /**
   * Every key in this class goes through this one file, so static startup code and plugin calls
   * share the same state.
   */
  private static SharedPreferences livePrefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Writes the preferences file and key that Capacitor reads at startup for a persisted server
   * base path, so the choice outlives the process.
   */
  private static void setCapacitorServerPath(Context context, String path) {
    context
      .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
      .edit()
      .putString("serverBasePath", path)
      .apply();
  }

  private static void clearCapacitorServerPath(Context context) {
    context
      .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
      .edit()
      .remove("serverBasePath")
      .apply();
  }

  private static File getUpdatesRoot(Context context) {
    // Failures from mkdirs are ignored; listFiles on a missing root returns null and the callers
    // handle it.
    File root = new File(context.getFilesDir(), "dramevan_live_updates");
    if (!root.exists()) {
      root.mkdirs();
    }
    return root;
  }

  /**
   * Replaces each disallowed character with "-", so "1.0/beta" becomes "1.0-beta" and cannot name
   * a nested path. Versions that passed validateManifest come back unchanged.
   */
  private static String safeVersion(String version) {
    if (version == null) return "unknown";
    return version.replaceAll("[^A-Za-z0-9._-]", "-");
  }

  private static String nowIso() {
    // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, between
    // the executor and calling threads.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt.format(new Date());
  }

  /**
   * API 28 and above return the long version code; older releases use the int versionCode. If the
   * lookup fails, 1 is returned, which also equals the default minNativeBuild.
   */
  private static long getNativeBuild(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (Exception ignored) {
      return 1L;
    }
  }

  /**
   * An empty or null error clears lastError, so a successful check erases the previous failure.
   */
  private static void saveLastChecked(Context context, String error) {
    SharedPreferences.Editor editor = livePrefs(context).edit()
      .putString(KEY_LAST_CHECKED_AT, nowIso());
    if (error == null || error.isEmpty()) {
      editor.remove(KEY_LAST_ERROR);
    } else {
      editor.putString(KEY_LAST_ERROR, error);
    }
    editor.apply();
  }

  /**
   * Truncates to 120 characters, then replaces every character outside letters, digits and "._:-"
   * with "_". For example, "Unable to resolve host" becomes "Unable_to_resolve_host", and a null
   * message becomes "null".
   */
  private static String sanitizeError(Exception err) {
    String raw = err == null ? "unknown" : String.valueOf(err.getMessage());
    if (raw.length() > 120) raw = raw.substring(0, 120);
    return raw.replaceAll("[^A-Za-z0-9._:-]", "_");
  }

  /**
   * Children are deleted first because File.delete fails on a non-empty directory; individual
   * failures are ignored.
   */
  private static void deleteRecursively(File file) {
    if (file == null || !file.exists()) return;
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursively(child);
        }
      }
    }
    file.delete();
  }
}
