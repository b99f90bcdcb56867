/*
 * Fetches new site notifications in the background and shows them as Android notifications,
 * keeping the site host and a read cursor (last_id) in a private preferences file. Every entry
 * point ends in poll: the periodic worker from schedule, the one-off worker from pollSoonIfNeeded,
 * pollAsync on the shared executor, and direct calls from PushService. rememberHost must have
 * stored a host first, or poll returns without doing anything. The first successful poll only
 * stores the cursor. Later polls show the items after it and then move it forward. EXECUTOR is
 * shared with PushRegistrar, so their network calls run one at a time.
 */
package ir.evranor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * پولر نوتیفیکیشن داخلی؛ هر چند دقیقه پیام‌های جدید سایت را می‌گیرد و با
 * Notification Manager اندروید نمایش می‌دهد.
 */
public final class NotificationPoller extends Worker {
    /**
     * PushRegistrar keeps its push keys in this same file, so key names in both classes must not
     * clash.
     */
    static final String PREFS = "evranor_notifications";
    /**
     * Absent means the cursor has never been seeded. poll reads it with -1 as the sentinel for
     * that case, and pollSoonIfNeeded keys off its absence.
     */
    private static final String KEY_LAST = "last_id";
    /**
     * Written only by rememberHost. poll and storedServerUrl read it to build https URLs.
     */
    private static final String KEY_HOST = "host";
    /**
     * Time of the last one-off enqueue by pollSoonIfNeeded, used to space those enqueues apart.
     */
    private static final String KEY_TRY = "last_try";

    private static final String CHANNEL = "evranor_updates";
    /**
     * The periodic and one-off jobs use separate unique names, so enqueuing one never replaces the
     * other.
     */
    private static final String UNIQUE = "evranor-notifications";
    private static final String UNIQUE_NOW = "evranor-notifications-now";
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long TRY_EVERY_MS = 5 * 60 * 1000L;
    /**
     * 20 × 1000 = 20000 ms between non-backfill pollAsync calls.
     */
    private static final long ASYNC_MIN_GAP_MS = 20 * 1000L;
    /**
     * Upper limit on individual notifications per batch. Any surplus is summarised in one extra
     * notification.
     */
    private static final int MAX_SHOWN = 8;
    /**
     * 256 × 1024 = 262144 bytes. read aborts once the body grows past this.
     */
    private static final int MAX_BODY_BYTES = 256 * 1024;

    // یک Executor تک‌نخی مشترک تا اتصال‌های موازی ساخته نشود. نخ‌ها daemon هستند.
    static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "evranor-net");
                t.setDaemon(true);
                return t;
            });
    /**
     * Volatile so the next caller on any thread sees the timestamp. The initial 0 lets the first
     * call through.
     */
    private static volatile long lastAsyncAt = 0;

    public NotificationPoller(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * KEEP leaves an existing periodic job and its timing untouched, so this can be called on
     * every launch. 15 minutes is the WorkManager minimum for periodic work.
     */
    public static void schedule(Context context) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                NotificationPoller.class, 15, TimeUnit.MINUTES)
                .setConstraints(c)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    /**
     * اگر last_id هنوز ذخیره نشده و Cookie ماندگار موجود است، حداکثر هر ۵ دقیقه یک
     * Worker یک‌بار‌مصرف برای گرفتن last_id enqueue می‌شود.
     */
    static void pollSoonIfNeeded(Context context, String serverUrl) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // All three must hold. The cursor is unseeded, at least 300000 ms have passed since the
        // last try (0 when never tried), and a persistent cookie exists for the host.
        if (!prefs.contains(KEY_LAST)
                && now - prefs.getLong(KEY_TRY, 0) >= TRY_EVERY_MS
                && hasStayCookie(serverUrl)) {
            // The try time is saved before enqueuing, so even a failed job waits 5 minutes before
            // another is queued.
            prefs.edit().putLong(KEY_TRY, now).apply();
            Constraints c = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotificationPoller.class)
                    .setConstraints(c)
                    .build();
            // With KEEP, a request is dropped while an earlier one-off job is still pending.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(UNIQUE_NOW, ExistingWorkPolicy.KEEP, work);
        }
    }

    static void rememberHost(Context context, String serverUrl) {
        String host = NotificationLogic.hostOf(serverUrl);
        // A null host (unparseable URL) leaves the previously stored host in place.
        if (host != null) prefs(context).edit().putString(KEY_HOST, host).apply();
    }

    @Nullable
    static String pathFrom(@Nullable Intent intent) {
        // Returns null when the intent carries no URL extra. Otherwise the value is always passed
        // through safePath before use.
        if (intent == null || !intent.hasExtra(EXTRA_URL)) return null;
        return NotificationLogic.safePath(intent.getStringExtra(EXTRA_URL));
    }

    @Override
    @NonNull
    public Result doWork() {
        // A false from poll marks only a transient failure, so WorkManager reschedules with
        // backoff instead of failing the job.
        return poll(getApplicationContext(), false) ? Result.success() : Result.retry();
    }

    static final String EXTRA_URL = "evranor_url";
    /**
     * Same cookie test poll uses, so a one-off job is only queued when poll would actually send a
     * request.
     */
    static boolean hasStayCookie(String serverUrl) {
        String host = NotificationLogic.hostOf(serverUrl);
        return host != null && NotificationLogic.stayCookies(
                CookieManager.getInstance().getCookie("https://" + host)) != null;
    }

    /**
     * @return true اگر پولینگ موفق بود یا دلیل قطعی عدم پولینگ وجود داشت؛ false فقط برای
     *         خطای گذرا که WorkManager باید دوباره اجرا کند.
     */
    static boolean poll(Context context, boolean fullBackfill) {
        SharedPreferences prefs = prefs(context);
        String host = prefs.getString(KEY_HOST, null);
        // Missing host or notifications disabled are lasting conditions, so success is returned to
        // avoid pointless retries.
        if (host == null
                || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return true;
        }

        String cookie = NotificationLogic.stayCookies(
                CookieManager.getInstance().getCookie("https://" + host));
        if (cookie == null) return true; // بدون Cookie ماندگار هیچ درخواستی ارسال نشود.

        // -1 means unseeded. It selects the seeding branch below and is passed to pollUrl
        // unchanged.
        long lastId = prefs.getLong(KEY_LAST, -1);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(NotificationLogic.pollUrl(host, lastId, fullBackfill));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            // Redirects are not followed, so the cookie is never sent to another location. A 3xx
            // lands in the non-200 branch and is retried.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "EvraNorApp/1 (notifications)");

            int code = conn.getResponseCode();
            // Session rejected. Dropping the cursor makes the next successful poll reseed without
            // showing old items, and lets pollSoonIfNeeded fire again.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                prefs.edit().remove(KEY_LAST).apply();
                return true;
            }
            // A 404 is treated as final (endpoint absent), not as something to retry.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return true;
            if (code != HttpURLConnection.HTTP_OK) return false;

            // The body is read with the size cap. Oversized bodies, timeouts and malformed JSON
            // all reach the catch and return false.
            JSONObject body = new JSONObject(read(conn.getInputStream()));
            // Falls back to the old cursor, floored at 0. Example: lastId -1 and no last_id field
            // gives 0.
            long newLast = body.optLong("last_id", Math.max(lastId, 0));
            JSONArray items = body.optJSONArray("items");

            // Seeding branch: items are ignored, and only the server's current last_id is stored.
            if (lastId < 0) {
                // اولین فعال‌سازی فقط وضعیت خوانده‌شده را می‌گیرد؛ اعلان تاریخی نمی‌سازد.
                prefs.edit().putLong(KEY_LAST, newLast).apply();
                return true;
            }

            // show runs before the cursor is saved. If it throws JSONException, the catch returns
            // false and the same batch is fetched again.
            if (items != null && items.length() > 0) show(context, items);
            prefs.edit().putLong(KEY_LAST, newLast).apply();
            return true;
        } catch (IOException | JSONException e) {
            return false;
        } finally {
            // Runs on every path, including early returns after a response code.
            if (conn != null) conn.disconnect();
        }
    }

    /** @param fullBackfill اگر true باشد فاصلهٔ زمانی حداقل نادیده گرفته و به pollUrl داده می‌شود. */
    static void pollAsync(Context context, boolean fullBackfill) {
        long now = System.currentTimeMillis();
        // Backfill calls bypass the 20000 ms gap. Example: a plain call 5000 ms after the previous
        // one returns without polling.
        if (!fullBackfill && now - lastAsyncAt < ASYNC_MIN_GAP_MS) return;
        lastAsyncAt = now;
        // The application context is captured so the queued task does not hold an Activity.
        Context app = context.getApplicationContext();
        // Tasks queue on the single thread, so polls and push registrations never overlap.
        EXECUTOR.execute(() -> {
            try {
                poll(app, fullBackfill);
            } catch (RuntimeException e) {
                // خطای زمان اجرا نادیده گرفته می‌شود تا نخ پس‌زمینه از کار نیفتد.
            }
        });
    }

    @Nullable
    static String storedServerUrl(Context context) {
        String host = prefs(context).getString(KEY_HOST, null);
        // Rebuilds an https URL from the stored host, or returns null if rememberHost never
        // succeeded.
        return host == null ? null : "https://" + host;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks. The size check after each chunk bounds memory at roughly the
        // cap plus one chunk.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_BODY_BYTES) throw new IOException("پاسخ بزرگ‌تر از حد");
        }
        // Decoded as UTF-8 whatever the response headers say.
        return out.toString("UTF-8");
    }

    static void ensureChannel(Context context) {
        // Channels exist only on API 26 and later. Older versions use the builder's channel id
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Creating an existing channel again only refreshes its name and description, so this can
        // run before every batch.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, context.getString(R.string.evranor_notif_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.evranor_notif_channel_desc));
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private static void show(Context context, JSONArray items) throws JSONException {
        // On API 33+ without the runtime permission nothing is shown, yet poll still advances the
        // cursor, so those items are skipped for good.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ensureChannel(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Generic title and text shown in place of private content where the lock screen hides
        // details.
        Notification publicVersion = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setContentTitle(context.getString(R.string.evranor_notif_public_title))
                .setContentText(context.getString(R.string.evranor_notif_public_text))
                .build();

        // Only the last MAX_SHOWN items are shown. Example: 11 items give first = 3, so indices 3
        // to 10 appear.
        int first = Math.max(0, items.length() - MAX_SHOWN);
        for (int i = first; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Without an id, the array index becomes the id used for notification and request
            // codes.
            long id = item.optLong("id", i);
            String title = NotificationLogic.clip(item.optString("title", ""), 160);
            String text = NotificationLogic.clip(item.optString("body", ""), 1000);
            // Defaults to "/start" and always goes through safePath before reaching the Intent.
            String path = NotificationLogic.safePath(item.optString("url", "/start"));

            // The extra is read back by pathFrom. CLEAR_TOP with SINGLE_TOP reuses an existing
            // MainActivity instead of stacking a new one.
            Intent open = new Intent(context, MainActivity.class)
                    .putExtra(EXTRA_URL, path)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent باید برای هر پیام request-code یکتا داشته باشد.
            int requestCode = (int) (id % Integer.MAX_VALUE);
            // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
            // so a reused id opens the newest path.
            PendingIntent pending = PendingIntent.getActivity(context, requestCode, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The notification id equals the request code, so an item whose id repeats replaces
            // the earlier notification.
            manager.notify(requestCode, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_bell)
                    .setColor(0xFF0E5A6B)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion)
                    .build());
        }

        // Same count as first. Example: 11 items give 3 omitted.
        int omitted = Math.max(0, items.length() - MAX_SHOWN);
        if (omitted > 0) {
            // The summary always uses id 0, so each new batch replaces the previous summary.
            manager.notify(0, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_bell)
                    .setColor(0xFF0E5A6B)
                    .setContentTitle(context.getString(R.string.evranor_notif_public_title))
                    .setContentText(context.getString(R.string.evranor_notif_more, omitted))
                    .setAutoCancel(true)
                    .build());
        }
    }
}
