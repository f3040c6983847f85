package app.clinic3;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.l4_2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import app.data.RealmController;

import proxy.Initializable;

/**
 * Realm model for one measured vital, linked to its parameter and its visit.
 */
@io.realm.annotations.RealmClass(name = "PatientVitals")
public class VitalSign extends RealmObject implements l4_2 {
    public long id;
    @io.realm.annotations.RealmField(name = "vitalInfo")
    public VitalThreshold parameter;
    public double value;
    public Visit visit;

    public VitalSign() {
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public double getValue() {
        return P4();
    }

    public String getDisplayValue() {
        // Whole values print without decimals; for example 72.0 gives "72", while 98.64 gives
        // "98.64" through the #0.00 pattern.
        long valueLong = (long)P4();
        String showValue = valueLong == P4() ? ""+valueLong : ""+P4();
        // A fractional double whose string form uses exponent notation contains no ".", so it
        // skips the two-decimal formatting.
        if (showValue.contains(".")) {
            NumberFormat format = new DecimalFormat("#0.00");
            return format.format(P4());
        }
        return showValue;
    }

    public Visit getVisit() {
        return P0();
    }

    public VitalThreshold getParameter() {
        return D4();
    }

    /**
     * Must run inside a Realm write transaction, because it creates objects. Returns null when
     * paramName is missing or null.
     */
    public static VitalSign fromMap(Patient patient, Visit visit, Map<String, Object> params, Realm realm) {
        if (!params.containsKey("paramName") || params.get("paramName") == null) {
            return null;
        }
        String paramName = (String) params.get("paramName");
        String paramUnit = (String) params.get("paramUnit");
        // These casts throw if either threshold is missing or not stored as a Double, for example
        // an integer value.
        double minThreshold = (double) params.get("minThreshold");
        double maxThreshold = (double) params.get("maxThreshold");
        double value = 0;
        if (params.containsKey("value"))
            value = (double) params.get("value");
        // Parameters are matched by name ignoring case, so an existing parameter keeps its own
        // unit and thresholds rather than taking the incoming ones.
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
        // The id comes from the patient's getUpdatedAtValue(), not from an id generator.
        vitalSign.setId(patient.getUpdatedAtValue());
        vitalSign.setParameter(parameter);
        vitalSign.setValue(value);
        vitalSign.setVisit(visit);
        // Runs for both new and existing parameters, so a new parameter ends with order 1 after
        // being set to 0.
        parameter.incrementOrder();
        return vitalSign;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> params = D4().toMap();
        params.put("value", P4());
        return params;
    }

    public void setId(long id) {
        l7(id);
    }

    public void setValue(double value) {
        c7(value);
    }

    public void setVisit(Visit visit) {
        g6(visit);
    }

    public void setParameter(VitalThreshold parameter) {
        C5(parameter);
    }

    @Override
    public double P4() {
        return value;
    }

    @Override
    public long t4() {
        return id;
    }

    @Override
    public void l7(long id) {
        this.id = id;
    }

    @Override
    public void c7(double value) {
        this.value = value;
    }

    @Override
    public VitalThreshold D4() {
        return parameter;
    }

    @Override
    public Visit P0() {
        return visit;
    }

    @Override
    public void g6(Visit visit) {
        this.visit = visit;
    }

    @Override
    public void C5(VitalThreshold parameter) {
        this.parameter = parameter;
    }
}
