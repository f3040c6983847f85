package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.v2_2;

import java.util.HashMap;
import java.util.Map;

import proxy.Initializable;

/**
 * Shared immunization definition; ImmunizationRecord.fromMap looks it up by its exact text.
 */
@io.realm.annotations.RealmClass(name = "ImmunizationMaster")
public class Immunization extends RealmObject implements v2_2 {

    @PrimaryKey
    public long rowId;

    public String immunizationText;

    @io.realm.annotations.RealmField(name = "immunizationAge")
    public AgeRecommendation ageRange;

    public Immunization() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public String getTextValue() {
        return A8();
    }

    public AgeRecommendation getAgeRangeValue() {
        return i0();
    }

    public void setAgeRangeValue(AgeRecommendation ageRange) {
        g0(ageRange);
    }

    public void setTextValue(String text) {
        t8(text);
    }

    /**
     * The nested immunizationAge map is included only when an age range exists, which is the shape
     * ImmunizationRecord.fromMap reads back.
     */
    public java.util.Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();
        map.put("immunizationText", A8());
        if(i0()!=null && i0().toMap()!=null)
            map.put("immunizationAge", i0().toMap());
        return map;
    }

    @Override
    public String A8() {
        return immunizationText;
    }

    @Override
    public void a(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long b() {
        return rowId;
    }

    @Override
    public void g0(AgeRecommendation ageRange) {
        this.ageRange = ageRange;
    }

    @Override
    public AgeRecommendation i0() {
        return ageRange;
    }

    @Override
    public void t8(String immunizationText) {
        this.immunizationText = immunizationText;
    }
}
