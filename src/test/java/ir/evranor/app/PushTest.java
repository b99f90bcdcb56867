package ir.evranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String PUSH = "POST /api/app/push-token";

    @Test
    public void wakeMessagePollsAtOnceWithViaPush() throws Exception {
        SiteStandIn site = Host.site();
        Host.signIn(site, "ali");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> app = Host.start(new Intent());
        assertTrue(Host.await(() -> Host.prefs().contains("last_id")));
        app.pause();
        site.publish("ali", "Wake", "news", "/news");
        PushService service = Robolectric.buildService(PushService.class).create().get();
        int before = Host.settled(site);

        service.onMessageReceived(message(Map.of("t", "other")));
        assertEquals(before, site.requests().size());
        service.onMessageReceived(message(Map.of("t", "wake")));
        assertEquals("GET /api/app/poll?after=0&via=push", site.requests().get(before));
        List<Notification> shown = Host.notifications().getAllNotifications();
        assertEquals("Wake", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void sendsTheTokenAfterPagesAndOnNewToken() throws Exception {
        SiteStandIn site = Host.site();
        Host.signIn(site, "ali");
        ActivityController<MainActivity> app = Host.start(new Intent());
        site.closeApi(503);
        Host.pageFinished(app.get(), "https://127.0.0.1/");
        assertTrue(Host.await(() -> count(site, PUSH) == 1));
        site.closeApi(0);
        Host.pass(Duration.ofMinutes(1));
        Host.pageFinished(app.get(), "https://127.0.0.1/a");
        Host.settled(site);
        assertEquals(1, count(site, PUSH));

        Host.pass(Duration.ofMinutes(5));
        Host.pageFinished(app.get(), "https://127.0.0.1/b");
        assertTrue(Host.await(() -> site.pushTokenOf("ali") != null));
        String token = site.pushTokenOf("ali");
        assertTrue(PushLogic.validToken(token));
        Host.pass(Duration.ofMinutes(6));
        Host.pageFinished(app.get(), "https://127.0.0.1/c");
        Host.settled(site);
        assertEquals(2, count(site, PUSH));

        app.pause();
        Host.pass(Duration.ofDays(3));
        app.resume();
        Host.pageFinished(app.get(), "https://127.0.0.1/d");
        assertTrue(Host.await(() -> count(site, PUSH) == 3));
        // the site counts the POST before the app has read its answer and stored the token's hash
        NotificationPoller.EXECUTOR.submit(() -> { }).get();
        Robolectric.buildService(PushService.class).create().get().onNewToken(token);
        assertTrue(Host.await(() -> count(site, PUSH) == 4));
        assertEquals(token, site.pushTokenOf("ali"));
    }

    @Test
    public void registrationRules() {
        String token = "a".repeat(99);
        assertFalse(PushLogic.validToken(token));
        assertFalse(PushLogic.validToken(token + "\""));
        assertTrue(PushLogic.validToken(token + ":"));
        String hash = PushLogic.sha256Hex(token);
        long day = 24 * 60 * 60 * 1000L;
        assertFalse(PushLogic.needsRegister(hash, hash, 0, 2 * day, 3 * day));
        assertTrue(PushLogic.needsRegister(hash, PushLogic.sha256Hex(token + ":"), 0, 2 * day, 3 * day));
        assertTrue(PushLogic.needsRegister(hash, hash, 0, 3 * day, 3 * day));
        assertFalse(PushLogic.isWake(null));
        assertNotNull(PushLogic.registerBody(token + ":"));
    }

    private static RemoteMessage message(Map<String, String> data) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        return new RemoteMessage(bundle);
    }

    private static long count(SiteStandIn site, String request) {
        return site.requests().stream().filter(request::equals).count();
    }
}
