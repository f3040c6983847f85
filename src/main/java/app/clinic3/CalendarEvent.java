/*
 * Realm model for one calendar entry that can be turned into a map for upload to Cloud Firestore.
 * Each tracked setter writes its field through the accessor and then calls markModified, which
 * stamps the attached SyncMetadata with the current time and device id unless stamping is turned
 * off or no metadata is attached. toMap reads the same accessors and copies that stamp into
 * updatedOn and updatedBy, so the stamp left by the last tracked setter is what gets uploaded. The
 * event type is stored as the enum constant's name and converted back with valueOf on read.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import in.lanbemex.android.CalendarActivity;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_CalendarEventRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;


import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for a calendar entry. Public getters and setters delegate to the short-named
 * accessors from app_clinic3_CalendarEventRealmProxyInterface; setters other than setLocation and setSyncMetadata also refresh the sync
 * metadata.
 */
@io.realm.annotations.RealmClass(name = "DoctorCalendarEvent")
public class CalendarEvent extends RealmObject implements app_clinic3_CalendarEventRealmProxyInterface {
    @PrimaryKey
    public long id;
    /**
     * Has a getter but no public setter; it is only written through realmSet$reminderTime.
     */
    public AppointmentReminder reminderTime;
    public AppointmentReminder endTime;
    public AppointmentReminder startTime;
    /**
     * Holds the name() of a CalendarActivity.EventType constant; getEventType fails if it is null
     * or not a constant name.
     */
    public String eventType;
    public int eventDate;
    public int minutesFromMidnight;
    public int durationInMinutes;
    @io.realm.annotations.RealmField(name = "patient")
    public Patient appointment;
    public ServiceCharge service;
    public Clinic clinic;
    @io.realm.annotations.RealmField(name = "onlineAppointment")
    public PatientAge location;
    public String note;
    @io.realm.annotations.RealmField(name = "isDeleted")
    public boolean deleted;
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata syncMetadata;
    /**
     * While true, markModified returns at once, so tracked setters change their field without
     * touching the sync stamp.
     */
    public boolean syncSuppressed;

    public CalendarEvent() {
        // Only runs when the instance is also RealmObjectProxy; a plain CalendarEvent skips it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Every new instance starts with stamping enabled.
        syncSuppressed = false;
    }

    // Stamps the sync metadata with the current time and device after a local change.
    private void markModified() {
        // Nothing is stamped while syncSuppressed is true or when no SyncMetadata is attached;
        // callers get no signal either way.
        if (syncSuppressed) return;
        SyncMetadata meta = getSyncMetadata();
        if (meta == null) return;

        // The timestamp is in milliseconds since the epoch; the synced flag is set to true and the
        // local id to this device on every stamp, so the last tracked setter called decides all
        // three values.
        long now = System.currentTimeMillis();

        meta.setTimestamp(now);
        meta.setSynced(true);
        meta.setLocalId(AppUtils.getDeviceId());
    }

    public SyncMetadata getSyncMetadata() {
        return realmGet$syncMetadata();
    }

    /**
     * Attaching metadata does not stamp it; only a later tracked setter does.
     */
    public void setSyncMetadata(SyncMetadata syncMetadata) {
        realmSet$syncMetadata(syncMetadata);
    }

    public Clinic getClinic() {
        return realmGet$clinic();
    }

    public void setClinic(Clinic clinic) {
        realmSet$clinic(clinic);
        markModified();
    }

    public int getEventDate() {
        return realmGet$eventDate();
    }

    public void setEventDate(int eventDate) {
        realmSet$eventDate(eventDate);
        markModified();
    }

    public int getMinutesFromMidnight() {
        return realmGet$minutesFromMidnight();
    }

    public void setMinutesFromMidnight(int minutesFromMidnight) {
        realmSet$minutesFromMidnight(minutesFromMidnight);
        markModified();
    }

    public int getDurationInMinutes() {
        return realmGet$durationInMinutes();
    }

    public void setDurationInMinutes(int durationInMinutes) {
        realmSet$durationInMinutes(durationInMinutes);
        markModified();
    }

    public String getNote() {
        return realmGet$note();
    }

    public void setNote(String note) {
        realmSet$note(note);
        markModified();
    }

    public boolean isDeleted() {
        return realmGet$deleted();
    }

    public void setDeleted(boolean deleted) {
        realmSet$deleted(deleted);
        markModified();
    }

    public CalendarActivity.EventType getEventType() {
        // Enum.valueOf throws NullPointerException when no type was stored and
        // IllegalArgumentException when the stored string names no constant.
        return CalendarActivity.EventType.valueOf(realmGet$eventType());
    }

    public void setEventType(CalendarActivity.EventType eventType) {
        // Stores the constant's name, for example APPOINTMENT, which is also the raw string toMap
        // sends as eventType; a null argument throws before anything is written.
        realmSet$eventType(eventType.name());
        markModified();
    }

    public Patient getAppointment() {
        return realmGet$appointment();
    }

    public void setAppointment(Patient appointment) {
        realmSet$appointment(appointment);
        markModified();
    }

    public long getId() {
        return realmGet$id();
    }

    public ServiceCharge getService() {
        return realmGet$service();
    }

    public void setService(ServiceCharge service) {
        realmSet$service(service);
        markModified();
    }

    public PatientAge getLocation() {
        return realmGet$location();
    }

    public void setLocation(PatientAge location) {
        realmSet$location(location);
    }

    public AppointmentReminder getReminderTime() {
        return realmGet$reminderTime();
    }

    public AppointmentReminder getEndTime() {
        return realmGet$endTime();
    }

    public void setEndTime(AppointmentReminder endTime) {
        realmSet$endTime(endTime);
        markModified();
    }

    public AppointmentReminder getStartTime() {
        return realmGet$startTime();
    }

    public void setStartTime(AppointmentReminder startTime) {
        realmSet$startTime(startTime);
        markModified();
    }

    /**
     * Builds the upload map from the accessor values; doctor must be non-null since its Firebase
     * uid becomes doctorId.
     */
    public Map<String, Object> toMap(Doctor doctor) {
        Map<String, Object> map = new HashMap<>();
        map.put("doctorId", doctor.getFirebaseUId());
        map.put("eventType", realmGet$eventType());
        // Only APPOINTMENT events carry patientId, serviceId and clinicId; getEventType here needs
        // a stored type, so an event with none throws before any of these are added.
        if (getEventType() == CalendarActivity.EventType.APPOINTMENT) {
            // Patient and service ids are added only when those links are set; the clinic link is
            // read without a null check, so an APPOINTMENT event needs a clinic.
            if (realmGet$appointment() != null) map.put("patientId", realmGet$appointment().getAuditInfo().getFirestoreId());
            if (realmGet$service() != null) map.put("serviceId", realmGet$service().getCurrentUpdatedByUser().getFirestoreId());
            map.put("clinicId", realmGet$clinic().getAuditInfo().getFirestoreId());
        }
        map.put("eventDate", realmGet$eventDate());
        map.put("minutesFromMidnight", realmGet$minutesFromMidnight());
        map.put("durationInMinutes", realmGet$durationInMinutes());
        map.put("note", realmGet$note());
        map.put("isDeleted", realmGet$deleted());
        // With no metadata attached the map reports updatedOn 0 and this device as updatedBy;
        // otherwise it copies the timestamp and local id from the last stamp, e.g. a setNote call
        // at time T leaves updatedOn T and updatedBy this device.
        if (realmGet$syncMetadata() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", realmGet$syncMetadata().getTimestamp());
            map.put("updatedBy", realmGet$syncMetadata().getLocalId());
        }
        // FieldValue.serverTimestamp() is a sentinel that Firestore replaces with the server's
        // time when the document is written, so uploadedAt is not known locally.
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    /**
     * The realmGet$/realmSet$ methods below read and write the public fields directly; on a
     * managed object Realm's proxy subclass overrides them so values go to the database. They
     * never stamp sync metadata, so code that must skip stamping can call them instead of the
     * public setters.
     */
    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public int realmGet$durationInMinutes() {
        return durationInMinutes;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public void realmSet$minutesFromMidnight(int minutesFromMidnight) {
        this.minutesFromMidnight = minutesFromMidnight;
    }

    @Override
    public AppointmentReminder realmGet$reminderTime() {
        return reminderTime;
    }

    @Override
    public void realmSet$eventDate(int eventDate) {
        this.eventDate = eventDate;
    }

    @Override
    public void realmSet$service(ServiceCharge appointment) {
        this.service = appointment;
    }

    @Override
    public AppointmentReminder realmGet$startTime() {
        return startTime;
    }

    @Override
    public void realmSet$eventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public Clinic realmGet$clinic() {
        return clinic;
    }

    @Override
    public PatientAge realmGet$location() {
        return location;
    }

    @Override
    public void realmSet$endTime(AppointmentReminder appointment) {
        this.endTime = appointment;
    }

    @Override
    public void realmSet$syncMetadata(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    @Override
    public SyncMetadata realmGet$syncMetadata() {
        return syncMetadata;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int realmGet$minutesFromMidnight() {
        return minutesFromMidnight;
    }

    @Override
    public void realmSet$durationInMinutes(int durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    @Override
    public Patient realmGet$appointment() {
        return appointment;
    }

    @Override
    public void realmSet$appointment(Patient appointment) {
        this.appointment = appointment;
    }

    @Override
    public int realmGet$eventDate() {
        return eventDate;
    }

    @Override
    public AppointmentReminder realmGet$endTime() {
        return endTime;
    }

    @Override
    public ServiceCharge realmGet$service() {
        return service;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public void realmSet$clinic(Clinic clinic) {
        this.clinic = clinic;
    }

    @Override
    public String realmGet$eventType() {
        return eventType;
    }

    @Override
    public void realmSet$location(PatientAge location) {
        this.location = location;
    }

    @Override
    public void realmSet$startTime(AppointmentReminder startTime) {
        this.startTime = startTime;
    }

    /**
     * The only writer of reminderTime in this class.
     */
    @Override
    public void realmSet$reminderTime(AppointmentReminder reminderTime) {
        this.reminderTime = reminderTime;
    }
}
