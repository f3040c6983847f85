/*
 * Plain holder, not a Realm model, for a doctor's payment QR code and name. toMap builds an upload
 * map that adds the given doctor id, this device as updatedBy and a Firestore server-timestamp
 * sentinel as uploadedAt.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.util.AppUtils;


import java.util.HashMap;

public class PaymentDetails {

    public String paymentQrCode;
    public String doctorName;

    public PaymentDetails() {
    }

    public java.util.Map<String, Object> toMap(String doctorId){
        java.util.Map<String, Object> map = new HashMap<>();
        map.put("doctorId", doctorId);
        map.put("paymentQRCode", paymentQrCode);
        map.put("doctorName", doctorName);
        map.put("updatedBy", AppUtils.getDeviceId());
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setPaymentQrCode(String paymentQrCode) {
        this.paymentQrCode = paymentQrCode;
    }
}
