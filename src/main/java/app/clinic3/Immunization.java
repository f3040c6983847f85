/*
 * Realm model, stored as ImmunizationMaster, for a master immunization entry holding its text and
 * an optional recommended age range. toMap emits the text and, when an age range is set and yields
 * a map, nests that map under immunizationAge. That is the key ImmunizationRecord.fromMap reads
 * back when it creates a new master entry.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_ImmunizationRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "ImmunizationMaster")
public class Immunization extends RealmObject implements app_clinic3_ImmunizationRealmProxyInterface {

    @PrimaryKey
    public long rowId;

    public String immunizationText;

    /**
     * Stored in the column immunizationAge; it may be null, which toMap treats as no age data.
     */
    @io.realm.annotations.RealmField(name = "immunizationAge")
    public AgeRecommendation ageRange;

    public Immunization() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getTextValue() {
        return realmGet$immunizationText();
    }

    public AgeRecommendation getAgeRangeValue() {
        return realmGet$ageRange();
    }

    public void setAgeRangeValue(AgeRecommendation ageRange) {
        realmSet$ageRange(ageRange);
    }

    public void setTextValue(String text) {
        realmSet$immunizationText(text);
    }

    public java.util.Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();
        map.put("immunizationText", realmGet$immunizationText());
        // Both the age range and its map must be non-null before the nested entry is added;
        // otherwise the key is absent rather than null.
        if(realmGet$ageRange()!=null && realmGet$ageRange().toMap()!=null)
            map.put("immunizationAge", realmGet$ageRange().toMap());
        return map;
    }

    @Override
    public String realmGet$immunizationText() {
        return immunizationText;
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
    public void realmSet$ageRange(AgeRecommendation ageRange) {
        this.ageRange = ageRange;
    }

    @Override
    public AgeRecommendation realmGet$ageRange() {
        return ageRange;
    }

    @Override
    public void realmSet$immunizationText(String immunizationText) {
        this.immunizationText = immunizationText;
    }
}
