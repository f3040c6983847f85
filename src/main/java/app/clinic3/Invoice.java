/*
 * Records a patient payment as a Realm object: balances, discount, paid amount, line items, an
 * optional receipt, the clinic and time, and sync metadata. Setters for the money and content
 * fields write through the realmSet accessors and then call markUpdated, which stamps the metadata
 * with the time and this device's ID. toMap(doctor, patient) builds the upload map and needs the
 * doctor's clinics to turn the stored clinic key into a Firestore ID.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.util.AppUtils;


import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored in Realm under the class name "PatientPayment".
 */
@io.realm.annotations.RealmClass(name = "PatientPayment")
public class Invoice extends RealmObject {

    @PrimaryKey
    public long localId;

    /**
     * The money amounts are doubles and nothing in this class checks that they are consistent;
     * toMap exports every amount except extraCharge.
     */
    public double previousBalance;
    public double discountAmount;
    public double currentTotal;
    public double paidAmount;
    public double newBalance;
    public double extraCharge;

    /**
     * Line items; each is exported through its own toMap. The list is iterated without a null
     * check in toMap.
     */
    public RealmList<ServiceCharge2> particulars;
    public PaymentReceipt receipt;

    /**
     * Local clinic key; toMap matches it against each clinic's getUploadedAt() value to find the
     * Firestore ID to export.
     */
    public long clinicId;
    public long dateTime;
    /**
     * Stored in the Realm column "firebaseSyncTracker". Its synced flag decides whether toMap
     * includes the payment details.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata metadata;
    /**
     * Stored in the Realm column "patientPaymentInvoice"; it is not exported by toMap, and
     * setPaymentAccount does not stamp it.
     */
    @io.realm.annotations.RealmField(name = "patientPaymentInvoice")
    public ReferenceCode paymentAccount;

    /**
     * When true, markUpdated returns at once, so setters change fields without stamping.
     */
    public boolean syncSuppressed;

    public Invoice() {
        syncSuppressed = false;
    }

    // Stamps the sync metadata after a change unless syncing is suppressed
    private void markUpdated() {
        // Returns early when stamping is suppressed or there is no metadata; the field write made
        // by the setter still stands.
        if (syncSuppressed) return;

        SyncMetadata metadata = this.getMetadata();
        if (metadata == null) return;

        long timestamp = System.currentTimeMillis();
        String lastUpdatedOn = AppUtils.getDeviceId();

        metadata.setTimestamp(timestamp);
        metadata.setSynced(true);
        metadata.setLocalId(lastUpdatedOn);
    }

    /**
     * Produces the upload map. Payment details are added only when the metadata exists and is
     * marked synced; otherwise the map holds just updatedOn, updatedBy and uploadedAt.
     */
    public Map<String, Object> toMap(Doctor doctor, Patient patient){
        Map<String, Object> map = new HashMap<>();

        if (this.realmGetMetadata() != null && this.realmGetMetadata().isSynced()) {
            // The doctor is identified by Firebase UID and the patient by the Firestore ID from
            // its audit info.
            map.put("doctorId", doctor.getFirebaseUId());
            map.put("patientId", patient.getAuditInfo().getFirestoreId());

            map.put("dateTime", this.realmGetDateTime());
            map.put("currentTotal", this.realmGetCurrentTotal());
            map.put("previousBalance", this.realmGetPreviousBalance());
            map.put("paidAmount", this.realmGetPaidAmount());
            map.put("newBalance", this.realmGetNewBalance());
            map.put("discountAmount", this.realmGetDiscountAmount());

            // Stays "" when no clinic of the doctor has getUploadedAt() equal to the stored
            // clinicId; the first match wins.
            String clinicId = "";
            for (Clinic clinic : doctor.getClinics()) {
                if (clinic.getUploadedAt() == this.realmGetClinicId()) {
                    clinicId = clinic.getAuditInfo().getFirestoreId();
                    break;
                }
            }
            map.put("clinicId", clinicId);

            List<Map<String, Object>> particulars = new ArrayList<>();
            for(ServiceCharge2 particular : this.realmGetParticulars())
                particulars.add(particular.toMap());
            map.put("paymentParticulars", particulars);

            // The receipt key is left out of the map entirely when there is no receipt, rather
            // than set to null.
            if(this.realmGetReceipt() != null)
                map.put("paymentReceipt", this.realmGetReceipt().toMap());
        }

        // Without metadata, updatedOn is 0 and updatedBy is the current device, so these keys are
        // always present.
        if (this.realmGetMetadata() == null) {
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        }
        else {
            map.put("updatedOn", this.realmGetMetadata().getTimestamp());
            map.put("updatedBy", this.realmGetMetadata().getLocalId());
        }

        // Firestore replaces this sentinel with the server time on write.
        map.put("uploadedAt", FieldValue.serverTimestamp());

        return map;
    }

    public long getClinicId() {
        return this.realmGetClinicId();
    }

    public double getCurrentTotal() {
        return this.realmGetCurrentTotal();
    }

    public long getDateTime() {
        return this.realmGetDateTime();
    }

    public double getDiscountAmount() {
        return this.realmGetDiscountAmount();
    }

    public SyncMetadata getMetadata() {
        return this.realmGetMetadata();
    }

    public double getNewBalance() {
        return this.realmGetNewBalance();
    }

    public double getPaidAmount() {
        return this.realmGetPaidAmount();
    }

    public ReferenceCode getPaymentAccount() {
        return this.realmGetPaymentAccount();
    }

    public RealmList<ServiceCharge2> getParticulars() {
        return this.realmGetParticulars();
    }

    public PaymentReceipt getReceipt() {
        return this.realmGetReceipt();
    }

    public double getPreviousBalance() {
        return this.realmGetPreviousBalance();
    }

    public long getLocalId() {
        return this.realmGetLocalId();
    }

    public void setClinicId(long clinicId) {
        this.realmSetClinicId(clinicId);
        markUpdated();
    }

    public void setCurrentTotal(double currentTotal) {
        this.realmSetCurrentTotal(currentTotal);
        markUpdated();
    }

    public void setDateTime(long dateTime) {
        this.realmSetDateTime(dateTime);
        markUpdated();
    }

    public void setDiscountAmount(double discountAmount) {
        this.realmSetDiscountAmount(discountAmount);
        markUpdated();
    }

    /**
     * Attaches metadata without stamping; once present, later setters stamp it.
     */
    public void setMetadata(SyncMetadata metadata) {
        this.realmSetMetadata(metadata);
    }

    public void setNewBalance(double newBalance) {
        this.realmSetNewBalance(newBalance);
        markUpdated();
    }

    public void setPaidAmount(double paidAmount) {
        this.realmSetPaidAmount(paidAmount);
        markUpdated();
    }

    public void setPaymentAccount(ReferenceCode paymentAccount) {
        this.realmSetPaymentAccount(paymentAccount);
    }

    public void setParticulars(RealmList<ServiceCharge2> particulars) {
        this.realmSetParticulars(particulars);
        markUpdated();
    }

    public void setReceipt(PaymentReceipt receipt) {
        this.realmSetReceipt(receipt);
        markUpdated();
    }

    public void setPreviousBalance(double previousBalance) {
        this.realmSetPreviousBalance(previousBalance);
        markUpdated();
    }

    /**
     * Changes the primary key field directly and without stamping.
     */
    public void setLocalId(long localId) {
        this.realmSetLocalId(localId);
    }

    public double realmGetDiscountAmount() {
        return this.discountAmount;
    }

    public void realmSetCurrentTotal(double currentTotal) {
        this.currentTotal = currentTotal;
    }

    public void realmSetParticulars(RealmList<ServiceCharge2> particulars) {
        this.particulars = particulars;
    }

    public double realmGetExtraCharge() {
        return this.extraCharge;
    }

    public void realmSetPreviousBalance(double previousBalance) {
        this.previousBalance = previousBalance;
    }

    public void realmSetClinicId(long clinicId) {
        this.clinicId = clinicId;
    }

    public double realmGetPaidAmount() {
        return this.paidAmount;
    }

    public long realmGetClinicId() {
        return this.clinicId;
    }

    public RealmList<ServiceCharge2> realmGetParticulars() {
        return this.particulars;
    }

    public long realmGetDateTime() {
        return this.dateTime;
    }

    public void realmSetNewBalance(double newBalance) {
        this.newBalance = newBalance;
    }

    public void realmSetPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public void realmSetMetadata(SyncMetadata metadata) {
        this.metadata = metadata;
    }

    public SyncMetadata realmGetMetadata() {
        return this.metadata;
    }

    public double realmGetPreviousBalance() {
        return this.previousBalance;
    }

    public void realmSetDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void realmSetReceipt(PaymentReceipt receipt) {
        this.receipt = receipt;
    }

    public ReferenceCode realmGetPaymentAccount() {
        return this.paymentAccount;
    }

    public void realmSetExtraCharge(double extraCharge) {
        this.extraCharge = extraCharge;
    }

    public void realmSetPaymentAccount(ReferenceCode paymentAccount) {
        this.paymentAccount = paymentAccount;
    }

    public double realmGetNewBalance() {
        return this.newBalance;
    }

    public double realmGetCurrentTotal() {
        return this.currentTotal;
    }

    public void realmSetDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public PaymentReceipt realmGetReceipt() {
        return this.receipt;
    }
}
