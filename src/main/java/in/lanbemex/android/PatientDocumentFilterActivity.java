/*
 * Shows a patient's photo documents in a four-column grid, newest first, optionally narrowed to
 * documents carrying chosen tags. The patient comes from the patientId extra. Tags picked in
 * TagListFragment come back as ListItems and are kept in selectedFilters, and every load passes
 * their tags to findDocuments. Results are copied into the documents RealmList that the adapter
 * holds, so a refresh reuses that list instead of swapping in a new one. Tapping a tile opens
 * PatientDocumentViewActivity with copies of the filters and the tapped position.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PatientDocumentAdapter;

import app.base.BaseActivity;

import app.clinic2.ListItem;
import app.clinic2.ReminderTemplates;
import app.clinic2.TagItem;

import app.data.RealmController;

import app.clinic.BaseSearchDialog;
import app.clinic.TagListFragment;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.clinic3.Document;
import app.clinic3.Patient;
import app.clinic3.Tag;

public class PatientDocumentFilterActivity extends BaseActivity {

    /**
     * Stays null when no patientId extra is given, and is passed to findDocuments as it is.
     */
    public Patient patient;
    public RecyclerView documentRecyclerView;
    public TextView emptyView;

    /**
     * Current tag selection; every entry is cast to TagItem when read, so only TagItem instances
     * may be stored here.
     */
    public final List<ListItem> selectedFilters = new ArrayList<>();
    /**
     * Backing list shared with the adapter; loads clear and refill it in place so the adapter
     * keeps the same reference.
     */
    public final RealmList<Document> documents = new RealmList<>();

    @Override
    public void showAccessDeniedDialog() {
        super.showAccessDeniedDialog();

        DialogInterface.OnClickListener listener = this::onDialogClose;

        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, listener)
                .create()
                .show();

    }

    private void onDialogClose(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 103 goes to the base checkAccess before the superclass sees the
        // result.
        if (requestCode == 103) {
            checkAccess();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_document_filter);

        if (getIntent().hasExtra("patientId")) {
            // The default 0 applies only if the extra exists but is not stored as a long.
            long patientId = getIntent().getLongExtra("patientId", 0);
            patient = RealmController.getInstance().getPatientById(patientId);
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = findViewById(R.id.textVIewPatientDocumentFilterEmpty);

        documentRecyclerView = findViewById(R.id.recyclerViewPatientDocumentFilter);
        GridLayoutManager glm = new GridLayoutManager(this, 4);
        documentRecyclerView.setLayoutManager(glm);

        // First load has no tag filter and always builds a new adapter; onResume follows with its
        // own load right after.
        loadDocuments(null, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_patient_document_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

        }

        // Current selections go to the picker in a Bundle under BaseSearchDialog.listTag; the new
        // choice comes back through onFiltersSelected.
        if (id == R.id.action_filter_document) {
            TagListFragment fragment = new TagListFragment();
            fragment.setSelectionListener(this::onFiltersSelected);

            if (selectedFilters != null && selectedFilters.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(BaseSearchDialog.listTag, (Serializable) selectedFilters);
                fragment.setArguments(bundle);
            }
            fragment.show(getSupportFragmentManager(), TagListFragment.class.getSimpleName());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the selection wholesale and reloads with create true, so a new adapter is set. Tag
     * names are joined with ", ", e.g. tags A and B give "A, B". An empty pick passes an empty tag
     * list, whereas onResume passes null when nothing is selected.
     */
    private void onFiltersSelected(List<ListItem> filters) {
        if (selectedFilters != null) {
            selectedFilters.clear();

            RealmList<Tag> selectedTags = new RealmList<>();
            ArrayList<String> filterNames = new ArrayList<>();
            for (int i = 0; i < filters.size(); i++) {
                ListItem tagResult = filters.get(i);
                TagItem tagItem = (TagItem) tagResult;

                filterNames.add(tagItem.getTag().getName());
                selectedFilters.add(tagResult);

                selectedTags.add(tagItem.getTag());
            }

            getSupportActionBar().setSubtitle(TextUtils.join(", ", filterNames));

            loadDocuments(selectedTags, true);
        }
    }

    /**
     * Rebuilds the tag list from selectedFilters on each return to the screen and reloads with
     * create false, so an existing adapter is kept and only notified.
     */
    @Override
    public void onResume() {
        super.onResume();

        RealmList<Tag> selectedTags = null;

        if (selectedFilters != null && selectedFilters.size() > 0) {
            selectedTags = new RealmList<>();

            for (ListItem tagResult : selectedFilters) {
                TagItem tagItem = (TagItem) tagResult;
                selectedTags.add(tagItem.getTag());
            }
        }

        loadDocuments(selectedTags, false);
    }

    /**
     * Queries photo-type documents for the patient and tags, sorted by createdOn descending. An
     * empty result swaps the grid for the empty view and returns before documents is touched, so
     * the list keeps its previous rows. The visibility checks only skip calls that would change
     * nothing.
     */
    public final void loadDocuments(RealmList<Tag> tags, boolean create) {
        try {
            RealmResults<Document> documentListTemp = RealmController.getInstance()
                    .findDocuments(patient, tags, ReminderTemplates.ImageType.PHOTOS)
                    .sort("createdOn", Sort.DESCENDING);

            if (documentListTemp.size() == 0) {
                if (documentRecyclerView.getVisibility() != View.GONE) {
                    documentRecyclerView.setVisibility(View.GONE);
                }
                if (emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                return;
            } else {
                if (documentRecyclerView.getVisibility() != View.VISIBLE) {
                    documentRecyclerView.setVisibility(View.VISIBLE);
                }
                if (emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
            }

            documents.clear();
            documents.addAll(documentListTemp);

            // create true always installs a new adapter over documents, even if one is already
            // set; tiles report taps to openDocumentView by position.
            if (documentRecyclerView.getAdapter() != null && !create) {
                // Sync adapters
                documentRecyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Create and set new adapter
                PatientDocumentAdapter patientDocumentAdapter = new PatientDocumentAdapter(getApplicationContext(),
                        documents,
                        this::openDocumentView);

                documentRecyclerView.setAdapter(patientDocumentAdapter);
            }

        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters are copied field by field into plain ListItem objects, so only id, name, value and
     * type reach the viewer. The viewer receives FILTER_DOCUMENTS as the action, the filters as
     * documentFilters, and the tapped grid position as documentJumpPos.
     */
    private void openDocumentView(int position) {
        Intent intent = new Intent(this, PatientDocumentViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("action", PatientDocumentViewActivity.DocumentListAction.FILTER_DOCUMENTS);
        // The viewer lists this patient's documents in the grid's order.
        if (patient != null) {
            bundle.putLong("patientId", patient.getUpdatedAtValue());
        }

        ArrayList<ListItem> filters = new ArrayList<>();

        for (ListItem selectedFilter : selectedFilters) {
            ListItem filter = new ListItem();
            filter.setId(selectedFilter.getId());
            filter.setName(selectedFilter.getName());
            filter.setValue(selectedFilter.getValue());
            filter.setType(selectedFilter.getType());

            filters.add(filter);
        }

        bundle.putSerializable("documentFilters", filters);

        bundle.putInt("documentJumpPos", position);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
