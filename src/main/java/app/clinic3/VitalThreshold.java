/*
 * Describes one vital-sign parameter with its unit, minimum and maximum thresholds and an order
 * value, stored as VitalParam and keyed by recordId. toMap exports the name, unit and thresholds.
 * resolveUnit chooses the unit for a given country and falls back to the stored paramUnit.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_VitalThresholdRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "VitalParam")
public class VitalThreshold extends RealmObject implements app_clinic3_VitalThresholdRealmProxyInterface {

    @PrimaryKey
    public long recordId;

    public String paramName;

    public String paramUnit;

    public double minThreshold;

    public double maxThreshold;

    /**
     * Not exported by toMap. It changes through setOrder, or through incrementOrder, which adds
     * one to the current value.
     */
    public int order;

    public VitalThreshold() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }
    }

    /**
     * Leaves out recordId and order, so a round trip through this map cannot restore them.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("paramName", this.realmGet$paramName());
        map.put("paramUnit", this.realmGet$paramUnit());
        map.put("minThreshold", this.realmGet$minThreshold());
        map.put("maxThreshold", this.realmGet$maxThreshold());
        return map;
    }

    public String getParamName() {
        return realmGet$paramName();
    }

    /**
     * A null or empty country returns the stored unit at once. Otherwise the lookup key is the
     * country and the parameter name joined by a colon, matched case-sensitively, so Ghana with
     * Temperature gives °C. Failing that, a parameter named HB in any letter case gives g/dL for
     * every country, so Ghana with hb also gets g/dL; anything else returns paramUnit. A null
     * paramName with a non-empty country throws NullPointerException at equalsIgnoreCase.
     */
    public String resolveUnit(String countryName) {
        if (countryName == null || countryName.isEmpty()) return realmGet$paramUnit();
        // country-specific units, keyed by "country:parameter"
        Map<String, String> paramsUnits = new HashMap<>();
        // The table is rebuilt on every call and holds only Ghana entries.
        paramsUnits.put(String.format("%s:%s", "Ghana", "Blood Glucose Fasting"), "mmol/L");
        paramsUnits.put(String.format("%s:%s", "Ghana", "Blood Glucose Post Prandial"), "mmol/L");
        paramsUnits.put(String.format("%s:%s", "Ghana", "Blood Glucose Random"), "mmol/L");
        paramsUnits.put(String.format("%s:%s", "Ghana", "Temperature"), "°C");
        paramsUnits.put(String.format("%s:%s", "Ghana", "HB"), "g/dL");

        String mapKey = String.format("%s:%s", countryName, realmGet$paramName());
        if (paramsUnits.containsKey(mapKey)) return paramsUnits.get(mapKey);
        if (realmGet$paramName().equalsIgnoreCase("HB")) return "g/dL";
        return realmGet$paramUnit();
    }

    public long getRecordId() {
        return realmGet$recordId();
    }

    public void setMaxThreshold(double max) {
        realmSet$maxThreshold(max);
    }

    public void setMinThreshold(double min) {
        realmSet$minThreshold(min);
    }

    public void setParamName(String paramName) {
        realmSet$paramName(paramName);
    }

    public void setParamUnit(String paramUnit) {
        realmSet$paramUnit(paramUnit);
    }

    /**
     * Unlike the other record types in this package, this class gives recordId a public setter.
     */
    public void setRecordId(long recordId) {
        realmSet$recordId(recordId);
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    public void incrementOrder() {
        realmSet$order(realmGet$order() + 1);
    }

    // Realm proxy accessors
    @Override
    public void realmSet$minThreshold(double minThreshold) {
        this.minThreshold = minThreshold;
    }

    @Override
    public String realmGet$paramUnit() {
        return paramUnit;
    }

    @Override
    public void realmSet$recordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long realmGet$recordId() {
        return recordId;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public int realmGet$order() {
        return this.order;
    }

    @Override
    public double realmGet$minThreshold() {
        return minThreshold;
    }

    @Override
    public void realmSet$maxThreshold(double maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    @Override
    public double realmGet$maxThreshold() {
        return maxThreshold;
    }

    @Override
    public void realmSet$paramName(String paramName) {
        this.paramName = paramName;
    }

    @Override
    public String realmGet$paramName() {
        return paramName;
    }

    @Override
    public void realmSet$paramUnit(String paramUnit) {
        this.paramUnit = paramUnit;
    }
}
