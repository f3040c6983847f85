package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import in.lanbemex.android.CalendarActivity;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.d2_2;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;


import proxy.Initializable;

/**
 * Realm model for a calendar entry. Public getters and setters delegate to the short-named
 * accessors from d2_2; setters other than setLocation and setSyncMetadata also refresh the sync
 * metadata.
 */
@io.realm.annotations.RealmClass(name = "DoctorCalendarEvent")
public class CalendarEvent extends RealmObject implements d2_2 {
    @PrimaryKey
    public long id;
    public AppointmentReminder reminderTime;
    public AppointmentReminder endTime;
    public AppointmentReminder startTime;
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
    public boolean syncSuppressed;

    public CalendarEvent() {
        // Only runs when the instance is also Initializable; a plain CalendarEvent skips it.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
        // Set after initialize() so that hook cannot leave stamping turned off on a new object.
        syncSuppressed = false;
    }

    // Stamps the sync metadata with the current time and device after a local change.
    private void markModified() {
        // While syncSuppressed is true, edits leave the metadata untouched, so updatedOn and
        // updatedBy in toMap keep their earlier values.
        if (syncSuppressed) return;
        SyncMetadata meta = getSyncMetadata();
        // With no metadata attached there is nothing to stamp, and toMap then reports updatedOn as
        // 0.
        if (meta == null) return;

        long now = System.currentTimeMillis();

        meta.setTimestamp(now);
        // The flag is set to true on every local edit, not cleared.
        meta.setSynced(true);
        // The device id becomes updatedBy in toMap.
        meta.setLocalId(AppUtils.getDeviceId());
    }

    public SyncMetadata getSyncMetadata() {
        return d();
    }

    public void setSyncMetadata(SyncMetadata syncMetadata) {
        c(syncMetadata);
    }

    public Clinic getClinic() {
        return X5();
    }

    public void setClinic(Clinic clinic) {
        q8(clinic);
        markModified();
    }

    public int getEventDate() {
        return h5();
    }

    public void setEventDate(int eventDate) {
        Q4(eventDate);
        markModified();
    }

    public int getMinutesFromMidnight() {
        return d8();
    }

    public void setMinutesFromMidnight(int minutesFromMidnight) {
        I0(minutesFromMidnight);
        markModified();
    }

    public int getDurationInMinutes() {
        return H5();
    }

    public void setDurationInMinutes(int durationInMinutes) {
        f6(durationInMinutes);
        markModified();
    }

    public String getNote() {
        return E();
    }

    public void setNote(String note) {
        o0(note);
        markModified();
    }

    public boolean isDeleted() {
        return I();
    }

    public void setDeleted(boolean deleted) {
        d0(deleted);
        markModified();
    }

    public CalendarActivity.EventType getEventType() {
        // valueOf throws if the stored name is null or matches no EventType constant.
        return CalendarActivity.EventType.valueOf(u1());
    }

    public void setEventType(CalendarActivity.EventType eventType) {
        // Stored by constant name, so renaming an EventType constant breaks reading older rows.
        W6(eventType.name());
        markModified();
    }

    public Patient getAppointment() {
        return g();
    }

    public void setAppointment(Patient appointment) {
        h(appointment);
        markModified();
    }

    public long getId() {
        return b();
    }

    public ServiceCharge getService() {
        return n0();
    }

    public void setService(ServiceCharge service) {
        S(service);
        markModified();
    }

    public PatientAge getLocation() {
        return Z7();
    }

    public void setLocation(PatientAge location) {
        // Unlike the other setters, this does not refresh the sync metadata.
        u8(location);
    }

    public AppointmentReminder getReminderTime() {
        return K5();
    }

    public AppointmentReminder getEndTime() {
        return j8();
    }

    public void setEndTime(AppointmentReminder endTime) {
        Z8(endTime);
        markModified();
    }

    public AppointmentReminder getStartTime() {
        return U3();
    }

    public void setStartTime(AppointmentReminder startTime) {
        x5(startTime);
        markModified();
    }

    /**
     * Builds the upload payload. Patient, service and clinic ids go in only for APPOINTMENT
     * events; the clinic is read without a null check, so an appointment must have a clinic set.
     */
    public Map<String, Object> toMap(Doctor doctor) {
        Map<String, Object> map = new HashMap<>();
        map.put("doctorId", doctor.getFirebaseUId());
        // The raw stored string is written here, but getEventType on the next line parses it, so
        // an unknown name throws before the map is finished.
        map.put("eventType", u1());
        if (getEventType() == CalendarActivity.EventType.APPOINTMENT) {
            if (g() != null) map.put("patientId", g().getAuditInfo().getFirestoreId());
            if (n0() != null) map.put("serviceId", n0().getCurrentUpdatedByUser().getFirestoreId());
            map.put("clinicId", X5().getAuditInfo().getFirestoreId());
        }
        map.put("eventDate", h5());
        map.put("minutesFromMidnight", d8());
        map.put("durationInMinutes", H5());
        map.put("note", E());
        map.put("isDeleted", I());
        // Without metadata the record reports updatedOn 0 and this device as updater.
        if (d() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", d().getTimestamp());
            map.put("updatedBy", d().getLocalId());
        }
        // uploadedAt is taken at build time, so two calls on the same object give different
        // values.
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    @Override
    public void a(long id) {
        this.id = id;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public String E() {
        return note;
    }

    @Override
    public int H5() {
        return durationInMinutes;
    }

    @Override
    public boolean I() {
        return deleted;
    }

    @Override
    public void I0(int minutesFromMidnight) {
        this.minutesFromMidnight = minutesFromMidnight;
    }

    @Override
    public AppointmentReminder K5() {
        return reminderTime;
    }

    @Override
    public void Q4(int eventDate) {
        this.eventDate = eventDate;
    }

    @Override
    public void S(ServiceCharge appointment) {
        this.service = appointment;
    }

    @Override
    public AppointmentReminder U3() {
        return startTime;
    }

    @Override
    public void W6(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public Clinic X5() {
        return clinic;
    }

    @Override
    public PatientAge Z7() {
        return location;
    }

    @Override
    public void Z8(AppointmentReminder appointment) {
        this.endTime = appointment;
    }

    @Override
    public void c(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    @Override
    public SyncMetadata d() {
        return syncMetadata;
    }

    @Override
    public void d0(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int d8() {
        return minutesFromMidnight;
    }

    @Override
    public void f6(int durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    @Override
    public Patient g() {
        return appointment;
    }

    @Override
    public void h(Patient appointment) {
        this.appointment = appointment;
    }

    @Override
    public int h5() {
        return eventDate;
    }

    @Override
    public AppointmentReminder j8() {
        return endTime;
    }

    @Override
    public ServiceCharge n0() {
        return service;
    }

    @Override
    public void o0(String note) {
        this.note = note;
    }

    @Override
    public void q8(Clinic clinic) {
        this.clinic = clinic;
    }

    @Override
    public String u1() {
        return eventType;
    }

    @Override
    public void u8(PatientAge location) {
        this.location = location;
    }

    @Override
    public void x5(AppointmentReminder startTime) {
        this.startTime = startTime;
    }

    @Override
    public void y4(AppointmentReminder reminderTime) {
        this.reminderTime = reminderTime;
    }
}
