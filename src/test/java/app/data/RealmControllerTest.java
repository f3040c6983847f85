/*
 * Tests RealmController's queries and writes against a fresh Realm file for each test. setUp makes
 * a uniquely named configuration the default before resetting the controller singleton, so
 * getInstance opens that file. Tests then write rows directly inside one transaction through the
 * helpers and read them back through the controller. Dates are yyyymmdd integers for visits,
 * reminders and counters, and millisecond times for invoices. tearDown cancels a transaction left
 * open by a failed assertion, releases the controller and deletes the file.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.clinic3.AdviceTemplate;
import app.clinic3.AppointmentReminder;
import app.clinic3.Clinic;
import app.clinic3.Diagnosis;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.Tag;
import app.clinic3.Visit;
import app.clinic3.VisitRecord;
import app.util.AppUtils;
import entity.DailyVisitCounter;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

@RunWith(RobolectricTestRunner.class)
public class RealmControllerTest {

    private RealmConfiguration config;
    private RealmController controller;
    private Realm realm;

    @Before
    public void setUp() {
        // The nanoTime suffix gives each test its own file, so no rows carry over between tests.
        config = new RealmConfiguration.Builder().name("controller-" + System.nanoTime() + ".realm").build();
        Realm.setDefaultConfiguration(config);
        // The reset comes after setDefaultConfiguration so that getInstance builds a controller on
        // this test's file.
        RealmController.resetInstance(true);
        controller = RealmController.getInstance();
        realm = controller.getRealm();
        // This is the device id that isSyncRequired compares with the stored daily counters.
        AppUtils.deviceId = "this-device";
    }

    @After
    public void tearDown() {
        // A failed assertion between beginTransaction and commitTransaction leaves the transaction
        // open. It is cancelled so the controller can be released and deleteRealm can remove the
        // file.
        if (realm.isInTransaction()) realm.cancelTransaction();
        RealmController.resetInstance(true);
        Realm.deleteRealm(config);
    }

    /**
     * Calendar months start at 0, hence m - 1. clear() zeroes the fields not set, so the same date
     * and hour always give the same time in the default time zone; millis(2024, 3, 10, 9) is 10
     * March 2024 at 09:00.
     */
    private static long millis(int y, int m, int d, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, hour, 0);
        return c.getTimeInMillis();
    }

    private static Date day(int y, int m, int d) {
        return new Date(millis(y, m, d, 0));
    }

    /**
     * Must be called inside an open transaction, because createObject needs one. Each yyyymmdd
     * date becomes a Visit with the next free key; a patient given no dates gets an empty list,
     * and every patient starts unarchived.
     */
    private Patient patient(String name, Clinic clinic, int... visitDates) {
        Patient p = realm.createObject(Patient.class, controller.generateNextId(Patient.class));
        p.setPatientName(name);
        p.setClinic(clinic);
        RealmList<Visit> visits = new RealmList<>();
        for (int date : visitDates) {
            Visit v = realm.createObject(Visit.class, controller.generateNextId(Visit.class));
            v.setVisitDate(date);
            v.setClinicId(clinic.getUploadedAt());
            visits.add(v);
        }
        p.setPrescriptions(visits);
        p.setArchived(false);
        return p;
    }

    /**
     * Also needs an open transaction. dateTime is in milliseconds, and newBalance is what is still
     * owed after this payment.
     */
    private Invoice invoice(long dateTime, double paid, double newBalance) {
        Invoice i = realm.createObject(Invoice.class, controller.generateNextId(Invoice.class));
        i.setDateTime(dateTime);
        i.setPaidAmount(paid);
        i.setNewBalance(newBalance);
        return i;
    }

    private static List<String> names(List<Patient> patients) {
        List<String> names = new ArrayList<>();
        for (Patient p : patients) names.add(p.getPatientName());
        return names;
    }

    @Test
    public void nextIdIsOneMoreThanTheLargestStoredKey() {
        // An empty table gives 1. With keys 3 and 7 the next id is 8, one past the largest key
        // rather than one past the row count of 2. A null realm makes the controller use its own.
        assertEquals(1, controller.generateNextIdIn(Tag.class, realm));
        realm.beginTransaction();
        realm.createObject(Tag.class, 3L);
        realm.createObject(Tag.class, 7L);
        realm.commitTransaction();
        assertEquals(8, controller.generateNextIdIn(Tag.class, null));
        assertEquals(8, controller.generateNextId(Tag.class));
    }

    @Test
    public void patientFilterTakesVisitDateRangeClinicArchiveAndOutstanding() {
        realm.beginTransaction();
        Clinic a = realm.createObject(Clinic.class, 1L);
        Clinic b = realm.createObject(Clinic.class, 2L);
        // In the March range only March matches: Archived shares the date but is archived, and
        // February lies outside. The single-day range 10 to 10 still matches, so both ends are
        // inclusive.
        Patient march = patient("March", a, 20240310);
        Patient february = patient("February", b, 20240201);
        Patient archived = patient("Archived", a, 20240310);
        archived.setArchived(true);
        // owes leaves February a balance of 50 and settled leaves March at 0, so only February
        // counts as outstanding.
        VisitRecord owes = realm.createObject(VisitRecord.class, 1L);
        owes.setPatient(february);
        owes.setClinic(invoice(millis(2024, 2, 1, 10), 0, 50));
        VisitRecord settled = realm.createObject(VisitRecord.class, 2L);
        settled.setPatient(march);
        settled.setClinic(invoice(millis(2024, 3, 10, 10), 80, 0));
        realm.commitTransaction();

        assertEquals(List.of("March"),
                names(controller.getFilteredPatients(null, day(2024, 3, 1), day(2024, 3, 31), null, false)));
        assertEquals(List.of("March"),
                names(controller.getFilteredPatients(null, day(2024, 3, 10), day(2024, 3, 10), null, false)));
        // With no filters, the two unarchived patients remain.
        assertEquals(2, controller.getFilteredPatients(null, null, null, null, false).size());
        assertEquals(List.of("February"), names(controller.getFilteredPatients(null, null, null, b, false)));
        assertEquals(List.of("February"), names(controller.getFilteredPatients(null, null, null, null, true)));
        // Clinic a holds March and Archived, and neither owes anything, so nothing is left.
        assertEquals(0, controller.getFilteredPatients(null, null, null, a, true).size());
        // the clinic filter's count is of the patients the list shows
        assertEquals(1, controller.countPatientsForClinic(a));
    }

    @Test
    public void archivingMovesAPatientOutOfTheListAndBack() throws LanbeMexException {
        realm.beginTransaction();
        Clinic a = realm.createObject(Clinic.class, 1L);
        Patient p = patient("Asha", a);
        patient("Ravi", a);
        realm.commitTransaction();

        // setPatientArchived runs its own write, so no transaction is begun here. Passing true as
        // the second argument of getPatientsForClinic brings archived patients back into the list.
        controller.setPatientArchived(p, true);
        assertEquals(List.of("Ravi"), names(controller.getPatientsForClinic(null, false)));
        assertEquals(2, controller.getPatientsForClinic(null, true).size());
        controller.setPatientArchived(p, false);
        assertEquals(2, controller.getPatientsForClinic(null, false).size());
    }

    @Test
    public void searchFollowsTheChosenCriteria() {
        realm.beginTransaction();
        Clinic a = realm.createObject(Clinic.class, 1L);
        Patient asha = patient("Asha Rao", a, 20240310);
        asha.setFirebaseIndexedId(42);
        asha.setMobileNumber("9845012345");
        Diagnosis fever = realm.createObject(Diagnosis.class, 1L);
        fever.setDiagnosisName("VIRAL FEVER");
        asha.getPrescriptionList().get(0).setDiagnoses(new RealmList<>(fever));
        Patient ravi = patient("Ravi", a);
        ravi.setFirebaseIndexedId(7);
        ravi.setMobileNumber("9000000000");
        realm.commitTransaction();
        RealmResults<Patient> all = controller.getPatientsForClinic(null, false);

        // Criterion 0 matches the name ignoring case. Criterion 1 matches u:42 against the indexed
        // id 42, while abc finds nothing. Criterion 2 matches part of the mobile number, and
        // criterion 4 matches a diagnosis of any visit ignoring case. A blank query returns every
        // patient.
        assertEquals(List.of("Asha Rao"), names(controller.searchPatientsByCriteria(all, "asha", false, 0)));
        assertEquals(List.of("Asha Rao"), names(controller.searchPatientsByCriteria(all, "u:42", false, 1)));
        assertEquals(0, controller.searchPatientsByCriteria(all, "abc", false, 1).size());
        assertEquals(List.of("Asha Rao"), names(controller.searchPatientsByCriteria(all, "98450", false, 2)));
        assertEquals(List.of("Asha Rao"), names(controller.searchPatientsByCriteria(all, "fever", false, 4)));
        assertEquals(2, controller.searchPatientsByCriteria(all, " ", false, 0).size());
    }

    @Test
    public void balancesComeFromEachPatientsLastPaymentOfTheDay() {
        realm.beginTransaction();
        Clinic a = realm.createObject(Clinic.class, 1L);
        Patient x = patient("Xavier", a);
        // Xavier pays 50 leaving 100 on 10 March, then pays 70 leaving 30 on 11 March. Yamini pays
        // 10 leaving 20 on the evening of 11 March.
        Invoice first = invoice(millis(2024, 3, 10, 9), 50, 100);
        Invoice second = invoice(millis(2024, 3, 11, 9), 70, 30);
        x.setAppointments(new RealmList<>(first, second));
        Patient y = patient("Yamini", a);
        y.setAppointments(new RealmList<>(invoice(millis(2024, 3, 11, 18), 10, 20)));
        // The balance records point at Xavier's 11 March invoice, still owing 30, and at a Yamini
        // invoice of 12 March owing 0 that is not in her appointments list.
        VisitRecord xBalance = realm.createObject(VisitRecord.class, 1L);
        xBalance.setPatient(x);
        xBalance.setClinic(second);
        VisitRecord yBalance = realm.createObject(VisitRecord.class, 2L);
        yBalance.setPatient(y);
        yBalance.setClinic(invoice(millis(2024, 3, 12, 9), 20, 0));
        realm.commitTransaction();

        // On 20240310 only Xavier's 100 counts. On 20240311 his 30 plus Yamini's 20 give 50, and
        // the amounts paid that day add up to 70 + 10 = 80.
        assertEquals(100, controller.getOutstandingBalance(null, 20240310), 0.001);
        assertEquals(50, controller.getOutstandingBalance(null, 20240311), 0.001);
        assertEquals(80, controller.getPaidAmountForDate(null, 20240311), 0.001);
        // Only records whose linked invoice still owes are returned, so Yamini's settled record
        // drops out. The name filter ignores case, so xav finds Xavier and yam finds nothing
        // owing.
        RealmResults<VisitRecord> owing = controller.searchPaymentsByPatient(null, null);
        assertEquals(1, owing.size());
        assertEquals("Xavier", owing.get(0).getPatient().getPatientName());
        assertEquals(0, controller.searchPaymentsByPatient(null, "yam").size());
        assertEquals(1, controller.searchPaymentsByPatient(null, "xav").size());
    }

    @Test
    public void misleadinglyNamedMembersReadAndWriteTheirRealFields() throws LanbeMexException {
        realm.beginTransaction();
        Doctor doctor = realm.createObject(Doctor.class, 1L);
        doctor.setCountry("India");
        doctor.setMobileNumber("9845000000");
        doctor.setServerId("D-77");
        Patient p = patient("Asha", realm.createObject(Clinic.class, 1L));
        realm.commitTransaction();

        // Each getter reads its value with either null or the test's realm passed in.
        // updatePatientEmail then changes the email while the name stays as it was.
        assertEquals("India", controller.getDoctorCountry(null));
        assertEquals("9845000000", controller.getDoctorMobileNumber(realm));
        assertEquals("D-77", controller.getDoctorServerId(null));
        controller.updatePatientEmail(p, "asha@example.com");
        assertEquals("Asha", p.getPatientName());
        assertEquals("asha@example.com", p.getEmail());
    }

    @Test
    public void deletedTemplatesLeaveTheLettersLists() throws LanbeMexException {
        realm.beginTransaction();
        String[] titles = {"Asthma care", "Diet", "Bed rest"};
        for (String title : titles) {
            AdviceTemplate t = realm.createObject(AdviceTemplate.class, controller.generateNextId(AdviceTemplate.class));
            t.title = title;
            // Bed rest is archived, so it never appears in either list.
            t.archived = title.startsWith("Bed");
        }
        realm.commitTransaction();

        // The letters pick titles by their first letter. Asthma care matches A, Diet starts with
        // none of A, B or C, and Bed rest is archived; null gives all unarchived titles.
        RealmResults<AdviceTemplate> abc = controller.getAdviceTemplates(new String[]{"A", "B", "C"});
        assertEquals(1, abc.size());
        assertEquals("Asthma care", abc.get(0).getTitle());
        RealmResults<AdviceTemplate> all = controller.getAdviceTemplates(null);
        assertEquals(2, all.size());
        // The delete reports true, and the template is gone from later lists.
        assertTrue(controller.deleteAdviceTemplate(all.get(0)));
        assertEquals(1, controller.getAdviceTemplates(null).size());
    }

    @Test
    public void dueSmsAreTheUnsentOnesInTheRange() throws LanbeMexException {
        realm.beginTransaction();
        // Each pair is a yyyymmdd day and a sent flag: one unsent and one sent reminder on 10
        // March, and one unsent reminder on 11 March.
        int[][] reminders = {{20240310, 0}, {20240310, 1}, {20240311, 0}};
        for (int[] r : reminders) {
            AppointmentReminder reminder = realm.createObject(AppointmentReminder.class,
                    controller.generateNextId(AppointmentReminder.class));
            reminder.setReminderDays(r[0]);
            reminder.setSent(r[1] == 1);
        }
        realm.commitTransaction();

        // The one-day range leaves the sent reminder out, so one reminder is due.
        RealmResults<AppointmentReminder> due = controller.getSmsDue(null, 20240310, 20240310);
        assertEquals(1, due.size());
        // With the arguments 20240311 and 20240310, both unsent reminders are returned and the
        // sent one is still left out.
        assertEquals(2, controller.getSmsDue(null, 20240311, 20240310).size());
        AppointmentReminder first = due.get(0);
        // markSmsSent updates the managed object itself, so first shows the change and the next
        // query finds nothing due.
        controller.markSmsSent(null, first);
        assertTrue(first.isSent());
        assertEquals(0, controller.getSmsDue(null, 20240310, 20240310).size());
    }

    @Test
    public void aFollowUpReminderGoesOutTheDayBeforeTheFollowUp() throws LanbeMexException {
        realm.beginTransaction();
        Patient p = patient("Asha", realm.createObject(Clinic.class, 1L), 20240228);
        Visit visit = p.getPrescriptionList().get(0);
        // 2024 is a leap year, so the day before the 1 March follow-up is 29 February.
        visit.setFollowUpDate(20240301);
        realm.commitTransaction();

        // With no existing reminder and no custom date, saveFollowUp makes one for the day before
        // the follow-up. It stores 540 as the offset in minutes, links the reminder to the visit,
        // and uses the category string as its template header.
        AppointmentReminder reminder = controller.saveFollowUp(null, p, visit, "See you +APPT_DATE",
                "categoryVisitReminder", null, 540);
        assertEquals(20240229, reminder.getReminderDays());
        assertEquals(540, reminder.getOffsetMinutes());
        assertEquals(reminder, visit.getScheduledAt());
        assertEquals("categoryVisitReminder", reminder.getTemplate().getHeader());
        // Passing the existing reminder and a custom day updates that same reminder, keeping its
        // id, instead of making a new one.
        AppointmentReminder custom = controller.saveFollowUp(reminder, p, visit, "See you", "categoryVisitReminder",
                20240227, 0);
        assertEquals(reminder.getId(), custom.getId());
        assertEquals(20240227, custom.getReminderDays());
    }

    @Test
    public void aVitalNameCanBeAddedOnce() throws LanbeMexException {
        controller.addVital("Pulse", "bpm", 60, 100);
        try {
            // The name check ignores case, so pulse clashes with Pulse and the store keeps one
            // vital.
            controller.addVital("pulse", "bpm", 60, 100);
            fail("a second Pulse was stored");
        } catch (LanbeMexException expected) {
        }
        assertEquals(1, controller.getVitalsByUsage(null).size());
    }

    @Test
    public void theDeviceWithMostVisitsOfTheDayUploadsTheBackup() {
        realm.beginTransaction();
        // The counts for 10 March are 3 for this device and 5 for front-desk.
        DailyVisitCounter mine = realm.createObject(DailyVisitCounter.class, 1L);
        mine.setDeviceId("this-device");
        mine.setDate(20240310);
        mine.setCount(3);
        DailyVisitCounter other = realm.createObject(DailyVisitCounter.class, 2L);
        other.setDeviceId("front-desk");
        other.setDate(20240310);
        other.setCount(5);
        realm.commitTransaction();

        // The device with the highest count for the day is the one named. This device has fewer,
        // so no sync is required, and 11 March has no counters at all.
        assertEquals("front-desk", controller.getLatestSyncDevice(null, 20240310));
        assertFalse(controller.isSyncRequired(null, 20240310));
        assertFalse(controller.isSyncRequired(null, 20240311));
        realm.beginTransaction();
        // mine is a managed row, so raising its count to 6 inside a transaction puts this device
        // above front-desk, and a sync becomes required.
        mine.setCount(6);
        realm.commitTransaction();
        assertTrue(controller.isSyncRequired(null, 20240310));
    }
}
