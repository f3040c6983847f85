package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.p4_2;

import java.util.HashMap;
import java.util.Map;

import app.data.RealmController;
import app.util.AppUtils;

@io.realm.annotations.RealmClass(name = "PaymentReceipt")
public class Receipt2 extends RealmObject implements p4_2{

    @PrimaryKey
    public long id;
    @Index
    public String receiptNumber;
    public long numericReceiptNumber;
    public int receiptDate;
    public int treatmentGivenOnDate;
    public int treatmentGivenFromDate;
    public int treatmentGivenToDate;
    public String guardianName;
    public String paymentInfoJSON;

    /**
     * Creates a new receipt with a fresh generated id on every call. It never looks up an existing
     * receipt number, so importing the same map twice stores two rows.
     */
    public static Receipt2 fromMap(Realm realm, Map<String, Object> map){
        String receiptNumber = (String) map.get("receiptNumber");
        String guardianName = (String) map.get("guardianName");
        String paymentInfoJSON = (String) map.get("paymentInfoJSON");
        // The date fields are parsed as long and then narrowed to int. A value outside the int
        // range wraps silently; for example 4294967297 becomes 1. A decimal string such as "3.0"
        // throws NumberFormatException.
        long numericReceiptNumber = Long.valueOf(AppUtils.firstNonNull(map.get("numericReceiptNumber"), 0l).toString()).longValue();
        int receiptDate = Long.valueOf(AppUtils.firstNonNull(map.get("receiptDate"), 0l).toString()).intValue();
        int treatmentGivenOnDate = Long.valueOf(AppUtils.firstNonNull(map.get("treatmentGivenOnDate"), 0l).toString()).intValue();
        int treatmentGivenFromDate = Long.valueOf(AppUtils.firstNonNull(map.get("treatmentGivenFromDate"), 0l).toString()).intValue();
        int treatmentGivenToDate = Long.valueOf(AppUtils.firstNonNull(map.get("treatmentGivenToDate"), 0l).toString()).intValue();

        Receipt2 rpt = null;

        // Must run inside a write transaction on this realm. The id comes from RealmController and
        // is not read from the map.
        rpt = realm.createObject(Receipt2.class, RealmController.getInstance().generateNextIdIn(Receipt2.class, realm));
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
     * The keys match those read by fromMap. The id is not written, so a round trip always gets a
     * new id.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("receiptNumber", s4());
        map.put("receiptDate", l4());
        map.put("numericReceiptNumber", k7());
        map.put("treatmentGivenOnDate", h7());
        map.put("treatmentGivenFromDate", t9());
        map.put("treatmentGivenToDate", B4());
        map.put("guardianName", L1());
        map.put("paymentInfoJSON", s3());

        return map;
    }

    public String getGuardianName() {
        return L1();
    }

    public void setGuardianName(String guardianName) {
        P7(guardianName);
    }

    public String getPaymentInfoJSON() {
        return s3();
    }

    public void setNumericReceiptNumber(long numericReceiptNumber) {
        g3(numericReceiptNumber);
    }

    public void setPaymentInfoJSON(String paymentInfoJSON) {
        p2(paymentInfoJSON);
    }

    public Receipt2() {
    }

    public void setId(long id) {
        a(id);
    }

    public int getReceiptDate() {
        return l4();
    }

    public void setReceiptDate(int receiptDate) {
        G5(receiptDate);
    }

    public String getReceiptNumber() {
        return s4();
    }

    public void setReceiptNumber(String receiptNumber) {
        r6(receiptNumber);
    }

    public int getTreatmentGivenFromDate() {
        return t9();
    }

    public void setTreatmentGivenFromDate(int treatmentGivenFromDate) {
        K2(treatmentGivenFromDate);
    }

    public int getTreatmentGivenOnDate() {
        return h7();
    }

    public void setTreatmentGivenOnDate(int treatmentGivenOnDate) {
        k9(treatmentGivenOnDate);
    }

    public int getTreatmentGivenToDate() {
        return B4();
    }

    public void setTreatmentGivenToDate(int treatmentGivenToDate) {
        L6(treatmentGivenToDate);
    }

    @Override
    public long k7() {
        return numericReceiptNumber;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public void a(long id) {
        this.id = id;
    }

    @Override
    public void r6(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    @Override
    public int l4() {
        return receiptDate;
    }

    @Override
    public int h7() {
        return treatmentGivenOnDate;
    }

    @Override
    public int t9() {
        return treatmentGivenFromDate;
    }

    @Override
    public int B4() {
        return treatmentGivenToDate;
    }

    @Override
    public String L1() {
        return guardianName;
    }

    @Override
    public String s4() {
        return receiptNumber;
    }

    @Override
    public void L6(int treatmentGivenToDate) {
        this.treatmentGivenToDate = treatmentGivenToDate;
    }

    @Override
    public void k9(int treatmentGivenOnDate) {
        this.treatmentGivenOnDate = treatmentGivenOnDate;
    }

    @Override
    public void K2(int treatmentGivenFromDate) {
        this.treatmentGivenFromDate = treatmentGivenFromDate;
    }

    @Override
    public void G5(int receiptDate) {
        this.receiptDate = receiptDate;
    }

    @Override
    public void P7(String guardianName) {
        this.guardianName = guardianName;
    }

    @Override
    public String s3() {
        return paymentInfoJSON;
    }

    @Override
    public void p2(String paymentInfoJSON) {
        this.paymentInfoJSON = paymentInfoJSON;
    }

    @Override
    public void g3(long numericReceiptNumber) {
        this.numericReceiptNumber = numericReceiptNumber;
    }
}
