/*
 * Sends the Firebase messaging token to the site so the server can send wake pushes, authenticated
 * only by the WebView's persistent cookie for the stored host. Work runs on NotificationPoller's
 * shared executor. Attempts are throttled to one per 5 minutes. A POST is sent only when the
 * token's SHA-256 fingerprint changed or three days have passed since the last accepted send.
 * State lives in the poller's preferences file.
 */
package ir.evranor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** ثبت token فقط وقتی Firebase در این باینری موجود باشد، فقط با Cookie پایدار WebView. */
final class PushRegistrar {
    /**
     * Fingerprint of the last token the server accepted with HTTP 200. Only a hash is stored,
     * never the token itself.
     */
    private static final String KEY_SENT_HASH = "push_sent_hash";
    private static final String KEY_SENT_AT = "push_sent_at";
    private static final String KEY_TRY_AT = "push_try_at";
    /**
     * 300000 ms between attempts, counted from KEY_TRY_AT.
     */
    private static final long TRY_EVERY_MS = 5L * 60L * 1000L;
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259200000 ms before an unchanged token is resent.
     */
    private static final long RESEND_AFTER_MS = 3L * 24L * 60L * 60L * 1000L;

    private PushRegistrar() {
    }

    static boolean available(Context context) {
        try {
            // True only when some FirebaseApp is initialised. A RuntimeException from the lookup
            // counts as unavailable.
            return !FirebaseApp.getApps(context).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void registerAsync(Context context, @Nullable String serverUrl) {
        if (!available(context)) return;
        Context app = context.getApplicationContext();
        NotificationPoller.EXECUTOR.execute(() -> {
            try {
                register(app, serverUrl);
            } catch (RuntimeException e) {
                // پوش اختیاری است؛ خطا نادیده گرفته می‌شود.
            }
        });
    }

    /** Firebase توکن جدید داد؛ fingerprint قبلی باطل و ثبت فوری انجام می‌شود. */
    static void onNewToken(Context context) {
        // Clearing both keys lets the next register skip the throttle and see a changed
        // fingerprint, so it sends at once.
        prefs(context).edit().remove(KEY_SENT_HASH).remove(KEY_TRY_AT).apply();
        registerAsync(context, NotificationPoller.storedServerUrl(context));
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NotificationPoller.PREFS, Context.MODE_PRIVATE);
    }

    private static void register(Context context, @Nullable String serverUrl) {
        String host = NotificationLogic.hostOf(serverUrl);
        // Without a parseable host or a persistent cookie, nothing is recorded, so the throttle is
        // not consumed.
        if (host == null) return;
        String cookie = NotificationLogic.stayCookies(
                CookieManager.getInstance().getCookie("https://" + host));
        if (cookie == null) return; // بدون Cookie ماندگار درخواستی نفرستیم.

        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // The attempt time is written before the token is fetched, so a failed fetch or POST still
        // waits 300000 ms.
        if (now - prefs.getLong(KEY_TRY_AT, 0) < TRY_EVERY_MS) return;
        prefs.edit().putLong(KEY_TRY_AT, now).apply();

        String token;
        try {
            // Blocks the executor thread for up to 10 seconds. Timeouts and task failures land in
            // the generic catch and end the attempt.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees the interruption.
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            return;
        }
        if (!PushLogic.validToken(token)) return;
        String hash = PushLogic.sha256Hex(token);
        // Skips the POST when the server already holds this token and the last send is under three
        // days old.
        if (!PushLogic.needsRegister(prefs.getString(KEY_SENT_HASH, null), hash,
                prefs.getLong(KEY_SENT_AT, 0), now, RESEND_AFTER_MS)) return;

        byte[] body = PushLogic.registerBody(token).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(PushLogic.pushUrl(host)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            // Redirects are not followed, so the cookie goes only to the stored host.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            // Fixed length matches the exact UTF-8 body, so the request is sent with a
            // Content-Length header.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "EvraNorApp/1 (push)");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Only a 200 records the fingerprint. Any other code leaves the stored hash unchanged,
            // so the next attempt after 5 minutes sends again.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                prefs.edit().putString(KEY_SENT_HASH, hash).putLong(KEY_SENT_AT, now).apply();
            }
        } catch (IOException e) {
            // خطای شبکه؛ تلاش بعدی پس از TRY_EVERY_MS انجام می‌شود.
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
