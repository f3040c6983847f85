/*
 * Persists an advice template as a Realm object: a title, a list of Counter entries, an archive
 * flag, creation and update times, and a linked SyncMetadata record. The content setters
 * (updateTitle, replaceAdvice, updateArchived) stamp updatedOn with the current time.
 * updateUpdatedOn and updateCreatedOn then call touch, which refreshes the SyncMetadata unless the
 * template is locked or has no metadata. toPayload flattens the template into a string-keyed map
 * for Firestore, sending advice labels rather than the Counter objects. Every accessor goes
 * through the realmGet$/realmSet$ pair so a Realm proxy subclass can intercept it.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_AdviceTemplateRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import app.util.AppUtils;

import io.realm.internal.RealmObjectProxy;

public class AdviceTemplate extends RealmObject
        implements app_clinic3_AdviceTemplateRealmProxyInterface
{

    @PrimaryKey
    public long id;

    public String title;

    /**
     * Stored under the column name "adviceRealmList", the same key toPayload writes the labels
     * under.
     */
    @io.realm.annotations.RealmField(name = "adviceRealmList")
    public RealmList<Counter> adviceList;

    @io.realm.annotations.RealmField(name = "isArchived")
    public boolean archived;

    public long createdOn;

    public long updatedOn;

    /**
     * Optional link; when it is null, touch does nothing and toPayload falls back to defaults.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata lastUpdate;

    /**
     * While true, touch returns at once, so edits change the fields but leave the SyncMetadata
     * untouched; the constructor starts it at false.
     */
    public boolean locked;

    public AdviceTemplate ()
    {
        // Only a Realm-generated proxy subclass has an object context to inject; a template
        // created with plain new skips this step.
        if (this instanceof RealmObjectProxy)
            ((RealmObjectProxy) this).realm$injectObjectContext();

        locked = false;
    }

    public String getTitle ()
    {
        return realmGet$title();
    }

    public RealmList<Counter> getAdviceList ()
    {
        return realmGet$adviceList();
    }

    public SyncMetadata getLastUpdate ()
    {
        return realmGet$lastUpdate();
    }

    public void updateTitle (String title)
    {
        realmSet$title(title);
        // The update time is the device's wall clock in milliseconds; updateUpdatedOn then calls
        // touch, so one edit updates two records.
        updateUpdatedOn (System.currentTimeMillis());
    }

    public void replaceAdvice (RealmList<Counter> adviceList)
    {
        realmSet$adviceList(adviceList);
        updateUpdatedOn (System.currentTimeMillis());
    }

    public void updateArchived (boolean archived)
    {
        realmSet$archived(archived);
        updateUpdatedOn (System.currentTimeMillis());
    }

    public void updateCreatedOn (long createdOn)
    {
        realmSet$createdOn(createdOn);
        // Changing the creation time also refreshes the SyncMetadata, even though updatedOn stays
        // as it was.
        touch();
    }

    public void updateUpdatedOn (long updatedOn)
    {
        realmSet$updatedOn(updatedOn);
        touch();
    }

    public void updateLastUpdate (SyncMetadata lastUpdate)
    {
        // Unlike the other update methods, this one does not call touch, so attaching metadata
        // does not restamp it.
        realmSet$lastUpdate(lastUpdate);
    }

    public Map<String, Object> toPayload (Doctor doctor)
    {
        Map<String, Object> payload = new HashMap<>();

        // doctor must be non-null, since its id is read without a check.
        payload.put ("doctorId", doctor.getFirebaseUId());
        payload.put ("templateName", realmGet$title());

        List<String> adviceList = new ArrayList<>();
        // Only each Counter's label is sent, so for three counters labelled "A", "B", "C" the
        // payload holds the list ["A","B","C"].
        for (Counter counter : realmGet$adviceList()) {
            adviceList.add(counter.getLabel());
        }

        payload.put ("adviceRealmList", adviceList);
        payload.put ("isArchived", realmGet$archived());
        payload.put ("createdOn", realmGet$createdOn());

        // Without sync metadata, updatedOn is sent as 0 and updatedBy as this device's id.
        if (realmGet$lastUpdate() == null) {
            payload.put("updatedOn", 0);
            payload.put("updatedBy", AppUtils.getDeviceId());
        } else {
            payload.put("updatedOn", realmGet$lastUpdate().getTimestamp());
            payload.put("updatedBy", realmGet$lastUpdate().getLocalId());
        }

        // FieldValue.serverTimestamp is a sentinel that Firestore replaces with the server's own
        // time when it writes the document.
        payload.put ("uploadedAt", FieldValue.serverTimestamp());

        return payload;
    }

    //<editor-fold desc="Touch">
    public final void touch ()
    {
        // The lock check comes first, so a locked template never reads or writes its metadata
        // here.
        if (locked)
            return;

        SyncMetadata lastUpdate = getLastUpdate();
        if (lastUpdate == null)
            return;

        // Records the edit time, marks the record as synced and names this device as its author,
        // in that order.
        lastUpdate.setTimestamp(System.currentTimeMillis());
        lastUpdate.setSynced(true);
        lastUpdate.setLocalId(AppUtils.getDeviceId());
    }
    //</editor-fold>

    @Override
    public void realmSet$id (long id)
    {
        this.id = id;
    }

    @Override
    public long realmGet$id ()
    {
        return this.id;
    }

    @Override
    public RealmList<Counter> realmGet$adviceList ()
    {
        return this.adviceList;
    }

    @Override
    public void realmSet$adviceList (RealmList<Counter> adviceList)
    {
        this.adviceList = adviceList;
    }

    @Override
    public boolean realmGet$archived ()
    {
        return this.archived;
    }

    @Override
    public void realmSet$archived (boolean archived)
    {
        this.archived = archived;
    }

    @Override
    public void realmSet$title (String title)
    {
        this.title = title;
    }

    @Override
    public String realmGet$title ()
    {
        return this.title;
    }

    @Override
    public long realmGet$createdOn ()
    {
        return createdOn;
    }

    @Override
    public void realmSet$createdOn (long createdOn)
    {
        this.createdOn = createdOn;
    }

    @Override
    public SyncMetadata realmGet$lastUpdate ()
    {
        return this.lastUpdate;
    }

    @Override
    public void realmSet$lastUpdate (SyncMetadata lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public long realmGet$updatedOn ()
    {
        return updatedOn;
    }

    @Override
    public void realmSet$updatedOn (long updatedOn)
    {
        this.updatedOn = updatedOn;
    }
}
