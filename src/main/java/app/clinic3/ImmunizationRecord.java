/*
 * Records an immunization a patient received, as a managed Realm object linked to a shared master
 * Immunization entry, with its own age range, a day count for the date given and a note. fromMap
 * looks up the master entry by exact text. It creates that entry and its recommended age range
 * from the nested immunizationAge map only when the entry is missing. Once a text is present, it
 * always creates a fresh AgeRecommendation and a fresh record for the patient. toMap goes the
 * other way, starting from the master entry's map and adding the record's own values on top.
 */
package app.clinic3;

import app.data.RealmController;
import app.util.AppUtils;

import io.realm.annotations.PrimaryKey;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.app_clinic3_ImmunizationRecordRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for one immunization given to a patient; every field is read and written through the
 * app_clinic3_ImmunizationRecordRealmProxyInterface accessors so that a managed proxy can intercept them.
 */
@io.realm.annotations.RealmClass(name = "ImmunizationHistory")
public class ImmunizationRecord extends RealmObject implements app_clinic3_ImmunizationRecordRealmProxyInterface {

    @PrimaryKey
    public long rowId;

    public Patient patient;

    public Immunization immunization;

    @io.realm.annotations.RealmField(name = "immunizationAge")
    public AgeRecommendation ageRange;

    /**
     * Holds a day count rather than a timestamp; the constructor sets -1, while fromMap uses 0
     * when the map has no dateGiven.
     */
    public int dateGiven;

    public String extraNote;

    public ImmunizationRecord() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$dateGiven(-1);
        realmSet$extraNote("");
    }

    // The immunization map is extended with the age range fields and the record's own values.
    public java.util.Map<String, Object> toMap(){
        // The master entry's map is the base, so it supplies immunizationText and the nested
        // immunizationAge. The record's own age map entries are then merged at the top level, and
        // any key shared with the master map takes the record's value.
        java.util.Map<String, Object> map = realmGet$immunization().toMap();
        if(realmGet$ageRange()!=null && realmGet$ageRange().toMap()!=null)
            map.putAll(realmGet$ageRange().toMap());
        map.put("dateGiven", realmGet$dateGiven());
        map.put("extraNote", realmGet$extraNote());
        return map;
    }

    /**
     * Must run inside a write transaction because it creates objects; it returns null, creating
     * nothing, when immunizationText is missing.
     */
    public static ImmunizationRecord fromMap(Patient patient, Map<String, Object> map, Realm realm){
        Immunization immunization;
        if(map.get("immunizationText")==null) return null;
        String immunizationText = (String)map.get("immunizationText");
        // The match is exact and case-sensitive, so a different spelling or case creates a second
        // master entry.
        immunization = realm.where(Immunization.class).equalTo("immunizationText", immunizationText).findFirst();
        if(immunization == null){
            immunization = realm.createObject(Immunization.class, RealmController.getInstance().generateNextIdIn(Immunization.class, realm));
            immunization.setTextValue(immunizationText);
            // A missing immunizationAge becomes an empty map, which skips creating a
            // recommendation for the new master entry.
            java.util.Map<String, Object> immunizationAge = (java.util.Map<String, Object>)AppUtils.firstNonNull(map.get("immunizationAge"), new HashMap<String, Object>());
            if(!immunizationAge.isEmpty()){
                String recommendedAgeInString = AppUtils.firstNonNull((String) immunizationAge.get("recommendedAgeInString"), "");
                // Numbers are parsed from their string form, so a Long 30, an Integer 30 or the
                // string "30" all become 30; an absent key gives -1.
                int recommendedDaysMin = Long.valueOf(AppUtils.firstNonNull(immunizationAge.get("recommendedDaysMin"), -1L).toString()).intValue();
                int recommendedDaysMax= Long.valueOf(AppUtils.firstNonNull(immunizationAge.get("recommendedDaysMax"), -1L).toString()).intValue();
                AgeRecommendation age = realm.createObject(AgeRecommendation.class, RealmController.getInstance().generateNextIdIn(AgeRecommendation.class, realm));
                age.setRecommendedAgeInString(recommendedAgeInString);
                age.setRecommendedDaysMin(recommendedDaysMin);
                age.setRecommendedDaysMax(recommendedDaysMax);
                immunization.setAgeRangeValue(age);
            }
        }
        // The record's own age range is read from top-level keys and is created every time, even
        // when the master entry already existed.
        String recommendedAgeInString = (String) map.get("recommendedAgeInString");
        int recommendedDaysMin = Long.valueOf(AppUtils.firstNonNull(map.get("recommendedDaysMin"), -1L).toString()).intValue();
        int recommendedDaysMax= Long.valueOf(AppUtils.firstNonNull(map.get("recommendedDaysMax"), -1L).toString()).intValue();
        AgeRecommendation age = realm.createObject(AgeRecommendation.class, RealmController.getInstance().generateNextIdIn(AgeRecommendation.class, realm));
        age.setRecommendedAgeInString(recommendedAgeInString);
        age.setRecommendedDaysMin(recommendedDaysMin);
        age.setRecommendedDaysMax(recommendedDaysMax);
        // Every call adds a new record, so importing the same map twice stores two records for the
        // patient.
        ImmunizationRecord immunizationRecord = realm.createObject(ImmunizationRecord.class, RealmController.getInstance().generateNextIdIn(ImmunizationRecord.class, realm));
        immunizationRecord.setImmunizationValue(immunization);
        immunizationRecord.setAgeRangeValue(age);
        immunizationRecord.setPatientValue(patient);
        // extraNote is taken as it is and is null when the map lacks it, unlike the constructor's
        // empty default.
        String extraNote = (String) map.get("extraNote");
        int dateGivenInDays = Long.valueOf(AppUtils.firstNonNull(map.get("dateGiven"), 0L).toString()).intValue();
        immunizationRecord.setExtraNote(extraNote);
        immunizationRecord.setDateGivenDays(dateGivenInDays);
        return immunizationRecord;
    }

    public int getDateGivenDays() {
        return realmGet$dateGiven();
    }

    public String getExtraNoteText() {
        return realmGet$extraNote();
    }

    public Immunization getImmunizationValue() {
        return realmGet$immunization();
    }

    public AgeRecommendation getAgeRangeValue() {
        return realmGet$ageRange();
    }

    public Patient getPatientValue() {
        return realmGet$patient();
    }


    public void setDateGivenDays(int dateGivenDays) {
        realmSet$dateGiven(dateGivenDays);
    }

    public void setExtraNote(String extraNote) {
        realmSet$extraNote(extraNote);
    }

    public void setImmunizationValue(Immunization immunization) {
        realmSet$immunization(immunization);
    }

    public void setAgeRangeValue(AgeRecommendation ageRange) {
        realmSet$ageRange(ageRange);
    }

    public void setPatientValue(Patient patient) {
        realmSet$patient(patient);
    }

    @Override
    public void realmSet$extraNote(String extraNote) {
        this.extraNote = extraNote;
    }

    @Override
    public void realmSet$dateGiven(int dateGiven) {
        this.dateGiven = dateGiven;
    }

    @Override
    public void realmSet$immunization(Immunization immunization) {
        this.immunization = immunization;
    }

    @Override
    public int realmGet$dateGiven() {
        return dateGiven;
    }

    @Override
    public void realmSet$rowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long realmGet$rowId() {
        return rowId;
    }

    @Override
    public Patient realmGet$patient() {
        return patient;
    }

    @Override
    public void realmSet$ageRange(AgeRecommendation ageRange) {
        this.ageRange = ageRange;
    }

    @Override
    public void realmSet$patient(Patient patient) {
        this.patient = patient;
    }

    @Override
    public AgeRecommendation realmGet$ageRange() {
        return ageRange;
    }

    @Override
    public Immunization realmGet$immunization() {
        return immunization;
    }

    @Override
    public String realmGet$extraNote() {
        return extraNote;
    }
}
