/*
 * Keeps the counters for one sync run behind the object's own lock, and reads them back as a
 * one-line summary or as JSON. Many public methods are aliases that feed one of a few private or
 * synchronized counters, so a total cannot tell which alias a caller used. Download and upload
 * tallies are kept per collection name. A run time is reported only after both setStartTime and
 * setSyncFinishedAt have been given positive values.
 */
package tracker;

import com.google.gson.GsonBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts what one Firestore sync run did: documents downloaded and uploaded per collection,
 * collections that had nothing new, single document reads and writes, and the run's start and
 * finish times. FirestoreManager keeps one per run; the sync screens show it as JSON.
 */
public class CacheTracker {

    /**
     * Caller-supplied milliseconds, 0 until set. While either time is 0, getSummary reports 0 ms.
     */
    private long startTime;
    private long syncFinishedAt;
    /**
     * TreeMap, so the summary and the JSON list collections in name order. A collection appears
     * only after its first count.
     */
    private final Map<String, Integer> downloaded = new TreeMap<>();
    private final Map<String, Integer> uploaded = new TreeMap<>();
    private int emptyResults;
    private int reads;
    private int writes;
    /**
     * Raised only by onCalendarEventSaved. getSummary does not print it, so it appears only in
     * toPrettyJson.
     */
    private int localSaves;

    /**
     * The public wrappers are not synchronized, so the lock is taken here. The first count stores
     * 1 and later ones add 1, so three patient downloads leave patient=3.
     */
    private synchronized void download(String collection) {
        Integer count = downloaded.get(collection);
        downloaded.put(collection, count == null ? 1 : count + 1);
    }

    private synchronized void upload(String collection) {
        Integer count = uploaded.get(collection);
        uploaded.put(collection, count == null ? 1 : count + 1);
    }

    /**
     * Not synchronized itself. Its callers getDownloadedCount, getUploadedCount and getSummary all
     * hold the lock. An empty map gives 0.
     */
    private static int total(Map<String, Integer> counts) {
        int total = 0;
        for (int count : counts.values()) total += count;
        return total;
    }

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized void setSyncFinishedAt(long syncFinishedAt) {
        this.syncFinishedAt = syncFinishedAt;
    }

    /**
     * Patient documents (files) downloaded in this run.
     */
    public synchronized int getDownloadedDocumentCount() {
        // onPatientDocumentDownloaded fills this key. The result is 0 before any such download.
        Integer count = downloaded.get("patientDocument");
        return count == null ? 0 : count;
    }

    /**
     * Patients downloaded in this run.
     */
    public synchronized int getDownloadedPatientCount() {
        // Both patientDownloaded and onPatientDownloaded fill this key, so one call of each gives
        // 2.
        Integer count = downloaded.get("patient");
        return count == null ? 0 : count;
    }

    /** Documents downloaded in this run, over all collections. */
    public synchronized int getDownloadedCount() { return total(downloaded); }

    /** Documents uploaded in this run, over all collections. */
    public synchronized int getUploadedCount() { return total(uploaded); }

    public synchronized String getSummary() {
        // With patient=2 and patientVisit=1 downloaded, nothing uploaded, a start of 1000 and a
        // finish of 1500, this gives "downloaded 3 {patient=2, patientVisit=1}, uploaded 0 {}, 0
        // up to date, 0 reads, 0 writes, 500 ms". Locale.ENGLISH keeps the digits the same on
        // every device.
        return String.format(Locale.ENGLISH,
                "downloaded %d %s, uploaded %d %s, %d up to date, %d reads, %d writes, %d ms",
                total(downloaded), downloaded, total(uploaded), uploaded, emptyResults, reads, writes,
                (syncFinishedAt > 0 && startTime > 0) ? syncFinishedAt - startTime : 0);
    }

    public synchronized String toPrettyJson() {
        // Gson reads the instance fields by reflection, so the maps and localSaves appear as well.
        // Holding the lock keeps the counts from one moment.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    // A query that returned nothing: the collection is up to date.
    public synchronized void onEmptyResult() { emptyResults++; }
    /**
     * These three aliases add to the same emptyResults counter. The lock is taken inside
     * onEmptyResult.
     */
    public void countEmptyResult() { onEmptyResult(); }
    public void onNothingToDownload() { onEmptyResult(); }
    public void collectionUpToDate() { onEmptyResult(); }

    // Single document reads and writes outside the collection downloads.
    public synchronized void markRead() { reads++; }
    /**
     * These aliases all add to reads through markRead.
     */
    public void onResult() { markRead(); }
    public void increment() { markRead(); }
    public void refresh() { markRead(); }
    public synchronized void markWritten() { writes++; }
    public synchronized void onCalendarEventSaved() { localSaves++; }

    // Downloads, per collection.
    public void patientDownloaded() { download("patient"); }
    /**
     * Counts under patient, the same key as patientDownloaded.
     */
    public void onPatientDownloaded() { download("patient"); }
    public void onPatientVisitDownloaded() { download("patientVisit"); }
    /**
     * Counts under patientVisit, the same as onPatientVisitDownloaded.
     */
    public void onVisitDownloaded() { download("patientVisit"); }
    public void onPatientPaymentDownloaded() { download("patientPayment"); }
    /**
     * Counts into patientPayment, not into a separate key.
     */
    public void onInvoiceDownloaded() { download("patientPayment"); }
    public void onPatientDocumentDownloaded() { download("patientDocument"); }
    public void onDoctorDownloaded() { download("doctor"); }
    /**
     * Counts a download under doctor, the same as onDoctorDownloaded.
     */
    public void countDoctor() { download("doctor"); }
    public void onDoctorDeviceDownloaded() { download("doctorDevice"); }
    public void onClinicDownloaded() { download("clinic"); }
    public void onServiceDownloaded() { download("service"); }
    public void myServiceDownloaded() { download("service"); }
    public void medicalCertificateDownloaded() { download("medicalCertificate"); }
    /**
     * Despite its name, this counts a download.
     */
    public void countFitnessCertificate() { download("fitnessCertificate"); }
    public void investigationTemplateDownloaded() { download("investigationTemplate"); }
    public void onAdviceTemplateDownloaded() { download("adviceTemplate"); }
    public void onPrescriptionTemplateDownloaded() { download("prescriptionTemplate"); }
    /**
     * Counts a download under calendarEvent.
     */
    public void countDoctorCalendarEvent() { download("calendarEvent"); }

    // Uploads, per collection.
    public void patientUploaded() { upload("patient"); }
    public void onPatientVisitUploaded() { upload("patientVisit"); }
    public void patientPaymentUploaded() { upload("patientPayment"); }
    public void patientDocumentUploaded() { upload("patientDocument"); }
    public void onDoctorUploaded() { upload("doctor"); }
    public void onClinicUploaded() { upload("clinic"); }
    /**
     * Counts an upload of service, while myServiceDownloaded counts its download.
     */
    public void countService() { upload("service"); }
    public void countMedicalCertificate() { upload("medicalCertificate"); }
    public void onFitnessCertificateUploaded() { upload("fitnessCertificate"); }
    public void countInvestigationTemplate() { upload("investigationTemplate"); }
    public void onAdviceTemplateUploaded() { upload("adviceTemplate"); }
    public void onPrescriptionTemplateUploaded() { upload("prescriptionTemplate"); }
    public void onCalendarEventUploaded() { upload("calendarEvent"); }
}
