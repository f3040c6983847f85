/*
 * Stores a payment receipt in Realm: a text receipt number indexed for queries, a numeric receipt
 * number, four int date fields, a guardian name and a JSON string of payment details. fromMap
 * builds a new managed row from a map, substituting 0 for missing numbers and taking the next id
 * from RealmController. toMap writes the same eight keys back and leaves out id. Apart from the
 * primary key the two methods are symmetric, so a round trip through toMap and then fromMap yields
 * a copy under a fresh id.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.app_clinic3_PaymentReceiptRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import app.data.RealmController;
import app.util.AppUtils;

public class PaymentReceipt extends RealmObject implements app_clinic3_PaymentReceiptRealmProxyInterface{

    @PrimaryKey
    public long id;
    /**
     * Indexed so that queries on the text receipt number can use the index.
     */
    @Index
    public String receiptNumber;
    /**
     * A separate long form of the receipt number. fromMap reads it from its own map key and never
     * derives it from receiptNumber.
     */
    public long numericReceiptNumber;
    public int receiptDate;
    public int treatmentGivenOnDate;
    public int treatmentGivenFromDate;
    public int treatmentGivenToDate;
    public String guardianName;
    public String paymentInfoJSON;

    /**
     * Must run inside an open write transaction on realm, because it calls createObject. Each call
     * creates a new row: calling it twice with the same map gives two receipts with the same
     * receiptNumber, since nothing here checks for an existing one.
     */
    public static PaymentReceipt fromMap(Realm realm, Map<String, Object> map){
        // The string fields are cast directly. A missing key gives null, while a non-String value
        // throws ClassCastException.
        String receiptNumber = (String) map.get("receiptNumber");
        String guardianName = (String) map.get("guardianName");
        String paymentInfoJSON = (String) map.get("paymentInfoJSON");
        // The date fields are parsed as long and then narrowed to int. A value outside the int
        // range wraps silently; for example 4294967297 becomes 1. A decimal string such as "3.0"
        // throws NumberFormatException.
        long numericReceiptNumber = Long.valueOf(AppUtils.firstNonNull(map.get("numericReceiptNumber"), 0l).toString()).longValue();
        // The value returned by firstNonNull, with 0L as its fallback, is turned into text and
        // then parsed as a long. Integer and Long map values therefore both work; for example,
        // Integer 42 becomes "42" and then 42.
        int receiptDate = Long.valueOf(AppUtils.firstNonNull(map.get("receiptDate"), 0l).toString()).intValue();
        int treatmentGivenOnDate = Long.valueOf(AppUtils.firstNonNull(map.get("treatmentGivenOnDate"), 0l).toString()).intValue();
        int treatmentGivenFromDate = Long.valueOf(AppUtils.firstNonNull(map.get("treatmentGivenFromDate"), 0l).toString()).intValue();
        int treatmentGivenToDate = Long.valueOf(AppUtils.firstNonNull(map.get("treatmentGivenToDate"), 0l).toString()).intValue();

        PaymentReceipt rpt = null;

        // The id comes from RealmController.generateNextIdIn for this class in this realm. Realm's
        // createObject rejects a primary key value that already exists.
        rpt = realm.createObject(PaymentReceipt.class, RealmController.getInstance().generateNextIdIn(PaymentReceipt.class, realm));
        rpt.setReceiptNumber(receiptNumber);
        // The receipt number is stored as a long and is parsed as a long in this method.
        rpt.setNumericReceiptNumber(numericReceiptNumber);
        rpt.setGuardianName(guardianName);
        rpt.setPaymentInfoJSON(paymentInfoJSON);
        rpt.setReceiptDate(receiptDate);
        rpt.setTreatmentGivenOnDate(treatmentGivenOnDate);
        rpt.setTreatmentGivenFromDate(treatmentGivenFromDate);
        rpt.setTreatmentGivenToDate(treatmentGivenToDate);

        return rpt;
    }

    /**
     * The dates are boxed as Integer and numericReceiptNumber as Long. fromMap parses either type
     * through toString, so the map produced here can be read back by fromMap.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("receiptNumber", realmGet$receiptNumber());
        map.put("receiptDate", realmGet$receiptDate());
        map.put("numericReceiptNumber", realmGet$numericReceiptNumber());
        map.put("treatmentGivenOnDate", realmGet$treatmentGivenOnDate());
        map.put("treatmentGivenFromDate", realmGet$treatmentGivenFromDate());
        map.put("treatmentGivenToDate", realmGet$treatmentGivenToDate());
        map.put("guardianName", realmGet$guardianName());
        map.put("paymentInfoJSON", realmGet$paymentInfoJSON());

        return map;
    }

    public String getGuardianName() {
        return realmGet$guardianName();
    }

    public void setGuardianName(String guardianName) {
        realmSet$guardianName(guardianName);
    }

    public String getPaymentInfoJSON() {
        return realmGet$paymentInfoJSON();
    }

    public void setNumericReceiptNumber(long numericReceiptNumber) {
        realmSet$numericReceiptNumber(numericReceiptNumber);
    }

    public void setPaymentInfoJSON(String paymentInfoJSON) {
        realmSet$paymentInfoJSON(paymentInfoJSON);
    }

    /**
     * Realm requires a public no-argument constructor for its model classes.
     */
    public PaymentReceipt() {
    }

    /**
     * Realm rejects a change to the primary key of a managed object, which is why fromMap sets the
     * id through createObject instead.
     */
    public void setId(long id) {
        realmSet$id(id);
    }

    public int getReceiptDate() {
        return realmGet$receiptDate();
    }

    public void setReceiptDate(int receiptDate) {
        realmSet$receiptDate(receiptDate);
    }

    public String getReceiptNumber() {
        return realmGet$receiptNumber();
    }

    public void setReceiptNumber(String receiptNumber) {
        realmSet$receiptNumber(receiptNumber);
    }

    public int getTreatmentGivenFromDate() {
        return realmGet$treatmentGivenFromDate();
    }

    public void setTreatmentGivenFromDate(int treatmentGivenFromDate) {
        realmSet$treatmentGivenFromDate(treatmentGivenFromDate);
    }

    public int getTreatmentGivenOnDate() {
        return realmGet$treatmentGivenOnDate();
    }

    public void setTreatmentGivenOnDate(int treatmentGivenOnDate) {
        realmSet$treatmentGivenOnDate(treatmentGivenOnDate);
    }

    public int getTreatmentGivenToDate() {
        return realmGet$treatmentGivenToDate();
    }

    public void setTreatmentGivenToDate(int treatmentGivenToDate) {
        realmSet$treatmentGivenToDate(treatmentGivenToDate);
    }

    @Override
    public long realmGet$numericReceiptNumber() {
        return numericReceiptNumber;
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
    public void realmSet$receiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    @Override
    public int realmGet$receiptDate() {
        return receiptDate;
    }

    @Override
    public int realmGet$treatmentGivenOnDate() {
        return treatmentGivenOnDate;
    }

    @Override
    public int realmGet$treatmentGivenFromDate() {
        return treatmentGivenFromDate;
    }

    @Override
    public int realmGet$treatmentGivenToDate() {
        return treatmentGivenToDate;
    }

    @Override
    public String realmGet$guardianName() {
        return guardianName;
    }

    @Override
    public String realmGet$receiptNumber() {
        return receiptNumber;
    }

    @Override
    public void realmSet$treatmentGivenToDate(int treatmentGivenToDate) {
        this.treatmentGivenToDate = treatmentGivenToDate;
    }

    @Override
    public void realmSet$treatmentGivenOnDate(int treatmentGivenOnDate) {
        this.treatmentGivenOnDate = treatmentGivenOnDate;
    }

    @Override
    public void realmSet$treatmentGivenFromDate(int treatmentGivenFromDate) {
        this.treatmentGivenFromDate = treatmentGivenFromDate;
    }

    @Override
    public void realmSet$receiptDate(int receiptDate) {
        this.receiptDate = receiptDate;
    }

    @Override
    public void realmSet$guardianName(String guardianName) {
        this.guardianName = guardianName;
    }

    @Override
    public String realmGet$paymentInfoJSON() {
        return paymentInfoJSON;
    }

    @Override
    public void realmSet$paymentInfoJSON(String paymentInfoJSON) {
        this.paymentInfoJSON = paymentInfoJSON;
    }

    @Override
    public void realmSet$numericReceiptNumber(long numericReceiptNumber) {
        this.numericReceiptNumber = numericReceiptNumber;
    }
}
