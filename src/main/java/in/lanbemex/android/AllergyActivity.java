/*
 * Keeps the list of the patient's allergies (the "patientId" extra). Names are typed or picked
 * from the molecule names the medicine list knows, and removed with each row's button. Saving
 * replaces the patient's allergies and returns RESULT_OK; the visit and prescription screens then
 * redraw their allergy line.
 */
package in.lanbemex.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.AllergyListAdapter;
import app.base.BaseActivity;
import app.clinic2.Allergy;
import app.clinic3.LevelEntry;
import app.clinic3.NameRecord;
import app.clinic3.Patient;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;

public class AllergyActivity extends BaseActivity {

    /**
     * Loaded once in onCreate. The screen finishes when it is null, so the later methods can
     * assume it is set.
     */
    public Patient patient;
    /**
     * Working copy of the allergies shown in the list. Realm changes only when saving, so backing
     * out drops these edits.
     */
    public final ArrayList<Allergy> allergies = new ArrayList<>();
    public AutoCompleteTextView allergyEdit;
    public RecyclerView allergyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allergy);

        showToolbar();

        allergyEdit = findViewById(R.id.autoCompleteAllergy);
        allergyList = findViewById(R.id.recyclerViewAllergies);
        Button addButton = findViewById(R.id.buttonAddAllergy);
        Button saveButton = findViewById(R.id.buttonSaveAllergies);

        // Without the extra, the lookup uses id 0.
        patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("patientId", 0));
        if (patient == null) {
            Toast.makeText(this, R.string.msg_error_loading_patient, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (patient.getAllergies() != null) {
            // The text of each stored entry becomes the name of a new Allergy in the working list.
            for (LevelEntry entry : patient.getAllergies()) {
                Allergy allergy = new Allergy();
                allergy.setName(entry.getText());
                allergies.add(allergy);
            }
        }

        List<String> molecules = new ArrayList<>();
        // Suggestions come from every molecule name RealmController returns. With a threshold of
        // 1, the dropdown opens after the first typed character.
        for (NameRecord molecule : RealmController.getInstance().getMoleculeNames()) {
            molecules.add(molecule.getName());
        }
        allergyEdit.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, molecules));
        allergyEdit.setThreshold(1);

        allergyList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter works on the same allergies list, so changes to the list show once
        // notifyDataSetChanged is called.
        allergyList.setAdapter(new AllergyListAdapter(allergies, this::removeAllergy));
        addButton.setOnClickListener(this::addAllergy);
        saveButton.setOnClickListener(this::saveAllergies);
    }

    private void removeAllergy(int position, Allergy item) {
        // Removes by item and does not use the adapter's position. The whole list is then redrawn.
        allergies.remove(item);
        allergyList.getAdapter().notifyDataSetChanged();
    }

    private void addAllergy(View view) {
        String name = allergyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            allergyEdit.setError(getString(R.string.error_field_required));
            return;
        }
        // Names match case-insensitively after trimming. For example, with "Penicillin" listed,
        // typing " penicillin" only clears the box and adds no second row.
        for (Allergy allergy : allergies) {
            if (allergy.getName().equalsIgnoreCase(name)) {
                allergyEdit.setText("");
                return;
            }
        }
        Allergy allergy = new Allergy();
        allergy.setName(name);
        allergies.add(allergy);
        allergyList.getAdapter().notifyDataSetChanged();
        allergyEdit.setText("");
    }

    private void saveAllergies(View view) {
        // A name still in the box counts as added.
        if (!TextUtils.isEmpty(allergyEdit.getText().toString().trim())) {
            // The leftover text goes through the same empty and duplicate checks as the add
            // button.
            addAllergy(view);
        }
        List<String> names = new ArrayList<>();
        for (Allergy allergy : allergies) {
            names.add(allergy.getName());
        }
        try {
            // Names are passed in list order. On LanbeMexException no result is set and the screen
            // stays open with the list unchanged, so the user can try again.
            RealmController.getInstance().savePatientAllergies(patient, names);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_saving_allergies, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
