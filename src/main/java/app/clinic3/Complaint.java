package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.x1_2;

import java.util.HashMap;
import java.util.Map;

import proxy.Initializable;

/**
 * A complaint text shared by symptoms, with a count of the symptoms that used it.
 */
@io.realm.annotations.RealmClass(name = "ComplaintMaster")
public class Complaint extends RealmObject implements x1_2 {

    @PrimaryKey
    public long recordId;

    public String complaintText;

    public int count;

    public Complaint() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }

        this.p(0);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("complaintText", this.E4());
        return map;
    }

    public String getText() {
        return E4();
    }

    public int getCount() {
        return q();
    }

    public long getRecordId() {
        return b();
    }

    public void setText(String text) {
        // Throws on null. Text is trimmed, then cut to at most 150 characters; a 200-character
        // entry keeps its first 150.
        text = text.trim();
        if (text.length() > 150)
            text = text.substring(0, 150);
        this.q6(text);
    }

    public void setCount(int count) {
        this.p(count);
    }

    // Realm proxy accessors
    @Override
    public String E4() {
        return complaintText;
    }

    @Override
    public void a(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long b() {
        return this.recordId;
    }

    @Override
    public void p(int count) {
        this.count = count;
    }

    @Override
    public int q() {
        return this.count;
    }

    @Override
    public void q6(String complaintText) {
        this.complaintText = complaintText;
    }
}
