package app.clinic3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.r2_2;

import java.util.HashMap;
import java.util.Map;

@io.realm.annotations.RealmClass(name = "ImmunizationAge")
public class AgeRecommendation extends RealmObject implements r2_2{

    @PrimaryKey
    public long id;
    public String recommendedAgeInString;
    public int recommendedDaysMin;
    public int recommendedDaysMax;

    /**
     * Minus one in both bounds marks the day range as unset, which is distinct from zero days.
     */
    public AgeRecommendation() {
        H8(-1);
        Y7(-1);
    }
    /**
     * Returns null instead of a partial map if a NullPointerException is thrown while reading the
     * fields.
     */
    public Map<String,Object> toMap(){
        Map<String,Object> ageRecommendationMap = new HashMap<>();
        try{
            ageRecommendationMap.put("recommendedAgeInString", this.o9());
            ageRecommendationMap.put("recommendedDaysMin", this.N3());
            ageRecommendationMap.put("recommendedDaysMax", this.d3());
            return ageRecommendationMap;
        }
        catch (NullPointerException e){
            return null;
        }
    }

    public String getRecommendedAgeInString() {
        return o9();
    }

    public int getRecommendedDaysMax() {
        return d3();
    }

    public int getRecommendedDaysMin() {
        return N3();
    }

    public void setRecommendedAgeInString(String recommendedAgeInString) {
        t3(recommendedAgeInString);
    }

    public void setRecommendedDaysMax(int recommendedDaysMax) {
        Y7(recommendedDaysMax);
    }

    public void setRecommendedDaysMin(int recommendedDaysMin) {
        H8(recommendedDaysMin);
    }

    @Override
    public void H8(int recommendedDaysMin) {
        this.recommendedDaysMin = recommendedDaysMin;
    }

    @Override
    public void Y7(int recommendedDaysMax) {
        this.recommendedDaysMax = recommendedDaysMax;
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
    public String o9() {
        return recommendedAgeInString;
    }

    @Override
    public void t3(String recommendedAgeInString) {
        this.recommendedAgeInString = recommendedAgeInString;
    }

    @Override
    public int N3() {
        return recommendedDaysMin;
    }

    @Override
    public int d3() {
        return recommendedDaysMax;
    }
}
