package app.clinic3;

import app.util.AppUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.n4_2;

import java.util.HashMap;
import java.util.Map;

public class ServiceCharge2 extends RealmObject implements n4_2{

    public ServiceCharge service;
    public double applicableCharges;
    public long usageDateTime;

    /**
     * Builds a ServiceCharge2 inside the caller's write transaction, or returns null when the
     * referenced service cannot be found locally.
     */
    public static ServiceCharge2 fromMap(Realm realm, Map<String, Object> map, Map<String, String> firestoreIdTracker){

        ServiceCharge srvUsed = null;
        String serviceId = (String) map.get("serviceId");
        srvUsed = realm.where(ServiceCharge.class).
                equalTo("updatedByUser.firestoreId", serviceId).findFirst();

        // A miss by the stored id is retried once through the tracker, which maps an incoming id
        // to the one held locally.
        if(srvUsed == null){
            if(firestoreIdTracker == null){
                return null;
            }
            // A tracker with no entry gives null here, and the second lookup then finds nothing,
            // so the method returns null.
            serviceId = firestoreIdTracker.get(serviceId);
            srvUsed = realm.where(ServiceCharge.class).
                    equalTo("updatedByUser.firestoreId", serviceId).findFirst();
            if(srvUsed == null){
                return null;
            }
        }
        // Absent values default to zero. The value goes through toString so that Long, Double or
        // String entries all parse; any other text throws NumberFormatException.
        double applicableCharges = Double.parseDouble(AppUtils.firstNonNull(map.get("applicableCharges"), 0d).toString());
        long usageDateTime = Long.parseLong(AppUtils.firstNonNull(map.get("usageDateTime"), 0l).toString());


        // The object is only created after the service is resolved, so a failed lookup leaves no
        // orphan row behind.
        ServiceCharge2 svc = realm.createObject(ServiceCharge2.class);
        svc.setService(srvUsed);
        svc.setApplicableCharges(applicableCharges);
        svc.setUsageDateTime(usageDateTime);
        return svc;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // The id is read through the service's updating user rather than the field fromMap matches
        // on, and a null service or user throws here.
        map.put("serviceId", getService().getCurrentUpdatedByUser().getFirestoreId());
        map.put("applicableCharges", getApplicableCharges());
        map.put("usageDateTime", S0());
        return map;
    }

    public ServiceCharge getService() {
        return n0();
    }

    public void setService(ServiceCharge service) {
        S(service);
    }

    public double getApplicableCharges() {
        return s2();
    }

    public void setApplicableCharges(double applicableCharges) {
        f1(applicableCharges);
    }

    public void setUsageDateTime(long usageDateTime) {
        G8(usageDateTime);
    }

    @Override
    public long S0() {
        return usageDateTime;
    }

    @Override
    public void G8(long usageDateTime) {
        this.usageDateTime = usageDateTime;
    }

    @Override
    public ServiceCharge n0() {
        return service;
    }

    @Override
    public void S(ServiceCharge service) {
        this.service = service;
    }

    @Override
    public double s2() {
        return applicableCharges;
    }

    @Override
    public void f1(double applicableCharges) {
        this.applicableCharges = applicableCharges;
    }
}
