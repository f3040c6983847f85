/*
 * Stores a patient's uploaded file record under the class name PatientDocument, keyed by remoteId.
 * The record carries file metadata, tags, notes and a linked SyncMetadata audit persisted as
 * firebaseSyncTracker. Most public setters write their value through the realmSet$ accessor and
 * then call updateAudit, which restamps the linked audit unless auditing is suppressed or no audit
 * is linked; setAudit, setDirty and setPendingSync are the ones that skip it. toMap(Doctor)
 * flattens the record for a Firestore write, choosing some fields by AppUtils.isDoctor() and
 * taking updatedOn and updatedBy from the audit.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_DocumentRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import io.realm.internal.RealmObjectProxy;


import app.util.AppUtils;

@io.realm.annotations.RealmClass(name = "PatientDocument")
public class Document extends RealmObject implements app_clinic3_DocumentRealmProxyInterface {

    /**
     * May be null, in which case toMap omits patientId.
     */
    public Patient patient;

    public String contentId;

    public String thumbnailId;

    public String title;

    public long createdOn;

    /**
     * An int kept separately from the long createdOn; nothing in this class derives one from the
     * other.
     */
    public int createdDate;

    public String fileName;

    public long fileSize;

    /**
     * toMap iterates this list directly, so it must be non-null before toMap runs.
     */
    public RealmList<Tag> tags;

    public String notes;

    /**
     * updateAudit changes this linked object in place, so it must be set through setAudit before
     * the other setters for their changes to be stamped.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    /**
     * fileType and documentType hold enum constant names, of FileManager.DocumentType and
     * ReminderTemplates.ImageType, as strings. The enum getters convert back with valueOf, which
     * throws for null or an unknown name, and the enum setters throw NullPointerException when
     * given null.
     */
    public String fileType;
    public String documentType;
    public String googleResourceId;
    public String thumbGoogleResourceId;
    /**
     * Persisted as isDeleted; the constructor sets it to false, and toMap exports it under the
     * same key.
     */
    @io.realm.annotations.RealmField(name = "isDeleted")
    public boolean deleted;

    /**
     * Plain flags assigned directly rather than through realmSet$ accessors. When auditSuppressed
     * is true, updateAudit does nothing, and no method of this class changes auditSuppressed after
     * the constructor.
     */
    public boolean auditSuppressed;
    public boolean dirty;
    public boolean pendingSync;
    /**
     * Primary key with no public setter; it is written only through realmSet$remoteId.
     */
    @PrimaryKey
    public long remoteId;

    /**
     * Both fields are optional, and toMap includes each only when it is non-null; the email is
     * exported under the key viaStaffEmailID, with a capital ID.
     */
    public String viaStaffEmailId;
    public String viaStaffUploadPath;

    public Document() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }

        // The three flags start false and createdOn defaults to the construction time, so code
        // restoring an older record has to call setCreatedOn afterwards.
        this.auditSuppressed = false;
        this.dirty = false;
        this.pendingSync = false;

        this.realmSet$createdOn(System.currentTimeMillis());
        this.realmSet$deleted(false);
        this.realmSet$fileSize(0L);
    }

    /**
     * Returns early when auditing is suppressed or no audit is linked, so in those cases a setter
     * changes only its own field. Otherwise it sets the audit timestamp to now, marks the audit
     * synced and records AppUtils.getDeviceId() as its local id.
     */
    private void updateAudit() {
        if (this.auditSuppressed) return;
        SyncMetadata audit = this.getAudit();
        if (audit == null) return;
        audit.setTimestamp(System.currentTimeMillis());
        audit.setSynced(true);
        audit.setLocalId(AppUtils.getDeviceId());
    }

    /**
     * doctor must be non-null, and its Firebase uid becomes doctorId. When a patient is linked,
     * the patient's Firestore id, read through its audit info, becomes patientId.
     */
    public Map<String, Object> toMap(Doctor doctor) {
        Map<String, Object> map = new HashMap<>();
        map.put("doctorId", doctor.getFirebaseUId());
        if (realmGet$patient() != null)
            map.put("patientId", realmGet$patient().getAuditInfo().getFirestoreId());
        map.put("title", realmGet$title());

        // The resource ids are sent only when AppUtils.isDoctor() is true and are otherwise
        // absent; in that other case fileName is also replaced by a fixed placeholder string.
        if (AppUtils.isDoctor()) {
            map.put("googleResourceId", realmGet$googleResourceId());
            map.put("thumbGoogleResourceId", realmGet$thumbGoogleResourceId());
        }
        if (AppUtils.isDoctor() == true) {
            map.put("fileName", realmGet$fileName());
        } else {
            map.put("fileName", "DUMMYignoreME-INTERNAL");
        }
        map.put("createdOn", realmGet$createdOn());
        // Exports only each tag's name, as a List<String>, so tag record ids and usage counts are
        // not sent.
        List<String> tagList = new ArrayList<>();
        for (Tag tag : (RealmList<Tag>) realmGet$tags()) {
            tagList.add(tag.getName());
        }
        map.put("tags", tagList);
        map.put("isDeleted", realmGet$deleted());
        map.put("fileSize", realmGet$fileSize());
        map.put("createdDate", realmGet$createdDate());
        map.put("documentType", realmGet$documentType());
        map.put("fileType", realmGet$fileType());
        if (this.realmGet$notes() != null)
            map.put("notes", this.realmGet$notes());

        if (realmGet$viaStaffEmailId() != null)
            map.put("viaStaffEmailID", realmGet$viaStaffEmailId());

        if (realmGet$viaStaffUploadPath() != null)
            map.put("viaStaffUploadPath", realmGet$viaStaffUploadPath());

        // Without an audit, updatedOn is sent as 0 and updatedBy as AppUtils.getDeviceId(). With
        // an audit, both come from its timestamp and local id as updateAudit last stamped them.
        if (this.realmGet$audit() == null) {
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", this.realmGet$audit().getTimestamp());
            map.put("updatedBy", this.realmGet$audit().getLocalId());
        }

        // FieldValue.serverTimestamp() is a Firestore sentinel that the server replaces with its
        // own time on write, so uploadedAt in this map holds no readable time.
        map.put("uploadedAt", FieldValue.serverTimestamp());

        return map;
    }

    public long getCreatedOn() {
        return this.realmGet$createdOn();
    }

    public ReminderTemplates.ImageType getDocumentTypeEnum() {
        return ReminderTemplates.ImageType.valueOf(this.realmGet$documentType());
    }

    public String getFileName() {
        return this.realmGet$fileName();
    }

    public long getFileSize() {
        return this.realmGet$fileSize();
    }

    public FileManager.DocumentType getFileTypeEnum() {
        return FileManager.DocumentType.valueOf(this.realmGet$fileType());
    }


    public SyncMetadata getAudit() {
        return this.realmGet$audit();
    }

    public String getContentId() {
        return this.realmGet$contentId();
    }

    public String getGoogleResourceId() {
        return this.realmGet$googleResourceId();
    }

    public String getNotes() {
        return this.realmGet$notes();
    }

    public Patient getPatient() {
        return this.realmGet$patient();
    }

    public long getRemoteId() {
        return this.realmGet$remoteId();
    }

    public RealmList<Tag> getTags() {
        return this.realmGet$tags();
    }

    public String getThumbGoogleResourceId() {
        return this.realmGet$thumbGoogleResourceId();
    }

    public String getTitle() {
        return this.realmGet$title();
    }

    public String getViaStaffEmailId() {
        return this.realmGet$viaStaffEmailId();
    }

    public String getViaStaffUploadPath() {
        return this.realmGet$viaStaffUploadPath();
    }

    public boolean isDeleted() {
        return this.realmGet$deleted();
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setCreatedDate(int createdDate) {
        this.realmSet$createdDate(createdDate);
        this.updateAudit();
    }

    public void setCreatedOn(long createdOn) {
        this.realmSet$createdOn(createdOn);
        this.updateAudit();
    }

    public void setDeleted(boolean deleted) {
        this.realmSet$deleted(deleted);
        this.updateAudit();
    }

    public void setDocumentType(ReminderTemplates.ImageType documentType) {
        this.realmSet$documentType(documentType.name());
        this.updateAudit();
    }

    public void setFileName(String fileName) {
        this.realmSet$fileName(fileName);
        this.updateAudit();
    }

    public void setFileSize(long fileSize) {
        this.realmSet$fileSize(fileSize);
        this.updateAudit();
    }

    public void setFileType(FileManager.DocumentType fileType) {
        this.realmSet$fileType(fileType.name());
        this.updateAudit();
    }

    /**
     * Links the audit without stamping it, so the audit keeps its incoming timestamp until the
     * next audited setter runs.
     */
    public void setAudit(SyncMetadata audit) {
        this.realmSet$audit(audit);
    }

    public void setContentId(String contentId) {
        this.realmSet$contentId(contentId);
        this.updateAudit();
    }

    public void setGoogleResourceId(String googleResourceId) {
        this.realmSet$googleResourceId(googleResourceId);
        this.updateAudit();
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public void setNotes(String notes) {
        this.realmSet$notes(notes);
        this.updateAudit();
    }

    public void setPatient(Patient patient) {
        this.realmSet$patient(patient);
        this.updateAudit();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Replaces the whole list reference rather than merging with the existing tags.
     */
    public void setTags(RealmList<Tag> tags) {
        this.realmSet$tags(tags);
        this.updateAudit();
    }


    public void setThumbnailId(String thumbnailId) {
        this.realmSet$thumbnailId(thumbnailId);
        this.updateAudit();
    }


    public void setThumbGoogleResourceId(String thumbGoogleResourceId) {
        this.realmSet$thumbGoogleResourceId(thumbGoogleResourceId);
        this.updateAudit();
    }

    public void setTitle(String title) {
        this.realmSet$title(title);
        this.updateAudit();
    }

    public void setViaStaffEmailId(String viaStaffEmailId) {
        this.realmSet$viaStaffEmailId(viaStaffEmailId);
        this.updateAudit();
    }

    public void setViaStaffUploadPath(String viaStaffUploadPath) {
        this.realmSet$viaStaffUploadPath(viaStaffUploadPath);
        this.updateAudit();
    }

    // Realm proxy accessors
    @Override
    public String realmGet$notes() {
        return notes;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public void realmSet$googleResourceId(String googleResourceId) {
        this.googleResourceId = googleResourceId;
    }

    @Override
    public void realmSet$documentType(String documentType) {
        this.documentType = documentType;
    }

    @Override
    public void realmSet$notes(String notes) {
        this.notes = notes;
    }

    @Override
    public void realmSet$createdDate(int createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String realmGet$thumbnailId() {
        return thumbnailId;
    }

    @Override
    public String realmGet$contentId() {
        return contentId;
    }

    @Override
    public void realmSet$remoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public void realmSet$fileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public long realmGet$remoteId() {
        return remoteId;
    }

    @Override
    public void realmSet$audit(SyncMetadata audit) {
        this.audit = audit;
    }

    @Override
    public String realmGet$documentType() {
        return documentType;
    }

    @Override
    public SyncMetadata realmGet$audit() {
        return audit;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void realmSet$createdOn(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public long realmGet$fileSize() {
        return fileSize;
    }

    @Override
    public long realmGet$createdOn() {
        return createdOn;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public Patient realmGet$patient() {
        return patient;
    }

    @Override
    public void realmSet$viaStaffUploadPath(String viaStaffUploadPath) {
        this.viaStaffUploadPath = viaStaffUploadPath;
    }

    @Override
    public void realmSet$fileType(String fileType) {
        this.fileType = fileType;
    }

    @Override
    public String realmGet$googleResourceId() {
        return googleResourceId;
    }

    @Override
    public void realmSet$patient(Patient patient) {
        this.patient = patient;
    }

    @Override
    public String realmGet$viaStaffUploadPath() {
        return viaStaffUploadPath;
    }

    @Override
    public String realmGet$fileType() {
        return fileType;
    }

    @Override
    public void realmSet$thumbGoogleResourceId(String thumbGoogleResourceId) {
        this.thumbGoogleResourceId = thumbGoogleResourceId;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$viaStaffEmailId(String viaStaffEmailId) {
        this.viaStaffEmailId = viaStaffEmailId;
    }

    @Override
    public int realmGet$createdDate() {
        return createdDate;
    }

    @Override
    public void realmSet$thumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    @Override
    public RealmList realmGet$tags() {
        return tags;
    }

    @Override
    public void realmSet$tags(RealmList tags) {
        this.tags = tags;
    }

    @Override
    public void realmSet$contentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public String realmGet$thumbGoogleResourceId() {
        return thumbGoogleResourceId;
    }

    @Override
    public String realmGet$viaStaffEmailId() {
        return viaStaffEmailId;
    }
}
