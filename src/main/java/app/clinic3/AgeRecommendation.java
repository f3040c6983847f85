/*
 * Stores an immunization age window in Realm under the class name "ImmunizationAge": a display
 * text plus a minimum and a maximum day count. The public getters and setters go through the
 * realmGet$/realmSet$ interface methods, which read and write the plain fields. toMap copies the
 * three non-key values into a map keyed by field name.
 */
package app.clinic3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.app_clinic3_AgeRecommendationRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

@io.realm.annotations.RealmClass(name = "ImmunizationAge")
public class AgeRecommendation extends RealmObject implements app_clinic3_AgeRecommendationRealmProxyInterface{

    /**
     * Primary key of the stored row. Within this class only realmSet$id writes it, and there is no
     * public setter, so the value comes from whoever creates the row.
     */
    @PrimaryKey
    public long id;
    public String recommendedAgeInString;
    public int recommendedDaysMin;
    public int recommendedDaysMax;

    /**
     * Both day bounds start at -1. A bound that was never set therefore reads as -1, which is
     * distinct from a real bound of day 0.
     */
    public AgeRecommendation() {
        realmSet$recommendedDaysMin(-1);
        realmSet$recommendedDaysMax(-1);
    }
    /**
     * The map holds recommendedAgeInString, recommendedDaysMin and recommendedDaysMax but not id.
     * A null age string is stored as a null value, since HashMap accepts nulls. The method returns
     * null only if a NullPointerException escapes the puts.
     */
    public Map<String,Object> toMap(){
        Map<String,Object> ageRecommendationMap = new HashMap<>();
        try{
            ageRecommendationMap.put("recommendedAgeInString", this.realmGet$recommendedAgeInString());
            ageRecommendationMap.put("recommendedDaysMin", this.realmGet$recommendedDaysMin());
            ageRecommendationMap.put("recommendedDaysMax", this.realmGet$recommendedDaysMax());
            return ageRecommendationMap;
        }
        catch (NullPointerException e){
            return null;
        }
    }

    public String getRecommendedAgeInString() {
        return realmGet$recommendedAgeInString();
    }

    public int getRecommendedDaysMax() {
        return realmGet$recommendedDaysMax();
    }

    public int getRecommendedDaysMin() {
        return realmGet$recommendedDaysMin();
    }

    public void setRecommendedAgeInString(String recommendedAgeInString) {
        realmSet$recommendedAgeInString(recommendedAgeInString);
    }

    public void setRecommendedDaysMax(int recommendedDaysMax) {
        realmSet$recommendedDaysMax(recommendedDaysMax);
    }

    public void setRecommendedDaysMin(int recommendedDaysMin) {
        realmSet$recommendedDaysMin(recommendedDaysMin);
    }

    @Override
    public void realmSet$recommendedDaysMin(int recommendedDaysMin) {
        this.recommendedDaysMin = recommendedDaysMin;
    }

    @Override
    public void realmSet$recommendedDaysMax(int recommendedDaysMax) {
        this.recommendedDaysMax = recommendedDaysMax;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$recommendedAgeInString() {
        return recommendedAgeInString;
    }

    @Override
    public void realmSet$recommendedAgeInString(String recommendedAgeInString) {
        this.recommendedAgeInString = recommendedAgeInString;
    }

    @Override
    public int realmGet$recommendedDaysMin() {
        return recommendedDaysMin;
    }

    @Override
    public int realmGet$recommendedDaysMax() {
        return recommendedDaysMax;
    }
}
