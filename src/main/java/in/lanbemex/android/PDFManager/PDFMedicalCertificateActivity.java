/*
 * Builds a medical certificate as Android views, paginates them into a PDF file and shows that PDF
 * as page images the user can step through and share. onCreate loads the doctor, visit,
 * certificate and patient, then builds the clinic header, the certificate body and the signature
 * block, and attaches them to previewContainer so they get laid out. postRender waits for that
 * layout, and renderAndGeneratePdf moves the measured views onto page layouts, repeating the
 * clinic header on each new page. The callback turns the saved PDF into bitmaps for the preview,
 * and onClick handles paging and sharing.
 */
package in.lanbemex.android.PDFManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.Clinic;
import app.clinic3.Document;
import app.clinic3.Doctor;
import app.clinic3.MedicalCertificate;
import app.clinic3.Patient;
import app.clinic3.Visit;

import app.data.RealmController;

import app.patient.CertificateData;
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

/**
 * A single instance of this activity holds the loaded records, the preview widgets, the rendered
 * page bitmaps and the saved file, and every method reads or writes these fields.
 */
public class PDFMedicalCertificateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shows one bitmap from pages at a time; onClick swaps the bitmap when the user pages.
     */
    public TouchImageViewFling previewImage;
    public TextView pageNumberText;
    public TextView notSupportedText;
    /**
     * Zero-based index into pages of the bitmap on screen; it is reset to 0 each time the PDF is
     * rendered.
     */
    public int currentPage;
    public Visit visit;
    public MedicalCertificate certificate;
    public Patient patient;
    public Doctor doctor;
    public LinearLayout printPreviewLayout;
    public LinearLayout previewContainer;
    /**
     * Height in pixels of the first clinic header, recorded during pagination; while it is 0, new
     * pages get no repeated header.
     */
    public int headerHeight = 0;
    public TextView generatingText;
    /**
     * Stays null until PDF generation succeeds, so the send button can tell whether there is
     * anything to attach.
     */
    public File pdfFile;
    public PrescriptionPrintSettings settings;
    public float fontScale;
    public final float smallTextSize;
    public final float bodyTextSize;
    public final float largeTextSize;
    public final float headingTextSize;
    public final float clinicNameTextSize;
    public final float doctorNameTextSize;
    /**
     * Bitmaps of the finished PDF's pages, used only for the on-screen preview and the page
     * counter.
     */
    public final ArrayList<Bitmap> pages = new ArrayList<>();

    /**
     * Settings are read when the instance is constructed, before onCreate, so the text sizes are
     * fixed for the activity's lifetime. Each size is a base pixel value times the font factor;
     * for example, a factor of 1.5 gives bodyTextSize 12 × 1.5 = 18 px. Every TextView here
     * applies these values with COMPLEX_UNIT_PX.
     */
    public PDFMedicalCertificateActivity() {
        settings = RealmController.getInstance().getPrescriptionPrintSettings();
        fontScale = settings.getFontSizeFactor();
        smallTextSize = 10 * fontScale;
        bodyTextSize = 12 * fontScale;
        largeTextSize = 24 * fontScale;
        headingTextSize = 20 * fontScale;
        clinicNameTextSize = 16 * fontScale;
        doctorNameTextSize = 14 * fontScale;
    }

    // Distributes the rendered views over pages of the PDF height and writes the PDF file
    private void renderAndGeneratePdf(List<View> viewList, FileManager files, PdfGenerator.PdfCallback callback) {
        // This local list of page layouts hides the bitmap field of the same name; only the local
        // list is passed to the PDF generator.
        List<View> pages = new ArrayList<>();
        LinearLayout page = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
        page.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        pages.add(page);
        int currentHeight = 0;

        for (View view : viewList) {
            // Usable page height is pdf_height minus the top and bottom margins. The check runs
            // before the view is added, so a view that would overflow starts a new page. For
            // example, with 842 px height and 40 px margins the limit is 762; a 150 px header plus
            // a 500 px body makes 650, and a 200 px signature block would reach 850, so it moves
            // to page two. A single view taller than the limit still goes onto one page by itself.
            if (currentHeight + view.getHeight() > getResources().getDimensionPixelSize(R.dimen.pdf_height) - (getResources().getDimensionPixelSize(R.dimen.pdf_margin_vertical) * 2)) {
                //create new page
                page = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
                page.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                pages.add(page);
                currentHeight = 0;
                // headerHeight is only set after the first tagged header has been placed, so the
                // header is never repeated on the page that already holds the original.
                if (headerHeight > 0) {
                    //repeat clinic header on the new page
                    LinearLayout clinicHeaderView = buildClinicHeader();
                    // The new header is attached to the preview container and then detached, so
                    // that it has no parent when it is added to the page. Its height is not
                    // measured here; the recorded headerHeight is used instead.
                    addChild(previewContainer, clinicHeaderView);
                    currentHeight += headerHeight;
                    previewContainer.removeView(clinicHeaderView);
                    page.addView(clinicHeaderView);
                }
            }

            // Only the clinic header built in onCreate carries this tag, keyed by the container's
            // id, which marks it as the view whose height is repeated on later pages.
            if (view.getTag(previewContainer.getId()) != null)
                if ((Boolean) view.getTag(previewContainer.getId()))
                    headerHeight = view.getHeight();


            currentHeight += view.getHeight();
            // A view can have only one parent, so it must be removed from the preview container
            // before it joins the page layout.
            previewContainer.removeView(view);
            page.addView(view);
        }


        // The file is named after the patient, for example "Jane Doe - Medical_Certificate.pdf".
        File file = files.createFile(getApplicationContext(), patient.getPatientName() + " - Medical_Certificate" + ".pdf", false);
        try {
            // Any exception from generation goes to onError, so the UI always leaves the
            // generating state through one of the two callbacks.
            File savedFile = PdfGenerator.getInstance().generatePdf(pages, file);
            callback.onSuccess(savedFile);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }

    }

    private void prepareAndRender(List<View> viewList, final PdfGenerator.PdfCallback callback) {
        final FileManager files = FileManager.getInstance();
        // FileManager is initialised before renderAndGeneratePdf asks it to create the output
        // file.
        files.init(getApplicationContext());


        // Pagination moves views between parents, so it runs on the UI thread.
        runOnUiThread(() -> {
            renderAndGeneratePdf(viewList, files, callback);
        });

    }

    /**
     * Only appends the child; callers rely on the parent's later layout pass to give it a measured
     * height.
     */
    public final void addChild(LinearLayout parentLayout, View child) {
        parentLayout.addView(child);
    }

    public final void postRender(final List<View> viewList, final PdfGenerator.PdfCallback callback) {
        // Posting to the last view's message queue defers pagination until the attached views have
        // been laid out, so getHeight returns real sizes instead of 0. The list must not be empty,
        // or get(size - 1) throws IndexOutOfBoundsException.
        viewList.get(viewList.size() - 1).post(() ->
                prepareAndRender(viewList, callback));

    }

    /**
     * Builds the closing block: an optional blank line, 60 px of space, then, unless the signature
     * position is NONE, an optional scanned signature, the doctor's bold name and the degree in
     * parentheses.
     */
    public final LinearLayout buildDoctorHeader() {
        LinearLayout drHeader = new LinearLayout(getApplicationContext());
        drHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        drHeader.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rightLay = new LinearLayout(getApplicationContext());

        LinearLayout.LayoutParams drLeftParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        rightLay.setOrientation(LinearLayout.VERTICAL);

        // LEFT or RIGHT sets the gravity of the signature column. Any other value except NONE
        // keeps the default gravity, and NONE skips the column altogether further down.
        if (settings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.LEFT.name())) {
            drLeftParam.gravity = Gravity.LEFT;
        } else if (settings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.RIGHT.name())) {
            drLeftParam.gravity = Gravity.RIGHT;
        }

        rightLay.setLayoutParams(drLeftParam);


        // The separator only appears when the visit has a follow-up date above 0. It has no
        // background colour, so it adds 11 px of blank space (1 px plus 5 px margins above and
        // below).
        if (visit.getFollowUpDate() > 0) {
            //Add an empty separator line
            View separator = new View(getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(0, 5, 0, 5);
            separator.setLayoutParams(layoutParams);
            drHeader.addView(separator);
        }

        //add empty space before signature
        View extraSpacing = new View(getApplicationContext());
        // A fixed 60 px gap leaves room above the signature.
        extraSpacing.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        drHeader.addView(extraSpacing);


        if (!settings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.NONE.name())) {
            Document doctorSign = doctor.getSignature();

            // The scanned image is only used when the setting allows it and the doctor has a
            // stored signature document; otherwise only the name and degree are printed.
            if (settings.getUseScannedSignature() && doctorSign != null) {
                ImageView logo = new ImageView(getApplicationContext());
                // The image box is 80 × 38 px and the bitmap is fitted inside it with FIT_CENTER.
                LinearLayout.LayoutParams doctorLogoParams = new LinearLayout.LayoutParams(80, 38);
                logo.setLayoutParams(doctorLogoParams);
                try {
                    String filePath = FileManager.getInstance().getFilePath(getApplicationContext(), doctorSign.getFileName());
                    FileInputStream fis = new FileInputStream(filePath);
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // RGB_565 drops the alpha channel and uses 2 bytes per pixel instead of 4 for
                    // ARGB_8888.
                    bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap userphoto = BitmapFactory.decodeStream(fis, null, bmOptions);
                    try {
                        fis.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                    logo.clearColorFilter();
                    logo.setImageBitmap(userphoto);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    rightLay.addView(logo);
                } catch (FileNotFoundException e) {
                    // If the signature file is missing, no image is added and the name and degree
                    // still print.
                    e.printStackTrace();
                }
            }

            TextView doctorText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            doctorText.setLayoutParams(tvParams);
            doctorText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            doctorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            doctorText.setText(AppUtils.boldMatchingText(doctor.getTitledDisplayName(), doctor.getTitledDisplayName()));
            rightLay.addView(doctorText);

            TextView doctorTextDegree = new TextView(getApplicationContext());
            LinearLayout.LayoutParams tvParamsDegree = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            doctorTextDegree.setLayoutParams(tvParamsDegree);
            doctorTextDegree.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            doctorTextDegree.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            // For example, a degree of "MBBS" prints as "(MBBS)".
            doctorTextDegree.setText(String.format(Locale.getDefault(), "(%s)", doctor.getDegree()));
            rightLay.addView(doctorTextDegree);

            drHeader.addView(rightLay);
        }
        return drHeader;
    }

    /**
     * Builds a vertical block: a row holding the doctor column, the clinic column and an optional
     * logo column, followed by a black 1 px rule. The same method builds the first header and
     * every repeated header.
     */
    public final LinearLayout buildClinicHeader() {
        LinearLayout clinic_header = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        clinic_header.setLayoutParams(headerLp);
        clinic_header.setOrientation(LinearLayout.VERTICAL);

        LinearLayout horizontalColumns = new LinearLayout(getApplicationContext());
        horizontalColumns.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        horizontalColumns.setOrientation(LinearLayout.HORIZONTAL);

        // The logo column is always built, but it joins the row only when the setting is LEFT,
        // MIDDLE or RIGHT.
        LinearLayout logoLayoutColumn = new LinearLayout(getApplicationContext());
        logoLayoutColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        logoLayoutColumn.setOrientation(LinearLayout.VERTICAL);

        if (!settings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name())) {
            // The logo comes from the location document of the doctor's first clinic, not from the
            // clinic of this visit.
            Document clinicLogo = doctor.getClinics().first().getLocation();
            ImageView logo = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams clinicLogoParams = new LinearLayout.LayoutParams(80, 60);
            logo.setLayoutParams(clinicLogoParams);
            // A null document, or a file that cannot be found, falls back to the bundled caduceus
            // drawable. So any logo position other than NONE always shows some image.
            if (clinicLogo != null) try {
                String filePath = FileManager.getInstance().getFilePath(getApplicationContext(), clinicLogo.getFileName());
                FileInputStream fis = new FileInputStream(filePath);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap userphoto = BitmapFactory.decodeStream(fis, null, bmOptions);
                try {
                    fis.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                logo.clearColorFilter();
                logo.setImageBitmap(userphoto);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Bitmap userphoto = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                logo.clearColorFilter();
                logo.setImageBitmap(userphoto);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {
                Bitmap userphoto = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                logo.clearColorFilter();
                logo.setImageBitmap(userphoto);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            logoLayoutColumn.addView(logo);
        }


        LinearLayout leftLayoutColumn = new LinearLayout(getApplicationContext());
        // A width of 0 with weight 1 gives the doctor column and the clinic column equal shares of
        // whatever width the logo leaves.
        leftLayoutColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        leftLayoutColumn.setOrientation(LinearLayout.VERTICAL);

        TextView clinic_drname = new TextView(getApplicationContext());
        clinic_drname.setTextColor(Color.parseColor(settings.getDoctorNameColor()));
        clinic_drname.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        clinic_drname.setTextSize(TypedValue.COMPLEX_UNIT_PX, doctorNameTextSize);

        clinic_drname.setText(AppUtils.boldMatchingText(doctor.getTitledDisplayName(), doctor.getTitledDisplayName()));
        leftLayoutColumn.addView(clinic_drname);

        TextView clinic_drname_sub = new TextView(getApplicationContext());
        clinic_drname_sub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        clinic_drname_sub.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        clinic_drname_sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        // The practice line is appended after a blank line only when it is non-empty; otherwise
        // the line shows just the degree and registration number.
        String displayString = "";
        if (doctor.getDisplayPracticeAs() != null && doctor.getDisplayPracticeAs().length() > 0)
            displayString = "\n\n" + doctor.getDisplayPracticeAs();
        // For example, degree "MBBS" and registration "R1" with no practice line print as "MBBS |
        // R1".
        clinic_drname_sub.setText(String.format(Locale.getDefault(), "%s | %s%s", doctor.getDegree(), doctor.getMedicalRegistrationNumber(), displayString));
        leftLayoutColumn.addView(clinic_drname_sub);

        LinearLayout rightLayoutColumn = new LinearLayout(getApplicationContext());
        rightLayoutColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rightLayoutColumn.setOrientation(LinearLayout.VERTICAL);

        // The clinic name and address come from the visit's clinic, looked up by its id.
        Clinic clinicCurrent = RealmController.getInstance().getClinicById(visit.getClinicId());

        TextView clinic_name = new TextView(getApplicationContext());
        clinic_name.setTextColor(Color.parseColor(settings.getClinicNameColor()));

        LinearLayout.LayoutParams clinicNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clinic_name.setLayoutParams(clinicNameParams);

        clinic_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, clinicNameTextSize);
        clinic_name.setGravity(Gravity.END);
        clinic_name.setText(AppUtils.boldMatchingText(clinicCurrent.getDisplayName(), clinicCurrent.getDisplayName()));
        rightLayoutColumn.addView(clinic_name);

        TextView clinic_sub = new TextView(getApplicationContext());
        LinearLayout.LayoutParams clinicSubParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        clinic_sub.setLayoutParams(clinicSubParams);
        clinic_sub.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));

        clinic_sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        clinic_sub.setGravity(Gravity.END);

        // Each part is added only when non-blank. For example, address "12 Main St", city
        // "Springfield" and phone "555" give "12 Main St, Springfield." then a new line with the
        // phone prompt, ": 555"; the timings follow on a further line.
        StringBuilder addressBuilder = new StringBuilder();
        if (clinicCurrent.getAddress() != null && clinicCurrent.getAddress().trim().length() > 0) {
            addressBuilder.append(clinicCurrent.getAddress());
            addressBuilder.append(", ");
        }
        if (clinicCurrent.getCity() != null && clinicCurrent.getCity().trim().length() > 0) {
            addressBuilder.append(clinicCurrent.getCity());
            addressBuilder.append(".");
        }

        if (clinicCurrent.getPhoneNumber() != null && clinicCurrent.getPhoneNumber().trim().length() > 0) {
            addressBuilder.append("\n");
            addressBuilder.append(getString(R.string.prompt_clinic_phone));
            addressBuilder.append(": ").append(clinicCurrent.getPhoneNumber());
        }
        if (clinicCurrent.getPrintableClinicTimings() != null && clinicCurrent.getPrintableClinicTimings().trim().length() > 0) {
            addressBuilder.append("\n");
            addressBuilder.append(clinicCurrent.getPrintableClinicTimings());
        }
        clinic_sub.setText(addressBuilder.toString());
        rightLayoutColumn.addView(clinic_sub);


        //decide left right middle or none logo and clinic names
        if (settings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.LEFT.name()))
            horizontalColumns.addView(logoLayoutColumn);
        // The doctor column always comes first and the clinic column second. The logo column goes
        // before, between or after them, depending on whether the setting is LEFT, MIDDLE or
        // RIGHT, matched without regard to case.
        horizontalColumns.addView(leftLayoutColumn);
        if (settings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.MIDDLE.name()))
            horizontalColumns.addView(logoLayoutColumn);
        horizontalColumns.addView(rightLayoutColumn);
        if (settings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.RIGHT.name()))
            horizontalColumns.addView(logoLayoutColumn);

        clinic_header.addView(horizontalColumns);

        View clinic_separator = new View(getApplicationContext());
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // The 15 px top margin separates the rule from the text above it, and the 5 px bottom
        // margin keeps it off the content below.
        separatorParams.setMargins(0, 15, 0, 5);
        clinic_separator.setLayoutParams(separatorParams);
        clinic_separator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));

        clinic_header.addView(clinic_separator);
        return clinic_header;
    }


    @Override
    public void onClick(View v) {
        // The paging buttons stop at either end, so currentPage stays between 0 and pages.size() -
        // 1.
        if (v.getId() == R.id.buttonPrintPreviewNextPage) {
            // If pages is empty, size() - 1 is -1, which never equals currentPage, so an empty
            // list is not guarded here.
            if (currentPage == pages.size() - 1)
                return;
            currentPage++;
            previewImage.setImageBitmap(pages.get(currentPage));
            // For example, index 0 of 3 pages shows "1 of 3".
            pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pages.size()));
        } else if (v.getId() == R.id.buttonPrintPreviewPreviousPage) {
            if (currentPage == 0)
                return;
            currentPage--;
            previewImage.setImageBitmap(pages.get(currentPage));
            pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pages.size()));
        } else if (v.getId() == R.id.buttonSendEmail) {
            // pdfFile is null until onSuccess runs, so pressing send while the PDF is still being
            // generated, or after generation failed, only shows a toast.
            if (pdfFile == null) {
                Toast.makeText(this, "Cannot send PDF file.", Toast.LENGTH_SHORT).show();
            } else {
                // The visit date is formatted for the subject line of the message.
                String dateformatted = AppUtils.formatIntDate(visit.getVisitDate());
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                // EXTRA_EMAIL expects an array of addresses; the patient's single email is wrapped
                // in one.
                String to[] = {patient.getEmail()};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

                // The "jid" extra is only added when the patient has a mobile number.
                if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()) {
                    // The jid is made from the doctor country's code plus the patient's number,
                    // with separators removed, followed by the WhatsApp user domain.
                    String mobile = patient.getMobileNumber();
                    //send message for whatsapp
                    emailIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(ReminderTemplates.getCountryCode(doctor.getCountry()) + mobile) + "@s.whatsapp.net");
                }


                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.text_medical_certificate_email_subject), dateformatted));
                emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.text_medical_certificate_email_text), doctor.getTitledDisplayName()));

                Uri attachmentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile) : Uri.fromFile(pdfFile);
                // This flag lets the app that receives the intent read the content URI.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                // The chooser lets the user pick any app that handles ACTION_SEND.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.text_share_intent)));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfmedical_certificate);


        // Both ids are required; without either one the activity closes before it builds anything.
        // A missing id would otherwise be looked up as 0.
        if (!getIntent().hasExtra("extraPatientId") || !getIntent().hasExtra("extraPatientVisitId")) {
            Toast.makeText(this, "Cannot send email, necessary information is not given.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These records must be loaded before the build methods run, because each of those methods
        // reads doctor, visit, certificate or settings.
        doctor = RealmController.getInstance().getDoctor();

        visit = RealmController.getInstance().getVisitById(getIntent().getLongExtra("extraPatientVisitId", 0));
        // The certificate is the visit's referral, and buildCertificateBody reads its certificate
        // data.
        certificate = visit.getReferral();
        patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0));
        previewContainer = findViewById(R.id.layoutPdfPreview);
        generatingText = findViewById(R.id.textViewPdfGeneratingHolder);
        printPreviewLayout = findViewById(R.id.layoutPrintPreview);

        previewImage = printPreviewLayout.findViewById(R.id.imagePreviewPdfMedicalCert);
        pageNumberText = printPreviewLayout.findViewById(R.id.textViewPreviewPageNumber);
        notSupportedText = printPreviewLayout.findViewById(R.id.textViewPreviewPDFNotSupported);
        MaterialIcon buttonPrintPreviewNextPage = printPreviewLayout.findViewById(R.id.buttonPrintPreviewNextPage);
        buttonPrintPreviewNextPage.setOnClickListener(this);
        MaterialIcon buttonPrintPreviewPreviousPage = printPreviewLayout.findViewById(R.id.buttonPrintPreviewPreviousPage);
        buttonPrintPreviewPreviousPage.setOnClickListener(this);
        Button emailButton = printPreviewLayout.findViewById(R.id.buttonSendEmail);
        emailButton.setOnClickListener(this);

        List<View> viewsToRenderPdf = new ArrayList<>();


        // The container is cleared so that it holds only the views added below.
        previewContainer.removeAllViews();


        // The views are attached in print order, header, body and then signature block, and
        // renderAndGeneratePdf fills the pages in that same list order.
        LinearLayout clinicHeader = buildClinicHeader();
        addChild(previewContainer, clinicHeader);
        // This tag marks the first header so that pagination records its height and repeats it on
        // later pages.
        clinicHeader.setTag(previewContainer.getId(), true);
        viewsToRenderPdf.add(clinicHeader);

        LinearLayout certificateBody = buildCertificateBody();
        addChild(previewContainer, certificateBody);
        viewsToRenderPdf.add(certificateBody);


        LinearLayout drHead = buildDoctorHeader();
        if (drHead != null) {
            addChild(previewContainer, drHead);
            viewsToRenderPdf.add(drHead);
        }

        // These callbacks are reached from renderAndGeneratePdf, which the code runs on the UI
        // thread, so they can update views directly.
        PdfGenerator.PdfCallback callback = new PdfGenerator.PdfCallback() {
            @Override
            public void onSuccess(File pdfFile) {
                // The file is saved before the preview is rendered, so sending still works even if
                // the preview step below fails.
                PDFMedicalCertificateActivity.this.pdfFile = pdfFile;

                try {
                    pages.clear();
                    // The pages are re-rendered from the saved file, so the preview shows what was
                    // written to the PDF rather than the views on screen.
                    pages.addAll(PdfGenerator.renderPdfPages(pdfFile));
                    generatingText.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    currentPage = 0;
                    previewImage.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(pages.get(currentPage));
                    pageNumberText.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pages.size()));
                } catch (LanbeMexException e) {
                    // When the pages cannot be rendered, the preview image, the page number and
                    // the paging buttons are hidden and the not-supported message is shown; the
                    // send button stays available.
                    e.printStackTrace();
                    generatingText.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE);
                    pageNumberText.setVisibility(View.GONE);
                    buttonPrintPreviewNextPage.setVisibility(View.GONE);
                    buttonPrintPreviewPreviousPage.setVisibility(View.GONE);

                    notSupportedText.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(Exception e) {
                // pdfFile stays null in this case, so a later press of send shows the cannot-send
                // toast.
                generatingText.setText("Cannot generate PDF file.");
                Toast.makeText(PDFMedicalCertificateActivity.this, "Cannot generate PDF file.", Toast.LENGTH_SHORT).show();
            }
        };

        // Control goes back to the event loop here; PDF generation starts once the attached views
        // have been laid out.
        postRender(viewsToRenderPdf, callback);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item, so no item is passed on to the superclass.
        return true;
    }

    /**
     * Builds the certificate text from the certificate data: a heading, a treatment sentence, an
     * optional rest advice paragraph, an optional fit-for-work line, optional remarks, an optional
     * patient signature line, and a place and date footer.
     */
    public final LinearLayout buildCertificateBody() {
        CertificateData data = certificate.getCertificateData();
        // Only Mr and Master pick the male wording; every other salutation uses the female
        // strings.
        boolean isMale = data.getPatientSalutation() == CertificateData.ChildTitle.Mr || data.getPatientSalutation() == CertificateData.ChildTitle.Master;
        Date now = new Date();
        // The footer date is always formatted in English, for example "05-Mar-2024", whatever the
        // device locale is.
        String nowFormatted = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(now);

        // today uses the same integer date form as the stored certificate dates, so the two can be
        // compared with >.
        int today = AppUtils.dateToInt(now);


        // restFrom is the date compared with today to choose past or present wording. It is the
        // single rest date in On mode, otherwise the start date, or the end date when one is
        // included.
        int restFrom;
        // For example, in range mode with an end date, a rest period that ended before today
        // produces the past-tense advice and essential-rest strings.
        if (data.getRestDateType() == CertificateData.CertificateDateMode.On) {
            restFrom = data.getRestDateOn();
        } else {
            restFrom = data.getRestDateFrom();
            if (data.isRestDateToIncluded())
                restFrom = data.getRestDateTo();
        }


        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        //Headline - Medical Certificate - underlined, capitalized

        TextView headText = new TextView(getApplicationContext());
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headText.setLayoutParams(tvParams);
        headText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        headText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingTextSize);
        headText.setPaintFlags(headText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        headText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        // The whole uppercased title is passed as the text to bold, so the entire heading comes
        // out bold as well as underlined.
        headText.setText(AppUtils.boldMatchingText(getString(R.string.text_medical_certificate).toUpperCase(), getString(R.string.text_medical_certificate).toUpperCase()));
        layout.addView(headText);


        TextView bodyText = new TextView(getApplicationContext());
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyText.setLayoutParams(bodyParams);
        bodyText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        // The two leading line breaks leave space between the heading and the first sentence.
        StringBuilder builder = new StringBuilder();
        builder.append("\n\n").append(String.format(Locale.getDefault(), "This is to certify that %s %s has been under my treatment for %s ", data.getPatientSalutation().getSalutationString(), data.getPatientName(), data.getTreatment()));
        // In On mode the sentence ends "on <date>". Otherwise it reads "from <date> ", followed by
        // "to <date>" only when an end date is included.
        if (data.getTreatmentDateType() == CertificateData.CertificateDateMode.On)
            builder.append(String.format(Locale.getDefault(), "on %s", AppUtils.formatIntDate(data.getTreatmentDateOn())));
        else {
            builder.append(String.format(Locale.getDefault(), "from %s ", AppUtils.formatIntDate(data.getTreatmentDateFrom())));
            if (data.isTreatmentDateToIncluded()) {
                builder.append(String.format(Locale.getDefault(), "to %s", AppUtils.formatIntDate(data.getTreatmentDateTo())));
            }
        }
        builder.append(".");
        // Only the salutation and the patient's name are bolded within the sentence.
        bodyText.setText(AppUtils.boldMatchingText(builder.toString(), data.getPatientSalutation().getSalutationString(), data.getPatientName()));

        layout.addView(bodyText);

        // The whole rest paragraph depends on the rest-from flag, even when the rest date mode is
        // On.
        if (data.isRestDateFromIncluded()) {
            TextView restText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams restParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            restText.setLayoutParams(restParams);
            restText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            restText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            StringBuilder restBuilder = new StringBuilder();
            restBuilder.append("\n");
            // The opening advice string is chosen by sex and by whether today is after restFrom,
            // giving four possible variants.
            if (isMale) {
                //male
                if (today > restFrom) {
                    restBuilder.append(getString(R.string.text_advised_rest_male_past));
                } else
                    restBuilder.append(getString(R.string.text_advised_rest_male));

            } else {
                //female
                if (today > restFrom) {
                    restBuilder.append(getString(R.string.text_advised_rest_female_past));
                } else {
                    restBuilder.append(getString(R.string.text_advised_rest_female));

                }
            }
            // The rest dates are written in the same on/from/to form as the treatment dates, with
            // spaces around them so the strings before and after join cleanly.
            if (data.getRestDateType() == CertificateData.CertificateDateMode.On)
                restBuilder.append(String.format(Locale.getDefault(), " on %s ", AppUtils.formatIntDate(data.getRestDateOn())));
            else {
                restBuilder.append(String.format(Locale.getDefault(), " from %s ", AppUtils.formatIntDate(data.getRestDateFrom())));
                if (data.isRestDateToIncluded())
                    restBuilder.append(String.format(Locale.getDefault(), "to %s ", AppUtils.formatIntDate(data.getRestDateTo())));
            }

            // The closing phrase is chosen by the same sex and past-or-present rule as the opening
            // one.
            if (isMale) {
                //male
                if (today > restFrom) {
                    restBuilder.append(getString(R.string.text_rest_essential_male_past));
                } else
                    restBuilder.append(getString(R.string.text_rest_essential_male));

            } else {
                //female
                if (today > restFrom)
                    restBuilder.append(getString(R.string.text_rest_essential_female_past));
                else
                    restBuilder.append(getString(R.string.text_rest_essential_female));

            }
            restText.setText(restBuilder.toString());
            layout.addView(restText);
        }

        // The fit-for-work line names the occupation and the fit-from date, for example "...
        // <occupation> from <date>".
        if (data.isFitFromIncluded()) {
            TextView fitText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams fitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fitText.setLayoutParams(fitParams);
            fitText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            fitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            StringBuilder fitBuilder = new StringBuilder();
            fitBuilder.append("\n");
            if (isMale)
                fitBuilder.append(getString(R.string.text_fit_for_work_male));
            else
                fitBuilder.append(getString(R.string.text_fit_for_work_female));
            fitBuilder.append(String.format(Locale.getDefault(), " %s from %s", data.getPatientOccupation(), AppUtils.formatIntDate(data.getFitFromDate())));
            fitText.setText(fitBuilder.toString());
            layout.addView(fitText);
        }

        // Remarks are printed only when they contain something besides whitespace, under a remarks
        // label and a blank line.
        if (data.getAdditionalRemarks().trim().length() > 0) {
            TextView remarksText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams remarksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            remarksText.setLayoutParams(remarksParams);
            remarksText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            remarksText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            String remarksDisplay = getApplicationContext().getString(R.string.text_remarks);
            remarksDisplay += "\n\n" + data.getAdditionalRemarks();
            remarksText.setText(remarksDisplay);
            layout.addView(remarksText);
        }


        // A blank line is printed for the patient to sign or place a thumb impression.
        if (data.isPatientSignIncluded()) {
            TextView signatureText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams remarksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            signatureText.setLayoutParams(remarksParams);
            signatureText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            signatureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            signatureText.setText("\n\nPatient signature/thumb impression __________________");
            layout.addView(signatureText);
        }

        TextView closingText = new TextView(getApplicationContext());
        LinearLayout.LayoutParams ctParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closingText.setLayoutParams(ctParams);
        closingText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        closingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        // Place is left empty for handwriting; Date is the day the certificate was built, not the
        // visit date.
        String ct = "\n\n\nPlace :" + String.format(Locale.getDefault(), "\nDate : %s", nowFormatted);

        // Only the two labels are bolded; the date value stays in normal weight.
        closingText.setText(AppUtils.boldMatchingText(ct, "Place :", "Date : "));

        layout.addView(closingText);
        return layout;
    }
}
