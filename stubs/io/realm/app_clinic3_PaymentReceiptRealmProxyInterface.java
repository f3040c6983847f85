// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PaymentReceipt.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_PaymentReceiptRealmProxyInterface {
    long realmGet$numericReceiptNumber();
    long realmGet$id();
    void realmSet$id(long id);
    void realmSet$receiptNumber(String receiptNumber);
    int realmGet$receiptDate();
    int realmGet$treatmentGivenOnDate();
    int realmGet$treatmentGivenFromDate();
    int realmGet$treatmentGivenToDate();
    String realmGet$guardianName();
    String realmGet$receiptNumber();
    void realmSet$treatmentGivenToDate(int treatmentGivenToDate);
    void realmSet$treatmentGivenOnDate(int treatmentGivenOnDate);
    void realmSet$treatmentGivenFromDate(int treatmentGivenFromDate);
    void realmSet$receiptDate(int receiptDate);
    void realmSet$guardianName(String guardianName);
    String realmGet$paymentInfoJSON();
    void realmSet$paymentInfoJSON(String paymentInfoJSON);
    void realmSet$numericReceiptNumber(long numericReceiptNumber);
}
