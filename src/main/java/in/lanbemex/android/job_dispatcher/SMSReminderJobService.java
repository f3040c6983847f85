/*
 * Runs as a WorkManager job every 12 hours and sends SMS reminders that are stored in Realm. There
 * are two delivery routes: rows inserted into the companion extension app's content provider, or
 * calls to the server API that check SMS credits first. doWork first posts a one-time app-updated
 * notification when the bundled version string changes, then calls performSync. performSync holds
 * the class lock, opens a Realm instance, picks a route and closes the instance. Each route sends
 * the same-day welcome and confirmation messages first, then the due visit and appointment
 * reminders, and records each success in Realm through RealmController.
 */
package in.lanbemex.android.job_dispatcher;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.clinic2.ReminderTemplates;

import app.clinic3.AppointmentReminder;
import app.clinic3.CalendarEvent;
import app.clinic3.ClinicSettings;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.PatientFollowUpActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.SMSReminderSettingsActivity;
import in.lanbemex.android.SplashActivity;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.LanbeMexApiManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * WorkManager creates this worker through the constructor below. Its static methods are also
 * called directly (runJob, runInBackground), so the sending logic does not depend on a worker
 * instance.
 */
public class SMSReminderJobService extends Worker {

    public SMSReminderJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * Runs on WorkManager's background thread. The update-notification check runs before the sync,
     * so it fires even when the sync later returns early because nobody is logged in.
     */
    @NonNull
    @Override
    public Result doWork() {

        Context context = getApplicationContext();

        SharedPreferences lanbeMexPreferences = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        String lastVersionWhenWhatsNewShown = lanbeMexPreferences.getString("lastVersionWhenWhatsNewShown", "");
        // When no update notification has been recorded yet, this falls back to the last
        // what's-new version, so a fresh key compares equal to what was already shown.
        String lastVersionWhenNewUpdateShown = lanbeMexPreferences.getString("lastVersionWhenNewUpdateShown", lastVersionWhenWhatsNewShown);
        String newVersionWhatsNewShown = context.getString(R.string.text_whats_new_version);

        // The notification fires only when a what's-new version was stored before (a fresh install
        // has none), and the bundled version differs from both stored values. Example: stored
        // what's-new "A", no update key (so "A"), bundled "B" gives a notification, and "B" is
        // stored. The next run sees "B" equal to the update key and stays quiet.
        if (!lastVersionWhenWhatsNewShown.isEmpty() && !newVersionWhatsNewShown.equalsIgnoreCase(lastVersionWhenWhatsNewShown) && !newVersionWhatsNewShown.equalsIgnoreCase(lastVersionWhenNewUpdateShown)) {
            showAppUpdatedNotification(context, context.getString(R.string.text_app_updated_message));
            SharedPreferences.Editor editor = lanbeMexPreferences.edit();
            editor.putString("lastVersionWhenNewUpdateShown", newVersionWhatsNewShown);
            // commit writes synchronously, so the new version is persisted before the sync starts
            // and a concurrent run cannot show the notification twice.
            editor.commit();
        }

        return performSync(getApplicationContext());
    }

    /**
     * Entry point for callers outside WorkManager; it runs the same synchronized sync as doWork,
     * but without the update-notification check.
     */
    public static Result runJob(Context context) {
        return performSync(context);
    }

    public static void schedulePeriodicJob(Context context) {

        // The job runs only while a network connection is available, and charging is not required.
        @SuppressLint("RestrictedApi") Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 12 * 60 * 60 * 1000 ms is 43,200,000 ms, a 12-hour repeat interval.
        PeriodicWorkRequest periodicFollowupTask =
                new PeriodicWorkRequest.Builder(SMSReminderJobService.class, 12 * 60 * 60 * 1000L, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .addTag(SMSReminderJobService.class.getSimpleName())
                        .build();

        // With KEEP, an already enqueued job under the same unique name stays and this request is
        // dropped, so calling this at every app start does not reset the 12-hour timer.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(SMSReminderJobService.class.getSimpleName(), ExistingPeriodicWorkPolicy.KEEP, periodicFollowupTask);

    }

    /**
     * Delivers SMS by inserting one row per message into the extension app's provider. A reminder
     * is marked sent only when the insert returns a URI, so a rejected insert leaves it for the
     * next run. The caller supplies an open Realm instance and closes it.
     */
    public static void sendRemindersViaExtension(Context context, Realm realmInstance) {
        // Send reminders due today if enabled...

        int today = AppUtils.dateToInt(new Date());

        // First pass: the welcome and confirmation messages for today's date integer.
        RealmResults<AppointmentReminder> instantSmsForDay = RealmController.getInstance().getWelcomeAndConfirmationSms(realmInstance, today);
        for (AppointmentReminder appointmentReminder: instantSmsForDay) {

            if (appointmentReminder.getPatient() == null) {
                continue;
            }

            // Patient creation time and the current time are both converted from milliseconds to
            // seconds, so the one-hour check below compares seconds.
            long appEndTime = appointmentReminder.getPatient().getCreatedOn() / 1000L;
            long now = System.currentTimeMillis() / 1000L;
            // The day integer with "2100" appended is parsed with yyyyMMddHHmm, so the last four
            // digits set the cutoff to 21:00 of the current day, in seconds.
            long expiryTime = AppUtils.parseDate(Integer.toString(AppUtils.dateToInt(Calendar.getInstance().getTime())) + "2100", "yyyyMMddHHmm").getTime() / 1000L;

            String patientName = appointmentReminder.getPatient().getClinic().getDisplayName();
            String patientGender = "";
            // patientGender stays empty unless print preview is enabled in the clinic config, and
            // then it holds the clinic's phone number for the message builder.
            if (RealmController.getInstance().getConfig(realmInstance).isPrintPreviewEnabled()) {
                patientGender = appointmentReminder.getPatient().getClinic().getPhoneNumber();
            }

            String clinicName = RealmController.getInstance().getConfig(realmInstance).getClinicName();

            String mobileNumber = appointmentReminder.getPatient().getMobileNumber();

            String sms = "";

            // Template headers are matched case-insensitively against the enum constant names.
            if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryWelcome.name())) {

                if (!RealmController.getInstance().getConfig(realmInstance).isShowReceiptEnabled()) {
                    continue;
                }

                // A welcome message goes out only on the exact day stored in getReminderDays.
                if (appointmentReminder.getReminderDays() != today) {
                    continue;
                }

                // After 21:00 a welcome message is still sent if the patient was created within
                // the last 3600 seconds. Example: a patient created 30 minutes ago at 21:30
                // passes, while one created at 19:00 is skipped.
                if(now > expiryTime  && (now - appEndTime) > 60*60) {
                    continue;
                }

                // Welcome messages are built from the reminder's own template with the patient
                // name, the optional phone and the clinic name.
                sms = appointmentReminder.buildMessage(context, patientName, patientGender, clinicName);

            } else if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryAppointmentConfirmation.name())) {
                // Confirmations need the scheduled calendar event tied to the reminder id; without
                // one the reminder is left unsent. The event's date and minutes from midnight fill
                // in the appointment time.
                CalendarEvent calendarEvent = RealmController.getInstance().getEventScheduledSms(realmInstance, appointmentReminder.getId());
                if (calendarEvent == null) {
                    continue;
                }
                sms = AppointmentReminder.buildAppointmentSms(context, appointmentReminder.getTemplate().getText(),calendarEvent.getEventDate(), calendarEvent.getMinutesFromMidnight(),  patientName, patientGender);
            }

            // The provider receives the Realm id, recipient and text under these three column
            // names.
            ContentValues values = new ContentValues();
            values.put("realmObjectId", appointmentReminder.getId());
            values.put("toMobile", mobileNumber);
            values.put("smsText", sms);

            // A null URI means the provider did not accept the row, and the reminder stays
            // unmarked.
            Uri insertUri = context.getContentResolver().insert(Uri.parse("content://in.lanbemex.extension.provider/send_sms_reminders"), values);

            if (insertUri != null) {
                AppUtils.log("sendSMSReminderUsingExtension: insertedUri: " + insertUri);
                // Index 1 is the path segment after send_sms_reminders in the returned URI. It is
                // only logged.
                String backupCode = insertUri.getPathSegments().get(1);
                AppUtils.log("startSMSUploadNow: insertedCode: " + backupCode);
                try {
                    // Marking failures are printed and do not stop the loop, so the remaining
                    // reminders are still sent.
                    RealmController.getInstance().markSmsSent(realmInstance, appointmentReminder);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                }

            }
        }


        // Send due reminders...
        Calendar dayAfter = Calendar.getInstance();
        // Both calendars move forward one day, so getSmsDue receives tomorrow's date integer as
        // both arguments.
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);
        int dateMinusOne = AppUtils.dateToInt(dayAfter.getTime());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        int tomorrowInt = AppUtils.dateToInt(tomorrow.getTime());

        RealmResults<AppointmentReminder> smsRemindersForDate =
                RealmController.getInstance().getSmsDue(realmInstance, dateMinusOne, tomorrowInt);

        // When nothing is due, the method ends here.
        if (smsRemindersForDate.size() == 0) {
            // No reminders for today;
            return;
        }

        for (AppointmentReminder appointmentReminder: smsRemindersForDate) {

            // The clinic name and settings are read from the same config for every reminder.
            String clinicName = RealmController.getInstance().getConfig(realmInstance).getClinicName();
            String mobileNumber = appointmentReminder.getPatient().getMobileNumber();
            ClinicSettings clinicSettings = RealmController.getInstance().getConfig(realmInstance);
            String sms = "";

            // Only visit and appointment reminders are sent in this pass, and any other header is
            // skipped by the final else.
            if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryVisitReminder.name())) {

                // Visit reminders depend on the prescription setting being enabled.
                if (!RealmController.getInstance().getConfig(realmInstance).isShowPrescriptionEnabled()) {
                    continue;
                }

                // The name, and optionally the phone, come from the clinic referenced by the
                // reminder's follow-up.
                String patientName = RealmController.getInstance().getClinicById(appointmentReminder.getFollowUp().getClinicId(), realmInstance).getDisplayName();
                String patientGender = "";
                if (clinicSettings.isPrintPreviewEnabled()) {
                    patientGender = RealmController.getInstance().getClinicById(appointmentReminder.getFollowUp().getClinicId(), realmInstance).getPhoneNumber();
                }
                sms = appointmentReminder.buildMessage(context, patientName, patientGender, clinicName);
            } else if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryAppointmentReminder.name())) {
                // Appointment reminders need their calendar event and are skipped without one.
                CalendarEvent eventReminderSms = RealmController.getInstance().getEventReminderSms(realmInstance, appointmentReminder.getId());
                if (eventReminderSms == null) {
                    continue;
                }
                String patientGender = "";
                if (clinicSettings.isPrintPreviewEnabled()) {
                    patientGender = eventReminderSms.getClinic().getPhoneNumber();
                }
                String patientName = eventReminderSms.getClinic().getDisplayName();
                // Unlike confirmations, the time comes from the reminder's own day and offset
                // minutes, not from the event.
                sms = AppointmentReminder.buildAppointmentSms(context, appointmentReminder.getTemplate().getText(), appointmentReminder.getReminderDays(),  appointmentReminder.getOffsetMinutes(), patientName, patientGender);
            } else {
                continue;
            }

            ContentValues values = new ContentValues();
            values.put("realmObjectId", appointmentReminder.getId());
            values.put("toMobile", mobileNumber);
            values.put("smsText", sms);

            // Same provider insert as the first pass. Only a non-null result marks the reminder
            // sent.
            Uri insertedUri = context.getContentResolver().insert(Uri.parse("content://in.lanbemex.extension.provider/send_sms_reminders"), values);

            if (insertedUri != null) {
                AppUtils.log("sendSMSReminderUsingExtension: insertedUri: " + insertedUri.toString());
                String backupCode = insertedUri.getPathSegments().get(1);
                AppUtils.log("startSMSUploadNow: insertedCode: " + backupCode);
                try {
                    RealmController.getInstance().markSmsSent(realmInstance, appointmentReminder);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Sends through the server API. Immediate messages go one at a time after a credit check, and
     * due reminders are uploaded as one batch that the server schedules. A missing or empty credit
     * result returns from the whole method, which also skips the batch upload and the cleanup at
     * the end.
     */
    public static void sendRemindersViaApi(Context context, Realm realmInstance) {

        int today = AppUtils.dateToInt(new Date());
        RealmResults<AppointmentReminder> instantSmsForDay = RealmController.getInstance().getWelcomeAndConfirmationSms(realmInstance, today);
        AppUtils.log("startSMSUploadNow: instantSmsForDay: " + instantSmsForDay.size());
        for (AppointmentReminder appointmentReminder: instantSmsForDay) {

            // The key source, doctor mobile number and doctor server id are the three identifiers
            // passed to every API call below.
            String key_source = AppUtils.keySource;

            if (appointmentReminder.getPatient() == null) {
                continue;
            }

            long appEndTime = appointmentReminder.getPatient().getCreatedOn() / 1000L;
            long now = System.currentTimeMillis() / 1000L;
            long expiryTime = AppUtils.parseDate(Integer.toString(AppUtils.dateToInt(Calendar.getInstance().getTime())) + "2100", "yyyyMMddHHmm").getTime() / 1000L;

            String clinicGSTIN = RealmController.getInstance().getDoctorMobileNumber(realmInstance);
            String referenceFieldGSTIN = RealmController.getInstance().getDoctorServerId(realmInstance);

            String patientName = appointmentReminder.getPatient().getClinic().getDisplayName();
            String patientGender = "";
            if (RealmController.getInstance().getConfig(realmInstance).isPrintPreviewEnabled()) {
                patientGender = appointmentReminder.getPatient().getClinic().getPhoneNumber();
            }

            String clinicName = RealmController.getInstance().getConfig(realmInstance).getClinicName();
            String mobileNumber = appointmentReminder.getPatient().getMobileNumber();

            String sms = "";

            if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryWelcome.name())) {

                if (!RealmController.getInstance().getConfig(realmInstance).isShowReceiptEnabled()) {
                    continue;
                }

                if (appointmentReminder.getReminderDays() != today) {
                    continue;
                }

                // Same 21:00 and one-hour window as the extension route.
                if (now > expiryTime  && (now - appEndTime) > 60*60) {
                    continue;
                }

                sms = appointmentReminder.buildMessage(context, patientName, patientGender, clinicName);

            } else if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryAppointmentConfirmation.name())) {

                CalendarEvent calendarEvent = RealmController.getInstance().getEventScheduledSms(realmInstance, appointmentReminder.getId());
                if (calendarEvent == null) {
                    continue;
                }
                sms = AppointmentReminder.buildAppointmentSms(context, appointmentReminder.getTemplate().getText(), calendarEvent.getEventDate(), calendarEvent.getMinutesFromMidnight(), patientName, patientGender);
            }

            // Credits are fetched again for every immediate message, so each send sees the current
            // balance.
            JsonObject availableCredits = null;
            try {
                availableCredits = LanbeMexApiManager.getInstance().getAvailableSMSCredits(key_source, clinicGSTIN, referenceFieldGSTIN);
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }

            // With no credit response the method returns, so no later messages or batch upload are
            // attempted in this run.
            if (availableCredits == null) {
                return;
            }

            int latestExpiry = 0;
            int totalAvailable = 0;
            // Each entry holds string fields VALIDITY and AVAILABLE_CREDITS, both parsed as ints.
            // Example: 100 credits with validity before today plus 50 credits valid today or later
            // give totalAvailable 50.
            for(Map.Entry<String,JsonElement> entry: availableCredits.entrySet()) {
                JsonObject creditsAsJson = entry.getValue().getAsJsonObject();
                int validity = Integer.parseInt(creditsAsJson.get("VALIDITY").getAsString());
                int credit = Integer.parseInt(creditsAsJson.get("AVAILABLE_CREDITS").getAsString());

                // latestExpiry tracks the greatest validity, including expired entries, and is not
                // read afterwards.
                if (validity > latestExpiry) {
                    latestExpiry = validity;
                }

                // VALIDITY is compared with the same date integer as today, so an entry expires
                // once today is past it.
                if (validity < today) {
                    // Validity has expired
                    continue;
                }

                totalAvailable += credit;
            }

            // Zero usable credits ends the method, like a missing response.
            if (totalAvailable == 0) {
                return;
            }

            JsonObject responseJson = null;
            // A null response leaves the reminder unmarked, and the loop moves on to the next
            // reminder.
            responseJson = LanbeMexApiManager.getInstance().sendImmediateSMSWithCredits(key_source, clinicGSTIN, referenceFieldGSTIN, mobileNumber, sms);
            if (responseJson == null) {
                continue; // Will try again in next cycle.
            }

            try {
                // Marking happens only after a non-null send response.
                RealmController.getInstance().markSmsSent(realmInstance, appointmentReminder);
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }

        }


        // Send due reminders...

        Calendar dayAfter = Calendar.getInstance();
        // The due window for the API route spans today+2 to today+30, passed to getSmsDue in that
        // order. This differs from the extension route's single day.
        dayAfter.add(Calendar.DAY_OF_MONTH, 30);
        int dateMinusOne = AppUtils.dateToInt(dayAfter.getTime());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 2);
        int tomorrowInt = AppUtils.dateToInt(tomorrow.getTime());


        RealmResults<AppointmentReminder> smsRemindersForDate =
                RealmController.getInstance().getSmsDue(realmInstance, tomorrowInt, dateMinusOne);
        AppUtils.log("startSMSUploadNow: smsRemindersForDate: " + smsRemindersForDate.size());
        // These identifiers are fetched once for the batch instead of per reminder.
        String key_source = AppUtils.keySource;
        String clinicGSTIN = RealmController.getInstance().getDoctorMobileNumber(realmInstance);
        String referenceFieldGSTIN = RealmController.getInstance().getDoctorServerId(realmInstance);

        String clinicName = RealmController.getInstance().getConfig(realmInstance).getClinicName();

        // An empty due list returns before the batch upload and before the cleanup deletion.
        if (smsRemindersForDate.size() == 0) {
            // No reminders for today;
            return;
        }

        // Batch payload: month key, then reminder id, then an object with TO, DATE, MSG, ISUNICODE
        // and CHARCOUNT.
        JsonObject createNewJson = new JsonObject();

        for (AppointmentReminder appointmentReminder: smsRemindersForDate) {

            // Any exception while building one entry, such as a missing follow-up, clinic or
            // event, is printed, and only that reminder is skipped.
            try {
                int reminderDay;
                // Follow-up reminders use the follow-up date, and other reminders their own stored
                // day. This value becomes DATE and picks the month group.
                if (appointmentReminder.getFollowUp() != null) {
                    // For FollowUps
                    reminderDay = appointmentReminder.getFollowUp().getFollowUpDate();
                } else {
                    // Other reminders
                    reminderDay = appointmentReminder.getReminderDays();
                }

                String sms = "";

                if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryVisitReminder.name())) {

                    if (!RealmController.getInstance().getConfig(realmInstance).isShowPrescriptionEnabled()) {
                        continue;
                    }

                    String patientName = RealmController.getInstance().getClinicById(appointmentReminder.getFollowUp().getClinicId(), realmInstance).getDisplayName();
                    String patientGender = "";
                    if (RealmController.getInstance().getConfig(realmInstance).isPrintPreviewEnabled()) {
                        patientGender = RealmController.getInstance().getClinicById(appointmentReminder.getFollowUp().getClinicId(), realmInstance).getPhoneNumber();
                    }
                    sms = appointmentReminder.buildMessage(context, patientName, patientGender, clinicName);
                } else if (appointmentReminder.getTemplate().getHeader().equalsIgnoreCase(ReminderTemplates.NotificationCategory.categoryAppointmentReminder.name())) {
                    // The event is not null-checked here, so a missing event throws and the
                    // surrounding catch skips this reminder.
                    CalendarEvent eventReminderSms = RealmController.getInstance().getEventReminderSms(realmInstance, appointmentReminder.getId());
                    String patientGender = "";
                    if (RealmController.getInstance().getConfig(realmInstance).isPrintPreviewEnabled()) {
                        patientGender = eventReminderSms.getClinic().getPhoneNumber();
                    }
                    String patientName = eventReminderSms.getClinic().getDisplayName();
                    sms = AppointmentReminder.buildAppointmentSms(context, appointmentReminder.getTemplate().getText(), appointmentReminder.getReminderDays(),  appointmentReminder.getOffsetMinutes(), patientName, patientGender);
                } else {
                    continue;
                }

                // Reminders are grouped by the year-month string of their day, so every reminder
                // in one month shares a JSON object.
                String dateNear = AppUtils.formatYearMonth(AppUtils.intToDate(reminderDay));

                // The character count is taken before any hex encoding, so CHARCOUNT is the length
                // of the readable text.
                int charCount = sms.length();
                boolean isUnicode = !AppUtils.isAsciiEncodable(sms);

                // Non-ASCII messages are sent encoded and flagged as unicode
                if (isUnicode) {
                    // MSG then carries the UTF-16 hex form rather than the text itself.
                    sms = AppUtils.toHexUtf16(sms);
                }

                // getAsJsonObject returns the stored group, so the new entry is already inside it.
                // Removing and adding re-inserts the same group under the same key.
                if (createNewJson.has(dateNear)) {
                    JsonObject reminders = createNewJson.getAsJsonObject(dateNear);

                    JsonObject reminderJson = new JsonObject();
                    reminderJson.addProperty("TO", appointmentReminder.getPatient().getMobileNumber());
                    reminderJson.addProperty("DATE", reminderDay);
                    reminderJson.addProperty("MSG", sms);
                    reminderJson.addProperty("ISUNICODE", isUnicode);
                    reminderJson.addProperty("CHARCOUNT", charCount);
                    reminders.add(String.valueOf(appointmentReminder.getId()), reminderJson);
                    createNewJson.remove(dateNear);
                    createNewJson.add(dateNear, reminders);
                } else {

                    JsonObject reminders = new JsonObject();

                    JsonObject reminderJson = new JsonObject();
                    reminderJson.addProperty("TO", appointmentReminder.getPatient().getMobileNumber());
                    reminderJson.addProperty("DATE", reminderDay);
                    reminderJson.addProperty("MSG", sms);
                    reminderJson.addProperty("ISUNICODE", isUnicode);
                    reminderJson.addProperty("CHARCOUNT", charCount);
                    reminders.add(String.valueOf(appointmentReminder.getId()), reminderJson);
                    createNewJson.add(dateNear, reminders);
                }

            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

        }

        // If every reminder was skipped, nothing is uploaded and the cleanup below does not run.
        if (createNewJson.size() == 0) {
            // No follow up reminders for today;
            return;
        }

        // The response maps reminder id to a value. A value of "0" leaves that reminder pending
        // for retry. Any other value is stored through markSmsScheduledOnServer and counted as
        // scheduled.
        JsonObject responseJson = LanbeMexApiManager.getInstance().setSMSReminders(key_source, clinicGSTIN, referenceFieldGSTIN, createNewJson);

        if (responseJson != null) {
            int totalCount = 0;
            // totalCount counts only the reminders the server accepted with a non-"0" value.
            for(Map.Entry<String,JsonElement> entry: responseJson.entrySet()) {
                try {
                    if (!entry.getValue().getAsString().equalsIgnoreCase("0")) {
                        RealmController.getInstance().markSmsScheduledOnServer(realmInstance, Long.parseLong(entry.getKey()), entry.getValue().getAsString());
                        totalCount+=1;
                    }

                } catch (LanbeMexException e) {
                    e.printStackTrace();
                }
            }

            // The notification appears only when at least one reminder was scheduled.
            if (totalCount > 0) {
                String text = totalCount + " SMS Scheduled.";
                showSmsScheduledNotification(context, text);
            }
        }

        // Delete from here
        RealmResults<AppointmentReminder> smsReminders = RealmController.getInstance().getFollowUpsForPreviousDay(realmInstance);
        // The previous-day follow-ups are deleted in one write transaction. This runs whether or
        // not the upload returned a response.
        realmInstance.beginTransaction();
        smsReminders.deleteAllFromRealm();
        realmInstance.commitTransaction();
    }

    /**
     * Posts a notification with the scheduled count. Tapping it opens the SMS reminder settings
     * screen, and its two actions open that screen or the follow-up screen.
     */
    public static void showSmsScheduledNotification(Context context, String text) {

        Intent i1 = new Intent(context, PatientFollowUpActivity.class);
        i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes are random multiples of 37 from 0 to 5513. FLAG_CANCEL_CURRENT replaces
        // any earlier PendingIntent that has the same code and intent.
        PendingIntent followUpPendingInent = PendingIntent.getActivity(context, (new Random().nextInt(150) * 37), i1, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent i2 = new Intent(context, SMSReminderSettingsActivity.class);
        i2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent doctorsDayPendingIntent = PendingIntent.getActivity(context, (new Random().nextInt(150) * 37), i2, PendingIntent.FLAG_CANCEL_CURRENT);

        // Notification.Builder is used directly, and the channel id is added separately on Android
        // O and later.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle(context.getResources().getString(R.string.title_lanbemex_for_android))
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(doctorsDayPendingIntent)
                .addAction(android.R.drawable.ic_menu_compass, context.getString(R.string.text_summary), doctorsDayPendingIntent)
                .addAction(android.R.drawable.ic_menu_directions, context.getString(R.string.text_follow_up), followUpPendingInent);

        Notification notification;
        NotificationChannel NOTIFICATION_CHANNEL_ID = null;

        builder.setPriority(Notification.PRIORITY_HIGH);
        // The second call overrides the first, so the priority ends up PRIORITY_MAX, which applies
        // only before Android O. From O on, the channel's importance governs.
        builder.setPriority(Notification.PRIORITY_MAX);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AppUtils.NotificationChannelType channelProperty =  AppUtils.NotificationChannelType.SMS_SCHEDULED;

            // The channel is created with IMPORTANCE_LOW and the channel fields of the
            // SMS_SCHEDULED enum constant.
            NOTIFICATION_CHANNEL_ID = AppUtils.createNotificationChannel(context,
                    channelProperty.channelId,
                    channelProperty.channelName,
                    channelProperty.channelDescription,
                    NotificationManager.IMPORTANCE_LOW);
            // The builder gets a channel id only when channel creation returned a channel.
            if (NOTIFICATION_CHANNEL_ID != null) {
                builder.setChannelId(channelProperty.channelId);// Channel ID
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The notification id is the enum ordinal, so each new scheduled-count notification
        // replaces the previous one instead of stacking.
        notificationManager.notify(AppUtils.NotificationChannelType.SMS_SCHEDULED.ordinal(), notification);
    }

    /**
     * Same construction as the scheduled notification, with one content intent that opens the
     * splash screen, the DEFAULT channel, and DEFAULT's ordinal as the id.
     */
    public static void showAppUpdatedNotification(Context context, String text) {

        Intent i1 = new Intent(context, SplashActivity.class);
        i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent followUpPendingInent = PendingIntent.getActivity(context, (new Random().nextInt(150) * 37), i1, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle(context.getResources().getString(R.string.title_lanbemex_for_android))
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(followUpPendingInent);

        Notification notification;
        NotificationChannel NOTIFICATION_CHANNEL_ID = null;

        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setPriority(Notification.PRIORITY_MAX);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AppUtils.NotificationChannelType channelProperty =  AppUtils.NotificationChannelType.DEFAULT;

            NOTIFICATION_CHANNEL_ID = AppUtils.createNotificationChannel(context,
                    channelProperty.channelId,
                    channelProperty.channelName,
                    channelProperty.channelDescription,
                    NotificationManager.IMPORTANCE_LOW);
            if (NOTIFICATION_CHANNEL_ID != null) {
                builder.setChannelId(channelProperty.channelId);// Channel ID
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(AppUtils.NotificationChannelType.DEFAULT.ordinal(), notification);
    }

    /**
     * Runs the sync on AsyncTask's shared background executor so callers on the main thread do not
     * block, and the Result is discarded.
     */
    public static void runInBackground(Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SMSReminderJobService.runJob(context);

            }
        });
    }

    /**
     * static synchronized locks on the class, so worker runs and runInBackground calls in one
     * process never sync at the same time.
     */
    public synchronized static Result performSync(Context context) {
        AppUtils.loadPreferences(context);
        // Success is returned even when skipped, so WorkManager does not retry. The next run comes
        // on the next period.
        if (!AppUtils.loggedIn) {
            return Result.success();
        }
        if (!AppUtils.isDoctor()) {
            return Result.success();
        }

        // The Realm instance belongs to this thread for the whole sync and is passed into both
        // routes.
        Realm realmInstance = Realm.getDefaultInstance();
        try {
            ClinicSettings configWithRealm = RealmController.getInstance().getConfig(realmInstance);
            // The extension route is used only when the extension package is installed and the
            // auto-print setting is on. Otherwise the API route runs.
            if (AppUtils.isPackageInstalled(context, "in.lanbemex.android.extension") && configWithRealm.isAutoPrintEnabled()){
                sendRemindersViaExtension(context, realmInstance);
            } else {
                // The API route is skipped while the app reports a sync in progress, and it is
                // retried on a later run.
                if (!AppUtils.syncInProgress) {
                    sendRemindersViaApi(context, realmInstance);
                }
            }
        } finally {
            /* Realm is been closed*/
            if (!realmInstance.isClosed()) {
                // Closing in finally releases the instance even when a route throws.
                realmInstance.close();
            }
        }

        // The result is success on every path that returns, so failed sends are not retried by
        // WorkManager. They are picked up on the next 12-hour period.
        return Result.success();
    }
}
