/*
 * Shows every calendar event of one day, given as a yyyyMMdd integer, in a list, and lets the user
 * filter by clinic, toggle a holiday, add appointments and delete them. onCreate reads the date,
 * builds an AgendaAdapter over the local Realm results and wires the buttons. Each change made
 * here either edits those results and asks the adapter to redraw, or starts the event editor with
 * request code 100, whose return triggers a redraw in onActivityResult. Deleting an appointment
 * may first cancel SMS reminders, either through a companion extension app's content provider or
 * through the REST API on a background thread, with the reply handled back on the UI thread. On
 * open, for active subscriptions, fetchMissingCalendarEvents runs in the background to compare the
 * day with Firestore and re-import events the device should already hold.
 */
package in.lanbemex.android;


import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.JsonObject;

import androidx.core.content.ContextCompat;

import app.clinic.ProgressDialogFragment;

import app.clinic2.ReminderTemplates;

import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.SyncState;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.LanbeMexApiManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.data.RealmController;

import app.util.AppUtils;
import app.util.SubscriptionManager;


import androidx.core.widget.ImageViewCompat;



/**
 * This Activity shows calendar events of any single day, all events are shown in agenda format
 */

public class CalendarAgendaActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The day being shown as a yyyyMMdd integer; it stays 0 until onCreate reads it from the
     * intent, and every query, the past-date checks and new appointments use it.
     */
    public int agendaDate = 0;
    /**
     * Checked position in the clinic filter dialog, where 0 is the "All Clinics" entry and n means
     * allClinics.get(n - 1); it is kept so the dialog reopens with the current choice ticked.
     */
    public int selectedClinicIndex = 0;
    /**
     * Clinic the list is filtered by; null means no filter and is what the event queries receive
     * when all clinics are shown.
     */
    public Clinic selectedClinic = null;
    /**
     * Set in onCreate; its adapter is replaced when a clinic is chosen and redrawn after edits or
     * a return from the event editor.
     */
    public RecyclerView agendaRecyclerView = null;

    //can be invoked via a background thread
    public static void fetchMissingCalendarEvents(int eventDate) {

        // Compares the newest event of one day on this device with the newest one on Firestore.
        // When the device should already hold that event but does not, it reports the gap and
        // re-imports the whole day. A Realm is obtained here on the calling thread rather than
        // taken from the activity, because this runs off the UI thread.
        Realm realm = Realm.getDefaultInstance();

        Doctor doctor = RealmController.getInstance().getDoctor(realm);
        // Without a remote id the doctor has nothing on Firestore to compare against, so the check
        // stops.
        if (doctor.getFirebaseUId() == null)
        {
            Log.i("CalendarAgendaActivity", "run: Doctor is not uploaded yet");
            realm.close();
            return;
        }
        String doctorRemoteId = doctor.getFirebaseUId();

        RealmQuery<CalendarEvent> calendarEventRealmQuery = realm.where(CalendarEvent.class);
        // The chain names firebaseSyncTracker, its firestoreId, eventDate, and minutesFromMidnight
        // with Sort.DESCENDING; a null result leaves latestCalendarEventRemoteId null, so the id
        // comparison below is skipped and the timestamp check decides.
        CalendarEvent latestCalendarEvent = calendarEventRealmQuery.isNotNull("firebaseSyncTracker").isNotNull("firebaseSyncTracker.firestoreId")
                .equalTo("eventDate", eventDate)
                .sort("minutesFromMidnight", Sort.DESCENDING)
                .findFirst();
        String latestCalendarEventRemoteId = null;

        if (latestCalendarEvent != null)
        {
            latestCalendarEventRemoteId = latestCalendarEvent.getSyncMetadata().getFirestoreId();
        }

        // The sync state row for the calendar-event collection records how far the regular sync
        // has downloaded; with no such row, eventDownloadedTill stays 0.
        SyncState eventSyncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).findFirst();

        long eventDownloadedTill = 0;
        if(eventSyncState != null)
            eventDownloadedTill = eventSyncState.getLastSyncTime();

        // The query is built with Source.SERVER, and Tasks.await waits for its result, which
        // is why syncCalendarEvents runs this method through AsyncTask.
        Task<QuerySnapshot> latestCalendarEventQuery = FirestoreManager.getInstance().queryDoctorCalendarEvents(doctorRemoteId, eventDate).get(Source.SERVER);
        try
        {
            QuerySnapshot snapshot = Tasks.await(latestCalendarEventQuery);
            // An empty remote result means Firestore has nothing for this date, so there is
            // nothing to compare or import.
            if(snapshot.isEmpty())
            {
                Log.i("CalendarAgendaActivity", "run: No Calendar Event found for patient on firestore");
                realm.close();
                return;
            }

            // The first document is taken as the newest remote event; its id is compared
            // case-insensitively with the local firestoreId.
            DocumentSnapshot remoteCalendarEvent = snapshot.getDocuments().get(0);

            // Matching ids mean the device holds the newest event, and the whole day is assumed to
            // be present.
            if(latestCalendarEventRemoteId != null && remoteCalendarEvent.getId().equalsIgnoreCase(latestCalendarEventRemoteId))
            {
                Log.i("CalendarAgendaActivity", "run: Latest Calendar Event is available in this device, we assume all is fine, end this fix now");
                realm.close();
                return;
            }

            Timestamp remoteCalendarEventTS = remoteCalendarEvent.getTimestamp("uploadedAt");

            // When the fallback Timestamp(0, 0) is used, the value is 0 ms, which cannot exceed a
            // non-negative eventDownloadedTill, so that case goes on to the import below.
            Timestamp calendarEventLastUpdatedAt = AppUtils.firstNonNull(remoteCalendarEventTS, new Timestamp(0, 0));

            long calendarEventLastUpdatedAtMillis = calendarEventLastUpdatedAt.toDate().getTime();
            // An upload after the sync mark means the regular sync has not reached it yet. With
            // eventDownloadedTill 5000 and uploadedAt 6000 this returns, while uploadedAt 4000
            // means the sync passed it without storing it, so the day is fetched again. With no
            // sync state (0), any positive uploadedAt returns here.
            if(calendarEventLastUpdatedAtMillis > eventDownloadedTill)
            {
                Log.i("CalendarAgendaActivity", "run: Calendar Event will be fetched in next sync cycle");
                realm.close();
                return;
            }

            Log.i("CalendarAgendaActivity", "run: There are some missed Calendar Events, download them now");

            // The keys are set before recordException so the non-fatal report carries the doctor,
            // the date and both times being compared.
            FirebaseCrashlytics.getInstance().setCustomKey("doctorId", doctorRemoteId);
            FirebaseCrashlytics.getInstance().setCustomKey("eventDate", eventDate);
            FirebaseCrashlytics.getInstance().setCustomKey("firestoreDocumentUploadedAt", calendarEventLastUpdatedAtMillis);
            FirebaseCrashlytics.getInstance().setCustomKey("realmCalendarEventDownloadedTill", eventDownloadedTill);
            FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("Patient has some Missing CALENDAR_EVENTS"));

            // Every remote event of the date is imported, not just the newest, because any number
            // of them may be missing; importCalendarEvent receives true as its third argument for
            // each one.
            Task<QuerySnapshot> allCalendarEventQuery = FirestoreManager.getInstance().doctorCalendarEventQuery(doctorRemoteId, eventDate).get(Source.SERVER);
            QuerySnapshot allCalendarEventSnapshot = Tasks.await(allCalendarEventQuery);
            if(allCalendarEventSnapshot.isEmpty())
            {
                Log.i("CalendarAgendaActivity", String.format(Locale.getDefault(),"run: {allCalendarEventQuery} No Calendar Event [%d] found for date on firestore", eventDate));
                realm.close();
                return;
            }

            for (DocumentSnapshot document: allCalendarEventSnapshot.getDocuments())
            {
                FirestoreManager.getInstance().saveDoctorCalendarEventToRealm(realm, document, true);
            }
        }
        catch (Exception e)
        {
            // Any failure, in awaiting either query or in importing, is only printed, and the
            // method then falls through to the Realm close below, which runs only when isClosed()
            // returns false.
            e.printStackTrace();
        }

        if(!realm.isClosed())
            realm.close();
    }

    //OPEN CALENDAR EVENT
    private void openCalendarEvent(@NonNull CalendarEvent event) {

        // Opens the event editor for a row tapped in the list built by onCreate; an event without
        // a patient also passes attachPatientToEvent true. Request code 100 makes onActivityResult
        // redraw the list on return.
        if(event.getAppointment() != null) {

            Intent toEdit = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
            toEdit.putExtra("eventId", event.getId());
            startActivityForResult(toEdit, 100);
        }
        else
        {
            Intent toEdit = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
            toEdit.putExtra("eventId", event.getId());
            toEdit.putExtra("attachPatientToEvent", true);
            startActivityForResult(toEdit, 100);
        }
    }

    //OPEN CALENDAR EVENT FROM AGENDA LIST
    private void openCalendarEventFromList(@NonNull CalendarEvent event) {

        // Same launch as openCalendarEvent, used by the adapter built after a clinic is chosen;
        // keep the two in step, since either adapter may be on screen.
        if(event.getAppointment() != null) {

            Intent toEdit = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
            toEdit.putExtra("eventId", event.getId());
            startActivityForResult(toEdit, 100);
        }
        else
        {
            Intent toEdit = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
            toEdit.putExtra("eventId", event.getId());
            toEdit.putExtra("attachPatientToEvent", true);
            startActivityForResult(toEdit, 100);
        }
    }

    //ADD APPOINTMENT
    private void onAddAppointmentClick(View view) {

        // Appointments can't be added to a day that has a holiday event, so any holiday among all
        // of the day's events, regardless of the clinic filter, blocks the editor and shows a
        // message instead.
        RealmController realmController = RealmController.getInstance();
        RealmResults<CalendarEvent> events = realmController.getEventsForDay(null, agendaDate, null);
        RealmQuery<CalendarEvent> holidayQuery = events.where().equalTo("eventType", CalendarActivity.EventType.HOLIDAY.name());
        long countOfHolidayList = holidayQuery.count();

        if (countOfHolidayList > 0){

            new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_cannot_create_appointment)
                    .setNegativeButton(R.string.action_close, null)
                    .create()
                    .show();

            return;
        }

        // The editor gets the day as eventDate for a new event, and request code 100 redraws the
        // list when it returns.
        Intent intent = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
        intent.putExtra("eventDate", agendaDate);
        startActivityForResult(intent, 100);
    }

    /* START CLINIC SELECT */
    private void onClinicSelected(final RealmResults<Clinic> allClinics,
                                  final TextView selectClinicText,
                                  final Button selectClinicButton,
                                  DialogInterface dialog,
                                  int selectedIndex)
    {
        // Stored first so the next dialog opens with this choice checked.
        selectedClinicIndex = selectedIndex;

        // Index 0 is the "All Clinics" row that showClinicFilterDialog adds first, so real clinics
        // are shifted by one: picking index 2 selects allClinics.get(1).
        if(selectedIndex == 0)
        {
            selectedClinic = null;
        }
        else
        {
            selectedClinic = allClinics.get(selectedIndex - 1);
        }

        // Events are queried again with the chosen clinic, or null for all, and only APPOINTMENT
        // events are counted for the header; holidays still appear in the list but are not
        // counted.
        RealmResults<CalendarEvent> events = RealmController.getInstance().getEventsForDay(null, agendaDate, selectedClinic);

        RealmQuery<CalendarEvent> appointmentListQuery = events.where().equalTo("eventType", CalendarActivity.EventType.APPOINTMENT.name());
        RealmResults<CalendarEvent> appointmentList = appointmentListQuery.findAll();

        // Lower alpha marks the filter button as inactive when no clinic filter applies, matching
        // the default that onCreate sets.
        if(selectedClinic == null)
        {
            selectClinicText.setText(String.format(Locale.getDefault(), "Showing %d Appointments", appointmentList.size()));
            selectClinicButton.setAlpha(0.8f);
        }
        else
        {
            selectClinicText.setText(String.format(Locale.getDefault(),"%d Appointments at %s", appointmentList.size(), selectedClinic.getDisplayName()));
            selectClinicButton.setAlpha(1.0f);
        }

        // A new adapter replaces the old one because the result set itself changes with the
        // clinic; taps then go through openCalendarEventFromList.
        agendaRecyclerView.setAdapter(new AgendaAdapter(events, this::openCalendarEventFromList));
        // The dialog is closed by hand because a single-choice list does not close itself when an
        // item is picked.
        dialog.dismiss();
    }

    /**
     * Builds the clinic list for the filter dialog; the same RealmResults is passed through the
     * lambda so the names shown and the clinics that onClinicSelected indexes stay in the same
     * order.
     */
    private void showClinicFilterDialog(final TextView selectClinicText, final Button selectClinicButton, View view) {

        RealmController realmController = RealmController.getInstance();
        final RealmResults<Clinic> allClinics = realmController.getAllClinics();
        ArrayList<String> clinicNames = new ArrayList<>();
        // The first row stands for no filter, which is why selection indexes are offset by one.
        clinicNames.add("All Clinics");
        for (int i = 0; i < allClinics.size(); i++)
        {
            Clinic clinic = allClinics.get(i);
            String clinicName = String.format(Locale.getDefault(), "%s", clinic.getDisplayName());
            clinicNames.add(clinicName);
        }

        // selectedClinicIndex pre-checks the current choice, and each pick calls onClinicSelected
        // with the tapped position.
        AlertDialog clinicSelectDialog = new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                .setSingleChoiceItems(clinicNames.toArray(new String[clinicNames.size()]), selectedClinicIndex, (dialog, selectedIndex) -> onClinicSelected(allClinics, selectClinicText, selectClinicButton, dialog, selectedIndex))
                .create();

        clinicSelectDialog.show();
    }
    /* END CLINIC SELECT */

    /* START MARK HOLIDAY */
    private void toggleHolidayMark(Button markHolidayButton, Date agendaDateTemp, View view) {

        // Toggles the day between holiday and working: an existing holiday event is deleted, and
        // otherwise one is created unless the day already has appointments. After each change the
        // button label flips to offer the opposite action.
        RealmController realmController = RealmController.getInstance();
        RealmResults<CalendarEvent> events = realmController.getEventsForDay(null, agendaDate, null);
        // Only the first HOLIDAY event of the day is looked at, across all clinics because
        // getEventsForDay receives null here.
        CalendarEvent calendarEvent = events.where().equalTo("eventType", CalendarActivity.EventType.HOLIDAY.name()).findFirst();

        if(calendarEvent != null)
        {
            realmController.deleteCalendarEvent(null, calendarEvent);
            // The adapter may be absent, so it is checked before it is asked to redraw the changed
            // results.
            if(agendaRecyclerView.getAdapter() != null)
                agendaRecyclerView.getAdapter().notifyDataSetChanged();

            markHolidayButton.setText(R.string.text_mark_holiday);
        }
        else
        {
            // A day with any appointment can't become a holiday; the user must delete those
            // appointments first, and nothing is changed.
            RealmQuery<CalendarEvent> appointmentListQuery = events.where().equalTo("eventType", CalendarActivity.EventType.APPOINTMENT.name());
            long countOfAppointmentList = appointmentListQuery.count();
            if(countOfAppointmentList > 0)
            {
                Context currentActivityContext = CalendarAgendaActivity.this;
                new AlertDialog.Builder(currentActivityContext, R.style.CustomDialogStyle)
                        .setTitle(R.string.text_are_you_sure)
                        .setMessage(String.format(Locale.getDefault(), "%s already has scheduled appointment, Delete all appointments before you can set it as holiday.", AppUtils.formatDate(agendaDateTemp, "EEE, dd MMM yyyy")))
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();

                return;
            }

            // The holiday is saved for agendaDate with every other argument null, zero or empty.
            realmController.saveEvent(null, CalendarActivity.EventType.HOLIDAY, null, null, null, agendaDate, 0, 0, "", null, null);
            if(agendaRecyclerView.getAdapter() != null)
                agendaRecyclerView.getAdapter().notifyDataSetChanged();

            markHolidayButton.setText(R.string.text_mark_working);
        }
    }
    /* END MARK HOLIDAY */

    public final void syncCalendarEvents(int agendaDateInt) {

        // Background checks against Firestore run only for an active subscription; otherwise the
        // day shows only what is stored locally.
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        if (!subscriptionManager.isActive())
            return;

        // AsyncTask.execute runs the check on a pooled background thread so its awaits don't stall
        // the UI.
        AsyncTask.execute(() -> fetchMissingCalendarEvents(agendaDateInt));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every screen started from here uses request code 100, so any return from the event
        // editor redraws the list; resultCode is not checked, so a cancelled edit redraws too.
        if(requestCode == 100)
        {
            if(agendaRecyclerView.getAdapter() != null)
                agendaRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_agenda);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar x = getSupportActionBar();
        x.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (!intent.hasExtra("agendaDate")) finish();

        // agendaDate is in yyyyMMdd format
        agendaDate = getIntent().getIntExtra("agendaDate", 0);

        //Create Date from agenda date
        Date agendaDateTemp = AppUtils.intToDate(agendaDate);

        String agendaDayStr = AppUtils.formatDate(agendaDateTemp, "EEE, dd MMM yyyy");
        setTitle(agendaDayStr);

        agendaRecyclerView = findViewById(R.id.recyclerViewCalendarAgenda);

        // Populate all the events for this agenda
        RealmController realmController = RealmController.getInstance();

        //Initial load ignores any filters, shows everything
        RealmResults<CalendarEvent> events = realmController.getEventsForDay(null, agendaDate, selectedClinic);
        // selectedClinic is still null here, so the first list covers all clinics, and rows tapped
        // in it go through openCalendarEvent.
        agendaRecyclerView.setAdapter(new AgendaAdapter(events, this::openCalendarEvent));

        /* START FAB & CALENDAR FILTER BUTTON */
        ExtendedFloatingActionButton appointmentFab = findViewById(R.id.fabAddAppointment);
        appointmentFab.setOnClickListener(this::onAddAppointmentClick);

        // Both dates are formatted as yyyyMMdd and parsed to int; these compare in calendar order
        // because the digits are fixed-width with the year first, and for a past day the add
        // button is removed.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        //if selected date < today, then hide the FAB
        if (Integer.parseInt(simpleDateFormat.format(agendaDateTemp)) < Integer.parseInt(simpleDateFormat.format(new Date())))
            appointmentFab.setVisibility(View.GONE);

        /* START CLINIC SELECT FEATURE */
        Button selectClinicButton = findViewById(R.id.buttonCalendarAgendaFilter);
        TextView selectClinicText = findViewById(R.id.textCalendarAgendaFilter);

        // Counting only APPOINTMENT events from the same results gives the header text; holidays
        // are left out of the count.
        RealmQuery<CalendarEvent> appointmentListQuery = events.where().equalTo("eventType", CalendarActivity.EventType.APPOINTMENT.name());
        RealmResults<CalendarEvent> appointmentList = appointmentListQuery.findAll();

        //By default, no clinic is assigned as filter, show total number of appointments
        selectClinicText.setText(String.format(Locale.getDefault(),"Showing %d Appointments", appointmentList.size()));
        // An alpha of 0.8 marks the filter as not applied; onClinicSelected raises it to 1.0 once
        // a clinic is picked.
        selectClinicButton.setAlpha(0.8f);
        selectClinicButton.setOnClickListener(view -> {

            showClinicFilterDialog(selectClinicText, selectClinicButton, view);
        });
        /* END CLINIC SELECT FEATURE */

        /* START HOLIDAY BUTTON*/
        Button markHolidayButton = findViewById(R.id.buttonCalendarAgendaHoliday);

        // If the day already holds a holiday, the button starts as "mark working"; otherwise it
        // keeps its layout label.
        RealmQuery<CalendarEvent> holidayQuery = events.where().equalTo("eventType", CalendarActivity.EventType.HOLIDAY.name());
        CalendarEvent calendarEvent = holidayQuery.findFirst();
        if(calendarEvent != null)
            markHolidayButton.setText(R.string.text_mark_working);

        // agendaDateTemp is captured so the refusal message can name the day; the sync check
        // started after this runs in the background once the screen is built.
        markHolidayButton.setOnClickListener(view -> toggleHolidayMark(markHolidayButton, agendaDateTemp, view));
        /* END HOLIDAY BUTTON*/

        syncCalendarEvents(agendaDate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();
        // The toolbar's home arrow closes the screen, and the item is still passed to the
        // superclass.
        if (id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds one row per event of the day, or a single placeholder row when there are none. Each
     * appointment row's buttons lead to editing, deleting, opening the patient's visit or starting
     * a WhatsApp chat, and deletion may cancel SMS reminders and is refused for online bookings.
     */
    public class AgendaAdapter extends RecyclerView.Adapter<AgendaAdapter.AgendaViewHolder> {

        /**
         * Results for the day, possibly null or empty; getItemCount and onBindViewHolder both
         * treat those two cases as the placeholder case.
         */
        public RealmResults<CalendarEvent> events = null;
        /**
         * Called for taps on appointment rows; the activity passes openCalendarEvent or
         * openCalendarEventFromList.
         */
        public final AgendaItemClickListener clickListener;

        /**
         * Holds the row views, looked up once per inflated item_calendar_agenda layout, so binding
         * doesn't search the view tree again.
         */
        public class AgendaViewHolder extends RecyclerView.ViewHolder {

            public final TextView timeText;
            public final TextView durationText;
            public final TextView typeText;
            public final ImageButton deleteButton;
            public final TextView detailText;
            public final TextView locationText;
            public final ImageButton openPatientVisitButton;
            public final ImageView syncImageView;
            public final ImageButton whatsappButton;

            public AgendaViewHolder(View view) {

                super(view);
                timeText = view.findViewById(R.id.textViewAgendaTime);
                durationText = view.findViewById(R.id.textViewAgendaDuration);
                typeText = view.findViewById(R.id.textViewAgendaType);
                deleteButton = view.findViewById(R.id.buttonAgendaDeleteEvent);
                detailText = view.findViewById(R.id.textViewAgendaDetail);
                locationText = view.findViewById(R.id.textViewAgendaLocation);
                openPatientVisitButton = view.findViewById(R.id.buttonOpenPatientVisit);
                syncImageView = view.findViewById(R.id.imageViewFirebaseSync);
                whatsappButton = view.findViewById(R.id.buttonOpenPatientWhatsapp);
            }
        }

        public AgendaAdapter(RealmResults<CalendarEvent> events, AgendaItemClickListener clickListener) {

            this.events = events;
            this.clickListener = clickListener;
        }

        /* START CANCELLATION SMS */
        private void onSmsCancellationResponse(JsonObject response, ProgressDialogFragment progressDialog, CalendarEvent event) {

            // A null response is treated as a connection failure; the progress dialog is dismissed
            // either way, and only a real reply may delete the event.
            if (response != null)
            {
                progressDialog.dismiss();

                boolean smsReminderRemoved = false;
                if (response.has("SMS_REMINDER_REMOVED"))
                    smsReminderRemoved = response.get("SMS_REMINDER_REMOVED").getAsBoolean();

                // Removing the reminders counts as done on its own; otherwise a sent cancellation
                // SMS does. For example, SMS_REMINDER_REMOVED false with SMS_CANCELLATION_SENT
                // true deletes the event, while neither key present keeps it.
                boolean cancellationDone = smsReminderRemoved;
                if (!smsReminderRemoved && response.has("SMS_CANCELLATION_SENT"))
                    cancellationDone = response.get("SMS_CANCELLATION_SENT").getAsBoolean();

                if (cancellationDone)
                    RealmController.getInstance().deleteCalendarEvent(null, event);
            }
            else
            {
                progressDialog.dismiss();
                new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_connection_error)
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
            }

            // The list is redrawn in both cases so that a deleted event disappears.
            notifyDataSetChanged();
        }

        // runs on a background thread, the result is handled on the UI thread
        private void requestSmsCancellation(String apiKey, String userId, String authToken, String mobile, String clinicName,
                                            int eventDate, int minutesFromMidnight, String reminderIds, boolean sendCancellationSms,
                                            ProgressDialogFragment progressDialog, CalendarEvent event) {

            // deleteSMSReminders receives reminderIds as one string, empty when the event has
            // none, plus the flag saying whether to text the patient.
            JsonObject response = LanbeMexApiManager.getInstance().deleteSMSReminders(apiKey, userId, authToken, mobile, clinicName, eventDate, minutesFromMidnight, reminderIds, sendCancellationSms);
            // Dialogs, the progress fragment and the adapter may only be touched on the UI thread,
            // hence the hand-off.
            CalendarAgendaActivity.this.runOnUiThread(() -> onSmsCancellationResponse(response, progressDialog, event));
        }
        /* END CANCELLATION SMS */

        //ADD APPOINTMENT
        private void onAddAppointment(View view) {

            // Same holiday guard as the activity's add button, reached from the placeholder row;
            // it also ignores the clinic filter.
            RealmResults<CalendarEvent> events = RealmController.getInstance().getEventsForDay(null, agendaDate, null);
            RealmQuery<CalendarEvent> holidayQuery = events.where().equalTo("eventType", CalendarActivity.EventType.HOLIDAY.name());
            long countOfHolidayList = holidayQuery.count();
            if (countOfHolidayList > 0){

                new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_cannot_create_appointment)
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();

                return;
            }

            Intent intent = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
            intent.putExtra("eventDate", agendaDate);
            startActivityForResult(intent, 100);
        }

        /* START DELETE APPOINTMENT */
        private void onItemClick(CalendarEvent event, View view) {

            // Forwards the tap to the listener the activity gave this adapter; the view is not
            // used.
            clickListener.onItemClick(event);
        }

        /**
         * Lambdas can only capture effectively final locals, so the checkbox state lives in a
         * one-element array that onDeleteConfirmed also reads.
         */
        public void onSendSmsCheckChanged(boolean[] option, DialogInterface dialog, int which, boolean isChecked) {

            option[0] = isChecked;
        }

        /**
         * Reads the checkbox when the delete button is pressed; option[0] starts true, so leaving
         * it untouched sends the cancellation SMS.
         */
        private void onDeleteConfirmed(boolean[] option, CalendarEvent event, DialogInterface dialog, int which) {

            deleteAppointment(event, option[0]);
        }

        /**
         * Runs after the first confirmation. When a patient schedule or SMS reminders were
         * scheduled, it asks whether to send a cancellation SMS before deleting; otherwise the
         * event is deleted from Realm at once.
         */
        private void showDeleteDialog(CalendarEvent event, DialogInterface dialog, int which) {

            boolean isPatientScheduledSyucessfully = false;
            if (event.getStartTime() != null)
                isPatientScheduledSyucessfully = event.getStartTime().isSent();

            boolean isSmsRemindersScheduledSuccessfully = false;
            if (event.getReminderTime() != null)
                isSmsRemindersScheduledSuccessfully = event.getReminderTime().isSent();

            if (isPatientScheduledSyucessfully || isSmsRemindersScheduledSuccessfully)
            {
                String options [] = new String[1];
                // Pre-checked, so cancellation is the default choice.
                final boolean[] option = {true};
                options[0] = "Send Cancellation SMS";

                new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                        .setTitle(R.string.text_send_cancellation_sms)
                        .setMultiChoiceItems(options, option, (dialog1, which1, isChecked) -> onSendSmsCheckChanged(option, dialog1, which1, isChecked))
                        .setPositiveButton(R.string.text_delete_appointment, (dialog1, which1) -> onDeleteConfirmed(option, event, dialog1, which1))
                        .create()
                        .show();

                return;
            }

            // Nothing was scheduled for this event, so no cancellation is needed and the local
            // delete is enough.
            RealmController.getInstance().deleteCalendarEvent(null, event);
            notifyDataSetChanged();
        }

        /**
         * First step of deleting. Online bookings are refused with a notice that can't be
         * dismissed by tapping outside it, and anything else needs a confirmation naming the
         * patient and the formatted date before showDeleteDialog runs.
         */
        private void confirmDeleteAppointment(CalendarEvent event, String patientName, int eventDate, View view) {
            if(event.getLocation() != null)
            {
                new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                        .setTitle(R.string.oops)
                        .setMessage(R.string.text_cannot_delete_online_appointment)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_ok, null)
                        .create()
                        .show();

                return;
            }

            new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                    .setTitle(R.string.text_delete_appointment)
                    .setMessage(String.format(Locale.getDefault(), "Are you sure you want to delete %s's Appointment on %s", patientName, AppUtils.formatIntDate(eventDate)))
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.text_delete_appointment, (dialog, which) -> showDeleteDialog(event, dialog, which))
                    .create()
                    .show();
        }

        /**
         * Deletes an appointment, cancelling reminders first when needed. Online bookings are
         * refused again here, because this method is public and can be reached without the earlier
         * check.
         */
        public final void deleteAppointment(CalendarEvent event, boolean sendCancellationSms) {

            if(event.getLocation() != null)
            {
                new AlertDialog.Builder(CalendarAgendaActivity.this, R.style.CustomDialogStyle)
                        .setTitle(R.string.oops)
                        .setMessage(R.string.text_cannot_delete_online_appointment)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_ok, null)
                        .create()
                        .show();

                return;
            }

            // Takes the remote path when reminders are scheduled or the user wants a cancellation
            // SMS. For example, scheduled reminders with the box unchecked still call the server
            // with sendCancellationSms false.
            if ((event.getReminderTime() != null && event.getReminderTime().isSent()) || sendCancellationSms)
            {
                ClinicSettings clinicSettings = RealmController.getInstance().getConfig();

                // Send the cancellation SMS through the companion extension app when it is installed and enabled
                if (AppUtils.isPackageInstalled(CalendarAgendaActivity.this.getApplicationContext(), "in.lanbemex.android.extension")
                        && sendCancellationSms && clinicSettings.isAutoPrintEnabled())
                {
                    // Rebuilds the appointment's start from its date plus minutesFromMidnight for
                    // the message text; add() carries into the hours, so 570 minutes gives 09:30
                    // when the date is at midnight.
                    Date eventDate = AppUtils.intToDate(event.getEventDate());
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(eventDate);
                    startTime.add(Calendar.MINUTE, event.getMinutesFromMidnight());

                    String smsText = "Hello, Your appointment on " + AppUtils.formatDateTime(startTime.getTime()) + " is cancelled. - "
                            + event.getClinic().getDisplayName();

                    // realmObjectId 0, the patient's mobile and the message text are the values
                    // handed to the extension app's provider.
                    ContentValues values = new ContentValues();
                    values.put("realmObjectId", 0);
                    values.put("toMobile", event.getAppointment() != null ? event.getAppointment().getMobileNumber() : null);
                    values.put("smsText", smsText);

                    Uri insertedUri = CalendarAgendaActivity.this.getContentResolver()
                            .insert(Uri.parse("content://in.lanbemex.extension.provider/send_sms_reminders"), values);
                    // Only a non-null inserted URI counts as accepted; the event is then deleted
                    // and the whole activity closes instead of redrawing the list.
                    if (insertedUri != null)
                    {
                        String insertedCode = insertedUri.getPathSegments().get(1);
                        RealmController.getInstance().deleteCalendarEvent(null, event);
                        CalendarAgendaActivity.this.finish();
                    }
                }
                else
                {
                    // Server path: credentials come from AppUtils and Realm, and every value is
                    // read into locals on the UI thread, so the background task receives plain
                    // values plus the event.
                    String apiKey = AppUtils.keySource;
                    String userId = RealmController.getInstance().getDoctorServerId(null);
                    String authToken = RealmController.getInstance().getAuthToken(null);
                    // An appointment with neither a patient nor a booking has no number to send.
                    String mobile = event.getAppointment() != null ? event.getAppointment().getMobileNumber() : event.getLocation() != null ? event.getLocation().getAgeTextValue() : null;
                    int eventDate = event.getEventDate();
                    int minutesFromMidnight = event.getMinutesFromMidnight();

                    // reminderIds stays an empty string when the event has no reminders or no ids.
                    StringBuilder reminderIdsBuilder = new StringBuilder();
                    if (event.getReminderTime() != null && event.getReminderTime().getMessage() != null)
                        reminderIdsBuilder.append(event.getReminderTime().getMessage());
                    String reminderIds = reminderIdsBuilder.toString();

                    // The progress dialog stays up until onSmsCancellationResponse handles the
                    // reply.
                    ProgressDialogFragment progressDialog = ProgressDialogFragment.createWithMessage(CalendarAgendaActivity.this.getString(R.string.text_cancelling_appointment));
                    progressDialog.show(CalendarAgendaActivity.this.getSupportFragmentManager());

                    String clinicName = event.getClinic().getDisplayName();
                    AsyncTask.execute(() -> requestSmsCancellation(apiKey, userId, authToken, mobile, clinicName, eventDate, minutesFromMidnight, reminderIds, sendCancellationSms, progressDialog, event));
                }

                return;
            }

            RealmController.getInstance().deleteCalendarEvent(null, event);
            notifyDataSetChanged();
        }
        /* END DELETE APPOINTMENT */

        /* OPEN PATIENT VISIT START */
        private void openPatientVisit(CalendarEvent event, View view) {

            // A patient with a record opens the visit screen by id. An appointment with no patient
            // opens the event editor in attach mode instead, with request code 100 so the list
            // redraws afterwards.
            if(event.getAppointment() != null) {

                Intent toPatientVisit = new Intent(view.getContext(), PatientVisitActivity.class);

                Bundle bundle = new Bundle();
                bundle.putLong("PatientId", event.getAppointment().getUpdatedAtValue());
                toPatientVisit.putExtras(bundle);
                startActivity(toPatientVisit);
            }
            else
            {
                Intent toAttachPatient = new Intent(CalendarAgendaActivity.this, CalendarEventActivity.class);
                toAttachPatient.putExtra("eventId", event.getId());
                toAttachPatient.putExtra("attachPatientToEvent", true);
                startActivityForResult(toAttachPatient, 100);
            }
        }
        /* OPEN PATIENT VISIT END */

        /* WHATSAPP START */
        private void onOpenWhatsapp(CalendarEvent event, View view) {

            String contact = "";
            String name = "";
            String url = "";

            // For a registered patient, the number is prefixed with the dialing code for the
            // profile's country code and separators are stripped; online-booking numbers are used
            // as stored.
            if(event.getAppointment() != null) {

                String mobile = event.getAppointment().getMobileNumber();

                String baseISOCode = ReminderTemplates.getDialingCode(RealmController.getInstance().getDoctor().getCountry());
                mobile = baseISOCode + mobile;
                mobile = PhoneNumberUtils.stripSeparators(mobile);

                contact = mobile;
                name = event.getAppointment().getPatientName();
            }
            else {

                contact = event.getLocation().getAgeTextValue();
                name = event.getLocation().getPatientName();
            }

            // The chat link carries the number and a greeting naming the person, and is opened as
            // a plain view intent so any app that handles the link may take it.
            url = String.format(Locale.getDefault(), "https://wa.me/%s?text=Hello %s,\n", contact, name);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        /* WHATSAPP END */

        //MAIN BINDING VIEW
        @Override
        public void onBindViewHolder(AgendaViewHolder holder, int position) {

            // Rows are recycled, so the delete button is hidden and its listener cleared first;
            // only appointment rows turn it back on.
            holder.deleteButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(null);

            {

                // Today as a yyyyMMdd int, for the comparisons with agendaDate below.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                String todayStr = simpleDateFormat.format(new Date());
                int todayInt = Integer.parseInt(todayStr);

                //If there are events, populate them
                //"events" might be null, so always check if "events" is null or "events" is empty
                if (events != null && !events.isEmpty())
                {
                    // position indexes events directly because getItemCount returns events.size()
                    // in this branch.
                    CalendarEvent event = events.get(position);
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(AppUtils.intToDate(event.getEventDate()));
                    // set(MINUTE, ...) on a lenient Calendar carries the overflow into the hour,
                    // so minutesFromMidnight 570 on a midnight date shows as 09:30 AM.
                    startTime.set(Calendar.MINUTE, event.getMinutesFromMidnight());
                    String time = new SimpleDateFormat("hh:mm aaa").format(startTime.getTime());

                    holder.timeText.setText(time);

                    // A duration of 0 is shown as all day instead of "0 Min".
                    if(event.getDurationInMinutes() == 0)
                        holder.durationText.setText(R.string.text_all_day);
                    else
                        holder.durationText.setText(String.format(Locale.getDefault(), "%d Min", event.getDurationInMinutes()));

                    holder.syncImageView.setVisibility(View.VISIBLE);
                    // The sync icon gets the primary colour only when a sync tracker exists and is
                    // not dirty; a missing tracker or pending changes grey it with the divider
                    // colour.
                    if(event.getSyncMetadata() != null && event.getSyncMetadata().isSynced() == false)
                    {
                        ImageViewCompat.setImageTintList(holder.syncImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.syncImageView.getContext(), R.color.colorPrimaryDark)));
                    }
                    else
                    {
                        ImageViewCompat.setImageTintList(holder.syncImageView, ColorStateList.valueOf(ContextCompat.getColor(holder.syncImageView.getContext(), R.color.colorDivider)));
                    }

                    holder.typeText.setText(event.getEventType().getDisplayName());
                    holder.detailText.setVisibility(View.VISIBLE);
                    holder.locationText.setVisibility(View.VISIBLE);

                    if (event.getEventType() == CalendarActivity.EventType.APPOINTMENT)
                    {
                        // Appointment - Populate Patient Name and Service
                        String mobile = "";
                        String patientName = "";
                        if (event.getAppointment() != null)
                        {
                            patientName = event.getAppointment().getPatientName();
                            mobile = event.getAppointment().getMobileNumber();
                            // A stored mobile of "0" stands for no number and is blanked.
                            if(mobile.equals("0"))
                                mobile = "";
                            else
                                mobile = event.getAppointment().getMobileNumber();
                        }
                        else if(event.getLocation() != null)
                        {
                            patientName = event.getLocation().getPatientName();
                            mobile = event.getLocation().getAgeTextValue();
                            if(mobile.equals("0"))
                                mobile = "";
                            else
                                mobile = event.getLocation().getAgeTextValue();
                        }

                        int appointmentDate = event.getEventDate();

                        String service = "";
                        if(event.getService() != null) {
                            //Always remove any "Charges" word from it
                            service = event.getService().getServiceName().replace("Charges", "");
                        }

                        // Three lines: name, mobile and service, any of which may be empty.
                        holder.detailText.setText(String.format(Locale.getDefault(),"%s\n%s\n%s", patientName, mobile, service));
                        holder.locationText.setText(event.getClinic() != null ? event.getClinic().getDisplayName() : "");
                        holder.itemView.setOnClickListener(view -> onItemClick(event, view));

                        // Past days can't delete appointments; today and later days can.
                        if(agendaDate < todayInt)
                            holder.deleteButton.setVisibility(View.GONE);
                        else
                            holder.deleteButton.setVisibility(View.VISIBLE);

                        // Copied to a final local so the lambda can capture it.
                        String finalPatientName = patientName;
                        holder.deleteButton.setOnClickListener(view -> confirmDeleteAppointment(event, finalPatientName, appointmentDate, view));
                        holder.openPatientVisitButton.setVisibility(View.VISIBLE);
                        holder.openPatientVisitButton.setOnClickListener(view -> openPatientVisit(event, view));

                        holder.whatsappButton.setVisibility(View.VISIBLE);
                        holder.whatsappButton.setOnClickListener(view -> onOpenWhatsapp(event, view));
                    }
                    else if (event.getEventType() == CalendarActivity.EventType.HOLIDAY)
                    {
                        // Holiday rows keep only time, duration and type; their extra views are
                        // hidden and tapping the row does nothing.
                        holder.detailText.setVisibility(View.GONE);
                        holder.openPatientVisitButton.setVisibility(View.GONE);
                        holder.locationText.setVisibility(View.GONE); //Clinic Name
                        holder.whatsappButton.setVisibility(View.GONE);

                        holder.itemView.setOnClickListener(null);
                    }

                    // Event rows stop here; the code below runs only for the single placeholder
                    // row of an empty day.
                    return;
                }

                // Otherwise show 'Add new appointment' button
                if(agendaDate < todayInt) {

                    // On a past empty day the placeholder offers no add action, so its extra views
                    // are hidden.
                    holder.detailText.setVisibility(View.GONE);
                    holder.openPatientVisitButton.setVisibility(View.GONE);
                    holder.locationText.setVisibility(View.GONE);
                    holder.syncImageView.setVisibility(View.GONE);
                    holder.whatsappButton.setVisibility(View.GONE);
                    return;
                }

                // For today or later, the placeholder becomes a "tap to add" row whose click goes
                // through onAddAppointment and its holiday guard.
                holder.timeText.setText("-----------");
                holder.durationText.setText("---");
                holder.typeText.setText(R.string.text_tap_to_add_appointment);
                holder.detailText.setVisibility(View.GONE);
                holder.openPatientVisitButton.setVisibility(View.GONE);
                holder.locationText.setVisibility(View.GONE);
                holder.syncImageView.setVisibility(View.GONE);
                holder.whatsappButton.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(this::onAddAppointment);
            }
        }

        @NonNull
        @Override
        public AgendaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflated with attachToRoot false because the RecyclerView attaches rows itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_calendar_agenda, parent, false);

            return new AgendaViewHolder(view);
        }

        /**
         * A null or empty result still reports one row so the placeholder can be drawn.
         */
        @Override
        public int getItemCount() {

            //"events" might be null, so always check if "events" is null or "events" is empty
            if (events == null || events.isEmpty())
                return 1;

            return events.size();
        }
    }

    /**
     * Lets the adapter hand a tapped appointment back to the activity without knowing which open
     * method is used.
     */
    public interface AgendaItemClickListener {
        void onItemClick(CalendarEvent event);
    }
}
