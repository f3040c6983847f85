/*
 * Previews a visit's prescription as PDF pages and sends it on. The prescription is built by
 * PrescriptionPrinter for the "extraPatientId" patient and "extraVisitId" visit in the
 * "extraSelectedLanguage" language, with the vitals charts ("extraSelectedChart") and documents
 * ("extraSelectedDocuments") chosen before. The printed page is laid out in a WebView and drawn
 * into an A4 PDF, page by page; the pages are shown one at a time. The PDF can be e-mailed or
 * printed here. With "printViaStaff" it is handed to the staff instead: it is filed as the
 * patient's document, marked for the staff upload, and the staff print record names it, so the
 * receptionist app can download and print the latest prescription.
 */
package in.lanbemex.android.PDFManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.adapter.PrescriptionPrinter;
import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.LanbeMexApiManager;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PDFVisitPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /** A4 in PostScript points, the page size PdfGenerator uses. */
    public static final int PAGE_WIDTH = 597;
    public static final int PAGE_HEIGHT = 842;

    public Patient patient;
    public Visit visit;
    /**
     * Set from the "printViaStaff" extra; it decides whether the staff button is shown at all.
     */
    public boolean printViaStaff;
    public PrescriptionPrinter prescriptionPrinter;
    /**
     * Null until generatePdf has written the PDF; the e-mail, print and staff buttons stay
     * disabled until then, so their handlers always find it set.
     */
    public File pdfFile;
    /**
     * One rendered image per PDF page; currentPage is a 0-based index into this list, kept between
     * 0 and size - 1 by the page buttons.
     */
    public final ArrayList<Bitmap> pageBitmaps = new ArrayList<>();
    public int currentPage = 0;

    public WebView layoutView;
    public TextView generatingText;
    public ImageView previewImage;
    public TextView pageNumberText;
    public Button emailButton;
    public Button printButton;
    public Button staffButton;

    /**
     * Turns content URIs into files by their path only; a null list gives an empty list, never
     * null.
     */
    private static ArrayList<File> filesOf(ArrayList<Uri> uris) {
        ArrayList<File> files = new ArrayList<>();
        if (uris != null) {
            for (Uri uri : uris) {
                files.add(new File(uri.getPath()));
            }
        }
        return files;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfvisit_preview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; onOptionsItemSelected treats it as closing the preview.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutView = findViewById(R.id.webViewVisitPdfLayout);
        generatingText = findViewById(R.id.textViewPdfGeneratingHolder);
        previewImage = findViewById(R.id.imageViewVisitPdfPage);
        pageNumberText = findViewById(R.id.textViewPreviewPageNumber);
        Button nextButton = findViewById(R.id.buttonPrintPreviewNextPage);
        Button previousButton = findViewById(R.id.buttonPrintPreviewPreviousPage);
        emailButton = findViewById(R.id.buttonSendEmail);
        printButton = findViewById(R.id.buttonPrintVisit);
        staffButton = findViewById(R.id.buttonPrintViaStaff);

        Intent intent = getIntent();
        patient = RealmController.getInstance().getPatientById(intent.getLongExtra("extraPatientId", 0));
        visit = RealmController.getInstance().getVisitById(intent.getLongExtra("extraVisitId", 0));
        // finish() alone does not stop onCreate, so the return keeps the rest from running with a
        // null patient or visit.
        if (patient == null || visit == null) {
            Toast.makeText(this, R.string.msg_nothing_to_print, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        printViaStaff = intent.getBooleanExtra("printViaStaff", false);
        ArrayList<Uri> charts = intent.getParcelableArrayListExtra("extraSelectedChart");
        ArrayList<Uri> documents = intent.getParcelableArrayListExtra("extraSelectedDocuments");
        // Charts and documents are treated differently: missing charts are passed as null, while
        // missing documents become an empty list through filesOf. The language index defaults to
        // 0.
        prescriptionPrinter = new PrescriptionPrinter(this, patient, visit, intent.getIntExtra("extraSelectedLanguage", 0),
                charts == null ? null : filesOf(charts), filesOf(documents));

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        printButton.setOnClickListener(this);
        staffButton.setOnClickListener(this);
        staffButton.setVisibility(printViaStaff ? View.VISIBLE : View.GONE);
        // The send buttons stay disabled until generatePdf has written the PDF.
        setButtonsEnabled(false);

        // A null prescription file closes the screen before anything is loaded into the WebView.
        File htmlFile = prescriptionPrinter.createPrescriptionFile();
        if (htmlFile == null) {
            finish();
            return;
        }
        // The page is laid out at the PDF's width; its full height is drawn once it has loaded.
        layoutView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posting runs generatePdf on a later turn of the UI message queue, not inside the
                // load callback itself.
                view.post(PDFVisitPreviewActivity.this::generatePdf);
            }
        });
        try {
            // As PrintableDocument prints it: the page inlines its images, so it needs no base URL.
            layoutView.loadDataWithBaseURL(null, FileManager.getInstance().readFile(htmlFile), "text/html", "UTF-8", null);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_printing_prescription, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public final void setButtonsEnabled(boolean enabled) {
        emailButton.setEnabled(enabled);
        printButton.setEnabled(enabled);
        staffButton.setEnabled(enabled);
    }

    /** Draws the laid-out page into A4 pages and shows the first one. */
    public final void generatePdf() {
        try {
            // The width is fixed at the page width and the height is unspecified, so the measured
            // height is the full content height at that width.
            layoutView.measure(View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // At least 1, so that an empty page still gives one PDF page: with height 0 the page
            // count below would be (0 + 841) / 842 = 0.
            int contentHeight = Math.max(layoutView.getMeasuredHeight(), 1);
            layoutView.layout(0, 0, PAGE_WIDTH, contentHeight);

            PdfDocument document = new PdfDocument();
            // Rounds up so the last partial strip gets a page: a 2000-point layout gives (2000 +
            // 841) / 842 = 3 pages, covering 0–841, 842–1683 and 1684–2525.
            int pages = (contentHeight + PAGE_HEIGHT - 1) / PAGE_HEIGHT;
            for (int i = 0; i < pages; i++) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, i + 1).create());
                Canvas canvas = page.getCanvas();
                // Moves the layout up by i page heights, so that page i draws the strip that
                // starts at i × 842; for i = 1 that is content y 842–1683.
                canvas.translate(0, -i * PAGE_HEIGHT);
                layoutView.draw(canvas);
                document.finishPage(page);
            }
            // The visit id and the current time in milliseconds go into the file name, e.g.
            // "prescription-42-<millis>.pdf", so each generation gets its own file. This name is
            // also the one the staff path uploads and records.
            File target = FileManager.getInstance().createFile(this, String.format(Locale.ENGLISH,
                    "prescription-%d-%d.pdf", visit.getId(), System.currentTimeMillis()), true);
            pdfFile = PdfGenerator.getInstance().writeDocument(document, target);

            // A rendering failure is only logged. The PDF is still written and the buttons are
            // still enabled; the preview just stays empty, because showPage returns on an empty
            // list.
            pageBitmaps.clear();
            try {
                pageBitmaps.addAll(PdfGenerator.renderPdfPages(pdfFile));
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
            generatingText.setVisibility(View.GONE);
            currentPage = 0;
            showPage();
            setButtonsEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_printing_prescription, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showPage() {
        // Guards get(currentPage) when no page could be rendered.
        if (pageBitmaps.isEmpty()) {
            return;
        }
        previewImage.setImageBitmap(pageBitmaps.get(currentPage));
        // 1-based for display, e.g. "2 of 3" when currentPage is 1 and there are three pages.
        pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pageBitmaps.size()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonPrintPreviewNextPage) {
            // Next stops at the last page and previous stops at the first, so currentPage never
            // leaves the list.
            if (currentPage < pageBitmaps.size() - 1) {
                currentPage++;
                showPage();
            }
        } else if (view.getId() == R.id.buttonPrintPreviewPreviousPage) {
            if (currentPage > 0) {
                currentPage--;
                showPage();
            }
        } else if (view.getId() == R.id.buttonSendEmail) {
            sendEmail();
        } else if (view.getId() == R.id.buttonPrintVisit) {
            prescriptionPrinter.printPrescription();
        } else if (view.getId() == R.id.buttonPrintViaStaff) {
            sendToStaff();
        }
    }

    public final void sendEmail() {
        Uri pdfUri = FileProvider.getUriForFile(getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // A recipient is filled in only when the patient has a non-empty address; otherwise the
        // user picks one in the mail app.
        if (patient.getEmail() != null && !patient.getEmail().isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{patient.getEmail()});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_prescription_email_subject, patient.getPatientName()));
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        // Lets the chosen app read the FileProvider URI of the PDF.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.action_send_email)));
    }

    /**
     * Files the PDF for the staff: uploads it to the server under its name, then writes the print
     * record. The record is keyed by the doctor's Firebase user and the patient's indexed id, the
     * pair the receptionist app looks up, and names the file it fetches.
     */
    public final void sendToStaff() {
        Doctor doctor = RealmController.getInstance().getDoctor();
        try {
            // The PDF is first filed on this device as the patient's document and marked for the
            // staff print. If any step fails, the method returns with the staff button still
            // enabled, so it can be tried again.
            File stored = FileManager.getInstance().saveFile(this, new java.io.FileInputStream(pdfFile),
                    pdfFile.getName(), true, true);
            Document document = RealmController.getInstance().saveDocument(patient, stored,
                    getString(R.string.text_prescription_document_title, visit.getVisitDate()), null,
                    ReminderTemplates.ImageType.PHOTOS, FileManager.DocumentType.PDF);
            RealmController.getInstance().setDocumentStaffPrint(document, doctor.getEmailAddress(), stored.getName());
        } catch (LanbeMexException | java.io.IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_printing_prescription, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the upload runs, so that a second tap cannot start a second upload.
        staffButton.setEnabled(false);
        // The values are read here on the UI thread and captured as finals for the background
        // task.
        final String doctorUid = doctor.getFirebaseUId();
        final long patientIndexedId = patient.getFirebaseIndexedId();
        final String documentName = pdfFile.getName();
        // Runs off the UI thread, because Tasks.await blocks and must not be called on the main
        // thread.
        AsyncTask.execute(() -> {
            // The PDF goes up under its name first, to the folder the reception fetches from.
            boolean uploaded = false;
            try {
                // Any exception here, including one from a missing signed-in user or a failed
                // request, is caught below and leaves uploaded false.
                String idToken = Tasks.await(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
                String md5 = AppUtils.hashFileMd5(pdfFile);
                JsonObject upload = LanbeMexApiManager.getInstance().getPrintViaStaffUploadUrl(idToken, documentName, md5);
                // Counts as uploaded only when the server returned an upload URL and the upload
                // answered HTTP 200.
                uploaded = upload != null && upload.has("url") && ApiClient.getClient().create(ApiInterface.class)
                        .uploadDB(upload.get("url").getAsString(), md5, "application/pdf",
                                RequestBody.create(MediaType.parse("multipart"), pdfFile)).execute().code() == 200;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The print record is written only after a successful upload, so the reception is
            // never pointed at a file that is not on the server.
            boolean saved = uploaded && FirestoreManager.getInstance().saveStaffRxPrintInfo(doctorUid, patientIndexedId, documentName);
            runOnUiThread(() -> {
                Toast.makeText(this, saved ? R.string.msg_sent_to_staff : R.string.msg_error_sending_to_staff,
                        Toast.LENGTH_SHORT).show();
                // After a success the button stays disabled; after a failure it is enabled again
                // for a retry.
                staffButton.setEnabled(!saved);
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
