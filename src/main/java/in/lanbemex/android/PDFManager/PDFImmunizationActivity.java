/*
 * Builds an immunization report for one patient as a tree of Android views, splits those views
 * into PDF pages, writes the PDF and shows a paged bitmap preview with a share button. onCreate
 * loads the doctor and patient, builds the doctor header, date and patient block, vaccine table,
 * optional next-due section and signature block, and adds each to the hidden preview layout so
 * they get measured. renderAfterLayout defers to createPdf and paginateAndSave until after layout,
 * because pagination reads each view's measured height. paginateAndSave moves the views onto page
 * layouts, hands them to PdfGenerator and reports through a callback, whose success path fills
 * pageBitmaps and pdfFile, which onClick then uses for paging and sharing.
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
import app.clinic3.ImmunizationRecord;
import app.clinic3.Patient;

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

import app.data.RealmController;

import app.patient.PrescriptionPrintSettings;

import app.util.AppUtils;

/**
 * Serves as the click listener for the next-page, previous-page and share buttons; onCreate
 * registers this activity on all three.
 */
public class PDFImmunizationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate only when both next-immunization extras are present; buildNextDueSection
     * returns null unless this date is set and the detail text is non-empty.
     */
    public Date nextImmunizationDate;
    public String nextImmunizationDetail;
    /**
     * The doctor whose name, degree, registration number, clinics and signature fill the header
     * and the signature block.
     */
    public Doctor visit;
    public Patient patient;
    public LinearLayout pdfPreviewLayout;
    /**
     * Print settings read once in the constructor; they decide the font scale, logo and signature
     * placement, name colours and whether the patient id is printed.
     */
    public PrescriptionPrintSettings pdfSettings;
    /**
     * Font size factor from the settings; every text size below is a base pixel size times this
     * factor.
     */
    public float scale;
    /**
     * Pixel sizes applied with COMPLEX_UNIT_PX, so they ignore screen density; for example, a
     * factor of 1.5 gives 15, 18, 36, 30, 24 and 21 px.
     */
    public final float smallTextSize, mediumTextSize, largeTextSize, headerTextSize, subHeaderTextSize, detailTextSize;
    /**
     * Measured height of the last row tagged with the preview layout id; paginateAndSave reserves
     * this much on each page after the first for a repeated doctor header, and it stays 0 until a
     * tagged row has been seen.
     */
    public int lastTaggedHeight;
    public LinearLayout printPreviewLayout;
    public TouchImageViewFling previewImage;
    public TextView pageNumberView, generatingHolder, notSupportedView;
    /**
     * One bitmap per rendered PDF page, refilled on each successful generation; the preview shows
     * the entry at currentPageIndex.
     */
    public final ArrayList<Bitmap> pageBitmaps;
    /**
     * Zero-based index into pageBitmaps; onClick keeps it between 0 and size minus 1.
     */
    public int currentPageIndex;
    /**
     * Set only by the success callback; while null the share button shows a toast instead of
     * sending.
     */
    public File pdfFile;

    public PDFImmunizationActivity() {
        super();
        // The settings are read in the constructor because the final text sizes below depend on
        // the scale and must be assigned here.
        pdfSettings = RealmController.getInstance().getPrescriptionPrintSettings();
        scale = pdfSettings.getFontSizeFactor();
        smallTextSize = 10f * scale;
        mediumTextSize = 12f * scale;
        largeTextSize = 24f * scale;
        headerTextSize = 20f * scale;
        subHeaderTextSize = 16f * scale;
        detailTextSize = 14f * scale;
        lastTaggedHeight = 0;
        currentPageIndex = 0;
        pageBitmaps = new ArrayList<>();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonPrintPreviewNextPage) {
            // Stops at the last page; with 3 pages the index never passes 2, and the label reads
            // "3 of 3".
            if (currentPageIndex == pageBitmaps.size() - 1)
                return;
            // Pre-increment moves the index before fetching, so the bitmap and the label below
            // both show the new page.
            previewImage.setImageBitmap(pageBitmaps.get(++currentPageIndex));
            pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", currentPageIndex + 1, pageBitmaps.size()));
        } else if (view.getId() == R.id.buttonPrintPreviewPreviousPage) {
            // Stops at the first page, so the pre-decrement below never yields -1.
            if (currentPageIndex == 0)
                return;
            previewImage.setImageBitmap(pageBitmaps.get(--currentPageIndex));
            pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", currentPageIndex + 1, pageBitmaps.size()));
        } else if (view.getId() == R.id.buttonSendEmail) {
            // pdfFile stays null until generation succeeds, which includes the case where it
            // failed through onError.
            if (pdfFile == null) {
                Toast.makeText(this, "Cannot send PDF file.", Toast.LENGTH_SHORT).show();
                return;
            }
            //------- EMAIL/WHATSAPP -------
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            // EXTRA_EMAIL takes an array of addresses; only the patient's email is placed in it.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{patient.getEmail()});
            if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()) {
                String mobile = patient.getMobileNumber();
                // Adds a "jid" extra built from the doctor's country code plus the patient's
                // mobile number with separators stripped, followed by the s.whatsapp.net suffix;
                // it is set only when a mobile number exists.
                emailIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(ReminderTemplates.getCountryCode(visit.getCountry()) + mobile) + "@s.whatsapp.net");
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "Immunization Details for %s", patient.getPatientName()));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "Details of Immunization for %s", patient.getPatientName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext().getApplicationContext(), "in.lanbemex.android.fileprovider", pdfFile));
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
            }
            // Grants the receiving app read access to the content Uri; setFlags replaces any flags
            // set earlier on this intent.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.text_share_intent)));
        }
    }

    /**
     * Walks the measured rows in order and packs them onto page layouts inflated from
     * item_pdfvisit_page, starting a new page when the next row would overflow the printable
     * height. Rows are never split, so a row taller than the printable height still gets a page of
     * its own. Must run after layout, since it reads getHeight on each row; afterwards the rows
     * belong to the pages, not to pdfPreviewLayout. The result file or the exception goes to the
     * callback.
     */
    private void paginateAndSave(List<View> viewList, FileManager fileManager, PdfGenerator.PdfCallback callback) {
        int runningHeight = 0;

        List<View> pages = new ArrayList<>();
        LinearLayout pageRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
        pageRoot.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        pages.add(pageRoot); // Page 1 already exists

        for (View row : viewList) {
            // Printable height is the pdf_height dimension minus the vertical margin on both
            // sides; for example, with 1000 px and a 50 px margin the limit is 900, so rows of
            // 400, 300 and 250 px run 400, 700, then 950 exceeds 900 and the third row opens page
            // 2.
            if (runningHeight + row.getHeight() > (getResources().getDimensionPixelSize(R.dimen.pdf_height) - (getResources().getDimensionPixelSize(R.dimen.pdf_margin_vertical) * 2))) {
                // Create new LinearLayout to use as a pdf page
                pageRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.item_pdfvisit_page, null);
                pageRoot.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                pages.add(pageRoot);
                runningHeight = 0;
                // on the second page and beyond, add the clinic header at start of the page
                if (lastTaggedHeight > 0) {
                    // Temporarily add the doctorHeader to the main view,
                    // count its height, and then add it to the new page
                    LinearLayout doctorHeader = buildDoctorHeader();
                    // The fresh header is added and removed within this same call, with no layout
                    // pass in between, so its own height is never measured; the tagged row's
                    // measured height stands in for it.
                    addChildView(pdfPreviewLayout, doctorHeader);
                    runningHeight += lastTaggedHeight;
                    // A View can have only one parent, so the header must leave pdfPreviewLayout
                    // before it can be added to the page.
                    pdfPreviewLayout.removeView(doctorHeader);
                    pageRoot.addView(doctorHeader);
                }
            }
            // The tag is read with pdfPreviewLayout's id as the key, matching the key set in
            // onCreate, where only the doctor header is tagged.
            if (row.getTag(pdfPreviewLayout.getId()) != null && (Boolean) row.getTag(pdfPreviewLayout.getId())) {
                lastTaggedHeight = row.getHeight();
            }
            runningHeight += row.getHeight();
            // Same single-parent rule: each row is detached from the preview layout before joining
            // its page.
            pdfPreviewLayout.removeView(row);
            pageRoot.addView(row);
        }

        // The output name is the patient's name followed by " - Immunization.pdf".
        File output = fileManager.createFile(getApplicationContext(), patient.getPatientName() + " - Immunization.pdf", false);
        try {
            // Any exception from generation, not just IO errors, is logged and passed to onError
            // instead of escaping the UI thread.
            callback.onSuccess(PdfGenerator.getInstance().generatePdf(pages, output));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * Initialises the FileManager singleton with the application context before pagination uses it
     * to create the output file.
     */
    private void createPdf(List<View> viewList, PdfGenerator.PdfCallback callback) {
        FileManager fileManager = FileManager.getInstance();
        fileManager.init(getApplicationContext());

        // runOnUiThread runs the action at once when already on the UI thread, as it is when
        // reached from the posted runnable, and queues it otherwise; moving views between parents
        // must happen on that thread.
        runOnUiThread(() -> paginateAndSave(viewList, fileManager, callback));
    }

    /**
     * Thin wrapper around addView; every preview section is attached through it.
     */
    public final void addChildView(LinearLayout root, View child) {
        root.addView(child);
    }

    /**
     * Closes a stream after decoding, logging any IOException rather than throwing, so a failed
     * close does not abort header building.
     */
    private static void closeQuietly(FileInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defers PDF creation until the views have been measured: a runnable posted to a view runs on
     * the UI thread after the current pass, once the layout set up in onCreate is done, so
     * getHeight returns real values.
     */
    public final void renderAfterLayout(List<View> viewList, PdfGenerator.PdfCallback callback) {
        // Requires a non-empty list; an empty one makes get(-1) throw IndexOutOfBoundsException.
        // onCreate always adds at least the doctor header.
        View lastView = viewList.get(viewList.size() - 1);
        lastView.post(() -> createPdf(viewList, callback));
    }

    /**
     * Builds the closing signature block: a 60 px spacer, then, unless the signature setting is
     * NONE, an optional scanned signature image, the doctor's titled name and the degree in
     * parentheses. It never returns null; with NONE the result holds only the spacer.
     */
    public final LinearLayout buildPatientHeader() {
        LinearLayout resultLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLayout.setLayoutParams(layoutParams);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout leftLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        // The signature setting is compared with enum names; LEFT or RIGHT sets the block's
        // gravity inside its vertical parent, and any other value leaves the default.
        if (pdfSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.LEFT.name())) {
            leftLayoutParams.gravity = Gravity.LEFT;
        } else if (pdfSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.RIGHT.name())) {
            leftLayoutParams.gravity = Gravity.RIGHT;
        }
        leftLayout.setLayoutParams(leftLayoutParams);
        View emptyView = new View(getApplicationContext());
        LinearLayout.LayoutParams emptyViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60);
        emptyView.setLayoutParams(emptyViewLayoutParams);
        resultLayout.addView(emptyView);
        if (!pdfSettings.getAddDoctorSignature().equals(PrescriptionPrintSettings.SignaturePosition.NONE.name())) {
            Document signatureDocument = visit.getSignature();
            // The image is used only when scanned signatures are enabled and the doctor has a
            // signature document; otherwise only the name and degree are printed.
            if (pdfSettings.getUseScannedSignature() && signatureDocument != null) {
                ImageView signatureView = new ImageView(getApplicationContext());
                LinearLayout.LayoutParams signatureViewLayoutParams = new LinearLayout.LayoutParams(80, 38);
                signatureView.setLayoutParams(signatureViewLayoutParams);
                try {
                    String signatureFileName = FileManager.getInstance().getFilePath(getApplicationContext(), signatureDocument.getFileName());
                    FileInputStream signatureFile = new FileInputStream(signatureFileName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel and drops alpha, half the memory of
                    // ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap signatureBitmap = BitmapFactory.decodeStream(signatureFile, null, options);
                    closeQuietly(signatureFile);
                    signatureView.clearColorFilter();
                    signatureView.setImageBitmap(signatureBitmap);
                    signatureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    leftLayout.addView(signatureView);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            TextView doctorNameText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams doctorNameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            doctorNameText.setLayoutParams(doctorNameLayoutParams);
            doctorNameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            doctorNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            doctorNameText.setText(AppUtils.boldMatchingText(visit.getTitledDisplayName(), visit.getTitledDisplayName()));
            leftLayout.addView(doctorNameText);

            TextView degreeText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams degreeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            degreeText.setLayoutParams(degreeLayoutParams);
            degreeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            degreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            degreeText.setText(String.format(Locale.getDefault(), "(%s)", visit.getDegree()));
            leftLayout.addView(degreeText);
            resultLayout.addView(leftLayout);
        }
        return resultLayout;
    }

    /**
     * Builds the page header: a horizontal row of the optional clinic logo, a weighted column with
     * the doctor's name, degree, registration number and practice line, and a weighted column with
     * the clinic's name, address, phone and timings aligned to the end, followed by a 1 px black
     * rule. The first such header is tagged in onCreate and rebuilt by paginateAndSave for every
     * later page.
     */
    public final LinearLayout buildDoctorHeader() {
        LinearLayout resultLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams resultLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout headerLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout logoLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLayout.setLayoutParams(logoLayoutParams);
        logoLayout.setOrientation(LinearLayout.VERTICAL);
        // With NONE the logo view is never created, and logoLayout stays empty and is not placed
        // in the row below.
        if (!pdfSettings.getAddClinicLogo().equals(PrescriptionPrintSettings.LogoPosition.NONE.name())) {
            // The logo document comes from the doctor's first clinic, while the text columns below
            // use the clinic looked up from the patient.
            Clinic clinic = visit.getClinics().first();
            Document clinicLogoDocument = clinic.getLocation();
            ImageView logoView = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams logoViewLayoutParams = new LinearLayout.LayoutParams(80, 60);
            logoView.setLayoutParams(logoViewLayoutParams);

            // Either a null logo document or a missing file falls back to the bundled ic_caduceus
            // drawable, so the logo slot is filled whenever a position is set.
            if (clinicLogoDocument != null) {
                try {
                    String clinicLogoPath = FileManager.getInstance().getFilePath(getApplicationContext(), clinicLogoDocument.getFileName());
                    FileInputStream clinicLogoFile = new FileInputStream(clinicLogoPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap clinicLogoBitmap = BitmapFactory.decodeStream(clinicLogoFile, null, options);
                    closeQuietly(clinicLogoFile);
                    logoView.clearColorFilter();
                    logoView.setImageBitmap(clinicLogoBitmap);
                    logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Bitmap clinicLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                    logoView.clearColorFilter();
                    logoView.setImageBitmap(clinicLogoBitmap);
                    logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else {
                Bitmap clinicLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_caduceus);
                logoView.clearColorFilter();
                logoView.setImageBitmap(clinicLogoBitmap);
                logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            logoLayout.addView(logoView);
        }
        LinearLayout centerInfoLayout = new LinearLayout(getApplicationContext());
        // Width 0 with weight 1 splits the space left after the logo equally between this column
        // and the clinic column.
        LinearLayout.LayoutParams centerInfoLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        centerInfoLayout.setLayoutParams(centerInfoLayoutParams);
        centerInfoLayout.setOrientation(LinearLayout.VERTICAL);
        TextView doctorNameText = new TextView(getApplicationContext());
        // Color.parseColor throws IllegalArgumentException if the stored colour string cannot be
        // parsed.
        doctorNameText.setTextColor(Color.parseColor(pdfSettings.getDoctorNameColor()));
        LinearLayout.LayoutParams doctorNameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doctorNameText.setLayoutParams(doctorNameLayoutParams);
        doctorNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);
        doctorNameText.setText(AppUtils.boldMatchingText(visit.getTitledDisplayName(), visit.getTitledDisplayName()));
        centerInfoLayout.addView(doctorNameText);
        TextView degreeText = new TextView(getApplicationContext());
        LinearLayout.LayoutParams degreeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        degreeText.setLayoutParams(degreeLayoutParams);
        degreeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        degreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);

        String specialistText;
        // The practice line is added after a blank line only when present; for example, degree
        // MBBS and registration 1234 with no practice text print "MBBS | 1234".
        if (visit.getDisplayPracticeAs() == null || visit.getDisplayPracticeAs().length() <= 0)
            specialistText = "";
        else {
            specialistText = "\n\n" + visit.getDisplayPracticeAs();
        }
        degreeText.setText(String.format(Locale.getDefault(), "%s | %s%s", visit.getDegree(), visit.getMedicalRegistrationNumber(), specialistText));
        centerInfoLayout.addView(degreeText);
        LinearLayout leftInfoLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams leftInfoLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        leftInfoLayout.setLayoutParams(leftInfoLayoutParams);
        leftInfoLayout.setOrientation(LinearLayout.VERTICAL);
        // The clinic is looked up by the value taken from the patient's clinic, not from the
        // doctor's clinic list.
        Clinic clinic = RealmController.getInstance().getClinicById(patient.getClinic().getUploadedAt());

        TextView clinicNameText = new TextView(getApplicationContext());
        clinicNameText.setTextColor(Color.parseColor(pdfSettings.getClinicNameColor()));
        LinearLayout.LayoutParams clinicNameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clinicNameText.setLayoutParams(clinicNameLayoutParams);
        clinicNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subHeaderTextSize);
        clinicNameText.setGravity(Gravity.END);
        clinicNameText.setText(AppUtils.boldMatchingText(clinic.getDisplayName(), clinic.getDisplayName()));
        leftInfoLayout.addView(clinicNameText);

        TextView clinicAddressText = new TextView(getApplicationContext());
        LinearLayout.LayoutParams clinicAddressLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clinicAddressText.setLayoutParams(clinicAddressLayoutParams);
        clinicAddressText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        clinicAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        clinicAddressText.setGravity(Gravity.END);

        StringBuilder leftInfoStringBuilder = new StringBuilder();
        // Each part is added only when non-blank after trimming; with an address, a city and a
        // phone number the text reads "address, city." then a new line with the phone label, a
        // colon and the number, and any timings on a further line.
        if (clinic.getAddress() != null && clinic.getAddress().trim().length() > 0) {
            leftInfoStringBuilder.append(clinic.getAddress());
            leftInfoStringBuilder.append(", ");
        }
        if (clinic.getCity() != null && clinic.getCity().trim().length() > 0) {
            leftInfoStringBuilder.append(clinic.getCity());
            leftInfoStringBuilder.append(".");
        }
        if (clinic.getPhoneNumber() != null && clinic.getPhoneNumber().trim().length() > 0) {
            leftInfoStringBuilder.append("\n");
            leftInfoStringBuilder.append(getString(R.string.prompt_clinic_phone));
            leftInfoStringBuilder.append(": ");
            leftInfoStringBuilder.append(clinic.getPhoneNumber());
        }
        if (clinic.getPrintableClinicTimings() != null && clinic.getPrintableClinicTimings().trim().length() > 0) {
            leftInfoStringBuilder.append("\n");
            leftInfoStringBuilder.append(clinic.getPrintableClinicTimings());
        }
        clinicAddressText.setText(leftInfoStringBuilder.toString());
        leftInfoLayout.addView(clinicAddressText);
        // The logo position setting decides where logoLayout goes in the row: before the doctor
        // column, between the two columns, or at the end; at most one of these three matches.
        if (pdfSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.LEFT.name()))
            headerLayout.addView(logoLayout);
        headerLayout.addView(centerInfoLayout);
        if (pdfSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.MIDDLE.name()))
            headerLayout.addView(logoLayout);
        headerLayout.addView(leftInfoLayout);
        if (pdfSettings.getAddClinicLogo().equalsIgnoreCase(PrescriptionPrintSettings.LogoPosition.RIGHT.name()))
            headerLayout.addView(logoLayout);
        resultLayout.addView(headerLayout);
        // 15 px above and 5 px below the 1 px black rule.
        View separator = new View(getApplicationContext());
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorParams.setMargins(0, 15, 0, 5);
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        resultLayout.addView(separator);
        return resultLayout;
    }

    /**
     * Returns the vaccine table as separate rows so paginateAndSave can break pages between them.
     * The first element bundles the spacer, the column titles and the first record, so the titles
     * never end a page alone. With no immunizations the list is empty and the titles are not shown
     * at all.
     */
    public final ArrayList<LinearLayout> buildVaccineTable() {
        ArrayList<LinearLayout> resultRows = new ArrayList<>();
        LinearLayout resultLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams resultLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        // Has no background colour, so it acts as 11 px of blank space: 1 px plus a 5 px margin on
        // each side.
        View separator = new View(getApplicationContext());
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorParams.setMargins(0, 5, 0, 5);
        separator.setLayoutParams(separatorParams);
        resultLayout.addView(separator);

        // Three columns of weight 1 each, matching the record rows below, so titles and values
        // line up in thirds.
        LinearLayout headerLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView headerVaccineTextView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams headerTextVaccineLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        headerVaccineTextView.setLayoutParams(headerTextVaccineLayoutParams);
        headerVaccineTextView.setPadding(0, 0, 5, 0);
        headerVaccineTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        headerVaccineTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        headerVaccineTextView.setText(AppUtils.boldMatchingText("Given Vaccine", "Given Vaccine"));
        headerLayout.addView(headerVaccineTextView);

        TextView headerDateTextView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams headerTextDateLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        headerDateTextView.setLayoutParams(headerTextDateLayoutParams);
        headerDateTextView.setPadding(5, 0, 5, 0);
        headerDateTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        headerDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        headerDateTextView.setText(AppUtils.boldMatchingText("Given On Date", "Given On Date"));
        headerLayout.addView(headerDateTextView);

        TextView headerNotesTextView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams headerTextNotesLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        headerNotesTextView.setLayoutParams(headerTextNotesLayoutParams);
        headerNotesTextView.setPadding(5, 0, 0, 0);
        headerNotesTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        headerNotesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        headerNotesTextView.setText(AppUtils.boldMatchingText("Batch No., Notes etc.", "Batch No., Notes etc."));
        headerLayout.addView(headerNotesTextView);
        resultLayout.addView(headerLayout);

        // Serial numbers start at 1 and follow list order, giving "1. ", "2. " and so on.
        int serial = 0;
        for (int i = 0; i < patient.getImmunizations().size(); i++) {
            ImmunizationRecord immunizationRecord = patient.getImmunizations().get(i);
            LinearLayout vaccineRowLayout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams vaccineRowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vaccineRowLayout.setLayoutParams(vaccineRowLayoutParams);
            vaccineRowLayout.setPadding(0, 0, 0, 3);
            vaccineRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            String vaccineString = String.format(Locale.getDefault(), "%d. %s", ++serial, immunizationRecord.getImmunizationValue().getTextValue());
            TextView vaccineTextView = new TextView(getApplicationContext());
            LinearLayout.LayoutParams vaccineTextViewLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            vaccineTextView.setLayoutParams(vaccineTextViewLayoutParams);
            vaccineTextView.setPadding(5, 0, 5, 0);
            vaccineTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            vaccineTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            vaccineTextView.setText(vaccineString);
            vaccineRowLayout.addView(vaccineTextView);
            // Dates are compared as day numbers from AppUtils.dateToInt; a record dated after
            // today gets " / Advanced" after its formatted date.
            int today = AppUtils.dateToInt(new Date());
            boolean isAdvanced = immunizationRecord.getDateGivenDays() > today;
            String dateString = AppUtils.formatIntDate(immunizationRecord.getDateGivenDays()) + (isAdvanced ? " / Advanced" : "");
            TextView dateTextView = new TextView(getApplicationContext());
            LinearLayout.LayoutParams dateTextViewLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            dateTextView.setLayoutParams(dateTextViewLayoutParams);
            dateTextView.setPadding(5, 0, 5, 0);
            dateTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            dateTextView.setText(dateString);
            vaccineRowLayout.addView(dateTextView);
            String notesString = immunizationRecord.getExtraNoteText();
            TextView notesTextView = new TextView(getApplicationContext());
            LinearLayout.LayoutParams notesTextViewLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            notesTextView.setLayoutParams(notesTextViewLayoutParams);
            notesTextView.setPadding(5, 0, 0, 0);
            notesTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            notesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            notesTextView.setText(notesString);
            vaccineRowLayout.addView(notesTextView);
            // The first record joins the title container; later records are returned as rows of
            // their own.
            if (i == 0) {
                resultLayout.addView(vaccineRowLayout);
                resultRows.add(resultLayout);
            } else {
                resultRows.add(vaccineRowLayout);
            }
        }
        return resultRows;
    }

    /**
     * Builds the next-due block from the values passed in the intent; returns null when the date
     * is missing or the detail text is null or empty, so the caller must check.
     */
    public final LinearLayout buildNextDueSection() {
        LinearLayout resultLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams resultLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        // The container built above is discarded in that case.
        if (nextImmunizationDate == null || nextImmunizationDetail == null || nextImmunizationDetail.isEmpty())
            return null;

        View separator = new View(getApplicationContext());
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorParams.setMargins(0, 5, 0, 5);
        separator.setLayoutParams(separatorParams);
        resultLayout.addView(separator);

        TextView nextDueTextView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams nextDueTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextDueTextView.setLayoutParams(nextDueTextViewLayoutParams);
        nextDueTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        nextDueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        // The date goes through dateToInt and formatIntDate so it prints in the same format as the
        // table dates.
        String nextDueString = String.format(Locale.getDefault(), "Next Vaccination Date: %s\nRecommended Vaccines: %s", AppUtils.formatIntDate(AppUtils.dateToInt(nextImmunizationDate)), nextImmunizationDetail.trim());
        nextDueTextView.setText(AppUtils.boldMatchingText(nextDueString, nextDueString));
        resultLayout.addView(nextDueTextView);
        return resultLayout;
    }

    /**
     * Builds today's date line, aligned to the end, and the patient text block: optional id, name
     * with gender initial, date of birth and age.
     */
    public final LinearLayout buildDateAndPatientDetails() {
        LinearLayout resultLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams resultLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        Date now = new Date();
        // Locale.ENGLISH keeps day and month names in English whatever the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
        String dateString = simpleDateFormat.format(now);
        TextView dateTextView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateTextView.setLayoutParams(textViewParams);
        dateTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        dateTextView.setGravity(Gravity.END);
        dateTextView.setText(AppUtils.boldMatchingText(getString(R.string.label_date) + " : " + dateString, getString(R.string.label_date)));
        resultLayout.addView(dateTextView);
        String patientDetails;
        // The id line appears only when the settings ask for it; the custom OPD id is used when
        // non-empty, otherwise the patient's updated-at value.
        patientDetails = pdfSettings.getIncludePatientId() ? ((patient.getCustomOpdId() == null || patient.getCustomOpdId().isEmpty()) ? "Id: " + patient.getUpdatedAtValue() + "\n" : "Id: " + patient.getCustomOpdId() + "\n") : "";

        // charAt(0) requires a non-empty gender string and prints only its first character.
        patientDetails += ("Name: " + patient.getPatientName() + " (" + patient.getGender().charAt(0) + ")");
        // Age is printed when either value is positive; the date of birth line is added only for a
        // positive birth date, and without it the age follows the name on the same line.
        if (patient.getBirthDate() > 0 || patient.getAgeValue() > 0) {
            if (patient.getBirthDate() > 0) {
                patientDetails += ("\nDate Of Birth: " + AppUtils.formatIntDate(patient.getBirthDate()) + ", ");
            }
            patientDetails += ("Age: " + patient.formatAge(this));
        }

        TextView patientDetailsTextView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams patientDetailsTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        patientDetailsTextView.setLayoutParams(patientDetailsTextViewLayoutParams);
        patientDetailsTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        patientDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        patientDetailsTextView.setText(AppUtils.boldMatchingText(patientDetails, patientDetails));
        resultLayout.addView(patientDetailsTextView);
        return resultLayout;
    }


    /**
     * Requires the patient id extra, builds all report sections into pdfPreviewLayout in print
     * order, and starts generation once they are laid out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_immunization);
        // Without a patient id nothing can be built, so the screen closes right away.
        if (!getIntent().hasExtra("extraPatientId")) {
            Toast.makeText(this, "Cannot send email, necessary information is not given.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Next-due data is taken only when both extras are present; otherwise both fields stay
        // null and the next-due section is left out.
        if (getIntent().hasExtra("extraNextImmunizationDate") && getIntent().hasExtra("extraNextImmunizationDetail")) {
            nextImmunizationDate = AppUtils.intToDate(getIntent().getIntExtra("extraNextImmunizationDate", 0));
            nextImmunizationDetail = getIntent().getStringExtra("extraNextImmunizationDetail");
            nextImmunizationDetail = nextImmunizationDetail.trim();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        visit = RealmController.getInstance().getDoctor();
        patient = RealmController.getInstance().getPatientById(getIntent().getLongExtra("extraPatientId", 0L));
        pdfPreviewLayout = findViewById(R.id.layoutPdfPreview);
        generatingHolder = findViewById(R.id.textViewPdfGeneratingHolder);
        printPreviewLayout = findViewById(R.id.layoutPrintPreview);
        previewImage = printPreviewLayout.findViewById(R.id.imagePreviewPdfImmunization);
        pageNumberView = printPreviewLayout.findViewById(R.id.textViewPreviewPageNumber);
        notSupportedView = printPreviewLayout.findViewById(R.id.textViewPreviewPDFNotSupported);
        MaterialIcon buttonPrintPreviewNextPage = printPreviewLayout.findViewById(R.id.buttonPrintPreviewNextPage);
        buttonPrintPreviewNextPage.setOnClickListener(PDFImmunizationActivity.this);
        MaterialIcon buttonPrintPreviewPreviousPage = printPreviewLayout.findViewById(R.id.buttonPrintPreviewPreviousPage);
        buttonPrintPreviewPreviousPage.setOnClickListener(PDFImmunizationActivity.this);
        Button sendEmailButton = printPreviewLayout.findViewById(R.id.buttonSendEmail);
        sendEmailButton.setOnClickListener(PDFImmunizationActivity.this);
        List<View> viewList = new ArrayList<>();
        // Starts from an empty preview so the children match the list built below.
        pdfPreviewLayout.removeAllViews();
        // The order of the additions below is the print order, since paginateAndSave walks
        // viewList front to back.
        LinearLayout doctorDetailLayout = buildDoctorHeader();
        addChildView(pdfPreviewLayout, doctorDetailLayout);
        // tag marks the header whose height is reserved on every following page
        doctorDetailLayout.setTag(pdfPreviewLayout.getId(), true);
        viewList.add(doctorDetailLayout);
        LinearLayout dateAndPatientInfoLayout = buildDateAndPatientDetails();
        addChildView(pdfPreviewLayout, dateAndPatientInfoLayout);
        viewList.add(dateAndPatientInfoLayout);
        // The table list is never null but is empty when the patient has no immunizations.
        ArrayList<LinearLayout> vaccineTableList = buildVaccineTable();
        if (vaccineTableList != null) {
            for (LinearLayout vaccineRowLayout : vaccineTableList) {
                addChildView(pdfPreviewLayout, vaccineRowLayout);
                viewList.add(vaccineRowLayout);
            }
        }

        // Added only when next-due data was passed in.
        LinearLayout nextDueLayout = buildNextDueSection();
        if (nextDueLayout != null) {
            addChildView(pdfPreviewLayout, nextDueLayout);
            viewList.add(nextDueLayout);
        }

        LinearLayout patientHeaderLayout = buildPatientHeader();
        if (patientHeaderLayout != null) {
            addChildView(pdfPreviewLayout, patientHeaderLayout);
            viewList.add(patientHeaderLayout);
        }
        // Both callbacks are invoked from paginateAndSave on the UI thread, so they update views
        // directly.
        renderAfterLayout(viewList, new PdfGenerator.PdfCallback() {
            @Override
            public void onSuccess(File file) {
                // Stored before rendering, so sharing works even if the preview cannot be rendered
                // below.
                pdfFile = file;
                try {
                    // Cleared first so a repeated success replaces the old pages instead of
                    // appending to them.
                    pageBitmaps.clear();
                    pageBitmaps.addAll(PdfGenerator.renderPdfPages(file));
                    generatingHolder.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    currentPageIndex = 0;
                    previewImage.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(pageBitmaps.get(currentPageIndex));
                    pageNumberView.setText(String.format(Locale.getDefault(), "%d of %d", currentPageIndex + 1, pageBitmaps.size()));
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    generatingHolder.setVisibility(View.GONE);
                    printPreviewLayout.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE);
                    pageNumberView.setVisibility(View.GONE);
                    buttonPrintPreviewNextPage.setVisibility(View.GONE);
                    buttonPrintPreviewPreviousPage.setVisibility(View.GONE);
                    notSupportedView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                generatingHolder.setText("Cannot create PDF file.");
                Toast.makeText(PDFImmunizationActivity.this, "Cannot create PDF file.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Up navigation closes the screen; every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }
}
