/*
 * Persists a complaint text with a usage count under the stored class name ComplaintMaster, keyed
 * by recordId. The public getters and setters go through the realmGet$/realmSet$ accessors, and
 * setText normalises the text before storing it.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_ComplaintRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "ComplaintMaster")
public class Complaint extends RealmObject implements app_clinic3_ComplaintRealmProxyInterface {

    @PrimaryKey
    public long recordId;

    public String complaintText;

    public int count;

    /**
     * When the instance is a RealmObjectProxy, its object context is injected first, before count
     * is reset to 0 through the accessor.
     */
    public Complaint() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }

        this.realmSet$count(0);
    }

    /**
     * Exports only the complaint text and leaves out recordId and count; Symptom.toMap starts from
     * this map and adds its own keys.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("complaintText", this.realmGet$complaintText());
        return map;
    }

    public String getText() {
        return realmGet$complaintText();
    }

    public int getCount() {
        return realmGet$count();
    }

    public long getRecordId() {
        return realmGet$recordId();
    }

    /**
     * Trims surrounding whitespace, then keeps at most the first 150 characters, so a
     * 200-character trimmed entry is stored as characters 0 to 149. A null text throws
     * NullPointerException at trim().
     */
    public void setText(String text) {
        text = text.trim();
        if (text.length() > 150)
            text = text.substring(0, 150);
        this.realmSet$complaintText(text);
    }

    public void setCount(int count) {
        this.realmSet$count(count);
    }

    // Realm proxy accessors
    @Override
    public String realmGet$complaintText() {
        return complaintText;
    }

    @Override
    public void realmSet$recordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long realmGet$recordId() {
        return this.recordId;
    }

    @Override
    public void realmSet$count(int count) {
        this.count = count;
    }

    @Override
    public int realmGet$count() {
        return this.count;
    }

    @Override
    public void realmSet$complaintText(String complaintText) {
        this.complaintText = complaintText;
    }
}
