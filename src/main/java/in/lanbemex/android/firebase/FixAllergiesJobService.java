/*
 * One-shot WorkManager job that rebuilds the allergy lists of local Patient records from Firestore
 * patient documents. enqueueFixWork chains it in front of FixImmunizationJoBService. doWork stops
 * early unless the user is logged in, Firestore is enabled and the user is a doctor, and it also
 * stops when the allergyFixCompleted preference is already set. Otherwise it runs
 * fixPatientAllergies inside a single Realm transaction, reading pages of 10 documents, and writes
 * the preference only after the commit succeeds. A failure rolls the whole transaction back and
 * leaves the preference unset, so a later run tries again.
 */
package in.lanbemex.android.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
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

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import app.clinic3.Doctor;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class FixAllergiesJobService extends Worker {
    /**
     * Shared FirestoreManager singleton; it builds the paged allergy query.
     */
    public final FirestoreManager firestore = FirestoreManager.getInstance();

    public FixAllergiesJobService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static synchronized void enqueueFixWork(Context context) {
        // The immunization job runs only after this job finishes. Because doWork returns success
        // on each path shown, a run that ends normally always lets the second job go ahead.
        OneTimeWorkRequest fixAllergiesWork = new OneTimeWorkRequest.Builder(FixAllergiesJobService.class)
                .build();
        OneTimeWorkRequest fixImmunizationWork = new OneTimeWorkRequest.Builder(FixImmunizationJoBService.class)
                .build();

        WorkManager.getInstance(context)
                .beginWith(fixAllergiesWork)
                .then(fixImmunizationWork)
                .enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Each guard returns success rather than failure, so WorkManager does not retry a run that
        // had nothing to do.
        if (!AppUtils.loggedIn)
            return Result.success();

        if (!SubscriptionManager.getInstance().isFirestoreEnabled())
            return Result.success();

        if (!AppUtils.isDoctor())
            return Result.success();

        SharedPreferences preference = getApplicationContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        // Once the fix has completed it is never repeated. The skip is logged at error level with
        // a newly built exception, and no Realm is opened.
        if (preference.getBoolean("allergyFixCompleted", false)) {
            Log.e("FixAllergiesJobService", "doWork: ", new LanbeMexException("Error: Fix Already Completed"));
            return Result.success();
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            // A single transaction covers every page, including the blocking server reads, so
            // either all patients are updated or none are.
            realm.beginTransaction();
            fixPatientAllergies(realm, null);
            realm.commitTransaction();
            SharedPreferences.Editor editor = preference.edit();
            // commit() writes the flag to storage synchronously, before the method returns.
            editor.putBoolean("allergyFixCompleted", true).commit();
        } catch (Exception ignored) {
            // The rollback runs only while the transaction is still open. If the exception came
            // after the commit, the Realm changes stay in place but the flag may still be unset.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            FirebaseCrashlytics.getInstance().recordException(ignored);
            ignored.printStackTrace();
            Log.e("FixAllergiesJobService", "doWork: ", ignored);
        }
        // The Realm is closed on both the success path and the failure path.
        if (!realm.isClosed())
            realm.close();
        return Result.success();
    }

    /**
     * Reads one page of up to 10 documents after lastSnapshot, where null means the first page,
     * applies it and then calls itself with the last document of the page as the cursor. It
     * returns true when a page comes back empty. For example, 25 documents lead to pages of 10, 10
     * and 5 and then an empty page, which is 4 queries and 4 nested calls. A missing Doctor record
     * throws here, and doWork catches it.
     */
    public final boolean fixPatientAllergies(Realm realm, DocumentSnapshot lastSnapshot) throws Exception {
        Doctor settings = RealmController.getInstance().getDoctor(realm);
        Query query = firestore.buildPatientAllergiesQuery(settings.getFirebaseUId(), lastSnapshot, 10);
        // Tasks.await blocks the worker thread. Source.SERVER bypasses the local cache, so if the
        // server cannot be reached the await throws and the whole transaction is cancelled.
        QuerySnapshot snapshot = Tasks.await(query.get(Source.SERVER));
        if (snapshot.isEmpty())
            return true;
        String.format("fixPatientAllergies: %d Documents Found", snapshot.size());
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            List<String> allergies = new ArrayList<>();
            // When the field is present, its value is cast unchecked to a list of strings.
            if (document.get("patientAllergies") != null)
                allergies = (List<String>) AppUtils.firstNonNull(document.get("patientAllergies"), allergies);
            // An empty allergy list skips only this patient; the remaining patients and pages are
            // still read.
            if (allergies.isEmpty())
                continue;
            // The local patient is matched by comparing its stored Firestore id with the document
            // id.
            Patient patient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", document.getId()).findFirst();
            // Patients with no local match are skipped, and so are patients whose audit info is
            // marked as synced, so only unsynced patients or patients without audit info are
            // changed.
            if (patient == null || (patient.getAuditInfo() != null && patient.getAuditInfo().isSynced()))
                continue;
            String.format("fixPatientAllergies: Saving Allergies for patient %s", patient.getPatientName());
            // syncSuppressed is raised while the allergy list is replaced and lowered again
            // afterwards.
            patient.syncSuppressed = true;
            final RealmList<LevelEntry> patientAllergies = new RealmList<>();
            if (!allergies.isEmpty()) {
                for (String allergyText : allergies) {
                    // The search ignores case and reuses an existing entry. For example, an
                    // allergy "Penicillin" links to a stored "penicillin" entry, which keeps its
                    // original text.
                    LevelEntry allergy = realm.where(LevelEntry.class)
                            .equalTo("text", allergyText, Case.INSENSITIVE)
                            .findFirst();

                    if (allergy == null) {
                        // A new entry gets the next free id from RealmController, the document's
                        // text and level 0.
                        allergy = realm.createObject(LevelEntry.class, RealmController.getInstance().generateNextIdIn(LevelEntry.class, realm));
                        allergy.setText(allergyText);
                        allergy.setLevel(0);
                    }
                    patientAllergies.add(allergy);
                }
            }
            // The patient's whole allergy list is replaced; entries that were on the old list but
            // are not in the document are unlinked.
            patient.setAllergies(patientAllergies);
            patient.syncSuppressed = false;
        }
        // The last document of this page becomes the cursor for the next page.
        return fixPatientAllergies(realm, snapshot.getDocuments().get(snapshot.getDocuments().size() - 1));
    }
}
