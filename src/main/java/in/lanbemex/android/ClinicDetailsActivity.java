/*
 * Adds or edits a clinic: name, phone, address, whether it is an in-person or teleconsultation
 * clinic, and its weekly timings, one row per day edited through ClinicTimeAdapter. The
 * "ClinicId" extra names the clinic (0 or absent for a new one). With "ReadOnlyMode" the clinic is
 * shown and the button turns editing on. Saving stores the clinic with its printable timings and
 * returns RESULT_OK (request 101 on the clinic list).
 */
package in.lanbemex.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.adapter.ClinicTimeAdapter;
import app.base.BaseActivity;
import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.DaySchedule;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;

public class ClinicDetailsActivity extends BaseActivity {

    /** The clinic being edited; null for a new clinic. */
    public Clinic clinic;
    /**
     * True while the form takes input; onSaveClicked reads it to choose between switching editing
     * on and saving, and only setEditing changes it.
     */
    public boolean editing;
    /** Unmanaged copies of the clinic's week, Sunday first, edited in place by the adapter. */
    public final List<DaySchedule> timings = new ArrayList<>();

    public EditText nameEdit;
    public EditText phoneEdit;
    public EditText addressEdit;
    public EditText cityEdit;
    public EditText stateEdit;
    public EditText pincodeEdit;
    public EditText countryEdit;
    public CheckBox teleconsultationCheck;
    public RecyclerView timingList;
    public Button saveButton;

    /**
     * One line per open day, e.g. "Mon: 09:00 AM - 01:00 PM, 05:00 PM - 08:00 PM". Windows not set
     * (-1) are left out, and so are days not selected or without any window. An empty list gives "".
     */
    public static String getPrintableTimings(List<DaySchedule> daySchedules) {
        StringBuilder text = new StringBuilder();
        for (DaySchedule day : daySchedules) {
            // Unselected days are skipped even when they hold time windows.
            if (!day.isSelected()) {
                continue;
            }
            List<String> windows = new ArrayList<>();
            // A window counts only when both ends are set, so a day with a start of 540 and an end
            // of -1 has no morning entry.
            if (day.getMorningTimeFrom() >= 0 && day.getMorningTimeTo() >= 0) {
                windows.add(formatTime(day.getMorningTimeFrom()) + " - " + formatTime(day.getMorningTimeTo()));
            }
            if (day.getEveningTimeFrom() >= 0 && day.getEveningTimeTo() >= 0) {
                windows.add(formatTime(day.getEveningTimeFrom()) + " - " + formatTime(day.getEveningTimeTo()));
            }
            if (windows.isEmpty()) {
                continue;
            }
            // The newline goes before every line but the first, so the text never starts or ends
            // with one.
            if (text.length() > 0) {
                text.append("\n");
            }
            String name = day.getDay() == null ? "" : day.getDay();
            // Day names are cut to their first three characters, so "Wednesday" prints as "Wed". A
            // null name prints the line starting with ": ".
            text.append(name.length() > 3 ? name.substring(0, 3) : name).append(": ").append(TextUtils.join(", ", windows));
        }
        return text.toString();
    }

    /** Minutes from midnight as 12-hour text, the way the timings editor shows them. */
    private static String formatTime(int minutesOfDay) {
        // Hours map 0..23 onto 12, 1..11. For 780 minutes the hour is 13, (13 + 11) % 12 + 1 = 1,
        // the minutes are 0 and 13 is past noon, so the text is "01:00 PM". 0 gives "12:00 AM" and
        // 720 gives "12:00 PM". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "%02d:%02d %s", (minutesOfDay / 60 + 11) % 12 + 1, minutesOfDay % 60,
                minutesOfDay / 60 % 24 < 12 ? "AM" : "PM");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_details);

        showToolbar();

        nameEdit = findViewById(R.id.editTextClinicName);
        phoneEdit = findViewById(R.id.editTextClinicPhone);
        addressEdit = findViewById(R.id.editTextClinicAddress);
        cityEdit = findViewById(R.id.editTextClinicCity);
        stateEdit = findViewById(R.id.editTextClinicState);
        pincodeEdit = findViewById(R.id.editTextClinicPincode);
        countryEdit = findViewById(R.id.editTextClinicCountry);
        teleconsultationCheck = findViewById(R.id.checkBoxClinicTeleconsultation);
        timingList = findViewById(R.id.recyclerViewClinicTimings);
        saveButton = findViewById(R.id.buttonClinicSave);

        // A missing extra also reads as 0, so the screen opens for a new clinic.
        long clinicId = getIntent().getLongExtra("ClinicId", 0);
        if (clinicId != 0) {
            // An id that does not resolve closes the screen rather than opening an empty form.
            clinic = RealmController.getInstance().getClinicById(clinicId);
            if (clinic == null) {
                Toast.makeText(this, R.string.msg_error_loading_clinic, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            showClinic();
        }
        // This is also true for a stored clinic whose timings are null or empty, so that clinic
        // gets the closed week too.
        if (timings.isEmpty()) {
            // A new clinic starts with the week, every day closed.
            String[] days = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();
            for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                DaySchedule day = new DaySchedule();
                day.setDayIndex(i - 1);
                day.setDay(days[i]);
                timings.add(day);
            }
        }
        timingList.setLayoutManager(new LinearLayoutManager(this));
        showTimings();
        // Rebuilding the adapter makes the rows follow the new consultation type. The timings list
        // is shared, so values entered so far are kept. The listener is attached after showClinic
        // has set the box, so loading a clinic does not trigger a rebuild.
        teleconsultationCheck.setOnCheckedChangeListener((button, checked) -> showTimings());
        setTitle(clinic == null ? R.string.title_new_clinic : R.string.title_clinic_details);
        // A new clinic always opens editable, even when ReadOnlyMode is set. A stored clinic opens
        // read-only only when ReadOnlyMode is true.
        setEditing(clinic == null || !getIntent().getBooleanExtra("ReadOnlyMode", false));
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    public final void showClinic() {
        nameEdit.setText(clinic.getDisplayName());
        phoneEdit.setText(clinic.getPhoneNumber());
        addressEdit.setText(clinic.getAddress());
        cityEdit.setText(clinic.getCity());
        stateEdit.setText(clinic.getState());
        pincodeEdit.setText(clinic.getPincode());
        countryEdit.setText(clinic.getCountry());
        // The stored type is compared with the enum name, ignoring case, so any other value leaves
        // the box unchecked and the clinic in-person.
        teleconsultationCheck.setChecked(ReminderTemplates.ConsultationType.TELECONSULTATION.name()
                .equalsIgnoreCase(clinic.getClinicTypeOrDefault()));
        // Each stored day is copied field by field, so editing a row changes only its copy until
        // saveClinic receives the list.
        if (clinic.getClinicTimes() != null) {
            for (DaySchedule stored : clinic.getClinicTimes()) {
                DaySchedule day = new DaySchedule();
                day.setDayIndex(stored.getDayIndex());
                day.setDay(stored.getDay());
                day.setSelected(stored.isSelected());
                day.setMorningTimeFrom(stored.getMorningTimeFrom());
                day.setMorningTimeTo(stored.getMorningTimeTo());
                day.setMorningSlotCount(stored.getMorningSlotCount());
                day.setEveningTimeFrom(stored.getEveningTimeFrom());
                day.setEveningTimeTo(stored.getEveningTimeTo());
                day.setEveningSlotCount(stored.getEveningSlotCount());
                timings.add(day);
            }
        }
    }

    public final ReminderTemplates.ConsultationType consultationType() {
        return teleconsultationCheck.isChecked() ? ReminderTemplates.ConsultationType.TELECONSULTATION
                : ReminderTemplates.ConsultationType.IN_PERSON;
    }

    /** The editor shows the evening window only for in-person clinics. */
    public final void showTimings() {
        // The empty callback means the screen does not react to row changes; it reads the timings
        // list only when saving.
        timingList.setAdapter(new ClinicTimeAdapter(this, consultationType(), timings, () -> {
        }));
    }

    public final void setEditing(boolean enabled) {
        editing = enabled;
        // The save button stays enabled in both states, since it also serves as the Edit button.
        for (View view : new View[]{nameEdit, phoneEdit, addressEdit, cityEdit, stateEdit, pincodeEdit, countryEdit,
                teleconsultationCheck, timingList}) {
            view.setEnabled(enabled);
        }
        saveButton.setText(enabled ? R.string.action_save : R.string.action_edit);
    }

    private void onSaveClicked(View view) {
        // In read-only mode the first tap only unlocks the form; nothing is validated or saved.
        if (!editing) {
            setEditing(true);
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.error_field_required));
            nameEdit.requestFocus();
            return;
        }
        for (DaySchedule day : timings) {
            // This runs on the shared list before validation, so the evening windows are already
            // cleared even when a later day fails the check.
            if (teleconsultationCheck.isChecked()) {
                // Teleconsultation clinics have no evening window in the editor, so none is kept.
                day.setEveningTimeFrom(-1);
                day.setEveningTimeTo(-1);
            }
            // Only fully set windows are checked, and the end must be later than the start. 540 to
            // 540, or 600 to 540, stops the save and names the day. A half-set window passes and
            // is left out of the printable text.
            if ((day.getMorningTimeFrom() >= 0 && day.getMorningTimeTo() >= 0 && day.getMorningTimeTo() <= day.getMorningTimeFrom())
                    || (day.getEveningTimeFrom() >= 0 && day.getEveningTimeTo() >= 0 && day.getEveningTimeTo() <= day.getEveningTimeFrom())) {
                Toast.makeText(this, getString(R.string.msg_invalid_clinic_time, day.getDay()), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A fresh Clinic carries the form values. saveClinic receives it together with the
        // existing clinic (null for a new one), the timings, and their printable text built from
        // the same list.
        Clinic values = new Clinic();
        values.setDisplayName(name);
        values.setPhoneNumber(phoneEdit.getText().toString().trim());
        values.setAddress(addressEdit.getText().toString().trim());
        values.setCity(cityEdit.getText().toString().trim());
        values.setState(stateEdit.getText().toString().trim());
        values.setPincode(pincodeEdit.getText().toString().trim());
        values.setCountry(countryEdit.getText().toString().trim());
        values.setClinicType(consultationType());
        try {
            // If the save throws, clinic keeps its old value because the assignment never happens.
            clinic = RealmController.getInstance().saveClinic(clinic, values, timings, getPrintableTimings(timings));
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_saving_clinic, Toast.LENGTH_SHORT).show();
            return;
        }
        // No extras are returned; the caller gets only RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
