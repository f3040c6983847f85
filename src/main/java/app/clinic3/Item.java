package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.n5_2;

import proxy.Initializable;

/**
 * basically kv pairs of labels and timestamp
 */
@io.realm.annotations.RealmClass(name = "TherapyArea")
public class Item extends RealmObject implements n5_2 {

    public String label;

    @PrimaryKey
    public long timestamp;


    public Item() {
        // Runs the proxy's own setup when this instance is a generated proxy subclass; a plain
        // instance skips it.
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }
    }

    public String getLabel() {
        return h6();
    }

    public long getTimestamp() {
        return b();
    }

    /**
     * Only the label has a public setter; the timestamp is written solely through the accessor
     * a(long).
     */
    public void setLabel(String label) {
        this.r2(label);
    }

    // Realm proxy accessors
    @Override
    public void a(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long b() {
        return this.timestamp;
    }

    @Override
    public String h6() {
        return this.label;
    }

    @Override
    public void r2(String label) {
        this.label = label;
    }
}
