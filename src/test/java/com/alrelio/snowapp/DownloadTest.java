/*
 * Checks MainActivity's download path, from a page's download link to the viewer it starts,
 * against a local HTTP server. setUp starts the server, points external storage at this test's own
 * storage, builds the activity and grants storage access. download() fires the WebView's download
 * listener, and opened() polls until an activity is started. The tests cover a download that
 * carries the page's cookie, a download held until storage permission is granted, and failures
 * that open nothing.
 */
package com.alrelio.snowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's threads and read on the test thread, hence a thread-safe list. It
     * holds one entry per request, null when no Cookie header came.
     */
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
            // Only /files/report.pdf answers 200. Any other path gets 404 with the same body, so
            // the download must go by the status and not by the body.
            boolean found = exchange.getRequestURI().getPath().equals("/files/report.pdf");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // As on a device, Downloads lies in the external storage that FileProvider's path names.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps its roots for the whole process, but each test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted after setup, so in tests that keep it a download runs at once.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        webView = activity.findViewById(R.id.activity_main_webview);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Clicks a download link in the page, then lets the task run and report back. */
    private Intent download(String url, String contentDisposition) throws InterruptedException {
        // The listener is the one the activity registered on its WebView. The length 11 matches
        // the bytes of "report body".
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", contentDisposition, "application/pdf", 11);
        return opened();
    }

    private Intent opened() throws InterruptedException {
        // The task runs off the main thread, so this tries up to 40 rounds of 50 ms, about two
        // seconds. Each round runs the main looper so that onPostExecute and what follows it can
        // run, then checks for a started activity. Null means nothing was started in that time.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void downloadSavesFileWithPageCookieAndOpensIt() throws Exception {
        String page = base + "/apps/app-login";
        // The page is reported finished after its cookie is set, and the first request the server
        // sees must carry that cookie.
        CookieManager.getInstance().setCookie(page, "sid=abc");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        Intent viewer = download(base + "/files/report.pdf", "attachment; filename=report.pdf");
        assertEquals("report body", new String(Files.readAllBytes(downloaded("report.pdf").toPath()), StandardCharsets.UTF_8));
        assertEquals("sid=abc", cookies.get(0));
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("文件下载完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadStartedBeforeStoragePermissionRunsOnceGranted() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied, the download's only effect is a permission request with request
        // code 101; no file is written.
        shadowOf(activity.getApplication()).denyPermissions(storage);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                download(base + "/files/report.pdf", "attachment; filename=late.pdf").getAction());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cleared so that opened() below sees only what follows the grant.
        shadowOf(activity).clearNextStartedActivities();
        assertFalse(downloaded("late.pdf").exists());
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Delivering the grant for request 101 runs the held download: the file then exists and
        // its viewer starts.
        activity.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_VIEW, opened().getAction());
        assertTrue(downloaded("late.pdf").exists());
    }

    @Test
    public void failedDownloadOpensNothing() throws Exception {
        // On the 404 path one request reaches the server, no file is written and no viewer opens.
        assertNull(download(base + "/files/missing.pdf", null));
        assertEquals(1, cookies.size());
        assertFalse(downloaded("missing.pdf").exists());
        int closedPort;
        // The socket is closed when the try block ends, so nothing listens on its port and the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertNull(download("http://" + server.getAddress().getHostString() + ":" + closedPort + "/gone.pdf", null));
        // A failed download leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
