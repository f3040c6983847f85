/*
 * Realm model for one measured vital value linked to a VitalThreshold parameter and a Visit.
 * fromMap rebuilds one from a map of parameter fields, reusing a stored parameter with the same
 * name or creating one, and toMap goes the other way by extending the parameter's map with the
 * value; getDisplayValue formats the value for showing.
 */
package app.clinic3;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.app_clinic3_VitalSignRealmProxyInterface;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import app.data.RealmController;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "PatientVitals")
public class VitalSign extends RealmObject implements app_clinic3_VitalSignRealmProxyInterface {
    /**
     * Not a primary key, so createObject in fromMap needs no id argument and several vitals may
     * share one id.
     */
    public long id;
    @io.realm.annotations.RealmField(name = "vitalInfo")
    public VitalThreshold parameter;
    public double value;
    public Visit visit;

    public VitalSign() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public double getValue() {
        return realmGet$value();
    }

    public String getDisplayValue() {
        // Whole numbers show without decimals and others with exactly two: 72.0 gives 72, 36.6
        // gives 36.60, 98.456 gives 98.46. DecimalFormat follows the default locale, so the
        // separator in the two-decimal case may not be a dot.
        long valueLong = (long)realmGet$value();
        String showValue = valueLong == realmGet$value() ? ""+valueLong : ""+realmGet$value();
        if (showValue.contains(".")) {
            NumberFormat format = new DecimalFormat("#0.00");
            return format.format(realmGet$value());
        }
        return showValue;
    }

    public Visit getVisit() {
        return realmGet$visit();
    }

    public VitalThreshold getParameter() {
        return realmGet$parameter();
    }

    /**
     * Must run inside a Realm write transaction, since it creates objects; returns null without
     * touching the database when paramName is absent or null.
     */
    public static VitalSign fromMap(Patient patient, Visit visit, Map<String, Object> params, Realm realm) {
        if (!params.containsKey("paramName") || params.get("paramName") == null) {
            return null;
        }
        String paramName = (String) params.get("paramName");
        String paramUnit = (String) params.get("paramUnit");
        // These casts unbox boxed Doubles: a missing threshold key throws NullPointerException and
        // a value of another boxed type, such as Long, throws ClassCastException. value alone may
        // be absent and then stays 0.
        double minThreshold = (double) params.get("minThreshold");
        double maxThreshold = (double) params.get("maxThreshold");
        double value = 0;
        if (params.containsKey("value"))
            value = (double) params.get("value");
        // The lookup ignores case, so a stored Pulse is reused for paramName pulse; a new
        // parameter starts at order 0 with an id from RealmController.generateNextIdIn.
        VitalThreshold parameter = realm.where(VitalThreshold.class).equalTo("paramName", paramName, Case.INSENSITIVE).findFirst();
        if (parameter == null) {
            parameter = realm.createObject(VitalThreshold.class, RealmController.getInstance().generateNextIdIn(VitalThreshold.class, realm));
            parameter.setParamName(paramName);
            parameter.setParamUnit(paramUnit);
            parameter.setMinThreshold(minThreshold);
            parameter.setMaxThreshold(maxThreshold);
            parameter.setOrder(0);
        }
        VitalSign vitalSign = realm.createObject(VitalSign.class);
        vitalSign.setId(patient.getUpdatedAtValue());
        vitalSign.setParameter(parameter);
        vitalSign.setValue(value);
        vitalSign.setVisit(visit);
        // Runs for reused and new parameters alike, so a new one ends at whatever incrementOrder
        // gives from 0.
        parameter.incrementOrder();
        return vitalSign;
    }

    public Map<String, Object> toMap() {
        // Requires a parameter; the value is added to the parameter's map, overwriting any value
        // key it already had.
        Map<String, Object> params = realmGet$parameter().toMap();
        params.put("value", realmGet$value());
        return params;
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public void setValue(double value) {
        realmSet$value(value);
    }

    public void setVisit(Visit visit) {
        realmSet$visit(visit);
    }

    public void setParameter(VitalThreshold parameter) {
        realmSet$parameter(parameter);
    }

    @Override
    public double realmGet$value() {
        return value;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$value(double value) {
        this.value = value;
    }

    @Override
    public VitalThreshold realmGet$parameter() {
        return parameter;
    }

    @Override
    public Visit realmGet$visit() {
        return visit;
    }

    @Override
    public void realmSet$visit(Visit visit) {
        this.visit = visit;
    }

    @Override
    public void realmSet$parameter(VitalThreshold parameter) {
        this.parameter = parameter;
    }
}
