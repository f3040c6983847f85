/*
 * Builds a Firestore field map for a printed document: doctor id, patient id as text, the
 * constructor's document name, this device's id and a server timestamp.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;


public class DocumentParamsBuilder {
    public String documentName;

    public DocumentParamsBuilder(String s) {
        documentName = s;
    }

    public Map<String, Object> buildParams(String firebaseId, Long p) {
        Map<String, Object> params = new HashMap<>();
        params.put("doctorId", firebaseId);
        // p must not be null, since toString is called on it.
        params.put("patientUId", p.toString());
        params.put("printDocumentName", documentName);
        params.put("updatedBy", AppUtils.getDeviceId());
        params.put("uploadedAt", FieldValue.serverTimestamp());
        return params;
    }
}
