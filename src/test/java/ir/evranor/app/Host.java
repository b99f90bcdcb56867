package ir.evranor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.CapConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import gms.PlayServicesStandIn;
import site.SiteStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, as Android and the device do it: a fresh process with today's clock, an online
 * network, a WebView package, Play services (stubs/gms), the manifest's providers (WorkManager,
 * Firebase), then MainActivity from the app's own manifest. Also the site (stubs/site) at the
 * app's server URL, its stay cookie set in the web view as the site sets it, and the web view's
 * callbacks.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String serverUrl() {
        return CapConfig.loadDefault(app()).getServerUrl();
    }

    /** The site stand-in at the server URL, emptied. */
    static SiteStandIn site() throws Exception {
        return SiteStandIn.at(serverUrl());
    }

    /** The user signs in: the site sets its stay cookie, valid for a year, in the web view. */
    static void signIn(SiteStandIn site, String user) {
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1));
        CookieManager.getInstance().setCookie(serverUrl(), "evranor_stay_u=" + site.signIn(user) + "; Expires=" + expires);
    }

    /** Boots the device and the app's process; the app's providers start. */
    static void boot() throws Exception {
        // Robolectric keeps one process for all tests: clear what a new process would not have
        FirebaseApp.clearInstancesForTest();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) workManager.getWorkDatabase().close();
        clearStatic(AppInitializer.class, "sInstance", null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        clearStatic(NotificationPoller.class, "lastAsyncAt", 0L);
        // the app reads the fake clock, which Robolectric starts near 1970: set it to today
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // an online, validated network, as WorkManager's network constraint asks on API 26+
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PlayServicesStandIn.install(app());
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        boot();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The preferences file that NotificationPoller and PushRegistrar share. */
    static SharedPreferences prefs() {
        return app().getSharedPreferences(NotificationPoller.PREFS, 0);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The web view reports a finished page to its client. */
    static void pageFinished(MainActivity activity, String url) {
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Waits until the app's requests to the site have stopped; returns how many there were. */
    static int settled(SiteStandIn site) throws InterruptedException {
        int seen;
        do {
            seen = site.requests().size();
            for (int i = 0; i < 10; i++) {
                pass(Duration.ZERO);
                Thread.sleep(30);
            }
        } while (seen != site.requests().size());
        return seen;
    }

    /** Lets the given time pass on the device's clock, running what falls due. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Robolectric's WebView has no provider behind ServiceWorkerController: this one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
