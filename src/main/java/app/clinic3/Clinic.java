/*
 * Holds one clinic's profile as a Realm object and turns it into a Firestore-ready map and a
 * shareable text message. Most setters write a field and then call updateSyncMetadata, which
 * restamps the shared auditInfo with the current time and device id unless syncSuppressed is set
 * or auditInfo is null. toMap and the share builders read the same fields and fill gaps from
 * device defaults. fetchShareMessage produces a Task whose text is assembled by buildShareMessage
 * from buildClinicInfo and, for online clinics, buildClinicLink with an SEO path fetched from a
 * Firebase callable.
 */
package app.clinic3;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.clinic2.ReminderTemplates;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.util.AppUtils;

public class Clinic extends RealmObject {

    public String displayName;
    public String phoneNumber;
    public String address;

    public String city;
    public String state;
    public String country;
    public String pincode;
    public String timeZone;
    public String timeZoneReadable;

    /**
     * Stored in the Realm column named logoDocument; setLocation does not restamp auditInfo.
     */
    @io.realm.annotations.RealmField(name = "logoDocument")
    public Document location;

    /**
     * Each DaySchedule is converted by its own toMap into the clinicTimes list that toMap sends.
     */
    public RealmList<DaySchedule> clinicTimes;
    /**
     * Free text shown after "Timing:" in the share message and sent unchanged by toMap.
     */
    public String printableClinicTimings;
    /**
     * setClinicType stores an enum name here; toMap reports null or empty as IN_PERSON, while
     * getClinicTypeOrDefault substitutes only for null.
     */
    public String clinicType;
    public double onlineBookingAmount;
    public boolean onlineAppointmentEnabled;

    /**
     * Stored in the firebaseSyncTracker column; supplies the Firestore id for links and the
     * updatedOn and updatedBy values, and is the object updateSyncMetadata restamps.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata auditInfo;
    /**
     * Realm primary key; toMap does not send this value but puts a server timestamp sentinel under
     * the same key.
     */
    @PrimaryKey
    public long uploadedAt;
    @Ignore
    public boolean syncSuppressed = false;

    /**
     * Realm model classes need a public no-argument constructor; the explicit values match Java's
     * defaults for double and boolean.
     */
    public Clinic(){
        onlineBookingAmount = 0;
        onlineAppointmentEnabled = false;
    }

    public long getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(long uploadedAt) {
        this.uploadedAt = uploadedAt;
    }


    public void setTimeZoneReadable(String timeZoneReadable) {
        this.timeZoneReadable = timeZoneReadable;
        updateSyncMetadata();
    }

    /**
     * Unlike setTimeZoneReadable, this does not restamp auditInfo.
     */
    public void setTimeZoneId(String timeZoneId) {
        this.timeZone = timeZoneId;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
        updateSyncMetadata();
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
        updateSyncMetadata();
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        updateSyncMetadata();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        updateSyncMetadata();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        updateSyncMetadata();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        updateSyncMetadata();
    }

    public SyncMetadata getAuditInfo() {
        return auditInfo;
    }

    public void setAuditInfo(SyncMetadata auditInfo) {
        this.auditInfo = auditInfo;
    }

    public RealmList<DaySchedule> getClinicTimes() {
        return clinicTimes;
    }

    public void setClinicTimes(RealmList<DaySchedule> clinicTimes) {
        this.clinicTimes = clinicTimes;
        updateSyncMetadata();
    }

    public String getPrintableClinicTimings() {
        return printableClinicTimings;
    }

    public void setPrintableClinicTimings(String printableClinicTimings) {
        this.printableClinicTimings = printableClinicTimings;
        updateSyncMetadata();
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
        updateSyncMetadata();
    }


    /**
     * Stores the enum constant's name, so IN_PERSON becomes "IN_PERSON"; a null argument throws
     * NullPointerException at name().
     */
    public void setClinicType(ReminderTemplates.ConsultationType consultationType) {
        this.clinicType = consultationType.name();
        updateSyncMetadata();
    }

    public String getClinicTypeOrDefault() {
        if (clinicType == null) {
            return ReminderTemplates.ConsultationType.IN_PERSON.name();
        }
        return clinicType;
    }

    public double getOnlineBookingAmount() {
        return onlineBookingAmount;
    }

    public void setOnlineBookingAmount(double onlineBookingAmount) {
        this.onlineBookingAmount = onlineBookingAmount;
        updateSyncMetadata();
    }

    public void setOnlineAppointmentEnabled(boolean onlineAppointmentEnabled) {
        this.onlineAppointmentEnabled = onlineAppointmentEnabled;
        updateSyncMetadata();
    }

    public boolean isOnlineAppointmentEnabled() {
        return onlineAppointmentEnabled;
    }

    public Document getLocation() {
        return location;
    }

    public void setLocation(Document location) {
        this.location = location;
    }

    /**
     * Only null falls back to the device zone ID; an empty string is returned unchanged, whereas
     * toMap also replaces empty values.
     */
    public String getTimeZoneOrDefault() {
        TimeZone tz = TimeZone.getDefault();
        return (timeZone != null)? timeZone : tz.getID();
    }

    /**
     * Builds the Firestore document map; doctorId comes from the passed Doctor, not from any
     * stored link. Missing clinicType, timeZone and timeZoneReadable are filled from IN_PERSON and
     * the device default zone, so a clinic with timeZone null on a device set to Asia/Kolkata
     * sends "Asia/Kolkata".
     */
    public Map<String, Object> toMap(Doctor doctor) {
        TimeZone tz = TimeZone.getDefault();
        Map<String, Object> clinicMap = new HashMap<>();
        clinicMap.put("doctorId", doctor.getFirebaseUId());
        clinicMap.put("onlineAppointmentEnabled", isOnlineAppointmentEnabled());
        clinicMap.put("onlineBookingAmount", getOnlineBookingAmount());
        clinicMap.put("displayName", getDisplayName());
        clinicMap.put("phoneNumber", getPhoneNumber());
        clinicMap.put("address", getAddress());
        clinicMap.put("city", getCity());
        clinicMap.put("state", getState());
        clinicMap.put("country", getCountry());
        clinicMap.put("pincode", getPincode());
        if (clinicType == null || clinicType.isEmpty()){
            clinicMap.put("clinicType", ReminderTemplates.ConsultationType.IN_PERSON.name());
        } else {
            clinicMap.put("clinicType", clinicType);
        }
        if (timeZone == null || timeZone.isEmpty()) {
            clinicMap.put("timeZone", tz.getID());
        } else {
            clinicMap.put("timeZone", timeZone);
        }
        if (timeZoneReadable == null || timeZoneReadable.isEmpty()) {
            clinicMap.put("timeZoneReadable", tz.getDisplayName());
        } else {
            clinicMap.put("timeZoneReadable", timeZoneReadable);
        }
        // Iterates getClinicTimes directly, so clinicTimes must be non-null here; an empty list
        // gives an empty clinicTimes array.
        List<Map<String, Object>> clinicTimings = new ArrayList<>();
        for (DaySchedule daySchedule : getClinicTimes()){
            clinicTimings.add(daySchedule.toMap());
        }
        clinicMap.put("clinicTimes", clinicTimings);
        clinicMap.put("printableClinicTimings", getPrintableClinicTimings());
        // Without auditInfo the map reports updatedOn 0 and this device as updatedBy; otherwise it
        // copies the last stamp written by updateSyncMetadata.
        if (getAuditInfo() == null) {
            clinicMap.put("updatedOn", 0);
            clinicMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            clinicMap.put("updatedOn", getAuditInfo().getTimestamp());
            clinicMap.put("updatedBy", getAuditInfo().getLocalId());
        }
        // FieldValue.serverTimestamp() is a sentinel that Firestore replaces with the server's
        // time when the map is written.
        clinicMap.put("uploadedAt", FieldValue.serverTimestamp());
        return clinicMap;
    }

    @Override
    public String toString() {
        // Pretty-printed JSON of toMap built with a freshly constructed Doctor, so doctorId does
        // not reflect the clinic's own doctor; any exception prints a stack trace and yields an
        // empty string.
        try {
            return (new GsonBuilder().setPrettyPrinting().create()).toJson(toMap(new Doctor()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Without auditInfo there is no Firestore id, so the link is empty. A non-empty seoPath wins
     * over the Firestore id: with seoPath "city-care" the result is the appointments URL followed
     * by /clinic/city-care.
     */
    public String buildClinicLink(String seoPath) {
        if (getAuditInfo() == null) {
            return "";
        }
        if (seoPath == null || seoPath.isEmpty()) {
            return String.format(Locale.getDefault(), "%s/clinic/%s", ReminderTemplates.appointmentsUrl(),
                    getAuditInfo().getFirestoreId());
        } else {
            return String.format(Locale.getDefault(), "%s/clinic/%s", ReminderTemplates.appointmentsUrl(),
                    seoPath);
        }
    }

    /**
     * The booking paragraph, and so the link, is appended only when online appointments are
     * enabled; otherwise seoPath is ignored.
     */
    public String buildShareMessage(Doctor doctor, String seoPath){
        String clinicInfo = buildClinicInfo(doctor);
        if (isOnlineAppointmentEnabled()) {
            return clinicInfo + buildAppointmentBookingInfo(seoPath);
        } else {
            return clinicInfo;
        }
    }

    /**
     * The result of Tasks.forCanceled() is returned when no user is signed in or the clinic has no audit
     * info. The offline case completes at once with no network call. The online case waits for the
     * seo-getClinicSeo callable in the asia-south1 region.
     */
    public Task<String> fetchShareMessage(Doctor doctor) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return Tasks.forCanceled();
        }
        if (getAuditInfo() == null) {
            return Tasks.forCanceled();
        }
        // The completion source lets the callable's listeners finish the Task returned below.
        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();

        // Offline clinics need no SEO path, so null is passed and the message is just the clinic
        // details.
        if (!isOnlineAppointmentEnabled()){
            tcs.setResult(buildShareMessage(doctor, null));
            return tcs.getTask();
        }

        // Sends a one-entry map of clinicId to the Firestore id; the success listener converts
        // whatever data comes back into a JSON object so clinicSeoPath can be looked up.
        com.google.firebase.functions.FirebaseFunctions.getInstance("asia-south1")
                .getHttpsCallable("seo-getClinicSeo")
                .call(Collections.singletonMap("clinicId", getAuditInfo().getFirestoreId())).addOnSuccessListener(response -> {
                    Gson gson = (new GsonBuilder()).create();
                    JsonObject jsonObject =  gson.toJsonTree(response.getData()).getAsJsonObject();
                    // When the response lacks clinicSeoPath as a string, the link falls back to
                    // the Firestore id.
                    String clinicSeoPath = (jsonObject.has("clinicSeoPath") && jsonObject.get("clinicSeoPath").isJsonPrimitive())
                            ? jsonObject.get("clinicSeoPath").getAsString() : null;
                    // Call failures go to tcs::setException, so the returned task fails instead of hanging.
                    tcs.setResult(buildShareMessage(doctor, clinicSeoPath));
        }).addOnFailureListener(tcs::setException);

        // Returned still pending; it completes in one of the listeners above.
        return tcs.getTask();
    }

    /**
     * Fills nine %s slots in order: the doctor's titled name, clinic name, address, city and
     * state, country and pincode, phone, and timings; any null field prints as the text null.
     */
    private String buildClinicInfo(Doctor doctor){
        return String.format(Locale.getDefault(), "Hello,\n\nHere are the details of the clinic:\n\n" +
                        "%s,\n%s\nAddress: %s\n%s, %s\n%s - %s\nPhone: %s\nTiming: %s",
                doctor.getTitledDisplayName(),
                getDisplayName(),
                getAddress(),
                getCity(),
                getState(),
                getCountry(),
                getPincode(),
                getPhoneNumber(),
                getPrintableClinicTimings());
    }

    /**
     * Adds two blank lines, the link from buildClinicLink and a closing thank-you.
     */
    private String buildAppointmentBookingInfo(String seoPath) {
        return String.format(Locale.getDefault(),
                "\n\nBook Appointment at this clinic using the link %s\n\nThank you.", buildClinicLink(seoPath));
    }


    /** Stamps the sync metadata with the current time and device, unless suppressed. */
    private void updateSyncMetadata(){
        // While suppressed, field writes leave the audit timestamp and device id as they were.
        if (syncSuppressed) {
            return;
        }
        SyncMetadata syncMetadata = getAuditInfo();
        // Nothing to stamp until setAuditInfo has supplied metadata.
        if (syncMetadata == null){
            return;
        }
        // Writes the current epoch milliseconds, marks the metadata synced and records this
        // device's id; toMap later reports these as updatedOn and updatedBy.
        syncMetadata.setTimestamp(System.currentTimeMillis());
        syncMetadata.setSynced(true);
        syncMetadata.setLocalId(AppUtils.getDeviceId());
    }
}
