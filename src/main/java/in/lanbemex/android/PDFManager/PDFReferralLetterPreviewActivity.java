/*
 * Builds a referral letter for one stored referral as on-screen views, cuts them into PDF pages,
 * writes the PDF and shows a page-by-page preview that can be emailed as an attachment. onCreate
 * loads the letter, its visit, patient and the doctor, then builds the clinic header, letter body
 * and signature blocks and appends them to a hidden layout. generatePdfWhenLaidOut defers
 * buildPdfPages until those views are laid out, because paging depends on their measured heights.
 * PdfGenerator writes the file and the callback renders its pages into pageBitmaps, which onClick
 * steps through and attaches to an email intent.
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.Clinic;
import app.clinic3.Diagnosis;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.clinic3.ReferralLetter;

import app.data.RealmController;
import app.patient.PrescriptionPrintSettings;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import in.lanbemex.android.PDFManager.PdfGenerator.PdfCallback;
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

public class PDFReferralLetterPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Loaded in onCreate from the id extra; its visit and patient values feed the header, the body
     * and the email.
     */
    private ReferralLetter referralLetter;
    /**
     * The current doctor profile, source of the name, degree, signature, clinics and country code.
     */
    private Doctor userProfile;
    private Visit visit;
    /**
     * pdfPreviewLayout is the staging parent where views are measured before being moved into
     * pages; printPreviewLayout holds the image preview and its controls.
     */
    private LinearLayout pdfPreviewLayout, printPreviewLayout;
    private Patient patient;
    private PrescriptionPrintSettings pdfSettings;
    /**
     * Holds the font size factor from the print settings rather than a screen density, so every
     * derived text size scales with that setting.
     */
    private float density;
    private final float smallTextSize, bodyTextSize, titleTextSize, largeTextSize, headingTextSize, subHeadingTextSize;
    /**
     * headerHeight stays 0 until buildPdfPages meets the tagged header view, and only then are
     * later pages given a copy of the header; currentPage indexes pageBitmaps.
     */
    private int headerHeight = 0, currentPage = 0;
    /**
     * Null until PDF generation succeeds; the email button refuses to send while it is null.
     */
    private File pdfFile;
    /**
     * Bitmaps of the rendered PDF pages, refilled on each successful generation and read by the
     * next and previous buttons.
     */
    private final ArrayList<Bitmap> pageBitmaps = new ArrayList<>();
    private TouchImageViewFling previewImage;
    private TextView pageNumberView, notSupportedView, generatingTextView;

    /**
     * Runs when the activity object is created, before onCreate, so the print settings must
     * already be readable from RealmController at that point.
     */
    public PDFReferralLetterPreviewActivity() {
        RealmController controller = RealmController.getInstance();
        pdfSettings = controller.getPrescriptionPrintSettings();
        density = pdfSettings.getFontSizeFactor();
        // Text sizes are in pixels, applied with COMPLEX_UNIT_PX; with a factor of 1.5 the body
        // text is 18 px and the title 36 px.
        smallTextSize = density * 10;
        bodyTextSize = density * 12;
        titleTextSize = density * 24;
        largeTextSize = density * 20;
        headingTextSize = density * 16;
        subHeadingTextSize = density * 14;
    }

    /**
     * Moves the measured views, in order, from the staging layout into page layouts, starting a
     * new page whenever the next view would not fit, then hands the pages to PdfGenerator and
     * reports through the callback. Views are moved whole and never split.
     */
    private void buildPdfPages(List<View> viewList, FileManager fileManager, PdfCallback callback) {
        List<View> pages = new ArrayList<>();
        // Inflated with a null parent because the page is not shown on screen; PdfGenerator
        // receives the page views directly.
        LinearLayout currentPageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
        currentPageLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        pages.add(currentPageLayout);
        int currentPageHeight = 0;
        // The usable page height is pdf_height minus the vertical margin at top and bottom; with
        // pdf_height 1000 and margin 50, content may fill 900 px.
        int outerMargin = getResources().getDimensionPixelSize(R.dimen.pdf_margin_vertical);
        for (View view : viewList) {
            // Example with 900 px usable: a 200 px header fits (0 + 200), then an 800 px body
            // would reach 1000, so it opens a new page. Because the header was already seen, that
            // page first receives a fresh header counted as 200 px, and the body brings it to
            // 1000.
            if (currentPageHeight + view.getHeight() > getResources().getDimensionPixelSize(R.dimen.pdf_height) - (outerMargin * 2)) {
                currentPageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
                currentPageLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                pages.add(currentPageLayout);
                currentPageHeight = 0;
                //Add the header if required
                if (headerHeight > 0) {
                    // A new header is built for every continuation page because a view can have
                    // only one parent. Its height is taken from headerHeight, the first header's
                    // measured height, not measured again.
                    LinearLayout headerLayout = buildClinicHeaderLayout();
                    appendView(pdfPreviewLayout, headerLayout);
                    currentPageHeight = currentPageHeight + headerHeight;
                    pdfPreviewLayout.removeView(headerLayout);
                    currentPageLayout.addView(headerLayout);
                }
            }
            // Only the header built in onCreate carries this tag, keyed by the staging layout's
            // id. The check comes after the page-break test, so the first header never triggers a
            // header copy on its own page.
            if (view.getTag(pdfPreviewLayout.getId()) != null && (boolean) view.getTag(pdfPreviewLayout.getId())) {
                headerHeight = view.getHeight();
            }
            // The height is added before the view moves, and the next view's break test uses this
            // running total.
            currentPageHeight = currentPageHeight + view.getHeight();
            // The view is detached from the staging layout first, since addView on a view that
            // already has a parent throws.
            pdfPreviewLayout.removeView(view);
            currentPageLayout.addView(view);
        }
        // The file name is the patient name followed by "-Referral-Letter.pdf", so letters for the
        // same patient name share one name.
        File pdfFile = fileManager.createFile(getApplicationContext(), patient.getPatientName() + "-Referral-Letter.pdf", false);
        try {
            // Any exception from generation goes to callback.onError, so the caller gets exactly
            // one of onSuccess or onError.
            File visitPdf = PdfGenerator.getInstance().generatePdf(pages, pdfFile);
            callback.onSuccess(visitPdf);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * Initialises the FileManager singleton with the application context before buildPdfPages asks
     * it to create the output file.
     */
    private void generatePdfOnUiThread(List<View> viewList, PdfCallback callback) {
        FileManager fileManager = FileManager.getInstance();
        fileManager.init(getApplicationContext());
        // View changes must run on the main thread; if this is already the main thread,
        // runOnUiThread executes the lambda immediately.
        runOnUiThread(() -> buildPdfPages(viewList, fileManager, callback));
    }

    public final void appendView(LinearLayout parentLayout, View view) {
        parentLayout.addView(view);
    }

    /**
     * viewList must not be empty, as the last view is read without a check and an empty list
     * throws IndexOutOfBoundsException.
     */
    public final void generatePdfWhenLaidOut(List<View> viewList, PdfCallback callback) {
        View lastView = viewList.get(viewList.size() - 1);
        // Posting to the last appended view delays paging until the views just added have gone
        // through measure and layout, so getHeight() in buildPdfPages returns real heights instead
        // of 0.
        lastView.post(() -> {
            generatePdfOnUiThread(viewList, callback);
        });
    }


    /**
     * Builds a full-width block with a fixed top gap and, unless the signature setting is NONE, a
     * wrap-content column with the optional scanned signature, the doctor name and the degree.
     */
    public final LinearLayout buildSignatureLayout() {
        //Create outer layout with full width
        LinearLayout signaturePlaceholderLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        signaturePlaceholderLayout.setLayoutParams(layoutParams);
        signaturePlaceholderLayout.setOrientation(LinearLayout.VERTICAL);

        //Create inner layout with wrap content width and adjust gravity according to the settings
        LinearLayout signatureLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams signatureLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        signatureLayout.setOrientation(LinearLayout.VERTICAL);
        // The inner column's gravity follows the LEFT or RIGHT signature setting; any other value
        // leaves the default placement.
        if (pdfSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.LEFT.name())) {
            signatureLayoutParams.gravity = Gravity.LEFT;
        } else if (pdfSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.RIGHT.name())) {
            signatureLayoutParams.gravity = Gravity.RIGHT;
        }
        signatureLayout.setLayoutParams(signatureLayoutParams);
        //Add space above the signature box
        View view = new View(getApplicationContext());
        // A 60 px spacer separates the letter body from the signature and is added even when the
        // signature setting is NONE, so that case returns just the gap.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        signaturePlaceholderLayout.addView(view);
        if (!pdfSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.NONE.name())) {
            Document userSignature = userProfile.getSignature();
            // The scanned image is used only when the setting allows it and the profile has a
            // signature document; otherwise only the name and degree are printed.
            if (pdfSettings.getUseScannedSignature() && userSignature != null) {
                ImageView signatureImageView = new ImageView(getApplicationContext());
                // Fixed 80 by 38 px box; FIT_CENTER scales the decoded image into it and keeps its
                // aspect ratio.
                signatureImageView.setLayoutParams(new LinearLayout.LayoutParams(80, 38));
                try {
                    String filePath = FileManager.getInstance().getFilePath(getApplicationContext(), userSignature.getFileName());
                    FileInputStream fileInputStream = new FileInputStream(filePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four and has no alpha channel,
                    // so transparent areas of the image are not kept.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    fileInputStream.close();
                    signatureImageView.clearColorFilter();
                    signatureImageView.setImageBitmap(bitmap);
                    signatureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    signatureLayout.addView(signatureImageView);
                } catch (IOException e) {
                    // A read failure only drops the image; the name and degree below are still
                    // added.
                    e.printStackTrace();
                }
            }
            TextView doctorNameTextView = new TextView(getApplicationContext());
            doctorNameTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            doctorNameTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            doctorNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            doctorNameTextView.setText(AppUtils.boldMatchingText(userProfile.getTitledDisplayName(), userProfile.getTitledDisplayName()));
            signatureLayout.addView(doctorNameTextView);

            TextView doctorDegreeTextView = new TextView(getApplicationContext());
            doctorDegreeTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            doctorDegreeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            doctorDegreeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            // The degree is wrapped in parentheses on its own line under the doctor name.
            doctorDegreeTextView.setText(String.format("(%s)", userProfile.getDegree()));
            signatureLayout.addView(doctorDegreeTextView);
            signaturePlaceholderLayout.addView(signatureLayout);
        }
        return signaturePlaceholderLayout;
    }

    /**
     * Builds the letterhead: a horizontal row with an optional logo, the doctor details and the
     * clinic details, followed by a thin black separator line. onCreate calls it once and
     * buildPdfPages again for each continuation page.
     */
    public final LinearLayout buildClinicHeaderLayout() {
        //Main layout
        LinearLayout headerLayout = new LinearLayout(getApplicationContext());
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        //Header layout having logo, doctor details and clinic details
        LinearLayout headerInnerLayout = new LinearLayout(getApplicationContext());
        headerInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        headerInnerLayout.setOrientation(LinearLayout.HORIZONTAL);

        //Layout having clinic logo
        LinearLayout clinicLogoLayout = new LinearLayout(getApplicationContext());
        clinicLogoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        clinicLogoLayout.setOrientation(LinearLayout.VERTICAL);
        //If view position of clinic logo is set to none, we do not add it
        if (!pdfSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name())) {
            // The logo document comes from the first clinic in the profile's list, while the
            // clinic text below comes from the visit's clinic, so the two can differ.
            Clinic firstClinic = userProfile.getClinics().first();
            Document clinicLogo = firstClinic.getLocation();
            ImageView logoImageView = new ImageView(getApplicationContext());
            // Fixed 80 by 60 px logo box.
            logoImageView.setLayoutParams(new LinearLayout.LayoutParams(80, 60));
            Bitmap logoBitmap;
            // Without a logo document, or when reading it fails, the bundled ic_caduceus drawable
            // is shown instead, so an enabled logo slot is never left empty.
            if (clinicLogo != null) {
                try {
                    String filePath = FileManager.getInstance().getFilePath(getApplicationContext(), clinicLogo.getFileName());
                    FileInputStream fileInputStream = new FileInputStream(filePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    logoBitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    fileInputStream.close();
                    logoImageView.clearColorFilter();
                    logoImageView.setImageBitmap(logoBitmap);
                    logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } catch (IOException e) {
                    e.printStackTrace();
                    logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                    logoImageView.clearColorFilter();
                    logoImageView.setImageBitmap(logoBitmap);
                    logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else {
                logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                logoImageView.clearColorFilter();
                logoImageView.setImageBitmap(logoBitmap);
                logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            clinicLogoLayout.addView(logoImageView);
        }

        //Layout having doctor info
        LinearLayout doctorInfoLayout = new LinearLayout(getApplicationContext());
        // Width 0 with weight 1 for both the doctor and clinic columns splits the width left after
        // the logo equally between them.
        doctorInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        doctorInfoLayout.setOrientation(LinearLayout.VERTICAL);

        //Doctor name
        TextView doctorNameTextView = new TextView(getApplicationContext());
        // Color.parseColor throws IllegalArgumentException when the stored colour string cannot be
        // parsed, which would stop the header from being built.
        doctorNameTextView.setTextColor(Color.parseColor(pdfSettings.getDoctorNameColor()));
        doctorNameTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        doctorNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subHeadingTextSize);
        doctorNameTextView.setText(AppUtils.boldMatchingText(userProfile.getTitledDisplayName(), userProfile.getTitledDisplayName()));
        doctorInfoLayout.addView(doctorNameTextView);
        //Doctor info
        TextView doctorDetailsTextView = new TextView(getApplicationContext());
        doctorDetailsTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        doctorDetailsTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        doctorDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        String workTitle = "";
        // The practice title is appended after a blank line only when it is non-empty, giving for
        // example "MBBS | 12345" alone or followed by the title two lines down.
        if (userProfile.getDisplayPracticeAs() != null && userProfile.getDisplayPracticeAs().length() > 0) {
            workTitle = "\n\n" + userProfile.getDisplayPracticeAs();
        }
        doctorDetailsTextView.setText(String.format(Locale.getDefault(), "%s | %s%s", userProfile.getDegree(), userProfile.getMedicalRegistrationNumber(),
                workTitle));
        doctorInfoLayout.addView(doctorDetailsTextView);

        //Layout having clinic info
        LinearLayout clinicInfoLayout = new LinearLayout(getApplicationContext());
        clinicInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        clinicInfoLayout.setOrientation(LinearLayout.VERTICAL);

        // The clinic is looked up by the visit's clinic id; the header reads its name, address and
        // other fields without a null check.
        Clinic clinic = RealmController.getInstance().getClinicById(visit.getClinicId());
        //Clinic name row
        TextView clinicNameTextView = new TextView(getApplicationContext());
        // Both clinic text rows are right-aligned with Gravity.END so they sit against the right
        // edge of their column.
        clinicNameTextView.setTextColor(Color.parseColor(pdfSettings.getClinicNameColor()));
        clinicNameTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        clinicNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingTextSize);
        clinicNameTextView.setGravity(Gravity.END);
        clinicNameTextView.setText(AppUtils.boldMatchingText(clinic.getDisplayName(), clinic.getDisplayName()));
        clinicInfoLayout.addView(clinicNameTextView);
        //Clinic address and contact row
        TextView contactDetailsTextView = new TextView(getApplicationContext());
        contactDetailsTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contactDetailsTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        contactDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        contactDetailsTextView.setGravity(Gravity.END);
        // Only non-blank parts are added: the address ends with ", ", the city with ".", and phone
        // and timings each start a new line, so a clinic with only a city prints "<city>." on one
        // line.
        StringBuilder contactDetails = new StringBuilder();
        if (clinic.getAddress() != null && clinic.getAddress().trim().length() > 0) {
            contactDetails.append(clinic.getAddress());
            contactDetails.append(", ");
        }
        if (clinic.getCity() != null && clinic.getCity().trim().length() > 0) {
            contactDetails.append(clinic.getCity());
            contactDetails.append(".");
        }
        if (clinic.getPhoneNumber() != null && clinic.getPhoneNumber().trim().length() > 0) {
            contactDetails.append("\n");
            contactDetails.append(getString(R.string.prompt_clinic_phone));
            contactDetails.append(": ");
            contactDetails.append(clinic.getPhoneNumber());
        }
        if (clinic.getPrintableClinicTimings() != null && clinic.getPrintableClinicTimings().trim().length() > 0) {
            contactDetails.append("\n");
            contactDetails.append(clinic.getPrintableClinicTimings());
        }
        contactDetailsTextView.setText(contactDetails.toString());
        clinicInfoLayout.addView(contactDetailsTextView);

        //Add elements to header layouts
        if (pdfSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.LEFT.name())) {
            // The logo column goes before, between or after the two info columns according to its
            // LEFT, MIDDLE or RIGHT setting; with any other value it is not added at all.
            headerInnerLayout.addView(clinicLogoLayout);
        }
        //Always add doctor info
        headerInnerLayout.addView(doctorInfoLayout);
        if (pdfSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.MIDDLE.name())) {
            headerInnerLayout.addView(clinicLogoLayout);
        }
        //Always add clinic info
        headerInnerLayout.addView(clinicInfoLayout);
        if (pdfSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.RIGHT.name())) {
            headerInnerLayout.addView(clinicLogoLayout);
        }
        //Add header inner layout
        headerLayout.addView(headerInnerLayout);

        //Add separator
        View separator = new View(getApplicationContext());
        // A 1 px high, full-width line with 15 px above and 5 px below separates the letterhead
        // from the content beneath it.
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        lineLayoutParams.setMargins(0, 15, 0, 5);
        separator.setLayoutParams(lineLayoutParams);
        separator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        headerLayout.addView(separator);
        return headerLayout;
    }

    /**
     * Handles the page buttons and the email button; the page buttons are inert until pageBitmaps
     * has been filled by a successful render.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.buttonPrintPreviewNextPage) {
            // Stops at the last page; with 3 pages and currentPage at 2 nothing changes, otherwise
            // the index moves up and the label becomes, for example, "2 of 3".
            if (currentPage == pageBitmaps.size() - 1) {
                return;
            }
            previewImage.setImageBitmap(pageBitmaps.get(++currentPage));
            pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pageBitmaps.size()));
        } else if (view.getId() == R.id.buttonPrintPreviewPreviousPage) {
            // Stops at the first page so the index never goes below 0.
            if (currentPage == 0) {
                return;
            }
            previewImage.setImageBitmap(pageBitmaps.get(--currentPage));
            pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pageBitmaps.size()));
        } else if (view.getId() == R.id.buttonSendEmail) {
            // pdfFile is set only in the success callback, so pressing email before or after a
            // failed generation just shows a toast.
            if (pdfFile == null) {
                Toast.makeText(this, "Cannot send PDF file.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            // The MIME type is set to an email list type, so the chooser offers apps that handle
            // it.
            i.setType("vnd.android.cursor.dir/email");
            // The recipient is the referral consultant's email address.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{referralLetter.getConsultantValue().getEmailValue()});
            String mobileNumber;
            // The jid extra is filled only when the patient has a mobile number: country code plus
            // number with separators stripped, then "@s.whatsapp.net", the WhatsApp address form.
            if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()) {
                mobileNumber = patient.getMobileNumber();
                i.putExtra("jid", PhoneNumberUtils.stripSeparators(ReminderTemplates.getCountryCode(userProfile.getCountry()) + mobileNumber) + "@s.whatsapp.net");
            }
            // Subject and body come from string resources filled with the patient name, gender,
            // age and the doctor's titled name.
            i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.text_referral_letter_email_subject), patient.getPatientName()));
            String patientAge = "";
            if (patient.getBirthDate() > 0 || patient.getBirthDate() > 0) {
                patientAge = patient.formatAge(getApplicationContext());
            }
            String bodyText = String.format(getString(R.string.text_referral_letter_email_text), patient.getPatientName(), patient.getGender(), patientAge, userProfile.getTitledDisplayName());
            i.putExtra(Intent.EXTRA_TEXT, bodyText);
            Uri pdfUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfUri = FileProvider.getUriForFile(getApplicationContext(),
                        "in.lanbemex.android.fileprovider", pdfFile);
            } else {
                pdfUri = Uri.fromFile(pdfFile);
            }
            // The read grant lets the app picked in the chooser open the content URI of the
            // attachment.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_STREAM, pdfUri);
            startActivity(Intent.createChooser(i, getString(R.string.text_email_intent)));
        }
    }

    /**
     * Sets up the toolbar, loads the referral data, builds and stages the header, body and
     * signature views, then starts PDF generation; the preview appears only once the callback
     * reports success.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfrefrerral_letter_preview);
        // Without the referral id extra, the activity shows a toast and finishes; return keeps the
        // rest of setup from running on missing data.
        if (!getIntent().hasExtra("extraReferralLetterId")) {
            Toast.makeText(this, "Cannot send email, necessary information is not given.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RealmController realmController = RealmController.getInstance();
        userProfile = realmController.getDoctor();
        // A missing id would be read as 0; the referral returned here is used without a null check
        // for the visit, patient and later the consultant.
        referralLetter = realmController.getReferralById(getIntent().getLongExtra("extraReferralLetterId", 0));
        visit = referralLetter.getVisitValue();
        patient = referralLetter.getPatientValue();

        // Views are found inside printPreviewLayout so that only the preview controls from that
        // container are bound.
        pdfPreviewLayout = findViewById(R.id.layoutPdfPreview);
        generatingTextView = findViewById(R.id.textViewPdfGeneratingHolder);
        printPreviewLayout = findViewById(R.id.layoutPrintPreview);
        previewImage = printPreviewLayout.findViewById(R.id.imagePreviewPdfReferralLetter);
        pageNumberView = printPreviewLayout.findViewById(R.id.textViewPreviewPageNumber);
        notSupportedView = printPreviewLayout.findViewById(R.id.textViewPreviewPDFNotSupported);
        MaterialIcon nextPage = printPreviewLayout.findViewById(R.id.buttonPrintPreviewNextPage);
        nextPage.setOnClickListener(this);
        MaterialIcon previousPage = printPreviewLayout.findViewById(R.id.buttonPrintPreviewPreviousPage);
        previousPage.setOnClickListener(this);
        Button sendEmailButton = printPreviewLayout.findViewById(R.id.buttonSendEmail);
        sendEmailButton.setOnClickListener(this);

        List<View> viewsList = new ArrayList<>();
        // Clears the staging layout so only the views built below are measured and paged.
        pdfPreviewLayout.removeAllViews();
        // The header must be built and appended first; buildPdfPages sets headerHeight from it and
        // then repeats the header on later pages.
        LinearLayout headerView = buildClinicHeaderLayout();
        appendView(pdfPreviewLayout, headerView);
        // The tag key is the staging layout's id and the value true; buildPdfPages uses this pair
        // to recognise the header among the views.
        headerView.setTag(pdfPreviewLayout.getId(), true);
        viewsList.add(headerView);

        LinearLayout bodyView = buildLetterBodyLayout();
        appendView(pdfPreviewLayout, bodyView);
        viewsList.add(bodyView);

        // The signature block comes last and is therefore the view whose post delays PDF
        // generation.
        LinearLayout signatureView = buildSignatureLayout();
        if (signatureView != null) {
            appendView(pdfPreviewLayout, signatureView);
            viewsList.add(signatureView);
        }
        // Runs on the main thread after buildPdfPages, so it can update the views directly.
        PdfCallback callback = new PdfCallback() {
            @Override
            public void onSuccess(File generatedPdfFile) {
                pdfFile = generatedPdfFile;
                try {
                    // The list is cleared before adding so a repeated generation does not mix old
                    // and new pages; currentPage is reset to the first page.
                    pageBitmaps.clear();
                    // renderPdfPages turns each PDF page into a bitmap; when it throws
                    // LanbeMexException the PDF file is kept for email but the preview is replaced
                    // by the not-supported message.
                    pageBitmaps.addAll(PdfGenerator.renderPdfPages(generatedPdfFile));
                    generatingTextView.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    currentPage = 0;
                    previewImage.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(pageBitmaps.get(currentPage));
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", currentPage + 1, pageBitmaps.size()));
                } catch (LanbeMexException e) {
                    // All navigation and preview views are hidden so only the not-supported text
                    // and the email button remain usable.
                    e.printStackTrace();
                    generatingTextView.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE);
                    pageNumberView.setVisibility(View.GONE);
                    nextPage.setVisibility(View.GONE);
                    previousPage.setVisibility(View.GONE);
                    notSupportedView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // On failure the generating placeholder stays visible and its text turns into the
                // error message; pdfFile stays null, so email remains blocked.
                generatingTextView.setText("Cannot generate PDF file.");
            }
        };
        // Runs after all three views are appended, because generation waits for the last one to be
        // laid out.
        generatePdfWhenLaidOut(viewsList, callback);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation closes the activity; returning true for every item also consumes any other
        // menu item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Builds the letter body: date, title, greeting with the consultant name, the patient sentence
     * with optional remarks, and optional diagnosis and allergy lines.
     */
    public final LinearLayout buildLetterBodyLayout() {
        LinearLayout prescriptionView = new LinearLayout(getApplicationContext());
        prescriptionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        prescriptionView.setOrientation(LinearLayout.VERTICAL);

        //Date
        Date visitDateOfPrescription = AppUtils.intToDate(visit.getVisitDate());
        // The date pattern is fixed with Locale.ENGLISH, so day and month names appear in English
        // whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
        String visitDate = formatter.format(visitDateOfPrescription);
        TextView dateTextView = new TextView(getApplicationContext());
        dateTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dateTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        dateTextView.setGravity(Gravity.END);
        // The date line ends with a newline to leave a gap above the title, and the label is
        // passed as the second argument to boldMatchingText.
        dateTextView.setText(AppUtils.boldMatchingText(getString(R.string.label_date) + " : " + visitDate + "\n",
                getString(R.string.label_date)));
        prescriptionView.addView(dateTextView);

        //Title
        TextView titleTextView = new TextView(getApplicationContext());
        titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingTextSize);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText(AppUtils.boldMatchingText(getString(R.string.label_referral_letter),
                getString(R.string.label_referral_letter)));
        prescriptionView.addView(titleTextView);

        //Greeting doctor
        TextView greetingTextView = new TextView(getApplicationContext());
        greetingTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        greetingTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        greetingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        // The two leading newlines put blank lines between the title and the greeting.
        greetingTextView.setText("\n\nDear " + referralLetter.getConsultantValue().getNameValue() + ",");
        prescriptionView.addView(greetingTextView);

        // Age text is computed only for a positive birth date; otherwise an empty string sits
        // between the commas in the sentence.
        String patientAge = "";
        if (patient.getBirthDate() > 0 || patient.getBirthDate() > 0) {
            patientAge = patient.formatAge(getApplicationContext());
        }
        TextView detailsTextView = new TextView(getApplicationContext());
        detailsTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        detailsTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        detailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        // Remarks follow after a blank line whenever they are non-null, so an empty remark still
        // adds the blank lines; the patient name is the text passed for matching.
        detailsTextView.setText(AppUtils.boldMatchingText("\nI am referring my patient " + patient.getPatientName()
                + " / " + patient.getGender() + ", " + patientAge + ", " + "under your care."
                + (referralLetter.getRemarksValue() != null ? " \n\n" + referralLetter.getRemarksValue() : ""),
                patient.getPatientName()));
        prescriptionView.addView(detailsTextView);

        // The diagnosis line appears only when isUrgentValue() is true and the visit has at least
        // one diagnosis; names are joined with ", ".
        if (referralLetter.isUrgentValue() && visit.getDiagnoses() != null && !visit.getDiagnoses().isEmpty()) {
            ArrayList<String> diagnosisList = new ArrayList<>();
            for (Diagnosis diagnosis : visit.getDiagnoses()) {
                diagnosisList.add(diagnosis.getDiagnosisName());
            }
            String diagnosesText = TextUtils.join(", ", diagnosisList);
            TextView diagnosesTextView = new TextView(getApplicationContext());
            diagnosesTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            diagnosesTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            diagnosesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            diagnosesTextView.setText(AppUtils.boldMatchingText("\nDiagnosis: " + diagnosesText,
                    "Diagnosis:"));
            prescriptionView.addView(diagnosesTextView);
        }
        // The allergy line appears only when isReviewedValue() is true and the patient has
        // allergies, each entry's text joined with ", ".
        if (referralLetter.isReviewedValue() && patient.getAllergies() != null && !patient.getAllergies().isEmpty()) {
            ArrayList<String> allergyList = new ArrayList<>();
            for (LevelEntry allergy : patient.getAllergies()) {
                allergyList.add(allergy.getText());
            }
            String allergiesText = TextUtils.join(", ", allergyList);
            TextView allergiesTextView = new TextView(getApplicationContext());
            allergiesTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            allergiesTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            allergiesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
            allergiesTextView.setText(AppUtils.boldMatchingText("\nAllergies: " + allergiesText,
                    "Allergies:"));
            prescriptionView.addView(allergiesTextView);
        }
        // Returned as one view, so the whole body is moved onto a single page by buildPdfPages and
        // never split across pages.
        return prescriptionView;
    }
}
