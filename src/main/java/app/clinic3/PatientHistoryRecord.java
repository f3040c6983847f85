/*
 * Links a patient to a history entry with a date and place, where the entry is a shared
 * PatientHistoryType row reused by name. fromMap finds or creates that type inside the caller's
 * write transaction, raises its usage count and creates a new record row each time it is called.
 * toMap merges the type's map with this record's place and date.
 */
package app.clinic3;

import app.data.RealmController;

import in.lanbemex.android.PatientHistoryActivity;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Map;

import app.util.AppUtils;

/**
 * Stored in Realm under the class name "PatientHistory".
 */
@io.realm.annotations.RealmClass(name = "PatientHistory")
public class PatientHistoryRecord extends RealmObject {

    @PrimaryKey
    public long localId;

    /**
     * An int taken from the map's "historyDate"; it defaults to 0.
     */
    public int date;
    public String place;

    /**
     * Stored in the Realm column "patientHistory"; several records can point at the same type row.
     */
    @io.realm.annotations.RealmField(name = "patientHistory")
    public PatientHistoryType history;

    public PatientHistoryRecord() {
    }

    // Looks up or creates the history type, bumps its usage count and creates a new record
    public static PatientHistoryRecord fromMap(Map<String, Object> map, Realm transactionRealm) {
        // Returns null when the name is missing or null, and no rows are created.
        if(map.get("historyName") == null) return null;

        String historyName = (String) map.get("historyName");

        // Unlike the diagnosis lookup, this match is case-sensitive, so "Asthma" and "asthma"
        // become separate types.
        PatientHistoryType history = transactionRealm
                .where(PatientHistoryType.class)
                .equalTo("historyName", historyName)
                .findFirst();

        String historyTypeName = (String) map
                .get("historyType");
        String historyPlace = (String) map
                .get("historyPlace");

        // A missing date becomes 0L. The value is read through toString, so the Long 42 and the
        // string "42" both give 42, while a string such as "4.5" makes Long.valueOf throw.
        final Object firstNonNull = AppUtils
                .firstNonNull(map.get("historyDate"),
                        0L);

        int historyDate = Long
                .valueOf(firstNonNull.toString())
                .intValue();

        // A new type needs "historyType" to be an enum constant name; a null or unknown value
        // makes valueOf throw.
        if (history == null) {
            history = transactionRealm
                    .createObject(PatientHistoryType.class,
                            RealmController
                                    .getInstance()
                                    .generateNextIdIn(PatientHistoryType.class,
                                            transactionRealm));
            history.setHistoryName(historyName);
            history.setHistoryType(PatientHistoryActivity.HistoryType.valueOf(historyTypeName));
            history.setCount(0);
        }

        // Runs for new and existing types alike, so a newly created type ends with a count of 1.
        history.setCount(history.getCount() + 1);

        // A new record row is created on every call, even when the same history was already
        // recorded.
        PatientHistoryRecord record = transactionRealm.createObject(PatientHistoryRecord.class,
                RealmController.getInstance().generateNextIdIn(PatientHistoryRecord.class, transactionRealm));
        record.setHistory(history);
        record.setDate(historyDate);
        record.setPlace(historyPlace);

        return record;
    }

    public Map<String, Object> toMap(){
        // Starts from the type's historyType and historyName keys, so the result has the same keys
        // that fromMap reads.
        Map<String, Object> map = this.realmGetHistory().toMap();

        map.put("historyPlace", this.realmGetPlace());
        map.put("historyDate", this.realmGetDate());

        return map;
    }

    public int getDate() {
        return this.realmGetDate();
    }

    public String getPlace() {
        return this.realmGetPlace();
    }

    public PatientHistoryType getHistory() {
        return this.realmGetHistory();
    }

    public void setDate(int date) {
        this.realmSetDate(date);
    }

    public void setPlace(String place) {
        this.realmSetPlace(place);
    }

    public void setHistory(PatientHistoryType history) {
        this.realmSetHistory(history);
    }

    public PatientHistoryType realmGetHistory() {
        return this.history;
    }

    public int realmGetDate() {
        return this.date;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public void realmSetHistory(PatientHistoryType history) {
        this.history = history;
    }

    public String realmGetPlace() {
        return this.place;
    }

    public void realmSetPlace(String place) {
        this.place = place;
    }

    public void realmSetDate(int date) {
        this.date = date;
    }
}
