/*
 * Stand-in for Google Play services, which is not on this machine: Firebase Cloud Messaging asks
 * that app for the device's push token. This installs a package under its name into the host
 * (Robolectric) and answers the token requests that Firebase broadcasts to it, with a well-formed
 * token made for the asking install (its Firebase installation id and sender id). It sends no push
 * itself: a push is handed to the app's PushService by the host.
 */
package gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class PlayServicesStandIn extends BroadcastReceiver {
    static final String PACKAGE = "com.google.android.gms";

    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(1);
        info.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        app.registerReceiver(new PlayServicesStandIn(), new IntentFilter("com.google.iid.TOKEN_REQUEST"),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent request) {
        Messenger reply = request.getParcelableExtra("google.messenger");
        String kid = request.getStringExtra("kid");
        String appId = request.getStringExtra("appid");
        if (reply == null || kid == null || appId == null) return;
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        answer.putExtra("registration_id", kid + tokenFor(appId, request.getStringExtra("sender")));
        Message message = Message.obtain();
        message.obj = answer;
        try {
            reply.send(message);
        } catch (RemoteException e) {
            // the asking app is gone
        }
    }

    /** installation id, then two SHA-256 digests of it and the sender: 100 to 512 token characters. */
    static String tokenFor(String appId, String sender) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] first = sha.digest((sender + "/" + appId).getBytes(StandardCharsets.UTF_8));
            byte[] second = sha.digest(first);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return appId + ":APA91b" + b64.encodeToString(first) + b64.encodeToString(second);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
