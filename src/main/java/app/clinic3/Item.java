package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_ItemRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

/**
 * basically kv pairs of labels and timestamp
 */
@io.realm.annotations.RealmClass(name = "TherapyArea")
public class Item extends RealmObject implements app_clinic3_ItemRealmProxyInterface {

    public String label;

    @PrimaryKey
    public long timestamp;


    public Item() {
        // Runs the proxy's own setup when this instance is a generated proxy subclass; a plain
        // instance skips it.
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }
    }

    public String getLabel() {
        return realmGet$label();
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    /**
     * Only the label has a public setter; the timestamp is written solely through the accessor
     * realmSet$timestamp(long).
     */
    public void setLabel(String label) {
        this.realmSet$label(label);
    }

    // Realm proxy accessors
    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long realmGet$timestamp() {
        return this.timestamp;
    }

    @Override
    public String realmGet$label() {
        return this.label;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }
}
