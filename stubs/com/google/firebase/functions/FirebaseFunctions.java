// Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not served):
// the app's callable functions, answered in process as the signed-in user (FirebaseAuth stand-in)
// from the data of the FirebaseFirestore stand-in.
//  - seo-getDoctorSeo: the caller's doctor document's seoPath; a first call derives one from the
//    doctor's display name, unique among doctors, and stores it there.
//  - seo-getClinicSeo {clinicId}: the same for a clinic of the caller, from its name and city.
//  - doctorRewards-claimReward {rewardId}: checks the reward is the caller's, unclaimed and not
//    expired; claiming extends a paid subscription, which no licence server here can confirm, so
//    it is then refused with "No active subscription found".
//  - inAppPaymentHistory-reCheckPurchase / -reCheckPurchaseByDoctorId: purchase verification,
//    always refused (there is no licence server here).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseFunctions {
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();
    private final String region;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    public static FirebaseFunctions getInstance() {
        return getInstance("us-central1");
    }

    public static synchronized FirebaseFunctions getInstance(String region) {
        FirebaseFunctions f = INSTANCES.get(region);
        if (f == null) {
            f = new FirebaseFunctions(region);
            INSTANCES.put(region, f);
        }
        return f;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) throw error("The function must be called while authenticated.", FirebaseFunctionsException.Code.UNAUTHENTICATED);
            Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
            switch (name) {
                case "seo-getDoctorSeo":
                    return result("doctorSeoPath", doctorSeo(user.getUid()));
                case "seo-getClinicSeo":
                    return result("clinicSeoPath", clinicSeo(user.getUid(), stringArg(args, "clinicId")));
                case "doctorRewards-claimReward":
                    throw claimReward(user.getUid(), stringArg(args, "rewardId"));
                case "inAppPaymentHistory-reCheckPurchase":
                case "inAppPaymentHistory-reCheckPurchaseByDoctorId":
                    throw error("Purchase could not be verified.", FirebaseFunctionsException.Code.PERMISSION_DENIED);
                default:
                    throw error("No function " + name + " in " + region, FirebaseFunctionsException.Code.NOT_FOUND);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Task<HttpsCallableResult> result(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return Tasks.forResult(new HttpsCallableResult(map));
    }

    private static String stringArg(Map<?, ?> args, String key) throws FirebaseFunctionsException {
        Object v = args.get(key);
        if (!(v instanceof String) || ((String) v).isEmpty()) {
            throw error("Missing argument " + key, FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        return (String) v;
    }

    private static FirebaseFunctionsException error(String message, FirebaseFunctionsException.Code code) {
        return new FirebaseFunctionsException(message, code);
    }

    private static DocumentSnapshot read(DocumentReference ref) throws Exception {
        return done(ref.get());
    }

    /** The result of a store task, which the Firestore stand-in completes before returning it. */
    private static <T> T done(Task<T> task) throws Exception {
        if (!task.isSuccessful()) throw task.getException();
        return task.getResult();
    }

    private static String doctorSeo(String uid) throws Exception {
        DocumentReference ref = FirebaseFirestore.getInstance().collection("doctor").document(uid);
        DocumentSnapshot doctor = read(ref);
        if (!doctor.exists()) throw error("Doctor not found", FirebaseFunctionsException.Code.NOT_FOUND);
        return seoPath(ref, doctor, "doctor", doctor.getString("displayName"));
    }

    private static String clinicSeo(String uid, String clinicId) throws Exception {
        DocumentReference ref = FirebaseFirestore.getInstance().collection("clinic").document(clinicId);
        DocumentSnapshot clinic = read(ref);
        if (!clinic.exists()) throw error("Clinic not found", FirebaseFunctionsException.Code.NOT_FOUND);
        if (!uid.equals(clinic.getString("doctorId"))) {
            throw error("Clinic belongs to another doctor", FirebaseFunctionsException.Code.PERMISSION_DENIED);
        }
        String name = clinic.getString("displayName");
        String city = clinic.getString("city");
        return seoPath(ref, clinic, "clinic", city == null ? name : name + " " + city);
    }

    /** The stored seoPath, or a new one from the name made unique within the collection and stored. */
    private static String seoPath(DocumentReference ref, DocumentSnapshot doc, String collection, String name) throws Exception {
        String existing = doc.getString("seoPath");
        if (existing != null && !existing.isEmpty()) return existing;
        String base = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = ref.getId().toLowerCase(Locale.ROOT);
        String candidate = base;
        for (int n = 2; !done(FirebaseFirestore.getInstance().collection(collection)
                .whereEqualTo("seoPath", candidate).limit(1).get()).isEmpty(); n++) {
            candidate = base + "-" + n;
        }
        done(ref.set(Collections.singletonMap("seoPath", candidate), SetOptions.merge()));
        return candidate;
    }

    /** The reason the claim is refused. */
    private static FirebaseFunctionsException claimReward(String uid, String rewardId) throws Exception {
        DocumentSnapshot reward = read(FirebaseFirestore.getInstance().collection("doctorReward").document(rewardId));
        if (!reward.exists()) throw error("Reward not found", FirebaseFunctionsException.Code.NOT_FOUND);
        if (!uid.equals(reward.getString("doctorId"))) {
            throw error("Reward belongs to another doctor", FirebaseFunctionsException.Code.PERMISSION_DENIED);
        }
        if (Boolean.TRUE.equals(reward.getBoolean("isCompleted"))) {
            throw error("Reward already claimed", FirebaseFunctionsException.Code.FAILED_PRECONDITION);
        }
        Long expireOn = reward.getLong("expireOn");
        if (expireOn != null && expireOn > 0 && expireOn < System.currentTimeMillis()) {
            throw error("Reward expired", FirebaseFunctionsException.Code.FAILED_PRECONDITION);
        }
        return error("No active subscription found", FirebaseFunctionsException.Code.FAILED_PRECONDITION);
    }
}
