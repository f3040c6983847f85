package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.t5_2;

import java.util.HashMap;
import java.util.Map;

import proxy.Initializable;

/**
 * A vital parameter with its unit and min/max bounds; order is not part of toMap.
 */
@io.realm.annotations.RealmClass(name = "VitalParam")
public class VitalThreshold extends RealmObject implements t5_2 {

    @PrimaryKey
    public long recordId;

    public String paramName;

    public String paramUnit;

    public double minThreshold;

    public double maxThreshold;

    public int order;

    public VitalThreshold() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("paramName", this.v0());
        map.put("paramUnit", this.W2());
        map.put("minThreshold", this.j5());
        map.put("maxThreshold", this.r8());
        return map;
    }

    public String getParamName() {
        return v0();
    }

    /**
     * A null or empty country keeps the stored unit.
     */
    public String resolveUnit(String countryName) {
        if (countryName == null || countryName.isEmpty()) return W2();
        // country-specific units, keyed by "country:parameter"
        Map<String, String> paramsUnits = new HashMap<>();
        paramsUnits.put(String.format("%s:%s", "Ghana", "Blood Glucose Fasting"), "mmol/L");
        paramsUnits.put(String.format("%s:%s", "Ghana", "Blood Glucose Post Prandial"), "mmol/L");
        paramsUnits.put(String.format("%s:%s", "Ghana", "Blood Glucose Random"), "mmol/L");
        paramsUnits.put(String.format("%s:%s", "Ghana", "Temperature"), "°C");
        paramsUnits.put(String.format("%s:%s", "Ghana", "HB"), "g/dL");

        // For Ghana and Temperature the key is "Ghana:Temperature", giving °C.
        String mapKey = String.format("%s:%s", countryName, v0());
        if (paramsUnits.containsKey(mapKey)) return paramsUnits.get(mapKey);
        // HB is g/dL in any country, whatever its case; this throws if paramName is null.
        if (v0().equalsIgnoreCase("HB")) return "g/dL";
        return W2();
    }

    public long getRecordId() {
        return b();
    }

    public void setMaxThreshold(double max) {
        q9(max);
    }

    public void setMinThreshold(double min) {
        N0(min);
    }

    public void setParamName(String paramName) {
        t6(paramName);
    }

    public void setParamUnit(String paramUnit) {
        z6(paramUnit);
    }

    public void setRecordId(long recordId) {
        a(recordId);
    }

    public void setOrder(int order) {
        i(order);
    }

    public void incrementOrder() {
        i(j() + 1);
    }

    // Realm proxy accessors
    @Override
    public void N0(double minThreshold) {
        this.minThreshold = minThreshold;
    }

    @Override
    public String W2() {
        return paramUnit;
    }

    @Override
    public void a(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long b() {
        return recordId;
    }

    @Override
    public void i(int order) {
        this.order = order;
    }

    @Override
    public int j() {
        return this.order;
    }

    @Override
    public double j5() {
        return minThreshold;
    }

    @Override
    public void q9(double maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    @Override
    public double r8() {
        return maxThreshold;
    }

    @Override
    public void t6(String paramName) {
        this.paramName = paramName;
    }

    @Override
    public String v0() {
        return paramName;
    }

    @Override
    public void z6(String paramUnit) {
        this.paramUnit = paramUnit;
    }
}
