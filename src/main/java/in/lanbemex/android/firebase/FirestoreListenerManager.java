/*
 * Keeps two chained Firestore snapshot listeners for the doctor stored in Realm, and stores their
 * registrations in one map keyed by listener type. startDeviceListener opens the device listener.
 * Each device snapshot adds the ids of other devices to excludedIds and then rebuilds the patient
 * listener, whose query matches only patients whose updatedBy is in that list. syncPatientSnapshot
 * writes patient snapshots into Realm one document at a time. A failure while registering either
 * listener calls FirestoreRealtimeService.stopSyncService, and stopAllListeners removes every
 * stored registration.
 */
package in.lanbemex.android.firebase;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.gson.GsonBuilder;

import app.clinic3.Doctor;
import app.clinic3.SyncState;

import app.util.AppUtils;

import in.lanbemex.android.TesterActivity;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton manager for the Firestore real-time listeners on doctor devices and patients.
 */
public class FirestoreListenerManager {

    public static FirestoreListenerManager instance;

    /**
     * Synchronized so that concurrent first calls build only one manager.
     */
    public synchronized static FirestoreListenerManager getInstance() {
        if (null == instance) {
            instance = new FirestoreListenerManager();
        }
        return instance;
    }

    /**
     * Obtained once in the constructor from FirestoreManager and used to build both queries.
     */
    public FirebaseFirestore firestore = null;

    /**
     * Device ids gathered from device snapshots. listenToPatients passes this list as the whereIn
     * values for updatedBy, so it decides which patients the patient listener sees.
     */
    public final ArrayList<String> excludedIds = new ArrayList<>();
    /**
     * Registrations keyed by ListenerType.name(). A stored value can be null when a listen method
     * returned early, and stopAllListeners tolerates that.
     */
    public final HashMap<String, ListenerRegistration> listeners = new HashMap<>();

    /**
     * Enum for listener types, used as keys in the listeners HashMap.
     */
    public enum ListenerType {
        DOCTOR_DEVICE,
        PATIENT
    }

    public FirestoreListenerManager() {
        firestore = FirestoreManager.getInstance().getFirestore();
    }

    /**
     * Callback of the device listener. A Firestore error is logged and a null snapshot is ignored,
     * and both leave the current patient listener untouched. Otherwise the id of every changed
     * device document, except this device's own id, is added to excludedIds at most once. The
     * patient listener is then recreated so that its whereIn filter sees the grown list. Ids are
     * never removed here; only listenToDeviceChanges clears the list.
     */
    private void onPatientEvent(final Context context, final Realm realm, final QuerySnapshot snapshot, final FirebaseFirestoreException error) {
        if (null != error) {
            error.printStackTrace();
            return;
        }

        if (null == snapshot) return;

        for (DocumentChange docChange : snapshot.getDocumentChanges()) {
            QueryDocumentSnapshot doc = docChange.getDocument();
            String savedBy = doc.getId();

            if (!AppUtils.getDeviceId().equals(savedBy) && !excludedIds.contains(savedBy)) {
                excludedIds.add(savedBy);
            }
        }

        // Stop previous patient sync
        ListenerRegistration listenerRegistration = listeners.get(ListenerType.PATIENT.name());
        // Removing the old registration first keeps at most one patient listener alive, so the
        // same check inside listenToPatients then finds nothing.
        if (null != listenerRegistration) {
            listenerRegistration.remove();
            listeners.remove(ListenerType.PATIENT.name());
        }

        try {
            // This can store null when listenToPatients returns early; there is then no patient
            // listener until the next device snapshot tries again.
            listenerRegistration = listenToPatients(context, realm);
            listeners.put(ListenerType.PATIENT.name(), listenerRegistration);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LanbeMexFirestoreRealtimeM", "onEvent: Exception patient listener, stop realtime service", e);
            FirestoreRealtimeService.stopSyncService(context);
        }
    }

    /**
     * Callback of the patient listener. Each document change, whatever its change type, is passed
     * to savePatientToRealm and announced on statusLog. Each document has its own try, so one
     * failing save does not stop the rest. A listener's first snapshot reports every matching
     * document as a change, so the first run saves the whole result set.
     */
    public static void syncPatientSnapshot(final Realm realm, final Context context, final QuerySnapshot snapshot, final FirebaseFirestoreException error) {
        if (null != error) {
            error.printStackTrace();
            return;
        }

        if (null == snapshot) return;

        for (DocumentChange docChange : snapshot.getDocumentChanges()) {
            QueryDocumentSnapshot doc = docChange.getDocument();

            try {
                FirestoreManager.getInstance().savePatientToRealm(realm, doc, true);

                String patientName = doc.getString("patientName");

                SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(
                                SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED,
                                "Reading Patient RealTime: Name: " + patientName
                        )
                );

                // For tester accounts only: posts a notification whose body is the document's
                // fields as pretty-printed JSON.
                if (TesterActivity.isTesterEmail(AppUtils.keySource)) {
                    String patientData = new GsonBuilder()
                            .setPrettyPrinting()
                            .create()
                            .toJson(doc.getData());

                    String title = String.format(Locale.getDefault(), "Patient Added: %s", patientName);
                    AppUtils.showCustomNotification(context, title, patientData, AppUtils.NotificationChannelType.DEFAULT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the device query for the doctor stored in Realm and attaches onPatientEvent as its
     * callback. It returns null without registering anything when there is no Doctor row or the
     * row has no Firebase uid. The caller stores the returned registration and must remove it
     * later.
     */
    public ListenerRegistration listenToDeviceChanges(final Context context, Realm realm) throws Exception {
        RealmQuery<Doctor> doctorQuery = realm.where(Doctor.class);
        Doctor doctor = doctorQuery.findFirst();

        if (null == doctor) {
            Log.e("LanbeMexFirestoreRealtimeM", "listenToPatientChanges: ", new Exception("Doctor is NULL, cannot listen to patients"));
            return null;
        }

        String docUId = doctor.getFirebaseUId();

        if (null == docUId) {
            Log.e("LanbeMexFirestoreRealtimeM", "listenToPatientChanges: ", new Exception("DoctorId is NULL, cannot listen to patients"));
            return null;
        }

        // Starts from the oldest lastSyncTime across all SyncState rows, with 0L as the fallback
        // when min gives null. For rows holding 1000 and 5000 the query covers devices uploaded at
        // or after 1000.
        Number syncTime = AppUtils.firstNonNull(realm.where(SyncState.class).min("lastSyncTime"), 0L);

        long downloadFrom = syncTime.longValue();

        Query firestoreQuery = firestore.collection(FirestoreManager.FirestoreCollection.DOCTOR_DEVICE.getCollectionName())
            .whereEqualTo("doctorId", docUId)
            .whereGreaterThanOrEqualTo("uploadedAt", downloadFrom)
            .whereEqualTo("isActive", Boolean.TRUE)
            .orderBy("uploadedAt", Query.Direction.ASCENDING);

        // Clearing drops ids gathered by an earlier device listener. The single added entry keeps
        // the list non-empty, because it goes to whereIn before the first snapshot fills it.
        excludedIds.clear();
        excludedIds.add("");

        return firestoreQuery.addSnapshotListener((snapshot, error) -> onPatientEvent(context, realm, snapshot, error));
    }

    /**
     * Needs a Doctor row with a Firebase uid and a PATIENT SyncState with a non-zero lastSyncTime,
     * and returns null when any of these is missing. If a doctor check fails, the old patient
     * registration is kept. If the SyncState check fails, that registration has already been
     * removed.
     */
    public ListenerRegistration listenToPatients(final Context context, Realm realm) throws Exception {
        Log.d("LanbeMexFirestoreRealtimeM", "listenToPatientChanges: realmName: " + realm.getConfiguration().getRealmFileName());

        RealmQuery<Doctor> doctorQuery = realm.where(Doctor.class);
        Doctor doctor = doctorQuery.findFirst();

        if (null == doctor) {
            Log.e("LanbeMexFirestoreRealtimeM", "listenToPatientChanges: ", new Exception("Doctor is NULL, cannot listen to patients"));
            return null;
        }

        String doctorId = doctor.getFirebaseUId();

        if (null == doctorId) {
            Log.e("LanbeMexFirestoreRealtimeM", "listenToPatientChanges: ", new Exception("DoctorId is NULL, cannot listen to patients"));
            return null;
        }

        ListenerRegistration listenerRegistration = listeners.get(ListenerType.PATIENT.name());

        if (null != listenerRegistration) {
            listenerRegistration.remove();
            listeners.remove(ListenerType.PATIENT.name());
        }

        RealmQuery<SyncState> realmQuery = realm.where(SyncState.class);
        SyncState patientSyncMaster = realmQuery
            .equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT.getCollectionName())
            .findFirst();

        if (null == patientSyncMaster || 0 == patientSyncMaster.getLastSyncTime()) {
            Log.e("LanbeMexFirestoreRealtimeM", "listenToPatientPaymentChanges: error: ", new Exception("patientSyncMaster is null, cannot start realtime listeners from start."));
            return null;
        }

        // lastSyncTime is taken as epoch milliseconds, the unit Date(long) expects, and compared
        // with uploadedAt.
        Date lastSyncTime = new Date(patientSyncMaster.getLastSyncTime());

        // Only patients whose updatedBy is one of excludedIds match. Ids added later reach the
        // query only when onPatientEvent rebuilds this listener.
        listenerRegistration = firestore.collection(
                FirestoreManager.FirestoreCollection.PATIENT.getCollectionName()
            )
            .whereEqualTo("doctorId", doctorId)
            .whereGreaterThanOrEqualTo("uploadedAt", lastSyncTime)
            .whereIn("updatedBy", excludedIds)
            .orderBy("uploadedAt", Query.Direction.ASCENDING)
            .addSnapshotListener((snapshot, error) -> syncPatientSnapshot(realm, context, snapshot, error));

        return listenerRegistration;
    }

    /**
     * Replaces any existing device listener with a new one on the default Realm instance. The
     * callbacks of both listeners capture that instance and keep using it after this method
     * returns. Any exception is logged and stops the realtime service, so none reaches the caller
     * from here.
     */
    public synchronized void startDeviceListener(Context context) throws Exception {
        try {
            Realm realm = Realm.getDefaultInstance();
            ListenerRegistration listenerRegistration = listeners.get(ListenerType.DOCTOR_DEVICE.name());

            if (null != listenerRegistration) {
                listenerRegistration.remove();
                listeners.remove(ListenerType.DOCTOR_DEVICE.name());
            }

            listenerRegistration = listenToDeviceChanges(context, realm);
            listeners.put(ListenerType.DOCTOR_DEVICE.name(), listenerRegistration);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LanbeMexFirestoreRealtimeM", "onEvent: Exception device listener, stop realtime service", e);
            FirestoreRealtimeService.stopSyncService(context);
        }
    }

    /**
     * Stop all active listeners
     */
    public synchronized void stopAllListeners() {
        // Removes each registration and then empties the map, so a later start begins with no
        // stored entries. An exception from remove skips the remaining entries and the clear, and
        // is only logged.
        try {
            for (Map.Entry<String, ListenerRegistration> entry : listeners.entrySet()) {
                ListenerRegistration listener = entry.getValue();
                // A null registration stored earlier is skipped so the remaining entries are still
                // removed.
                if (null != listener) {
                    listener.remove();
                }
            }

            listeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
