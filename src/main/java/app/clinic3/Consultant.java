/*
 * Realm model for a referral consultant, stored under the class name ReferenceConsultant, with
 * name, phone, email and an active flag. fromMap turns an incoming key-value map into a managed
 * object. It first reuses a stored consultant whose name matches while ignoring case, and creates
 * one only when none matches. toMap writes name, phone and email back under the same keys, so the
 * two methods round-trip on those three values. Every public accessor goes through the
 * realmGet$/realmSet$ methods so a managed proxy can intercept reads and writes.
 */
package app.clinic3;

import app.data.RealmController;

import io.realm.annotations.PrimaryKey;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.app_clinic3_ConsultantRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "ReferenceConsultant")
public class Consultant extends RealmObject implements app_clinic3_ConsultantRealmProxyInterface {

    @PrimaryKey
    public long rowId;

    public String consultantName;

    public String phone;

    public String email;

    /**
     * Stored in the column isActive while the Java field is named active.
     */
    @io.realm.annotations.RealmField(name = "isActive")
    public boolean active;

    public Consultant() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Unmanaged instances start with an empty email and active set to true, rather than null
        // and false.
        realmSet$email("");
        realmSet$active(true);
    }

    // Returns the consultant with the same name (case-insensitive) or creates a new one.
    public static Consultant fromMap(java.util.Map<String, Object> map, Realm realm){
        // A missing or null name means no consultant can be matched or created, so the caller gets
        // null.
        if(map.get("consultantName")==null)
            return null;
        String consultantName = (String) map.get("consultantName");
        // Matching ignores case, so "ABC" in the map finds a stored "abc". That existing object is
        // returned as it is, and the map's phone and email are not applied to it.
        Consultant consultant = realm.where(Consultant.class).equalTo("consultantName", consultantName, Case.INSENSITIVE).findFirst();
        if(consultant!=null)
            return consultant;
        // realm.createObject needs an open write transaction on this realm, and the new primary
        // key comes from generateNextIdIn.
        consultant = realm.createObject(Consultant.class, RealmController.getInstance().generateNextIdIn(Consultant.class, realm));
        consultant.setNameValue(consultantName);
        consultant.setPhoneValue((String)map.get("consultantPhone"));
        consultant.setEmailValue((String)map.get("consultantEmail"));
        return consultant;
    }

    public java.util.Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();
        // Only name, phone and email are written, under the keys fromMap reads; rowId and the
        // active flag are left out.
        map.put("consultantName", realmGet$consultantName());
        map.put("consultantPhone", realmGet$phone());
        map.put("consultantEmail", realmGet$email());
        return map;
    }

    public String getEmailValue() {
        return realmGet$email();
    }

    public String getNameValue() {
        return realmGet$consultantName();
    }

    public String getPhoneValue() {
        return realmGet$phone();
    }

    public boolean isActiveValue() {
        return realmGet$active();
    }

    public void setActiveValue(boolean active) {
        realmSet$active(active);
    }

    public void setEmailValue(String email) {
        realmSet$email(email);
    }

    public void setNameValue(String name) {
        realmSet$consultantName(name);
    }

    public void setPhoneValue(String phone) {
        realmSet$phone(phone);
    }

    @Override
    public boolean realmGet$active() {
        return active;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$consultantName(String consultantName) {
        this.consultantName = consultantName;
    }

    @Override
    public void realmSet$rowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long realmGet$rowId() {
        return rowId;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public String realmGet$consultantName() {
        return consultantName;
    }

    @Override
    public void realmSet$active(boolean active) {
        this.active = active;
    }

    @Override
    public String realmGet$email() {
        return email;
    }
}
