package com.RaldaRa.FaresKaram;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService shared by AudioCacheSaver and AudioCacheLoader: each request runs on the worker
 * thread, in the foreground on API 26 and later, while a CANCEL action reaches the running task's
 * CancelSignal from the main thread. Actions and broadcasts are named after the subclass, such as
 * com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.SAVED.
 */
public abstract class AudioCacheFileService extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    private boolean foreground;

    // * Signal of the request being handled, if any
    protected volatile Cancellable task;

    protected AudioCacheFileService(String name) {
        super(name);
    }

    // * Handles one request other than CANCEL on the worker thread
    protected abstract void handle(Intent intent);

    private String getPrefix() {
        return "com.RaldaRa.FaresKaram." + getClass().getSimpleName() + ".";
    }

    /**
     * Sends the broadcast with the given last name segment, carrying the request's extras.
     */
    protected final void sendResult(String result, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Started with startForegroundService, so the foreground comes before anything else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
                Cancellable running = task;
                if (running != null)
                    running.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancellable running = task;
        if (running != null)
            running.cancel();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !(getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            task = new CancelSignal();
            handle(intent);
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
