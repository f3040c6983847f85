/*
 * Stores a named diagnosis with an optional ICD-10 code and a usage count as a Realm object, and
 * converts it to and from a plain map. fromMap reuses a stored row whose name matches without
 * regard to case, or creates one inside the caller's write transaction. toMap writes the same two
 * keys that fromMap reads, so its output can be passed back into fromMap.
 */
package app.clinic3;

import app.data.RealmController;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

public class Diagnosis extends RealmObject {

    /**
     * Primary key, assigned once in fromMap from RealmController's next-id helper.
     */
    @PrimaryKey
    public long localId;
    public String diagnosisName, icd10Code;

    /**
     * Usage counter that starts at 0 when fromMap creates the row; only setCount and
     * incrementCount change it.
     */
    public int count;

    public Diagnosis() {
    }

    // Reuses an existing diagnosis with the same name (case-insensitive) or creates a new one
    public static Diagnosis fromMap(Map<String, Object> map, Realm transactionRealm) {
        // Only a missing key gives null; a key that is present with a null value gets past this
        // check.
        if(!map.containsKey("diagnosisName")) return null;

        String diagnosisName = (String) map.get("diagnosisName");
        String icd10Code = null;

        if(map.containsKey("ICD10Code")) {
            icd10Code = (String) map.get("ICD10Code");
        }

        // The match ignores case, so an incoming "Fever" returns an existing "fever" row
        // unchanged; its stored ICD-10 code and count are not updated here.
        Diagnosis diagnosis = transactionRealm.where(Diagnosis.class)
                .equalTo("diagnosisName", diagnosisName,
                        Case.INSENSITIVE)
                .findFirst();

        if(diagnosis == null){
            // createObject needs the caller's open write transaction. The new row gets the next id
            // for this class and a count of 0.
            diagnosis = transactionRealm.createObject(Diagnosis.class,
                    RealmController.getInstance().generateNextIdIn(Diagnosis.class, transactionRealm));
            diagnosis.setDiagnosisName(diagnosisName);
            diagnosis.setCount(0);
            diagnosis.setIcd10Code(icd10Code);
        }

        return diagnosis;
    }

    public Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();

        map.put("diagnosisName", this.realmGetDiagnosisName());
        // The key is "ICD10Code", matching what fromMap reads, even though the field is named
        // icd10Code.
        map.put("ICD10Code", realmGetIcd10Code());

        return map;
    }

    public String getDiagnosisName() {
        return this.realmGetDiagnosisName();
    }

    public long getLocalId() {
        return this.realmGetLocalId();
    }

    public void setDiagnosisName(String diagnosisName) {
        this.realmSetDiagnosisName(diagnosisName);
    }

    public void setIcd10Code(String icd10Code) {
        this.realmSetIcd10Code(icd10Code);
    }

    public void setCount(int count) {
        this.realmSetCount(count);
    }

    /**
     * Reads the stored count and writes back one more, so 4 becomes 5.
     */
    public void incrementCount(){
        this.realmSetCount(this.realmGetCount() + 1);
    }

    public void realmSetDiagnosisName(String diagnosisName) {
        this.diagnosisName = diagnosisName;
    }

    public void realmSetIcd10Code(String icd10Code) {
        this.icd10Code = icd10Code;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public String realmGetIcd10Code() {
        return this.icd10Code;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public void realmSetCount(int count) {
        this.count = count;
    }

    public int realmGetCount() {
        return this.count;
    }

    public String realmGetDiagnosisName() {
        return this.diagnosisName;
    }
}
