/*
 * Adds or edits an appointment: patient, clinic, day, time, duration and a note. An "eventId"
 * extra edits that event; otherwise a new appointment is made for the "patientId" patient (when
 * given) on the "eventDate" day (yyyyMMdd, today when absent). With "attachPatientToEvent" the
 * event has no patient yet and the patient picker opens at once. The time is chosen on
 * CalendarEventTimeActivity, which shows the clinic's day. Saving or deleting returns RESULT_OK.
 */
package in.lanbemex.android;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.base.BaseActivity;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;
import io.realm.RealmResults;

public class CalendarEventActivity extends BaseActivity {

    /**
     * Request code for CalendarEventTimeActivity, matched in onActivityResult.
     */
    public static final int REQUEST_EVENT_TIME = 1;

    /** The event being edited; null for a new appointment. */
    public CalendarEvent event;
    /**
     * Patient the appointment is for. It is null until chosen, and saving refuses while it is
     * null.
     */
    public Patient patient;
    /**
     * Spinner positions map one to one onto the indexes of this result, which selectedClinic
     * relies on.
     */
    public RealmResults<Clinic> clinics;
    /**
     * Day of the appointment as yyyyMMdd digits, in the form AppUtils.dateToInt produces.
     */
    public int eventDate;
    /** Minutes from midnight; -1 until a time is chosen. */
    public int eventMinutes = -1;

    public TextView patientText;
    public Spinner clinicSpinner;
    public TextView dateText;
    public TextView timeText;
    public EditText durationEdit;
    public EditText noteEdit;
    public Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_event);

        showToolbar();

        patientText = findViewById(R.id.textViewEventPatient);
        clinicSpinner = findViewById(R.id.spinnerEventClinic);
        dateText = findViewById(R.id.textViewEventDate);
        timeText = findViewById(R.id.textViewEventTime);
        durationEdit = findViewById(R.id.editTextEventDuration);
        noteEdit = findViewById(R.id.editTextEventNote);
        deleteButton = findViewById(R.id.buttonEventDelete);
        Button saveButton = findViewById(R.id.buttonEventSave);

        // Clinic names are read in the order of clinics, so entry i of the spinner adapter is
        // clinics.get(i).
        clinics = RealmController.getInstance().getAllClinics();
        List<String> clinicNames = new ArrayList<>();
        for (Clinic clinic : clinics) {
            clinicNames.add(clinic.getDisplayName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, clinicNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clinicSpinner.setAdapter(adapter);

        Intent intent = getIntent();
        // Starts from the controller's current clinic. When an event is edited, its own clinic
        // replaces it.
        Clinic clinic = RealmController.getInstance().getClinic();
        if (intent.hasExtra("eventId")) {
            event = RealmController.getInstance().getEventById(intent.getLongExtra("eventId", 0));
            if (event == null) {
                Toast.makeText(this, R.string.msg_error_loading_appointment, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Editing copies the event's values into the fields. Nothing is written back until
            // save.
            patient = event.getAppointment();
            clinic = event.getClinic();
            eventDate = event.getEventDate();
            eventMinutes = event.getMinutesFromMidnight();
            durationEdit.setText(String.valueOf(event.getDurationInMinutes()));
            noteEdit.setText(event.getNote());
        } else {
            if (intent.hasExtra("patientId")) {
                patient = RealmController.getInstance().getPatientById(intent.getLongExtra("patientId", 0));
            }
            eventDate = intent.getIntExtra("eventDate", 0);
            // A missing or zero eventDate extra falls back to today.
            if (eventDate <= 0) {
                eventDate = AppUtils.dateToInt(new Date());
            }
            // A new appointment starts at 15 minutes and with no time chosen.
            durationEdit.setText("15");
        }
        // When the clinic is not among the listed clinics, indexOf gives -1 and the spinner keeps
        // its first entry.
        if (clinic != null && clinics.indexOf(clinic) >= 0) {
            clinicSpinner.setSelection(clinics.indexOf(clinic));
        }
        deleteButton.setVisibility(event == null ? View.GONE : View.VISIBLE);
        setTitle(event == null ? R.string.title_new_appointment : R.string.title_edit_appointment);

        showPatient();
        showDateTime();
        patientText.setOnClickListener(this::pickPatient);
        dateText.setOnClickListener(this::pickDate);
        timeText.setOnClickListener(this::pickTime);
        saveButton.setOnClickListener(this::onSaveClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // The picker opens only when no patient was found, so a patientId given along with the
        // flag is kept.
        if (intent.getBooleanExtra("attachPatientToEvent", false) && patient == null) {
            pickPatient(patientText);
        }
    }

    public final void showPatient() {
        patientText.setText(patient == null ? getString(R.string.hint_select_patient) : patient.getPatientName());
    }

    /**
     * The time is shown as hours and minutes taken from eventMinutes. For example, 570 gives 570 /
     * 60 = 9 and 570 % 60 = 30, shown as 09:30. A negative value shows the select-time hint
     * instead.
     */
    public final void showDateTime() {
        dateText.setText(AppUtils.formatIntDate(eventDate));
        timeText.setText(eventMinutes < 0 ? getString(R.string.hint_select_time)
                : String.format(Locale.getDefault(), "%02d:%02d", eventMinutes / 60, eventMinutes % 60));
    }

    private void pickPatient(View view) {
        PatientPickerFragment picker = new PatientPickerFragment(getString(R.string.hint_select_patient), null, true);
        picker.show(getSupportFragmentManager(), PatientPickerFragment.class.getSimpleName());
        // The listener is set after show, but the dialog appears only once the fragment
        // transaction runs, before any pick can be made. A null selection keeps the current
        // patient.
        picker.setOnPatientSelectListener2(selected -> {
            if (selected != null) {
                patient = selected;
                showPatient();
            }
        });
    }

    private void pickDate(View view) {
        // The dialog opens on the current eventDate. Calendar months count from 0, and the
        // dialog's month goes straight back into Calendar.set, so no conversion is needed.
        Calendar c = Calendar.getInstance();
        c.setTime(AppUtils.intToDate(eventDate));
        new DatePickerDialog(this, (picker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            eventDate = AppUtils.dateToInt(picked.getTime());
            showDateTime();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public final Clinic selectedClinic() {
        // The spinner reports -1 when nothing is selected, for example when there are no clinics,
        // and that maps to null.
        int position = clinicSpinner.getSelectedItemPosition();
        return position >= 0 && position < clinics.size() ? clinics.get(position) : null;
    }

    private void pickTime(View view) {
        // The time screen shows the day of a clinic, so no time can be picked before a clinic is
        // set.
        Clinic clinic = selectedClinic();
        if (clinic == null) {
            Toast.makeText(this, R.string.msg_select_clinic, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CalendarEventTimeActivity.class);
        // The clinic is sent as its getUploadedAt value under "selectedClinic". A time already
        // chosen is sent too, so the picker can start there.
        intent.putExtra("selectedClinic", clinic.getUploadedAt());
        intent.putExtra("selectedDate", eventDate);
        if (eventMinutes >= 0) {
            intent.putExtra("selectedTime", eventMinutes);
        }
        startActivityForResult(intent, REQUEST_EVENT_TIME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EVENT_TIME && resultCode == RESULT_OK && data != null) {
            // If the result lacks selectedTime, the previous minutes are kept. A cancelled pick
            // leaves everything as it was.
            eventMinutes = data.getIntExtra("selectedTime", eventMinutes);
            showDateTime();
        }
    }

    private void onSaveClicked(View view) {
        // Checks run in the order patient, clinic, time, duration, and the first failure stops the
        // save with its message.
        Clinic clinic = selectedClinic();
        if (patient == null) {
            Toast.makeText(this, R.string.hint_select_patient, Toast.LENGTH_SHORT).show();
            return;
        }
        if (clinic == null) {
            Toast.makeText(this, R.string.msg_select_clinic, Toast.LENGTH_SHORT).show();
            return;
        }
        if (eventMinutes < 0) {
            Toast.makeText(this, R.string.hint_select_time, Toast.LENGTH_SHORT).show();
            return;
        }
        int duration;
        try {
            // Text that is not a whole number counts as 0, so "", "abc", "0" and "-5" all fail the
            // positive-duration check and mark the field.
            duration = Integer.parseInt(durationEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            duration = 0;
        }
        if (duration <= 0) {
            durationEdit.setError(getString(R.string.error_field_required));
            durationEdit.requestFocus();
            return;
        }
        // An empty note is stored as null rather than as an empty string.
        String note = noteEdit.getText().toString().trim();
        // With no event, a new APPOINTMENT is saved. Otherwise the existing event is updated with
        // the new values.
        if (event == null) {
            RealmController.getInstance().saveEvent(null, CalendarActivity.EventType.APPOINTMENT, patient, null,
                    clinic, eventDate, eventMinutes, duration, TextUtils.isEmpty(note) ? null : note, null, null);
        } else {
            RealmController.getInstance().updateEvent(event, patient, clinic, eventDate, eventMinutes, duration,
                    TextUtils.isEmpty(note) ? null : note);
        }
        Toast.makeText(this, R.string.msg_appointment_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    private void onDeleteClicked(View view) {
        // Deleting needs confirmation. The No button has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_appointment)
                .setPositiveButton(R.string.action_yes, this::deleteEvent)
                .setNegativeButton(R.string.action_no, null)
                .show();
    }

    private void deleteEvent(DialogInterface dialog, int which) {
        // The delete button is shown only when an event is being edited, so event is set whenever
        // this runs.
        RealmController.getInstance().deleteCalendarEvent(null, event);
        setResult(RESULT_OK);
        finish();
    }
}
