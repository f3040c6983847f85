package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.r5_2;

import java.util.Map;

import app.clinic2.ReminderTemplates;

import app.data.RealmController;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "VisitComplaint")
public class Symptom extends RealmObject implements r5_2 {

    @PrimaryKey
    public long recordId;

    public Complaint complaint;

    public double duration;

    public String durationUnit;


    public Symptom() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }
    }

    public static Symptom fromMap(Map<String, Object> map, Realm realm) {
        // Returns null when no complaint text is given, before anything is written to the realm.
        if (!map.containsKey("complaintText")) return null;

        String complaintText = (String) map.get("complaintText");
        double duration = 0.0;
        ReminderTemplates.DurationUnit durationUnit = null;

        if (map.containsKey("duration"))
            duration = (double) map.get("duration");
        if (map.containsKey("durationUnit"))
            if (map.get("durationUnit") != null)
                durationUnit = ReminderTemplates.DurationUnit.valueOf((String) map.get("durationUnit"));

        // case-insensitive match so differently cased input reuses the same complaint
        Complaint complaint = realm.where(Complaint.class).equalTo("complaintText", complaintText, Case.INSENSITIVE).findFirst();
        if (complaint == null) {
            // Must run inside a realm write transaction, as must the createObject below.
            complaint = realm.createObject(Complaint.class, RealmController.getInstance().generateNextIdIn(Complaint.class, realm));
            complaint.setText(complaintText);
        }

        Symptom symptom = realm.createObject(Symptom.class, RealmController.getInstance().generateNextIdIn(Symptom.class, realm));
        // Each parsed symptom adds one use to its complaint, new or reused.
        complaint.setCount(complaint.getCount() + 1);
        symptom.setComplaint(complaint);
        // A duration of 0 or less leaves the symptom's default.
        if (duration > 0) symptom.setDuration(duration);
        if (durationUnit != null) symptom.setDurationUnit(durationUnit);
        return symptom;
    }

    public Map<String, Object> toMap() {
        // Throws if no complaint is attached.
        Map<String, Object> map = this.k3().toMap();
        map.put("duration", this.C());
        map.put("durationUnit", this.Z());
        return map;
    }


    public Complaint getComplaint() {
        return k3();
    }

    public double getDuration() {
        return this.C();
    }

    public String getDurationUnit() {
        return Z();
    }


    public void setComplaint(Complaint complaint) {
        this.n8(complaint);
    }

    public void setDuration(double duration) {
        this.r4(duration);
    }

    public void setDurationUnit(ReminderTemplates.DurationUnit durationUnit) {
        this.h0(durationUnit != null ? durationUnit.name() : null);
    }


    // Realm proxy accessors
    @Override
    public double C() {
        return duration;
    }

    @Override
    public String Z() {
        return durationUnit;
    }

    @Override
    public void a(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long b() {
        return this.recordId;
    }

    @Override
    public void h0(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    @Override
    public Complaint k3() {
        return complaint;
    }

    @Override
    public void n8(Complaint complaint) {
        this.complaint = complaint;
    }

    @Override
    public void r4(double duration) {
        this.duration = duration;
    }
}
