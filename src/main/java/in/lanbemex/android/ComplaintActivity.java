/*
 * Enters the patient's complaints for a visit, each with how long it has lasted ("3 Days"). The
 * complaints typed before are offered below, most used first. The visit comes from the "visitId"
 * extra; 0 means the visit does not exist yet, and saving creates it. Saving returns RESULT_OK
 * with "visitId", "visitDate", "visitTime" and "clinicId", which the visit screen (request 107)
 * reads to pick up a newly created visit. Tapping an entered complaint takes it back into the
 * form for correction.
 */
package in.lanbemex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.ComplaintAdapter;
import app.adapter.ComplaintSuggestionAdapter2;
import app.base.BaseActivity;
import app.clinic2.ComplaintItem;
import app.clinic2.ReminderTemplates;
import app.clinic3.Complaint;
import app.clinic3.Symptom;
import app.clinic3.Visit;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.Case;
import io.realm.RealmList;

public class ComplaintActivity extends BaseActivity {

    /**
     * Taken from the "visitId" extra. When it is 0, visit stays null and saveVisitComplaints
     * receives null.
     */
    public long visitId;
    /**
     * visitDate, visitTime and clinicId are not used here; they are only passed back unchanged in
     * the result.
     */
    public int visitDate;
    public int visitTime;
    public long clinicId;
    public Visit visit;

    /**
     * Holds the complaints entered so far, in the order shown. The adapter is notified by hand
     * after each change.
     */
    public final ArrayList<ComplaintItem> complaints = new ArrayList<>();
    /**
     * Refilled on each text change from the stored complaints; ComplaintSuggestionAdapter2 shows
     * this list.
     */
    public final RealmList<Complaint> suggestions = new RealmList<>();

    public EditText complaintEdit;
    public EditText durationEdit;
    public Spinner unitSpinner;
    public RecyclerView complaintList;
    public RecyclerView suggestionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);

        showToolbar();

        complaintEdit = findViewById(R.id.editTextComplaint);
        durationEdit = findViewById(R.id.editTextComplaintDuration);
        unitSpinner = findViewById(R.id.spinnerComplaintDurationUnit);
        complaintList = findViewById(R.id.recyclerViewComplaints);
        suggestionList = findViewById(R.id.recyclerViewComplaintSuggestions);
        Button addButton = findViewById(R.id.buttonAddComplaint);
        Button saveButton = findViewById(R.id.buttonSaveComplaints);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle getters give 0 for missing keys, so a bundle without "visitId" leaves visitId
            // at 0.
            visitId = extras.getLong("visitId");
            visitDate = extras.getInt("visitDate");
            visitTime = extras.getInt("visitTime");
            clinicId = extras.getLong("clinicId");
        }
        // A positive id that does not resolve closes the screen instead of carrying on without the
        // visit.
        if (visitId > 0) {
            visit = RealmController.getInstance().getVisitById(visitId);
            if (visit == null) {
                Toast.makeText(this, R.string.msg_error_loading_complaints, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (visit.getComplaints() != null) {
                for (Symptom symptom : visit.getComplaints()) {
                    ReminderTemplates.DurationUnit unit = null;
                    // The unit is matched by exact enum name. Stored text that matches no name
                    // leaves unit null, which editComplaint treats as no duration given.
                    for (ReminderTemplates.DurationUnit u : ReminderTemplates.DurationUnit.values()) {
                        if (u.name().equals(symptom.getDurationUnit())) {
                            unit = u;
                        }
                    }
                    complaints.add(new ComplaintItem(symptom.getComplaint().getText(), symptom.getDuration(), unit));
                }
            }
        }

        ArrayAdapter<ReminderTemplates.DurationUnit> unitAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ReminderTemplates.DurationUnit.values());
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
        // Days is preselected by its ordinal; this works because the adapter lists values() in
        // declaration order.
        unitSpinner.setSelection(ReminderTemplates.DurationUnit.Days.ordinal());

        complaintList.setLayoutManager(new LinearLayoutManager(this));
        complaintList.setAdapter(new ComplaintAdapter(complaints, true, this::editComplaint));
        suggestionList.setLayoutManager(new LinearLayoutManager(this));
        suggestionList.setAdapter(new ComplaintSuggestionAdapter2(suggestions, this::onSuggestionSelected));
        // Filled once before any typing, so the list is populated when the screen opens.
        showSuggestions("");

        complaintEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so leading or trailing spaces do not change the matches.
                showSuggestions(s.toString().trim());
            }
        });
        addButton.setOnClickListener(this::addComplaint);
        saveButton.setOnClickListener(this::saveComplaints);
    }

    /** The stored complaints containing the text, most used first. */
    public final void showSuggestions(String text) {
        suggestions.clear();
        // The match ignores case and looks anywhere in complaintText, so "ache" finds "Headache".
        // The list only shows the new results after notifyDataSetChanged.
        suggestions.addAll(RealmController.getInstance().getComplaints().where()
                .contains("complaintText", text, Case.INSENSITIVE).findAll());
        suggestionList.getAdapter().notifyDataSetChanged();
    }

    private void onSuggestionSelected(Complaint complaint) {
        complaintEdit.setText(complaint.getText());
        // The cursor goes to the end so typing continues the text, and focus moves on to the
        // duration.
        complaintEdit.setSelection(complaintEdit.getText().length());
        durationEdit.requestFocus();
    }

    private void editComplaint(int position, ComplaintItem item) {
        // The item is removed before its text goes back into the form, so adding it again appends
        // it at the end instead of duplicating it.
        complaints.remove(position);
        complaintList.getAdapter().notifyDataSetChanged();
        complaintEdit.setText(item.getName());
        // The duration appears only when the item has a unit. Otherwise the field is cleared and
        // the spinner keeps its current choice.
        durationEdit.setText(item.getDurationUnit() == null ? "" : String.valueOf(item.getDuration()));
        if (item.getDurationUnit() != null) {
            unitSpinner.setSelection(item.getDurationUnit().ordinal());
        }
    }

    private void addComplaint(View view) {
        String name = complaintEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            complaintEdit.setError(getString(R.string.error_field_required));
            complaintEdit.requestFocus();
            return;
        }
        double duration = 0;
        ReminderTemplates.DurationUnit unit = null;
        String durationText = durationEdit.getText().toString().trim();
        // An empty duration is allowed and stored as 0 with no unit. The spinner is read only when
        // a number was typed, so "3" with Days gives 3.0 Days.
        if (!durationText.isEmpty()) {
            try {
                // Any Java double text parses, including "1.5"; text such as "three" fails and
                // stops the add.
                duration = Double.parseDouble(durationText);
            } catch (NumberFormatException e) {
                durationEdit.setError(getString(R.string.error_invalid_duration));
                durationEdit.requestFocus();
                return;
            }
            unit = (ReminderTemplates.DurationUnit) unitSpinner.getSelectedItem();
        }
        complaints.add(new ComplaintItem(name, duration, unit));
        complaintList.getAdapter().notifyDataSetChanged();
        // saveComplaints checks that this field is empty to know the add succeeded.
        complaintEdit.setText("");
        durationEdit.setText("");
        complaintEdit.requestFocus();
    }

    private void saveComplaints(View view) {
        // A complaint still in the form counts as entered.
        if (!TextUtils.isEmpty(complaintEdit.getText().toString().trim())) {
            addComplaint(view);
            // Text still in the field means addComplaint rejected the duration, so the save stops
            // and the error stays shown.
            if (!TextUtils.isEmpty(complaintEdit.getText().toString().trim())) {
                return;
            }
        }
        if (complaints.isEmpty()) {
            Toast.makeText(this, R.string.msg_enter_complaints, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // For a new visit, visit is null here, and the returned visit supplies the id sent
            // back.
            visit = RealmController.getInstance().saveVisitComplaints(visit, complaints);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_saving_complaints, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // The date, time and clinic id are echoed unchanged from the incoming extras.
        intent.putExtra("visitId", visit.getId());
        intent.putExtra("visitDate", visitDate);
        intent.putExtra("visitTime", visitTime);
        intent.putExtra("clinicId", clinicId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
