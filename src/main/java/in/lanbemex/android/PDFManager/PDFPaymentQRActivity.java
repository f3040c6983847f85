/*
 * Builds a payment PDF and lets the user preview and share it. The PDF holds a header with doctor
 * and clinic details, then a payment QR image with a note. onCreate loads the doctor, clinic and
 * patient through RealmController and adds the header and QR views to the on-screen container. It
 * then posts PDF generation so those views have measured heights. buildPdfFile moves the views
 * onto page layouts by height, repeating the header on each new page, and passes the pages to
 * PdfGenerator. The callback renders the written file back into bitmaps for page-by-page preview,
 * and the send button shares the file through a chooser intent.
 */
package in.lanbemex.android.PDFManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.clinic2.FileManager;

import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.Patient;

import app.data.RealmController;
import app.patient.PrescriptionPrintSettings;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import in.lanbemex.android.PrinterSettingsActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.views.MaterialIcon;
import in.lanbemex.android.views.TouchImageViewFling;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFPaymentQRActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once, in the constructor, from RealmController. It supplies the font-size factor, the
     * logo position and the name colours used by buildHeaderLayout.
     */
    public PrescriptionPrintSettings printerSettings;
    public Patient patient;
    public Doctor doctor;
    public Clinic clinic ;

    public LinearLayout printPreviewLayout, previewContainer;
    public TextView generatingText, notSupportedText, pageNumberText; public TouchImageViewFling previewImage;
    /**
     * Pixel sizes, applied with COMPLEX_UNIT_PX, each a base size multiplied by the font-size
     * factor held in density.
     */
    public final float smallTextSize, noteTextSize, headerTextSize, largeTextSize, clinicNameTextSize, doctorNameTextSize;
    public String emailSubject, emailText;
    public File pdfFile;
    public Uri pdfUri;
    /**
     * Holds the print settings' font-size factor, not the screen density.
     */
    public float density;
    /**
     * height stores the measured height of the tagged header view and stays 0 until buildPdfFile
     * reaches that view. currentPageIndex is the zero-based page shown in the preview.
     */
    public int height = 0, currentPageIndex = 0;
    /**
     * One bitmap per PDF page, filled by the generation callback and read by the page buttons in
     * onClick.
     */
    public final ArrayList<Bitmap> pageBitmaps;

    /**
     * Runs before onCreate, so the settings must be readable without a Context. For example, a
     * factor of 1.5 gives small 15px, note 18px, doctor name 21px, clinic name 24px, large 30px
     * and header 36px.
     */
    public PDFPaymentQRActivity(){
        printerSettings = RealmController.getInstance().getPrescriptionPrintSettings();
        density = printerSettings.getFontSizeFactor();
        smallTextSize = 10 * density;
        noteTextSize = 12 * density;
        headerTextSize = 24 * density;
        largeTextSize = 20 * density;
        clinicNameTextSize = 16 * density;
        doctorNameTextSize = 14 * density;
        pageBitmaps = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_payment_qr);

        // Both IDs are required, because the header needs the clinic and sharing needs the
        // patient. If either is missing, the activity closes before any layout work is done.
        if(!getIntent().hasExtra("extraPatientId") || !getIntent().hasExtra("extraClinicId")){
            Toast.makeText(this, "Cannot send email, necessary information is not given.", Toast.LENGTH_SHORT).show(); finish(); return;
        }
        // Set action bar and configuration
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        doctor = RealmController.getInstance().getDoctor();
        clinic = RealmController.getInstance().getClinicById(getIntent().getLongExtra("extraClinicId", 0L));
        patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0L));

        // Optional extra. When present, the file it points to is shared together with the
        // generated PDF, and FileManager is not initialised in generatePdf.
        if(getIntent().hasExtra("extraPdfURI")) pdfUri = getIntent().getParcelableExtra("extraPdfURI");
        emailSubject = (getIntent().hasExtra("extraEmailSubject"))? getIntent().getStringExtra("extraEmailSubject"): "";
        emailText = (getIntent().hasExtra("extraEmailText"))? getIntent().getStringExtra("extraEmailText"): "";

        previewContainer = findViewById(R.id.layoutPdfPreview);
        generatingText = findViewById(R.id.textViewPdfGeneratingHolder);
        printPreviewLayout = findViewById(R.id.layoutPrintPreview);
        previewImage = printPreviewLayout.findViewById(R.id.imagePreviewPdfQrCode);
        pageNumberText = printPreviewLayout.findViewById(R.id.textViewPreviewPageNumber);
        notSupportedText = printPreviewLayout.findViewById(R.id.textViewPreviewPDFNotSupported);
        MaterialIcon nextPageButton, previousPageButton;
        nextPageButton = printPreviewLayout.findViewById(R.id.buttonPrintPreviewNextPage);
        nextPageButton.setOnClickListener(this);
        previousPageButton = printPreviewLayout.findViewById(R.id.buttonPrintPreviewPreviousPage);
        previousPageButton.setOnClickListener(this);
        Button sendPdfButton = printPreviewLayout.findViewById(R.id.buttonSendEmail); sendPdfButton.setOnClickListener(this);

        List<View> viewList = new ArrayList<>();
        // Clearing the container leaves only the header and QR views that this method adds, which
        // buildPdfFile later moves onto pages.
        previewContainer.removeAllViews();
        LinearLayout headerLayout = buildHeaderLayout();
        appendView(previewContainer, headerLayout);
        // The tag key is the container's resource id and the value true marks this view as the
        // header. buildPdfFile uses the mark to record the header height and repeat the header on
        // later pages.
        headerLayout.setTag(previewContainer.getId(), true); // Setting as identifier for checking while breaking into pages
        viewList.add(headerLayout);

        LinearLayout qrLayout = null;
        // buildQrLayout turns every failure into a FILE_NOT_AVAILABLE error, so in practice this
        // catch leads to the settings dialog.
        try{
            qrLayout = buildQrLayout();
        }
        catch (LanbeMexException lanbeMexException){
            lanbeMexException.printStackTrace();
            if(lanbeMexException.getErrorType().name().equalsIgnoreCase(LanbeMexException.ErrorType.FILE_NOT_AVAILABLE.name())) {
                // The dialog cannot be cancelled, so the user must pick one of the two buttons,
                // and both of them finish this activity.
                new AlertDialog.Builder(this, R.style.CustomDialogStyle).setCancelable(false).setTitle(R.string.app_name).setMessage("Looks like you have not set Payment QR in Printer Settings").
                        setPositiveButton(R.string.title_activity_printer_settings,  (dialog, which) -> openPrinterSettings(dialog, which)).
                        setNegativeButton(R.string.action_close, (dialog, which) -> dismissAndClose(dialog, which)).create().show();
                return;
            }
        }


        // The QR view goes last in viewList because postPdfGeneration posts on the last element.
        appendView(previewContainer, qrLayout); viewList.add(qrLayout);

        // The callback is called inside buildPdfFile's try block, so an exception thrown in
        // onSuccess is passed on to onError.
        postPdfGeneration(viewList, new PdfGenerator.PdfCallback(){

            @Override
            public void onSuccess(File file) {
                pdfFile = file;

                try {
                    // The written file is rendered back page by page, replacing any earlier
                    // bitmaps, and the preview starts at page 1, shown as "1 of n".
                    pageBitmaps.clear(); pageBitmaps.addAll(PdfGenerator.renderPdfPages(pdfFile));
                    generatingText.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    currentPageIndex = 0;
                    previewImage.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(pageBitmaps.get(currentPageIndex));
                    pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", (currentPageIndex + 1), pageBitmaps.size()));
                }
                catch (LanbeMexException exception){
                    exception.printStackTrace();
                    generatingText.setVisibility(View.GONE); printPreviewLayout.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE); pageNumberText.setVisibility(View.GONE);
                    nextPageButton.setVisibility(View.GONE); previousPageButton.setVisibility(View.GONE);
                    notSupportedText.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(Exception exception) {
                // pdfFile stays null on this path, so a later tap on send only shows a toast.
                generatingText.setVisibility(View.GONE);
                Toast.makeText(PDFPaymentQRActivity.this, "Cannot generate PDF file.", Toast.LENGTH_SHORT).show();

            }
        });
    }


    /**
     * Adds the view at the end of the layout.
     */
    public final void appendView(LinearLayout layout, View child){
        layout.addView(child);
    }

    /**
     * Posting on the last appended view delays generation until the message queue runs, after the
     * pending layout pass has given the appended views their heights. Called directly, getHeight
     * would return 0 for views that have not been laid out.
     */
    public final void postPdfGeneration(List<View> list, PdfGenerator.PdfCallback callback) {
        View view = list.get(list.size()-1);
        view.post(() -> generatePdf(list, callback));
    }

    private void generatePdf(List<View> list, PdfGenerator.PdfCallback callback) {
        FileManager fileManager = FileManager.getInstance();
        // FileManager is initialised only when no PDF URI was passed in.
        if(pdfUri == null)
            fileManager.init(getApplicationContext());

        // This method already runs on the UI thread from the posted runnable, so runOnUiThread
        // calls buildPdfFile straight away.
        runOnUiThread(() -> buildPdfFile(list, fileManager, callback));
    }

    /**
     * Splits the measured views into page layouts by height, then writes one PDF page per layout.
     * On any page after the first, the header is repeated and its height counts against the page's
     * space.
     */
    private void buildPdfFile(List<View> list, FileManager fileManager, PdfGenerator.PdfCallback callback) {

        List<View> appendedList = new ArrayList<>();
        int currentHeight = 0;
        // The first page is created before the loop so that the first view always has a page to go
        // on.
        LinearLayout currentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
        currentLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        appendedList.add(currentLayout);
        for (View view :
                list) {
            // Start a new page when the view does not fit, repeating the header on it
            if((currentHeight + view.getHeight()) > (getResources().getDimensionPixelSize(R.dimen.pdf_height) - (getResources().getDimensionPixelSize(R.dimen.pdf_margin_vertical) * 2))){
                currentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
                currentLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                appendedList.add(currentLayout);
                currentHeight = 0;
                // height is still 0 if the first view overflowed before the header was seen, and
                // then no header is added to the new page.
                if(height > 0){
                    LinearLayout headerLayout = buildHeaderLayout();
                    // A fresh header is built because the original is already a child of an
                    // earlier page, and a view can have only one parent. The new header is
                    // attached to the container and detached again before it is moved to the page.
                    appendView(previewContainer, headerLayout);
                    currentHeight += height;
                    previewContainer.removeView(headerLayout);
                    currentLayout.addView(headerLayout);
                }
            }
            // The tag is checked after the overflow test, so the header's height is known before
            // any later view can start a page.
            if (view.getTag(previewContainer.getId()) != null && (boolean) view.getTag(previewContainer.getId())){
                height = view.getHeight();
            }
            // A view taller than the usable height is still added whole; it only starts a page of
            // its own.
            currentHeight += view.getHeight();
            // The view must be detached from the preview container first, because addView throws
            // when the child already has a parent.
            previewContainer.removeView(view);
            currentLayout.addView(view);
        }
        // The output always has the same file name, so each generation replaces the previous
        // PaymentDetails.pdf.
        File file = fileManager.createFile(getApplicationContext(), "PaymentDetails.pdf", false);
        try {
            // Any exception from writing the file, or from the callback's onSuccess, is passed to
            // onError.
            callback.onSuccess(PdfGenerator.getInstance().generatePdf(appendedList, file));
        }
        catch (Exception io){
            io.printStackTrace();
            callback.onError(io);
        }
    }

    public final LinearLayout buildHeaderLayout(){
        // To inflate the header layout while breaking large data into multiple pages

        LinearLayout panel = new LinearLayout(getApplicationContext());
        // The outer panel stacks the header row above a divider line.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panel.setLayoutParams(panelParams); panel.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(layoutParameters); header.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout HL = new LinearLayout(getApplicationContext());
        HL.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        HL.setOrientation(LinearLayout.VERTICAL);

        Bitmap bitmap;
        // The logo is built only when the logo position is not NONE. Its image comes from the
        // location document of the doctor's first clinic, not from the clinic passed in the
        // intent.
        if(!printerSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name()))
        {
            Document setLocation = doctor.getClinics().first().getLocation();
            final ImageView logo = new ImageView(getApplicationContext());

            // The logo size is a fixed 80 by 60 pixels, not scaled by the font factor.
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams (80, 60);
            logo.setLayoutParams(logoParams);

            if(setLocation!=null)
            {
                try
                {
                    File file = new File(FileManager.getInstance().getFilePath(getApplicationContext(), setLocation.getFileName()));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    try (FileInputStream fileInputStream = new FileInputStream(file.getPath())) {
                        bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    }
                    logo.clearColorFilter(); logo.setImageBitmap(bitmap);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER); HL.addView(logo);
                }

                catch(IOException e)
                {
                    e.printStackTrace();
                    // When the file cannot be read, the built-in drawable is shown instead, so the
                    // header still gets a logo.
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus); logo.clearColorFilter(); logo.setImageBitmap(bitmap); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); HL.addView(logo);
                }

            }
            else
            {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus); logo.clearColorFilter(); logo.setImageBitmap(bitmap); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); HL.addView(logo);
            }
        }

        LinearLayout doctorName = new LinearLayout(getApplicationContext());
        // Zero width with weight 1 makes this column share the row's spare width equally with the
        // clinic column.
        doctorName.setLayoutParams(new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        doctorName.setOrientation(LinearLayout.VERTICAL);

        TextView drName = new TextView(getApplicationContext()); drName.setTextColor(Color.parseColor(printerSettings.getDoctorNameColor()));
        drName.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        drName.setTextSize(TypedValue.COMPLEX_UNIT_PX, doctorNameTextSize);
        drName.setText(AppUtils.boldMatchingText(doctor.getTitledDisplayName(), doctor.getTitledDisplayName())); doctorName.addView(drName);

        TextView dr = new TextView(getApplicationContext());
        dr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); dr.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        dr.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        // With degree D, registration R and practice text P, the line reads "D | R", then a blank
        // line, then P. With no practice text it is just "D | R".
        String practiceAs = (doctor.getDisplayPracticeAs() != null && doctor.getDisplayPracticeAs().length() > 0)? "\n\n" + doctor.getDisplayPracticeAs(): "";
        dr.setText(String.format(Locale.getDefault(),"%s | %s%s", doctor.getDegree(), doctor.getMedicalRegistrationNumber(), practiceAs));
        doctorName.addView(dr);

        LinearLayout clinicName = new LinearLayout(getApplicationContext());
        clinicName.setLayoutParams(new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clinicName.setOrientation(LinearLayout.VERTICAL);

        TextView cName = new TextView(getApplicationContext()); cName.setTextColor(Color.parseColor(printerSettings.getClinicNameColor()));
        cName.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cName.setTextSize(TypedValue.COMPLEX_UNIT_PX, clinicNameTextSize); cName.setGravity(Gravity.END);
        cName.setText(AppUtils.boldMatchingText(clinic.getDisplayName(), clinic.getDisplayName())); clinicName.addView(cName);

        TextView cAdd = new TextView(getApplicationContext());
        cAdd.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cAdd.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        cAdd.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        cAdd.setGravity(Gravity.END);

        // Each part is added only when it is non-blank. For example, address A, city B and phone N
        // give "A, B." on the first line and the phone prompt, ": " and N on the next. The clinic
        // timings go on a further line.
        StringBuilder builder = new StringBuilder();
        if(clinic.getAddress() != null && clinic.getAddress().trim().length() > 0){
            builder.append(clinic.getAddress()); builder.append(", ");
        }
        if(clinic.getCity() != null && clinic.getCity().trim().length() > 0){
            builder.append(clinic.getCity()); builder.append(".");
        }
        if(clinic.getPhoneNumber() != null && clinic.getPhoneNumber().trim().length() > 0){
            builder.append("\n"); builder.append(getString(R.string.prompt_clinic_phone)); builder.append(": "); builder.append(clinic.getPhoneNumber());
        }
        if(clinic.getPrintableClinicTimings() != null && clinic.getPrintableClinicTimings().trim().length() > 0){
            builder.append("\n"); builder.append(clinic.getPrintableClinicTimings());
        }
        cAdd.setText(builder.toString()); clinicName.addView(cAdd);

        if(printerSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.LEFT.name()))
            header.addView(HL); header.addView(doctorName);

        if(printerSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.MIDDLE.name()))
            header.addView(HL); header.addView(clinicName);

        if(printerSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.RIGHT.name()))
            header.addView(HL);

        panel.addView(header);
        // The divider is 1px high and full width, with 15px above it and 5px below it.
        View line = new View(getApplicationContext()); LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineParams.setMargins(0, 15, 0, 5); line.setLayoutParams(lineParams);
        line.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack)); panel.addView(line);

        return panel;
    }

    /**
     * Builds the QR block: a full-width image from the doctor's letterhead document, then a note.
     * Any failure while loading the image is thrown as FILE_NOT_AVAILABLE, and onCreate shows that
     * to the user as a settings prompt.
     */
    public final LinearLayout buildQrLayout() throws LanbeMexException{
        LinearLayout lLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lLayout.setLayoutParams(llParams); lLayout.setOrientation(LinearLayout.VERTICAL);

        try{
            final ImageView qrView = new ImageView(getApplicationContext());
            // The image is full width and 400px high, and FIT_CENTER keeps its aspect ratio inside
            // that box.
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 400);
            qrView.setLayoutParams(logoParams);

            Bitmap bitmap;
            // With no letterhead document set, nothing is read and the error goes straight to the
            // outer catch, which throws the same error type.
            if(doctor.getLetterhead() == null) throw new LanbeMexException("PaymentQrNotFound").setErrorType(LanbeMexException.ErrorType.FILE_NOT_AVAILABLE);
            File paymentQRCode =  new File(FileManager.getInstance().getFilePath(getApplicationContext(), doctor.getLetterhead().getFileName()));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (FileInputStream fileInputStream = new FileInputStream(paymentQRCode.getPath())) {
                bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
            }
            qrView.clearColorFilter(); qrView.setImageBitmap(bitmap);
            qrView.setScaleType(ImageView.ScaleType.FIT_CENTER); lLayout.addView(qrView);
        }
        catch(Exception e){
            e.printStackTrace();
            throw new LanbeMexException("PaymentQrNotFound").setErrorType(LanbeMexException.ErrorType.FILE_NOT_AVAILABLE);
        }

        TextView note = new TextView(getApplicationContext());
        note.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        note.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        note.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteTextSize);
        // Only the word "Note" is passed as the text to bold; the rest of the note stays regular.
        note.setText(AppUtils.boldMatchingText("Note:\n1. Pay via any UPI enabled App by scanning the above QR Code\n2. Inform Doctor after completing payment.", "Note"));
        lLayout.addView(note);

        return  lLayout;
    }

    /**
     * Finishes this activity and opens printer settings, where the payment image is set.
     */
    private void openPrinterSettings(DialogInterface dialog, int which) {
        dialog.dismiss(); finish();
        Intent printSettings = new Intent(this, PrinterSettingsActivity.class);
        startActivity(printSettings);
    }

    private void dismissAndClose(DialogInterface dialog, int which) {
        dialog.dismiss(); finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.buttonPrintPreviewNextPage){
            // Navigation stops at the first and last page, and the "x of n" label is updated after
            // each move.
            if(currentPageIndex == pageBitmaps.size() - 1) return;
            currentPageIndex++;
            previewImage.setImageBitmap(pageBitmaps.get(currentPageIndex));
            pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", (currentPageIndex + 1), pageBitmaps.size()));
        }
        else if(v.getId() == R.id.buttonPrintPreviewPreviousPage){
            if(currentPageIndex == 0) return;
            currentPageIndex--;
            previewImage.setImageBitmap(pageBitmaps.get(currentPageIndex));
            pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", (currentPageIndex + 1), pageBitmaps.size()));
        }
        else if(v.getId() == R.id.buttonSendEmail){
            // pdfFile is null until generation succeeds, so a tap before then or after a failure
            // shows only a toast.
            if(pdfFile == null){
                Toast.makeText(this, "Cannot send PDF file.", Toast.LENGTH_SHORT).show(); return;
            }
            Intent email = new Intent();
            email.setType("vnd.android.cursor.dir/email");
            // The patient's email is the only recipient.
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{patient.getEmail()});
            if(patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()){
                String mobile = patient.getMobileNumber();
                // Normalisation applies only when the doctor's country is India, ignoring case. An
                // 11-digit number starting with 0 becomes "91" plus its last 10 digits, and a
                // 10-digit number gets "91" in front. Any other form is left unchanged.
                if(doctor.getCountry().equalsIgnoreCase("India")) {
                    if(mobile.startsWith("0"))
                        mobile = "91" + mobile.substring(1);
                    else if(mobile.length() == 10)
                        mobile = "91" + mobile;
                }
                // Separators such as spaces and dashes are removed before the fixed suffix is
                // appended for the "jid" extra.
                email.putExtra("jid", PhoneNumberUtils.stripSeparators(mobile) + "@s.whatsapp.net");
            }
            email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            email.putExtra(Intent.EXTRA_TEXT, emailText);
            // When a URI was passed in, both files are attached: the passed URI first, then the
            // generated PDF.
            if(pdfUri != null){
                email.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> imageList = new ArrayList<>();
                imageList.add(pdfUri);
                Uri attachedUri;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    attachedUri = FileProvider.getUriForFile(getApplicationContext().getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile);
                else
                    attachedUri = Uri.fromFile(pdfFile);
                imageList.add(attachedUri);
                email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList);
            }
            else{
                email.setAction(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext().getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile));
                else email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
            }
            // This flag lets the receiving app read the content URIs. setFlags replaces any flags
            // set earlier on this intent.
            email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(email, getString(R.string.text_share_intent)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up button finishes the activity, but true is returned for every item, so each
        // selection counts as handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
