/*
 * Holds a doctor's profile as a Realm object: identity, contact, practice details, linked clinics
 * and image documents, plus sync metadata. Most setters write through the realmSet accessors and
 * then call markUpdated, which stamps the shared SyncMetadata with the current time and this
 * device's ID; toMap later reads those two values as updatedOn and updatedBy. A separate path
 * builds a public profile link and an invite message. fetchDoctorSeo asks a Firebase callable
 * function for the SEO path and turns the answer into that invite message asynchronously.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.clinic2.ReminderTemplates;

import app.util.AppUtils;


import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Doctor extends RealmObject {

    /*
     *   The local ID identifies the object in the local database
     * */
    @PrimaryKey
    public long localId;

    /*
     *   The server ID identifies the object on the cloud server
     * */
    public String serverId;

    /**
     * Firebase user ID; buildProfileUrl falls back to it when no SEO path is given.
     */
    public String firebaseUId;

    public String seoPath;

    public String password;

    public RealmList<Clinic> clinics;

    public long syncTime;

    /**
     * Exported by toMap only when it is non-null.
     */
    public String invitedBy;

    public Document signature;

    /**
     * Controls whether the no-argument getTitledDisplayName adds "Dr. "; the constructor sets it
     * to true.
     */
    public boolean includeDrTitle;
    /**
     * Stored in the Realm column "firebaseSyncTracker". When it is null, markUpdated does nothing,
     * buildProfileUrl returns an empty string and fetchDoctorSeo cancels.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata metadata;
    public String displayName;
    public String emailAddress;
    public String mobileNumber;
    public String practiceType;
    public String displayPracticeAs;
    public String degree;
    public String medicalRegistrationNumber;
    public String city;
    public String state;
    public String country;
    /**
     * When true, markUpdated returns at once, so setters change fields without touching the sync
     * stamp.
     */
    public boolean syncSuppressed;

    public String pincode;
    public Document profileImage;
    public Document stamp;
    public Document letterhead;

    /**
     * Starts with sync stamping allowed and the "Dr." title on; setIncludeDrTitle does not call
     * markUpdated.
     */
    public Doctor() {
        syncSuppressed = false;
        this.setIncludeDrTitle(true);
    }

    // Stamps the sync metadata after a change unless syncing is suppressed
    private void markUpdated() {
        // The early return lets bulk or incoming writes set fields without marking them as local
        // edits.
        if (syncSuppressed) return;

        // With no metadata there is nowhere to record the change, so the setter's write still
        // happens but nothing is stamped.
        SyncMetadata metadata = this.getMetadata();
        if (metadata == null) {
            return;
        }

        metadata.setTimestamp(System.currentTimeMillis());
        metadata.setSynced(true);
        // The device ID goes into the metadata's localId, which toMap exports as updatedBy.
        metadata.setLocalId(AppUtils.getDeviceId());
    }

    public void setFirebaseUId(String firebaseUId) {
        this.realmSetFirebaseUId(firebaseUId);
        markUpdated();
    }

    public void setSeoPath(String seoPath) {
        this.realmSetSeoPath(seoPath);
        markUpdated();
    }

    /**
     * The Document setters (stamp, letterhead, signature, profile image) and the setters for
     * invitedBy, includeDrTitle and metadata do not call markUpdated.
     */
    public void setStamp(Document stamp) {
        this.realmSetStamp(stamp);
    }

    public void setIncludeDrTitle(boolean includeDrTitle) {
        this.realmSetIncludeDrTitle(includeDrTitle);
    }

    public void setInvitedBy(String invitedBy) {
        this.realmSetInvitedBy(invitedBy);
    }

    public void setMedicalRegistrationNumber(String medicalRegistrationNumber) {
        this.realmSetMedicalRegistrationNumber(medicalRegistrationNumber);
        markUpdated();
    }

    public void setMobileNumber(String mobileNumber) {
        this.realmSetMobileNumber(mobileNumber);
        markUpdated();
    }

    public void setPassword(String password) {
        this.realmSetPassword(password);
        markUpdated();
    }

    public void setLetterhead(Document letterhead) {
        this.realmSetLetterhead(letterhead);
    }

    public void setPincode(String pincode) {
        this.realmSetPincode(pincode);
        markUpdated();
    }

    public void setPracticeType(String practiceType) {
        this.realmSetPracticeType(practiceType);
        markUpdated();
    }

    public void setServerId(String serverId) {
        this.realmSetServerId(serverId);
        markUpdated();
    }

    public void setSignature(Document signature) {
        this.realmSetSignature(signature);
    }

    /**
     * Produces a flat map of profile fields for upload; clinics, documents, seoPath and syncTime
     * are not included.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();

        map.put("includeDrTitle", this.realmGetIncludeDrTitle());
        map.put("displayName", this.realmGetDisplayName());
        map.put("emailAddress", this.realmGetEmailAddress());
        map.put("mobileNumber", this.realmGetMobileNumber());
        map.put("password", this.realmGetPassword());
        map.put("practiceType", this.realmGetPracticeType());
        map.put("displayPracticeAs", this.realmGetDisplayPracticeAs());
        map.put("degree", this.realmGetDegree());
        map.put("medicalRegistrationNumber", this.realmGetMedicalRegistrationNumber());
        map.put("city", this.realmGetCity());
        map.put("state", this.realmGetState());
        map.put("country", this.realmGetCountry());
        map.put("pincode", this.realmGetPincode());

        map.put("serverId", this.realmGetServerId());
        map.put("firebaseUId", this.realmGetFirebaseUId());

        if(this.realmGetInvitedBy() != null) map.put("invitedBy", this.realmGetInvitedBy());

        // Without metadata the map still carries the audit keys: updatedOn is 0 and updatedBy is
        // the current device.
        if (this.realmGetMetadata() == null) {
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        }
        else {
            map.put("updatedOn", this.realmGetMetadata().getTimestamp());
            map.put("updatedBy", this.realmGetMetadata().getLocalId());
        }

        // A Firestore sentinel that the server replaces with its own write time, so uploadedAt
        // does not depend on the device clock.
        map.put("uploadedAt", FieldValue.serverTimestamp());

        return map;
    }

    public void setState(String state) {
        this.realmSetState(state);
        markUpdated();
    }

    public Document getProfileImage() {
        return this.realmGetProfileImage();
    }

    public String getCity() {
        return this.realmGetCity();
    }

    public RealmList<Clinic> getClinics() {
        return this.realmGetClinics();
    }

    public String getCountry() {
        return this.realmGetCountry();
    }

    public String getDegree() {
        return this.realmGetDegree();
    }

    /**
     * Follows the stored includeDrTitle flag; for example, a display name "A. Rao" becomes "Dr. A.
     * Rao" when the flag is true.
     */
    public String getTitledDisplayName() {
        if (this.realmGetIncludeDrTitle()) {
            return String.format(Locale.getDefault(), "Dr. %s", this.realmGetDisplayName());
        }
        else {
            return this.realmGetDisplayName();
        }
    }

    /**
     * Uses the caller's flag instead of the stored one, so one caller can add or drop the prefix
     * without changing the profile.
     */
    public String getTitledDisplayName(boolean includeDoctorPrefix) {
        if (includeDoctorPrefix) {
            return String.format(Locale.getDefault(), "Dr. %s", this.realmGetDisplayName());
        }
        else {
            return this.realmGetDisplayName();
        }
    }

    public String getDisplayPracticeAs() {
        return this.realmGetDisplayPracticeAs();
    }

    /**
     * With no metadata the result is an empty string. A null or empty SEO path falls back to the
     * Firebase UID, so "abc" gives "<appointmentsUrl>/doctor/abc", and with no path the UID takes
     * that last segment.
     */
    public String buildProfileUrl(String doctorSeoPath) {
        if (this.realmGetMetadata() == null) return "";

        if (doctorSeoPath == null || doctorSeoPath.isEmpty()) {
            return String.format(Locale.getDefault(),
                    "%s/doctor/%s",
                    ReminderTemplates.appointmentsUrl(),
                    this.realmGetFirebaseUId());
        }

        return String.format(Locale.getDefault(),
                "%s/doctor/%s",
                ReminderTemplates.appointmentsUrl(),
                doctorSeoPath);
    }

    /**
     * Combines the titled name from the stored flag with the profile URL; if buildProfileUrl
     * returns an empty string, the message ends with an empty link.
     */
    public String buildInviteMessage(String doctorSeoPath) {
        return String.format(Locale.getDefault(),
                "Hi, \n\nTo view details of %s and clinic check %s",
                getTitledDisplayName(),
                buildProfileUrl(doctorSeoPath));
    }

    /**
     * Returns a task that completes with the invite message, not with the raw SEO path.
     */
    public Task<String> fetchDoctorSeo() {
        // With no signed-in Firebase user, or with no metadata, the task is cancelled at once and
        // no function is called.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return Tasks.forCanceled();
        }

        if (this.realmGetMetadata() == null) {
            return Tasks.forCanceled();
        }

        // Bridges the callable's listeners to a single Task that the caller can observe.
        final TaskCompletionSource<String> source
                = new TaskCompletionSource<>();

        // Calls the "seo-getDoctorSeo" HTTPS callable in the asia-south1 region with no payload.
        FirebaseFunctions.getInstance("asia-south1")
                .getHttpsCallable("seo-getDoctorSeo")
                .call()
                .addOnSuccessListener(response -> {
                    // The response data is round-tripped through Gson into a JsonObject, so the
                    // key can be checked for absence and for JSON null.
                    JsonObject resultJson = new GsonBuilder()
                            .create()
                            .toJsonTree(response.getData())
                            .getAsJsonObject();

                    // A missing key or an explicit null both give a null path, which makes
                    // buildProfileUrl use the Firebase UID.
                    String doctorSeoPath = resultJson.has("doctorSeoPath")
                            && !resultJson.get("doctorSeoPath").isJsonNull()
                            ? resultJson.get("doctorSeoPath").getAsString()
                            : null;

                    source.setResult(buildInviteMessage(doctorSeoPath));
                })
                .addOnFailureListener(source::setException);

        return source.getTask();
    }

    public String getEmailAddress() {
        return this.realmGetEmailAddress();
    }

    public SyncMetadata getMetadata() {
        return this.realmGetMetadata();
    }

    public String getFirebaseUId() {
        return this.realmGetFirebaseUId();
    }

    public String getSeoPath() {
        return this.realmGetSeoPath();
    }

    public Document getStamp() {
        return this.realmGetStamp();
    }

    public String getMedicalRegistrationNumber() {
        return this.realmGetMedicalRegistrationNumber();
    }

    public String getMobileNumber() {
        return this.realmGetMobileNumber();
    }

    public String getPassword() {
        return this.realmGetPassword();
    }

    public Document getLetterhead() {
        return this.realmGetLetterhead();
    }

    public String getPincode() {
        return this.realmGetPincode();
    }

    public String getPracticeType() {
        return this.realmGetPracticeType();
    }

    public long getLocalId() {
        return this.realmGetLocalId();
    }

    public String getServerId() {
        return this.realmGetServerId();
    }

    public Document getSignature() {
        return this.realmGetSignature();
    }

    public String getState() {
        return this.realmGetState();
    }

    public boolean isIncludeDrTitle() {
        return this.realmGetIncludeDrTitle();
    }

    public void setProfileImage(Document profileImage) {
        this.realmSetProfileImage(profileImage);
    }

    public void setCity(String city) {
        this.realmSetCity(city);
        markUpdated();
    }

    /**
     * Replacing the clinic list stamps the metadata like the scalar setters do.
     */
    public void setClinics(RealmList<Clinic> clinics) {
        this.realmSetClinics(clinics);
        markUpdated();
    }

    public void setCountry(String country) {
        this.realmSetCountry(country);
        markUpdated();
    }

    /**
     * Unlike most setters, the value is not exported by toMap, yet the change is still stamped.
     */
    public void setSyncTime(long syncTime) {
        this.realmSetSyncTime(syncTime);
        markUpdated();
    }

    public void setDegree(String degree) {
        this.realmSetDegree(degree);
        markUpdated();
    }

    public void setDisplayName(String displayName) {
        this.realmSetDisplayName(displayName);
        markUpdated();
    }

    public void setDisplayPracticeAs(String displayPracticeAs) {
        this.realmSetDisplayPracticeAs(displayPracticeAs);
        markUpdated();
    }

    public void setEmailAddress(String emailAddress) {
        this.realmSetEmailAddress(emailAddress);
        markUpdated();
    }

    /**
     * Does not call markUpdated, so attaching new metadata does not stamp it.
     */
    public void setMetadata(SyncMetadata metadata) {
        this.realmSetMetadata(metadata);
    }

    public int pendingSyncCount(long timeThreshold) {
        return 0;
    }

    public void realmSetFirebaseUId(String firebaseUId) {
        this.firebaseUId = firebaseUId;
    }

    public void realmSetSeoPath(String seoPath) {
        this.seoPath = seoPath;
    }

    public void realmSetPassword(String password) {
        this.password = password;
    }

    public Document realmGetSignature() {
        return this.signature;
    }

    public String realmGetFirebaseUId() {
        return this.firebaseUId;
    }

    public String realmGetMobileNumber() {
        return this.mobileNumber;
    }

    public Document realmGetStamp() {
        return this.stamp;
    }

    public String realmGetSeoPath() {
        return this.seoPath;
    }

    public void realmSetInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    public void realmSetMedicalRegistrationNumber(String medicalRegistrationNumber) {
        this.medicalRegistrationNumber = medicalRegistrationNumber;
    }

    public void realmSetServerId(String serverId) {
        this.serverId = serverId;
    }

    public void realmSetMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String realmGetDisplayName() {
        return this.displayName;
    }

    public boolean realmGetIncludeDrTitle() {
        return this.includeDrTitle;
    }

    public void realmSetLetterhead(Document letterhead) {
        this.letterhead = letterhead;
    }

    public void realmSetIncludeDrTitle(boolean includeDrTitle) {
        this.includeDrTitle = includeDrTitle;
    }

    public void realmSetProfileImage(Document profileImage) {
        this.profileImage = profileImage;
    }

    public void realmSetStamp(Document stamp) {
        this.stamp = stamp;
    }

    public void realmSetDegree(String degree) {
        this.degree = degree;
    }

    public void realmSetDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String realmGetDisplayPracticeAs() {
        return this.displayPracticeAs;
    }

    public Document realmGetProfileImage() {
        return this.profileImage;
    }

    public void realmSetClinics(RealmList<Clinic> clinics) {
        this.clinics = clinics;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public String realmGetCountry() {
        return this.country;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public String realmGetEmailAddress() {
        return this.emailAddress;
    }

    public void realmSetMetadata(SyncMetadata metadata) {
        this.metadata = metadata;
    }

    public SyncMetadata realmGetMetadata() {
        return this.metadata;
    }

    public void realmSetSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long realmGetSyncTime() {
        return this.syncTime;
    }

    public void realmSetSignature(Document signature) {
        this.signature = signature;
    }

    public String realmGetInvitedBy() {
        return this.invitedBy;
    }

    public void realmSetEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void realmSetPracticeType(String practiceType) {
        this.practiceType = practiceType;
    }

    public void realmSetCountry(String country) {
        this.country = country;
    }

    public String realmGetServerId() {
        return this.serverId;
    }

    public void realmSetDisplayPracticeAs(String displayPracticeAs) {
        this.displayPracticeAs = displayPracticeAs;
    }

    public RealmList<Clinic> realmGetClinics() {
        return this.clinics;
    }

    public String realmGetDegree() {
        return this.degree;
    }

    public String realmGetMedicalRegistrationNumber() {
        return this.medicalRegistrationNumber;
    }

    public String realmGetPincode() {
        return this.pincode;
    }

    public String realmGetCity() {
        return this.city;
    }

    public void realmSetCity(String city) {
        this.city = city;
    }

    public String realmGetPassword() {
        return this.password;
    }

    public String realmGetPracticeType() {
        return this.practiceType;
    }

    public void realmSetState(String state) {
        this.state = state;
    }

    public Document realmGetLetterhead() {
        return this.letterhead;
    }

    public String realmGetState() {
        return this.state;
    }

    public void realmSetPincode(String pincode) {
        this.pincode = pincode;
    }
}
