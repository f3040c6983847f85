/*
 * Holds one payment receipt's details as public fields with matching getters and setters, so
 * callers can read or write them either way. Dates, mode, amount in words and receipt number are
 * all kept as strings with no parsing or checks. receiptJson sits beside receiptList as a second
 * form of the receipt lines. The printed and synced flags change only through their setters or
 * direct field writes.
 */
package app.clinic2;

import app.clinic3.Category;

import io.realm.RealmList;

/**
 * Represents a payment record.
 */
public class PaymentRecord {
    /**
     * Defaults to 0 until setRecordId is called, so 0 is what a record with no assigned id
     * reports.
     */
    public long recordId;
    public String patientId;
    /**
     * Held as text in whatever format the caller supplies; compare or sort these dates only after
     * parsing them.
     */
    public String paymentDate;
    public String paymentMode;
    public String receiptNumber;
    public String guardianName;
    public String bankName;
    public String chequeNumber;
    public String chequeDate;
    public String treatmentOnDate;
    public String treatmentFromDate;
    public String treatmentToDate;
    /**
     * Raw JSON text of the receipt; nothing here parses it or keeps it in step with receiptList,
     * so code that changes one must update the other itself.
     */
    public String receiptJson;
    public String amountWords;
    public String paymentToken;
    /**
     * Both flags are plain Java booleans and so start as false on a new object.
     */
    public boolean printed;
    public boolean synced;
    /**
     * Null until setReceiptList assigns it; the list is kept by reference, so later changes to the
     * caller's RealmList show through getReceiptList.
     */
    public RealmList<Category> receiptList;

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setGuardianName(String guardianName) {
        this.guardianName = guardianName;
    }

    public void setChequeNumber(String chequeNumber) {
        this.chequeNumber = chequeNumber;
    }

    public void setTreatmentOnDate(String treatmentOnDate) {
        this.treatmentOnDate = treatmentOnDate;
    }

    public void setReceiptJson(String receiptJson) {
        this.receiptJson = receiptJson;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setReceiptList(RealmList<Category> receiptList) {
        this.receiptList = receiptList;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setChequeDate(String chequeDate) {
        this.chequeDate = chequeDate;
    }

    public String getTreatmentFromDate() {
        return treatmentFromDate;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getAmountWords() {
        return amountWords;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getTreatmentToDate() {
        return treatmentToDate;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getGuardianName() {
        return guardianName;
    }

    public String getChequeNumber() {
        return chequeNumber;
    }

    public String getTreatmentOnDate() {
        return treatmentOnDate;
    }

    public String getReceiptJson() {
        return receiptJson;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public RealmList<Category> getReceiptList() {
        return receiptList;
    }

    public String getBankName() {
        return bankName;
    }

    public String getChequeDate() {
        return chequeDate;
    }

    public boolean isPrinted() {
        return printed;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setTreatmentFromDate(String treatmentFromDate) {
        this.treatmentFromDate = treatmentFromDate;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public void setAmountWords(String amountWords) {
        this.amountWords = amountWords;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setTreatmentToDate(String treatmentToDate) {
        this.treatmentToDate = treatmentToDate;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }
}
