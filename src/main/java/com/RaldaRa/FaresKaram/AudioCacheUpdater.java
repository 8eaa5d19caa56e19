/*
 * Marks one audio cache entry as downloaded in the background. A SET_DOWNLOADED intent carries a
 * cache filename, key and path; onHandleIntent loads an AudioCacheMap from that file, sets the
 * entry's path, success flag and DOWNLOADED state, then saves it back. Each outcome goes out as a
 * local SAVED, CANCELLED or ERROR broadcast that echoes the request's extras. Each load and save
 * gets a fresh CancelSignal published in currentTask, so a CANCEL handled in onStartCommand, or
 * onDestroy, can stop it. On Android O and later each non-null start puts the service in the
 * foreground on the channel created in onCreate.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread, so a CANCEL can reach currentTask while a
 * SET_DOWNLOADED is still being handled.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Channel registered in onCreate and reused by the notification built in onStartCommand.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written by the worker thread and read on the main thread, hence volatile; null while no load
     * or save is running.
     */
    private volatile Cancellable currentTask;
    /**
     * True only between startForeground and the matching stopForeground, so the later stops are
     * skipped on versions below O, where the service never goes foreground.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copying the request's extras lets receivers match the failure to the filename, key and path
     * they sent; a null intent gives a broadcast with no extras.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same shape as sendErrorBroadcast but with the CANCELLED action, so receivers get the same
     * extras back.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The notification is posted for every non-null intent, CANCEL included, before its
            // action is examined.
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
            String action = intent.getAction();
            if (action != null && action.equals("com.RaldaRa.FaresKaram.AudioCacheUpdater.action.CANCEL")) {
                // Reading the volatile field once means a worker clearing it between the null
                // check and cancel() cannot cause a null dereference.
                Cancellable running = currentTask;
                if (running != null)
                    running.cancel();
                stopForeground(true);
                foreground = false;
                // Stopping the service leads to onDestroy, which cancels whatever task is still
                // set.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL reaches the worker too,
        // after the cancel already took effect.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling here makes the worker's isCancelled check report CANCELLED instead of SAVED.
        Cancellable running = currentTask;
        if (running != null) {
            running.cancel();
            currentTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each failure or cancel path leave the nested checks and still reach the
        // foreground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.RaldaRa.FaresKaram.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must all be non-empty; if any is missing, the else
                // branches send ERROR without touching the file.
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    String key = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // onDestroy may clear currentTask, so the worker keeps its own signal
                            final Cancellable loadTask = currentTask = new CancelSignal();
                            try {
                                // load is given loadTask, so a cancel arriving during it is caught
                                // by the check right after it returns.
                                audioCacheMap.load(this, cacheFilename, loadTask);
                                if (loadTask.isCancelled()) {
                                    currentTask = null;
                                    sendCancelledBroadcast(intent);
                                    break handling;
                                }
                                currentTask = null;
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error
                            } catch (IOException e) {
                                // Any IOException other than a missing file ends this request with
                                // ERROR before the entry is changed.
                                e.printStackTrace();
                                currentTask = null;
                                sendErrorBroadcast(intent);
                                break handling;
                            }
                            // The entry is changed in memory only; nothing reaches the file until
                            // save below.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setSuccess(key, true);
                            audioCacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);

                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                // A fresh signal for the save means a cancel aimed at the finished
                                // load cannot mark the save cancelled.
                                final Cancellable saveTask = currentTask = new CancelSignal();
                                try {
                                    audioCacheMap.save(this, cacheFilename, saveTask);
                                    // A cancelled save reports CANCELLED instead of SAVED.
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    currentTask = null;
                                    // SAVED echoes the request's extras like the other result
                                    // broadcasts.
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        broadcastIntent.putExtras(intent.getExtras());
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A save failure is reported as ERROR.
                                    sendErrorBroadcast(intent);
                                }
                            } else
                                sendErrorBroadcast(intent);
                        } else
                            sendErrorBroadcast(intent);
                    } else
                        sendErrorBroadcast(intent);
                } else
                    sendErrorBroadcast(intent);
            } else if ("com.RaldaRa.FaresKaram.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        // Runs after each intent and ends the foreground state taken for it; the next start posts
        // the notification again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
