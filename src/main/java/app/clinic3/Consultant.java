package app.clinic3;

import app.data.RealmController;

import io.realm.annotations.PrimaryKey;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.z4_2;

import java.util.HashMap;
import java.util.Map;

import proxy.Initializable;

/**
 * Referral consultant. The constructor sets email to an empty string and active to true, so new
 * consultants are active.
 */
@io.realm.annotations.RealmClass(name = "ReferenceConsultant")
public class Consultant extends RealmObject implements z4_2 {

    @PrimaryKey
    public long rowId;

    public String consultantName;

    public String phone;

    public String email;

    @io.realm.annotations.RealmField(name = "isActive")
    public boolean active;

    public Consultant() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
        R0("");
        r5(true);
    }

    // Returns the consultant with the same name (case-insensitive) or creates a new one.
    public static Consultant fromMap(java.util.Map<String, Object> map, Realm realm){
        if(map.get("consultantName")==null)
            return null;
        String consultantName = (String) map.get("consultantName");
        Consultant consultant = realm.where(Consultant.class).equalTo("consultantName", consultantName, Case.INSENSITIVE).findFirst();
        if(consultant!=null)
            return consultant;
        consultant = realm.createObject(Consultant.class, RealmController.getInstance().generateNextIdIn(Consultant.class, realm));
        consultant.setNameValue(consultantName);
        // Missing phone or email values overwrite the constructor's empty email with null.
        consultant.setPhoneValue((String)map.get("consultantPhone"));
        consultant.setEmailValue((String)map.get("consultantEmail"));
        return consultant;
    }

    /**
     * The keys match those read by fromMap, so a consultant map can be turned back into a
     * consultant.
     */
    public java.util.Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();
        map.put("consultantName", q3());
        map.put("consultantPhone", b8());
        map.put("consultantEmail", r9());
        return map;
    }

    public String getEmailValue() {
        return r9();
    }

    public String getNameValue() {
        return q3();
    }

    public String getPhoneValue() {
        return b8();
    }

    public boolean isActiveValue() {
        return E1();
    }

    public void setActiveValue(boolean active) {
        r5(active);
    }

    public void setEmailValue(String email) {
        R0(email);
    }

    public void setNameValue(String name) {
        U6(name);
    }

    public void setPhoneValue(String phone) {
        l2(phone);
    }

    @Override
    public boolean E1() {
        return active;
    }

    @Override
    public void R0(String email) {
        this.email = email;
    }

    @Override
    public void U6(String consultantName) {
        this.consultantName = consultantName;
    }

    @Override
    public void a(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long b() {
        return rowId;
    }

    @Override
    public String b8() {
        return phone;
    }

    @Override
    public void l2(String phone) {
        this.phone = phone;
    }

    @Override
    public String q3() {
        return consultantName;
    }

    @Override
    public void r5(boolean active) {
        this.active = active;
    }

    @Override
    public String r9() {
        return email;
    }
}
