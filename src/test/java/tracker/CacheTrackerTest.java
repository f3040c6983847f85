/*
 * Checks that CacheTracker's downloaded-document count rises only with
 * onPatientDocumentDownloaded, while its summary counts every download call.
 */
package tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheTrackerTest {

    @Test
    public void onlyPatientDocumentsCountAsDownloadedDocuments() {
        CacheTracker tracker = new CacheTracker();
        tracker.patientDownloaded();
        tracker.onPatientDownloaded();
        tracker.onVisitDownloaded();
        tracker.onNothingToDownload();
        // None of the four calls above touches the document count.
        assertEquals(0, tracker.getDownloadedDocumentCount());

        tracker.onPatientDocumentDownloaded();
        tracker.onPatientDocumentDownloaded();
        assertEquals(2, tracker.getDownloadedDocumentCount());
        assertEquals(2, tracker.getDownloadedPatientCount());

        String summary = tracker.getSummary();
        // Five download calls were made in all; onNothingToDownload is expected to appear as "1 up
        // to date" instead.
        assertTrue(summary, summary.startsWith("downloaded 5 "));
        assertTrue(summary, summary.contains("patient=2"));
        assertTrue(summary, summary.contains("1 up to date"));
    }
}
