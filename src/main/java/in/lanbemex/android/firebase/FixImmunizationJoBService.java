/*
 * One-shot WorkManager job, queued after FixAllergiesJobService, that replaces the immunization
 * records of local patients with the entries in each Firestore document's immunizationHistory
 * field. doWork applies the same login, Firestore and doctor guards as the allergy job, but uses
 * its own immunizationFixCompleted preference. All pages are processed inside a single Realm
 * transaction, and the preference is set only after the commit. fixPatientImmunizations reads 10
 * documents at a time and calls itself with the last document as the cursor until a page comes
 * back empty.
 */
package in.lanbemex.android.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import app.data.RealmController;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.clinic3.Doctor;
import app.clinic3.ImmunizationRecord;
import app.clinic3.Patient;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class FixImmunizationJoBService extends Worker {

    /**
     * Shared FirestoreManager singleton; it builds the paged immunization history query.
     */
    public final FirestoreManager firestore = FirestoreManager.getInstance();

    public FixImmunizationJoBService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The guards return success, so a run that is skipped is not retried.
        if (!AppUtils.loggedIn)
            return Result.success();

        if (!SubscriptionManager.getInstance().isFirestoreEnabled())
            return Result.success();

        if (!AppUtils.isDoctor())
            return Result.success();

        SharedPreferences preference = getApplicationContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        // This preference is separate from the allergy one, so each fix completes and is skipped
        // on its own.
        if (preference.getBoolean("immunizationFixCompleted", false)) {
            Log.e("FixImmunizationJoBServ", "doWork: ", new LanbeMexException("Error: Fix Already Completed"));
            return Result.success();
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            // One transaction covers every page, so a failure part of the way through rolls back
            // all earlier patients as well.
            realm.beginTransaction();
            fixPatientImmunizations(realm, null);
            realm.commitTransaction();
            SharedPreferences.Editor editor = preference.edit();
            // The flag is written synchronously and only after a successful commit.
            editor.putBoolean("immunizationFixCompleted", true).commit();
        } catch (Exception ignored) {
            // The rollback runs only while the transaction is still open. The preference stays
            // unset, so the next run starts again from the first page.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            FirebaseCrashlytics.getInstance().recordException(ignored);
            ignored.printStackTrace();
            Log.e("FixImmunizationJoBServ", "doWork: ", ignored);
        }
        if (!realm.isClosed())
            realm.close();
        return Result.success();
    }

    /**
     * Each call handles one page after lastSnapshot, where null means the first page, and returns
     * true on an empty page. For example, 12 documents take pages of 10 and 2 and then an empty
     * page, which is 3 queries. A missing Doctor record throws here, and doWork catches it.
     */
    public final boolean fixPatientImmunizations(Realm realm, DocumentSnapshot lastSnapshot) throws Exception {
        Doctor settings = RealmController.getInstance().getDoctor(realm);
        // The page size of 10 bounds how many documents each query reads.
        Query query = firestore.buildImmunizationHistoryQuery(settings.getFirebaseUId(), lastSnapshot, 10);
        QuerySnapshot snapshot = Tasks.await(query.get(Source.SERVER));
        if (snapshot.isEmpty())
            return true;
        String.format("fixPatientImmunization: %d Documents Found", snapshot.size());
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            List<Map<String, Object>> immunizations = new ArrayList<>();
            // When the field is present, it is cast unchecked to a list of maps, where each map
            // holds one history entry.
            if (document.get("immunizationHistory") != null)
                immunizations = (List<Map<String, Object>>) AppUtils.firstNonNull(document.get("immunizationHistory"), immunizations);
            // An empty history skips just this patient.
            if (immunizations.isEmpty())
                continue;
            // The local patient is matched by its stored Firestore id. Patients with no match, and
            // patients whose audit info is marked as synced, are skipped on the next line.
            Patient patient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", document.getId()).findFirst();
            if (patient == null || (patient.getAuditInfo() != null && patient.getAuditInfo().isSynced()))
                continue;
            String.format("fixPatientImmunization: Saving Immunization for patient %s", patient.getPatientName());
            // syncSuppressed is raised while the records are replaced and lowered again
            // afterwards.
            patient.syncSuppressed = true;
            final RealmList<ImmunizationRecord> realmImmunizations = new RealmList<>();
            if (!immunizations.isEmpty()) {
                for (Map<String, Object> immunizationMap : immunizations) {
                    // Entries that fromMap cannot turn into a record are dropped. If every entry
                    // is dropped, the patient ends up with an empty immunization list.
                    ImmunizationRecord immunizationRecord = ImmunizationRecord.fromMap(patient, immunizationMap, realm);
                    if (immunizationRecord == null) continue;
                    realmImmunizations.add(immunizationRecord);
                }
            }
            // The new records are built before the old ones are deleted. Each linked age-range
            // object is removed first, because deleting the records does not delete the objects
            // they point to.
            if (patient.getImmunizations() != null && !patient.getImmunizations().isEmpty()) {
                // delete former immunizations
                for (ImmunizationRecord immunizationRecord : patient.getImmunizations()) {
                    if (immunizationRecord.getAgeRangeValue() != null)
                        immunizationRecord.getAgeRangeValue().deleteFromRealm();
                }
                patient.getImmunizations().deleteAllFromRealm();
            }
            // The freshly built list replaces the old one, which was deleted above.
            patient.setImmunizations(realmImmunizations);
            patient.syncSuppressed = false;
        }
        // The last document of this page is the cursor for the next recursive call.
        return fixPatientImmunizations(realm, snapshot.getDocuments().get(snapshot.getDocuments().size() - 1));
    }
}
