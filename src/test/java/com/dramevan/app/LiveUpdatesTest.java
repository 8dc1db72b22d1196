/*
 * Runs the live-updates plugin against a local HTTPS server standing in for app-host.example and a
 * played download service. Tests publish a manifest and zip into the served map and call the
 * plugin through the bridge. They then feed the queued download by hand with playDownloadService,
 * and its file is read back through the DownloadedFiles provider. Relaunching MainActivity shows
 * which bundle the bridge serves from, covering activation, confirmation, rollback, reset, and
 * rejected manifests or archives.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class LiveUpdatesTest {
  private static final String PLUGIN = "DramevanLiveUpdates";
  private static final String MANIFEST = "/live-updates/android/production/manifest.json";
  /**
   * Response bodies keyed by request path; a path with no entry answers 404.
   */
  private final Map<String, byte[]> served = new ConcurrentHashMap<>();
  private HttpsServer server;

  /** app-host.example, served on this machine with the certificate of src/test/resources. */
  @Before
  public void serveAppHost() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("src/test/resources/app-host.p12")) {
      keys.load(input, "dramevan".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "dramevan".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    // Port 443 is bound so that https URLs without a port reach this server.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      byte[] body = served.get(exchange.getRequestURI().getPath());
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Registered under the downloads authority so that reads of a finished download reach
    // DownloadedFiles.
    Robolectric.setupContentProvider(DownloadedFiles.class, "downloads");
    // Robolectric numbers downloads from 0, Android from 1: id 0 is taken here.
    ((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))
      .enqueue(new DownloadManager.Request(Uri.parse("https://app-host.example/")));
  }

  @After
  public void stopAppHost() {
    server.stop(0);
  }

  @Test
  public void updateIsCheckedDownloadedActivatedConfirmedAndReset() throws Exception {
    MainActivity main = WebLayer.launch().get();
    JSONObject status = data(main, "getStatus");
    assertEquals("bundled", status.getString("activeVersion"));
    assertEquals(110, status.getInt("nativeBuild"));
    // No manifest is published yet, so the check reports it missing instead of failing.
    assertTrue(data(main, "check").getBoolean("manifestMissing"));

    publish(manifest("2026.12.18-1", bundle("index.html")));
    JSONObject checked = data(main, "check");
    assertTrue(checked.getBoolean("updateAvailable"));
    // A rollout of 100 percent makes this install eligible.
    assertTrue(checked.getBoolean("rolloutEligible"));
    assertEquals("downloading", data(main, "downloadUpdate").getString("status"));
    // A zip of another version is put in the cache while the download runs; it is gone once the
    // download is processed.
    File leftover = new File(main.getCacheDir(), "dramevan-live-update-2026.01.01-1.zip");
    assertTrue(leftover.createNewFile());
    playDownloadService(main);
    JSONObject pending = data(main, "getStatus");
    assertEquals("2026.12.18-1", pending.getString("pendingVersion"));
    assertFalse(leftover.exists());

    // Activation points the bridge at the unpacked bundle in the files directory, named by its
    // version.
    assertTrue(data(main, "activatePending").getBoolean("reloading"));
    File bundle = new File(main.getFilesDir(), "dramevan_live_updates/2026.12.18-1");
    assertEquals(bundle.getAbsolutePath(), main.getBridge().getServerBasePath());
    assertTrue(data(main, "confirmReady").getBoolean("confirmed"));
    // After confirmReady, a relaunch keeps the bundle and no validation is pending.
    MainActivity relaunched = WebLayer.launch().get();
    assertEquals(bundle.getAbsolutePath(), relaunched.getBridge().getServerBasePath());
    assertFalse(data(relaunched, "getStatus").getBoolean("validationPending"));

    assertEquals("bundled", data(relaunched, "resetToBundled").getString("activeVersion"));
    // Reset returns the bridge to the packaged assets, served from public.
    assertEquals("public", relaunched.getBridge().getServerBasePath());
  }

  @Test
  public void manifestRulesAndBrokenDownloads() throws Exception {
    MainActivity main = WebLayer.launch().get();
    byte[] zip = bundle("index.html");
    JSONObject manifest = manifest("2026.12.18-2", zip);
    // Each variant is built from a copy of the manifest, so the base stays valid for the next one.
    // A minimum of 111 exceeds the native build of 110.
    publish(new JSONObject(manifest.toString()).put("minNativeBuild", 111));
    JSONObject native111 = data(main, "check");
    assertTrue(native111.getBoolean("nativeUpdateRequired"));
    assertFalse(native111.getBoolean("updateAvailable"));
    publish(new JSONObject(manifest.toString()).put("appId", "com.other.app"));
    assertEquals("app_id_mismatch", error(main, "check"));
    publish(new JSONObject(manifest.toString()).put("schemaVersion", 2));
    assertEquals("schema_mismatch", error(main, "check"));

    // This put changes the base manifest itself: its hash now belongs to a different zip, so the
    // downloaded archive fails verification.
    publish(manifest.put("sha256", sha256(bundle("other.html"))));
    data(main, "downloadUpdate");
    playDownloadService(main);
    JSONObject recovered = data(main, "getStatus");
    // A failed verification is recorded in the status instead of rejecting a call.
    assertTrue(recovered.getBoolean("downloadRecovered"));
    assertEquals("sha256_mismatch", recovered.getString("lastError"));

    // The second entry names a path outside the bundle folder.
    publish(manifest("2026.12.18-3", bundle("index.html", "../escaped.js")));
    data(main, "downloadUpdate");
    playDownloadService(main);
    assertEquals("zip_slip_blocked", data(main, "getStatus").getString("lastError"));
    // Nothing was written beside the bundle folders.
    assertFalse(new File(main.getFilesDir(), "dramevan_live_updates/escaped.js").exists());
  }

  @Test
  public void resumeReconcilesAnUnconfirmedUpdateRollsBackAndANewNativeBuildResets() throws Exception {
    ActivityController<MainActivity> controller = WebLayer.launch();
    MainActivity main = controller.get();
    publish(manifest("2026.12.18-4", bundle("index.html")));
    String events = WebLayer.call(main, PLUGIN, "addListener", new JSONObject().put("eventName", "liveUpdateDownloadStateChanged"));
    data(main, "downloadUpdate");
    playDownloadService(main);
    // Pausing and resuming makes the plugin take up the finished download, so the second state
    // event reports pending.
    controller.pause().resume();
    assertEquals("pending", WebLayer.answers(events, 2).get(1).getJSONObject("data").getString("status"));
    data(main, "activatePending");

    // The first launch after activation serves the unconfirmed bundle. With no confirmReady, the
    // next launch falls back to the packaged assets and records why.
    MainActivity validating = WebLayer.launch().get();
    assertTrue(validating.getBridge().getServerBasePath().endsWith("2026.12.18-4"));
    MainActivity rolledBack = WebLayer.launch().get();
    assertEquals("public", rolledBack.getBridge().getServerBasePath());
    JSONObject status = data(rolledBack, "getStatus");
    assertEquals("bundled", status.getString("activeVersion"));
    assertEquals("previous_update_did_not_confirm_ready", status.getString("lastError"));

    data(rolledBack, "downloadUpdate");
    playDownloadService(rolledBack);
    data(rolledBack, "getStatus");
    data(rolledBack, "activatePending");
    data(rolledBack, "confirmReady");
    // Storing build 109 makes the saved native build differ from the app's 110, as after an app
    // upgrade.
    RuntimeEnvironment.getApplication().getSharedPreferences("dramevan_live_updates", Context.MODE_PRIVATE)
      .edit().putLong("nativeBuild", 109L).commit();
    MainActivity upgraded = WebLayer.launch().get();
    // A changed native build drops the live update on the next launch.
    assertEquals("public", upgraded.getBridge().getServerBasePath());
    JSONObject reset = data(upgraded, "getStatus");
    assertEquals("bundled", reset.getString("activeVersion"));
    assertEquals("native_build_changed_reset_live_update", reset.getString("lastError"));
  }

  private static JSONObject data(MainActivity activity, String method) throws Exception {
    JSONObject answer = WebLayer.answer(WebLayer.call(activity, PLUGIN, method, null));
    // The whole answer is used as the failure message, so a rejection shows its code.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private static String error(MainActivity activity, String method) throws Exception {
    JSONObject answer = WebLayer.answer(WebLayer.call(activity, PLUGIN, method, null));
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("code");
  }

  private void publish(JSONObject manifest) {
    // Replaces the served manifest; later checks read the new one.
    served.put(MANIFEST, manifest.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject manifest(String version, byte[] zip) throws Exception {
    // The zip is served at the manifest's zipUrl path, and its size and hash describe these exact
    // bytes.
    String path = "/live-updates/android/production/" + version + ".zip";
    served.put(path, zip);
    return new JSONObject()
      .put("schemaVersion", 1).put("platform", "android").put("appId", "com.dramevan.app")
      .put("channel", "production").put("version", version).put("rolloutPercent", 100)
      .put("minNativeBuild", 110).put("sizeBytes", zip.length).put("sha256", sha256(zip)).put("zipUrl", path);
  }

  private static byte[] bundle(String... names) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        // Each entry holds a small page naming itself, so different names give different archives
        // and hashes.
        zip.write(("<html>" + name + "</html>").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex, two digits per byte.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  /** Plays Android's download service: fetches the queued request and reports it done. */
  private static void playDownloadService(Context context) throws Exception {
    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    // The plugin keeps the id of its queued download under this preference key.
    long id = context.getSharedPreferences("dramevan_live_updates", Context.MODE_PRIVATE)
      .getLong("liveUpdateBackgroundDownloadId", -1L);
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
    byte[] body;
    // The queued URL is absolute, so the plugin resolves the manifest's relative zipUrl against
    // the host before enqueuing.
    try (InputStream input = new URL(request.getUri().toString()).openStream()) {
      body = input.readAllBytes();
    }
    // The body is written where the plugin asked the download to go.
    File file = new File(request.getDestination().getPath());
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(body);
    }
    // The file is recorded by id so that openDownloadedFile can find it through DownloadedFiles.
    DownloadedFiles.files.put(id, file);
    request.setTotalSize(body.length);
    request.setBytesSoFar(body.length);
    // Setting the status last marks the download complete only once its file and sizes are in
    // place.
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
  }

  /** The download service's provider, through which DownloadManager.openDownloadedFile reads. */
  public static class DownloadedFiles extends HostProvider {
    /**
     * The map is static so that the provider instance Robolectric creates sees the files
     * playDownloadService records.
     */
    static final Map<Long, File> files = new ConcurrentHashMap<>();

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        // The last path segment is the download id.
        return ParcelFileDescriptor.open(files.get(Long.parseLong(uri.getLastPathSegment())), ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (Exception error) {
        // Any failure, such as an unknown id, is rethrown unchecked.
        throw new IllegalStateException(error);
      }
    }
  }
}
