/*
 * End-to-end Robolectric tests that drive the calendar, day agenda, appointment timeline,
 * follow-up, visit, SMS template and SMS settings screens, plus the SMS reminder worker, through
 * their real activities. Before each test, a doctor is logged in through shared preferences and
 * recorded in the local database. Tests that need the network also start a local server on PORT
 * and sign the doctor up there; after each test that server is stopped and the database instance
 * is reset. The main looper is paused, so posted work runs only when idle() is called. Work on
 * background threads is awaited with sleep-and-idle polling loops that have a bounded number of
 * tries.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import app.clinic2.ReminderTemplates;
import app.clinic3.AppointmentReminder;
import app.clinic3.CalendarEvent;
import app.clinic3.MessageTemplate;
import app.clinic3.Patient;
import app.clinic3.Visit;
import in.lanbemex.android.job_dispatcher.SMSReminderJobService;
import in.lanbemex.android.rest.LanbeMexApiManager;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import io.realm.Realm;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.UIManager.customView.CustomCalendarView;

/** Calendar, appointments, follow-ups, SMS reminders, run through their screens and workers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CalendarJobsTest {
    /**
     * The login email. It is written into the preferences under "U" and used for the server
     * sign-up and credit queries, so the local doctor and the server account match.
     */
    static final String EMAIL = "dr.calendar@clinic.test";

    /** The app's REST client keeps its base URL, so this class's stand-in server has one port. */
    static final int PORT = ServerAccounts.port();

    /**
     * The application context, set anew for every test.
     */
    private Context app;
    private LanbeMexServerStandIn server;

    @After
    public void stopServerAndCloseRealm() {
        // The server holds the fixed port, so it must be stopped before the next test starts one
        // on the same port.
        if (server != null) ServerAccounts.stop(server);
        // the next test's application opens its own database
        RealmController.resetInstance(true);
    }

    /** Starts the stand-in and signs the doctor up on it the way LoginActivity does; returns the server id. */
    long serverAccount(int credits) throws Exception {
        // Each test gets a fresh temporary directory for the server's storage, so no accounts or
        // messages carry over between tests.
        server = new LanbeMexServerStandIn(Files.createTempDirectory("server").toFile());
        server.start(PORT);
        // signUp returns the server-side key of the doctor. The next line records the doctor
        // locally with that key, whereas loggedInDoctor used 1001.
        long doctorKey = ServerAccounts.signUp(server, "Dr Calendar", EMAIL, "9800000001", "hash");
        RealmController.getInstance().createDoctor("Dr Calendar", EMAIL, "9800000001", "hash", "", "", doctorKey, null);
        // The last argument is the credits' lifetime in days: smsSettingsTogglesAndServerCredits
        // expects the expiry shown as day(30). When credits is 0 no credits are added.
        if (credits > 0) server.addSmsCredits(EMAIL, credits, 30);
        return doctorKey;
    }

    /** A visit of the patient today whose follow-up falls on the given day, at the default clinic. */
    static Visit visit(Patient patient, long id, int followUp) {
        // Realm allows writes only inside a transaction. The visit is created with the given
        // primary key, dated today, and linked to the patient through the prescription list in the
        // same transaction.
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        Visit visit = realm.createObject(Visit.class, id);
        visit.setVisitDate(day(0));
        // The follow-up is a yyyymmdd int such as day(7); the review test passes 0.
        visit.setFollowUpDate(followUp);
        visit.setClinicId(AppUtils.customerId);
        patient.getPrescriptionList().add(visit);
        realm.commitTransaction();
        return visit;
    }

    /** The visit screen's page that shows a visit. */
    static app.clinic.PatientVisitFragment visitPage(PatientVisitActivity activity) {
        // The visit screen can hold several fragments. The first PatientVisitFragment whose visit
        // is set is the page wanted; null means no such page exists yet.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.clinic.PatientVisitFragment && ((app.clinic.PatientVisitFragment) f).visit != null) return (app.clinic.PatientVisitFragment) f;
        }
        return null;
    }

    /**
     * Fails the test when no dialog has been shown, and casts to the AppCompat AlertDialog. A
     * dialog of another class throws ClassCastException.
     */
    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    @Before
    public void loggedInDoctor() {
        // Marks the app as logged in ("L"), with the role DOCTOR under "LIAS" and the email under
        // "U". commit() writes synchronously, so loadPreferences reads these values back into
        // AppUtils' static fields.
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").putString("U", EMAIL).commit();
        AppUtils.loadPreferences(app);
        // A local doctor record with the key 1001; serverAccount adds one with the server's key.
        RealmController.getInstance().createDoctor("Dr Calendar", EMAIL, "9800000001", "hash", "", "", 1001, null);
    }

    /**
     * Saves a patient holding only a name and a mobile number, and returns the stored patient that
     * the tests pass to saveEvent and visit().
     */
    static Patient patient(String name, String mobile) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setMobileNumber(mobile);
        return RealmController.getInstance().savePatient(null, values, null);
    }

    /**
     * Today plus offset days as a yyyymmdd int. Calendar.add rolls over months and years, so
     * day(3) near a month's end gives a date in the next month.
     */
    static int day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return AppUtils.dateToInt(c.getTime());
    }

    /**
     * With the looper paused, posted tasks wait. This advances the main looper's clock by one
     * second and runs every task that falls due.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Waits for the calendar's worker thread to post the month grid, then lays it out. */
    static RecyclerView grid(Activity activity, CustomCalendarView view) throws Exception {
        // The month grid is built on a worker thread and posted back. The loop waits up to 100
        // rounds of 20 ms, about 2 s, for the adapter, idling the main looper each round so the
        // post is delivered. It returns the view whether or not the adapter arrived.
        for (int i = 0; i < 100 && view.getCalendarView().getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return view.getCalendarView();
    }

    static View cellFor(RecyclerView grid, CustomCalendarView view, int date) {
        // Walks the calendar's day list. Headers and days with no date are skipped, and the first
        // day whose yyyymmdd int matches is taken. An AssertionError is thrown when the month
        // shown lacks that date.
        for (int i = 0; i < view.days.size(); i++) {
            CustomCalendarView.CalendarDay d = view.days.get(i);
            if (!d.isHeader() && d.getDate() != null && AppUtils.dateToInt(d.getDate()) == date) {
                // A view holder exists only after scrolling its position in and laying out the
                // screen at phone size. Without this, findViewHolderForAdapterPosition would
                // return null.
                grid.scrollToPosition(i);
                View screen = grid.getRootView();
                ProgramLauncher.layOutOnPhone(screen);
                return grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    @Test
    public void todaysAppointmentsInPatientList() throws Exception {
        Patient patient = patient("Asha Rao", "9800000002");
        // Two appointments for the same patient, one today and one tomorrow. The schedule view
        // must show only today's.
        RealmController.getInstance().saveEvent(null, CalendarActivity.EventType.APPOINTMENT, patient, null,
                RealmController.getInstance().getClinic(), day(0), 600, 15, null, null, null);
        RealmController.getInstance().saveEvent(null, CalendarActivity.EventType.APPOINTMENT, patient, null,
                RealmController.getInstance().getClinic(), day(1), 600, 15, null, null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        app.clinic.PatientListFragment list = (app.clinic.PatientListFragment) activity.currentFragment;
        // Switches the patient list to today's schedule; the list then uses PatientListAdapter.
        list.getView().findViewById(R.id.buttonPatientListViewSchedule).performClick();
        assertTrue(list.patientList.getAdapter() instanceof app.adapter.PatientListAdapter);
        // today's one appointment is the one row the list shows on a 1080x1920 screen, with its buttons
        assertEquals(1, ProgramLauncher.rowsOnScreen(activity.getWindow().getDecorView(), list.patientList));
        assertEquals(1, list.patientList.getChildCount());
        assertEquals("Asha Rao", ((android.widget.TextView) list.patientList.getChildAt(0).findViewById(R.id.textViewPatientName)).getText().toString());
    }

    @Test
    public void monthCalendarMarksHolidaysAndOpensDayAgenda() throws Exception {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, new Intent(app, CalendarActivity.class)).setup().get();
        RecyclerView grid = grid(activity, activity.calendarView);
        // the month shows on a phone screen: rows of day cells, each far shorter than the grid
        View cell = cellFor(grid, activity.calendarView, day(3));
        // On the phone layout the grid is taller than 1000 px, and a cell times five is still
        // shorter than the grid, so the month appears as several rows of small cells. At least 28
        // children must be laid out.
        assertTrue(grid.getHeight() > 1000);
        assertTrue(cell.getHeight() > 0 && cell.getHeight() * 5 < grid.getHeight());
        assertTrue(grid.getChildCount() >= 28);
        // long press two days: multi-day holiday selection
        cell.performLongClick();
        cellFor(grid, activity.calendarView, day(4)).performClick();
        assertEquals("2", activity.getTitle().toString());
        // each number reads on its cell: the picked days, today, the days before the first pickable one
        cellFor(grid, activity.calendarView, day(3));
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (c.getBackground() instanceof android.graphics.drawable.ColorDrawable) org.junit.Assert.assertNotEquals(((android.graphics.drawable.ColorDrawable) c.getBackground()).getColor(), ((TextView) c.findViewById(R.id.textViewCustomCalendarDate)).getCurrentTextColor());
        }
        assertEquals(View.VISIBLE, activity.addHolidayLayout.getVisibility());
        // Saving the holiday creates one HOLIDAY event on each picked day and hides the holiday
        // panel again.
        activity.findViewById(R.id.buttonScheduleSaveHoliday).performClick();
        idle();
        assertEquals(1, RealmController.getInstance().getEventsForDay(null, day(3), null).size());
        assertEquals(CalendarActivity.EventType.HOLIDAY, RealmController.getInstance().getEventsForDay(null, day(4), null).first().getEventType());
        assertEquals(View.GONE, activity.addHolidayLayout.getVisibility());
        // a tap on a day opens its agenda
        cellFor(grid, activity.calendarView, day(5)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarAgendaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(day(5), next.getIntExtra("agendaDate", 0));
    }

    @Test
    public void dayAgendaDeletesAppointmentThenMarksHoliday() throws Exception {
        Patient patient = patient("Asha Rao", "9800000002");
        RealmController.getInstance().saveEvent(null, CalendarActivity.EventType.APPOINTMENT, patient, null,
                RealmController.getInstance().getClinic(), day(1), 600, 15, null, null, null);
        CalendarAgendaActivity activity = Robolectric.buildActivity(CalendarAgendaActivity.class,
                new Intent(app, CalendarAgendaActivity.class).putExtra("agendaDate", day(1))).setup().get();
        idle();
        // The agenda opens on tomorrow and counts its one appointment in the filter text.
        assertEquals("Showing 1 Appointments", ((TextView) activity.findViewById(R.id.textCalendarAgendaFilter)).getText().toString());
        RecyclerView list = activity.agendaRecyclerView;
        // Lays the list out at phone size so that row 0 has a view holder.
        ProgramLauncher.layOutOnPhone(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row's detail starts with the patient's name, then the mobile number on the next
        // line.
        assertTrue(((TextView) row.findViewById(R.id.textViewAgendaDetail)).getText().toString().startsWith("Asha Rao\n9800000002"));
        // a day with an appointment cannot become a holiday
        Button holiday = activity.findViewById(R.id.buttonCalendarAgendaHoliday);
        // A holiday on a day with an appointment is refused with a dialog. After the dialog is
        // dismissed the appointment is still the day's only event.
        holiday.performClick();
        idle();
        latestDialog().dismiss();
        assertEquals(1, RealmController.getInstance().getEventsForDay(null, day(1), null).size());
        // delete the appointment (no SMS was scheduled for it, so it goes at once)
        row.findViewById(R.id.buttonAgendaDeleteEvent).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, RealmController.getInstance().getEventsForDay(null, day(1), null).size());
        // With the day now empty, the same button marks it as a holiday, and its label changes to
        // the mark-working text.
        holiday.performClick();
        idle();
        assertEquals(CalendarActivity.EventType.HOLIDAY, RealmController.getInstance().getEventsForDay(null, day(1), null).first().getEventType());
        assertEquals(app.getString(R.string.text_mark_working), holiday.getText().toString());
    }

    @Test
    public void appointmentWithoutPatientWhoseSmsWentOutIsCancelledThroughTheServer() throws Exception {
        // Signs up with no SMS credits.
        serverAccount(0);
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // A reminder with primary key 1 that is already marked as sent. It is attached to an
        // appointment that has no patient.
        AppointmentReminder sent = realm.createObject(AppointmentReminder.class, 1L);
        sent.setSent(true);
        realm.commitTransaction();
        RealmController.getInstance().saveEvent(null, CalendarActivity.EventType.APPOINTMENT, null, null,
                RealmController.getInstance().getClinic(), day(1), 600, 15, null, sent, null);
        CalendarAgendaActivity activity = Robolectric.buildActivity(CalendarAgendaActivity.class,
                new Intent(app, CalendarAgendaActivity.class).putExtra("agendaDate", day(1))).setup().get();
        idle();
        ProgramLauncher.layOutOnPhone(activity.agendaRecyclerView);
        // Delete, then confirm, which raises a second dialog about a cancellation SMS.
        activity.agendaRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonAgendaDeleteEvent).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the cancellation SMS stays ticked; with no patient there is no number, so the server is asked all the same
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // While the server call runs, a fragment tagged ProgressDialogFragment is shown. The loop
        // waits up to 500 rounds of 10 ms, about 5 s, for it to go, and the next line fails if it
        // is still there.
        for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") != null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));
        // nothing was scheduled on the server and no SMS could go, so the appointment stays
        assertEquals(1, RealmController.getInstance().getEventsForDay(null, day(1), null).size());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone
    public void newAppointmentForPatientWithPickedTime() throws Exception {
        // The patient is passed to the event screen by getUpdatedAtValue under "patientId",
        // together with the event date two days ahead.
        Patient patient = patient("Ravi Kumar", "9800000003");
        CalendarEventActivity activity = Robolectric.buildActivity(CalendarEventActivity.class,
                new Intent(app, CalendarEventActivity.class).putExtra("patientId", patient.getUpdatedAtValue()).putExtra("eventDate", day(2))).setup().get();
        idle();
        assertEquals("Ravi Kumar", activity.patientText.getText().toString());
        // the time comes from the clinic's day timeline
        activity.timeText.performClick();
        // The time field starts the timeline screen for a result, carrying the chosen day as
        // "selectedDate".
        Intent timeline = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CalendarEventTimeActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(day(2), timeline.getIntExtra("selectedDate", 0));
        // visible() attaches the timeline to a window, so its scroll view gets a real height.
        CalendarEventTimeActivity times = Robolectric.buildActivity(CalendarEventTimeActivity.class, timeline).setup().visible().get();
        idle();
        // the doctor scrolls the day to 11:30, then steps one minute on with the plus button; each
        // frame tells the screen's scroll listener (Robolectric draws no frames)
        android.widget.ScrollView day = times.findViewById(R.id.scrollViewCalendarEvent);
        assertTrue(day.getHeight() > 1000);
        // Scrolls to dpToPx(690 + 690 / 30), that is 690 + 23 = 713 dp. The plus button then steps
        // the time one minute, which must read 11:31 AM.
        day.scrollTo(0, AppUtils.dpToPx(690 + 690 / 30));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(day.getViewTreeObserver(), "dispatchOnScrollChanged");
        times.findViewById(R.id.iconCalenderEventTimeAddTime).performClick();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(day.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals("11:31 AM", ((TextView) times.findViewById(R.id.textViewCalenderEventTime)).getText().toString());
        // The done menu item finishes the timeline with a result.
        shadowOf(times).clickMenuItem(R.id.action_done);
        assertTrue(times.isFinishing());
        idle();
        // The two activities were built separately, so the timeline's result is handed to the
        // event screen by hand, as the framework would on return.
        shadowOf(activity).receiveResult(timeline, shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
        assertEquals("11:31", activity.timeText.getText().toString());
        activity.findViewById(R.id.buttonEventSave).performClick();
        idle();
        CalendarEvent saved = RealmController.getInstance().getEventsForDay(null, day(2), null).first();
        assertEquals("Ravi Kumar", saved.getAppointment().getPatientName());
        // 11:31 is stored as 11 * 60 + 31 = 691 minutes from midnight, with the default duration
        // of 15 minutes.
        assertEquals(691, saved.getMinutesFromMidnight());
        assertEquals(15, saved.getDurationInMinutes());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timelineShowsAnOnlineBookingsDetails() throws Exception {
        // a booking made online has no patient record and no service, only the booked name
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // The online booking is a PatientAge with primary key 1 that holds only the name. It is
        // passed as saveEvent's last argument, while the patient and service arguments are null.
        app.clinic3.PatientAge booking = realm.createObject(app.clinic3.PatientAge.class, 1L);
        booking.setPatientName("Meena Das");
        realm.commitTransaction();
        RealmController.getInstance().saveEvent(null, CalendarActivity.EventType.APPOINTMENT, null, null,
                RealmController.getInstance().getClinic(), day(2), 600, 15, null, null, booking);
        CalendarEventTimeActivity times = Robolectric.buildActivity(CalendarEventTimeActivity.class,
                new Intent(app, CalendarEventTimeActivity.class).putExtra("selectedClinic", RealmController.getInstance().getClinic().getUploadedAt())
                        .putExtra("selectedDate", day(2))).setup().visible().get();
        idle();
        View block = null;
        // The day view holds one child per event block. The block wanted is the one whose
        // event_location text starts with the booked name.
        for (int i = 0; i < times.dayView.getChildCount(); i++) {
            TextView location = times.dayView.getChildAt(i).findViewById(R.id.event_location);
            if (location != null && location.getText().toString().startsWith("Meena Das")) block = times.dayView.getChildAt(i);
        }
        assertNotNull(block);
        block.performClick();
        idle();
        String details = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        // The details dialog names the booked patient and falls back to "Online Appointment" as
        // the service.
        assertTrue(details, details.startsWith("Patient: Meena Das\n"));
        assertTrue(details, details.contains("\nService: Online Appointment\n"));
    }

    @Test
    public void followUpListShowsTodaysPatients() throws Exception {
        Patient patient = patient("Meena Das", "9800000004");
        // A visit today whose follow-up is also today.
        visit(patient, 11, day(0));
        PatientFollowUpActivity activity = Robolectric.buildActivity(PatientFollowUpActivity.class,
                new Intent(app, PatientFollowUpActivity.class)).setup().get();
        idle();
        // the pager opens on today (position 5 of the strip that starts five days back)
        assertEquals(day(0), activity.computeDayNumber(activity.pager.getCurrentItem()));
        // today's page, the one resumed, shows the patient's row on a phone's screen
        View page = null;
        // The pager keeps the neighbouring pages alive as fragments too. Only the resumed fragment
        // is the page on screen.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) page = f.getView();
        }
        ProgramLauncher.layOutOnPhone(activity.getWindow().getDecorView());
        RecyclerView list = page.findViewById(R.id.followupPatientList);
        assertEquals(1, list.getAdapter().getItemCount());
        // The first row must have a height and end above 1920 px, the bottom of a 1080x1920
        // screen. No SMS has been sent yet, so the sent count reads "0".
        assertTrue(list.getChildAt(0).getHeight() > 0 && list.getChildAt(0).getBottom() < 1920);
        assertEquals("0", ((TextView) page.findViewById(R.id.textViewSMSSentCount)).getText().toString());
    }

    @Test
    public void followUpSmsReminderIsRefusedOnUnpaidPlan() throws Exception {
        Patient patient = patient("Gita Iyer", "9800000007");
        // A follow-up seven days out on a visit created now, with SMS reminders turned on. Only
        // the plan can refuse the reminder.
        Visit visit = visit(patient, 41, day(7));
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        visit.setCreatedOn(System.currentTimeMillis());
        realm.commitTransaction();
        RealmController.getInstance().setSmsRemindersEnabled(true);
        PatientVisitActivity activity = Robolectric.buildActivity(PatientVisitActivity.class,
                new Intent(app, PatientVisitActivity.class).putExtra("PatientId", patient.getUpdatedAtValue())).setup().get();
        idle();
        app.clinic.PatientVisitFragment page = visitPage(activity);
        assertNotNull(page);
        page.getView().findViewById(R.id.buttonSetFollowupReminder).performClick();
        idle();
        assertEquals(app.getString(R.string.text_not_available_in_your_package),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // refresh() brings this Realm instance up to date before reading. A null getScheduledAt
        // means no reminder was scheduled.
        realm.refresh();
        assertNull(realm.where(Visit.class).equalTo("id", 41L).findFirst().getScheduledAt());
    }

    @Test
    public void reviewSmsIsSentAgainstCredits() throws Exception {
        // Five credits, and a review link that the message must carry.
        serverAccount(5);
        RealmController.getInstance().setReviewUrl("https://review.example/dr");
        Patient patient = patient("Gita Iyer", "9800000007");
        Visit visit = visit(patient, 51, 0);
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        visit.setCreatedOn(System.currentTimeMillis());
        realm.commitTransaction();
        PatientVisitActivity activity = Robolectric.buildActivity(PatientVisitActivity.class,
                new Intent(app, PatientVisitActivity.class).putExtra("PatientId", patient.getUpdatedAtValue())).setup().get();
        idle();
        app.clinic.PatientVisitFragment page = visitPage(activity);
        page.showReviewSmsDialog();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 200 rounds of 20 ms, about 4 s, for the server to record a new message,
        // idling each round so the screen's callbacks run.
        int before = server.sentMessages().size();
        for (int i = 0; i < 200 && server.sentMessages().size() == before; i++) {
            Thread.sleep(20);
            idle();
        }
        for (int i = 0; i < 50; i++) { // the server's answer reaches the screen within this test
            Thread.sleep(20);
            idle();
        }
        JsonObject sent = server.sentMessages().get(server.sentMessages().size() - 1);
        // The recipient only has to end with the patient's mobile number. The text must begin with
        // the review greeting and hold the link, and no placeholder name may remain unreplaced.
        assertTrue(sent.toString(), sent.get("to").getAsString().endsWith("9800000007"));
        String text = sent.get("text").getAsString();
        assertTrue(text, text.startsWith("Hi, Thank you for your visit at the clinic.") && text.contains("https://review.example/dr")
                && !text.contains("REVIEW_URL") && !text.contains("CLINIC_NAME"));
    }

    @Test
    public void smsSettingsTogglesAndServerCredits() throws Exception {
        // The server holds 250 credits that expire after 30 days.
        serverAccount(250);
        SMSReminderSettingsActivity activity = Robolectric.buildActivity(SMSReminderSettingsActivity.class,
                new Intent(app, SMSReminderSettingsActivity.class)).setup().get();
        // The progress bar stays visible until the credit query answers. The loop waits up to 100
        // rounds of 20 ms before the credits and expiry date are read.
        for (int i = 0; i < 100 && activity.creditProgressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("250", activity.smsCreditsText.getText().toString());
        assertEquals(AppUtils.formatIntDate(day(30)), activity.smsCreditsExpireText.getText().toString());
        // Each switch is checked through the config flag the screen writes for it.
        activity.smsReminderSwitch.performClick();
        activity.welcomeSmsSwitch.performClick();
        assertTrue(RealmController.getInstance().getConfig().isShowPrescriptionEnabled());
        assertTrue(RealmController.getInstance().getConfig().isShowReceiptEnabled());
        // the companion extension is not installed: switching it on offers the download
        activity.smsExtensionSwitch.performClick();
        assertTrue(RealmController.getInstance().getConfig().isAutoPrintEnabled());
        assertEquals(View.VISIBLE, activity.extensionNotInstalledText.getVisibility());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void smsWorkerSendsWelcomeAndSchedulesRemindersAgainstCredits() throws Exception {
        // Ten credits, with both welcome and reminder SMS enabled.
        serverAccount(10);
        RealmController.getInstance().setSmsRemindersEnabled(true);
        RealmController.getInstance().setWelcomeSmsEnabled(true);
        Patient patient = patient("Nila Sen", "9800000005");
        // A welcome message for today whose text holds the patient-name keyword, and a visit
        // reminder for a visit six days out whose text holds the follow-up-date keyword.
        RealmController.getInstance().saveFollowUp(null, patient, null, "Welcome " + app.getString(R.string.sms_keyword_patient_name),
                ReminderTemplates.NotificationCategory.categoryWelcome.name(), day(0), 0);
        Visit visit = visit(patient, 21, day(6));
        RealmController.getInstance().saveFollowUp(null, patient, visit, "Your follow-up is on " + app.getString(R.string.sms_keyword_follow_up_date),
                ReminderTemplates.NotificationCategory.categoryVisitReminder.name(), null, 600);

        // runJob runs on its own thread, as it would in the job service. The join waits up to 20 s
        // and does not fail if the worker takes longer; the asserts below then decide.
        Thread worker = new Thread(() -> SMSReminderJobService.runJob(app));
        worker.start();
        worker.join(20000);

        Realm realm = RealmController.getInstance().getRealm();
        // The worker wrote from another thread, so this instance must be refreshed before it can
        // see those writes.
        realm.refresh();
        for (AppointmentReminder reminder : realm.where(AppointmentReminder.class).findAll()) {
            assertTrue(reminder.getTemplate().getHeader(), reminder.isSent());
        }
        assertNotNull(realm.where(AppointmentReminder.class).equalTo("template.header",
                ReminderTemplates.NotificationCategory.categoryVisitReminder.name()).findFirst().getMessage());
        JsonObject last = server.sentMessages().get(server.sentMessages().size() - 1);
        // The last message sent is the welcome, with the name keyword replaced by the patient's
        // name.
        assertEquals("Welcome Nila Sen", last.get("text").getAsString());
        JsonObject credits = LanbeMexApiManager.getInstance().getAvailableSMSCredits(EMAIL, "9800000001", RealmController.getInstance().getDoctorServerId(null));
        // Two credits of the ten were spent, leaving 8 in the server's PKG1 package.
        assertEquals("8", credits.getAsJsonObject("PKG1").get("AVAILABLE_CREDITS").getAsString());
    }

    @Test
    public void withoutCreditsNothingIsSent() throws Exception {
        // No credits on the server, so the worker must send nothing.
        serverAccount(0);
        RealmController.getInstance().setWelcomeSmsEnabled(true);
        Patient patient = patient("Nila Sen", "9800000005");
        RealmController.getInstance().saveFollowUp(null, patient, null, "Welcome",
                ReminderTemplates.NotificationCategory.categoryWelcome.name(), day(0), 0);
        int before = server.sentMessages().size();
        Thread worker = new Thread(() -> SMSReminderJobService.runJob(app));
        worker.start();
        worker.join(20000);
        Realm realm = RealmController.getInstance().getRealm();
        realm.refresh();
        // The welcome reminder stays unsent, and the server records no new message.
        assertTrue(!realm.where(AppointmentReminder.class).findFirst().isSent());
        assertEquals(before, server.sentMessages().size());
    }

    @Test
    public void smsTemplateWithPlaceholderIsPreviewedAndSaved() throws Exception {
        Patient patient = patient("Kiran Pal", "9800000006");
        Visit visit = visit(patient, 31, day(7));
        SMSTemplateActivity activity = Robolectric.buildActivity(SMSTemplateActivity.class,
                new Intent(app, SMSTemplateActivity.class).putExtra("extraPatientId", patient.getUpdatedAtValue()).putExtra("extraVisitId", 31L)).setup().get();
        // The cursor sits at the end of "Dear". The placeholder button inserts there, which gives
        // "Dear " followed by the name keyword.
        activity.messageEditText.setText("Dear");
        activity.messageEditText.setSelection(4);
        activity.findViewById(R.id.buttonInsetPatientNamePlaceholder).performClick();
        String text = "Dear " + app.getString(R.string.sms_keyword_patient_name);
        assertEquals(text, activity.messageEditText.getText().toString());
        activity.findViewById(R.id.buttonCreateSMSTemplate).performClick();
        idle();
        // Before saving, the preview shows the keyword replaced by this patient's name.
        AlertDialog preview = latestDialog();
        assertTrue(((TextView) preview.findViewById(android.R.id.message)).getText().toString().contains("Dear Kiran Pal"));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The template is saved as a visit reminder with the keyword left in its text, so each
        // send can fill in that patient's own name.
        assertNotNull(RealmController.getInstance().getRealm().where(MessageTemplate.class)
                .equalTo("header", ReminderTemplates.NotificationCategory.categoryVisitReminder.name()).equalTo("text", text).findFirst());
        assertTrue(activity.isFinishing());
    }
}
