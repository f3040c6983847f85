/*
 * Foreground service that, while it runs, keeps a device listener open through
 * FirestoreListenerManager and fires SyncFirestoreJobService.runSyncAsync from a CountDownTimer
 * every 60 seconds. startSyncService starts it only when the subscription has both sync and
 * Firestore enabled, and stopSyncService stops it. onCreate sets the syncRunning flag, posts the
 * foreground notification, opens the listener and then starts the timer. onDestroy undoes these
 * steps: it stops all listeners, cancels the timer and clears the flag. The timer field is shared
 * between startSyncTimer and onDestroy, so only the timer most recently started is the one that
 * onDestroy cancels.
 */
package in.lanbemex.android.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import in.lanbemex.android.R;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class FirestoreRealtimeService extends Service {


    public final AtomicBoolean syncRunning = new AtomicBoolean(false);
    public CountDownTimer syncTimer = null;

    public FirestoreRealtimeService() {
    }

    /**
     * Static entry point used by the anonymous timer's onFinish to reach the enclosing service; it
     * replaces the current timer with a new one.
     */
    public static void restartSyncTimer(FirestoreRealtimeService service) {
        service.startSyncTimer();
    }

    public static void startSyncService(Context context) {
        new StringBuilder().append("startService: isMyServiceRunning: ")
                .append(AppUtils.isServiceRunning(context, FirestoreRealtimeService.class));
        // Both subscription flags must be on; if either is off, the method returns without
        // starting anything.
        if (!SubscriptionManager.getInstance().isSyncEnabled()) {
            return;
        }
        if (!SubscriptionManager.getInstance().isFirestoreEnabled()) {
            return;
        }
        Intent serviceIntent = new Intent(context, FirestoreRealtimeService.class);
        // From API 26 a service started this way has to call startForeground soon after it starts,
        // and onCreate does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void stopSyncService(Context context) {
        new StringBuilder().append("stopService: isMyServiceRunning: ")
                .append(AppUtils.isServiceRunning(context, FirestoreRealtimeService.class));
        Intent serviceIntent = new Intent(context, FirestoreRealtimeService.class);
        // If the service is running, this leads to onDestroy, which cancels the timer and the
        // listeners.
        context.stopService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // When the flag is already set on this instance, the service stops itself before posting a
        // notification, opening a listener or starting a timer.
        if (syncRunning.get()) {
            stopSelf();
            return;
        }
        syncRunning.set(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A fresh random notification id is used on each creation, and from API 29 the service
            // is also declared as a data-sync foreground service.
            startForeground(new Random().nextInt(), buildForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(new Random().nextInt(), buildForegroundNotification());
        }
        // A failure to open the listener is only printed, so the periodic sync timer below still
        // starts.
        try {
            FirestoreListenerManager.getInstance().startDeviceListener(getApplicationContext());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        startSyncTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // STOP_FOREGROUND_REMOVE was added in API 24, so below that level the foreground
        // notification is not removed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        FirestoreListenerManager.getInstance().stopAllListeners();

        // The timer is still null when onCreate returned early, so this check prevents a
        // NullPointerException.
        if (syncTimer != null)
            syncTimer.cancel();
        // The flag is cleared last, after the listeners and the timer are shut down.
        syncRunning.set(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be used as a started service.
        return null;
    }

    public Notification buildForegroundNotification() {
        // The channel id, name and description all come from the FIRESTORE_SYNC_COMPLETED entry of
        // the enum.
        AppUtils.NotificationChannelType channelType = AppUtils.NotificationChannelType.FIRESTORE_SYNC_COMPLETED;
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelType.channelId);
        b.setContentTitle("LanbeMex Zip")
                .setContentText("Sync On")
                .setSmallIcon(R.drawable.ic_zip_notification);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel exists only from API 26. When it is created, it is made silent, with no
            // badge and importance NONE, before the builder is bound to it.
            NotificationChannel notificationChannel = AppUtils.createNotificationChannel(this, channelType.channelId, channelType.channelName, channelType.channelDescription, 0);
            if (notificationChannel != null) {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);
                b.setChannelId(channelType.channelId);
            }
        }

        return b.build();
    }

    // runs SyncFirestoreJobService every minute
    public final void startSyncTimer() {
        // The previous timer is cancelled first, so a restart does not leave two timers firing
        // syncs.
        if (syncTimer != null)
            syncTimer.cancel();

        // A duration of Long.MAX_VALUE with a 60000 ms interval means a tick about once a minute
        // with no practical end; onFinish restarts the timer if it ever ends.
        syncTimer = new CountDownTimer(Long.MAX_VALUE, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                SyncFirestoreJobService.runSyncAsync(getApplicationContext());
            }

            @Override
            public void onFinish() {
                restartSyncTimer(FirestoreRealtimeService.this);
            }
        };
        syncTimer.start();
    }
}
