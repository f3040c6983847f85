/*
 * Shows a patient's photo documents, newest first: the day's documents when a "documentDate"
 * (yyyyMMdd) is given, those carrying the "documentFilters" tags with FILTER_DOCUMENTS, otherwise
 * all of them. The list is the one the caller showed, so "documentJumpPos" opens the tapped
 * document in the large preview; tapping the preview opens the file in a viewer app. Documents
 * are added from the camera, the gallery or storage (through AddNewDocumentActivity), at once
 * for NEW_DOCUMENT, and files handed over as "scannedResult" are saved for the patient on arrival
 * (dated "documentDate" when one is given).
 * The caller reloads its thumbnails on return (request 112).
 */
package in.lanbemex.android;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapter.PatientDocumentAdapter;
import app.base.BaseActivity;
import app.clinic2.DocumentFile;
import app.clinic2.FileManager;
import app.clinic2.ListItem;
import app.clinic2.ReminderTemplates;
import app.clinic3.Document;
import app.clinic3.Patient;
import app.clinic3.Tag;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

public class PatientDocumentViewActivity extends BaseActivity {

    /** What the caller opened the viewer for, passed as the "action" extra. */
    public enum DocumentListAction {
        NEW_DOCUMENT, FILTER_DOCUMENTS
    }

    public static final int REQUEST_ADD_DOCUMENT = 1;

    public Patient patient;
    public int documentDate;
    public DocumentListAction action;
    public final RealmList<Tag> filterTags = new RealmList<>();
    public final RealmList<Document> documents = new RealmList<>();

    public RecyclerView documentList;
    public ImageView previewImage;
    public TextView previewTitle;
    public TextView emptyView;
    public Document selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_document_view);

        showToolbar();

        documentList = findViewById(R.id.recyclerViewPatientDocuments);
        previewImage = findViewById(R.id.imageViewDocumentPreview);
        previewTitle = findViewById(R.id.textViewDocumentPreviewTitle);
        emptyView = findViewById(R.id.textViewPatientDocumentsEmpty);
        Button addButton = findViewById(R.id.buttonAddPatientDocument);

        Intent intent = getIntent();
        patient = RealmController.getInstance().getPatientById(intent.getLongExtra("patientId", 0));
        // The gallery opened from the drawer names no patient: every patient's documents are listed.
        if (patient == null && intent.hasExtra("patientId")) {
            Toast.makeText(this, R.string.msg_error_loading_patient, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (patient != null) setTitle(patient.getPatientName());
        else addButton.setVisibility(View.GONE);
        documentDate = intent.getIntExtra("documentDate", 0);
        action = (DocumentListAction) intent.getSerializableExtra("action");
        if (action == DocumentListAction.FILTER_DOCUMENTS && intent.hasExtra("documentFilters")) {
            List<ListItem> filters = (List<ListItem>) intent.getSerializableExtra("documentFilters");
            for (Tag tag : RealmController.getInstance().getTags()) {
                for (ListItem filter : filters) {
                    if (filter.getId() == tag.getRecordId()) {
                        filterTags.add(tag);
                    }
                }
            }
        }

        documentList.setLayoutManager(new GridLayoutManager(this, 4));
        documentList.setAdapter(new PatientDocumentAdapter(this, documents, this::showDocument));
        previewImage.setOnClickListener(this::openSelected);
        addButton.setOnClickListener(view -> chooseSource());

        if (intent.hasExtra("scannedResult")) {
            ArrayList<DocumentFile> scanned = intent.getParcelableArrayListExtra("scannedResult");
            if (savedInstanceState == null) saveDocuments(scanned);
            else setResult(RESULT_OK);
        }
        loadDocuments();
        int jumpPosition = intent.getIntExtra("documentJumpPos", 0);
        if (jumpPosition >= 0 && jumpPosition < documents.size()) {
            showDocument(jumpPosition);
            documentList.scrollToPosition(jumpPosition);
        }
        if (action == DocumentListAction.NEW_DOCUMENT && savedInstanceState == null) {
            chooseSource();
        }
    }

    /** The same list, in the same order, as the screen that opened the viewer. */
    public final void loadDocuments() {
        try {
            RealmResults<Document> found = documentDate > 0
                    ? RealmController.getInstance().getDocumentsForPatient(patient, ReminderTemplates.ImageType.PHOTOS, documentDate)
                    : RealmController.getInstance().findDocuments(patient, filterTags, ReminderTemplates.ImageType.PHOTOS);
            documents.clear();
            documents.addAll(found.sort("createdOn", Sort.DESCENDING));
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
        documentList.getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);
        if (selected == null && !documents.isEmpty()) {
            showDocument(0);
        }
    }

    public final void showDocument(int position) {
        selected = documents.get(position);
        previewTitle.setText(selected.getTitle());
        try {
            File file = FileManager.getInstance().getSavedFile(this, selected.getFileName());
            if (selected.getFileTypeEnum() == FileManager.DocumentType.IMAGE) {
                previewImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                previewImage.setImageResource(R.drawable.doc);
            }
        } catch (LanbeMexException e) {
            // Not on this device (yet): the restore from the backup brings it back.
            previewImage.setImageResource(R.drawable.ic_cloud_download);
        }
    }

    private void openSelected(View view) {
        if (selected == null) {
            return;
        }
        try {
            File file = FileManager.getInstance().getSavedFile(this, selected.getFileName());
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "in.lanbemex.android.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, FileManager.getInstance().getMimeType(this, file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (LanbeMexException e) {
            Toast.makeText(this, R.string.msg_document_not_downloaded, Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_no_app_to_open_document, Toast.LENGTH_SHORT).show();
        }
    }

    /** Camera, gallery or storage, in the content codes AddNewDocumentActivity takes. */
    public final void chooseSource() {
        String[] sources = {getString(R.string.action_camera), getString(R.string.action_gallery),
                getString(R.string.action_storage)};
        int[] codes = {4, 5, 8};
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_add_document)
                .setItems(sources, (DialogInterface dialog, int which) -> {
                    Intent intent = new Intent(this, AddNewDocumentActivity.class);
                    intent.putExtra("selectContent", codes[which]);
                    startActivityForResult(intent, REQUEST_ADD_DOCUMENT);
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_DOCUMENT && resultCode == RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("scannedResult") instanceof ArrayList) {
            // A retry request comes back as a string under the same key and is not a list.
            ArrayList<DocumentFile> scanned = data.getParcelableArrayListExtra("scannedResult");
            saveDocuments(scanned);
            selected = null;
            loadDocuments();
            setResult(RESULT_OK);
        }
    }

    /** Files the documents as the patient's photos, titled by their names. */
    public final void saveDocuments(List<DocumentFile> files) {
        if (files == null) {
            return;
        }
        for (DocumentFile file : files) {
            try {
                Document saved = RealmController.getInstance().saveDocument(patient, file.getFile(), file.getBaseName(), null,
                        ReminderTemplates.ImageType.PHOTOS, file.getSource());
                // a document added from a visit belongs to the visit's day, not to today
                if (documentDate > 0) RealmController.getInstance().getRealm().executeTransaction(r -> saved.setCreatedDate(documentDate));
            } catch (LanbeMexException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.msg_error_saving_document, Toast.LENGTH_SHORT).show();
            }
        }
        setResult(RESULT_OK);
    }
}
