/*
 * Builds a payment receipt out of Android views, splits those views into fixed-height pages,
 * writes the pages to a PDF, shows the PDF as page bitmaps and lets the user share it. onCreate
 * loads the doctor, payment and patient from RealmController. It then appends the clinic header,
 * receipt body and signature section to an on-screen container and posts a task that runs once
 * those views have been laid out. That task moves each section onto page layouts by measured
 * height, places a new header copy at the top of every later page, and passes the pages to
 * PdfGenerator. The resulting file and its rendered bitmaps are kept in fields that the page
 * buttons and the send button read later.
 */
package in.lanbemex.android.PDFManager;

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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.ServiceCharge2;

import app.data.RealmController;
import app.patient.PrescriptionPrintSettings;
import app.util.AppUtils;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.views.MaterialIcon;
import in.lanbemex.android.views.TouchImageViewFling;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the asynchronous PDF callback and the click handler. pdfFile stays null
 * until generation succeeds, and the pages and pageIndex fields drive preview navigation, so the
 * buttons only do something useful after the callback has filled them.
 */
public class PDFPaymentReceiptPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    public Doctor doctor;
    public Patient patient;
    public Invoice payment;

    public LinearLayout printPreviewLayout;
    public LinearLayout pdfPreviewLayout;
    public TextView generatingView;
    public TouchImageViewFling previewImage;
    public TextView pageNumberView;
    public TextView notSupportedView;

    /**
     * Measured pixel height of the section tagged as the clinic header, recorded while splitting
     * pages. A fresh header copy placed on a new page has not been laid out yet, so this stored
     * height is what gets counted for it.
     */
    public int pendingPageHeight = 0;

    public File pdfFile;
    /**
     * Bitmaps of the finished PDF, one per page, filled in onSuccess. This is a different list
     * from the page views that generatePdfPages builds and hands to PdfGenerator.
     */
    public final ArrayList<Bitmap> pages;
    /**
     * Zero-based index into pages of the bitmap on screen; the label shows pageIndex + 1 out of
     * pages.size().
     */
    public int pageIndex = 0;

    /**
     * Every text size below is in raw pixels, since each setTextSize call uses COMPLEX_UNIT_PX,
     * and each is scaled by the receipt settings factor. For example, a factor of 1.5 makes
     * mediumTextSize 12 * 1.5 = 18 px and headingTextSize 20 * 1.5 = 30 px.
     */
    public float fontScale;
    public final float smallTextSize;
    public final float mediumTextSize;
    public final float largeTextSize;
    public final float headingTextSize;
    public final float subheadingTextSize;
    public final float bodyTextSize;

    /**
     * Receipt print settings read once at construction. They decide font scale, logo position,
     * signature placement, whether the patient address is printed, and the doctor and clinic name
     * colours.
     */
    public PrescriptionPrintSettings receiptSettings;

    public PDFPaymentReceiptPreviewActivity() {

        // Read in the constructor rather than in onCreate because the final text-size fields must
        // be assigned here. RealmController must therefore already answer when the system
        // instantiates the activity.
        receiptSettings = RealmController.getInstance().getReceiptPrintSettings();

        float scale = receiptSettings.getFontSizeFactor();
        fontScale = scale;

        smallTextSize = 10f * scale;
        mediumTextSize = 12f * scale;
        largeTextSize = 24f * scale;
        headingTextSize = 20f * scale;
        subheadingTextSize = 16f * scale;
        bodyTextSize = 14f * scale;
        pages = new ArrayList<>();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfpayment_receipt_preview);

        // Only the payment id is required. The patient id falls back to 0 when absent and is
        // passed to getPatientById as is.
        if (!getIntent().hasExtra("extraPatientPaymentId")) {
            Toast.makeText(this, "Cannot send email, necessary information is not given.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        doctor = RealmController.getInstance().getDoctor();
        payment = RealmController.getInstance().getBillById(getIntent().getLongExtra("extraPatientPaymentId",0));
        patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0));

        pdfPreviewLayout = findViewById(R.id.layoutPdfPreview);

        generatingView = findViewById(R.id.textViewPdfGeneratingHolder);
        printPreviewLayout = findViewById(R.id.layoutPrintPreview);

        previewImage = printPreviewLayout.findViewById(R.id.imagePreviewPdfPaymentReceipt);
        pageNumberView = printPreviewLayout.findViewById(R.id.textViewPreviewPageNumber);
        notSupportedView = printPreviewLayout.findViewById(R.id.textViewPreviewPDFNotSupported);

        MaterialIcon buttonNext = printPreviewLayout.findViewById(R.id.buttonPrintPreviewNextPage);
        buttonNext.setOnClickListener(this);

        MaterialIcon buttonPrevious = printPreviewLayout.findViewById(R.id.buttonPrintPreviewPreviousPage);
        buttonPrevious.setOnClickListener(this);

        Button buttonSend = printPreviewLayout.findViewById(R.id.buttonSendEmail);
        buttonSend.setOnClickListener(this);

        // Sections in display order: header, body, then signature. generatePdfPages places them
        // onto pages in this same order, and renderPagesWhenLaidOut waits on the last one.
        final List<View> pagesList = new ArrayList<>();

        // Each section has to be attached to this visible container so that it is measured before
        // it is moved to a page. Clearing the container first means only these sections are in it.
        pdfPreviewLayout.removeAllViews();
        LinearLayout v_clinic = buildClinicHeader();
        appendView(pdfPreviewLayout, v_clinic);
        // mark the clinic header so it is repeated on every new page
        v_clinic.setTag(pdfPreviewLayout.getId(), true);
        pagesList.add(v_clinic);

        LinearLayout v_body = buildReceiptBody();
        appendView(pdfPreviewLayout, v_body);
        pagesList.add(v_body);

        LinearLayout v_signature = buildSignatureSection();
        if (v_signature != null) {
            appendView(pdfPreviewLayout, v_signature);
            pagesList.add(v_signature);
        }

        // PDF creation continues asynchronously, so onCreate returns before the file exists, and
        // pdfFile is still null at that point.
        renderPagesWhenLaidOut(pagesList, new PdfGenerator.PdfCallback() {
            @Override
            public void onSuccess(File pdfFile) {
                // Stored before the bitmaps are rendered, so the send button still has a file to
                // share even when rendering fails.
                PDFPaymentReceiptPreviewActivity.this.pdfFile = pdfFile;
                try {

                    // Render PDF pages and show the first page in the image-view
                    pages.clear();
                    pages.addAll(PdfGenerator.renderPdfPages(pdfFile));

                    generatingView.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);

                    // The preview resets to the first page each time generation succeeds.
                    pageIndex = 0;
                    previewImage.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(pages.get(pageIndex));
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", pageIndex + 1, pages.size()));

                } catch (LanbeMexException error) {
                    // When rendering fails, the preview area switches to the not-supported message
                    // and hides the page image, page label and navigation. The send button stays
                    // visible and uses the already generated file.
                    error.printStackTrace();
                    generatingView.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);

                    previewImage.setVisibility(View.GONE);
                    pageNumberView.setVisibility(View.GONE);

                    buttonNext.setVisibility(View.GONE);
                    buttonPrevious.setVisibility(View.GONE);

                    notSupportedView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception error) {
                // Only a toast is shown. The generating placeholder stays visible and pdfFile
                // remains null, so a later tap on send reports that the file cannot be sent.
                Toast.makeText(PDFPaymentReceiptPreviewActivity.this, "Cannot generate PDF file.", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Posting to the last section's view defers the split until the views appended in onCreate
     * have been through layout. That way getHeight returns measured sizes rather than 0 when
     * deciding page breaks.
     */
    public final void renderPagesWhenLaidOut(List<View> pagesList, final PdfGenerator.PdfCallback callback) {

        final View lastPdfView = pagesList.get(pagesList.size() - 1);
        lastPdfView.post(new Runnable() {
            @Override
            public void run() {
                generatePdfOnUiThread(pagesList, callback);
            }
        });

    }

    /**
     * Initializes the FileManager singleton with the application context before any file is
     * created, then runs the page split. runOnUiThread executes its Runnable immediately when
     * already on the main thread, which is where the posted Runnable calls this from.
     */
    private void generatePdfOnUiThread(final List<View> pagesList, final PdfGenerator.PdfCallback callback) {

        final FileManager fileManager = FileManager.getInstance();
        fileManager.init(getApplicationContext());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                generatePdfPages(pagesList, fileManager, callback);
            }
        });

    }

    private void generatePdfPages(List<View> pagesList, FileManager fileManager, PdfGenerator.PdfCallback callback) {

        // Page views handed to PdfGenerator. This local list shadows the pages field, which holds
        // rendered bitmaps instead.
        List<View> pages = new ArrayList<>();

        // The first page is created up front, so the list always has at least one page even before
        // any section is placed.
        LinearLayout currentPage = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
        currentPage.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        pages.add(currentPage);

        int currentHeight = 0;

        for (View section : pagesList) {
            // Usable height per page is the page height minus the top and bottom margins. For
            // example, a 1000 px page with a 40 px vertical margin leaves 920 px for sections.
            int remaining = getResources().getDimensionPixelSize(R.dimen.pdf_height)
                    - getResources().getDimensionPixelSize(R.dimen.pdf_margin_vertical) * 2;

            // A section that would overflow the usable height starts a new page; sections are
            // never split. Trace with 920 px usable: header 150 plus body 800 gives 950 > 920, so
            // the body moves to page two after a repeated header, and currentHeight becomes 150 +
            // 800 = 950. A section taller than the page still lands whole on one page.
            if (currentHeight + section.getHeight() > remaining) {
                currentPage = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
                currentPage.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));

                pages.add(currentPage);
                currentHeight = 0;

                // pendingPageHeight is above 0 only after a tagged header has been placed, so a
                // break before any header was seen adds no header copy.
                if (pendingPageHeight > 0) {
                    LinearLayout v_header = buildClinicHeader();
                    // The copy is attached to the container and detached again at once, without a
                    // layout pass in between. Its own height is therefore not available, which is
                    // why the earlier header's recorded height is added instead.
                    appendView(pdfPreviewLayout, v_header);
                    currentHeight += pendingPageHeight;
                    // A view can have only one parent, so it must leave the container before it is
                    // added to the page; otherwise addView throws IllegalStateException.
                    pdfPreviewLayout.removeView(v_header);
                    currentPage.addView(v_header);
                }
            }

            // This check runs after the overflow check, so the header height is recorded as the
            // header itself is placed. The tag key is the container's id, matching the setTag call
            // made in onCreate.
            if (section.getTag(pdfPreviewLayout.getId()) != null && (boolean) section.getTag(pdfPreviewLayout.getId())) {
                pendingPageHeight = section.getHeight();
            }

            currentHeight += section.getHeight();
            // Moving the section empties the preview container one section at a time; its measured
            // height was already counted above.
            pdfPreviewLayout.removeView(section);
            currentPage.addView(section);
        }

        // The file name joins the patient name, a fixed text and the formatted receipt date, so
        // two receipts for one patient on one date produce the same name.
        File pdf_f = fileManager.createFile(getApplicationContext(), patient.getPatientName() + "-payment-invoice - " + AppUtils.formatIntDate(payment.getReceipt().getReceiptDate()) + ".pdf", false);
        try {
            // Any exception raised while writing the PDF goes to onError, and a successful file
            // goes to onSuccess on this same thread.
            File generatedPdf = PdfGenerator.getInstance().generatePdf(pages, pdf_f);
            callback.onSuccess(generatedPdf);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }

    }

    public final void appendView(LinearLayout pdfPreviewLayout, View section) {
        pdfPreviewLayout.addView(section);
    }

    @Override
    public void onClick(View view) {

        // Next and previous both stop at the ends of the list instead of wrapping. The
        // pre-increment and pre-decrement move the index before the bitmap lookup, so the label
        // and the image stay in step.
        if (view.getId() == R.id.buttonPrintPreviewNextPage) {

            if (pageIndex == (pages.size() - 1)) {
                return;
            }

            previewImage.setImageBitmap(pages.get(++pageIndex));
            pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", pageIndex + 1, pages.size()));

        } else if (view.getId() == R.id.buttonPrintPreviewPreviousPage) {

            if (pageIndex == 0) {
                return;
            }

            previewImage.setImageBitmap(pages.get(--pageIndex));
            pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", pageIndex + 1, pages.size()));
        } else if (view.getId() == R.id.buttonSendEmail) {

            // pdfFile is null until generation has succeeded, including while generation is still
            // running.
            if (pdfFile == null) {
                Toast.makeText(this, "Cannot send PDF file.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The date is formatted once and shared by the subject and body text of both sending
            // paths.
            String paymentDate = AppUtils.formatIntDate(payment.getReceipt().getReceiptDate());

            // The checkbox chooses between handing the PDF to PDFPaymentQRActivity and opening a
            // share chooser directly.
            if(((CheckBox) findViewById(R.id.checkboxSendPaymentQr)).isChecked()){

                Intent sendPaymentReceiptQRIntent = new Intent(this, PDFPaymentQRActivity.class);

                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(getApplicationContext().getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile);
                } else {
                    fileUri = Uri.fromFile(pdfFile);
                }

                sendPaymentReceiptQRIntent.putExtra("extraPdfURI", fileUri);
                // The extra named extraPatientId carries patient.getUpdatedAtValue(), the same
                // value printed as the OPD Id on the receipt.
                sendPaymentReceiptQRIntent.putExtra("extraPatientId", patient.getUpdatedAtValue());
                sendPaymentReceiptQRIntent.putExtra("extraClinicId", payment.getClinicId());
                // The subject format string takes the payment date; the body format string takes
                // the date and the doctor's titled name, in that order.
                sendPaymentReceiptQRIntent.putExtra("extraEmailSubject", String.format(getString(R.string.text_paymenr_receipt_email_subject), paymentDate));
                sendPaymentReceiptQRIntent.putExtra("extraEmailText", String.format(getString(R.string.text_payment_receipt_email_text), paymentDate, doctor.getTitledDisplayName()));
                startActivity(sendPaymentReceiptQRIntent);

            }else {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");

                // EXTRA_EMAIL expects an array of addresses; here it holds only the patient's
                // email.
                String to[] = {patient.getEmail()};
                intent.putExtra(Intent.EXTRA_EMAIL, to);

                // When a mobile number is present, a jid extra is added. It is the country code
                // for the doctor's country followed by the number, with separators stripped, plus
                // the @s.whatsapp.net suffix.
                if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()) {
                    String mobileNumberWithCountryCode = ReminderTemplates.getCountryCode(doctor.getCountry()) + patient.getMobileNumber();
                    intent.putExtra("jid", PhoneNumberUtils.stripSeparators(mobileNumberWithCountryCode) + "@s.whatsapp.net");
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.text_paymenr_receipt_email_subject), paymentDate));
                intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.text_payment_receipt_email_text), paymentDate, doctor.getTitledDisplayName()));

                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile);
                } else {
                    fileUri = Uri.fromFile(pdfFile);
                }

                // This flag lets the receiving app read the content URI. setFlags replaces any
                // flags already set on the intent.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                // The chooser lets the user pick the target app; the subject, text, attachment and
                // recipient extras travel with the wrapped intent.
                startActivity(Intent.createChooser(intent, getString(R.string.text_share_intent)));

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled, but only the Up button finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Builds the receipt body as one vertical layout: heading, invoice number and OPD id, date,
     * patient name, optional address, a table of charges, optional discount, total, payment
     * summary, acknowledgement line and treatment dates. Table rows use weights 2 and 1, so
     * particulars take two thirds of the width and amounts one third.
     */
    public final LinearLayout buildReceiptBody() {

        LinearLayout receiptLayout = new LinearLayout(getApplicationContext());
        receiptLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        receiptLayout.setOrientation(LinearLayout.VERTICAL);

        Date date = AppUtils.intToDate(payment.getReceipt().getReceiptDate());
        // Locale.ENGLISH keeps day and month names in English whatever the device locale is, while
        // the amounts below use Locale.getDefault().
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
        String receiptDate = dateFormat.format(date);

        // This string is printed before each amount in the payment summary and acknowledgement
        // lines.
        String currentCurrency = RealmController.getInstance().getConfig().getDoctor().getAddress();


        TextView receiptHeading = new TextView(getApplicationContext());
        receiptHeading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        receiptHeading.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        receiptHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, subheadingTextSize);
        receiptHeading.setGravity(Gravity.CENTER);
        // Passing the same text as both arguments of boldMatchingText bolds the whole heading; the
        // same pattern recurs below for other fully bold labels.
        receiptHeading.setText(AppUtils.boldMatchingText(getString(R.string.label_payment_invoice), getString(R.string.label_payment_invoice)));
        receiptLayout.addView(receiptHeading);


        TextView receiptNumber = new TextView(getApplicationContext());
        receiptNumber.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        receiptNumber.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        receiptNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        // Leading newlines add vertical space above the line instead of margins.
        receiptNumber.setText("\n\nInvoice no. : " + payment.getReceipt().getReceiptNumber() + "   |   OPD Id : " + patient.getUpdatedAtValue());
        receiptLayout.addView(receiptNumber);


        TextView receiptDateView = new TextView(getApplicationContext());
        receiptDateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        receiptDateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        receiptDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        receiptDateView.setGravity(Gravity.END);
        receiptDateView.setText(AppUtils.boldMatchingText(getString(R.string.label_date) + " : " + receiptDate, getString(R.string.label_date)));
        receiptLayout.addView(receiptDateView);


        TextView receiptPatientName = new TextView(getApplicationContext());
        receiptPatientName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        receiptPatientName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        receiptPatientName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        receiptPatientName.setText("Patient Name : " + patient.getPatientName());
        receiptLayout.addView(receiptPatientName);


        // The address block appears only when the setting is on and the address is non-empty.
        // City, pincode and state are each appended after a comma only when non-empty, so address
        // A with city B and nothing else gives A, B after the label.
        if (receiptSettings.getIncludePatientAddress() && patient.getAddress() != null && patient.getAddress().length() > 0) {

            TextView patientAddress = new TextView(getApplicationContext());
            patientAddress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            patientAddress.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            patientAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);

            String address = "\n" + getString(R.string.label_profile_address) + ": " + patient.getAddress();
            if (patient.getCity() != null && patient.getCity().length() > 0)
                address += ", " + patient.getCity();

            if (patient.getPincode() != null && patient.getPincode().length() > 0)
                address += ", " + patient.getPincode();

            if (patient.getState() != null && patient.getState().length() > 0)
                address += ", " + patient.getState();

            patientAddress.setText(AppUtils.boldMatchingText(address, getString(R.string.label_profile_address)));
            receiptLayout.addView(patientAddress);
        }

        TextView paymentDetails = new TextView(getApplicationContext());
        paymentDetails.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paymentDetails.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        paymentDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);

        paymentDetails.setText(AppUtils.boldMatchingText("\nPayment Details\n", "Payment Details"));
        receiptLayout.addView(paymentDetails);

        View separatorLine1 = new View(this);
        // A height of 1 px turns this empty view into a thin horizontal rule.
        LinearLayout.LayoutParams separatorLineLP1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorLine1.setLayoutParams(separatorLineLP1);
        separatorLine1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));

        LinearLayout paymentHeading = new LinearLayout(this);
        paymentHeading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paymentHeading.setOrientation(LinearLayout.HORIZONTAL);


        TextView paymentParticulars = new TextView(getApplicationContext());
        // Width 0 with a weight lets the row share its width by weight instead of by content.
        paymentParticulars.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        paymentParticulars.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        paymentParticulars.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        paymentParticulars.setText(AppUtils.boldMatchingText(getString(R.string.label_payment_particulars), getString(R.string.label_payment_particulars)));

        TextView paymentSC = new TextView(getApplicationContext());
        paymentSC.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        paymentSC.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        paymentSC.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        paymentSC.setText(AppUtils.boldMatchingText(getString(R.string.label_payment_service_charge), getString(R.string.label_payment_service_charge)));

        View separatorLine2 = new View(this);
        LinearLayout.LayoutParams separatorLineLP2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorLine2.setLayoutParams(separatorLineLP2);
        separatorLine2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));

        paymentHeading.addView(paymentParticulars);
        paymentHeading.addView(paymentSC);

        receiptLayout.addView(separatorLine1);
        receiptLayout.addView(paymentHeading);
        receiptLayout.addView(separatorLine2);

        // One row per particular: the service name and its applicable charge with one decimal, so
        // 250 prints as 250.0. An empty list produces only the header rules.
        for (ServiceCharge2 sc : payment.getParticulars()) {
            LinearLayout paymentSubHeading = new LinearLayout(this);
            paymentSubHeading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            paymentSubHeading.setOrientation(LinearLayout.HORIZONTAL);

            TextView paymentParticularsData = new TextView(getApplicationContext());
            paymentParticularsData.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            paymentParticularsData.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            paymentParticularsData.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            paymentParticularsData.setText(sc.getService().getServiceName());

            TextView paymentSCData = new TextView(getApplicationContext());
            paymentSCData.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            paymentSCData.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            paymentSCData.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            paymentSCData.setText(String.format(Locale.getDefault(), " %.1f", sc.getApplicableCharges()));

            paymentSubHeading.addView(paymentParticularsData);
            paymentSubHeading.addView(paymentSCData);

            receiptLayout.addView(paymentSubHeading);
        }



////////////// START DISCOUNT LINE ITEM

        if (payment.getDiscountAmount()!=0) {

            // The discount row appears only for a non-zero discount and shows the amount after a
            // minus sign, so 50 prints as -50.0.
            LinearLayout discountLines = new LinearLayout(this);
            discountLines.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            discountLines.setOrientation(LinearLayout.HORIZONTAL);

            TextView discountLabel = new TextView(getApplicationContext());
            discountLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            discountLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            discountLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            discountLabel.setText(getString(R.string.prompt_payment_discount));

            TextView discountValue = new TextView(getApplicationContext());
            discountValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            discountValue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            discountValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            discountValue.setText(String.format(Locale.getDefault(), "-%.1f", payment.getDiscountAmount()));

            discountLines.addView(discountLabel);
            discountLines.addView(discountValue);
            receiptLayout.addView(discountLines);

        }

////////////// END DISCOUNT LINE ITEM



        LinearLayout paymentFooter = new LinearLayout(this);
        paymentFooter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paymentFooter.setOrientation(LinearLayout.HORIZONTAL);

        TextView totalLabel = new TextView(getApplicationContext());
        totalLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        totalLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        totalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        totalLabel.setText(AppUtils.boldMatchingText(getString(R.string.text_total_charged), getString(R.string.text_total_charged)));

        TextView totalValue = new TextView(getApplicationContext());
        totalValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        totalValue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        totalValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        // The total is the paid amount plus the new balance. For example, 300 paid with 200 still
        // owed prints 500.0.
        totalValue.setText(String.format(Locale.getDefault(), " %.1f", payment.getPaidAmount()+payment.getNewBalance()));

        paymentFooter.addView(totalLabel);
        paymentFooter.addView(totalValue);
        receiptLayout.addView(paymentFooter);


        View separatorLine3 = new View(this);
        LinearLayout.LayoutParams separatorLineLP3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorLine3.setLayoutParams(separatorLineLP3);
        separatorLine3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        receiptLayout.addView(separatorLine3);


        TextView paymentAmount = new TextView(getApplicationContext());
        paymentAmount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paymentAmount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        paymentAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);

        String paymentText;
        // With a current total of 0, the paid line uses the paid-balance label; otherwise it uses
        // the paid-amount label. Both print the paid amount with two decimals.
        if(payment.getCurrentTotal()== 0) {
            paymentText = "\n" + getString(R.string.label_paid_balance) + " : " + currentCurrency + " " + AppUtils.getTwoDecimalFormat().format(payment.getPaidAmount());
        } else {
            paymentText = "\n" + getString(R.string.label_paid_amount) + " : " + currentCurrency + " " + AppUtils.getTwoDecimalFormat().format(payment.getPaidAmount());
        }

        // The remaining balance line is added only when the new balance is above 0.
        if(payment.getNewBalance()>0){
            paymentText += "\n" + getString(R.string.label_remaining_balance) + " : " + currentCurrency + " " +  AppUtils.getTwoDecimalFormat().format(payment.getNewBalance());
        }

        try {
            // The payment info JSON must hold a mode key. Cheque mode also needs chequeDate as an
            // integer date string, bankName and chequeNumber. On a JSONException, the lines
            // appended before the failing key remain and the rest is skipped, and the mode is
            // compared to the cheque enum name ignoring case.
            JSONObject receiptPaymentDetailsObj = new JSONObject(payment.getReceipt().getPaymentInfoJSON());
            paymentText += "\n" + getString(R.string.label_payment_mode) + " : " + receiptPaymentDetailsObj.getString("mode");
            if (receiptPaymentDetailsObj.getString("mode").equalsIgnoreCase(ReminderTemplates.PaymentMode.CHEQUE.toString())) {
                int chequeDateInt = Integer.parseInt(receiptPaymentDetailsObj.getString("chequeDate"));
                String chequeDateString = AppUtils.formatIntDate(chequeDateInt);
                paymentText += "\n" + getString(R.string.label_bank_name) + ": " + receiptPaymentDetailsObj.getString("bankName") + " | " + getString(R.string.label_cheque_number) + ": " + receiptPaymentDetailsObj.getString("chequeNumber") + " | " + getString(R.string.label_cheque_date) + ": " + chequeDateString;
            }
        }catch (JSONException jexp) {
            jexp.printStackTrace();
        }

        // The whole summary, including any cheque details, is bolded by matching the text against
        // itself.
        paymentAmount.setText(AppUtils.boldMatchingText(paymentText, paymentText));
        receiptLayout.addView(paymentAmount);


        TextView receivedServices = new TextView(getApplicationContext());
        receivedServices.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        receivedServices.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        receivedServices.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        // The acknowledgement repeats the paid amount with two decimals and names the guardian
        // stored on the receipt.
        receivedServices.setText("\n" + getString(R.string.label_received_with_thanks) + " " + currentCurrency + " " + AppUtils.getTwoDecimalFormat().format(payment.getPaidAmount()) + " " + getString(R.string.label_from) + " " + payment.getReceipt().getGuardianName());
        receiptLayout.addView(receivedServices);


        TextView treatmentGiven = new TextView(getApplicationContext());
        treatmentGiven.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        treatmentGiven.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        treatmentGiven.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);

        String text = "\n" + getString(R.string.label_treatment_given) + " ";

        // A single treatment date wins over a range. A from date without a to date prints only
        // from. With none set, the line ends just after the label. The dates are ints converted by
        // AppUtils.intToDate, and 0 counts as unset.
        if (payment.getReceipt().getTreatmentGivenOnDate() > 0) {

            Date treatmentGivenDate = AppUtils.intToDate(payment.getReceipt().getTreatmentGivenOnDate());
            SimpleDateFormat treatmentGivenDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
            String treatmentGivenDateString = treatmentGivenDateFormat.format(treatmentGivenDate);
            text += getString(R.string.label_on) + " " + treatmentGivenDateString;

        } else if (payment.getReceipt().getTreatmentGivenFromDate() > 0 && payment.getReceipt().getTreatmentGivenToDate() > 0) {

            Date treatmentGivenFromDate = AppUtils.intToDate(payment.getReceipt().getTreatmentGivenFromDate());
            SimpleDateFormat treatmentGivenFromDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
            String treatmentGivenFromDateString = treatmentGivenFromDateFormat.format(treatmentGivenFromDate);

            Date treatmentGivenToDate = AppUtils.intToDate(payment.getReceipt().getTreatmentGivenToDate());
            SimpleDateFormat treatmentGivenToDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
            String treatmentGivenToDateString = treatmentGivenToDateFormat.format(treatmentGivenToDate);

            text += getString(R.string.label_from) + " " + treatmentGivenFromDateString + " " + getString(R.string.label_to) + " " + treatmentGivenToDateString;

        }else if (payment.getReceipt().getTreatmentGivenFromDate() > 0 && payment.getReceipt().getTreatmentGivenToDate() == 0) {

            Date treatmentGivenFromDate = AppUtils.intToDate(payment.getReceipt().getTreatmentGivenFromDate());
            SimpleDateFormat treatmentGivenFromDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
            String treatmentGivenFromDateString = treatmentGivenFromDateFormat.format(treatmentGivenFromDate);

            text += getString(R.string.label_from) + " " + treatmentGivenFromDateString;

        }

        treatmentGiven.setText(text);
        receiptLayout.addView(treatmentGiven);

        return receiptLayout;
    }


    /**
     * Returns a vertical section holding a 60 px spacer and, unless the signature setting is NONE,
     * a block with an optional scanned signature image and a signatory label.
     */
    public final LinearLayout buildSignatureSection() {
        LinearLayout signatureSection = new LinearLayout(getApplicationContext());
        signatureSection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        signatureSection.setOrientation(LinearLayout.VERTICAL);

        LinearLayout signatureLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams signatureParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signatureLayout.setOrientation(LinearLayout.VERTICAL);
        // LEFT or RIGHT sets the block's gravity within the section; any other value leaves the
        // default placement.
        if(receiptSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.LEFT.name())){
            signatureParams.gravity = Gravity.LEFT;
        }else if(receiptSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.RIGHT.name())){
            signatureParams.gravity = Gravity.RIGHT;
        }
        signatureLayout.setLayoutParams(signatureParams);

        //extra space for signature
        View emptyView = new View(getApplicationContext());
        // The spacer is added whatever the signature setting is, so even NONE leaves 60 px of
        // blank space.
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        signatureSection.addView(emptyView);

        // place for signature (optional scanned image and label)
        if(!receiptSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.NONE.name())) {


            Document doctorSignature = doctor.getSignature();

            // A scanned image needs both the setting and a stored signature document. If the file
            // is missing, the image is skipped but the label below is still added.
            if (receiptSettings.getUseScannedSignature() && doctorSignature != null ) {

                ImageView signatureImageView = new ImageView(getApplicationContext());
                // An 80 x 38 px box. FIT_CENTER scales the bitmap to fit inside it while keeping
                // its aspect ratio.
                signatureImageView.setLayoutParams(new LinearLayout.LayoutParams(80,38));

                try {
                    String signPath = FileManager.getInstance().getFilePath(getApplicationContext(), doctorSignature.getFileName());
                    // The image stream is closed after decoding.
                    FileInputStream imageStream = new FileInputStream(signPath);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of 4 and drops transparency.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap signatureImage = BitmapFactory.decodeStream(imageStream, null, options);
                    closeQuietly(imageStream);
                    signatureImageView.clearColorFilter();
                    signatureImageView.setImageBitmap(signatureImage);

                    signatureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    signatureLayout.addView(signatureImageView);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            TextView signatureBias = new TextView(getApplicationContext());
            signatureBias.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            signatureBias.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            signatureBias.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            // A doctor user gets the fixed Authorized Sign text; anyone else gets the
            // authorized-signatory string resource.
            if(AppUtils.isDoctor()){
                signatureBias.setText(AppUtils.boldMatchingText("Authorized Sign", "Authorized Sign"));
            } else {
                signatureBias.setText(AppUtils.boldMatchingText(getString(R.string.text_authorized_signatory), getString(R.string.text_authorized_signatory)));
            }
            signatureLayout.addView(signatureBias);
            signatureSection.addView(signatureLayout);
        }

        return signatureSection;
    }


    /**
     * Builds the header: one row holding the doctor column and the clinic column, each with weight
     * 1, with the logo column inserted left, middle or right per the settings, followed by a 1 px
     * rule. It is called once in onCreate and again for every extra page.
     */
    public final LinearLayout buildClinicHeader() {

        LinearLayout clinicHeaderLayout = new LinearLayout(getApplicationContext());
        clinicHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        clinicHeaderLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout headerLayout = new LinearLayout(getApplicationContext());
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout logoLayout = new LinearLayout(getApplicationContext());
        logoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        logoLayout.setOrientation(LinearLayout.VERTICAL);


        // The logo comes from the first clinic in the doctor's list, using its getLocation
        // document, whereas the address text below uses the payment's clinic.
        if(!receiptSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name())) {
            Clinic clinic = doctor.getClinics().first();

            Document logo = clinic.getLocation();

            ImageView clinicLogo = new ImageView(getApplicationContext());
            clinicLogo.setLayoutParams(new LinearLayout.LayoutParams(80, 60));


            // A missing logo document and a missing logo file both fall back to the bundled
            // ic_caduceus drawable.
            if (logo != null) {
                try {
                    String clinicLogoPath = FileManager.getInstance().getFilePath(getApplicationContext(), logo.getFileName());
                    FileInputStream imageStream = new FileInputStream(clinicLogoPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap clinicLogoImage = BitmapFactory.decodeStream(imageStream, null, options);
                    closeQuietly(imageStream);
                    clinicLogo.clearColorFilter();
                    clinicLogo.setImageBitmap(clinicLogoImage);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                    Bitmap defaultLogoImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                    clinicLogo.clearColorFilter();
                    clinicLogo.setImageBitmap(defaultLogoImage);
                }
            } else {
                Bitmap defaultLogoImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                clinicLogo.clearColorFilter();
                clinicLogo.setImageBitmap(defaultLogoImage);
            }

            clinicLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            logoLayout.addView(clinicLogo);
        }


        LinearLayout doctorLayout = new LinearLayout(getApplicationContext());
        doctorLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        doctorLayout.setOrientation(LinearLayout.VERTICAL);

        TextView doctorName = new TextView(getApplicationContext());
        // The colour setting must be a string that Color.parseColor accepts, such as #RRGGBB;
        // otherwise it throws IllegalArgumentException.
        doctorName.setTextColor(Color.parseColor(receiptSettings.getDoctorNameColor()));
        doctorName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        doctorName.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        doctorName.setText(String.format("%s", AppUtils.boldMatchingText(doctor.getTitledDisplayName(), doctor.getTitledDisplayName())));

        doctorLayout.addView(doctorName);

        TextView doctorDegree = new TextView(getApplicationContext());
        doctorDegree.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        doctorDegree.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        doctorDegree.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);

        String doctorTitle = "";
        if (doctor.getDisplayPracticeAs() != null && doctor.getDisplayPracticeAs().length() > 0)
            doctorTitle = "\n\n" + doctor.getDisplayPracticeAs();

        // The format is degree | registration number, followed by two line breaks and the practice
        // label only when that label is non-empty.
        doctorDegree.setText(String.format(Locale.getDefault(), "%s | %s%s", doctor.getDegree(), doctor.getMedicalRegistrationNumber(), doctorTitle));

        doctorLayout.addView(doctorDegree);


        LinearLayout clinicLayout = new LinearLayout(getApplicationContext());
        clinicLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clinicLayout.setOrientation(LinearLayout.VERTICAL);


        // The clinic is looked up by the payment's clinic id, and its display name and contact
        // lines are right-aligned.
        Clinic clinic = RealmController.getInstance().getClinicById(payment.getClinicId());

        TextView clinicAddressHeading = new TextView(getApplicationContext());
        clinicAddressHeading.setTextColor(Color.parseColor(receiptSettings.getClinicNameColor()));
        clinicAddressHeading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        clinicAddressHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, subheadingTextSize);
        clinicAddressHeading.setGravity(Gravity.END);
        clinicAddressHeading.setText(AppUtils.boldMatchingText(clinic.getDisplayName(), clinic.getDisplayName()));
        clinicLayout.addView(clinicAddressHeading);

        TextView clinicAddress = new TextView(getApplicationContext());
        clinicAddress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        clinicAddress.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        clinicAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        clinicAddress.setGravity(Gravity.END);

        // Address, city, phone and timings are each appended only when non-blank after trimming.
        // An address A with city B gives A, B. and each of phone and timings then starts on its
        // own line.
        StringBuilder sb = new StringBuilder();

        if (clinic.getAddress() != null && clinic.getAddress().trim().length() > 0) {
            sb.append(clinic.getAddress()).append(", ");
        }

        if (clinic.getCity() != null && clinic.getCity().trim().length() > 0) {
            sb.append(clinic.getCity()).append(".");
        }

        if (clinic.getPhoneNumber() != null && clinic.getPhoneNumber().trim().length() > 0) {
            sb.append("\n").append(getString(R.string.prompt_clinic_phone)).append(": ").append(clinic.getPhoneNumber());
        }

        if (clinic.getPrintableClinicTimings() != null && clinic.getPrintableClinicTimings().trim().length() > 0) {
            sb.append("\n").append(clinic.getPrintableClinicTimings());
        }

        clinicAddress.setText(sb.toString());
        clinicLayout.addView(clinicAddress);


        // Placement compares names ignoring case. A value that matches none of LEFT, MIDDLE or
        // RIGHT leaves the logo column out of the row.
        if(receiptSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.LEFT.name())){
            headerLayout.addView(logoLayout);
        }
        headerLayout.addView(doctorLayout);

        if(receiptSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.MIDDLE.name())){
            headerLayout.addView(logoLayout);
        }
        headerLayout.addView(clinicLayout);
        if(receiptSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.RIGHT.name())){
            headerLayout.addView(logoLayout);
        }
        clinicHeaderLayout.addView(headerLayout);


        View separatorLine = new View(getApplicationContext());
        LinearLayout.LayoutParams separatorLineLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Margins of 15 px above and 5 px below separate the rule from the header text and the
        // receipt body.
        separatorLineLP.setMargins(0, 15, 0, 5);
        separatorLine.setLayoutParams(separatorLineLP);
        separatorLine.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));

        clinicHeaderLayout.addView(separatorLine);

        return clinicHeaderLayout;
    }

    /**
     * Logs and swallows the close error, so callers need not handle IOException after decoding an
     * image.
     */
    private static void closeQuietly(FileInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
