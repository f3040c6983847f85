/*
 * Posts an evening summary notification with today's visit count, new patient count, and paid and
 * outstanding totals, and keeps itself running daily through WorkManager. scheduleSummaryJob
 * enqueues a one-time run of this worker, delayed until 21:00 of today or tomorrow. doWork checks
 * the stored login and doctor role, reads the figures from Realm, and posts the notification
 * whatever the counts, zero included. It then calls scheduleSummaryJob with next_day true, so each
 * completed run queues the next evening's run.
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

import app.clinic3.ReferralContact;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.R;
import in.lanbemex.android.SplashActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NightJobService extends Worker {

    public NightJobService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The delay is the number of seconds until 21:00 of the target day. For example, at 22:15 with
     * next_day false the difference is negative and clamped to 0, so nothing is enqueued. With
     * next_day true the same call gives 22 hours 45 minutes, which is 81900 seconds.
     */
    public static void scheduleSummaryJob(Context context, boolean next_day) {
        long diffInSec;
        long currentTimeInSec = System.currentTimeMillis() / 1000;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        if (next_day) now.add(Calendar.DATE, 1);
        // The day from dateToInt plus "2100" parses with yyyyMMddHHmm. The same string is the
        // per-day suffix of the unique work name and the tag.
        String followUpDate = Integer.toString(AppUtils.dateToInt(now.getTime())) + "2100";
        // seconds from now until 21:00 of the target day
        diffInSec = Math.max(AppUtils.parseDate(followUpDate, "yyyyMMddHHmm").getTime()
                / 1000 - currentTimeInSec, 0);

        if (diffInSec > 0) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiresCharging(false).setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
            OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(NightJobService.class)
                    .setConstraints(constraints)
                    .addTag(NightJobService.class.getSimpleName() + followUpDate)
                    .setInitialDelay(diffInSec, TimeUnit.SECONDS)
                    .build();
            // KEEP with a date-specific unique name means repeated calls for the same evening
            // queue a single run. Different evenings keep distinct requests.
            WorkManager.getInstance(context).enqueueUniqueWork(NightJobService.class.getSimpleName() + followUpDate, ExistingWorkPolicy.KEEP, job);
            new StringBuilder().append("scheduleSummaryNotification: JOB Re-Scheduled: ").append(followUpDate)
                    .append(" in ").append(diffInSec).append(" sec");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Preferences must be loaded before loggedIn and isDoctor are read. If either check fails,
        // the method returns success without calling scheduleSummaryJob, so no later run is queued
        // from here.
        AppUtils.loadPreferences(getApplicationContext());
        if (!AppUtils.loggedIn) return Result.success();
        if (!AppUtils.isDoctor()) return Result.success();

        int todayAsInt = AppUtils.dateToInt(new Date());
        Realm realm = Realm.getDefaultInstance();
        try {
        // Every query takes the single todayAsInt computed above, so all four figures describe the
        // same day even if the run crosses midnight.
        RealmResults todaysVisits = RealmController.getInstance().getVisitsOnDate(realm, todayAsInt);
        RealmResults patientsAdded = RealmController.getInstance().getPatientsCreatedOn(realm, todayAsInt);
        double totalPaid = RealmController.getInstance().getPaidAmountForDate(realm, todayAsInt);
        double totalDue = RealmController.getInstance().getOutstandingBalance(realm, todayAsInt);
        // The contact's getAddress() value is placed before each amount with a space. A paid total
        // of 1500 shows as that value followed by " 1500.0", because a double concatenates with
        // its decimal part.
        ReferralContact info = RealmController.getInstance().getConfig(realm).getDoctor();

        // The body tap and the Show more action both launch the splash screen through this one
        // pending intent. Request code 0 with FLAG_UPDATE_CURRENT updates a matching existing one
        // in place.
        Intent visitsIntent = new Intent(getApplicationContext(), SplashActivity.class);
        visitsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                visitsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The collapsed text shows only the visits line. The BigTextStyle body repeats it and adds
        // the new-patient, paid and outstanding lines, each with @@@ replaced.
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.text_visit_summary))
                .setContentText(getApplicationContext().getResources()
                        .getString(R.string.message_patients_seen_today)
                        .replace("@@@", Integer.toString(todaysVisits.size())))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setWhen(System.currentTimeMillis())
                .setStyle(new Notification.BigTextStyle().bigText(
                        getApplicationContext().getResources()
                                .getString(R.string.message_patients_seen_today)
                                .replace("@@@", Integer.toString(todaysVisits.size())) + "\n" +
                                getApplicationContext().getResources()
                                        .getString(R.string.message_patients_registered_today)
                                        .replace("@@@", Integer.toString(patientsAdded.size())) + "\n" +
                                getApplicationContext().getResources()
                                        .getString(R.string.message_total_charged_amount)
                                        .replace("@@@", info.getAddress() + " " + totalPaid) + "\n" +
                                getApplicationContext().getResources()
                                        .getString(R.string.message_total_outstanding_amount)
                                        .replace("@@@", info.getAddress() + " " + totalDue) + "\n"))
                .addAction(R.drawable.ic_action_open, getApplicationContext().getString(R.string.action_show_more), pIntent)
                .setAutoCancel(true);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentIntent(pIntent);
        // From API 26 on, a notification needs a channel. setChannelId runs only when
        // createNotificationChannel returns non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.NotificationChannelType channelId = AppUtils.NotificationChannelType.SUMMARY;
            if (AppUtils.createNotificationChannel(getApplicationContext(), channelId.channelId,
                    channelId.channelName, channelId.channelDescription,
                    NotificationManager.IMPORTANCE_HIGH) != null) {
                builder.setChannelId(channelId.channelId);
            }
        }
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = builder.build();
        notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;
        // Using the SUMMARY ordinal as the id makes each evening's notification replace the one
        // before. It stays separate from the FOLLOWUP reminder.
        nm.notify(AppUtils.NotificationChannelType.SUMMARY.ordinal(), notif);

        // Re-schedule the same job for the next day
        scheduleSummaryJob(getApplicationContext(), true);
        // The Realm is closed in the finally block. It is opened after the login and role checks, so
        // the early returns hold no instance.
        return Result.success();
        } finally {
            realm.close();
        }
    }

}
