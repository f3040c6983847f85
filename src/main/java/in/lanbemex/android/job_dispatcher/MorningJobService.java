/*
 * Posts a morning notification counting the follow-up visits due today, and keeps itself running
 * daily through WorkManager. scheduleFollowUpJob enqueues a one-time run of this worker, delayed
 * until 08:00 of today or tomorrow. doWork checks the stored login and doctor role, queries
 * today's follow-ups from Realm, and notifies only when there is at least one. It then calls
 * scheduleFollowUpJob with next_day true, so each completed run queues the next morning's run.
 * Returning before that call leaves no next run queued from here.
 */
package in.lanbemex.android.job_dispatcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.clinic3.Visit;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.PatientFollowUpActivity;
import in.lanbemex.android.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MorningJobService extends Worker {

    public MorningJobService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Computes the delay to 08:00 of today (next_day false) or tomorrow (true) and enqueues a run
     * only if that moment is still ahead. For example, a call at 09:30 with next_day false gives a
     * negative difference, which is clamped to 0, so nothing is queued. With next_day true the
     * same call gives 22.5 hours, which is 81000 seconds.
     */
    public static void scheduleFollowUpJob(Context context, boolean next_day) {
        long diffInSec;
        long currentTimeInSec = System.currentTimeMillis() / 1000;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        if (next_day) now.add(Calendar.DATE, 1);
        // The day from dateToInt is followed by "0800" so the whole string parses with the pattern
        // yyyyMMddHHmm. The same string is the per-day suffix of the unique work name and the tag.
        String followUpDate = Integer.toString(AppUtils.dateToInt(now.getTime())) + "0800";
        // seconds from now until 08:00 of the target day
        diffInSec = Math.max(AppUtils.parseDate(followUpDate, "yyyyMMddHHmm").getTime()
                / 1000 - currentTimeInSec, 0);

        if (diffInSec > 0) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiresCharging(false).setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
            OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(MorningJobService.class)
                    .setConstraints(constraints)
                    .addTag(MorningJobService.class.getSimpleName() + followUpDate)
                    .setInitialDelay(diffInSec, TimeUnit.SECONDS)
                    .build();
            // The unique name carries the target date, and KEEP leaves an already queued request
            // of that name in place. Repeated calls for the same day therefore queue one run,
            // while runs for different days coexist.
            WorkManager.getInstance(context).enqueueUniqueWork(MorningJobService.class.getSimpleName() + followUpDate, ExistingWorkPolicy.KEEP, job);
            new StringBuilder().append("scheduleFollowUpNotification: JOB Re-Scheduled: ").append(followUpDate)
                    .append(" in ").append(Long.toString(diffInSec)).append(" sec");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Preferences are loaded first because loggedIn and isDoctor are read after this call. If
        // either check fails, the method returns success without rescheduling.
        AppUtils.loadPreferences(getApplicationContext());
        if (!AppUtils.loggedIn) return Result.success();
        if (!AppUtils.isDoctor()) return Result.success();

        Realm realm = Realm.getDefaultInstance();
        int todayAsInt = AppUtils.dateToInt(new Date());
        RealmResults<Visit> followUps = RealmController.getInstance().getFollowUpsByDate(realm, todayAsInt);

        // The singular string is used only for exactly one follow-up. Zero and larger counts take
        // the plural string, with @@@ replaced by the count.
        String message = "";
        if (followUps.size() == 1) {
            message = getApplicationContext().getResources()
                    .getString(R.string.message_follow_up_today_singular)
                    .replace("@@@", Integer.toString(followUps.size()));
        } else {
            message = getApplicationContext().getResources()
                    .getString(R.string.message_follow_up_today_plural)
                    .replace("@@@", Integer.toString(followUps.size()));
        }
        if (followUps.size() > 0) {
            Notification.Builder nb = new Notification.Builder(getApplicationContext());
            nb.setSmallIcon(R.drawable.ic_zip_notification)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.text_follow_up_today))
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            // Tapping opens the follow-up screen. CLEAR_TOP with SINGLE_TOP brings an existing
            // instance forward, clearing activities above it, rather than starting another.
            // Request code 0 with FLAG_UPDATE_CURRENT updates a matching pending intent in place.
            Intent resultIntent = new Intent(getApplicationContext(), PatientFollowUpActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0,
                            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nb.setContentIntent(resultPendingIntent);
            nb.setPriority(Notification.PRIORITY_MAX);
            // From API 26 on, a notification needs a channel. The channel id is set only when
            // createNotificationChannel returns non-null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppUtils.NotificationChannelType channelId = AppUtils.NotificationChannelType.FOLLOWUP;
                if (AppUtils.createNotificationChannel(getApplicationContext(), channelId.channelId,
                        channelId.channelName, channelId.channelDescription,
                        NotificationManager.IMPORTANCE_HIGH) != null) {
                    nb.setChannelId(channelId.channelId);
                }
            }
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = nb.build();
            notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;
            // The id is the FOLLOWUP ordinal, so each day's notification replaces an earlier one
            // still showing. It never collides with the SUMMARY id used by the night job.
            nm.notify(AppUtils.NotificationChannelType.FOLLOWUP.ordinal(), notif);
        }

        // Re-schedule the same job for the next day
        scheduleFollowUpJob(getApplicationContext(), true);
        realm.close();
        return Result.success();
    }

}
