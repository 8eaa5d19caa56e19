package com.RaldaRa.FaresKaram;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread. Every
 * broadcast carries the request's extras: FileDownloader.broadcast.DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE). The file is
 * written beside TO_PATH and moved there only when it is complete.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.RaldaRa.FaresKaram.FileDownloader.action.CANCEL";

    // * Bytes between two progress broadcasts
    private static final long PROGRESS_STEP = 64 * 1024;

    private LocalBroadcastManager localBroadcastManager;
    private volatile Cancellable downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent result(String what, Intent request) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RaldaRa.FaresKaram.FileDownloader.broadcast." + what);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request.getExtras());
        return broadcastIntent;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent progressIntent = result("PROGRESS", request);
        progressIntent.putExtra("com.RaldaRa.FaresKaram.extra.PROGRESS_BYTES", bytes);
        progressIntent.putExtra("com.RaldaRa.FaresKaram.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL stops the running download from the main thread; queued requests still run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            Cancellable running = downloadTask;
            if (running != null)
                running.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancellable running = downloadTask;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.FROM_URI");
        String to = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.TO_PATH");
        Cancellable signal = new CancelSignal();
        downloadTask = signal;
        File part = new File(to + ".part");
        try {
            localBroadcastManager.sendBroadcast(result("DOWNLOADING", intent));
            download(intent, from, part, signal);
            if (signal.isCancelled()) {
                part.delete();
                localBroadcastManager.sendBroadcast(result("CANCELLED", intent));
            } else if (part.renameTo(new File(to))) {
                localBroadcastManager.sendBroadcast(result("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to move the download to " + to);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent errorIntent = result("ERROR", intent);
            errorIntent.putExtra("com.RaldaRa.FaresKaram.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            localBroadcastManager.sendBroadcast(errorIntent);
        }
        downloadTask = null;
    }

    /**
     * Writes the answer to part, stopping early when cancelled. An answer that is not a success,
     * or whose type starts with one of UNACCEPTABLE_MIME_TYPES, is refused.
     */
    private void download(Intent intent, String from, File part, Cancellable signal) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.RaldaRa.FaresKaram.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    if (type.toLowerCase(Locale.US).startsWith(refusedType)) {
                        throw new IOException("Unacceptable type " + type + " for " + from);
                    }
                }
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!signal.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP) {
                        sendProgress(intent, bytes, total);
                        reported = bytes;
                    }
                }
            }
            if (!signal.isCancelled()) {
                sendProgress(intent, bytes, total < 0 ? bytes : total);
            }
        } finally {
            connection.disconnect();
        }
    }
}
