/*
 * Brings one or more files from the camera, the gallery, device storage or a share into the app,
 * previews them in a swipeable pager and hands them back. readIntentExtras either starts one
 * picker or, for a share, opens a patient picker. onActivityResult or onPatientSelected then
 * collects Uris into selectedUris, and startFileProcessing turns them into DocumentFile entries in
 * documents on a background thread. The two lists are index-matched, and the pager shows pages
 * only while their sizes agree. For image pages, the quality radios and rotate buttons re-decode
 * the original file kept in uriFileMap and overwrite that page's file. The done button returns
 * documents in "scannedResult" or, when a patient was picked, opens that patient's document
 * screen.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import app.clinic.ProgressDialogFragment;

import app.clinic2.DocumentFile;
import app.clinic2.FileManager;

import app.clinic3.Patient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.helper.ViewPagerForPhotoView;
import in.lanbemex.android.views.TouchImageViewFling;

import app.util.AppUtils;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddNewDocumentActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Compared by name against the "imageMode" extra; SINGLE stops the gallery and storage pickers
     * from allowing several picks.
     */
    public enum ImageMode {SINGLE, MULTIPLE}
    
    
    /**
     * Clicking one re-encodes the current image page at that quality, and onPageSelected checks
     * the one matching the page's owner.
     */
    public RadioButton radioLowQuality, radioMidQuality, radioHighQuality;
    public TextView imageSizeText;
    public Button rotateAntiClockButton, rotateClockButton, setQualityButton;
    
    /**
     * Shared FileManager used for temp files, name and MIME lookup, bitmap saving and rotation.
     */
    public FileManager fileHelper = FileManager.getInstance();
    public ViewPagerForPhotoView previewPager;
    /**
     * Replaced on each showProcessingDialog call; dismissProcessingDialog tolerates null when none
     * has been shown yet.
     */
    public ProgressDialogFragment processingDialog;
    /**
     * Set only by onPatientSelected in the share flow; while it is null, the done button returns
     * documents to the caller instead of opening the patient screen.
     */
    public Patient selectedPatient;
    
    /**
     * Index-matched with documents: entry i is the source of documents entry i. It may be
     * reassigned to a subList view when trimmed to five.
     */
    public List<Uri> selectedUris = new ArrayList<>();
    /**
     * Maps each processed Uri to its resolved local file, the original that quality and rotation
     * changes decode from; a page whose Uri is missing here ignores those buttons.
     */
    public final Map<Uri, File> uriFileMap = new HashMap<>();
    /**
     * Appended to by processFiles on a background thread and read by the pager adapter on the UI
     * thread once refreshPreview has been posted.
     */
    public final ArrayList<DocumentFile> documents = new ArrayList<>();
    /**
     * Chooses PNG over JPEG for the camera file and for every bitmap this class saves.
     */
    public boolean saveAsPng = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_add_new_document);
        // Deletes old temp files on AsyncTask's background executor; onCreate carries on without
        // waiting for it.
        clearTempFilesAsync();
        
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is replaced with a close icon; its press arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        
        previewPager = findViewById(R.id.container);
        
        radioLowQuality = findViewById(R.id.radioDocumentCameraLowQuality);
        radioLowQuality.setOnClickListener(this);
        radioMidQuality = findViewById(R.id.radioDocumentCameraMidQuality);
        radioMidQuality.setOnClickListener(this);
        radioHighQuality = findViewById(R.id.radioDocumentCameraHighQuality);
        radioHighQuality.setOnClickListener(this);
        
        imageSizeText = findViewById(R.id.textDocumentCameraImageSize);

        rotateAntiClockButton = findViewById(R.id.buttonDocumentCameraRotateAntiClock);
        rotateAntiClockButton.setOnClickListener(this);
        rotateClockButton = findViewById(R.id.buttonDocumentCameraRotateClock);
        rotateClockButton.setOnClickListener(this);
        setQualityButton = findViewById(R.id.buttonDocumentCameraSetQuality);
        setQualityButton.setOnClickListener(this);
        
        // Runs after every view is bound, because it may launch a picker and it registers the page
        // listener that uses these views.
        readIntentExtras();
    }
    
    /**
     * Two independent entry paths are checked in turn: "selectContent" launches one picker, and an
     * EXTRA_STREAM share opens the patient picker.
     */
    public final void readIntentExtras()
    {
        Intent intent = getIntent();
        
        if (intent.hasExtra("selectContent"))
        {
            if(getIntent().hasExtra("saveImagesAsPNG"))
            {
                saveAsPng = getIntent().getBooleanExtra("saveImagesAsPNG", false);
            }
            
            boolean singleImageSelection = false;
            // Any "imageMode" other than SINGLE, or none at all, lets the pickers return several
            // items.
            if(getIntent().hasExtra("imageMode") && getIntent().getStringExtra("imageMode").equals(ImageMode.SINGLE.name()))
            {
                singleImageSelection = true;
            }
            
            // 4: camera, 5: gallery, 8: storage
            int contentType = getIntent().getIntExtra("selectContent", 4);
            // Each picker uses the request code that onActivityResult switches on; a contentType
            // other than 4, 5 or 8 launches nothing.
            if(contentType == 4)
            {
                openCamera();
            }
            else if(contentType == 5)
            {
                pickImage(singleImageSelection);
            }
            else if(contentType == 8)
            {
                pickDocument(singleImageSelection);
            }
        }
        
        String action = intent.getAction();
        String type = intent.getType();
        
        if(intent.hasExtra(Intent.EXTRA_STREAM))
        {
            PatientPickerFragment patientPickerFragment = new PatientPickerFragment("Pick patient to attach this document.", null, false);
            patientPickerFragment.show(getSupportFragmentManager(), PatientPickerFragment.class.getSimpleName());
            // The listener is attached after show; a selection goes to onPatientSelected, which
            // also dismisses the picker.
            patientPickerFragment.setOnPatientSelectListener2((patient) -> onPatientSelected(action, type, patientPickerFragment, patient));
        }
        
        // Registered on every path. It fires only on page changes, not for the first page after
        // setAdapter, so refreshPreview and startFileProcessing set up page 0 themselves.
        previewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                DocumentFile currentDocument = documents.get(position);
                
                refreshControlsForPage(AddNewDocumentActivity.this, position);
                
                // Only image pages use the quality owner. setChecked does not call the
                // OnClickListener, so syncing the radio here does not start a re-encode.
                if(currentDocument.getSource() == FileManager.DocumentType.IMAGE)
                {
                    if (currentDocument.getOwner() == FileManager.FileOwner.LOW)
                    {
                        getLowQualityButton(AddNewDocumentActivity.this).setChecked(true);
                    }
                    else if (currentDocument.getOwner() == FileManager.FileOwner.MID)
                    {
                        getMidQualityButton(AddNewDocumentActivity.this).setChecked(true);
                    }
                    else if (currentDocument.getOwner() == FileManager.FileOwner.HIGH)
                    {
                        getHighQualityButton(AddNewDocumentActivity.this).setChecked(true);
                    }
                }
                
                // Replaces the "@@@" placeholder with the size in KB, for example 250 for a
                // 256,000 byte file.
                getImageSizeText(AddNewDocumentActivity.this).setText(getResources().getString(R.string.text_file_size_in_kb).replace("@@@", Long.toString(currentDocument.getSize())));
                // Leads to onPrepareOptionsMenu, which rewrites the "N of M" title for the new
                // page.
                invalidateOptionsMenu();
            }
        });
    }
    
    
    private void onPatientSelected(String action, String type, PatientPickerFragment patientPickerFragment, Patient patient)
    {
        // A null patient finishes the activity without touching the shared files.
        if(patient == null)
        {
            finish();
            return;
        }
    
        this.selectedPatient = patient;
    
        AppUtils.loadPreferences(getApplicationContext());
        AppUtils.startDocumentServices(getApplicationContext());
        
        // Both branches need a non-null MIME type on the share intent; any other action adds
        // nothing and only dismisses the picker.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            Uri sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (sharedUri != null)
            {
                selectedUris.add(sharedUri);
                startFileProcessing(selectedUris, "retryFileSelection");
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
        {
            ArrayList<Uri> sharedUri = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (sharedUri != null)
            {
                selectedUris.addAll(sharedUri);
                // More than five shared items keeps the first five, so seven shared files leave
                // indexes 0 to 4. The snackbar stays until acted on, and its action finishes the
                // activity.
                if (selectedUris.size() > 5)
                {
                    selectedUris = selectedUris.subList(0, 5);
                    Snackbar snackbar = Snackbar.make(previewPager, String.format(getString(R.string.text_max_selected_documents), 5), Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_choose_again, this::closeActivity);
                    snackbar.show();
                }
                startFileProcessing(selectedUris, "retryFileSelection");
            }
        }
    
        patientPickerFragment.dismiss();
    }
    
    private void closeActivity(View view)
    {
        finish();
    }
    
    private void clearTempFiles()
    {
        fileHelper.deleteTempFiles(getApplicationContext());
    }
    
    /**
     * Runs clearTempFiles on a background thread; used at start-up and when the close icon is
     * pressed.
     */
    public void clearTempFilesAsync()
    {
        AsyncTask.execute(this::clearTempFiles);
    }

    /**
     * Gallery picker answered with request code 1; onActivityResult reads either ClipData or
     * getData, so single and multiple results are both handled.
     */
    public void pickImage(boolean singleImageSelection)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if(!singleImageSelection)
        {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_picture)), 1);
    }

    /**
     * Creates the target file and records its file Uri in selectedUris before launching, because
     * the camera branch of onActivityResult reads nothing from the result and processes
     * selectedUris as it stands.
     */
    public void openCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cameraFile = fileHelper.createFile(getApplicationContext(), saveAsPng ? "png" : "jpeg", true);
        boolean isDirectoryCreated = cameraFile.getParentFile().mkdirs();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext().getApplicationContext(), "in.lanbemex.android.fileprovider", cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        }
        else
        {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        }
        
        selectedUris.add(Uri.fromFile(cameraFile));
        startActivityForResult(intent, 2);
    }

    public void pickDocument(boolean singleImageSelection)
    {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("application/*");
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{ "application/*", "image/*", "audio/*", "text/comma-separated-values", "text/csv"});
        if(!singleImageSelection)
        {
            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(chooseFile, 3);
    }
    

    /**
     * Any non-OK result, including a cancelled picker or camera, finishes the activity. An
     * exception while collecting Uris shows a non-cancelable error dialog whose only button
     * finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK)
        {
            try
            {
                // 1: gallery picker, 2: camera, 3: file attachment
                switch (requestCode)
                {
                    case 1:
                        FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE");
                        // A null result Intent is recorded as a non-fatal report and ends the
                        // activity.
                        if (data == null)
                        {
                            FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE Data is null");
                            FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("PICKFILE_REQUEST_CODE Data is null"));
                            finish();
                            return;
                        }
                        
                        ClipData clipData = data.getClipData();
                        // A single pick arrives in getData and a multiple pick in ClipData.
                        if (clipData == null)
                        {
                            selectedUris.add(data.getData());
                            FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE Single File Selected");
                        }
                        else
                        {
                            for (int i = 0; i < clipData.getItemCount(); i++)
                            {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                selectedUris.add(uri);
                            }
                            FirebaseCrashlytics.getInstance().log("PICKFILE_REQUEST_CODE Multiple Files Selected: " + clipData.getItemCount());
                        }
                        
                        // Seven picked images keep the first five. The snackbar action sets
                        // "retryGallerySelection" as the result and finishes.
                        if (selectedUris.size() > 5)
                        {
                            selectedUris = selectedUris.subList(0, 5);
                            Snackbar snackbar = Snackbar.make(setQualityButton, String.format(getString(R.string.text_max_selected_documents), 5), Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_choose_again, this::returnRetryResult);
                            snackbar.show();
                        }
                        startFileProcessing(selectedUris, "retryGallerySelection");
                        break;
                    case 2:
                        FirebaseCrashlytics.getInstance().log("START_CAMERA_REQUEST_CODE");
                        // The camera's Uri was already added by openCamera before launch.
                        startFileProcessing(selectedUris, "retryCameraSelection");
                        break;
                    case 3:
                        FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE");
                        
                        if (data == null)
                        {
                            FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE Data is null");
                            FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("REQUEST_CODE_ATTACH_FILE Data is null"));
                            finish();
                            return;
                        }
                        
                        // Same ClipData or getData split as the gallery case, without the
                        // five-item cap.
                        if(data.getClipData() != null)
                        {
                            int count = data.getClipData().getItemCount();
                            
                            for(int i = 0; i < count; i++)
                            {
                                Uri fileUri = data.getClipData().getItemAt(i).getUri();
                                selectedUris.add(fileUri);
                            }
                            
                            FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE Multiple Files Selected: " + data.getClipData().getItemCount());
                        }
                        else
                        {
                            Uri fileUri = data.getData();
                            selectedUris.add(fileUri);
                            FirebaseCrashlytics.getInstance().log("REQUEST_CODE_ATTACH_FILE Single File Selected");
                        }
                        startFileProcessing(selectedUris, "retryFileSelection");
                        break;
                }
                // Recorded right after processing is started, while the background work may still
                // be running.
                FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("Added All files to preview"));
            }
            catch (final Exception e)
            {
                dismissProcessingDialog();
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.msg_app_error_contact_support)
                    .setPositiveButton(R.string.action_close, this::onErrorDismissed)
                    .create()
                    .show();
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else
        {
            finish();
        }
    }
    
    public final void dismissProcessingDialog()
    {
        if(processingDialog == null)
        {
            return;
        }
        
        processingDialog.dismiss();
    }
    
    private void onErrorDismissed(DialogInterface dialogInterface, int i)
    {
        finish();
    }
    
    /**
     * An empty or null list does no work: with no documents it finishes, and either way it
     * rebuilds the pager and control visibility, which the skip path relies on when the skipped
     * Uri was the last. Otherwise the processing dialog is shown and processFiles runs on a
     * background thread.
     */
    public final void startFileProcessing(final List<Uri> selectedOriginalFileList, final String retryAction)
    {
        if (selectedOriginalFileList == null || selectedOriginalFileList.size() == 0)
        {
            if(documents.size() == 0)
            {
                // finish only schedules closing, so the lines below still run.
                finish();
            }
            
            PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
            previewPager.setAdapter(pagerAdapter);
            updateControlVisibility(0);
            return;
        }
        
        final FileManager fileHelper = FileManager.getInstance();
        showProcessingDialog();
        
        AsyncTask.execute(() -> processFiles(selectedOriginalFileList, fileHelper, retryAction));
    }
    
    public final void showProcessingDialog()
    {
        processingDialog = ProgressDialogFragment.createWithMessage("Processing");
        processingDialog.show(getSupportFragmentManager());
    }
    
    /**
     * Runs off the UI thread. Each Uri is resolved to a file, recorded in uriFileMap and
     * classified by MIME type, and each success appends one document, so documents.size() marks
     * how far the batch got. The first failure shows the skip/retry dialog and returns, leaving
     * later Uris unprocessed; refreshPreview is posted only when all succeed. Exceptions from the
     * add methods land in the catch as a generic error.
     */
    private void processFiles(List selectedOriginalFileList, FileManager fileHelper, String retryAction)
    {
        try {
            for (int i = 0; i < selectedOriginalFileList.size(); i++) {
                Uri uri = (Uri) selectedOriginalFileList.get(i);
                final String fileName = fileHelper.getFileName(getApplicationContext(), uri);

                final File selectedFile = fileHelper.resolveFile(getApplicationContext(), uri);
                if (selectedFile == null || !selectedFile.exists()) {
                    showFileErrorDialog(selectedOriginalFileList, "File not found", "File is not found on device, do you want to skip it?", retryAction);
                    return;
                }

                uriFileMap.put(uri, selectedFile);

                Log.i("AddNewDocumentActivity", "Uri: " + selectedFile.getName());
                String mimeType = fileHelper.getMimeType(getApplicationContext(), selectedFile);
                // A null MIME type gives "unknown", which matches no branch and ends in the
                // unsupported-type dialog; "image/png" gives "image".
                String mimeBase = mimeType != null ? mimeType.split("/")[0] : "unknown";
                
                if (mimeType != null && mimeType.equalsIgnoreCase("application/pdf"))
                {
                    addDocumentPreview(selectedFile, fileName, FileManager.DocumentType.PDF);
                }
                else if (mimeType != null && (mimeType.equalsIgnoreCase("application/msword") || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")))
                {
                    // The limit is 5 * 1024 KB, that is 5 MB, and integer division rounds down:
                    // 5,243,903 bytes is 5120 KB and passes, while 5,243,904 bytes is 5121 KB and
                    // is rejected.
                    if (selectedFile.length() / 1024 > 5 * 1024)
                    {
                        showFileErrorDialog(selectedOriginalFileList, getString(R.string.error_file_size_bigger_title), String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), fileName, FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(selectedFile.length() / 1024)), retryAction);
                        return;
                    }
                    
                    addDocumentPreview(selectedFile, fileName, FileManager.DocumentType.DOC);
                }
                else if (mimeType != null && (mimeType.equalsIgnoreCase("application/vnd.ms-excel") || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") || mimeType.equalsIgnoreCase("text/csv") || mimeType.equalsIgnoreCase("text/comma-separated-values")))
                {
                    // Same 5120 KB limit as the Word branch.
                    if (selectedFile.length() / 1024 > 5 * 1024)
                    {
                        showFileErrorDialog(selectedOriginalFileList, getString(R.string.error_file_size_bigger_title), String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), fileName, FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(selectedFile.length() / 1024)), retryAction);
                        return;
                    }
                    
                    addDocumentPreview(selectedFile, fileName, FileManager.DocumentType.XLS);
                }
                else if (mimeType != null && (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint") || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation") || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slideshow")))
                {
                    // Same 5120 KB limit again, for presentations.
                    if (selectedFile.length() / 1024 > 5 * 1024)
                    {
                        showFileErrorDialog(selectedOriginalFileList, getString(R.string.error_file_size_bigger_title), String.format(Locale.getDefault(), getString(R.string.error_file_size_bigger), fileName, FileManager.getInstance().formatSize(5 * 1024), FileManager.getInstance().formatSize(selectedFile.length() / 1024)), retryAction);
                        return;
                    }
                    
                    addDocumentPreview(selectedFile, fileName, FileManager.DocumentType.PPT);
                }
                else if(mimeBase.equalsIgnoreCase("image"))
                {
                    // Images have no size limit; they are re-encoded at MID quality instead.
                    addImagePreview(selectedFile, fileName);
                }
                else
                {
                    showFileErrorDialog(selectedOriginalFileList, getString(R.string.error_file_type_not_supported_title), String.format(Locale.getDefault(), getString(R.string.error_file_type_not_supported), fileName), retryAction);
                    return;
                }
            }
            
            // Posted to the UI thread because refreshPreview touches views.
            runOnUiThread(this::refreshPreview);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            showFileErrorDialog(selectedOriginalFileList, "Error adding file", "File cannot be added, please try again.", retryAction);
        }
    }
    
    /**
     * Adds a non-image document whose file is the original and whose preview file is a new temp
     * file. processFiles passes only PDF, DOC, XLS and PPT here. Save failures are rethrown as
     * IllegalStateException for processFiles to catch, while a failed PDF render only leaves the
     * bitmap null.
     */
    public void addDocumentPreview(File attachedFile, String fileName, FileManager.DocumentType documentType)
    {
        if(attachedFile == null || !attachedFile.exists())
        {
            return;
        }
        
        Bitmap bitmap = null;
        if(documentType == FileManager.DocumentType.PDF)
        {
            try {
                ArrayList<Bitmap> bitmaps = in.lanbemex.android.PDFManager.PdfGenerator.renderPdfPages(attachedFile);
                if(bitmaps != null && bitmaps.size() > 0)
                {
                    // Only the first rendered page becomes the thumbnail.
                    bitmap = bitmaps.get(0);
                }
            } catch (LanbeMexException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        else if(documentType == FileManager.DocumentType.VIDEO)
        {
            bitmap = ThumbnailUtils.createVideoThumbnail(attachedFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        }
        
        File outputFile = fileHelper.createFile(getApplicationContext(), fileHelper.getFileExtension(attachedFile), false);
        try {
            // Only a PDF that rendered a page, or a video, gets a bitmap written. For other types
            // outputFile stays as createFile returned it, and the preview fragment shows an
            // image only if that file exists.
            if((bitmap != null && documentType == FileManager.DocumentType.PDF) || documentType == FileManager.DocumentType.VIDEO)
            {
                outputFile = fileHelper.saveBitmap(outputFile, bitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
            }
    
            long fileSize = attachedFile.length();
            // Size is the original's length in KB, rounded down, so a 1,500 byte file shows as 1.
            fileSize = fileSize / 1024;
            // Owner is MID for every document, though only image pages read it.
            documents.add(new DocumentFile(attachedFile, outputFile, fileName, fileSize, documentType, FileManager.FileOwner.MID));
        } catch (LanbeMexException | IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Decodes the original downsampled toward MID's size and saves it as a new temp file, which
     * becomes both the document's file and its preview; the original stays reachable only through
     * uriFileMap. The size shown is that of the compressed output.
     */
    public final void addImagePreview(File attachedFile, String fileName)
    {
        if(attachedFile == null || !attachedFile.exists())
        {
            return;
        }
        
        File compressedImage = fileHelper.createFile(getApplicationContext(), saveAsPng ? "png" : "jpeg", false);
        try
        {
            Bitmap bitmap = decodeSampledBitmap(getApplicationContext(), Uri.fromFile(attachedFile), FileManager.FileOwner.MID.getSize());
            File outputFile = fileHelper.saveBitmap(compressedImage, bitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
            
            long fileSize = outputFile.length();
            fileSize = fileSize / 1024;
            documents.add(new DocumentFile(outputFile, outputFile, fileName, fileSize, FileManager.DocumentType.IMAGE, FileManager.FileOwner.MID));
        } catch (LanbeMexException | IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // Every action applies to the page currently shown in the pager.
        if (v.getId() == R.id.radioDocumentCameraLowQuality)
        {
            requestQualityChange(previewPager.getCurrentItem(), FileManager.FileOwner.LOW);
        }
        else if (v.getId() == R.id.radioDocumentCameraMidQuality)
        {
            requestQualityChange(previewPager.getCurrentItem(), FileManager.FileOwner.MID);
        }
        else if (v.getId() == R.id.radioDocumentCameraHighQuality)
        {
            requestQualityChange(previewPager.getCurrentItem(), FileManager.FileOwner.HIGH);
        }
        else if (v.getId() == R.id.buttonDocumentCameraRotateAntiClock)
        {
            // Negative degrees turn anticlockwise; the sign is kept when rotatePage adds the
            // stored angle.
            requestRotation(previewPager.getCurrentItem(), -90);
        }
        else if (v.getId() == R.id.buttonDocumentCameraRotateClock)
        {
            requestRotation(previewPager.getCurrentItem(), 90);
        }
        else if (v.getId() == R.id.buttonDocumentCameraSetQuality)
        {
            // With no patient, documents go back under "scannedResult"; the same key carries a
            // retry action String on the retry paths.
            if(selectedPatient == null)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("scannedResult", documents);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else
            {
                // The list has one option at index 0; -1 preselects nothing, and tapping the
                // option calls onSaveAsSelected at once.
                new MaterialAlertDialogBuilder(v.getContext())
                        .setTitle(R.string.text_save_as)
                        .setSingleChoiceItems(new String[]{"Attached Document"}, -1, this::onSaveAsSelected)
                        .setNegativeButton(R.string.action_cancel, null)
                        .create()
                        .show();
            }
        }
    }
    
    /**
     * NEW_TASK with CLEAR_TASK replaces the whole task with the document viewer, so back does not
     * return here. The patient goes under "patientId" as its getUpdatedAtValue.
     */
    private void onSaveAsSelected(DialogInterface dialogInterface, int which)
    {
        if (which == 0)
        {
            Intent intent = new Intent(this, PatientDocumentViewActivity.class);
            intent.putExtra("patientId", selectedPatient.getUpdatedAtValue());
            intent.putExtra("scannedResult", documents);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
    }
    
    /**
     * Offers three ways out of a failed file: skip it and continue, set retryAction as the result
     * and finish, or discard everything. The dialog is not cancelable, so one of them must be
     * chosen.
     */
    private void showSkipRetryDialog(String title, String message, final List uris, String retryAction)
    {
        dismissProcessingDialog();
        
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.text_action_skip, (dialogInterface, i) ->
                {
                    // The failed Uri is the first one without a document. It is removed so the lists
                    // stay matched, and processing continues with the Uris after it.
                    if (documents.size() < selectedUris.size())
                    {
                        // With 4 Uris and 2 documents, index 2 (the failed Uri) is removed,
                        // leaving 3 Uris, and subList(2, 3) processes only the last one. If the
                        // failed Uri was the last, the sublist is empty and startFileProcessing
                        // just rebuilds the pager.
                        selectedUris.remove(documents.size());
                        startFileProcessing(selectedUris.subList(documents.size(), selectedUris.size()), retryAction);
                    }
                    else
                    {
                        // Every Uri already has a document, so nothing is left; the activity
                        // closes only if there is nothing to show.
                        if(documents.isEmpty())
                        {
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.action_retry, (dialogInterface, i) ->
                {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("scannedResult", retryAction);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                })
                .setNeutralButton(R.string.action_discard_documents, (dialogInterface, i) -> finish())
                .create()
                .show();
    }
    
    public final void showFileErrorDialog(final List<Uri> uris, String title, String message, String retryAction)
    {
        // Callable from the background processing thread; the dialog is built on the UI thread.
        runOnUiThread(() -> showSkipRetryDialog(title, message, uris, retryAction));
    }
    
    /**
     * Snackbar action for the gallery cap: returns "retryGallerySelection" as the result and
     * finishes.
     */
    private void returnRetryResult(View view)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("scannedResult", "retryGallerySelection");
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    
    
    /**
     * Ignores pages whose Uri was never resolved, then re-encodes on a background thread behind
     * the processing dialog. The position indexes both selectedUris and documents, which relies on
     * their matching order.
     */
    public final void requestQualityChange(int position, final FileManager.FileOwner owner)
    {
        if (!uriFileMap.containsKey(selectedUris.get(position)))
        {
            return;
        }
        
        showProcessingDialog();
        AsyncTask.execute(() -> applyQualityToPage(position, owner));
    }
    
    /**
     * Decodes from the original file, not the page's current one, so switching LOW then HIGH does
     * not compound the earlier loss. If decoding or saving fails nothing is updated, but the page
     * is still refreshed and the dialog dismissed.
     */
    private void applyQualityToPage(int position, FileManager.FileOwner owner)
    {
        DocumentFile currentDocument = documents.get(position);
        try
        {
            Bitmap bitmap = decodeSampledBitmap(getApplicationContext(), Uri.fromFile(uriFileMap.get(selectedUris.get(position))), owner.getSize());
            currentDocument.setFile(fileHelper.saveBitmap(currentDocument.getFile(), bitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, true));
            // The overwritten file doubles as the preview, as in addImagePreview.
            currentDocument.setPreviewFile(currentDocument.getFile());
            currentDocument.setSize(currentDocument.getFile().length() / 1024);
            currentDocument.setOwner(owner);
            // The stored angle is reset because the fresh decode has no rotation, so earlier
            // rotations are dropped by a quality change.
            currentDocument.setRetryCount(0);
        } catch (LanbeMexException | IOException e) {
            e.printStackTrace();
        }
        
        runOnUiThread(() -> refreshPageAfterQuality(position, currentDocument));
    }
    
    private void refreshPageAfterQuality(int position, DocumentFile currentDocument)
    {
        // setAdapter sends the pager back to page 0, so the page is restored without animation
        // before the size text is updated.
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        previewPager.setAdapter(pagerAdapter);
        previewPager.setCurrentItem(position, false);
        imageSizeText.setText(getResources().getString(R.string.text_file_size_in_kb).replace("@@@", Long.toString(currentDocument.getSize())));
        dismissProcessingDialog();
    }
    
    public final void requestRotation(int position, int degrees)
    {
        if (!uriFileMap.containsKey(selectedUris.get(position)))
        {
            return;
        }
        
        showProcessingDialog();
        AsyncTask.execute(() -> rotatePage(position, degrees));
    }
    
    /**
     * Each step re-decodes the unrotated original at the page's current owner size and rotates it
     * by the running total. Two clockwise taps store 90, then 180; an anticlockwise tap after that
     * rotates the original by 90. The total goes into the retry count field and is not wrapped, so
     * four clockwise taps store 360.
     */
    private void rotatePage(int position, int degrees)
    {
        DocumentFile currentDocument = documents.get(position);
        try
        {
            Bitmap bitmap = decodeSampledBitmap(getApplicationContext(), Uri.fromFile(uriFileMap.get(selectedUris.get(position))), currentDocument.getOwner().getSize());
            // The original is decoded again, so the stored angle is added up
            degrees += currentDocument.getRetryCount();
            bitmap = fileHelper.rotateBitmap(bitmap, degrees);
            currentDocument.setFile(fileHelper.saveBitmap(currentDocument.getFile(), bitmap, saveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, true));
            currentDocument.setPreviewFile(currentDocument.getFile());
            currentDocument.setSize(currentDocument.getFile().length() / 1024);
            currentDocument.setRetryCount(degrees);
        } catch (LanbeMexException | IOException e) {
            e.printStackTrace();
        }
        
        runOnUiThread(() -> refreshPageAfterRotation(position, currentDocument));
    }
    
    private void refreshPageAfterRotation(int position, DocumentFile currentDocument)
    {
        // Same rebuild as after a quality change: new adapter, back to the rotated page, fresh
        // size text, dialog dismissed.
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        previewPager.setAdapter(pagerAdapter);
        previewPager.setCurrentItem(position, false);
        imageSizeText.setText(getResources().getString(R.string.text_file_size_in_kb).replace("@@@", Long.toString(currentDocument.getSize())));
        dismissProcessingDialog();
    }

    /**
     * Runs on the UI thread after a whole batch succeeds. It shows page 0 and sets that page's
     * controls by hand since onPageSelected does not fire for the first page; with no documents it
     * finishes instead.
     */
    private void refreshPreview()
    {
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        previewPager.setAdapter(pagerAdapter);
        updateControlVisibility(0);
        dismissProcessingDialog();
        
        if(documents.isEmpty())
        {
            finish();
            return;
        }
        
        imageSizeText.setText(getResources().getString(R.string.text_file_size_in_kb).replace("@@@", Long.toString(documents.get(0).getSize())));
        // Page 0 of three documents gives "1 of 3".
        getSupportActionBar().setTitle((previewPager.getCurrentItem() + 1) + " of " + documents.size());
    }

    /**
     * Shows the quality radios and rotate buttons only for IMAGE pages and hides them with GONE
     * for any other source; the done button and size text are left alone. Each view is changed
     * only when its visibility differs.
     */
    public final void updateControlVisibility(final int position)
    {
        if (documents == null || documents.isEmpty())
        {
            return;
        }

        int imageViewVisibility = documents.get(position).getSource() == FileManager.DocumentType.IMAGE ? View.VISIBLE : View.GONE;
        if (radioLowQuality.getVisibility() != imageViewVisibility)
        {
            radioLowQuality.setVisibility(imageViewVisibility);
        }
        if (radioMidQuality.getVisibility() != imageViewVisibility)
        {
            radioMidQuality.setVisibility(imageViewVisibility);
        }
        if (radioHighQuality.getVisibility() != imageViewVisibility)
        {
            radioHighQuality.setVisibility(imageViewVisibility);
        }
        if (rotateAntiClockButton.getVisibility() != imageViewVisibility)
        {
            rotateAntiClockButton.setVisibility(imageViewVisibility);
        }
        if (rotateClockButton.getVisibility() != imageViewVisibility)
        {
            rotateClockButton.setVisibility(imageViewVisibility);
        }
    }

    /**
     * Decodes the Uri with a power-of-two inSampleSize, so neither side drops below size when it
     * can be avoided. A size of 0 decodes at full resolution. Any Throwable, including
     * OutOfMemoryError, is rethrown as LanbeMexException.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri originalImageUri, int size) throws LanbeMexException
    {
        try {
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(originalImageUri,"r");

            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only outWidth and outHeight, no pixels.
            BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);

            // Calculate inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            if (size != 0)
            {
                int scale = 1;
                // A 4000 x 3000 image with size 1000: scale 1 passes (2000 and 1500 both reach
                // 1000), then scale 2 stops because 3000 / 2 / 2 = 750 is below 1000, so
                // inSampleSize is 2 and the bitmap is about 2000 x 1500.
                while (options.outWidth / scale / 2 >= size
                    && options.outHeight / scale / 2 >= size)
                {
                    scale *= 2;
                }
    
                options2.inSampleSize = scale;
            }

            // Decode with inSampleSize
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options2);
            afd.close();

            return bitmap;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new LanbeMexException(e.getMessage());
        }
    }


    /**
     * Shows the preview of one selected document.
     */
    public static class PreviewFragment extends Fragment
    {

        /**
         * The page's DocumentFile travels as a Parcelable argument, so the fragment builds its
         * view from its arguments alone.
         */
        public static PreviewFragment newInstance(int sectionNumber1, DocumentFile currentDocument)
        {
            PreviewFragment fragment = new PreviewFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber1);
            args.putParcelable("current_document", currentDocument);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_add_new_document, container, false);
            try
            {
                DocumentFile currentDocument = getArguments().getParcelable("current_document");
                File currentFile = currentDocument.getPreviewFile();
                FileManager.DocumentType source = currentDocument.getSource();
                
                TouchImageViewFling imageView = rootView.findViewById(R.id.imageAddNewDocumentPreview);
                View addNewDocumentLayout = rootView.findViewById(R.id.layoutAddNewDocumentFilePreview);
                ImageView imageIcon = rootView.findViewById(R.id.imageAddNewDocumentIcon);
                TextView fileNameTextView = rootView.findViewById(R.id.textViewAddNewDocumentTitle);
                
                // The preview file is drawn whenever it exists, whatever the source.
                if(currentFile != null && currentFile.exists())
                {
                    imageView.setVisibility(View.VISIBLE);
    
                    FileInputStream fis = new FileInputStream(currentFile);
                    // Decode the preview as RGB_565
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, halving preview
                    // memory but dropping alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                    imageView.setImageBitmap(bitmap);
                }
                
                // Image pages show only the picture at full opacity; other sources show their
                // thumbnail, if any, at 0.4 alpha behind the file name and a type icon.
                if(source == FileManager.DocumentType.IMAGE)
                {
                    addNewDocumentLayout.setVisibility(View.GONE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setAlpha(1.0f);
                }
                else
                {
                    if(currentFile != null && currentFile.exists())
                    {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setAlpha(0.4f);
                    }
                    else
                    {
                        imageView.setVisibility(View.GONE);
                    }
                    
                    addNewDocumentLayout.setVisibility(View.VISIBLE);
                    fileNameTextView.setText(currentDocument.getBaseName());
                    
                    // Sources without a branch here, such as VIDEO, get no icon.
                    if(source == FileManager.DocumentType.PDF)
                    {
                        imageIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.pdf));
                    }
                    else if(source == FileManager.DocumentType.DOC)
                    {
                        imageIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.doc));
                    }
                    else if(source == FileManager.DocumentType.XLS)
                    {
                        imageIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.xls));
                    }
                    else if(source == FileManager.DocumentType.PPT)
                    {
                        imageIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ppt));
                    }
                }
            }
            catch (IOException e)
            {
                // An IOException leaves the view as far as it got, and it is still returned.
                e.printStackTrace();
            }

            return rootView;
        }
    }

    /**
     * A new adapter is created on every refresh, over the same activity lists.
     */
    public class PreviewPagerAdapter extends FragmentPagerAdapter
    {
        public PreviewPagerAdapter(FragmentManager supportFragmentManager)
        {
            // 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT: only the visible page's fragment is
            // resumed.
            super(supportFragmentManager, 1);
        }
        
        @Override
        public int getCount()
        {
            // No pages while the lists differ in size, for example 3 Uris with 2 documents gives 0
            // pages, so a partly processed batch is never shown.
            if(getDocuments(AddNewDocumentActivity.this).size() != getSelectedUris(AddNewDocumentActivity.this).size())
            {
                return 0;
            }
            return getDocuments(AddNewDocumentActivity.this).size();
        }
        
        @Override
        public Fragment getItem(final int i)
        {
            return PreviewFragment.newInstance(i, (DocumentFile) getDocuments(AddNewDocumentActivity.this).get(i));
        }
        
        @Override
        public CharSequence getPageTitle(final int position)
        {
            // No page titles; the action bar shows the "N of M" position instead.
            return null;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The close icon deletes temp files in the background and finishes; the event still
        // reaches the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                clearTempFilesAsync();
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        if(getSupportActionBar() == null)
        {
            return super.onPrepareOptionsMenu(menu);
        }
    
        // Also reached through invalidateOptionsMenu from onPageSelected, which keeps the title in
        // step with the pager.
        getSupportActionBar().setTitle((previewPager.getCurrentItem() + 1) + " of " + documents.size());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Static accessors used by the pager adapter and the page listener; each returns the live
     * field itself.
     */
    public static List getSelectedUris(AddNewDocumentActivity addImageActivity)
    {
        return addImageActivity.selectedUris;
    }

    public static RadioButton getLowQualityButton(AddNewDocumentActivity addImageActivity)
    {
        return addImageActivity.radioLowQuality;
    }

    public static RadioButton getMidQualityButton(AddNewDocumentActivity addImageActivity)
    {
        return addImageActivity.radioMidQuality;
    }

    public static RadioButton getHighQualityButton(AddNewDocumentActivity addImageActivity)
    {
        return addImageActivity.radioHighQuality;
    }

    public static TextView getImageSizeText(AddNewDocumentActivity addImageActivity)
    {
        return addImageActivity.imageSizeText;
    }

    public static ArrayList getDocuments(AddNewDocumentActivity addImageActivity)
    {
        return addImageActivity.documents;
    }

    /**
     * Lets the page listener set control visibility for the newly selected position.
     */
    public static void refreshControlsForPage(AddNewDocumentActivity addNewDocumentActivity, int position)
    {
        addNewDocumentActivity.updateControlVisibility(position);
    }
}
