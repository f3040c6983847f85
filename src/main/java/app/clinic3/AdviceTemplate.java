package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.l1_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import app.util.AppUtils;

import proxy.Initializable;

public class AdviceTemplate extends RealmObject
        implements l1_2
{

    @PrimaryKey
    public long id;

    public String title;

    @io.realm.annotations.RealmField(name = "adviceRealmList")
    public RealmList<Counter> adviceList;

    @io.realm.annotations.RealmField(name = "isArchived")
    public boolean archived;

    public long createdOn;

    public long updatedOn;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata lastUpdate;

    public boolean locked;

    public AdviceTemplate ()
    {
        if (this instanceof Initializable)
            ((Initializable) this).initialize();

        // Set after initialization so that a new template is never locked.
        locked = false;
    }

    public String getTitle ()
    {
        return v();
    }

    public RealmList<Counter> getAdviceList ()
    {
        return A5();
    }

    public SyncMetadata getLastUpdate ()
    {
        return d();
    }

    public void updateTitle (String title)
    {
        z(title);
        // Every content change also stamps the update time, which in turn touches the sync
        // metadata.
        updateUpdatedOn (System.currentTimeMillis());
    }

    public void replaceAdvice (RealmList<Counter> adviceList)
    {
        J5(adviceList);
        updateUpdatedOn (System.currentTimeMillis());
    }

    public void updateArchived (boolean archived)
    {
        o(archived);
        updateUpdatedOn (System.currentTimeMillis());
    }

    public void updateCreatedOn (long createdOn)
    {
        e(createdOn);
        // Changing the creation time also refreshes the sync metadata.
        touch();
    }

    public void updateUpdatedOn (long updatedOn)
    {
        k(updatedOn);
        touch();
    }

    public void updateLastUpdate (SyncMetadata lastUpdate)
    {
        c(lastUpdate);
    }

    public Map<String, Object> toPayload (Doctor doctor)
    {
        Map<String, Object> payload = new HashMap<>();

        payload.put ("doctorId", doctor.getFirebaseUId());
        payload.put ("templateName", v());

        List<String> adviceList = new ArrayList<>();
        for (Counter counter : A5()) {
            adviceList.add(counter.getLabel());
        }

        payload.put ("adviceRealmList", adviceList);
        payload.put ("isArchived", r());
        payload.put ("createdOn", f());

        // With no sync metadata, the update time is sent as 0 and attributed to this device.
        if (d() == null) {
            payload.put("updatedOn", 0);
            payload.put("updatedBy", AppUtils.getDeviceId());
        } else {
            payload.put("updatedOn", d().getTimestamp());
            payload.put("updatedBy", d().getLocalId());
        }

        // The upload time is taken when the payload is built, not when it is sent.
        payload.put ("uploadedAt", FieldValue.serverTimestamp());

        return payload;
    }

    //<editor-fold desc="Touch">
    public final void touch ()
    {
        // A locked template, or one without sync metadata, is left unchanged.
        if (locked)
            return;

        SyncMetadata lastUpdate = getLastUpdate();
        if (lastUpdate == null)
            return;

        // Records the current time and this device as the latest local change.
        lastUpdate.setTimestamp(System.currentTimeMillis());
        lastUpdate.setSynced(true);
        lastUpdate.setLocalId(AppUtils.getDeviceId());
    }
    //</editor-fold>

    @Override
    public void a (long id)
    {
        this.id = id;
    }

    @Override
    public long b ()
    {
        return this.id;
    }

    @Override
    public RealmList<Counter> A5 ()
    {
        return this.adviceList;
    }

    @Override
    public void J5 (RealmList<Counter> adviceList)
    {
        this.adviceList = adviceList;
    }

    @Override
    public boolean r ()
    {
        return this.archived;
    }

    @Override
    public void o (boolean archived)
    {
        this.archived = archived;
    }

    @Override
    public void z (String title)
    {
        this.title = title;
    }

    @Override
    public String v ()
    {
        return this.title;
    }

    @Override
    public long f ()
    {
        return createdOn;
    }

    @Override
    public void e (long createdOn)
    {
        this.createdOn = createdOn;
    }

    @Override
    public SyncMetadata d ()
    {
        return this.lastUpdate;
    }

    @Override
    public void c (SyncMetadata lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public long l ()
    {
        return updatedOn;
    }

    @Override
    public void k (long updatedOn)
    {
        this.updatedOn = updatedOn;
    }
}
