package ir.evranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://127.0.0.1";

    @Test
    public void opensTheSiteUnderTheBellUntilAPageFinishes() throws Exception {
        MainActivity activity = Host.start(new Intent()).get();
        assertEquals(SITE, shadowOf(Host.webView(activity)).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.evranor_loading_bell));
        Host.pageFinished(activity, SITE + "/");
        Host.pass(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.evranor_loading_bell));
    }

    @Test
    public void theBellGivesUpAfter15Seconds() throws Exception {
        MainActivity activity = Host.start(new Intent()).get();
        Host.pass(Duration.ofSeconds(12));
        assertNotNull(activity.findViewById(R.id.evranor_loading_bell));
        Host.pass(Duration.ofSeconds(4));
        assertNull(activity.findViewById(R.id.evranor_loading_bell));
    }

    @Test
    public void backGoesThroughWebHistoryThenFinishes() throws Exception {
        ActivityController<MainActivity> controller = Host.start(new Intent());
        MainActivity activity = controller.get();
        WebView webView = Host.webView(activity);
        shadowOf(webView).pushEntryToHistory(SITE + "/a");
        shadowOf(webView).pushEntryToHistory(SITE + "/b");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // Android 12+ moves a root task to the back instead of finishing it; the user returns.
        shadowOf(activity).resetIsFinishing();
        controller.pause().stop().restart().start().resume();
        shadowOf(webView).pushEntryToHistory(SITE + "/c");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadsOnlyFromTheSiteOverHttps() throws Exception {
        MainActivity activity = Host.start(new Intent()).get();
        DownloadListener listener = shadowOf(Host.webView(activity)).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        android.webkit.CookieManager.getInstance().setCookie(SITE, "sid=42");

        listener.onDownloadStart("blob:" + SITE + "/x", "UA", null, "application/pdf", 10);
        assertEquals("این فایل از داخل برنامه دانلود نمی‌شود.", ShadowToast.getTextOfLatestToast());
        for (String url : new String[]{"https://example.org/a.pdf", "http://127.0.0.1/a.pdf"}) {
            listener.onDownloadStart(url, "UA", null, "application/pdf", 10);
            assertEquals("دانلود از این نشانی مجاز نیست.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, downloads.getRequestCount());

        listener.onDownloadStart(SITE + "/files/report", "EvraUA", "attachment; filename=\"a:b?.pdf\"",
                "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("a_b_.pdf", request.getTitle());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "EvraUA")));
        assertTrue(request.getDestination().toString().endsWith("/Download/a_b_.pdf"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("دانلود شروع شد"));
    }

    @Test
    public void opensANotificationsPathOnceTheSiteIsUp() throws Exception {
        ActivityController<MainActivity> controller =
                Host.start(new Intent().putExtra(NotificationPoller.EXTRA_URL, "/orders?id=7"));
        MainActivity activity = controller.get();
        WebView webView = Host.webView(activity);
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        Host.pageFinished(activity, SITE + "/");
        assertEquals(SITE + "/orders?id=7", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl(SITE + "/elsewhere");
        Host.pageFinished(activity, SITE + "/orders?id=7");
        assertEquals(SITE + "/elsewhere", shadowOf(webView).getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra(NotificationPoller.EXTRA_URL, "/inbox"));
        assertEquals(SITE + "/inbox", shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra(NotificationPoller.EXTRA_URL, "//evil.example/x"));
        assertEquals(SITE + "/start", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl(SITE + "/here");
        controller.newIntent(new Intent());
        assertEquals(SITE + "/here", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void retryReloadsOnlyTheSitesLastFailedPage() throws Exception {
        MainActivity activity = Host.start(new Intent()).get();
        WebView webView = Host.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest retry = request("http://localhost/retry", true);

        client.onReceivedError(webView, request("https://example.org/", true), error(-2));
        webView.loadUrl(SITE + "/offline");
        assertTrue(client.shouldOverrideUrlLoading(webView, retry));
        assertEquals(SITE + "/offline", shadowOf(webView).getLastLoadedUrl());

        client.onReceivedError(webView, request(SITE + "/orders", true), error(-2));
        client.onReceivedError(webView, request(SITE + "/frame", false), error(-2));
        client.onReceivedError(webView, request(SITE + "/bad", true), error(-12));
        client.onReceivedError(webView, request(SITE + "/scheme", true), error(-10));
        client.onReceivedError(webView, request("http://localhost/retry", true), error(-6));
        webView.loadUrl(SITE + "/offline");
        assertTrue(client.shouldOverrideUrlLoading(webView, retry));
        assertEquals(SITE + "/orders", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void asksForNotificationsOnceAfterSignIn() throws Exception {
        MainActivity activity = Host.start(new Intent()).get();
        Host.pageFinished(activity, SITE + "/");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Host.signIn(Host.site(), "sara");
        Host.pageFinished(activity, SITE + "/home");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity again = Host.start(new Intent()).get();
        Host.pageFinished(again, SITE + "/");
        Host.pageFinished(again, SITE + "/next");
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }
}
