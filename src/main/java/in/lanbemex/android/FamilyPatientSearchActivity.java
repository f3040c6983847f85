/*
 * Lets the user search stored patients and join the patient passed in by the launching intent to
 * another patient's family group. The first list comes from the last word of that patient's name,
 * and each change in the toolbar search box runs a new search and rebuilds the list. Tapping a
 * result asks for confirmation; joinFamily then either creates a new appointment group holding
 * both patients or adds the current patient to the selected patient's existing group, writing
 * family ids in the same Realm transaction.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FamilyMemberListAdapter;

import app.clinic3.AppointmentGroup;
import app.clinic3.Patient;

import app.data.RealmController;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import androidx.appcompat.app.AppCompatActivity;

public class FamilyPatientSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, FamilyMemberListAdapter.FamilyClickListener {

    public Realm realm;
    public RealmResults<Patient> patients;
    public FamilyMemberListAdapter adapter;
    public TextView emptyView;
    public RecyclerView patientList;
    /**
     * Set by the first back press and cleared two seconds later, so only a second press within
     * that window leaves the screen.
     */
    public boolean backPressedOnce = false;
    /**
     * Filled from the "PatientId" and "PatientName" extras in onCreate; without extras the id
     * stays 0 and the name stays empty.
     */
    public long patientId = 0;
    public String patientName = "";
    /**
     * Loaded by patientId in onCreate; every join adds this patient to a group and sets its family
     * id.
     */
    public Patient currentPatient;

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Yes-button handler of the join dialog; the dialog arguments go unused and the join runs
     * right away on the UI thread.
     */
    private void onJoinConfirmed(Patient selectedPatient, AppointmentGroup appointmentGroup, DialogInterface dialog, int which) {
        joinFamily(selectedPatient, appointmentGroup);
    }

    /**
     * With no group, a new AppointmentGroup gets the next free id and a list holding the current
     * patient, then the selected one; the group is saved and both patients get that id as familyId
     * in one transaction. With a group, only the current patient is appended to its list and given
     * the group's id. Success shows a toast and closes the screen; any exception rolls back an
     * open transaction, shows an error toast and keeps the screen open for another choice.
     */
    public final void joinFamily(Patient selectedPatient, AppointmentGroup appointmentGroup) {
        try {
            if (appointmentGroup == null) {
                appointmentGroup = new AppointmentGroup();
                // The id is taken before the transaction begins, so it reflects the stored data as
                // it stood before this write.
                long newGroupId = RealmController.getInstance().generateNextId(AppointmentGroup.class);
                appointmentGroup.setId(newGroupId);

                RealmList<Patient> appointments = new RealmList<>();
                appointments.add(currentPatient);
                appointments.add(selectedPatient);

                appointmentGroup.setAppointments(appointments);

                realm.beginTransaction();
                realm.copyToRealmOrUpdate(appointmentGroup);
                currentPatient.setFamilyId(newGroupId);
                selectedPatient.setFamilyId(newGroupId);
                realm.commitTransaction();
            } else {
                realm.beginTransaction();
                RealmList<Patient> appointments = appointmentGroup.getAppointments();
                appointments.add(currentPatient);
                currentPatient.setFamilyId(appointmentGroup.getId());
                realm.commitTransaction();
            }

            Toast.makeText(this, getString(R.string.msg_join_family_success), Toast.LENGTH_LONG)
                    .show();
            finish();
        } catch (Exception e) {
            // An exception thrown after beginTransaction leaves the transaction open; cancelling
            // it discards the partial write so the Realm is not left mid-transaction.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            Toast.makeText(this, getString(R.string.msg_error_saving_family), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Builds a fresh adapter over the given results and shows the empty message only when the
     * adapter reports no rows.
     */
    public final void showPatients(RealmResults<Patient> patients) {
        adapter = new FamilyMemberListAdapter(this, patients, this);
        patientList.setAdapter(adapter);
        if (adapter.getItemCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public final void setupRecyclerView() {
        patientList.setLayoutManager(new LinearLayoutManager(this));
        patientList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Runs on each change of the search text. Text that is blank after trimming runs no search;
     * other text is searched relative to patientId. The adapter is replaced on every keystroke
     * rather than updated, and the empty message is toggled as in showPatients. Returning true
     * marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        String searchString = newText.trim();
        RealmResults<Patient> patients = null;
        if (searchString.length() > 0) {
            patients = RealmController.getInstance()
                    .searchPatientsById(patientId, searchString);
        }
        adapter = new FamilyMemberListAdapter(this, patients, this);
        patientList.setAdapter(adapter);
        if (adapter.getItemCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling, as the results
     * already follow each change of the text.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }

    /**
     * The first press only shows a hint toast and arms the flag; a second press within 2000 ms
     * runs the normal back handling. The Handler is created on the UI thread, so the reset also
     * runs there.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this,
                    getString(R.string.msg_back_button_double_press),
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(this::resetBackPressed, 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_patients);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            patientId = bundle.getLong("PatientId");
            patientName = bundle.getString("PatientName");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get realm instance
        this.realm = RealmController.getInstance().getRealm();

        Typeface robotoFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
        emptyView = (TextView) findViewById(R.id.patient_list_empty_view);
        emptyView.setTypeface(robotoFont, Typeface.NORMAL);
        emptyView.setVisibility(View.GONE);

        patientList = (RecyclerView) findViewById(R.id.familyPatientList);
        setupRecyclerView();

        // Start with a search on the last word of the patient's name
        String searchString = "";
        // The search starts from the last word of the name: for "ab cd ef", lastIndexOf(" ") finds
        // the space before "ef", the substring is " ef" and trimming gives "ef". A one-word or
        // null name leaves the search string empty.
        if (patientName != null && patientName.trim().contains(" ")) {
            searchString = patientName.trim().substring(patientName.trim().lastIndexOf(" ")).trim();
        }

        currentPatient = RealmController.getInstance()
                .getPatientById(patientId);
        patients = RealmController.getInstance()
                .searchPatientsById(patientId, searchString);
        showPatients(patients);

        setTitle(patientName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_family_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) menuItem.getActionView();

        // Expanding the search box at once lets the user type without first tapping the icon; this
        // runs each time the menu is prepared.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.hint_search_patient));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the confirmation text by putting the current patient's name in place of "@@@" and the
     * selected patient's name in place of "###" in the string resource. The dialog can only be
     * left through its buttons, and "No" just closes it.
     */
    @Override
    public void onFamilyClick(Patient selectedPatient, AppointmentGroup appointmentGroup) {
        String message = getString(R.string.msg_join_patient_family)
                .replace("@@@", currentPatient.getPatientName())
                .replace("###", selectedPatient.getPatientName());

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_lanbemex_for_android))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_yes), (dialog, which) -> onJoinConfirmed(selectedPatient, appointmentGroup, dialog, which))
                .setNegativeButton(getString(R.string.action_no), null)
                .show();
    }
}
