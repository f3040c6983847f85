/*
 * Holds a reusable kind of patient history: a name, an enum category stored as its name string,
 * and a usage count. PatientHistoryRecord.fromMap looks rows up by name and raises the count, and
 * toMap gives the two keys that fromMap reads.
 */
package app.clinic3;

import in.lanbemex.android.PatientHistoryActivity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored in Realm under the class name "PatientHistoryMaster".
 */
@io.realm.annotations.RealmClass(name = "PatientHistoryMaster")
public class PatientHistoryType extends RealmObject {

    @PrimaryKey
    public long localId;

    public String historyName;
    /**
     * Holds the enum constant's name; getHistoryType converts it back with valueOf.
     */
    public String historyType;
    /**
     * Starts at 0 in the constructor; each record created through PatientHistoryRecord.fromMap
     * adds one.
     */
    public int count;

    public PatientHistoryType() {
        this.realmSetCount(0);
    }

    public Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();

        map.put("historyType", this.realmGetHistoryType());
        map.put("historyName", this.realmGetHistoryName());

        return map;
    }

    public String getHistoryName() {
        return this.realmGetHistoryName();
    }

    /**
     * A null stored value, or a name that is not a constant of the enum, makes valueOf throw.
     */
    public PatientHistoryActivity.HistoryType getHistoryType() {
        return PatientHistoryActivity.HistoryType.valueOf(this.realmGetHistoryType());
    }

    public long getLocalId() {
        return this.realmGetLocalId();
    }

    public int getCount() {
        return this.realmGetCount();
    }

    public void setHistoryName(String historyName) {
        this.realmSetHistoryName(historyName);
    }

    /**
     * Stores historyType.name(), so a null argument throws before anything is written.
     */
    public void setHistoryType(PatientHistoryActivity.HistoryType historyType) {
        this.realmSetHistoryType(historyType.name());
    }

    public void setCount(int count) {
        this.realmSetCount(count);
    }

    /**
     * Adds one to the stored count, so 3 becomes 4.
     */
    public void incrementCount(){
        this.realmSetCount(this.realmGetCount() + 1);
    }

    public String realmGetHistoryType() {
        return this.historyType;
    }

    public String realmGetHistoryName() {
        return this.historyName;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public void realmSetHistoryType(String historyType) {
        this.historyType = historyType;
    }

    public void realmSetCount(int count) {
        this.count = count;
    }

    public int realmGetCount() {
        return this.count;
    }

    public void realmSetHistoryName(String historyName) {
        this.historyName = historyName;
    }
}
