/*
 * Handles incoming FCM messages and token refreshes. A wake message triggers a full-backfill poll.
 * A new token restarts registration.
 */
package ir.evranor.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * پیام FCM فقط بیدارباش است؛ محتوای اعلان‌ها با poll از سرور گرفته می‌شود.
 */
public final class PushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Anything other than a wake payload is ignored.
        if (!PushLogic.isWake(message.getData())) return;
        try {
            // Runs synchronously on the service's callback thread and bypasses pollAsync's gap.
            NotificationPoller.poll(getApplicationContext(), true);
        } catch (RuntimeException e) {
            // شکست poll نباید پردازش FCM را از کار بیندازد.
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token argument is not passed on. register fetches the current token itself.
        PushRegistrar.onNewToken(getApplicationContext());
    }
}
