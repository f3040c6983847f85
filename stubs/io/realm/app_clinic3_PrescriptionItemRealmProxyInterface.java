// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PrescriptionItem.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

/**
 * Declares the accessors of the PrescriptionItem proxy; specialConditions is a raw RealmList here,
 * where Realm's generated interface gives the list its element type.
 */
public interface app_clinic3_PrescriptionItemRealmProxyInterface {
    String realmGet$duration();
    void realmSet$doNotPrintOnPrescription(boolean doNotPrintOnPrescription);
    void realmSet$evening(String evening);
    void realmSet$quantity(String quantity);
    void realmSet$medicine(Medicine medicine);
    void realmSet$duration(String duration);
    void realmSet$morning(String morning);
    String realmGet$unit();
    String realmGet$durationUnit();
    boolean realmGet$doNotPrintOnPrescription();
    String realmGet$morning();
    boolean realmGet$highlightPrescription();
    void realmSet$durationUnit(String durationUnit);
    void realmSet$afternoon(String afternoon);
    RealmList realmGet$specialConditions();
    Medicine realmGet$medicine();
    void realmSet$unit(String unit);
    void realmSet$night(String night);
    String realmGet$evening();
    String realmGet$quantity();
    void realmSet$highlightPrescription(boolean highlightPrescription);
    String realmGet$night();
    void realmSet$specialConditions(RealmList specialConditions);
    String realmGet$afternoon();
    void realmSet$id(long id);
    long realmGet$id();
}
