/*
 * Hosts the app's Capacitor web view and adds native behavior around it: a loading overlay with a
 * swinging bell until a page finishes, back navigation through web history, restricted file
 * downloads, and notification wiring. On create it installs the web view client and download
 * listener, passes the server URL to NotificationPoller, and keeps any path carried by the launch
 * intent. Every finished page calls onPageShown, which hides the overlay, opens the kept path
 * once, and starts the permission request, polling and push registration. While the activity is
 * resumed, a main-thread handler polls every minute; pausing stops the polling and flushes
 * cookies.
 */
package ir.evranor.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    private static final long FOREGROUND_POLL_MS = 60000L;
    private static final String KEY_ASKED = "asked_permission";
    private static final int REQUEST_NOTIFICATIONS = 4101;
    private ObjectAnimator bellSwing;
    private View loadingOverlay;
    /**
     * Path from the launch intent, held until a page has finished so it loads into a ready web
     * view; null when there is none or after it has been opened.
     */
    private String pendingPath;
    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls at once, then reposts itself, so a single chain repeats every FOREGROUND_POLL_MS until
     * removeCallbacks stops it.
     */
    private final Runnable foregroundPoll = new Runnable() {
        @Override
        public void run() {
            NotificationPoller.pollAsync(MainActivity.this.getApplicationContext(), false);
            MainActivity.this.foregroundHandler.postDelayed(this, FOREGROUND_POLL_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        // The overlay is shown only on a fresh start; after recreation loadingOverlay stays null
        // and later hide calls do nothing.
        if (savedInstanceState == null) {
            showLoadingOverlay();
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // With no earlier page, the callback disables itself and re-dispatches, so the
                    // press reaches the next handler or the default one, which finishes the
                    // activity (Android 12+ may only move it to the back); it then turns itself on
                    // again for the pages a returning user opens.
                    setEnabled(false);
                    MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // The client calls onPageShown after every finished page, not only the first, so
        // everything in onPageShown must tolerate repeats.
        webView.setWebViewClient(new EvranorWebViewClient(getBridge(), new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onPageShown();
            }
        }));
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                MainActivity.this.startDownload(url, userAgent, contentDisposition, mimeType);
            }
        });
        // Host storage and scheduling happen before any page loads; the intent's path is only read
        // here and opened later from onPageShown.
        NotificationPoller.rememberHost(this, getBridge().getServerUrl());
        NotificationPoller.schedule(this);
        NotificationPoller.ensureChannel(this);
        this.pendingPath = NotificationPoller.pathFrom(getIntent());
    }

    private void onPageShown() {
        hideLoadingOverlay();
        if (this.pendingPath != null) {
            // The field is cleared before loading because that load ends in another
            // onPageFinished, which would otherwise reopen the same path without end.
            String path = this.pendingPath;
            this.pendingPath = null;
            openPath(path);
        }
        askNotificationPermissionOnce();
        NotificationPoller.pollSoonIfNeeded(this, getBridge().getServerUrl());
        PushRegistrar.registerAsync(this, getBridge().getServerUrl());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent that arrives while the activity exists opens its path at once, since the web
        // view is already set up; a null path is ignored. BridgeActivity also hands the launch
        // intent here during onCreate: its path waits in pendingPath for the first finished page.
        String path = NotificationPoller.pathFrom(intent);
        if (path != null && intent != getIntent()) {
            openPath(path);
        }
    }

    private void openPath(String path) {
        // urlFor returns null unless the server URL is https with a valid host, and it replaces
        // unsafe paths with /start.
        String target = NotificationLogic.urlFor(getBridge().getServerUrl(), path);
        if (target != null) {
            getBridge().getWebView().loadUrl(target);
        }
    }

    private void askNotificationPermissionOnce() {
        // Below API 33 no runtime permission is needed, and PERMISSION_GRANTED means it is
        // already held; both cases return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(NotificationPoller.PREFS, Context.MODE_PRIVATE);
        // The request is made at most once per install, and only when hasStayCookie reports true
        // for the server URL.
        if (prefs.getBoolean(KEY_ASKED, false) || !NotificationPoller.hasStayCookie(getBridge().getServerUrl())) {
            return;
        }
        // The flag is written before the request, so a dismissed or denied dialog is never shown
        // again.
        prefs.edit().putBoolean(KEY_ASKED, true).apply();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single polling chain if onResume runs twice without onPause;
        // posting without delay makes the first poll immediate.
        this.foregroundHandler.removeCallbacks(this.foregroundPoll);
        this.foregroundHandler.post(this.foregroundPoll);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.foregroundHandler.removeCallbacks(this.foregroundPoll);
        // Web view cookies are written to storage when the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    private void showLoadingOverlay() {
        View overlay = getLayoutInflater().inflate(R.layout.evranor_loading, null);
        // The overlay is clickable so it consumes touches and none reach the web view beneath it.
        overlay.setClickable(true);
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.loadingOverlay = overlay;
        View bell = overlay.findViewById(R.id.evranor_loading_bell);
        float density = getResources().getDisplayMetrics().density;
        // The pivot sits 36dp across and 9dp down, converted to pixels; at density 3 that is 108px
        // and 27px, the point the bell rocks around.
        bell.setPivotX(36.0f * density);
        bell.setPivotY(9.0f * density);
        this.bellSwing = ObjectAnimator.ofFloat(bell, View.ROTATION, -10.0f, 10.0f);
        this.bellSwing.setDuration(500L);
        // INFINITE repeats forever and REVERSE reverses each cycle, so the bell swings from -10 to
        // 10 degrees and back, 500ms each way, until it is cancelled.
        this.bellSwing.setRepeatCount(ValueAnimator.INFINITE);
        this.bellSwing.setRepeatMode(ValueAnimator.REVERSE);
        this.bellSwing.setInterpolator(new AccelerateDecelerateInterpolator());
        this.bellSwing.start();
        // Never keep the overlay longer than 15 seconds, even if the page never finishes loading
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.hideLoadingOverlay();
            }
        }, 15000L);
    }

    private void hideLoadingOverlay() {
        final View overlay = this.loadingOverlay;
        // An early return when the overlay is already hidden makes the 15-second timeout and
        // repeated page finishes harmless.
        if (overlay == null) {
            return;
        }
        // The field is cleared before the fade, so a second call during the 250ms fade does
        // nothing.
        this.loadingOverlay = null;
        if (this.bellSwing != null) {
            this.bellSwing.cancel();
            this.bellSwing = null;
        }
        overlay.animate().alpha(0.0f).setDuration(250L).withEndAction(new Runnable() {
            @Override
            public void run() {
                MainActivity.removeFromParent(overlay);
            }
        }).start();
    }

    static void removeFromParent(View overlay) {
        // Does nothing if the view is already detached.
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        String serverUrl = getBridge().getServerUrl();
        Uri uri = Uri.parse(url);
        String serverHost = serverUrl == null ? null : Uri.parse(serverUrl).getHost();
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0627\u0632 \u062f\u0627\u062e\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.", Toast.LENGTH_LONG).show();
        } else if (serverHost == null || !"https".equals(uri.getScheme()) || !serverHost.equals(uri.getHost())) {
            Toast.makeText(this, "\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u0632 \u0627\u06cc\u0646 \u0646\u0634\u0627\u0646\u06cc \u0645\u062c\u0627\u0632 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
        } else {
            // The guessed name has backslash, slash, colon, star, question mark, double quote,
            // angle brackets and pipe replaced with underscores; for example, a:b?.pdf becomes
            // a_b_.pdf.
            String safeName = URLUtil.guessFileName(url, contentDisposition, mimeType).replaceAll("[\\\\/:*?\"<>|]", "_");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // DownloadManager makes its own request, so the web view's cookies for this URL and
            // its user agent are added to carry the session.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }
            request.setTitle(safeName);
            // The system notification shows during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the shared Downloads folder; older versions use the
            // app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, safeName);
            }
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // If the service is unavailable, the user gets a message and nothing is enqueued.
            if (manager == null) {
                Toast.makeText(this, "\u062f\u0627\u0646\u0644\u0648\u062f \u062f\u0631 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
                return;
            }
            manager.enqueue(request);
            Toast.makeText(this, "\u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0631\u0648\u0639 \u0634\u062f\u061b \u062f\u0631 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627 \u06cc\u0627 \u067e\u0648\u0634\u0647\u0654 Downloads \u0628\u0628\u06cc\u0646.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports finished pages to the activity, records the last failed main-frame URL, and handles
     * the offline page's retry request.
     */
    private static class EvranorWebViewClient extends BridgeWebViewClient {
        /**
         * Null when the server URL is missing, and then no retry is ever reloaded.
         */
        private final String allowedHost;
        /**
         * Overwritten on each recordable main-frame failure and never cleared.
         */
        private String lastFailedUrl;
        private final Runnable onPageDone;

        EvranorWebViewClient(Bridge bridge, Runnable onPageDone) {
            super(bridge);
            this.onPageDone = onPageDone;
            String serverUrl = bridge.getServerUrl();
            this.allowedHost = serverUrl == null ? null : Uri.parse(serverUrl).getHost();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            this.onPageDone.run();
        }

        /**
         * The empty body means the base class's handling of HTTP error responses never runs.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // The offline page asks to retry via http://localhost/retry; only reload a failed URL on the app's own host
            if ("localhost".equals(uri.getHost()) && "/retry".equals(uri.getPath())) {
                Uri failed = this.lastFailedUrl == null ? null : Uri.parse(this.lastFailedUrl);
                if (failed != null && this.allowedHost != null && "https".equals(failed.getScheme()) && this.allowedHost.equals(failed.getHost())) {
                    view.loadUrl(this.lastFailedUrl);
                }
                // Always consumed, so the web view never navigates to localhost itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                Uri uri = request.getUrl();
                // Failures of the localhost retry address are not recorded, so the real failed URL
                // stays available for retry.
                if ("localhost".equals(uri.getHost())) {
                    return;
                }
                int code = error.getErrorCode();
                // Unsupported-scheme and bad-URL errors return early, neither recorded nor passed
                // to the base class.
                if (code == WebViewClient.ERROR_UNSUPPORTED_SCHEME || code == WebViewClient.ERROR_BAD_URL) {
                    return;
                }
                this.lastFailedUrl = uri.toString();
            }
            // Sub-frame errors reach the base class without being recorded.
            super.onReceivedError(view, request, error);
        }
    }
}
