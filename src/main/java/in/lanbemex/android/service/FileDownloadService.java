/*
 * Downloads one file per start request from a URL in the intent extras to a local path, and
 * reports progress through a notification and a static LiveData. startDownload queues an intent;
 * onHandleIntent hands it to handleDownloadIntent, which checks the extras, stores them in fields,
 * posts an indeterminate notification and calls initDownload. initDownload makes a blocking
 * Retrofit call and passes the body to saveBody, which streams it to disk and refreshes progress
 * on a per-second schedule. The run ends in showDownloadComplete or showDownloadFailed. The
 * notification fields are set in handleDownloadIntent, and every later step depends on them.
 */
package in.lanbemex.android.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import androidx.core.app.NotificationCompat;

import okhttp3.ResponseBody;

import in.lanbemex.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileDownloadService extends IntentService {

    /**
     * Every notify and cancel uses this one ID, so each post replaces the single notification for
     * the current download.
     */
    private static final int NOTIF_ID = 0;

    /**
     * Assigned in handleDownloadIntent before any download starts. updateNotification,
     * showDownloadFailed, showDownloadComplete and onTaskRemoved all dereference these two fields,
     * so those methods depend on that setup having run.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Both are filled from the intent extras. downloadUrl is also written into the filePath of
     * every DownloadProgress this service publishes.
     */
    public String downloadUrl = null;
    public String filePath = null;

    /**
     * Whole megabytes of the content length, recomputed on each read in saveBody.
     */
    public long totalSizeMb;

    /**
     * Static, so observers can subscribe before any service instance exists, and the value
     * outlives the instance; it holds only the latest posted progress.
     */
    public static MutableLiveData<DownloadProgress> progressData = new MutableLiveData<>();

    public FileDownloadService() {
        super(FileDownloadService.class.getSimpleName());
    }

    /**
     * The URL and destination travel as extras; handleDownloadIntent stops the service if either
     * is absent. IntentService queues the intents, so several calls download one after another on
     * a single worker thread.
     */
    public static void startDownload(Context context, String downloadUrl, String filePath) {
        Intent serviceIntent = new Intent(context, FileDownloadService.class);
        serviceIntent.putExtra("downloadUrl", downloadUrl);
        serviceIntent.putExtra("filePath", filePath);
        context.startService(serviceIntent);
    }

    /**
     * Copies the body in 4096-byte reads through an 8192-byte buffer. Any IOException from reading
     * or writing propagates to initDownload, which reports failure. showDownloadComplete is
     * reached only after the loop ends and both streams close without throwing.
     */
    public final void saveBody(ResponseBody body, String dest) throws IOException {

        byte data[] = new byte[4096];
        long total = body.contentLength();
        long amountDownloaded = 0;
        int nProgress;
        long elapsedTime;

        InputStream input = new BufferedInputStream(body.byteStream(), 8192);
        File file = new File(dest);
        OutputStream output = null;
        try {
        output = new FileOutputStream(file);
        long startTime = System.currentTimeMillis();
        int timeCount = 1;

        int count;

        while ((count = input.read(data)) != -1) {

            // Running byte count that feeds both values below. The total is truncated to whole MB:
            // 10485760 bytes gives 10, and an unknown length of -1 gives (int) of a tiny negative
            // value, which is 0.
            amountDownloaded += count;

            // total file size in MB
            totalSizeMb = (int) (total / (Math.pow(1024, 2)));

            // total file downloaded till now in MB
            double currentFileSizeInMB = amountDownloaded / (Math.pow(1024, 2));
            // Rounds to the nearest megabyte, so 1.6 MB downloaded is shown as 2.
            currentFileSizeInMB = Math.round(currentFileSizeInMB);

            // The guard avoids dividing when the length is unknown (-1) or zero. For example,
            // 5242880 of 10485760 bytes gives 50.
            nProgress = total > 0 ? (int) (amountDownloaded * 100 / total) : 0;
            elapsedTime = System.currentTimeMillis() - startTime;

            DownloadProgress progress = new DownloadProgress();
            progress.setFilePath(downloadUrl);
            progress.setTotalMb(totalSizeMb);

            // An update happens only once the elapsed time passes the next whole-second mark, and
            // timeCount rises by one per update. After a read that stalls for several seconds, the
            // following reads each trigger an update until the counter catches up. Progress
            // objects built on other reads are discarded.
            if (elapsedTime > (timeCount * 1000)) {

                progress.setDownloadedMb((long) currentFileSizeInMB);
                progress.setPercent(nProgress);
                updateNotification(progress);

                timeCount++;
            }
            output.write(data, 0, count);
        }

        output.flush();
        } finally {
            // The nested finally closes input even if closing output throws.
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                input.close();
            }
        }

        // publish 100% progress
        showDownloadComplete();

    }

    public final synchronized void initDownload(String fileUri, String destination) {

        //Create a retrofit call object.

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://google.com/").build();

        DownloadApi downloadService = retrofit.create(DownloadApi.class);
        Call<ResponseBody> call = downloadService.fetchFile(fileUri);

        try {
            Response<ResponseBody> response = call.execute();
            // A non-success response is logged and shown as a failed download.
            if (response.body() != null && response.isSuccessful()) {

                saveBody(response.body(), destination);

            } else {
                Log.e(FileDownloadService.class.getSimpleName(), "initDownload: response error", new Exception(response.message()));
                showDownloadFailed();
            }

        } catch (IOException e) {
            e.printStackTrace();
            showDownloadFailed();
            Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Publishes a progress object with percent 0 and no MB values, then removes the bar and makes
     * the notification dismissible.
     */
    private void showDownloadFailed() {
        DownloadProgress progress = new DownloadProgress();
        progress.setFilePath(downloadUrl);
        publishProgress(progress);

        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText("Download failed");
        notificationBuilder.setOngoing(false);
        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
    }

    /**
     * postValue is used because this runs on the worker thread. LiveData delivers on the main
     * thread, and posts that arrive before delivery collapse into the latest one.
     */
    public final void publishProgress(DownloadProgress progress) {
        progressData.postValue(progress);
    }

    public final void updateNotification(DownloadProgress progress) {

        // publish progress
        publishProgress(progress);

        // update notification progress
        notificationBuilder.setProgress(100, progress.getPercent(), false);
        notificationBuilder.setContentText(progress.getMessage());

        notificationManager.notify(NOTIF_ID, notificationBuilder.build());

    }

    /**
     * The published object carries percent 100 and no MB values. The ongoing notification is
     * cancelled first, then the same ID is posted again with no bar, the completed text and
     * setOngoing(false).
     */
    public final void showDownloadComplete() {

        // publish 100% progress
        DownloadProgress progress = new DownloadProgress();
        progress.setPercent(100);
        progress.setFilePath(downloadUrl);
        publishProgress(progress);

        //Remove Notification
        notificationManager.cancel(NOTIF_ID);
        notificationBuilder.setProgress(0, 0, false);

        // show the completed notification
        notificationBuilder.setContentText("File Downloaded");
        notificationBuilder.setOngoing(false);
        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
    }

    /**
     * Both extras must be present, otherwise the intent is logged and the service stops itself.
     * Control returns only after initDownload has finished the whole download.
     */
    public final synchronized void handleDownloadIntent(Intent intent) {

        if (!intent.hasExtra("downloadUrl")) {
            Log.e(FileDownloadService.class.getSimpleName(), "onHandleIntent: EXTRA_FILE_URL missing", new IllegalStateException("EXTRA_DOWNLOAD_URL missing"));
            this.stopSelf();
            return;
        }

        if (!intent.hasExtra("filePath")) {
            Log.e(FileDownloadService.class.getSimpleName(), "onHandleIntent: EXTRA_FILE_NAME missing", new IllegalStateException("EXTRA_FILE_NAME missing"));
            this.stopSelf();
            return;
        }

        downloadUrl = intent.getStringExtra("downloadUrl");
        filePath = intent.getStringExtra("filePath");

        AppUtils.NotificationChannelType notificationChannelType = AppUtils.NotificationChannelType.DOWNLOAD;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The notification starts as ongoing with an indeterminate bar. The first timed update in
        // saveBody replaces it with a 0–100 bar.
        notificationBuilder = new NotificationCompat.Builder(this, notificationChannelType.channelId)
                .setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle("Download")
                .setContentText("Downloading File")
                .setOngoing(true)
                .setAutoCancel(true);

        notificationBuilder.setProgress(0, 0, true);

        // Channels exist only from API 26. The returned channel is adjusted to no importance, no
        // sound and no badge, and the builder gets its channel ID only when a channel comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = AppUtils.createNotificationChannel(this, notificationChannelType.channelId, notificationChannelType.channelName, notificationChannelType.channelDescription, 0);
            if (notificationChannel != null) {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);
                notificationBuilder.setChannelId(notificationChannelType.channelId);
            }
        }

        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
        initDownload(downloadUrl, filePath);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        handleDownloadIntent(intent);
    }

    /**
     * Runs when the user removes the app's task, and clears this service's notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //Cancel the persistent notification.
        notificationManager.cancel(NOTIF_ID);
    }

    /**
     * Plain holder. Fields that are never set stay 0 or null, so the failure and completion
     * objects carry no megabyte values.
     */
    public static class DownloadProgress {

        public long downloadedMb;
        public long totalMb;
        public int percent;
        public String filePath;

        public long getDownloadedMb() {
            return downloadedMb;
        }

        public int getPercent() {
            return percent;
        }

        /**
         * Uses the default locale; downloadedMb 3 and totalMb 10 give "Downloading 3 of 10 MB".
         */
        public String getMessage() {

            return String.format(Locale.getDefault(),"Downloading %d of %d MB", getDownloadedMb(), getTotalMb());
        }

        public long getTotalMb() {
            return totalMb;
        }

        public void setDownloadedMb(long downloadedMb) {
            this.downloadedMb = downloadedMb;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public void setTotalMb(long totalMb) {
            this.totalMb = totalMb;
        }
    }

    public interface DownloadApi {
        @Streaming
        @GET
        Call<ResponseBody> fetchFile(@Url String fileUrl);
    }
}
