/*
 * Robolectric tests for MainActivity. Each test starts from a fully set-up activity, takes the
 * platform WebView inside its X5 container and that view's client, and drives them with URLs, page
 * events, key presses and permission results. Assertions check loaded URLs, headers, started
 * intents, files written to storage and injected scripts. The caching tests run a loopback HTTP
 * server whose request count shows when an answer came from disk.
 */
package com.prileza.zjty2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prileza.zjty2.cache.DVDUrlCache;
import com.prileza.zjty2.cache.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Body the loopback server returns with status 200; cached responses must match these exact
     * bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private Application app;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private HttpServer server;
    /**
     * Counts requests the loopback server answered; a count that stays put proves a response came
     * from disk.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The X5 view holds a platform WebView as its first child, whose shadow exposes the client
        // and the last loaded URL.
        web = (WebView) activity.mX5WebView.getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void stopServer() {
        // Only tests that called startServer have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    private String lastLoaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private File sd(String path) {
        // Uses the same storage root as DVDUrlCache, so AAA/... paths match its layout.
        return new File(FileUtils.getSDCardPath() + path);
    }

    /**
     * On launch the home page with an rds query value is loaded, and the last permission request
     * asks only for storage write.
     */
    @Test
    public void launchShowsX5WebViewAndLoadsHomePage() {
        assertSame(activity.mX5WebView, activity.findViewById(R.id.x5_webview));
        assertTrue(lastLoaded().startsWith("http://recharge.portal.example/api/zjtyIndex?rds="));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void channelEntryOfApkSetsAdIdAndKey() throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // An empty zip entry carries the values in its name; the test expects channel_777_key9
            // to yield ad id 777 and key key9.
            zip.putNextEntry(new ZipEntry("META-INF/channel_777_key9"));
            zip.closeEntry();
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Relaunch so the activity reads the new source APK; web and client then refer to the new
        // activity.
        launch();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://game.portal.example/play?appwd=1"));
        assertTrue(lastLoaded().contains("&PTadid=777&PTadkey=key9&"));
    }

    @Test
    public void gameLinkGetsAppParametersAndReferer() {
        String link = "http://game.portal.example/play?appwd=1";
        client.shouldOverrideUrlLoading(web, link);
        // A link with appwd=1 gets platform, model, version and IMEI parameters and a Referer of
        // the recharge host; without phone-state permission IMEI is empty.
        assertTrue(lastLoaded().startsWith(link + "&ptmode=android&appmode=" + Build.MODEL + "&"));
        assertTrue(lastLoaded().contains("&version=1.0&"));
        assertTrue(lastLoaded().contains("&IMEI=&"));
        assertEquals("http://recharge.portal.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        client.shouldOverrideUrlLoading(web, link);
        assertTrue(lastLoaded().contains("&IMEI=860000000000001&"));

        String page = "http://game.portal.example/list?appwd=1&appmode=x";
        // A URL already containing appmode= is loaded unchanged.
        client.shouldOverrideUrlLoading(web, page);
        assertEquals(page, lastLoaded());

        // An unhandled scheme returns false and leaves the last loaded page as it was.
        assertFalse(client.shouldOverrideUrlLoading(web, "ftp://game.portal.example/a"));
        assertEquals(page, lastLoaded());
    }

    @Test
    public void payLinkGoesToAnotherApp() {
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startApp?x=1"));
        // A pay-scheme link is handed to another app through an ACTION_VIEW intent with the same
        // URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("alipays://platformapi/startApp?x=1"), intent.getData());

        // With activity checking on, Robolectric throws when nothing resolves an intent; the call
        // must still return true, so the activity has to cope with no app for the link.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mqqapi://card/show_pslcard?uin=1"));
    }

    @Test
    public void pageCommandIsCaughtAndNotLoaded() {
        String home = lastLoaded();
        // Custom-scheme command links are consumed and never loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "dotoutiao://command?rechargeId=5&amount=600"));
        assertTrue(client.shouldOverrideUrlLoading(web, "dotoutiao://getUserInfo?type=login"));
        assertEquals(home, lastLoaded());
    }

    @Test
    public void userParamRequestRemembersAccountAndServer() {
        // An empty b value saves nothing.
        client.shouldInterceptRequest(web, "http://recharge.portal.example/user/param?a=tom&b=");
        assertFalse(sd("AAA/a_propertise.txt").exists());

        client.shouldInterceptRequest(web, "http://recharge.portal.example/user/param"
                + "?a=tom&b=secret&c=7&d=10.0.0.8&e=8001&f=%E4%B8%80%E5%8C%BA");
        // a and b are joined as a#b in internal app storage, not external; c, d, e and f go to
        // external AAA/a_server.txt as c#d#e#f, with f stored percent-decoded.
        assertEquals("tom#secret", DVDUrlCache.getFileContent(new File(app.getFilesDir(), "a_propertise.txt")));
        assertFalse(sd("AAA/a_propertise.txt").exists());
        assertEquals("7#10.0.0.8#8001#一区", DVDUrlCache.getFileContent(sd("AAA/a_server.txt")));
    }

    /** Keeps every script the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingShadowWebView extends ShadowWebView {
        /**
         * Static so the test can read what the shadow saw; it outlives a single test, so it is
         * cleared before use.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the base shadow's behaviour.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * With credential, server and device files present, finishing the home page injects eight
     * localStorage writes; six are pinned here, including the IMEI from the first field of
     * a_device.txt and a game_device of 16 lowercase hex digits.
     */
    @Test
    @Config(shadows = RecordingShadowWebView.class)
    public void pageFinishedWritesSavedDataToLocalStorage() throws Exception {
        write(new File(app.getFilesDir(), "a_propertise.txt"), "tom#secret".getBytes("UTF-8"));
        write(sd("AAA/a_server.txt"), "7#10.0.0.8#8001#一区".getBytes("UTF-8"));
        write(sd("AAA/a_device.txt"), "imei42#x".getBytes("UTF-8"));
        RecordingShadowWebView.scripts.clear();
        client.onPageFinished(web, lastLoaded());

        List<String> scripts = RecordingShadowWebView.scripts;
        assertEquals(8, scripts.size());
        assertTrue(scripts.contains("window.localStorage.setItem('ZWSD_GAME_NAMEID','tom');"));
        assertTrue(scripts.contains("window.localStorage.setItem('ZWSD_GAME_SECRET','secret');"));
        assertTrue(scripts.contains("window.localStorage.setItem('ZWJH_serverSelectID','7');"));
        assertTrue(scripts.contains("window.localStorage.setItem('ZWJH_serverSelectName','一区');"));
        assertTrue(scripts.contains("window.localStorage.setItem('ZWJH_IMEI','imei42');"));
        boolean device = false;
        for (String script : scripts) {
            device |= script.matches("window\\.localStorage\\.setItem\\('game_device','[0-9a-f]{16}'\\);");
        }
        assertTrue(device);

        scripts.clear();
        // A page on another host gets no scripts.
        client.onPageFinished(web, "http://other.example/page");
        assertTrue(scripts.isEmpty());
    }

    private void startServer(final int status) throws Exception {
        // Port 0 lets the OS pick a free loopback port, which resource() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.incrementAndGet();
            // A length of -1 tells HttpServer there is no body, so non-200 answers are empty.
            exchange.sendResponseHeaders(status, status == 200 ? PNG.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(PNG);
            }
            exchange.close();
        });
        server.start();
    }

    private String resource() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/res/a.png?v=2";
    }

    private byte[] body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading through try-with-resources also closes the stream, releasing the cached file.
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[64];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
        }
        return out.toByteArray();
    }

    /**
     * The first request downloads, the second comes from disk with the registered MIME type, so
     * served stays at 1. A URL ending in / has no file name and the console-host resource also
     * yields null, neither touching the server.
     */
    @Test
    public void resourceIsDownloadedOnceThenAnsweredFromCache() throws Exception {
        startServer(200);
        assertArrayEquals(PNG, body(client.shouldInterceptRequest(web, resource())));
        WebResourceResponse cached = client.shouldInterceptRequest(web, resource());
        assertEquals(1, served.get());
        assertEquals("image/png", cached.getMimeType());
        assertArrayEquals(PNG, body(cached));
        // Folder 1 shows the cache behind the activity uses gid 1.
        assertTrue(sd("AAA/1/127.0.0.1/res/a.png").isFile());

        assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1:" + server.getAddress().getPort() + "/res/"));
        assertNull(client.shouldInterceptRequest(web, "http://console.portal.example/a.png"));
        assertEquals(1, served.get());
    }

    // An expired copy is fetched again; a failed download answers the older copy, or null without one
    @Test
    public void expiredOrFailedDownloadsFallBackToTheCache() throws Exception {
        File cached = sd("AAA/1/127.0.0.1/res/a.png");
        startServer(200);
        client.shouldInterceptRequest(web, resource());
        // Backdating one second past TWO_MONTH makes the copy expired, forcing a second download.
        cached.setLastModified(System.currentTimeMillis() - DVDUrlCache.TWO_MONTH - 1000);
        assertArrayEquals(PNG, body(client.shouldInterceptRequest(web, resource())));
        assertEquals(2, served.get());

        server.stop(0);
        // The 500 answer still counts as served, but download keeps the old file, which load then
        // returns.
        startServer(500);
        cached.setLastModified(System.currentTimeMillis() - DVDUrlCache.TWO_MONTH - 1000);
        assertArrayEquals(PNG, body(client.shouldInterceptRequest(web, resource())));
        assertEquals(3, served.get());

        // With no file and a failing server, FileInputStream throws and load answers null.
        assertTrue(cached.delete());
        assertNull(client.shouldInterceptRequest(web, resource()));
    }

    private static void write(File file, byte[] data) throws Exception {
        // Creates missing parent folders so fixtures can sit under AAA before the activity reads
        // them.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * The del_cache request removes the whole game folder AAA/1 but keeps AAA itself.
     */
    @Test
    public void delCacheDeletesTheGameFolder() throws Exception {
        write(sd("AAA/1/h.example/res/a.png"), PNG);
        client.shouldInterceptRequest(web, "http://recharge.portal.example/user/del_cache");
        assertFalse(sd("AAA/1").exists());
        assertTrue(sd("AAA").isDirectory());
    }

    private void startDownload(String url) {
        // Starting a download first fires an ACTION_VIEW intent for the URL, checked before
        // anything is queued.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
    }

    private void idleMainLooperUntil(BooleanSupplier done) throws Exception {
        // Polls at most 200 rounds of 10 ms, about two seconds, idling the main looper so work
        // posted to it can run; on timeout it returns quietly and the caller's asserts fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadIsQueuedWithPermissionOrAsksForIt() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        startDownload("http://file.portal.example/apk/game.apk");
        // Without storage permission nothing is enqueued and permission is requested with code 0.
        idleMainLooperUntil(() -> shadowOf(activity).getLastRequestedPermission().requestCode == 0);
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startDownload("http://file.portal.example/apk/game.apk");
        idleMainLooperUntil(() -> shadowOf(manager).getRequestCount() > 0);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("成功创建下载任务，正在下载", ShadowToast.getTextOfLatestToast());
        // The destination is the public Downloads folder with the URL's last segment, game.apk, as
        // file name.
        Uri destination = shadowOf(shadowOf(manager).getRequest(0)).getDestination();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game.apk"),
                new File(destination.getPath()));
    }

    private String backKeyDialog() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog's message only while it shows, so an earlier dismissed dialog
        // counts as none.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void backKeyAsksToExitOrGoesBack() {
        // With no history the back key asks whether to quit and does not finish the activity.
        assertEquals("是否退出游戏", backKeyDialog());
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        for (String page : new String[]{"home", "a", "b", "c"}) {
            shadowOf(web).pushEntryToHistory("http://game.portal.example/" + page);
        }
        // After four history entries, one press shows no dialog and lands on a; the next asks
        // about returning to the game list, and the positive button loads home.
        assertNull(backKeyDialog());
        assertEquals("http://game.portal.example/a", web.getUrl());

        assertEquals("是否返回游戏列表页面？", backKeyDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://game.portal.example/home", web.getUrl());
    }

    @Test
    public void refusedStoragePermissionShowsToast() {
        // Denying the storage request made at launch shows an English toast.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please give me storage permission!", ShadowToast.getTextOfLatestToast());
    }
}
