package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.r3_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import proxy.Initializable;


import app.util.AppUtils;

/**
 * A patient file with its sync audit; most setters restamp the audit so the change is seen as a
 * local edit.
 */
@io.realm.annotations.RealmClass(name = "PatientDocument")
public class Document extends RealmObject implements r3_2 {

    public Patient patient;

    public String contentId;

    public String thumbnailId;

    public String title;

    public long createdOn;

    public int createdDate;

    public String fileName;

    public long fileSize;

    public RealmList<Tag> tags;

    public String notes;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public String fileType;
    public String documentType;
    public String googleResourceId;
    public String thumbGoogleResourceId;
    @io.realm.annotations.RealmField(name = "isDeleted")
    public boolean deleted;

    public boolean auditSuppressed;
    public boolean dirty;
    public boolean pendingSync;
    @PrimaryKey
    public long remoteId;

    public String viaStaffEmailId;
    public String viaStaffUploadPath;

    public Document() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }

        // Local flags that no setter stamps into the audit; dirty and pendingSync change only
        // through their own setters.
        this.auditSuppressed = false;
        this.dirty = false;
        this.pendingSync = false;

        // Creation time defaults to now, not deleted, with size 0.
        this.e(System.currentTimeMillis());
        this.d0(false);
        this.a4(0L);
    }

    /**
     * Does nothing while auditSuppressed is set or no audit is attached, so bulk writes can skip
     * restamping.
     */
    private void updateAudit() {
        if (this.auditSuppressed) return;
        SyncMetadata audit = this.getAudit();
        if (audit == null) return;
        audit.setTimestamp(System.currentTimeMillis());
        audit.setSynced(true);
        audit.setLocalId(AppUtils.getDeviceId());
    }

    public Map<String, Object> toMap(Doctor doctor) {
        Map<String, Object> map = new HashMap<>();
        // Throws if doctor is null.
        map.put("doctorId", doctor.getFirebaseUId());
        if (g() != null)
            map.put("patientId", g().getAuditInfo().getFirestoreId());
        map.put("title", f0());

        // Google resource ids are sent only for a doctor; other roles omit the keys.
        if (AppUtils.isDoctor()) {
            map.put("googleResourceId", g9());
            map.put("thumbGoogleResourceId", y9());
        }
        if (AppUtils.isDoctor() == true) {
            map.put("fileName", M3());
        } else {
            // Non-doctor roles send this marker instead of the real file name.
            map.put("fileName", "DUMMYignoreME-INTERNAL");
        }
        map.put("createdOn", f());
        List<String> tagList = new ArrayList<>();
        // Throws if tags is null; an empty list sends an empty tag array.
        for (Tag tag : (RealmList<Tag>) w5()) {
            tagList.add(tag.getName());
        }
        map.put("tags", tagList);
        map.put("isDeleted", I());
        map.put("fileSize", e1());
        map.put("createdDate", u5());
        map.put("documentType", c8());
        map.put("fileType", l8());
        if (this.E3() != null)
            map.put("notes", this.E3());

        if (z1() != null)
            map.put("viaStaffEmailID", z1());

        if (i6() != null)
            map.put("viaStaffUploadPath", i6());

        // With no audit the update reads as time 0 by this device.
        if (this.d() == null) {
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", this.d().getTimestamp());
            map.put("updatedBy", this.d().getLocalId());
        }

        // uploadedAt is the serialise time, so it differs on every call even when nothing changed.
        map.put("uploadedAt", FieldValue.serverTimestamp());

        return map;
    }

    public long getCreatedOn() {
        return this.f();
    }

    public ReminderTemplates.ImageType getDocumentTypeEnum() {
        // valueOf throws on a null or unknown stored name.
        return ReminderTemplates.ImageType.valueOf(this.c8());
    }

    public String getFileName() {
        return this.M3();
    }

    public long getFileSize() {
        return this.e1();
    }

    public FileManager.DocumentType getFileTypeEnum() {
        return FileManager.DocumentType.valueOf(this.l8());
    }


    public SyncMetadata getAudit() {
        return this.d();
    }

    public String getContentId() {
        return this.X7();
    }

    public String getGoogleResourceId() {
        return this.g9();
    }

    public String getNotes() {
        return this.E3();
    }

    public Patient getPatient() {
        return this.g();
    }

    public long getRemoteId() {
        return this.b();
    }

    public RealmList<Tag> getTags() {
        return this.w5();
    }

    public String getThumbGoogleResourceId() {
        return this.y9();
    }

    public String getTitle() {
        return this.f0();
    }

    public String getViaStaffEmailId() {
        return this.z1();
    }

    public String getViaStaffUploadPath() {
        return this.i6();
    }

    public boolean isDeleted() {
        return this.I();
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setCreatedDate(int createdDate) {
        this.V0(createdDate);
        this.updateAudit();
    }

    public void setCreatedOn(long createdOn) {
        this.e(createdOn);
        this.updateAudit();
    }

    public void setDeleted(boolean deleted) {
        this.d0(deleted);
        this.updateAudit();
    }

    public void setDocumentType(ReminderTemplates.ImageType documentType) {
        this.P1(documentType.name());
        this.updateAudit();
    }

    public void setFileName(String fileName) {
        this.o2(fileName);
        this.updateAudit();
    }

    public void setFileSize(long fileSize) {
        this.a4(fileSize);
        this.updateAudit();
    }

    public void setFileType(FileManager.DocumentType fileType) {
        this.g7(fileType.name());
        this.updateAudit();
    }

    /**
     * Attaching an audit does not restamp it.
     */
    public void setAudit(SyncMetadata audit) {
        this.c(audit);
    }

    public void setContentId(String contentId) {
        this.x7(contentId);
        this.updateAudit();
    }

    public void setGoogleResourceId(String googleResourceId) {
        this.N2(googleResourceId);
        this.updateAudit();
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public void setNotes(String notes) {
        this.U4(notes);
        this.updateAudit();
    }

    public void setPatient(Patient patient) {
        this.h(patient);
        this.updateAudit();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setTags(RealmList<Tag> tags) {
        this.x4(tags);
        this.updateAudit();
    }


    public void setThumbnailId(String thumbnailId) {
        this.v3(thumbnailId);
        this.updateAudit();
    }


    public void setThumbGoogleResourceId(String thumbGoogleResourceId) {
        this.n5(thumbGoogleResourceId);
        this.updateAudit();
    }

    public void setTitle(String title) {
        this.L(title);
        this.updateAudit();
    }

    public void setViaStaffEmailId(String viaStaffEmailId) {
        this.u2(viaStaffEmailId);
        this.updateAudit();
    }

    public void setViaStaffUploadPath(String viaStaffUploadPath) {
        this.g2(viaStaffUploadPath);
        this.updateAudit();
    }

    // Realm proxy accessors
    @Override
    public String E3() {
        return notes;
    }

    @Override
    public boolean I() {
        return deleted;
    }

    @Override
    public void L(String title) {
        this.title = title;
    }

    @Override
    public String M3() {
        return fileName;
    }

    @Override
    public void N2(String googleResourceId) {
        this.googleResourceId = googleResourceId;
    }

    @Override
    public void P1(String documentType) {
        this.documentType = documentType;
    }

    @Override
    public void U4(String notes) {
        this.notes = notes;
    }

    @Override
    public void V0(int createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String V8() {
        return thumbnailId;
    }

    @Override
    public String X7() {
        return contentId;
    }

    @Override
    public void a(long remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public void a4(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public long b() {
        return remoteId;
    }

    @Override
    public void c(SyncMetadata audit) {
        this.audit = audit;
    }

    @Override
    public String c8() {
        return documentType;
    }

    @Override
    public SyncMetadata d() {
        return audit;
    }

    @Override
    public void d0(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void e(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public long e1() {
        return fileSize;
    }

    @Override
    public long f() {
        return createdOn;
    }

    @Override
    public String f0() {
        return title;
    }

    @Override
    public Patient g() {
        return patient;
    }

    @Override
    public void g2(String viaStaffUploadPath) {
        this.viaStaffUploadPath = viaStaffUploadPath;
    }

    @Override
    public void g7(String fileType) {
        this.fileType = fileType;
    }

    @Override
    public String g9() {
        return googleResourceId;
    }

    @Override
    public void h(Patient patient) {
        this.patient = patient;
    }

    @Override
    public String i6() {
        return viaStaffUploadPath;
    }

    @Override
    public String l8() {
        return fileType;
    }

    @Override
    public void n5(String thumbGoogleResourceId) {
        this.thumbGoogleResourceId = thumbGoogleResourceId;
    }

    @Override
    public void o2(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void u2(String viaStaffEmailId) {
        this.viaStaffEmailId = viaStaffEmailId;
    }

    @Override
    public int u5() {
        return createdDate;
    }

    @Override
    public void v3(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    @Override
    public RealmList w5() {
        return tags;
    }

    @Override
    public void x4(RealmList tags) {
        this.tags = tags;
    }

    @Override
    public void x7(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public String y9() {
        return thumbGoogleResourceId;
    }

    @Override
    public String z1() {
        return viaStaffEmailId;
    }
}
