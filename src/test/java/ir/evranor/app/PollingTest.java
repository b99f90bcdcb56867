package ir.evranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    private static final String POLL = "GET /api/app/poll";

    @Test
    public void pollsAtOnceAndEachMinuteWhileResumed() throws Exception {
        SiteStandIn site = Host.site();
        Host.signIn(site, "ali");
        ActivityController<MainActivity> app = Host.start(new Intent());
        int polls = Host.settled(site);
        assertTrue(polls >= 1);
        Host.pass(Duration.ofSeconds(60));
        assertTrue(Host.await(() -> site.requests().size() == polls + 1));

        app.pause();
        Host.pass(Duration.ofMinutes(3));
        assertEquals(polls + 1, Host.settled(site));
        app.resume();
        assertTrue(Host.await(() -> site.requests().size() == polls + 2));
    }

    @Test
    public void workersSeedTheCursorThenShowNewNotifications() throws Exception {
        SiteStandIn site = Host.site();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        site.publish("ali", "old", "seen on the site", "/old");
        ActivityController<MainActivity> app = Host.start(new Intent());
        Host.signIn(site, "ali");
        Host.pageFinished(app.get(), "https://127.0.0.1/home");
        // the one-off worker from pollSoonIfNeeded stores the site's newest id and shows nothing
        assertTrue(Host.await(() -> Host.prefs().getLong("last_id", -1) == 1));
        assertTrue(Host.await(() -> oneOffState() == WorkInfo.State.SUCCEEDED));
        assertEquals(0, Host.notifications().size());

        site.publish("ali", "Order sent", "Your order is on its way", "/orders/2");
        site.publish("reza", "Not yours", "", "/x");
        app.pause().stop().destroy();
        Host.settled(site);
        Host.pass(Duration.ofMinutes(15));
        assertTrue(Host.await(() -> Host.prefs().getLong("last_id", -1) == 2));
        assertTrue(site.requests().contains(POLL + "?after=1"));
        List<Notification> shown = Host.notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Order sent", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/orders/2", tap.getStringExtra(NotificationPoller.EXTRA_URL));
    }

    @Test
    public void answersDecideBetweenDoneRetryAndReseed() throws Exception {
        SiteStandIn site = Host.site();
        Host.boot();
        NotificationPoller.rememberHost(Host.app(), Host.serverUrl());
        assertTrue(NotificationPoller.poll(Host.app(), false));
        assertEquals(List.of(), site.requests());

        Host.signIn(site, "ali");
        site.publish("ali", "a", "b", "/a");
        assertTrue(NotificationPoller.poll(Host.app(), false));
        assertEquals(1, Host.prefs().getLong("last_id", -1));
        site.closeApi(503);
        assertFalse(NotificationPoller.poll(Host.app(), false));
        site.closeApi(404);
        assertTrue(NotificationPoller.poll(Host.app(), false));
        assertEquals(1, Host.prefs().getLong("last_id", -1));

        site.reset();
        assertTrue(NotificationPoller.poll(Host.app(), false));
        assertFalse(Host.prefs().contains("last_id"));
    }

    @Test
    public void showsTheNewestEightAndASummaryWithSafePaths() throws Exception {
        SiteStandIn site = Host.site();
        Host.boot();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationPoller.rememberHost(Host.app(), Host.serverUrl());
        Host.signIn(site, "ali");
        assertTrue(NotificationPoller.poll(Host.app(), false));
        for (int i = 1; i <= 11; i++) {
            site.publish("ali", "n" + i, "body " + i, i == 11 ? "javascript:alert(1)" : "/n/" + i);
        }
        assertTrue(NotificationPoller.poll(Host.app(), false));
        ShadowNotificationManager manager = Host.notifications();
        assertEquals(9, manager.size());
        assertEquals("n4", manager.getNotification(4).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 اعلان دیگر", manager.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/start", shadowOf(manager.getNotification(11).contentIntent).getSavedIntent()
                .getStringExtra(NotificationPoller.EXTRA_URL));
        assertEquals(11, Host.prefs().getLong("last_id", -1));
    }

    private static WorkInfo.State oneOffState() {
        try {
            return WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork("evranor-notifications-now")
                    .get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
