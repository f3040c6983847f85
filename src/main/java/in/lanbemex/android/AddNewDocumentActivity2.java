/*
 * Lets the user pick or capture one file, turns it into a single pending DocumentFile with a
 * preview image, and passes it on either as an activity result or to a patient screen. Input
 * arrives three ways: a camera capture, a content picker (both finished in onActivityResult), or a
 * shared stream for which a patient is chosen first; each path sets fileUri and then calls
 * handleSelectedFile. handleSelectedFile routes by MIME type to buildDocument for PDF and office
 * files, or to createImageDocument for images, and refreshPreview then draws whatever document
 * holds. For images, applyQuality and rotateImage decode fileUri again and overwrite the
 * document's file, so fileUri and document must stay in step.
 */
package in.lanbemex.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.clinic2.DocumentFile;
import app.clinic2.FileManager;

import app.clinic3.Patient;

import app.util.AppUtils;

import in.lanbemex.android.PDFManager.PdfGenerator;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.views.TouchImageViewFling;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


public class AddNewDocumentActivity2 extends AppCompatActivity implements View.OnClickListener {
    public static final int START_CAMERA_REQUEST_CODE = 2;
    public static final int PICKFILE_REQUEST_CODE = 1;
    public static final int REQUEST_CODE_ATTACH_FILE = 3;
    /**
     * Source of the current selection; applyQuality and rotateImage decode it again each time
     * instead of reading the saved copy.
     */
    public Uri fileUri = null;
    public TouchImageViewFling imagePreview;
    /**
     * The one pending document; refreshPreview shows a closing dialog while it is null.
     */
    public DocumentFile document = null;
    /**
     * Chooses PNG over JPEG for every bitmap this activity encodes, including the camera target's
     * extension.
     */
    public boolean saveAsPng = false;
    public Button rotateAntiClockButton;
    public Button rotateClockButton;
    public Button doneButton;
    public ProgressBar progressBar;
    public RadioButton lowQualityButton;
    public RadioButton midQualityButton;
    public RadioButton highQualityButton;
    public final FileManager storageHelper = FileManager.getInstance();
    /**
     * Null means the activity returns its document to the caller through setResult; non-null means
     * it came from a share and offers save targets for this patient.
     */
    public Patient patient = null;

    private void initStorage() {
        storageHelper.init(getApplicationContext());
    }

    /**
     * Runs when the patient picker reports a choice; a null choice closes the activity before
     * anything is stored.
     */
    private void onPatientSelected(String action, String type, PatientPickerFragment patientPickerFragment, Patient selectedPatient) {
        if (selectedPatient == null) {
            finish();
            return;
        }

        patient = selectedPatient;

        // Preferences and document services are started here, before handleSelectedFile runs on
        // the shared file.
        AppUtils.loadPreferences(getApplicationContext());
        AppUtils.startDocumentServices(getApplicationContext());

        // A shared stream is processed only for ACTION_SEND with a type; any other action still
        // keeps the patient and dismisses the picker, but leaves document null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri intentStreamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (intentStreamUri != null) {
                fileUri = intentStreamUri;
                handleSelectedFile();
            }
        }

        patientPickerFragment.dismiss();
    }

    /**
     * t is the position in the options list built in onClick: 0 is "Attached Document", and 1
     * exists only for images, as "Patient Profile Image".
     */
    private void onSaveTargetChosen(DialogInterface dialog, int t) {
        if (t == 0) {
            Intent intent2 = new Intent(this, PatientDocumentViewActivity.class);
            // The patient key is the value returned by getUpdatedAtValue, under "patientId" here
            // and "PatientId" in the other branch; the receiving screens read those exact keys.
            intent2.putExtra("patientId", patient.getUpdatedAtValue());
            intent2.putExtra("scannedResult", new ArrayList<DocumentFile>() {{
                add(document);
            }});
            // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the document
            // view does not return to this screen.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent2);
            finish();
        } else if (t == 1) {
            Intent intent2 = new Intent(this, PatientDetailsActivity.class);
            intent2.putExtra("PatientId", patient.getUpdatedAtValue());
            intent2.putExtra("ModifyMode", true);
            intent2.putExtra("scannedResult", new ArrayList<DocumentFile>() {{
                add(document);
            }});
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent2);
            finish();
        }
    }

    private void onNoDocumentDismissed(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Reads the image bounds first, then decodes again with a power-of-two inSampleSize, which
     * keeps large photos from being loaded at full resolution. Example: a 4000x3000 image with
     * downSampleSize 1000 gives scale 2, because the next step, 1000x750, would drop the height
     * below 1000. A downSampleSize of 0 decodes at full size. Any failure, including an unreadable
     * URI, is logged and rethrown as LanbeMexException.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int downSampleSize) throws LanbeMexException {
        try (AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight and returns
            // no bitmap.
            BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, opts);
            // A fresh Options object is needed so that inJustDecodeBounds is false for the real
            // decode.
            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            if (downSampleSize != 0) {
                // Largest power-of-two sample size that keeps both sides at least downSampleSize.
                int scale = 1;
                while (opts.outWidth / scale / 2 >= downSampleSize && opts.outHeight / scale / 2 >= downSampleSize) {
                    scale *= 2;
                }
                opts2.inSampleSize = scale;
            }
            return BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, opts2);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new LanbeMexException(e.getMessage());
        }
    }

    /**
     * Turns fileUri into a DocumentFile by MIME type. PDF has no size limit; Word, Excel/CSV and
     * PowerPoint files are refused above 5 MB; images go to createImageDocument; any other type,
     * or a null MIME type, shows an error dialog. The early returns skip refreshPreview, while a
     * caught exception still reaches it.
     */
    public final void handleSelectedFile() {
        try {
            String baseName = storageHelper.getFileName(getApplicationContext(), fileUri);
            File file = storageHelper.resolveFile(getApplicationContext(), fileUri);
            // A URI that does not resolve to an existing local file is ignored silently, and
            // document keeps its earlier value.
            if (file == null || !file.exists()) {
                return;
            }
            String mime = storageHelper.getMimeType(getApplicationContext(), file);
            new StringBuilder().append("Mime: ").append(mime);
            // A null MIME type becomes "unknown", so it fails the image test and falls to the
            // final error branch.
            String mimeLevel0 = mime != null ? mime.split("/")[0] : "unknown";
            if (mime != null && mime.equalsIgnoreCase("application/pdf")) {
                buildDocument(file, baseName, FileManager.DocumentType.PDF);
            } else if (mime != null && (mime.equalsIgnoreCase("application/msword")
                    || mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))) {
                // The size is compared in KB: 5 * 1024 KB is 5 MB. Example: a 6,000,000-byte file
                // is 5859 KB, which exceeds 5120 and is rejected.
                if (file.length() / 1024 > 5 * 1024) {
                    new MaterialAlertDialogBuilder(AddNewDocumentActivity2.this)
                            .setTitle(R.string.error_file_size_bigger_title)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), baseName,
                                    FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(file.length() / 1024)))
                            .create().show();
                    return;
                }
                buildDocument(file, baseName, FileManager.DocumentType.DOC);
            } else if (mime != null && (mime.equalsIgnoreCase("application/vnd.ms-excel")
                    || mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    || mime.equalsIgnoreCase("text/csv")
                    || mime.equalsIgnoreCase("text/comma-separated-values"))) {
                if (file.length() / 1024 > 5 * 1024) {
                    new MaterialAlertDialogBuilder(AddNewDocumentActivity2.this)
                            .setTitle(R.string.error_file_size_bigger_title)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), baseName,
                                    FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(file.length() / 1024)))
                            .create().show();
                    return;
                }
                buildDocument(file, baseName, FileManager.DocumentType.XLS);
            } else if (mime != null && (mime.equalsIgnoreCase("application/vnd.ms-powerpoint")
                    || mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                    || mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slideshow"))) {
                if (file.length() / 1024 > 5 * 1024) {
                    new MaterialAlertDialogBuilder(AddNewDocumentActivity2.this)
                            .setTitle(R.string.error_file_size_bigger_title)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), baseName,
                                    FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(file.length() / 1024)))
                            .create().show();
                    return;
                }
                buildDocument(file, baseName, FileManager.DocumentType.PPT);
            } else if (mimeLevel0.equalsIgnoreCase("image")) {
                createImageDocument(file, baseName);
            } else {
                new MaterialAlertDialogBuilder(AddNewDocumentActivity2.this)
                        .setTitle(R.string.oops)
                        .setMessage(String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), baseName,
                                FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(file.length() / 1024)))
                        .create().show();
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        refreshPreview();
    }

    public void initStorageAsync() {
        // Runs FileManager.init on a background thread so that onCreate is not held up.
        AsyncTask.execute(this::initStorage);
    }

    /**
     * Builds a non-image document whose preview is the first PDF page or a video thumbnail. For
     * other types no bitmap is made and the preview file is never written, so refreshPreview finds
     * it missing and hides the image view.
     */
    public void buildDocument(File file, String baseName, FileManager.DocumentType documentType) {
        if (file != null && file.exists()) {
            Bitmap bitmap = null;
            if (documentType == FileManager.DocumentType.PDF) {
                try {
                    // Only page 0 is used; a rendering failure leaves bitmap null, and the
                    // document is still created without a preview.
                    ArrayList<Bitmap> bitmaps = PdfGenerator.renderPdfPages(file);
                    if (bitmaps != null && bitmaps.size() > 0) {
                        bitmap = bitmaps.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (documentType == FileManager.DocumentType.VIDEO) {
                bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }

            // The preview file is named from the source file's base name, not from the display
            // name baseName.
            File previewFile = storageHelper.createFile(getApplicationContext(), storageHelper.getBaseName(file), false);
            try {
                // Saves the bitmap only for a PDF with a rendered page or for a video; for DOC,
                // XLS and PPT nothing is written.
                if (bitmap == null || documentType != FileManager.DocumentType.PDF) {
                    if (documentType == FileManager.DocumentType.VIDEO) {
                        previewFile = storageHelper.saveBitmap(previewFile, bitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
                    }
                } else {
                    previewFile = storageHelper.saveBitmap(previewFile, bitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
                }
                // The size shown for non-image documents is the original file's length in KB,
                // truncated by integer division.
                long size = file.length() / 1024;
                document = new DocumentFile(
                        file,
                        previewFile,
                        baseName,
                        size,
                        documentType,
                        FileManager.FileOwner.MID);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Starts one of the pickers when a caller asks through "selectContent", and handles shared
     * content through the patient picker. The two blocks are independent, so both can run for one
     * intent.
     */
    public final void handleIncomingIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("selectContent")) {
            if (getIntent().hasExtra("saveImagesAsPNG")) {
                saveAsPng = getIntent().getBooleanExtra("saveImagesAsPNG", false);
            }

            // A missing value defaults to 4, which opens the camera; values other than 4, 5 and 8
            // start nothing.
            int contentRequested = getIntent().getIntExtra("selectContent", 4);
            if (contentRequested == 4) {
                openCamera();
            } else if (contentRequested == 5) {
                pickImage();
            } else if (contentRequested == 8) {
                pickDocument();
            }
        }

        String action = intent.getAction();
        String type = intent.getType();
        // A shared stream needs a patient first; the file is processed later, in
        // onPatientSelected, from the picker's callback.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            PatientPickerFragment patientPickerFragment = new PatientPickerFragment("Pick patient to attach this document.", null, false);
            patientPickerFragment.show(getSupportFragmentManager(), PatientPickerFragment.class.getSimpleName());
            patientPickerFragment.setOnPatientSelectListener2(selectedPatient
                    -> onPatientSelected(action, type, patientPickerFragment, selectedPatient));
        }
    }

    /**
     * Creates the target file before launching the camera, and keeps it as fileUri so the result
     * can be read from local storage; the returned Intent data is never used for camera captures.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = storageHelper.createFile(getApplicationContext(), saveAsPng ? "png" : "jpeg", true);
        // Makes sure the parent folder exists so the camera app can write the file; it returns
        // false when the folder already exists, too.
        boolean isDirectoryCreated = file.getParentFile().mkdirs();
        new StringBuilder().append("openCamera: isDirectoryCreated: ").append(isDirectoryCreated);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext().getApplicationContext(), "in.lanbemex.android.fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        // The activity keeps the plain file URI, which decodeSampledBitmap and resolveFile can
        // open directly.
        fileUri = Uri.fromFile(file);
        startActivityForResult(intent, START_CAMERA_REQUEST_CODE);
    }

    public void pickDocument() {
        Intent intent_upload = new Intent(Intent.ACTION_GET_CONTENT);
        intent_upload.setType("application/*");
        String[] mimeTypes = new String[]{"application/*", "image/*", "audio/*", "text/comma-separated-values", "text/csv"};
        intent_upload.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent_upload, REQUEST_CODE_ATTACH_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("onActivityResult").append(resultCode);
        // Any result other than OK, cancel included, closes the activity, because without a file
        // there is nothing to preview.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        try {
            switch (requestCode) {
                // Result of pickImage; a single pick comes back in getData, and several come back
                // in ClipData.
                case PICKFILE_REQUEST_CODE: {
                    FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE");
                    if (data == null) {
                        FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE Data is null");
                        FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("PICKFILE_REQUEST_CODE Data is null"));
                        finish();
                        return;
                    }
                    ClipData clipData = data.getClipData();
                    if (clipData == null) {
                        fileUri = data.getData();
                        FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE Single File Selected");
                    } else {
                        // Only the last selected item is kept.
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            fileUri = clipData.getItemAt(i).getUri();
                        }
                        FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE Multiple Files Selected: " + clipData.getItemCount());
                    }
                    handleSelectedFile();
                    break;
                }

                // The captured photo was already written to fileUri by openCamera, so data is not
                // needed.
                case START_CAMERA_REQUEST_CODE: {
                    FirebaseCrashlytics.getInstance().log("START_CAMERA_REQUEST_CODE");
                    handleSelectedFile();
                    break;
                }

                // Result of pickDocument; same URI handling as the image picker, with ClipData
                // checked first.
                case REQUEST_CODE_ATTACH_FILE: {
                    FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE");
                    if (data == null) {
                        FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE Data is null");
                        FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("REQUEST_CODE_ATTACH_FILE Data is null"));
                        finish();
                        return;
                    }

                    if (data.getClipData() != null) {
                        // Only the last selected item is kept.
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            fileUri = data.getClipData().getItemAt(i).getUri();
                        }
                        FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE Multiple Files Selected: " + data.getClipData().getItemCount());
                    } else {
                        fileUri = data.getData();
                        FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE Single File Selected");
                    }

                    handleSelectedFile();
                    break;
                }
            }
            // Logged as a non-fatal event after any request code, including ones that no case
            // handles.
            FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("Added All files to preview"));
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    @Override
    public void onClick(View v) {
        // The quality radios and rotate buttons work only on image documents; refreshPreview
        // disables them for every other type.
        if (v.getId() == R.id.radioDocumentCameraLowQuality) {
            applyQuality(FileManager.FileOwner.LOW);
        } else if (v.getId() == R.id.radioDocumentCameraMidQuality) {
            applyQuality(FileManager.FileOwner.MID);
        } else if (v.getId() == R.id.radioDocumentCameraHighQuality) {
            applyQuality(FileManager.FileOwner.HIGH);
        } else if (v.getId() == R.id.buttonDocumentCameraRotateAntiClock) {
            rotateImage(AntiClockWise);
        } else if (v.getId() == R.id.buttonDocumentCameraRotateClock) {
            rotateImage(ClockWise);
        } else if (v.getId() == R.id.buttonDocumentDone) {
            // Without a patient, the document goes back to the caller as a one-item list under
            // "scannedResult".
            if (patient == null) {
                Intent data = new Intent();
                data.putExtra("scannedResult", new ArrayList<DocumentFile>() {{
                    add(document);
                }});
                setResult(RESULT_OK, data);
                finish();
            } else {
                // With no document yet, refreshPreview shows the no-document dialog instead of the
                // save options.
                if (document == null) {
                    refreshPreview();
                    return;
                }
                List<String> options = new ArrayList<>();
                options.add("Attached Document");
                // The profile-image option is offered only for images, which keeps index 1 in
                // onSaveTargetChosen tied to an image.
                if (document.getSource() == FileManager.DocumentType.IMAGE) {
                    options.add("Patient Profile Image");
                }
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.text_save_as)
                        .setAdapter(new ArrayAdapter<>(getApplicationContext(),
                                android.R.layout.simple_list_item_1, options), this::onSaveTargetChosen)
                        .setNegativeButton(R.string.action_cancel, null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_new_document2);

        // Storage set-up starts before the views are bound and runs while onCreate continues.
        initStorageAsync();

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        getSupportActionBar().setTitle("");

        imagePreview = findViewById(R.id.imageAddNewDocumentPreview);
        lowQualityButton = findViewById(R.id.radioDocumentCameraLowQuality);
        lowQualityButton.setOnClickListener(this);

        midQualityButton = findViewById(R.id.radioDocumentCameraMidQuality);
        midQualityButton.setOnClickListener(this);
        highQualityButton = findViewById(R.id.radioDocumentCameraHighQuality);
        highQualityButton.setOnClickListener(this);
        rotateAntiClockButton = findViewById(R.id.buttonDocumentCameraRotateAntiClock);
        rotateAntiClockButton.setOnClickListener(this);
        rotateClockButton = findViewById(R.id.buttonDocumentCameraRotateClock);
        rotateClockButton.setOnClickListener(this);
        doneButton = findViewById(R.id.buttonDocumentDone);
        doneButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBarAddDocument);
        // Runs last, because picker results and the patient callback end in refreshPreview, which
        // uses the views bound above.
        handleIncomingIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home button, shown as a close icon, discards the selection by closing the activity.
        if (i == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // Image picks return under PICKFILE_REQUEST_CODE, which is also the only path that logs
        // single versus multiple selections under that label.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_picture)), PICKFILE_REQUEST_CODE);
    }

    /**
     * Decodes the picked image at MID size and re-encodes it into a new file, which becomes both
     * the document's file and its preview. The owner is set to MID to match, so refreshPreview
     * checks the middle quality radio. A decode or save failure is logged and leaves document
     * unchanged.
     */
    public final void createImageDocument(File file, String baseName) {
        if (file != null && file.exists()) {

            File previewFile = storageHelper.createFile(getApplicationContext(), saveAsPng ? "png" : "jpeg", false);
            try {
                Bitmap unCompressedBitmap = decodeSampledBitmap(getApplicationContext(), Uri.fromFile(file), FileManager.FileOwner.MID.getSize());
                File finalFileToSave = storageHelper.saveBitmap(previewFile, unCompressedBitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
                // The size comes from the re-encoded copy, not from the picked original.
                long size = finalFileToSave.length() / 1024;
                document = new DocumentFile(
                        finalFileToSave,
                        finalFileToSave,
                        baseName,
                        size,
                        FileManager.DocumentType.IMAGE,
                        FileManager.FileOwner.MID);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Decodes fileUri again at the chosen owner's size and overwrites the document's file in
     * place. It resets the stored rotation to 0, so after a quality change the image is upright
     * again.
     */
    public final void applyQuality(FileManager.FileOwner owner) {
        DocumentFile document = AddNewDocumentActivity2.this.document;
        try {
            Bitmap unCompressedBitmap = decodeSampledBitmap(getApplicationContext(), fileUri, owner.getSize());
            // Decoding always starts from fileUri, so each quality change starts from the
            // original, not from the already compressed copy.
            File newFileToSave = storageHelper.saveBitmap(document.getFile(), unCompressedBitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, true);
            document.setFile(newFileToSave);
            document.setPreviewFile(document.getFile());
            document.setSize(document.getFile().length() / 1024);
            document.setOwner(owner);
            // retryCount holds the total rotation that rotateImage has applied; resetting it
            // matches the unrotated bitmap just saved.
            document.setRetryCount(0);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        refreshPreview();
    }

    private static final int ClockWise = 90;
    private static final int AntiClockWise = -90;

    /**
     * Rotates from the original at the current quality, adding this step to the stored total so
     * that turns accumulate without compounding compression. Example: clockwise twice gives 90 and
     * then 180; an anti-clockwise turn after that gives -90 + 180 = 90. The total is not wrapped,
     * so it keeps growing with repeated turns in one direction.
     */
    public final void rotateImage(int degrees) {
        DocumentFile document = AddNewDocumentActivity2.this.document;
        try {
            // Uses the owner's size so that rotation keeps the quality chosen last.
            Bitmap unCompressedBitmap = decodeSampledBitmap(getApplicationContext(), fileUri, document.getOwner().getSize());
            int finalDegree = degrees + document.getRetryCount();
            Bitmap rotatedBitmap = storageHelper.rotateBitmap(unCompressedBitmap, finalDegree);
            File newFileToSave = storageHelper.saveBitmap(document.getFile(), rotatedBitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, true);
            document.setFile(newFileToSave);
            document.setPreviewFile(document.getFile());
            document.setSize(document.getFile().length() / 1024);
            // Stores the new total so the next rotation, or a quality change, starts from it.
            document.setRetryCount(finalDegree);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        refreshPreview();
    }

    /**
     * Redraws the screen from document: the quality radio, the preview bitmap, the type icon, the
     * size and the title. A null document shows a dialog that cannot be cancelled and closes the
     * activity when dismissed, which covers files that were rejected or failed to load.
     */
    public final void refreshPreview() {
        try {
            if (document == null) {
                new MaterialAlertDialogBuilder(AddNewDocumentActivity2.this)
                        .setCancelable(false)
                        .setTitle(R.string.oops)
                        .setMessage(R.string.text_no_documents_selected)
                        .setPositiveButton(R.string.action_close, AddNewDocumentActivity2.this::onNoDocumentDismissed)
                        .create().show();
                return;
            }
            File finalFileToSave = document.getPreviewFile();
            FileManager.DocumentType documentType = document.getSource();
            View nonImagePreview = findViewById(R.id.layoutAddNewDocumentFilePreview);
            ImageView mimeIcon = findViewById(R.id.imageAddNewDocumentIcon);
            TextView titleView = findViewById(R.id.textViewAddNewDocumentTitle);
            TextView documentSize = findViewById(R.id.textDocumentCameraImageSize);

            // Checks the radio that matches the document's owner; any other owner leaves all three
            // as they were.
            if (document.getOwner() == FileManager.FileOwner.LOW) {
                lowQualityButton.setChecked(true);
            } else if (document.getOwner() == FileManager.FileOwner.MID) {
                midQualityButton.setChecked(true);
            } else if (document.getOwner() == FileManager.FileOwner.HIGH) {
                highQualityButton.setChecked(true);
            }

            if (finalFileToSave != null && finalFileToSave.exists()) {
                imagePreview.setVisibility(View.VISIBLE);
                FileInputStream fis = new FileInputStream(finalFileToSave);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4, which halves the preview's memory;
                // it has no alpha channel.
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, bmOptions);
                fis.close();
                imagePreview.setImageBitmap(bitmap);
            }

            // Only images show the bare preview and enable the quality and rotate controls.
            if (documentType == FileManager.DocumentType.IMAGE) {
                nonImagePreview.setVisibility(View.GONE);
                imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imagePreview.setAlpha(1.0f);
                highQualityButton.setEnabled(true);
                midQualityButton.setEnabled(true);
                lowQualityButton.setEnabled(true);
                rotateClockButton.setEnabled(true);
                rotateAntiClockButton.setEnabled(true);
            } else {
                highQualityButton.setEnabled(false);
                midQualityButton.setEnabled(false);
                lowQualityButton.setEnabled(false);
                rotateClockButton.setEnabled(false);
                rotateAntiClockButton.setEnabled(false);
                if (finalFileToSave != null && finalFileToSave.exists()) {
                    imagePreview.setVisibility(View.VISIBLE);
                    // For non-image documents the page or thumbnail is dimmed behind the file icon
                    // and title.
                    imagePreview.setAlpha(0.4f);
                } else {
                    imagePreview.setVisibility(View.GONE);
                }
                nonImagePreview.setVisibility(View.VISIBLE);
                titleView.setText(document.getBaseName());

                // VIDEO and any other types keep whatever icon the layout already shows.
                if (documentType == FileManager.DocumentType.PDF) {
                    mimeIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.pdf));
                } else if (documentType == FileManager.DocumentType.DOC) {
                    mimeIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.doc));
                } else if (documentType == FileManager.DocumentType.XLS) {
                    mimeIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.xls));
                } else if (documentType == FileManager.DocumentType.PPT) {
                    mimeIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ppt));
                }
            }

            // The size string carries a "@@@" placeholder, which is replaced with the size in KB.
            documentSize.setText(getResources().getString(R.string.text_file_size_in_kb).replace("@@@", Long.toString(document.getSize())));

            // The activity holds one document, so the count is fixed.
            getSupportActionBar().setTitle("1 of 1");
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }
}
