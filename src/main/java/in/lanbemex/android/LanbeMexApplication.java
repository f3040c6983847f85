/*
 * Starts the application: it stores the application context, loads preferences and opens the Realm
 * database. The database is encrypted only when AppUtils.isDoctor is true. It then logs the app
 * open, restores purchases, creates notification channels and schedules background jobs. If
 * opening the database with a key fails with a decryption or file-format message, the stored file is
 * rewritten as an encrypted copy under the same name and reopened. Any other failure sets
 * initFailed, shows a support message and skips all later setup; the finally block checks
 * initFailed before doing anything.
 */
package in.lanbemex.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import analytics.Analytics;

import app.data.DatabaseMigration;
import app.data.InitialDataSeeder;
import app.data.RealmController;

import androidx.multidex.MultiDexApplication;

import in.lanbemex.android.firebase.FixFirestoreJobService;
import in.lanbemex.android.firebase.NotificationTopics;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.job_dispatcher.MorningJobService;
import in.lanbemex.android.job_dispatcher.NightJobService;
import in.lanbemex.android.job_dispatcher.SMSReminderJobService;
import in.lanbemex.android.job_dispatcher.SyncDocumentJobService;
import in.lanbemex.android.job_dispatcher.SyncJobService;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.List;

import notification.NotificationChannels;

import app.util.AppUtils;


public class LanbeMexApplication extends MultiDexApplication {
    /**
     * Set at the start of onCreate, so callers of getAppContext later find it filled.
     * setAppContext can replace it.
     */
    public static Context appContext;
    public Realm realm;
    /**
     * Becomes true when the database cannot be opened or recovered. While it is set, the finally
     * block returns before any further setup.
     */
    public boolean initFailed = false;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context mAppContext) {
        appContext = mAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        AppUtils.loadPreferences(appContext);
        // For users who are not doctors the key is dropped, and the database is opened without
        // encryption.
        byte[] localKey = AppUtils.buildSecretBytes();
        if(!AppUtils.isDoctor())
            localKey = null;
        try {
            // Every configuration built in this method shares the same name, schema version 42,
            // seeder and migration. A change to one must be copied to every builder here, or the
            // reopened file would not match the default configuration.
            Realm.init(this);
            if (localKey == null)
                Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                        .name("mDocAssistDB.realm")
                        .schemaVersion(42)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build());
            else
                Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                        .name("mDocAssistDB.realm")
                        .schemaVersion(42)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .encryptionKey(localKey)
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build());
            realm = RealmController.getInstance().getRealm();
        }
        catch (Exception e) {
            Log.d("LanbeMexApplication", "Error: "  +e.getMessage());
            e.printStackTrace();
            // Recovery runs in four steps. First, open the file without a key and write an
            // encrypted copy to a temporary file. Second, delete the original. Third, open the
            // temporary file with the key and copy it back under the original name. Fourth, delete
            // the temporary file. The original must be deleted before the copy is written back
            // under its name.
            if (localKey != null && (e.getMessage().contains("Realm file decryption failed") || e.getMessage().contains("Not a Realm file"))) {
                try {
                // the stored database does not match the key: rewrite it as an encrypted copy
                RealmConfiguration config = new RealmConfiguration.Builder()
                        .name("mDocAssistDB.realm")
                        .schemaVersion(42)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build();
                Realm tmpRealm = Realm.getInstance(config);
                tmpRealm.writeEncryptedCopyTo(new File(appContext.getFilesDir(),"mDocAssistDBTmp.realm"), localKey);
                tmpRealm.close();
                Realm.deleteRealm(config);
                config = new RealmConfiguration.Builder()
                        .name("mDocAssistDBTmp.realm")
                        .schemaVersion(42)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .encryptionKey(localKey)
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build();
                tmpRealm = Realm.getInstance(config);
                tmpRealm.writeEncryptedCopyTo(new File(appContext.getFilesDir(),"mDocAssistDB.realm"), localKey);
                tmpRealm.close();
                Realm.deleteRealm(config);
                Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                        .name("mDocAssistDB.realm")
                        .schemaVersion(42)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .encryptionKey(localKey)
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build());
                realm = RealmController.getInstance().getRealm();
                } catch (Exception recoveryError) {
                    FirebaseCrashlytics.getInstance().recordException(recoveryError);
                    initFailed = true;
                    Toast.makeText(this, getString(R.string.msg_app_error_contact_support), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else {
                // Any other error ends startup here. The return still passes through the finally
                // block, which sees initFailed and returns as well.
                FirebaseCrashlytics.getInstance().recordException(e);
                initFailed = true;
                Toast.makeText(this, getString(R.string.msg_app_error_contact_support), Toast.LENGTH_SHORT).show();
                return;
            }
        } finally {
            // Reached after both the normal path and a recovered database. Everything below relies
            // on the default Realm configuration having been set above.
            if(initFailed)
                return;

            Analytics.getInstance(getApplicationContext()).logAppOpen();

            AppUtils.pendingCount = AppUtils.quotaFromHash(RealmController.getInstance().getConfig().getClinicNameDisplay());
            // The callback forwards the restored purchase list to handlePurchases.
            AppUtils.restorePremiumPurchases(getApplicationContext(),true).addOnSuccessListener(purchasesList -> {handlePurchases(purchasesList);});
            NotificationChannels.createChannels(getApplicationContext());
            // The morning and night jobs are each scheduled twice, once with false and once with
            // true.
            MorningJobService.scheduleFollowUpJob(getApplicationContext(), false);
            MorningJobService.scheduleFollowUpJob(getApplicationContext(), true);
            NightJobService.scheduleSummaryJob(getApplicationContext(), false);
            NightJobService.scheduleSummaryJob(getApplicationContext(), true);
            SyncJobService.schedulePeriodicSync(getApplicationContext());
            SMSReminderJobService.schedulePeriodicJob(getApplicationContext());

            SyncFirestoreJobService.schedulePeriodicSync(getApplicationContext());
            FixFirestoreJobService.schedulePeriodicSync(getApplicationContext());
            SyncDocumentJobService.schedulePeriodicSync(getApplicationContext());
        }
    }

    /**
     * Subscribes to the in-app notification topics whatever the list holds; the list itself is not
     * read.
     */
    public static void handlePurchases(List<Purchase> purchasesList) {
        NotificationTopics.subscribeInAppTopicsAsync();
    }
}
