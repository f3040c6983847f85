/*
 * Stores one prescribed medicine line in Realm under the class name "Prescription": the medicine,
 * the dose for each time of day, unit, duration, quantity, special conditions and two print flags.
 * fromMap turns a map back into a managed row. It resolves or creates the Medicine, and, for a new
 * medicine only, its composition NameRecord and its PharmaCompany; then it resolves or creates
 * each Category. All of these are matched case-insensitively by name. toMap writes the same keys,
 * nesting the medicine's own map and listing the condition titles. Every row created here takes
 * its id from RealmController.generateNextIdIn.
 */
package app.clinic3;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;
import io.realm.app_clinic3_PrescriptionItemRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.RealmController;

@io.realm.annotations.RealmClass(name = "Prescription")
public class PrescriptionItem extends RealmObject implements app_clinic3_PrescriptionItemRealmProxyInterface{

    @PrimaryKey
    public long id;
    public Medicine medicine;
    public String duration;
    public String durationUnit;
    public String morning;
    public String afternoon;
    public String evening;
    public String night;
    public String quantity;
    public String unit;
    /**
     * Stored under the column name specialConditionRealmList. fromMap assigns it only when at
     * least one condition is given.
     */
    @io.realm.annotations.RealmField(name = "specialConditionRealmList")
    public RealmList<Category> specialConditions;
    /**
     * Both flags default to false, in the constructor and in fromMap when their keys are missing.
     */
    public boolean doNotPrintOnPrescription;
    public boolean highlightPrescription;


    /**
     * Returns null before creating any row when the map has no medicine entry, so a call for such
     * an item leaves the realm unchanged. In every other case it creates rows and so must run
     * inside a write transaction.
     */
    public static PrescriptionItem fromMap(Map<String, Object> prescriptionMap, Realm realm) {
        Medicine medicine = null;

        if (prescriptionMap.get("medicine") == null){
            return null;
        }
        Map<String, Object> pmedMap = (Map<String, Object>) prescriptionMap.get("medicine");
        NamedEntry medicineForm = null;

        String medicineName = (String) pmedMap.get("medicineName");
        String medicineFormName = (String) pmedMap.get("form");
        // The form name is matched case-insensitively against NamedEntry.label. When nothing
        // matches, medicineForm stays null and the medicine query below does not filter by form.
        medicineForm = realm.where(NamedEntry.class).equalTo("label" , medicineFormName, Case.INSENSITIVE).findFirst();

        RealmQuery realmQuery =   realm.where(Medicine.class).equalTo("medicineName",medicineName,Case.INSENSITIVE);

        // Narrowing by form means one name under two different forms counts as two separate
        // medicines. The name match ignores case, so "PARACETAMOL" finds a stored "Paracetamol".
        if(medicineForm != null) {
            realmQuery.equalTo("form.label" , medicineForm.getLabel(),Case.INSENSITIVE);
        }
        medicine = (Medicine) realmQuery.findFirst();
        // A medicine is created only when none is found by name and form. An existing one is
        // reused unchanged, so the composition, company, note and flags in the map are ignored for
        // it.
        if (medicine == null) {
            String composition = null;
            String therapyArea = null;
            String pharmaCompanyName = null;
            String note = null;
            // These flags default to false. A non-Boolean value under readOnly or isHiddenInSearch
            // throws ClassCastException.
            Boolean readOnly = false;
            Boolean isHiddenInSearch = false;

            NameRecord molecule = null;
            PharmaCompany pharmaCompany = null;

            if(pmedMap.get("composition") != null ) {
                composition = (String) pmedMap.get("composition");
            }
            if (pmedMap.get("therapyArea") != null){
                therapyArea = (String) pmedMap.get("therapyArea");
            }
            if (pmedMap.get("pharmaCompany") != null){
                pharmaCompanyName = (String) pmedMap.get("pharmaCompany");
            }
            if (pmedMap.get("note") != null){
                note = (String) pmedMap.get("note");
            }
            if (pmedMap.get("readOnly") != null){
                readOnly = (Boolean) pmedMap.get("readOnly");
            }
            if (pmedMap.get("isHiddenInSearch") != null){
                isHiddenInSearch = (Boolean) pmedMap.get("isHiddenInSearch");
            }

            // The composition text is looked up as a NameRecord name, ignoring case. A new record
            // is created only when none matches, so repeated imports share one record.
            if(composition != null){
                molecule = realm.where(NameRecord.class).equalTo("name", composition, Case.INSENSITIVE).findFirst();
                if (molecule == null){
                    molecule = realm.createObject(NameRecord.class,RealmController.getInstance().generateNextIdIn(NameRecord.class,realm));
                    molecule.setName(composition);
                }
            }

            // The company is resolved the same way: a case-insensitive match on companyName,
            // otherwise a new PharmaCompany under the next id.
            if(pharmaCompanyName != null){
                pharmaCompany = realm.where(PharmaCompany.class).equalTo("companyName", pharmaCompanyName, Case.INSENSITIVE).findFirst();
                if (pharmaCompany == null){
                    pharmaCompany = realm.createObject(PharmaCompany.class,RealmController.getInstance().generateNextIdIn(PharmaCompany.class,realm));
                    pharmaCompany.setName(pharmaCompanyName);
                }
            }
            // The new medicine is linked to a form, composition and company only when one was
            // found or created above; otherwise those links stay unset.
            medicine = realm.createObject(Medicine.class, RealmController.getInstance().generateNextIdIn(Medicine.class,realm));
            medicine.setMedicineName(medicineName);
            if(medicineForm != null) {
                medicine.setForm(medicineForm);
            }
            if(molecule != null){
                medicine.setComposition(molecule);
            }
            if(pharmaCompany != null){
                medicine.setPharmaCompany(pharmaCompany);
            }
            if(note != null){
                medicine.setNote(note);
            }
            medicine.setReadOnly(readOnly);
            medicine.setHidden(isHiddenInSearch);
        }

        String morning = null;
        String afternoon = null;
        String evening = null;
        String night = null;
        String unit = null;
        String duration = null;
        String durationUnit = null;
        String quantity = null;

        // Each dose, unit, duration and quantity value stays null when its key is missing. A
        // non-String value, such as a number, throws ClassCastException on the cast.
        if (prescriptionMap.get("morning") != null) {

            morning = (String) prescriptionMap.get("morning");
        }
        if (prescriptionMap.get("afternoon") != null) {

            afternoon = (String) prescriptionMap.get("afternoon");
        }
        if (prescriptionMap.get("evening") != null) {

            evening = (String) prescriptionMap.get("evening");
        }
        if (prescriptionMap.get("night") != null) {

            night = (String) prescriptionMap.get("night");
        }
        if (prescriptionMap.get("unit") != null) {

            unit = (String) prescriptionMap.get("unit");
        }
        if (prescriptionMap.get("duration") != null) {

            duration = (String) prescriptionMap.get("duration");
        }
        if (prescriptionMap.get("durationUnit") != null) {

            durationUnit = (String) prescriptionMap.get("durationUnit");
        }
        if (prescriptionMap.get("quantity") != null) {

            quantity = (String) prescriptionMap.get("quantity");
        }

        // The list is built unmanaged and attached below in a single assignment. Each title is
        // matched case-insensitively against Category.title, and a new Category is created when
        // none matches. If the same title appears twice in the input, the second lookup finds the
        // Category just created, so the list holds that Category twice.
        RealmList<Category> specialConditions = new RealmList<>();
        if (prescriptionMap.get("specialConditionList") != null) {
            List<String> specialConditionList = (List<String>) prescriptionMap.get("specialConditionList");
            for (String sc : specialConditionList) {
                Category category = realm.where(Category.class).equalTo("title", sc, Case.INSENSITIVE).findFirst();
                if (category == null){
                    category = realm.createObject(Category.class, RealmController.getInstance().generateNextIdIn(Category.class, realm));
                    category.setTitle(sc);
                }
                specialConditions.add(category);
            }
        }

        Boolean doNotPrintOnPrescription = false;
        Boolean highlightPrescription = false;

        // These two flags are read from the item map, where toMap writes them. Missing flags
        // default to false.
        if (prescriptionMap.get("doNotPrintOnPrescription") != null) {
            doNotPrintOnPrescription = (Boolean) prescriptionMap.get("doNotPrintOnPrescription");
        }
        if (prescriptionMap.get("highlightPrescription") != null) {
            highlightPrescription = (Boolean) prescriptionMap.get("highlightPrescription");
        }

        // A dose of "0" counts as no dose and is left null. For example, evening "0" is stored as
        // null, and toMap later writes null for it instead of "0".
        PrescriptionItem pi = realm.createObject(PrescriptionItem.class, RealmController.getInstance().generateNextIdIn(PrescriptionItem.class, realm));
        if(morning != null && !morning.equalsIgnoreCase("0")) {
            pi.setMorning(morning);
        }
        if(afternoon != null && !afternoon.equalsIgnoreCase("0")) {
            pi.setAfternoon(afternoon);
        }
        if(evening != null && !evening.equalsIgnoreCase("0")) {
            pi.setEvening(evening);
        }
        if(night != null && !night.equalsIgnoreCase("0")) {
            pi.setNight(night);
        }
        pi.setMedicine(medicine);
        // Unlike the dose fields, unit, duration, durationUnit and quantity are set even when
        // null.
        pi.setUnit(unit);
        pi.setDuration(duration);
        pi.setDurationUnit(durationUnit);
        pi.setQuantity(quantity);
        pi.setDoNotPrintOnPrescription(doNotPrintOnPrescription);
        pi.setHighlightPrescription(highlightPrescription);
        // With an empty list, the condition field is left as it was when the row was created.
        if(specialConditions.size() > 0) {
            pi.setSpecialConditions(specialConditions);
        }
        return pi;
    }

    public String getAfternoon() {
        return realmGet$afternoon();
    }

    public void setAfternoon(String afternoon) {
        realmSet$afternoon(afternoon);
    }

    /**
     * Requires a non-null medicine, because its toMap is called directly. The dose fields may be
     * null in the output. specialConditionList is always present, as a possibly empty list of
     * Category titles in stored order.
     */
    public Map<String, Object> toMap(){

        Map<String, Object> map = new HashMap<>();
        map.put("medicine", realmGet$medicine().toMap());
        map.put("morning", realmGet$morning());
        map.put("afternoon", realmGet$afternoon());
        map.put("evening", realmGet$evening());
        map.put("night", realmGet$night());
        map.put("unit", realmGet$unit());
        map.put("duration", realmGet$duration());
        map.put("durationUnit", realmGet$durationUnit());
        map.put("quantity", realmGet$quantity());
        map.put("doNotPrintOnPrescription", realmGet$doNotPrintOnPrescription());
        map.put("highlightPrescription", realmGet$highlightPrescription());


        List<String> specList = new ArrayList<>();
        RealmList<Category> conditions = realmGet$specialConditions();

        for (Category sp : conditions) {
            specList.add(sp.getTitle());
        }
        map.put("specialConditionList", specList);

        return map;
    }

    public String getDuration() {
        return realmGet$duration();
    }

    public void setDuration(String duration) {
        realmSet$duration(duration);
    }

    public String getDurationUnit() {
        return realmGet$durationUnit();
    }

    public void setDurationUnit(String durationUnit) {
        realmSet$durationUnit(durationUnit);
    }

    public String getEvening() {
        return realmGet$evening();
    }

    public void setEvening(String evening) {
        realmSet$evening(evening);
    }

    public Medicine getMedicine() {
        return realmGet$medicine();
    }

    public void setMedicine(Medicine medicine) {
        realmSet$medicine(medicine);
    }

    public String getMorning() {
        return realmGet$morning();
    }

    public void setMorning(String morning) {
        realmSet$morning(morning);
    }

    public String getNight() {
        return realmGet$night();
    }

    public void setNight(String night) {
        realmSet$night(night);
    }

    public String getQuantity() {
        return realmGet$quantity();
    }

    public void setQuantity(String quantity) {
        realmSet$quantity(quantity);
    }

    public RealmList<Category> getSpecialConditions() {
        return realmGet$specialConditions();
    }

    public void setSpecialConditions(RealmList<Category> specialConditions) {
        realmSet$specialConditions(specialConditions);
    }

    public String getUnit() {
        return realmGet$unit();
    }

    public void setUnit(String unit) {
        realmSet$unit(unit);
    }

    /**
     * The flags are set explicitly here to match the false defaults that fromMap uses.
     */
    public PrescriptionItem() {
        realmSet$doNotPrintOnPrescription(false);
        realmSet$highlightPrescription(false);
    }


    public boolean isDoNotPrintOnPrescription() {
        return realmGet$doNotPrintOnPrescription();
    }

    public void setDoNotPrintOnPrescription(boolean doNotPrintOnPrescription) {
        realmSet$doNotPrintOnPrescription(doNotPrintOnPrescription);
    }

    public boolean isHighlightPrescription() {
        return realmGet$highlightPrescription();
    }

    public void setHighlightPrescription(boolean highlightPrescription) {
        realmSet$highlightPrescription(highlightPrescription);
    }

    @Override
    public String realmGet$duration() {
        return duration;
    }

    @Override
    public void realmSet$doNotPrintOnPrescription(boolean doNotPrintOnPrescription) {
        this.doNotPrintOnPrescription = doNotPrintOnPrescription;
    }

    @Override
    public void realmSet$evening(String evening) {
        this.evening = evening;
    }

    @Override
    public void realmSet$quantity(String quantity) {
        this.quantity = quantity;
    }

    @Override
    public void realmSet$medicine(Medicine medicine) {
        this.medicine = medicine;
    }

    @Override
    public void realmSet$duration(String duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$morning(String morning) {
        this.morning = morning;
    }

    @Override
    public String realmGet$unit() {
        return unit;
    }

    @Override
    public String realmGet$durationUnit() {
        return durationUnit;
    }

    @Override
    public boolean realmGet$doNotPrintOnPrescription() {
        return doNotPrintOnPrescription;
    }

    @Override
    public String realmGet$morning() {
        return morning;
    }

    @Override
    public boolean realmGet$highlightPrescription() {
        return highlightPrescription;
    }

    @Override
    public void realmSet$durationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    @Override
    public void realmSet$afternoon(String afternoon) {
        this.afternoon = afternoon;
    }

    @Override
    public RealmList realmGet$specialConditions() {
        return specialConditions;
    }

    @Override
    public Medicine realmGet$medicine() {
        return medicine;
    }

    @Override
    public void realmSet$unit(String unit) {
        this.unit = unit;
    }

    @Override
    public void realmSet$night(String night) {
        this.night = night;
    }

    @Override
    public String realmGet$evening() {
        return evening;
    }

    @Override
    public String realmGet$quantity() {
        return quantity;
    }

    @Override
    public void realmSet$highlightPrescription(boolean highlightPrescription) {
        this.highlightPrescription = highlightPrescription;
    }

    @Override
    public String realmGet$night() {
        return night;
    }

    @Override
    public void realmSet$specialConditions(RealmList specialConditions) {
        this.specialConditions = specialConditions;
    }

    @Override
    public String realmGet$afternoon() {
        return afternoon;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }
}
