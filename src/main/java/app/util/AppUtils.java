/*
 * Holds app-wide mutable state in static fields, plus a broad set of static helpers used across
 * the app. loadPreferences copies persisted values from one private preferences file into those
 * fields. The role, login and key-derivation helpers read those fields afterwards, so
 * loadPreferences needs to run before they are consulted. Key bytes are built by chaining
 * numberToWords, interleaveStrings, sha256Hex and first64Bytes, and the notification helpers
 * create or reuse a channel through createNotificationChannel before posting. The other methods
 * are self-contained conversions for dates, ages, file sizes, text spans, SMS segment counts and
 * Base64, plus a Play Billing purchase restore that completes a Task asynchronously.
 */
package app.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import analytics.Analytics;

import app.clinic2.PrescriptionItemDialog;
import app.clinic2.ReminderTemplates;

import in.lanbemex.android.MainActivity;
import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.R;
import in.lanbemex.android.SplashActivity;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.BillingManager;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentHistoryJobService;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentRestoreJobService;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.service.MedicineSyncService;
import in.lanbemex.android.service.PatientDocumentRestoreService;
import in.lanbemex.android.service.PatientDocumentThumbRestoreService;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Loaded once when the class is initialised, so the application context must already be
     * available the first time this class is touched; getColorForName indexes into it.
     */
    public static final int[] colorPalette = LanbeMexApplication.getAppContext().getResources().getIntArray(R.array.colors);
    /**
     * Filled by loadPreferences and read by buildSecretBytes, which expects two parts separated by
     * '@'; while it is empty, buildSecretBytes returns null.
     */
    public static String keySource = "";
    /**
     * Cached by getDeviceId after its first lookup and null until then.
     */
    public static String deviceId;
    /**
     * The default of 1 matches the fallback loadPreferences uses when nothing is stored.
     */
    public static long customerId = 1;
    /**
     * Checked by restorePremiumPurchases and startDocumentServices, which both decline to do their
     * work while it is false.
     */
    public static boolean loggedIn = false;
    public static long patientSearchCriteria = 0;
    public static boolean showWelcomePage = true;
    public static long lastServerSyncTime;
    public static String storedFingerprint = "", lastWhatsNewVersion = "";
    /**
     * callerIdUsedOn holds epoch milliseconds; 0 means it has not been loaded yet, which makes
     * isCallerIdUsedRecently read it from preferences.
     */
    public static long lastSyncUploadTime = 0, callerIdUsedOn;
    public static boolean lastSyncSucceeded = false;
    public static boolean googleDriveAuthorized = false, documentRestoreRequired = false,
            documentBackupSetupRequired = false;
    /**
     * Stored as the enum constant's name, which is what toString returns for BackupConnection.
     */
    public static String backupConnectionSetting = BackupConnection.WIFI_ONLY.toString();
    /**
     * Compared ignoring case against UserRole names by isDoctor and isReceptionist; the doctor
     * default applies until loadPreferences runs.
     */
    public static String loggedInAs = UserRole.DOCTOR.toString();
    public static int syncRetryCount = 0, syncAttemptCount = 0;
    public static boolean syncInProgress = false;
    public static long lastMedicineChunkTime = 0;
    public static int pendingCount = 0;

    /**
     * Reads the file in 1 KB chunks so large files are never held whole in memory, then returns
     * the 16-byte MD5 digest as Base64. Any failure, such as a missing or unreadable file, returns
     * null.
     */
    public static String hashFileMd5(File file) {
        MessageDigest md;
        try {

            md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {

                byte[] dataBytes = new byte[1024];

                int nread = 0;
                while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            }
            byte[] mdbytes = md.digest();
            // DEFAULT Base64 flags append a line break, which the trim removes; 16 digest bytes
            // become a 24-character string.
            mdbytes = Base64.encode(mdbytes, Base64.DEFAULT);
            return new String(mdbytes).trim();

        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder().append("getMD5HashFromFile: Error ").append(e.getMessage());
            return null;
        }
    }

    /**
     * Returns an existing channel whose id matches ignoring case, as it is, without applying the
     * given name, description or importance; otherwise it registers a new one with them. Below
     * Android O there are no channels and null is returned, so callers must check the SDK level or
     * null first.
     */
    public static NotificationChannel createNotificationChannel(Context context, String channelId, String channelName, String description, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();

            for (NotificationChannel tempChannel :
                    notificationChannels) {
                if (tempChannel.getId().equalsIgnoreCase(channelId))
                    return tempChannel;
            }

            NotificationChannel defaultChannel = new NotificationChannel(channelId, channelName, importance);
            defaultChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(defaultChannel);
            return defaultChannel;
        } else
            return null;
    }

    /**
     * Reads the flag written by setOutstandingPaymentMigrated; it stays false until true has been
     * stored there.
     */
    public static boolean isOutstandingPaymentMigrated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("outstandingPaymentMigration", false);
    }

    /**
     * Returns the patient quota (0-100 in steps of 5) whose SHA-256 hex matches the given hash.
     *
     * @return the matching quota, else 0
     */
    public static int quotaFromHash(String patientHash) {
        int i, matchingQuota;
        // Candidates are the decimal strings "0", "5", ... "100", 21 in all, each hashed with
        // sha256Hex and compared ignoring case. A hash of "0" and a hash that matches nothing both
        // return 0, so the result cannot tell them apart. Null or empty input returns 0 without
        // hashing anything.
        if (patientHash == null || patientHash.isEmpty()) return 0;

        for (i = 0, matchingQuota = 0; i <= 100; i += 5) {
            if ((sha256Hex(i + "")).equalsIgnoreCase(patientHash)) {
                matchingQuota = i;
                break;
            }
        }
        new StringBuilder().append("getPatientQuotaFromHashString: ").append(matchingQuota);
        return matchingQuota;
    }

    /**
     * Convert pixels to density independent pixels
     *
     * @param px Value in pixels
     * @return Value in dp units
     */
    public static int pxToDp(int px) {
        // Uses the system display density, and the cast truncates: at density 2.75, 100 px is
        // 36.36 and is returned as 36.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Computes a count only when durationUnit is DAYS and the form is one of the four tablet-like
     * types; every other combination returns an empty string. durationUnit and medicineType must
     * be non-null. A non-numeric medicineQuantity is returned unchanged, and a numeric one is kept
     * only when the dose schedule yields no positive total.
     */
    public static String calculateMedicineQuantity(String medicineQuantity, String medicineType, String durationUnit,
                                                   String morning, String afternoon, String evening, String night,
                                                   String duration) {
        float fMorning = 0, fAfternoon = 0, fEvening = 0, fNight = 0, fDuration = 0;
        int totalQuantity = 0;
        String quantity = "";

        if (durationUnit.equals(PrescriptionItemDialog.DurationUnit.DAYS.name())) {
            if (medicineType.equalsIgnoreCase("TABLET") || medicineType.equalsIgnoreCase("CAPSULE")
                    || medicineType.equalsIgnoreCase("DISPERSIBLE TABLET") || medicineType.equalsIgnoreCase("SOFTGELS")) {
                if (medicineQuantity != null && !medicineQuantity.trim().isEmpty())
                    try {
                        // The given quantity must be a plain integer; anything else, such as text
                        // with units, is handed back as it was passed in.
                        totalQuantity = Integer.parseInt(medicineQuantity);
                    } catch (Exception ex) {
                        return medicineQuantity;
                    }

                // Each dose slot accepts "1/2" and "1/4" as well as plain numbers; an unparsable
                // value is logged and counts as zero rather than failing the whole calculation.
                if (morning != null && !morning.trim().isEmpty())
                    try {
                        if (morning.trim().equals("1/2"))
                            morning = ".5";
                        else if (morning.trim().equals("1/4"))
                            morning = ".25";
                        fMorning = Float.parseFloat(morning.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                if (afternoon != null && !afternoon.trim().isEmpty())
                    try {
                        if (afternoon.trim().equals("1/2"))
                            afternoon = ".5";
                        else if (afternoon.trim().equals("1/4"))
                            afternoon = ".25";
                        fAfternoon = Float.parseFloat(afternoon.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                if (evening != null && !evening.trim().isEmpty())
                    try {
                        if (evening.trim().equals("1/2"))
                            evening = ".5";
                        else if (evening.trim().equals("1/4"))
                            evening = ".25";
                        fEvening = Float.parseFloat(evening.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                if (night != null && !night.trim().isEmpty())
                    try {
                        if (night.trim().equals("1/2"))
                            night = ".5";
                        else if (night.trim().equals("1/4"))
                            night = ".25";
                        fNight = Float.parseFloat(night.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                if (duration != null && !duration.trim().isEmpty())
                    try {
                        fDuration = Float.parseFloat(duration.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                // The total is rounded up to whole units: morning 1 and night "1/2" for 5 days
                // gives 1*5 + 0.5*5 = 7.5, returned as "8".
                if ((fMorning + fAfternoon + fEvening + fNight) * fDuration > 0)
                    totalQuantity = (int) Math.ceil((fMorning * fDuration) + (fAfternoon * fDuration) + (fEvening * fDuration) + (fNight * fDuration));
            }

            // A zero total leaves the result empty instead of returning "0".
            if (totalQuantity > 0)
                quantity = Integer.toString(totalQuantity);
        }
        return quantity;
    }

    /**
     * Thresholds compare the absolute size, while the printed value keeps its sign. Anything under
     * 1 MiB is shown in KB with one decimal, so 500 gives "0.5 KB" and 1536 gives "1.5 KB", while
     * 5,242,880 gives "5.0 MB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        float sizeKByte = 1024.0f;
        float sizeMByte = 1024.0f * 1024.0f;
        float sizeGByte = 1024.0f * 1024.0f * 1024.0f;
        float sizeTByte = 1024.0f * 1024.0f * 1024.0f * 1024.0f;
        long absSize = Math.abs(size);

        if (absSize < sizeMByte) {
            return decimalFormat.format(size / sizeKByte) + " KB";
        }
        if (absSize < sizeGByte) {
            return decimalFormat.format(size / sizeMByte) + " MB";
        }
        if (absSize < sizeTByte) {
            return decimalFormat.format(size / sizeGByte) + " GB";
        }
        return decimalFormat.format((double) size) + " Bytes";
    }

    /**
     * Derives 64 key bytes from the stored key source: the first 64 characters of the hex SHA-256
     * of its interleaved parts.
     *
     * @return the key bytes, or null if they could not be built
     */
    public static byte[] buildSecretBytes() {
        // Example with key source "ab@cde": it is upper-cased and split on '@' into "AB" and
        // "CDE". "AB" has length 2, so it is interleaved with "TWO2" to give "TAWBOA2B", and "CDE"
        // is interleaved with "THREE3" to give "TCHDRECEED3E". The first part's length, 8, mod 4
        // is 0 and picks '!', and the joined string is hashed to 64 hex characters whose ASCII
        // bytes are returned. A source without '@' fails on the second part and returns null.
        String hash, cPhone, dPhone, finalString;
        char[] specialChars = new char[]{'!', '#', '$', '&', '%', '*'};
        try {

            if (AppUtils.keySource != null && AppUtils.keySource.length() > 0) {
                String challenge = AppUtils.keySource.toUpperCase();
                String[] splitChallenge = challenge.split("@");
                cPhone = splitChallenge[0];
                dPhone = splitChallenge[1];
                String cPhoneWords = numberToWords(cPhone.length() % 100);
                String dPhoneWords = numberToWords(dPhone.length() % 100);
                cPhone = interleaveStrings(cPhone, cPhoneWords + cPhone.length());
                dPhone = interleaveStrings(dPhone, dPhoneWords + dPhone.length());
                finalString = cPhone + specialChars[cPhone.length() % 4] + dPhone;
                new StringBuilder().append("finalString: ").append(finalString);
                hash = sha256Hex(finalString);
                return first64Bytes(hash);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value saved by recordReferredBy, or null if none was recorded.
     */
    public static String getReferredBy(Context context) {
        SharedPreferences prefSharedPref = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        return prefSharedPref.getString("referredBy", null);
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, so the result is
     * always 64 characters. Only the two checked exceptions are caught, so a null argument throws
     * to the caller.
     */
    public static String sha256Hex(String b64String) {
        try {
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = shaDigest.digest(b64String.getBytes("UTF-8"));

            //convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                // Pads bytes below 0x10, so 0x0a becomes "0a" and every byte stays two characters
                // wide.
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * ASCII text fits 160 characters in a single part but 153 per part once split: 160 characters
     * give 1 segment, and 161 give 2 (161 - 153 leaves 8 for one more pass). Other text uses 70
     * for the first pass and 67 after it, so 70 characters give 1 and 140 give 3 (140 - 70 - 67
     * leaves 3). An empty message gives 0.
     */
    public static int countSmsSegments(String message) {
        int length, segments = 0;
        if (isAsciiEncodable(message)) {
            for (length = message.length(); length > 0; length -= (segments == 1 && message.length() <= 160 ? 160 : 153)) {
                segments += 1;
            }
            return segments;
        }
        // Non-ASCII text is sent as UCS-2 with smaller segments
        for (length = message.length(); length > 0; length -= (segments == 1 ? 70 : 67)) {
            segments += 1;
        }
        return segments;
    }

    /**
     * canEncode reports whether every character maps to US-ASCII; any accented letter or emoji
     * returns false, which switches countSmsSegments to the smaller limits.
     */
    public static boolean isAsciiEncodable(String value) {
        CharsetEncoder charsetEncoder = Charset.forName("US-ASCII").newEncoder();
        return charsetEncoder.canEncode(value);
    }

    /**
     * Builds a new request with an empty JSON body and a time-to-live of 0 on every call, so
     * callers can modify the returned object without affecting later ones.
     */
    public static RequestObject buildTimeSyncRequest() {
        RequestObject object = new RequestObject();
        object.setOpCode("doTimeSync");
        object.setTimeToLive(0);
        object.setVersionNumber("119");
        object.setReqJsonObject(new JsonObject());

        return object;
    }

    /**
     * Both dates are truncated to midnight so only calendar days count. When the given
     * day-of-month is larger than today's, a month is borrowed using the length of the given
     * date's month (February takes 28 or 29 from that date's year), and one extra month is then
     * subtracted. A negative month count borrows a year the same way. Example: given the 20th of
     * January and today the 10th of March of the same year, days = 10 + 31 - 20 = 21, months = 2 -
     * (0 + 1) = 1 and years = 0, giving "1 Month 21 Days ago".
     */
    public static String getElapsedTimeSince(Date dateObject) {
        int years, months, days, i = 0;
        String toReturn = "";
        Calendar todayDateCalendar = Calendar.getInstance(TimeZone.getDefault());
        todayDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayDateCalendar.set(Calendar.MINUTE, 0);
        todayDateCalendar.set(Calendar.SECOND, 0);
        todayDateCalendar.set(Calendar.MILLISECOND, 0);

        Calendar dateOfBirth = Calendar.getInstance(TimeZone.getDefault());
        dateOfBirth.setTime(dateObject);
        dateOfBirth.set(Calendar.HOUR_OF_DAY, 0);
        dateOfBirth.set(Calendar.MINUTE, 0);
        dateOfBirth.set(Calendar.SECOND, 0);
        dateOfBirth.set(Calendar.MILLISECOND, 0);

        int[] monthArr = {31, -1, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        if (dateOfBirth.get(Calendar.DAY_OF_MONTH) > todayDateCalendar.get(Calendar.DAY_OF_MONTH)) {
            i = monthArr[dateOfBirth.get(Calendar.MONTH)];
        }

        GregorianCalendar gCal = new GregorianCalendar();
        boolean isLeap = gCal.isLeapYear(dateOfBirth.get(Calendar.YEAR));

        if (i == -1) {
            if (isLeap) {
                i = 29;
            } else {
                i = 28;
            }
        }

        boolean monthsCalculated = false;
        // days difference
        if (i != 0) {
            days = (todayDateCalendar.get(Calendar.DAY_OF_MONTH) + i) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
            monthsCalculated = true;
        } else {
            days = todayDateCalendar.get(Calendar.DAY_OF_MONTH) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
        }

        // months difference
        boolean yearBorrowed = false;
        if ((dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0)) > todayDateCalendar.get(Calendar.MONTH)) {
            months = (todayDateCalendar.get(Calendar.MONTH) + 12) - (dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0));
            yearBorrowed = true;
        } else {
            months = (todayDateCalendar.get(Calendar.MONTH)) - (dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0));
        }

        // year difference
        years = (todayDateCalendar.get(Calendar.YEAR)) - (dateOfBirth.get(Calendar.YEAR) + (yearBorrowed ? 1 : 0));

        Log.i("Utilities", "getTimespanElapsedString(): years:" + years + " | months:" + months + " | days:" + days);

        // create the string
        if (years == 0 && months == 0 && days == 0) {
            toReturn = "Today";
        } else {
            // Parts are added only when positive, each followed by a space, so 2 years and 1 month
            // build "2 Years 1 Month " before "ago" is appended.
            if (years > 0) toReturn = "" + years + " Year" + (years > 1 ? "s " : " ");
            if (months > 0) toReturn += "" + months + " Month" + (months > 1 ? "s " : " ");
            if (days > 0) toReturn += "" + days + " Day" + (days > 1 ? "s " : " ");
            // If every part was zero or negative without all being zero, as for a future date,
            // nothing was added and an empty string is returned instead of "ago".
            toReturn = !toReturn.isEmpty() ? toReturn + "ago" : "";
        }
        return toReturn;
    }

    /**
     * Writes each UTF-16 char as four hex digits, so "A" becomes "0041", and a character outside
     * the basic plane becomes two groups from its surrogate pair. The result is upper-cased and is
     * also printed to standard output.
     */
    public static String toHexUtf16(String str) {
        StringBuilder output = new StringBuilder();

        for (char c : str.toCharArray()) {
            output.append(String.format("%04x", (int) c));
        }

        System.out.println("HEX " + output.toString().toUpperCase());
        return output.toString().trim().toUpperCase();
    }

    /**
     * Returns the four-digit year followed by the two-digit month; any exception, including one
     * from a null date, gives an empty string.
     */
    public static String formatYearMonth(Date date) {
        try {
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
            return dateParser.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only when a running process whose name equals the package name has foreground
     * importance. Processes named with their own suffix never match, and a null process list gives
     * false.
     */
    public static boolean isAppInForeground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = null;
        if (am != null) {
            l = am.getRunningAppProcesses();
        }
        if (l == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : l) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (info.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the timestamp from preferences the first time, while the cached value is still 0. If
     * the stored value cannot be read as a long, the current time is recorded instead, so that
     * call then reports true. The result is true when the last use is later than the same clock
     * time one day earlier.
     */
    public static boolean isCallerIdUsedRecently(Context context) {
        if (callerIdUsedOn == 0) {
            SharedPreferences prefSharedPref = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            if (prefSharedPref.contains("callerIdUsedOn"))
                try {
                    callerIdUsedOn = prefSharedPref.getLong("callerIdUsedOn", 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    recordCallerIdUsedOn(context);
                }
        }
        if (callerIdUsedOn == 0) return false;

        Calendar calendar = Calendar.getInstance();
        /*Set the date to previous day*/
        calendar.add(Calendar.DATE, -1);

        return callerIdUsedOn > calendar.getTimeInMillis();
    }

    /**
     * Entries without a name are skipped before comparing, and the match is exact and
     * case-sensitive.
     */
    public static boolean hasSystemFeature(Context context, String feature) {

        FeatureInfo[] featureList = context.getPackageManager().getSystemAvailableFeatures();

        for (FeatureInfo fi : featureList) {
            if (fi.name != null)
                if (fi.name.equals(feature))
                    return true;
        }
        return false;
    }

    public static boolean isDoctor() {
        return UserRole.DOCTOR.name().equalsIgnoreCase(AppUtils.loggedInAs);
    }

    public static boolean isReceptionist() {
        return UserRole.RECEPTIONIST.name().equalsIgnoreCase(AppUtils.loggedInAs);
    }

    /**
     * True for a release (non-debuggable) build of the app.
     */
    public static boolean isProductionLevel() {
        return (LanbeMexApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static void log(String message) {
        Log.d("Utilities", message);
    }

    /**
     * Matches by fully qualified class name against the component names ActivityManager reports
     * for running services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up package info with no flags; only NameNotFoundException maps to false, so any
     * package the lookup can see gives true.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // method to test if an email id is valid
    public static boolean isValidEmail(CharSequence target) {
        // Null returns false before the platform email pattern is applied to the whole sequence.
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Copies persisted values into the static fields, using fallbacks equal to the fields' initial
     * values, so code that reads the fields before this runs sees those defaults. The short keys
     * must match whatever writes them elsewhere. callerIdUsedOn and deviceId are not loaded here;
     * isCallerIdUsedRecently and getDeviceId load them lazily.
     */
    public static void loadPreferences(Context context) {
        SharedPreferences prefSharedPref = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        loggedIn = prefSharedPref.getBoolean("L", false);
        showWelcomePage = prefSharedPref.getBoolean("welcomePage", true);
        keySource = prefSharedPref.getString("U", "");
        customerId = prefSharedPref.getLong("CID", 1);
        lastServerSyncTime = prefSharedPref.getLong("LSST", 0);
        storedFingerprint = prefSharedPref.getString("SFH", "");
        lastSyncSucceeded = prefSharedPref.getBoolean("LSS", false);
        lastSyncUploadTime = prefSharedPref.getLong("LSUT", 0);

        patientSearchCriteria = prefSharedPref.getLong("pSearchCriteria", 0);
        googleDriveAuthorized = prefSharedPref.getBoolean("googleDriveAuthorized", false);
        documentRestoreRequired = prefSharedPref.getBoolean("documentRestoreRequired", false);
        documentBackupSetupRequired = prefSharedPref.getBoolean("documentBackupSetupRequired", false);
        backupConnectionSetting = prefSharedPref.getString("documentBackupConnectionSetting", BackupConnection.WIFI_ONLY.toString());

        lastMedicineChunkTime = prefSharedPref.getLong("lastDownloadedMedicineChunkTimestamp", 0);

        loggedInAs = prefSharedPref.getString("LIAS", UserRole.DOCTOR.name());
        lastWhatsNewVersion = prefSharedPref.getString("lastVersionWhenWhatsNewShown", "");
    }

    public static Uri buildUpiPaymentUri(int amount, String user) {
        return new Uri.Builder()
                .scheme("upi")
                .authority("pay")
                .appendQueryParameter("pa", "clinicpay@exampleupi")
                .appendQueryParameter("pn", "Acme Health Co.")
                .appendQueryParameter("mc", "4900")
                .appendQueryParameter("tr", String.valueOf(System.currentTimeMillis()))
                .appendQueryParameter("tn", "LanbeMex Zip - SMS recharge by " + user.replaceAll(Pattern.quote("+"), ""))
                .appendQueryParameter("am", Integer.toString(amount))
                .appendQueryParameter("cu", "INR")
                .build();
    }

    /**
     * Make portion of the searched text bold if search phrases are found in strings.
     */

    public static SpannableStringBuilder boldMatchingText(String originalStr, String... findText) {
        // Matching ignores case because both sides are lower-cased with the US locale, and only
        // the first occurrence of each phrase is bolded. Blank phrases are skipped, and phrases
        // that do not occur add no span. Example: in "Blue Sky" the phrase "SK" is found at index
        // 5, so characters 5 and 6 are bolded.
        SpannableStringBuilder sb = new SpannableStringBuilder(originalStr);
        String strSpanned = originalStr;

        for (String strText : findText) {
            int strLength;

            if (strText.length() > 0 && !strText.trim().equals("")) {
                strSpanned = originalStr.toLowerCase(Locale.US);
                strText = strText.toLowerCase(Locale.US);

                int strStart = strSpanned.indexOf(strText);
                strLength = strText.length();

                strLength = strStart + strLength;
                if (strStart >= 0 && strLength >= 0) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD),
                            strStart,
                            strLength,
                            0);
                }
            }
        }
        return sb;
    }

    /**
     * Uses the same borrow arithmetic as getElapsedTimeSince, then drops the days and turns months
     * into a fraction of a year: 2 years 6 months gives 2.5, and 3 months gives 0.25.
     */
    public static float calculateAgeInYears(Date dob) {
        int years, months, days, i = 0;
        Calendar todayDateCalendar = Calendar.getInstance(TimeZone.getDefault());
        todayDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayDateCalendar.set(Calendar.MINUTE, 0);
        todayDateCalendar.set(Calendar.SECOND, 0);
        todayDateCalendar.set(Calendar.MILLISECOND, 0);

        Calendar dateOfBirth = Calendar.getInstance(TimeZone.getDefault());
        dateOfBirth.setTime(dob);
        dateOfBirth.set(Calendar.HOUR_OF_DAY, 0);
        dateOfBirth.set(Calendar.MINUTE, 0);
        dateOfBirth.set(Calendar.SECOND, 0);
        dateOfBirth.set(Calendar.MILLISECOND, 0);

        int[] monthArr = {31, -1, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        if (dateOfBirth.get(Calendar.DAY_OF_MONTH) > todayDateCalendar.get(Calendar.DAY_OF_MONTH)) {
            i = monthArr[dateOfBirth.get(Calendar.MONTH)];
        }

        GregorianCalendar gCal = new GregorianCalendar();
        boolean isLeap = gCal.isLeapYear(dateOfBirth.get(Calendar.YEAR));

        if (i == -1) {
            if (isLeap) {
                i = 29;
            } else {
                i = 28;
            }
        }

        boolean monthsCalculated = false;
        // days difference
        if (i != 0) {
            days = (todayDateCalendar.get(Calendar.DAY_OF_MONTH) + i) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
            monthsCalculated = true;
        } else {
            days = todayDateCalendar.get(Calendar.DAY_OF_MONTH) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
        }

        // months difference
        boolean yearBorrowed = false;
        if ((dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0)) > todayDateCalendar.get(Calendar.MONTH)) {
            months = (todayDateCalendar.get(Calendar.MONTH) + 12) - (dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0));
            yearBorrowed = true;
        } else {
            months = (todayDateCalendar.get(Calendar.MONTH)) - (dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0));
        }

        // year difference
        years = (todayDateCalendar.get(Calendar.YEAR)) - (dateOfBirth.get(Calendar.YEAR) + (yearBorrowed ? 1 : 0));

        Log.i("Utilities", "calculateAge(): years:" + years + " | months:" + months + " | days:" + days);

        if (years >= 1) {
            return (float) years + ((float) months / 12);
        } else {
            return (float) months / 12;
        }
    }

    /**
     * highlight portion of the searched text if search phrases are found in strings
     * to highlight
     *
     * @see boldMatchingText()
     */

    public static SpannableStringBuilder highlightMatchingText(int color, String originalStr, String... findText) {
        // Matching works as in boldMatchingText: only the first occurrence is marked, case is
        // ignored and blank phrases are skipped. The only difference is the background colour
        // span.
        SpannableStringBuilder sb = new SpannableStringBuilder(originalStr);
        String strSpanned = originalStr;

        for (String strText : findText) {
            if (strText.length() > 0 && !strText.trim().equals("")) {
                strSpanned = originalStr.toLowerCase(Locale.US);
                strText = strText.toLowerCase(Locale.US);

                int strStart = strSpanned.indexOf(strText);
                int strLength = strText.length();

                strLength = strStart + strLength;
                if (strStart >= 0 && strLength >= 0) {
                    sb.setSpan(new BackgroundColorSpan(color),
                            strStart,
                            strLength,
                            0);
                }
            }
        }
        return sb;
    }

    /**
     * Splits on runs of whitespace and upper-cases only the first character of each word, leaving
     * the rest as written. Every word is followed by a space, so "blue  sKY" becomes "Blue SKY ".
     * Leading whitespace yields an empty first token, which is skipped.
     */
    public static String capitalizeWords(String originalStr) {
        String[] words = originalStr.split("\\s+");
        StringBuilder capitalizeWord = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            String first = w.substring(0, 1);
            String afterFirst = w.substring(1);
            capitalizeWord.append(first.toUpperCase() + afterFirst + " ");
        }
        return capitalizeWord.toString();
    }

    /**
     * Covers 0 to 99 in upper-case words and returns "HUNDRED" for anything 100 or above. 0 gives
     * an empty string, 42 gives "FOURTY TWO", and exact tens keep a trailing space, so 20 gives
     * "TWENTY ". Negative input fails on the array index. The key builders depend on these words,
     * so changing any of them changes every derived key.
     */
    public static String numberToWords(int number) {
        String[] numbers = new String[]{"", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE",
                "TEN", "ELEVEN", "TWELVE", "THIRTEEN", "FOURTEEN", "FIFTEEN", "SIXTEEN", "SEVENTEEN",
                "EIGHTEEN", "NINETEEN",};

        String[] tens = new String[]{"", "", "TWENTY", "THIRTY", "FOURTY", "FIFTY", "SIXTY", "SEVENTY",
                "EIGHTY", "NINETY"};

        StringBuilder numberWord = new StringBuilder();
        if (number >= 100) {
            numberWord.append("HUNDRED");
        } else if (number > 19) {
            numberWord.append(tens[number / 10] + " " + numbers[number % 10]);
        } else {
            numberWord.append(numbers[number]);
        }
        return numberWord.toString();
    }

    /**
     * Pairs each character of the longer string with the next character of the shorter one,
     * wrapping around the shorter, so ("ABC", "12") gives "A1B2C1". When the lengths are equal,
     * str2 leads. If only the shorter string is empty, indexing it fails and null is returned; two
     * empty strings give "".
     */
    public static String interleaveStrings(String str1, String str2) {
        char[] longerStr;
        char[] shorterStr;
        int shorterStrCount = 0;
        try {
            if (str1.length() > str2.length()) {
                longerStr = str1.toCharArray();
                shorterStr = str2.toCharArray();
            } else {
                longerStr = str2.toCharArray();
                shorterStr = str1.toCharArray();
            }

            StringBuilder interleavedString = new StringBuilder();

            for (int i = 0; i < longerStr.length; i++) {
                if (shorterStrCount >= shorterStr.length) {
                    shorterStrCount = 0;
                }
                interleavedString.append(longerStr[i] + "" + shorterStr[shorterStrCount]);
                shorterStrCount++;
            }
            return interleavedString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Opens an SMS app through MainActivity.instance, which must be set; when no app can handle
     * the intent, a toast is shown instead.
     */
    public static void sendSms(String text, String number) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        smsIntent.putExtra("sms_body", text);
        try {
            MainActivity.instance.startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.instance,
                    R.string.error_no_sms_app_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always goes through a chooser, and the message/rfc822 type narrows it to email-capable apps;
     * the context must be able to start activities.
     */
    public static void sendEmail(Context context, String to, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    /**
     * Restore premium subscription purchases for an Android device recorded in the Google Play store for the
     * logged in user's account.
     */

    public static synchronized Task<List<Purchase>> restorePremiumPurchases(Context context, final boolean restore_data) {
        // Fails the task immediately unless the role is doctor and loggedIn is true. Otherwise the
        // task completes only from the billing query callback, after every returned purchase has
        // been applied.
        final TaskCompletionSource<List<Purchase>> taskCompletionSource = new TaskCompletionSource<>();

        if (!isDoctor() || AppUtils.loggedIn == false) {
            LanbeMexException exp = new LanbeMexException("User Not Logged In");
            taskCompletionSource.setException(exp);
            return taskCompletionSource.getTask();
        }

        final BillingManager billingManager = new BillingManager();
        billingManager.initialize(context, new BillingManager.BillingCallback() {

            @Override
            public void onSetupFinished(BillingResult billingResult) {

                // Clears earlier entitlements first, so only purchases returned by this query can
                // switch premium, add-on or feature packs back on.
                SubscriptionManager.getInstance().resetPurchases();
                try {
                    billingManager.queryPurchases(list -> {
                                Analytics analytics;
                                String strUserMessage = "NOT PREMIUM";
                                analytics = Analytics.getInstance(context);
                                for (Purchase purchase : list) {
                                    String strSKU;
                                    // Only the first product id of each purchase is checked. Only
                                    // purchases that are both acknowledged and in the PURCHASED
                                    // state grant anything, though pending or unacknowledged ones
                                    // are still passed on in the result list.
                                    if (purchase.getProducts().isEmpty()) continue;
                                    strSKU = purchase.getProducts().get(0);

                                    if (purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        new StringBuilder().append("onPurchaseHistoryFinished: ").append(purchase.getOrderId());

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.PREMIUM_SKU)) {
                                            SubscriptionManager.getInstance().activatePremium();
                                            analytics.logInAppPurchase(strSKU);
                                        }

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.PREMIUM_OFFER_SKU) || strSKU.equalsIgnoreCase(ReminderTemplates.PREMIUM_PROMO_SKU)) {
                                            SubscriptionManager.getInstance().activatePremium();
                                            analytics.logInAppPurchase(strSKU);
                                        }

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.PREMIUM_RENEWAL_SKU))
                                            SubscriptionManager.getInstance().activatePremium();

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.PREMIUM_UPGRADE_SKU))
                                            SubscriptionManager.getInstance().activatePremium();

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.ADD_ON_PACK_SKU))
                                            SubscriptionManager.getInstance().activateAddOnPack();

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.ADD_ON_PACK_OFFER_SKU))
                                            SubscriptionManager.getInstance().activateAddOnPack();

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.FEATURE_PACK_SKU))
                                            SubscriptionManager.getInstance().activateFeaturePack();

                                        if (strSKU.equalsIgnoreCase(ReminderTemplates.FEATURE_PACK_OFFER_SKU))
                                            SubscriptionManager.getInstance().activateFeaturePack();
                                    }
                                }

                                if (SubscriptionManager.getInstance().isPremium()) {
                                    strUserMessage = "PREMIUM";
                                }

                                new StringBuilder().append("User is ").append(strUserMessage);

                                // With restore_data, the whole list goes to the history job, and
                                // the restore job is queued only when no purchase made the user
                                // premium.
                                if (restore_data) {
                                    InAppPaymentHistoryJobService.enqueue(context, list);
                                    if (!SubscriptionManager.getInstance().isPremium())
                                        InAppPaymentRestoreJobService.enqueue(context);
                                }

                                taskCompletionSource.setResult(list);

                            }

                    );
                } catch (LanbeMexException ex) {
                    ex.printStackTrace();
                }
            }

            // Only setup completion drives the restore; these two callbacks do nothing.
            @Override
            public void onServiceDisconnected() {

            }

            @Override
            public void onPurchasesResult(BillingResult billingResult, List<Purchase> list) {

            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * Parses with the default locale; an unparsable string gives null, so callers must check the
     * result.
     */
    public static Date parseDate(String stringDate, String strFormat) {
        try {
            SimpleDateFormat dateParser = new SimpleDateFormat(strFormat);
            return dateParser.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the "invitedBy" query parameter and saves it synchronously. If the link has none, null
     * is stored, which removes any earlier value from preferences.
     */
    public static String recordReferredBy(Context context, Uri referralLink) {
        String referredBy = referralLink.getQueryParameter("invitedBy");
        new StringBuilder().append("recordReferredBy: ").append(referredBy);
        SharedPreferences prefSharedPref = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefSharedPref.edit();
        editor.putString("referredBy", referredBy);
        editor.commit();
        return referredBy;
    }

    /**
     * Formats in English regardless of device locale; a bad pattern or null date gives null, where
     * formatYearMonth gives an empty string.
     */
    public static String formatDate(final Date date, String outputFormat) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(outputFormat, Locale.ENGLISH);
            return formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>Round half up using the <code>BigDecimal</code> class.</p>
     *
     * @param scale number of digits after the decimal point to return
     * @param value The decimal value to round
     * @return the rounded value
     */
    public static double roundHalfUp(int scale, double value) {
        // valueOf goes through the double's shortest decimal string, so 2.675 rounds to 2.68 at
        // scale 2 instead of being pulled down by its binary form.
        BigDecimal num = BigDecimal.valueOf(value);
        return num.setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Dials a given PhoneNumber.
     *
     * @param phoneNumber the destination phone number to call.
     */
    public static void dialNumber(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call;
        // MainActivity.instance must be set.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
        MainActivity.instance.startActivity(phoneIntent);
    }

    /**
     * Stores the current time in shared preferences as the last Caller ID use.
     */

    public static long recordCallerIdUsedOn(Context context) {
        // Updates the cached field as well as preferences, so isCallerIdUsedRecently sees the new
        // time without reloading.
        SharedPreferences prefSharedPref = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        callerIdUsedOn = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefSharedPref.edit();
        editor.putLong("callerIdUsedOn", callerIdUsedOn);
        editor.commit();
        return callerIdUsedOn;
    }

    /**
     * Written synchronously with commit, so isOutstandingPaymentMigrated sees the value as soon as
     * this returns.
     */
    public static void setOutstandingPaymentMigrated(Context context, boolean value) {
        SharedPreferences prefSharedPref = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefSharedPref.edit();
        editor.putBoolean("outstandingPaymentMigration", value);
        editor.commit();
    }

    /**
     * XORs each char with the key char at the same position, repeating the key, so applying it
     * twice with the same key gives the original back. For example, 'A' (0x41) with 'B' (0x42)
     * gives char 0x03. An empty key makes the modulo divide by zero, and null is returned.
     */
    public static String xorStrings(String message, String key) {
        try {
            StringBuilder decoded = new StringBuilder();

            for (int i = 0; i < message.length(); i++) {
                decoded.append((char) (message.charAt(i) ^ key.charAt(i % key.length())));
            }

            return decoded.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Both ends are inclusive: for 1 and 6, Math.random() * 6 + 1 lies in [1, 7) and truncates to
     * 1 through 6.
     */
    public static int randomInRange(int min, int max) {
        return (int) ((Math.random() * (max + 1 - min)) + min);
    }

    /**
     * On Android O and later, the channel is created or reused at default importance before the
     * notification is built. Tapping opens the splash screen with its parent stack, except for
     * APP_UPDATE_AVAILABLE, which opens the store listing and adds a store icon. A random id keeps
     * each notification separate instead of replacing the previous one.
     */
    public static void showCustomNotification(Context context, String title, String message, AppUtils.NotificationChannelType notificationChannelType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel =
                    AppUtils.createNotificationChannel(context,
                            notificationChannelType.channelId, notificationChannelType.channelName,
                            notificationChannelType.channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
            if (defaultChannel != null)
                new StringBuilder().append("showCustomNotification: defaultChannel created Id: ")
                        .append(defaultChannel.getId());
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, notificationChannelType.channelId);
        mBuilder.setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        PendingIntent resultPendingIntent;
        Intent intent = new Intent(context, SplashActivity.class);

        if(notificationChannelType == NotificationChannelType.APP_UPDATE_AVAILABLE) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.lanbemex.android"));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_store));
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification onGoing = mBuilder.build();
        onGoing.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotifyMgr.notify(new Random().nextInt(), onGoing);
    }

    /**
     * Copies the first 64 bytes of the default-charset encoding; a 64-character hex hash from
     * sha256Hex maps to exactly 64 ASCII bytes. Null input returns null.
     */
    public static byte[] first64Bytes(String strText) {
        byte[] temp;
        try {
            temp = Arrays.copyOfRange(strText.getBytes(), 0, 64);
            return temp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Pass null on the first call and the returned builder on later ones, so the same builder is
     * updated each time. The notification is posted under a fixed id, SYNC_DETAILS.ordinal() + 100
     * (108 with the current constant order), so each call replaces the previous one, and
     * reordering the enum changes that id. On Android O and later, a new builder uses a
     * low-importance channel.
     */
    public static NotificationCompat.Builder showProgressNotification(Context context,
                                                   NotificationCompat.Builder builder,
                                                   AppUtils.NotificationChannelType notificationChannelType,
                                                   String title, String message,
                                                   int progress,
                                                   int max) {
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel defaultChannel = AppUtils.createNotificationChannel(context,
                        notificationChannelType.channelId, notificationChannelType.channelName,
                        notificationChannelType.channelDescription, importance);

                // The channel is non-null here, since createNotificationChannel returns null only
                // below Android O.
                builder = new NotificationCompat.Builder(context, defaultChannel.getId());
            } else
                builder = new NotificationCompat.Builder(context, notificationChannelType.channelId);
        }

        builder.setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis());
        if (progress > max) {
            builder.setProgress(progress, max, false);
        }
        Intent intent = new Intent(context, SplashActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        else
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification onGoing = builder.build();
        onGoing.flags |= Notification.FLAG_AUTO_CANCEL;
        int DOWNLOAD_NOTIFICATION_ID = NotificationChannelType.SYNC_DETAILS.ordinal() + 100;
        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, onGoing);
        return builder;
    }

    /**
     * Uses the same borrow arithmetic as getElapsedTimeSince. From one year up, years are always
     * shown, with months, and days when verbose, only if non-zero. So 3 years 1 month 4 days gives
     * "3 years 1 month 4 days" when verbose and "3 years 1 month" otherwise. Under a year it shows
     * months and days, so an age of zero gives an empty string.
     */
    public static String getAgeString(Date dob, boolean verboseAge) {
        int years, months, days, i = 0;

        Calendar todayDateCalendar = Calendar.getInstance(TimeZone.getDefault());
        todayDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayDateCalendar.set(Calendar.MINUTE, 0);
        todayDateCalendar.set(Calendar.SECOND, 0);
        todayDateCalendar.set(Calendar.MILLISECOND, 0);

        Calendar dateOfBirth = Calendar.getInstance(TimeZone.getDefault());
        dateOfBirth.setTime(dob);
        dateOfBirth.set(Calendar.HOUR_OF_DAY, 0);
        dateOfBirth.set(Calendar.MINUTE, 0);
        dateOfBirth.set(Calendar.SECOND, 0);
        dateOfBirth.set(Calendar.MILLISECOND, 0);

        int[] monthArr = {31, -1, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        if (dateOfBirth.get(Calendar.DAY_OF_MONTH) > todayDateCalendar.get(Calendar.DAY_OF_MONTH)) {
            i = monthArr[dateOfBirth.get(Calendar.MONTH)];
        }

        GregorianCalendar gCal = new GregorianCalendar();
        boolean isLeap = gCal.isLeapYear(dateOfBirth.get(Calendar.YEAR));

        if (i == -1) {
            if (isLeap) {
                i = 29;
            } else {
                i = 28;
            }
        }

        boolean monthsCalculated = false;
        // days difference
        if (i != 0) {
            days = (todayDateCalendar.get(Calendar.DAY_OF_MONTH) + i) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
            monthsCalculated = true;
        } else {
            days = todayDateCalendar.get(Calendar.DAY_OF_MONTH) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
        }

        // months difference
        boolean yearBorrowed = false;
        if ((dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0)) > todayDateCalendar.get(Calendar.MONTH)) {
            months = (todayDateCalendar.get(Calendar.MONTH) + 12) - (dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0));
            yearBorrowed = true;
        } else {
            months = (todayDateCalendar.get(Calendar.MONTH)) - (dateOfBirth.get(Calendar.MONTH) + (monthsCalculated ? 1 : 0));
        }

        // year difference
        years = (todayDateCalendar.get(Calendar.YEAR)) - (dateOfBirth.get(Calendar.YEAR) + (yearBorrowed ? 1 : 0));

        Log.i("Utilities", "calculateAge(): years:" + years + " | months:" + months + " | days:" + days);

        // create the string
        if (years >= 1) {
            if (verboseAge) {
                return ((years != 1) ? (years + " years ") : (years + " year ")) +
                        ((months != 0) ? ((months != 1) ? (months + " months ") : (months + " month ")) : "") +
                        ((days != 0) ? ((days != 1) ? (days + " days") : (days + " day")) : "");

            } else {
                return ((years != 1) ? (years + " years ") : (years + " year ")) +
                        ((months != 0) ? ((months != 1) ? (months + " months ") : (months + " month")) : "");
            }
        } else {
            return ((months != 0) ? ((months != 1) ? (months + " months ") : (months + " month ")) : "") +
                    ((days != 0) ? ((days != 1) ? (days + " days") : (days + " day")) : "");
        }
    }

    /**
     * Starts the three services only when logged in and in the foreground; any failure to start
     * them is logged and reported to Crashlytics rather than thrown.
     */
    public static void startDocumentServices(Context context) {
        if (AppUtils.loggedIn && isAppInForeground(context)) {

            try {
                context.startService(new Intent(context, PatientDocumentRestoreService.class));
                context.startService(new Intent(context, PatientDocumentThumbRestoreService.class));
                context.startService(new Intent(context, MedicineSyncService.class));
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Letters A-Z count as 1-26 ('A' is 65, hence minus 64), and other characters are ignored. The
     * digits of each letter value are summed, and a total above 10 is reduced once more. Example:
     * "ZOE" gives 8 + 6 + 5 = 19, reduced to 10, which selects palette index 10. Any exception,
     * including a null name or an index past the palette, returns the first colour.
     */
    public static int getColorForName(String patientName) {
        try {
            int count = 0, digitSum = 0;
            String strCalculated = "";
            char nameArray[] = patientName.trim().toUpperCase().toCharArray();

            for (char symbol : nameArray) {
                if (symbol <= 'Z' & symbol >= 'A') {
                    count = symbol - 64;
                    strCalculated += count;
                    digitSum += sumDigits(count);
                }
            }
            int sum = digitSum;

            if (sum > 10)
                sum = sumDigits(sum);
            return colorPalette[sum];
        } catch (Exception ex) {
            return colorPalette[0];
        }
    }

    /**
     * Recursive digit sum: 26 gives 8 and 0 gives 0, while a negative number gives a negative sum,
     * so -26 gives -8.
     */
    public static int sumDigits(int number) {
        return number == 0 ? 0 : number % 10 + sumDigits(number / 10);
    }

    /**
     * Returns the first argument unless it is null; the second is returned as is and may itself be
     * null.
     */
    public static <T> T firstNonNull(T matchingColor, T matchingColor1) {
        return matchingColor != null ? matchingColor : matchingColor1;
    }

    /**
     * Upper-cases the first char and lower-cases the rest, so "hELLO" becomes "Hello"; null or
     * empty input gives "".
     */
    public static String capitalizeFirst(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
    }

    /**
     * Packs the date as yyyyMMdd digits into one int, so later days compare as larger numbers;
     * intToDate reverses it. Any failure gives 0.
     */
    public static int dateToInt(Date date) {
        try {
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            return Integer.parseInt(dateParser.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses the yyyyMMdd digits of the int; a value that does not parse gives null.
     */
    public static Date intToDate(int date) {
        try {
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            return dateParser.parse(date + "");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new instance is returned per call, so one caller's changes to its settings do not reach
     * other callers.
     */
    public static DecimalFormat getTwoDecimalFormat() {
        return (new DecimalFormat("0.00"));
    }

    /**
     * Decodes Base64 and reads the bytes as UTF-8. Only the encoding exception is caught, so
     * malformed Base64 still throws IllegalArgumentException from decode.
     */
    public static String base64Decode(String strB64String) {
        try {
            byte[] decodedBytes = Base64.decode(strB64String.getBytes("UTF-8"), Base64.DEFAULT);
            return new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and store a different id. The
     * id is read from preferences, or else a random UUID is generated and committed, and it is
     * then cached in deviceId for later calls.
     */
    synchronized public static String getDeviceId() {
        if (deviceId == null) {
            SharedPreferences sharedPrefs = LanbeMexApplication.getAppContext()
                    .getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            deviceId = sharedPrefs.getString("deviceId", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("deviceId", deviceId);
                editor.commit();
            }
        }
        return deviceId;
    }

    /**
     * Converts a yyyyMMdd int to dd-MMM-yyyy text with English month abbreviations; an unparsable
     * value gives an empty string.
     */
    public static String formatIntDate(int date) {
        String result = "";
        try {
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            Date dateFormatted = dateParser.parse("" + date);
            dateParser = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            result = dateParser.format(dateFormatted);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Produces the abbreviated weekday, day, abbreviated month and year, then 12-hour time with an
     * AM/PM marker, all in English; failures give "".
     */
    public static String formatDateTime(Date date) {
        try {
            SimpleDateFormat dateParser = new SimpleDateFormat("EEE, dd MMM yyyy, hh:mm aaa", Locale.ENGLISH);
            return dateParser.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same derivation as buildSecretBytes but takes the source from the argument instead
     * of keySource. The two must stay identical so that the same source always yields the same
     * bytes.
     */
    public static byte[] buildKeyBytesFromInput(String keySource) {
        String hash, cPhone, dPhone, finalString;
        char[] specialChars = new char[]{'!', '#', '$', '&', '%', '*'};
        try {

            if (keySource != null && keySource.length() > 0) {
                String challenge = keySource.toUpperCase();
                String[] splitChallenge = challenge.split("@");
                cPhone = splitChallenge[0];
                dPhone = splitChallenge[1];
                String cPhoneWords = numberToWords(cPhone.length() % 100);
                String dPhoneWords = numberToWords(dPhone.length() % 100);
                cPhone = interleaveStrings(cPhone, cPhoneWords + cPhone.length());
                dPhone = interleaveStrings(dPhone, dPhoneWords + dPhone.length());
                finalString = cPhone + specialChars[cPhone.length() % 4] + dPhone;
                new StringBuilder().append("finalString: ").append(finalString);
                hash = sha256Hex(finalString);
                return first64Bytes(hash);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Truncates like pxToDp: 10 dp at density 2.75 is 27.5 and is returned as 27.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Splits the gap into whole days, hours and minutes. Any full day shows only days. Under a day
     * shows hours and minutes, so 3,723,000 ms gives "1 hrs. 2 mins. ago". Under a minute, or when
     * past is later than now, the result is "Few seconds ago".
     */
    public static String getTimeAgo(long past, long now) {

        long diff = now - past;

        long days = diff / (24 * 60 * 60 * 1000);
        diff -= days * (24 * 60 * 60 * 1000);
        long hours = diff / (60 * 60 * 1000);
        diff -= hours * (60 * 60 * 1000);
        long minutes = diff / (60 * 1000);
        diff -= minutes * (60 * 1000);
        long seconds = diff / 1000;

        if (days > 0) return days + " days ago";
        else if (hours > 0) return hours + " hrs. " + minutes + " mins. ago";
        else if (minutes > 0) return minutes + " mins. ago";
        else return "Few seconds ago";
    }

    /**
     * Code points above U+FFFF become a two-char surrogate pair, so the result has length 2 for
     * them; an invalid code point throws.
     */
    public static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    /**
     * DEFAULT flags wrap long output and end it with a newline, which is kept here, unlike in
     * hashFileMd5.
     */
    public static String base64Encode(String strText) {
        try {
            byte[] data = strText.getBytes("UTF-8");
            data = Base64.encode(data, Base64.DEFAULT);
            return new String(data, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * channelId values are registered with the system and matched by createNotificationChannel, so
     * renaming one creates a new channel. Constant order also matters, because
     * showProgressNotification derives its notification id from SYNC_DETAILS.ordinal().
     */
    public static enum NotificationChannelType {
        DEFAULT("default", "Default", "All Notifications From LanbeMex."),
        REWARD("reward", "Rewards", "Your Rewards."),
        PROMOTION("promotion", "Promotions", "Free stuff for you."),
        RECEPTION("reception", "Reception", "Notifications for reception staff."),
        FOLLOWUP("followup", "Daily Followup Visits", "Daily summary of followup visits at 8PM."),
        SUMMARY("summary", "Daily Summary", "Daily summary of visits and payment received daily at 9PM."),
        SMS_SCHEDULED("sms_scheduled", "SMS Scheduled Confirmation", "Notify you after your SMS are scheduled to be sent on our Server."),
        DOWNLOAD("download", "Downloads", "File download and restore notifications."),
        SYNC_DETAILS("document_restore", "Document Restore Progress", "Notifies you about background Document restore progress."),
        PAYMENT_NOTIFICATION("payment", "Payment Notification", "Notifications when a Payment is completed."),
        APPOINTMENT("appointment", "Appointment Notification", "Notifications when a Patient books an Online Appointment."),
        FIRESTORE_SYNC_COMPLETED("multi_device", "Multi Device Status", "Tracks multi device sync status"),
        APP_UPDATE_AVAILABLE("app_update", "App Update Available", "Notify when you are using an older version of app.");

        public String channelId;
        public String channelName;
        public String channelDescription;

        private NotificationChannelType(String id, String name, String desc) {
            channelId = id;
            channelName = name;
            channelDescription = desc;
        }

    }

    /**
     * toString returns the display label rather than the constant name, so code that needs the
     * name must call name().
     */
    public static enum DateRange {
        TODAY("Today"),
        YESTERDAY("Yesterday"),
        THIS_WEEK("This Week (Monday-Today)"),
        LAST_WEEK("Last Week (Monday-Sunday)"),
        THIS_MONTH("This Month"),
        LAST_MONTH("Last Month"),
        CUSTOM("Custom");

        private final String dateRange;

        private DateRange(String s) {
            dateRange = s;
        }

        @Override
        public String toString() {
            return dateRange;
        }
    }

    /**
     * Stored by name in loggedInAs and compared ignoring case by isDoctor and isReceptionist.
     */
    public static enum UserRole {
        DOCTOR,
        RECEPTIONIST
    }

    /**
     * backupConnectionSetting holds one of these names, with WIFI_ONLY as the default both in the
     * field and in loadPreferences.
     */
    public static enum BackupConnection {
        WIFI_ONLY,
        WIFI_OR_CELLULAR
    }
}
