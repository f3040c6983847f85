/*
 * Robolectric tests that drive the certificate screens, the services list and the printer settings
 * through their own views, then read results back through RealmController. setUp marks a doctor as
 * logged in through shared preferences, loads those into AppUtils, and saves a doctor, a patient
 * and a visit dated today. Each certificate test opens its screen with the patient and visit keys
 * as extras, as the helper openMedicalCertificate does. Because the main looper is paused, every
 * click or screen start is followed by an idle of up to one second so posted work runs before
 * anything is asserted. tearDown resets the RealmController instance after each test.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.clinic3.Patient;
import app.clinic3.Visit;
import app.data.RealmController;
import app.util.AppUtils;

/**
 * The certificate jobs, each screen started with the extras the visit screen passes, on
 * a doctor signed up through RealmController.createDoctor and a patient and visit saved through
 * the app's own RealmController writes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CertificateJobsTest {

    /**
     * Application context and the patient and visit made in setUp, rebuilt before every test.
     */
    private Context context;
    private Patient patient;
    private Visit visit;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // commit() stores these values before AppUtils.loadPreferences runs on the next line.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        RealmController.getInstance().createDoctor("Dr Rao", "rao@clinic.test", "9800000001", "x",
                AppUtils.sha256Hex("50"), null, 7L, null);
        Patient values = new Patient();
        values.setPatientName("Hema");
        values.setGender("Female");
        values.setMobileNumber("9811111111");
        // The returned patient's getUpdatedAtValue, not its name or mobile, is what the screens
        // receive as extraPatientId.
        patient = RealmController.getInstance().savePatient(null, values, null);
        // The visit starts with no complaints; its id is what the screens receive as extraVisitId.
        visit = RealmController.getInstance().saveVisitComplaints(null, Collections.emptyList());
        // Realm objects can only be changed inside a write transaction, so the date is set through
        // executeTransaction.
        RealmController.getInstance().getRealm().executeTransaction(r -> visit.setVisitDate(AppUtils.dateToInt(new Date())));
    }

    @After
    public void tearDown() {
        RealmController.resetInstance(true);
    }

    /**
     * setup() takes the activity through create, start and resume; the idle then runs what those
     * steps posted, so the returned screen's views are filled in.
     */
    private MedicalCertificateActivity openMedicalCertificate() {
        Intent intent = new Intent(context, MedicalCertificateActivity.class)
                .putExtra("extraPatientId", patient.getUpdatedAtValue()).putExtra("extraVisitId", visit.getId());
        MedicalCertificateActivity activity = Robolectric.buildActivity(MedicalCertificateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void medicalCertificateIsSavedOnTheVisit() throws Exception {
        // Ties the visit to the current clinic id before the screen opens, as each test here that
        // creates a medical certificate does.
        RealmController.getInstance().getRealm().executeTransaction(r -> visit.setClinicId(AppUtils.customerId));
        MedicalCertificateActivity activity = openMedicalCertificate();
        ((EditText) activity.findViewById(R.id.editTextMedicalCertificateTreatment)).setText("Viral fever");
        activity.findViewById(R.id.buttonMedicalCertificateCreate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The created certificate is read back through the visit's getReferral, which
        // certificateNeedsTheTreatment shows stays null when nothing is saved.
        assertNotNull(RealmController.getInstance().getVisitById(visit.getId()).getReferral());

        // the PDF screen writes the certificate; Send shares it
        in.lanbemex.android.PDFManager.PDFMedicalCertificateActivity screen = sharedCertificate(activity);
        // Send starts a chooser; its EXTRA_INTENT holds the send intent, whose stream Uri must end
        // with the written PDF's file name.
        screen.findViewById(R.id.buttonSendEmail).performClick();
        Intent send = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.pdfFile.getName(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The written file is parsed again, so the check covers the bytes on disk rather than the
        // screen's state.
        assertEquals(1, ShadowPdfDocument.pageCount(new java.io.FileInputStream(screen.pdfFile)));
    }

    @Test
    public void savedCertificateShowsItsSalutation() {
        RealmController.getInstance().getRealm().executeTransaction(r -> visit.setClinicId(AppUtils.customerId));
        MedicalCertificateActivity activity = openMedicalCertificate();
        ((android.widget.Spinner) activity.findViewById(R.id.spinnerPatientSalutation)).setSelection(2);
        ((EditText) activity.findViewById(R.id.editTextMedicalCertificateTreatment)).setText("Viral fever");
        activity.findViewById(R.id.buttonMedicalCertificateCreate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // opened again, the stored certificate shows the salutation it was saved with
        MedicalCertificateActivity reopened = openMedicalCertificate();
        // The second screen has no state from the first, so the selected salutation must come from
        // the stored certificate.
        assertEquals("Mrs.", ((android.widget.Spinner) reopened.findViewById(R.id.spinnerPatientSalutation)).getSelectedItem());
    }

    /** Share -> other apps: the PDF screen the app opens, once it has written the certificate. */
    private static in.lanbemex.android.PDFManager.PDFMedicalCertificateActivity sharedCertificate(MedicalCertificateActivity activity) {
        // Share shows a list dialog; position 1 is the option that opens the PDF screen, and
        // performItemClick needs a row view, so one is built from the adapter for that position.
        activity.findViewById(R.id.buttonMedicalCertificateShare).performClick();
        android.widget.ListView options = latestDialog().getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        // Robolectric records started activities without launching them, so the PDF screen is
        // built by hand from the recorded intent.
        in.lanbemex.android.PDFManager.PDFMedicalCertificateActivity screen = Robolectric.buildActivity(
                in.lanbemex.android.PDFManager.PDFMedicalCertificateActivity.class, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen;
    }

    @Test
    public void certificateNeedsTheTreatment() {
        MedicalCertificateActivity activity = openMedicalCertificate();
        EditText treatment = activity.findViewById(R.id.editTextMedicalCertificateTreatment);
        treatment.setText("");
        // No idle follows the click: the error and the missing referral are expected right away,
        // so validation happens inside the click itself.
        activity.findViewById(R.id.buttonMedicalCertificateCreate).performClick();

        assertEquals(context.getString(R.string.error_field_required), treatment.getError().toString());
        assertNull(RealmController.getInstance().getVisitById(visit.getId()).getReferral());
    }

    @Test
    public void fitnessCertificateIsSavedOnTheVisit() {
        // The fitness screen takes the same two extras as the medical one.
        Intent intent = new Intent(context, FitnessCertificateActivity.class)
                .putExtra("extraPatientId", patient.getUpdatedAtValue()).putExtra("extraVisitId", visit.getId());
        FitnessCertificateActivity activity = Robolectric.buildActivity(FitnessCertificateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((android.widget.CheckBox) activity.findViewById(R.id.checkBoxIllnessOther)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editTextOtherIllness)).setText("Migraine");
        ((EditText) activity.findViewById(R.id.editTextOtherDiseases)).setText("Asthma");
        activity.findViewById(R.id.buttonFitnessCertificateCreate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The fitness certificate is read back through the visit's getPayment; it must point at
        // the setUp patient and copy the patient's name into its data.
        app.clinic3.FitnessCertificate saved = RealmController.getInstance().getVisitById(visit.getId()).getPayment();
        assertEquals(patient.getUpdatedAtValue(), saved.getPatient().getUpdatedAtValue());
        assertEquals("Hema", saved.getFitnessCertificateData().patientName);
        // the typed other illness and the other major diseases are kept apart
        assertEquals("Migraine", saved.getFitnessCertificateData().otherIllness);
        assertEquals("Asthma", saved.getFitnessCertificateData().otherMajorDiseases);
    }

    /**
     * Idles first so a dialog shown by posted work exists, then casts the latest dialog; a
     * platform dialog instead of an androidx one would throw ClassCastException.
     */
    private static androidx.appcompat.app.AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Fills the service dialog and saves it. */
    private static void saveService(String name, String charges) {
        androidx.appcompat.app.AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextServiceName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextServiceCharges)).setText(charges);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void addAndModifyAPricedService() {
        // The user email matches the doctor created in setUp; all three values are written before
        // MainActivity starts.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("welcomePage", false).putBoolean("googleDriveAuthorized", true).putString("U", "rao@clinic.test").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Calls the drawer's selection handler directly rather than clicking a menu row.
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_services));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app.clinic.ServiceMasterFragment services = (app.clinic.ServiceMasterFragment) main.currentFragment;

        services.getView().findViewById(R.id.fab).performClick();
        saveService("Dressing", "150");
        app.clinic3.ServiceCharge saved = null;
        // Finds the new service by name; if none matches, saved stays null and the next assertion
        // throws NullPointerException.
        for (app.clinic3.ServiceCharge service : RealmController.getInstance().getServices())
            if ("Dressing".equals(service.getServiceNameValue())) saved = service;
        assertEquals(150, saved.getServiceChargesValue(), 0.001);

        // the new row, tapped, modifies the price
        int row = 0;
        while (services.serviceAdapter.items.get(row).getEndMillis() != saved.getServiceIdValue()) row++;
        androidx.recyclerview.widget.RecyclerView list = services.serviceListView;
        // The holder is created and bound by hand for view type 1 at that row, so its click
        // listener is the one a tapped service row would have.
        app.adapter.ExpandableListAdapter.ItemViewHolder holder = services.serviceAdapter.createViewHolder(list, 1);
        services.serviceAdapter.bindViewHolder(holder, row);
        holder.itemView.performClick();
        saveService("Dressing", "175.5");
        // saved is not queried again, so this relies on the object reflecting the edit: 175.5
        // replaces 150.
        assertEquals(175.5, saved.getServiceChargesValue(), 0.001);
    }

    @Test
    public void printerSettingsSaveMarginsAndPaymentQr() throws Exception {
        app.clinic3.Doctor doctor = RealmController.getInstance().getDoctor();
        // The uid given here is the document id the shared Firestore config is later read from.
        RealmController.getInstance().updateSettingsInfo(doctor, null, "doctor-uid-1");
        PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Casts every fragment to SettingsFragment and keeps the one flagged as the prescription
        // page.
        PrinterSettingsActivity.SettingsFragment page = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (((PrinterSettingsActivity.SettingsFragment) f).isPrescriptionPage) page = (PrinterSettingsActivity.SettingsFragment) f;
        ((EditText) page.getView().findViewById(R.id.editTextPrinterLayoutMarginTop)).setText("1.25");
        assertEquals(1250, RealmController.getInstance().getPrescriptionPrintSettings().getPaperMarginTop());

        // the picked payment QR image, as the document picker returns it
        java.io.File png = new java.io.File(context.getCacheDir(), "picked-qr.png");
        // Encodes a UPI payment link into a 300 by 300 QR matrix and paints it into a bitmap,
        // black for set cells and white otherwise.
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(
                "upi://pay?pa=clinic@bank&pn=Dr%20Rao", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        android.graphics.Bitmap qr = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.RGB_565);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) qr.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // PNG is lossless, so the quality argument does not affect the file.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) { qr.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        java.util.ArrayList<app.clinic2.DocumentFile> picked = new java.util.ArrayList<>();
        picked.add(new app.clinic2.DocumentFile(png, png, "picked-qr.png", png.length(), app.clinic2.FileManager.DocumentType.IMAGE, app.clinic2.FileManager.FileOwner.HIGH));
        // Request code 101 and the "scannedResult" list are how the page expects the document
        // picker's answer.
        page.onActivityResult(101, android.app.Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("scannedResult", picked));
        // The letterhead is saved off the main thread, so this polls up to 50 times, sleeping 20
        // ms and idling each round.
        for (int i = 0; i < 50 && RealmController.getInstance().getDoctor().getLetterhead() == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); }
        assertNotNull(RealmController.getInstance().getDoctor().getLetterhead());

        // "show QR on payment page" reads the UPI id from the image for the payment screen
        page.showPaymentQrSwitch.setChecked(true);
        assertEquals("clinic@bank", RealmController.getInstance().getPrescriptionPrintSettings().getQrCodeDuringPayment());
        com.google.firebase.firestore.DocumentReference shared = com.google.firebase.firestore.FirebaseFirestore.getInstance()
                .collection("receptionAppConfig").document("doctor-uid-1");
        // The Firestore write completes in the background, so this polls up to 50 times for the
        // document to appear.
        for (int i = 0; i < 50 && !shared.get().getResult().exists(); i++) Thread.sleep(20);
        assertEquals("clinic@bank", shared.get().getResult().getString("paymentQRCode"));
        // a test print needs a patient with a visit
        page.getView().findViewById(R.id.buttonPrinterSettingPreview).performClick();
        // Despite the patient and visit from setUp, the preview is expected to refuse with the
        // no-preview toast.
        assertEquals(context.getString(R.string.error_no_print_prescription_preview), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printerMarginTypedWithADecimalCommaIsSaved() {
        // Locale.setDefault changes the whole JVM, so the old default is kept here and restored in
        // the finally block for later tests.
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // a device whose language writes 0,50
        try {
            PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            PrinterSettingsActivity.SettingsFragment page = null;
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
                if (((PrinterSettingsActivity.SettingsFragment) f).isPrescriptionPage) page = (PrinterSettingsActivity.SettingsFragment) f;
            EditText top = page.getView().findViewById(R.id.editTextPrinterLayoutMarginTop);
            // The stored margin is shown with the locale's decimal comma, so formatting follows
            // the device language.
            assertTrue(top.getText().toString().contains(","));
            // The comma form must parse too: 0,75 is saved as 750.
            top.setText("0,75");
            assertEquals(750, RealmController.getInstance().getPrescriptionPrintSettings().getPaperMarginTop());
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /** Keeps the page a printable document loads, to read back what goes to the printer. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class PrintedPage extends org.robolectric.shadows.ShadowWebView {
        /**
         * The WebView that most recently loaded data; static, so it outlives a single test in this
         * class.
         */
        static android.webkit.WebView last;
        /**
         * The real WebView this shadow belongs to, filled in by Robolectric.
         */
        @org.robolectric.annotation.RealObject android.webkit.WebView page;

        @Override
        @org.robolectric.annotation.Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Calling super keeps ShadowWebView's record of the load, which the test reads through
            // getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = page;
        }
    }

    /**
     * The PrintedPage shadow is active only for this test.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = PrintedPage.class)
    public void certificatePrintsThroughPrintableDocument() {
        RealmController.getInstance().getRealm().executeTransaction(r -> visit.setClinicId(AppUtils.customerId));
        MedicalCertificateActivity activity = openMedicalCertificate();
        ((EditText) activity.findViewById(R.id.editTextMedicalCertificateTreatment)).setText("Viral fever");
        activity.findViewById(R.id.buttonMedicalCertificateCreate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.buttonMedicalCertificatePrint).performClick();

        // PrintedPage.last is null unless the print click loaded a page, in which case extracting
        // its shadow fails.
        org.robolectric.shadows.ShadowWebView page = org.robolectric.shadow.api.Shadow.extract(PrintedPage.last);
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Viral fever"));
        assertTrue(html.contains("Hema"));
        // the loaded page goes to the print manager
        page.getWebViewClient().onPageFinished(PrintedPage.last, null);

        // the PDF path: the pages PdfGenerator wrote, read back and shown in the share screen
        in.lanbemex.android.PDFManager.PDFMedicalCertificateActivity screen = sharedCertificate(activity);
        // The share screen's counter and preview show that the generated certificate has one page.
        assertEquals("1 of 1", screen.pageNumberText.getText().toString());
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) screen.previewImage.getDrawable()).getBitmap();
        assertEquals(597, shown.getWidth());
        assertEquals(842, shown.getHeight());
    }
}
