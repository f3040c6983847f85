/*
 * Records in Realm one use of a billed service: a link to the ServiceCharge, the charge applied
 * and the usage time. fromMap looks up the service by updatedByUser.firestoreId. If that fails, it
 * translates the id through firestoreIdTracker and tries once more before giving up. toMap writes
 * the service's Firestore id, taken from getCurrentUpdatedByUser, together with the charge and the
 * time.
 */
package app.clinic3;

import app.util.AppUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.app_clinic3_ServiceCharge2RealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

public class ServiceCharge2 extends RealmObject implements app_clinic3_ServiceCharge2RealmProxyInterface{

    public ServiceCharge service;
    public double applicableCharges;
    public long usageDateTime;

    /**
     * Returns null and creates nothing when the service cannot be found under either id. Otherwise
     * it must run inside a write transaction, because it creates an object.
     */
    public static ServiceCharge2 fromMap(Realm realm, Map<String, Object> map, Map<String, String> firestoreIdTracker){

        ServiceCharge srvUsed = null;
        String serviceId = (String) map.get("serviceId");
        srvUsed = realm.where(ServiceCharge.class).
                equalTo("updatedByUser.firestoreId", serviceId).findFirst();

        if(srvUsed == null){
            // Without a tracker there is no second lookup, so an unknown id ends the call with
            // null.
            if(firestoreIdTracker == null){
                return null;
            }
            // If the tracker has no entry for the id, serviceId becomes null for the retry.
            serviceId = firestoreIdTracker.get(serviceId);
            srvUsed = realm.where(ServiceCharge.class).
                    equalTo("updatedByUser.firestoreId", serviceId).findFirst();
            if(srvUsed == null){
                return null;
            }
        }
        // Missing values default to 0. Converting to text and then parsing accepts Double, Long or
        // String values; for example, Long 250 gives "250" and then 250.0.
        double applicableCharges = Double.parseDouble(AppUtils.firstNonNull(map.get("applicableCharges"), 0d).toString());
        long usageDateTime = Long.parseLong(AppUtils.firstNonNull(map.get("usageDateTime"), 0l).toString());


        // This class has no primary key, so createObject is called without an id.
        ServiceCharge2 svc = realm.createObject(ServiceCharge2.class);
        svc.setService(srvUsed);
        svc.setApplicableCharges(applicableCharges);
        svc.setUsageDateTime(usageDateTime);
        return svc;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("serviceId", getService().getCurrentUpdatedByUser().getFirestoreId());
        map.put("applicableCharges", getApplicableCharges());
        map.put("usageDateTime", realmGet$usageDateTime());
        return map;
    }

    public ServiceCharge getService() {
        return realmGet$service();
    }

    public void setService(ServiceCharge service) {
        realmSet$service(service);
    }

    public double getApplicableCharges() {
        return realmGet$applicableCharges();
    }

    public void setApplicableCharges(double applicableCharges) {
        realmSet$applicableCharges(applicableCharges);
    }

    public void setUsageDateTime(long usageDateTime) {
        realmSet$usageDateTime(usageDateTime);
    }

    @Override
    public long realmGet$usageDateTime() {
        return usageDateTime;
    }

    @Override
    public void realmSet$usageDateTime(long usageDateTime) {
        this.usageDateTime = usageDateTime;
    }

    @Override
    public ServiceCharge realmGet$service() {
        return service;
    }

    @Override
    public void realmSet$service(ServiceCharge service) {
        this.service = service;
    }

    @Override
    public double realmGet$applicableCharges() {
        return applicableCharges;
    }

    @Override
    public void realmSet$applicableCharges(double applicableCharges) {
        this.applicableCharges = applicableCharges;
    }
}
