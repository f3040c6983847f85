/*
 * Realm object stored under the name OnlineAppointment that keeps a patient's name, uid, doctor
 * id, age as months plus separate text and unit, a sort order and remarks. Most methods only
 * forward to the plain accessors; formatAge is the one that derives a value, turning ageInMonths
 * into display text.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

import java.util.Locale;

@io.realm.annotations.RealmClass(name = "OnlineAppointment")
public class PatientAge extends RealmObject {
    /**
     * Primary key set through setId; Realm refuses to insert a second object with the same id.
     */
    @PrimaryKey
    public long id;
    public String patientUid;
    public String patientName;
    public String doctorId;
    /**
     * The value formatAge reads; ageText and ageUnit are stored separately and are not derived
     * from it.
     */
    public int ageInMonths;
    public String ageText;
    public String ageUnit;
    public int sortOrder;
    public String remarks;

    public int getAgeInMonthsValue() {
        return getAgeInMonths();
    }

    /**
     * Age starts at 0 months with text "0" and sort order 0; the string fields stay null until
     * set.
     */
    public PatientAge() {
        setAgeInMonthsValue(0);
        setAgeTextValue("0");
        setSortOrderValue(0);
    }

    public String getPatientNameText() {
        return getPatientName();
    }

    public String getDoctorIdText() {
        return getDoctorId();
    }

    public String getAgeTextValue() {
        return getAgeText();
    }

    public String getAgeUnitValue() {
        return getAgeUnit();
    }

    /**
     * Exactly 12 gives "1 Year", anything below 12 gives whole months, and above 12 divides by 12
     * as a float with two decimals: 18 gives "1.50 Years", 30 gives "2.50 Years". The default
     * locale decides the decimal separator.
     */
    public String formatAge() {
        if (getAgeInMonths() == 12) {
            return "1 Year";
        } else if (getAgeInMonths() < 12) {
            return String.format(Locale.getDefault(), "%d Months", getAgeInMonths());
        } else {
            return String.format(Locale.getDefault(), "%.2f Years", getAgeInMonths() / 12f);
        }
    }

    public String getRemarksText() {
        return getRemarks();
    }

    public void setPatientUidValue(String value) {
        setPatientUid(value);
    }

    public void setAgeInMonthsValue(int value) {
        setAgeInMonths(value);
    }

    public void setPatientNameValue(String value) {
        setPatientName(value);
    }

    public void setDoctorIdValue(String value) {
        setDoctorId(value);
    }

    public void setAgeTextValue(String value) {
        setAgeText(value);
    }

    public void setAgeUnitValue(String value) {
        setAgeUnit(value);
    }

    public void setSortOrderValue(int value) {
        setSortOrder(value);
    }

    public void setRemarksValue(String value) {
        setRemarks(value);
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setAgeUnit(String ageUnit) {
        this.ageUnit = ageUnit;
    }

    public void setSortOrder(int value) {
        this.sortOrder = value;
    }

    public void setAgeText(String value) {
        this.ageText = value;
    }

    public String getAgeUnit() {
        return ageUnit;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getRemarks() {
        return remarks;
    }


    public void setPatientUid(String value) {
        this.patientUid = value;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setAgeInMonths(int value) {
        this.ageInMonths = value;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientUid() {
        return patientUid;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public int getAgeInMonths() {
        return ageInMonths;
    }

    public String getAgeText() {
        return ageText;
    }
}
