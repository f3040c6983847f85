package entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Number of visits created on one device on one day (date as yyyyMMdd digits).
 */
@io.realm.annotations.RealmClass(name = "StatCounters")
public class DailyVisitCounter extends RealmObject {

    @PrimaryKey
    public long id;

    public String deviceId;

    public int date;

    public long count;

    public DailyVisitCounter() {
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
