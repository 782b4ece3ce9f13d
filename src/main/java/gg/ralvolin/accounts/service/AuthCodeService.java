/*
 * Forwards a refresh token and email from each start intent to the REFRESH_TOKEN action of an
 * AuthCodeService component in another package, then stops itself. onCreate first puts the service
 * in the foreground with a notification, creating its channel on API 26 and above, so this runs
 * before any start request is handled.
 */
package gg.ralvolin.accounts.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import gg.ralvolin.accounts.R;

public class AuthCodeService extends Service {
    private final static String TAG = "AuthCodeService";

    @Override
    public void onCreate() {

        super.onCreate();

        String channelId = "authcode-service-account";
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            String channelName = "AuthCode Service Account";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            manager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("BlueStacks")
                .setContentText("Adding account")
                .setSmallIcon(R.drawable.ic_logo);

        Notification notification = notificationBuilder.build();

        // The id 1 names this notification and must be non-zero for startForeground to accept it.
        startForeground(1, notification);

        Log.d(TAG, "onCreate() called");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        Intent authCodeIntent = new Intent();
        authCodeIntent.setPackage("gg.ralvolin.billing.service2");
        authCodeIntent.setComponent(new ComponentName("gg.ralvolin.billing.service2", "gg.ralvolin.billing.service.service.AuthCodeService"));
        authCodeIntent.setAction("REFRESH_TOKEN");
        // A missing extra is read as null and forwarded as null.
        authCodeIntent.putExtra("refreshToken", intent.getStringExtra("refreshToken"));
        authCodeIntent.putExtra("email", intent.getStringExtra("email"));
        // From API 26 a background app may not use startService, so the target is started as a
        // foreground service and must call startForeground itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(authCodeIntent);
        } else {
            startService(authCodeIntent);
        }
        // stopSelf without a start id stops the service even if later start requests are queued.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
