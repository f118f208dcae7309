/*
 * Runs queued file downloads one at a time on the IntentService worker thread, keeps an ongoing
 * notification with a cancel action, and reports each step as local broadcasts tagged by a "type"
 * extra. onStartCommand sees every start request first: it handles a full cancel at once and
 * counts the other requests in total, while onHandleIntent later takes each request in order,
 * bumps position and calls downloadFile. The volatile cancelled and cancelCurrent flags are set
 * from onStartCommand and polled by the download loop between buffer reads. Each file is written
 * to a ".download" sibling and renamed into place only when the transfer completes.
 */
package org.syrivan.downloadmanager;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import org.syrivan.aviatool.donate.R;

public class DownloadService extends IntentService {

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Serializable so it can ride in the start Intent's "data" extra and be echoed back in every
     * broadcast about that download; the setters return this so a request can be built in one
     * chain.
     */
    public static class DownloadData implements Serializable {
        private int id;
        private String url;
        private String title;
        private String path;
        private String referer;

        public int getId() {
            return id;
        }

        public DownloadData setId(int id) {
            this.id = id;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public DownloadData setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getPath() {
            return path;
        }

        public DownloadData setPath(String path) {
            this.path = path;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public DownloadData setUrl(String url) {
            this.url = url;
            return this;
        }

        public String getReferer() {
            return referer;
        }

        public DownloadData setReferer(String referer) {
            this.referer = referer;
            return this;
        }

        public boolean fileExists() {
            return new File(getPath()).exists();
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Volatile because onStartCommand writes them on the main thread while onHandleIntent reads
     * them on the worker thread. cancelled stops the whole queue; cancelCurrent stops only the
     * item being handled and is cleared when that item finishes.
     */
    private volatile boolean cancelled = false;
    private volatile boolean cancelCurrent = false;
    /**
     * position counts requests taken by onHandleIntent and total counts requests accepted by
     * onStartCommand; both travel in the broadcasts so a listener can show e.g. item 2 of 5.
     */
    private int position = 0;
    private int total = 0;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate()");
        cancelled = false;
        cancelCurrent = false;
        position = 0;
        total = 0;
        // One builder is made per service life and reused, so each showNotification call only
        // changes progress and text before posting under the same id, replacing the previous
        // notification.
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder =
                new NotificationCompat.Builder(this);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
        // The action button and a tap on the notification both send the CANCEL intent back to this
        // service; the two calls build an identical intent with the same request code, so they
        // resolve to one PendingIntent.
        notificationBuilder.addAction(R.drawable.ic_cancel_white_24dp,
                getString(android.R.string.cancel), createCancelIntent());
        notificationBuilder.setContentIntent(createCancelIntent());
    }

    private PendingIntent createCancelIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, DownloadService.class));
        intent.setAction(BROADCAST_CANCEL);
        return PendingIntent.getService(this, 2135,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy()");
        // Removes the ongoing notification, which the user cannot swipe away, and tells listeners
        // the service has ended.
        notificationManager.cancel(NOTIFICATION_ID);
        sendDestroy();
        super.onDestroy();
    }

    private void updateProgress(DownloadData data, int progress, int fileSize) {
        int percent;
        // A server that sends no length gives -1.
        if (fileSize <= 0) {
            percent = 0;
        } else {
            // The double product cannot overflow, as progress * 100 in int would past about 21 MB;
            // e.g. 32768 of 65536 bytes gives 50. A server that understates the length can push
            // the ratio above 100, hence the clamp.
            percent = (int) (((double) progress * 100) / fileSize);
            if (percent > 100) percent = 100;
        }
        sendProgress(data, percent);
        showNotification(data.getTitle(), "Downloading " + percent + "%", percent);
    }

    private static final String BROADCAST = "org.syrivan.services.DownloadService.BROADCAST";
    private static final String BROADCAST_CANCEL = "org.syrivan.services.DownloadService.CANCEL";
    private static final String BROADCAST_CANCEL_CURRENT = "org.syrivan.services.DownloadService.CANCEL_CURRENT";
    private static final int NOTIFICATION_ID = 30;
    private static final int BUFFER_SIZE = 1024 * 64;

    /**
     * Broadcasts go through LocalBroadcastManager, so they reach only receivers in this app's
     * process; the PROGRESS, FINISH and ERROR events carry the DownloadData and both counters,
     * while CANCELED and DESTROY carry only the type.
     */
    private void sendProgress(DownloadData data, int progress) {
        Intent broadcastIntent = new Intent(BROADCAST);
        broadcastIntent.putExtra("type", "PROGRESS");
        broadcastIntent.putExtra("data", data);
        broadcastIntent.putExtra("progress", progress);
        broadcastIntent.putExtra("total", total);
        broadcastIntent.putExtra("position", position);
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }


    private void sendFinish(DownloadData data, int success) {
        Log.d(LOG_TAG, "sendFinish(" + data.getId() + ") Success : " + success);
        Intent broadcastIntent = new Intent(BROADCAST);
        broadcastIntent.putExtra("type", "FINISH");
        broadcastIntent.putExtra("data", data);
        broadcastIntent.putExtra("success", success);
        broadcastIntent.putExtra("total", total);
        broadcastIntent.putExtra("position", position);
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }

    private void sendCanceled() {
        Log.d(LOG_TAG, "sendCanceled()");
        Intent broadcastIntent = new Intent(BROADCAST);
        broadcastIntent.putExtra("type", "CANCELED");
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }

    private void sendError(DownloadData data, String error) {
        Log.e(LOG_TAG, "sendDownloadError(" + data.getId() + ") " + error);
        Intent broadcastIntent = new Intent(BROADCAST);
        broadcastIntent.putExtra("type", "ERROR");
        broadcastIntent.putExtra("data", data);
        broadcastIntent.putExtra("message", error);
        broadcastIntent.putExtra("total", total);
        broadcastIntent.putExtra("position", position);
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }

    private void sendDestroy() {
        Log.d(LOG_TAG, "sendDestroy()");
        Intent broadcastIntent = new Intent(BROADCAST);
        broadcastIntent.putExtra("type", "DESTROY");
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand()");
        // A full cancel is handled here rather than queued, because the worker thread may be busy
        // with a download; it resets the counters, sets the flag the running loop polls, and stops
        // the service.
        if (intent != null && BROADCAST_CANCEL.equals(intent.getAction())) {
            position = 0;
            total = 0;
            cancelled = true;
            sendCanceled();
            stopSelf();
            return START_NOT_STICKY;
        } else if (intent != null && BROADCAST_CANCEL_CURRENT.equals(intent.getAction())) {
            // The flag is set now so the running loop sees it at once; the request itself still
            // falls through, is counted in total and is queued like any other.
            cancelCurrent = true;
        }
        total++;
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(String title, String text, int percent) {
        // After a full cancel onDestroy has removed the notification; a late progress must not
        // post it again.
        if (cancelled) return;
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setProgress(100, percent, false);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(LOG_TAG, "onHandleIntent()");

        // position is bumped before the null check, so a request without data still advances the
        // counter.
        DownloadData data = (DownloadData) intent.getSerializableExtra("data");
        position++;

        if (data == null) {
            Log.e(LOG_TAG, "Error : DownloadData is null !");
            return;
        }

        // 0 means downloaded, 1 failed, 2 stopped by a cancel. An exception also sends ERROR
        // before the FINISH. An item cancelled before it starts is reported as stopped.
        int success = isStopped() ? 2 : 0;

        if (!isStopped()) {
            try {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Need write external storage permission !", Toast.LENGTH_LONG).show();
                    success = 1;
                } else {

                    boolean isDownloaded = downloadFile(data);

                    if (isDownloaded) {
                        success = 0;
                    } else if (isStopped()) {
                        success = 2;
                    } else {
                        success = 1;
                    }
                }

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                Log.e(LOG_TAG, "onHandleIntent()", ex);
                sendError(data, ex.getMessage());
                success = 1;
            }
        }

        sendFinish(data, success);
        // Cleared after each item so a CANCEL_CURRENT stops only the item in progress, not the
        // ones queued after it.
        cancelCurrent = false;
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private boolean isStopped() {
       return cancelled || cancelCurrent;
    }

    private boolean downloadFile(DownloadData data) throws IOException {

        File file = new File(data.getPath());
        // Writing to a ".download" sibling keeps a partial transfer off the final path, where
        // DownloadData.fileExists and the view would treat it as a finished file.
        File tmpFile = new File(file.getPath() + ".download");

        URL url = new URL(data.getUrl());
        HttpURLConnection connection = openConnection(url);
        Log.d(LOG_TAG, "Downloading : " + data.getUrl());

        if (!TextUtils.isEmpty(data.getReferer())) {
            connection.setRequestProperty("Referer", data.getReferer());
        }
        // Only the read timeout is set; a read that stalls for 30 seconds throws an IOException,
        // which onHandleIntent reports as an error.
        connection.setReadTimeout(30000 /* milliseconds */);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();

        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        InputStream in = connection.getInputStream();
        FileOutputStream out = new FileOutputStream(tmpFile);

        int totalSize = connection.getContentLength();
        int progress = 0, count = 0;

        byte[] buffer = new byte[BUFFER_SIZE];
        updateProgress(data, progress, totalSize);

        while (true) {
            // The flags are checked before each read, so a cancel takes effect after at most one
            // read of up to 64 KB, or after the read timeout if the server stalls.
            if (isStopped()) break;
            count = in.read(buffer, 0, buffer.length);
            if (count <= 0) {
                break;
            } else {
                out.write(buffer, 0, count);
                progress += count;
                updateProgress(data, progress, totalSize);
            }
        }

        out.close();
        in.close();

        if (isStopped()) {
            tmpFile.delete();
        } else {
            // Reports the final value again; with a known length this is 100%, while with an
            // unknown one updateProgress still gives 0%.
            updateProgress(data, totalSize, totalSize);
            if (file.exists()) {
                file.delete();
            }
            tmpFile.renameTo(file);
        }

        return !isStopped() && file.exists();
    }
}
