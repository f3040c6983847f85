/*
 * Records one reported complaint for a visit with an optional duration and unit, stored as
 * VisitComplaint, keyed by recordId and linked to a shared Complaint record. fromMap reuses a
 * Complaint whose text matches case-insensitively or creates one, bumps that complaint's count,
 * and then creates the symptom. toMap works the other way, starting from the complaint's own map
 * and adding the duration fields.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.app_clinic3_SymptomRealmProxyInterface;

import java.util.Map;

import app.clinic2.ReminderTemplates;

import app.data.RealmController;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "VisitComplaint")
public class Symptom extends RealmObject implements app_clinic3_SymptomRealmProxyInterface {

    @PrimaryKey
    public long recordId;

    public Complaint complaint;

    public double duration;

    public String durationUnit;


    public Symptom() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }
    }

    /**
     * Both realm.createObject calls need an open write transaction on realm, and new ids come from
     * RealmController.generateNextIdIn. Returns null only when the complaintText key is absent; a
     * key present with a null value still proceeds.
     */
    public static Symptom fromMap(Map<String, Object> map, Realm realm) {
        if (!map.containsKey("complaintText")) return null;

        String complaintText = (String) map.get("complaintText");
        double duration = 0.0;
        ReminderTemplates.DurationUnit durationUnit = null;

        // The cast unboxes, so duration must be stored as a Double: an Integer or Long value
        // throws ClassCastException, and null throws NullPointerException.
        if (map.containsKey("duration"))
            duration = (double) map.get("duration");
        // A non-null unit must exactly name a ReminderTemplates.DurationUnit constant, or valueOf
        // throws IllegalArgumentException.
        if (map.containsKey("durationUnit"))
            if (map.get("durationUnit") != null)
                durationUnit = ReminderTemplates.DurationUnit.valueOf((String) map.get("durationUnit"));

        // case-insensitive match so differently cased input reuses the same complaint
        Complaint complaint = realm.where(Complaint.class).equalTo("complaintText", complaintText, Case.INSENSITIVE).findFirst();
        if (complaint == null) {
            // A new complaint receives its text through setText, so the stored text is trimmed and
            // capped at 150 characters.
            complaint = realm.createObject(Complaint.class, RealmController.getInstance().generateNextIdIn(Complaint.class, realm));
            complaint.setText(complaintText);
        }

        Symptom symptom = realm.createObject(Symptom.class, RealmController.getInstance().generateNextIdIn(Symptom.class, realm));
        // Increments on every call, for reused and new complaints alike, so a complaint at 3
        // becomes 4.
        complaint.setCount(complaint.getCount() + 1);
        symptom.setComplaint(complaint);
        // A duration of 0 or below leaves the field at its default, and a null unit leaves the
        // unit unset.
        if (duration > 0) symptom.setDuration(duration);
        if (durationUnit != null) symptom.setDurationUnit(durationUnit);
        return symptom;
    }

    /**
     * complaint must be non-null. duration and durationUnit are always added, and durationUnit may
     * be null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = this.realmGet$complaint().toMap();
        map.put("duration", this.realmGet$duration());
        map.put("durationUnit", this.realmGet$durationUnit());
        return map;
    }


    public Complaint getComplaint() {
        return realmGet$complaint();
    }

    public double getDuration() {
        return this.realmGet$duration();
    }

    public String getDurationUnit() {
        return realmGet$durationUnit();
    }


    public void setComplaint(Complaint complaint) {
        this.realmSet$complaint(complaint);
    }

    public void setDuration(double duration) {
        this.realmSet$duration(duration);
    }

    public void setDurationUnit(ReminderTemplates.DurationUnit durationUnit) {
        this.realmSet$durationUnit(durationUnit != null ? durationUnit.name() : null);
    }


    // Realm proxy accessors
    @Override
    public double realmGet$duration() {
        return duration;
    }

    @Override
    public String realmGet$durationUnit() {
        return durationUnit;
    }

    @Override
    public void realmSet$recordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long realmGet$recordId() {
        return this.recordId;
    }

    @Override
    public void realmSet$durationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    @Override
    public Complaint realmGet$complaint() {
        return complaint;
    }

    @Override
    public void realmSet$complaint(Complaint complaint) {
        this.complaint = complaint;
    }

    @Override
    public void realmSet$duration(double duration) {
        this.duration = duration;
    }
}
