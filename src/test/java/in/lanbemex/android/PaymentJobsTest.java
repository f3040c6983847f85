/*
 * Robolectric tests of the clinic's payment screens: the payment screen and its two tabs,
 * recording full and part payments, the UPI QR code, payment links, receipts and their PDFs, the
 * online payment log and the outstanding-balance filter. setUp loads preferences, creates the
 * doctor, sets AppUtils.pendingCount from the stored config and makes the doctor Indian. The
 * helpers patient, priceFirstService, openPayment, master, addService and payServiceInFull then
 * drive the screens by clicks, as a user would. Because the looper is paused, every click is
 * followed by idle so dialogs and posted work appear. Results are read back through
 * RealmController, and tearDown resets the controller so each test starts on an empty database.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.adapter.ItemAdapter;
import app.clinic.BaseSearchDialog;
import app.clinic.PaymentHistoryFragment;
import app.clinic.PaymentMasterFragment;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.ServiceCharge;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;
import io.realm.Realm;

/**
 * The payment jobs, each started the way the app starts it, on a doctor signed up
 * through RealmController.createDoctor (its patient quota as the server sends it) and patients
 * saved through the patient form's savePatient.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentJobsTest {

    /**
     * The test Application, used for preferences, intents and string lookups.
     */
    private Context context;
    /**
     * Kept so tests can change its country inside a transaction and read its titled display name.
     */
    private Doctor doctor;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").commit();
        // Must follow the commit so AppUtils sees the new values.
        AppUtils.loadPreferences(context);
        // The arguments are used as they stand; the hashed value is the quota that is read back on
        // the next line.
        doctor = RealmController.getInstance().createDoctor("Dr Rao", "rao@clinic.test", "9800000001", "x",
                AppUtils.sha256Hex("50"), null, 7L, null);
        // pendingCount holds the patient quota, recovered by quotaFromHash from the config's
        // clinic-name display field; trialDoctorOverQuotaIsRefused overrides it with 0 to force
        // the refusal.
        AppUtils.pendingCount = AppUtils.quotaFromHash(RealmController.getInstance().getConfig().getClinicNameDisplay());
        // The country can change only in a write transaction; India is the setting under which the
        // QR code, payment links, bank details and online payments are offered in these tests.
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        doctor.setCountry("India");
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        RealmController.resetInstance(true);
    }

    /**
     * Saves through the patient form's savePatient, passing null for the other two arguments; the
     * returned patient's getUpdatedAtValue is the id the payment screen and getPatientById expect.
     */
    private Patient patient(String name) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setGender("Female");
        values.setMobileNumber("9811111111");
        return RealmController.getInstance().savePatient(null, values, null);
    }

    /**
     * One second of looper time, enough in these tests for clicks to show their dialogs and
     * toasts.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private PaymentActivity openPayment(Patient p) {
        // The "PatientId" extra carries the patient's getUpdatedAtValue, the same key
        // getPatientById looks up later.
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("PatientId", p.getUpdatedAtValue());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static PaymentMasterFragment master(PaymentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.fragmentContainer);
        // Tab 0 is PaymentMasterFragment; the tests use its view, so the fragment handed back by
        // getItem(0) must be the one attached to the pager.
        return (PaymentMasterFragment) ((PaymentActivity.PaymentPagerAdapter) pager.getAdapter()).getItem(0);
    }

    /** Prices the first service of the seeded list, as the services screen does. */
    private ServiceCharge priceFirstService(double rate) {
        // Writes the first seeded service's rate inside a transaction; priceFirstService(300)
        // later shows in the dialog row as the rupee sign followed by "300.00".
        Realm realm = RealmController.getInstance().getRealm();
        ServiceCharge service = RealmController.getInstance().getServices().first();
        realm.beginTransaction();
        service.setServiceChargesAndSave(rate);
        realm.commitTransaction();
        return service;
    }

    /** On the "create new" tab: add services, tick the service's row, choose full payment, save. */
    private Invoice payServiceInFull(PaymentMasterFragment master, ServiceCharge service) {
        // Steps: tick the service, pick full payment, press make payment, then confirm the dialog
        // that appears. Each idle is needed because the paused looper shows the dialog only after
        // it runs.
        View root = master.getView();
        addService(master, service);
        ((RadioButton) root.findViewById(R.id.radioButtonFullPayment)).setChecked(true);
        root.findViewById(R.id.btnMakePayment).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirm, currentPayment holds the saved Invoice; it stays null if nothing was
        // saved.
        return master.currentPayment;
    }

    /** Ticks the service's row in the "add services" dialog. */
    private void addService(PaymentMasterFragment master, ServiceCharge service) {
        View root = master.getView();
        // The fab opens the add-services dialog, which is registered under the tag "C_DIALOG".
        root.findViewById(R.id.fab).performClick();
        idle();
        BaseSearchDialog dialog = (BaseSearchDialog) master.getFragmentManager().findFragmentByTag("C_DIALOG");
        int row = 0;
        while (dialog.adapter.filteredItems.get(row).getId() != service.getServiceIdValue()) row++;
        // A holder is created and bound by hand instead of being taken from the list, so the row
        // exists whether or not the list has laid out any children; its checkbox then works
        // through the adapter's own binding.
        ItemAdapter.DialogItemViewHolder holder = dialog.adapter.createViewHolder(dialog.recyclerView, 0);
        dialog.adapter.bindViewHolder(holder, row);
        // the row's detail line is the price after the currency symbol
        assertEquals("\u20b9 " + AppUtils.getTwoDecimalFormat().format(service.getServiceChargesValue()),
                ((TextView) holder.itemView.findViewById(R.id.textViewDialogItem)).getText().toString());
        holder.itemView.findViewById(R.id.checkBoxDialogItem).performClick();
        // OK closes the dialog and hands the ticked services to the fragment.
        dialog.okButton.performClick();
        idle();
    }

    @Test
    public void paymentScreenOpensWithTwoTabs() throws Exception {
        PaymentActivity activity = openPayment(patient("Asha"));
        ViewPager pager = activity.findViewById(R.id.fragmentContainer);
        // The two tabs are the create tab and the history tab, which
        // paymentHistoryListsTheSavedPayments opens as item 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Asha", ((TextView) master(activity).getView().findViewById(R.id.textViewPatientName)).getText().toString());
    }

    @Test
    public void recordFullPaymentForAService() throws Exception {
        // A service priced at 300 and paid in full must store a paid amount of 300 and a new
        // balance of 0.
        ServiceCharge service = priceFirstService(300);
        Patient p = patient("Bina");
        Invoice saved = payServiceInFull(master(openPayment(p)), service);

        assertNotNull(saved);
        // The saved invoice is reached through the patient's appointment list.
        Invoice stored = RealmController.getInstance().getPatientById(p.getUpdatedAtValue()).getAppointmentList().first();
        assertEquals(300, stored.getPaidAmount(), 0.001);
        assertEquals(0, stored.getNewBalance(), 0.001);
        assertEquals(service.getServiceIdValue(), stored.getParticulars().first().getService().getServiceIdValue());
    }

    @Test
    public void trialDoctorOverQuotaIsRefused() throws Exception {
        // a fresh install before the server sent a quota: the trial limit is 0 patients
        AppUtils.pendingCount = 0;
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("PatientId", patient("Chitra").getUpdatedAtValue());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        idle();
        // On a quota of 0 the screen opens a dialog telling the doctor the feature is not in their
        // plan, and confirming it closes the screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.text_feature_not_available_in_your_plan),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentWithoutChargesIsRefused() throws Exception {
        // No service is added, so the screen shows label_payment_note as a toast and stores no
        // bill record.
        PaymentMasterFragment master = master(openPayment(patient("Deepa")));
        ((RadioButton) master.getView().findViewById(R.id.radioButtonFullPayment)).setChecked(true);
        master.getView().findViewById(R.id.btnMakePayment).performClick();
        idle();
        assertEquals(context.getString(R.string.label_payment_note), ShadowToast.getTextOfLatestToast());
        assertEquals(0, RealmController.getInstance().countBillRecords());
    }

    @Test
    public void discountTickedButLeftEmptyKeepsTheFullPayment() throws Exception {
        // With the discount box ticked but no amount entered, a full payment of 300 stays 300 and
        // the discount stays 0.
        ServiceCharge service = priceFirstService(300);
        Patient p = patient("Neha");
        PaymentMasterFragment master = master(openPayment(p));
        View root = master.getView();
        addService(master, service);
        ((android.widget.CheckBox) root.findViewById(R.id.checkBoxPaymentDiscount)).setChecked(true);
        ((RadioButton) root.findViewById(R.id.radioButtonFullPayment)).setChecked(true);
        root.findViewById(R.id.btnMakePayment).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Invoice stored = RealmController.getInstance().getPatientById(p.getUpdatedAtValue()).getAppointmentList().first();
        assertEquals(300, stored.getPaidAmount(), 0.001);
        assertEquals(0, stored.getDiscountAmount(), 0.001);
    }

    @Test
    public void rebindingAnUnpricedServiceReportsEachEditOnce() {
        // an unpriced service gets the editable charge field; scrolling binds its holder again
        app.clinic2.PaymentCharge charge = new app.clinic2.PaymentCharge();
        charge.setTax(new ServiceCharge());
        // A one-slot array serves as the counter because the lambda can change only an effectively
        // final local's contents.
        int[] reports = {0};
        app.adapter.PaymentServiceListAdapter adapter = new app.adapter.PaymentServiceListAdapter(context,
                new java.util.ArrayList<>(java.util.Collections.singletonList(charge)), (position, value) -> reports[0]++);
        // A bare FrameLayout is enough as the parent, and view type 0 is the only type used here.
        app.adapter.PaymentServiceListAdapter.ServiceChargeViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(context), 0);
        // Binding the same holder twice copies what a scrolled row goes through; a single edit
        // must then be reported once, not once per bind.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 0);
        holder.chargeEdit.setText("250");
        assertEquals(1, reports[0]);
    }

    @Test
    public void consultationChargeCountsInTheTotal() throws Exception {
        // the consultation service the screen charges by default, priced as the services screen prices it
        ServiceCharge consultation = RealmController.getInstance().getRealm().where(ServiceCharge.class).equalTo("serviceName", "Consultation Charges").findFirst();
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        consultation.setServiceChargesAndSave(200);
        realm.commitTransaction();
        PaymentMasterFragment master = master(openPayment(patient("Omana")));
        // Priced at 200 before the screen opens, the default consultation charge shows in the
        // current charges as "200.00".
        assertTrue(((TextView) master.getView().findViewById(R.id.textViewCurrentCharges)).getText().toString().endsWith("200.00"));
    }

    @Test
    public void paymentLinkRefusedWithoutPlan() throws Exception {
        // A service of 400 paid in full; the link fab then shows, but the unpaid plan keeps its
        // click from starting anything.
        ServiceCharge service = priceFirstService(400);
        Patient p = patient("Esha");
        PaymentMasterFragment master = master(openPayment(p));
        Invoice saved = payServiceInFull(master, service);
        View linkFab = master.getView().findViewById(R.id.fabPaymentLink);
        // the saved full payment in India offers the link, the unpaid plan refuses it
        assertEquals(View.VISIBLE, linkFab.getVisibility());
        linkFab.performClick();
        idle();
        assertNull(shadowOf(master.getActivity()).getNextStartedActivity());

        // The link screen's extras are "patientId" and "patientPaymentId", spelled differently
        // from the payment screen's "PatientId".
        Intent intent = new Intent(context, PaymentLinkActivity.class)
                .putExtra("patientId", p.getUpdatedAtValue()).putExtra("patientPaymentId", saved.getLocalId());
        PaymentLinkActivity link = Robolectric.buildActivity(PaymentLinkActivity.class, intent).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(link.isFinishing());
    }

    @Test
    public void paymentLinkCapsTheAmountAt1000() throws Exception {
        // A service of 1500 paid in full.
        ServiceCharge service = priceFirstService(1500);
        Patient p = patient("Farah");
        PaymentMasterFragment master = master(openPayment(p));
        payServiceInFull(master, service);
        // Without the link check the payment is valid; with it, the 1500 is above the 1000 cap, so
        // validation fails and shows label_payment_higher_value.
        assertTrue(master.validatePayment(false));
        assertFalse(master.validatePayment(true));
        assertEquals(context.getString(R.string.label_payment_higher_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bankDetailsOnlyInIndia() throws Exception {
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // Outside India the bank details screen finishes during setup.
        doctor.setCountry("Nepal");
        realm.commitTransaction();
        DoctorBankDetailsActivity activity = Robolectric.buildActivity(DoctorBankDetailsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    /**
     * At xxhdpi one dp is three pixels, so 360 by 640 dp is 1080 by 1920 px.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone
    public void paymentHistoryListsTheSavedPayments() throws Exception {
        ServiceCharge service = priceFirstService(250);
        Patient gita = patient("Gita");
        // three visits, each paid in full on the payment screen
        PaymentActivity activity = null;
        // Each round opens a fresh payment screen and pays 250 in full; the last screen's history
        // tab must then list all three.
        for (int i = 0; i < 3; i++) payServiceInFull(master(activity = openPayment(gita)), service);
        ViewPager pager = activity.findViewById(R.id.fragmentContainer);
        // Item 1 is the history tab, and idle lets it load its list.
        pager.setCurrentItem(1);
        idle();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.payment_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertRowsShow(activity, list, 3);
        // The first row's total ends with "250.00", the price formatted to two decimals.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.textViewTotalPayment)).getText().toString().endsWith("250.00"));
    }

    /** Lays the screen out on the phone and checks the list shows its first rows whole, one under another. */
    private static void assertRowsShow(android.app.Activity activity, androidx.recyclerview.widget.RecyclerView list, int rows) {
        // Lays the window out on a phone screen so rows get real sizes; a row whose bottom is at
        // most the list's height shows in full.
        View screen = activity.getWindow().getDecorView();
        ProgramLauncher.layOutOnPhone(screen);
        assertTrue(list.getChildCount() >= rows);
        for (int i = 0; i < rows; i++) {
            View row = list.getChildAt(i);
            assertTrue("row " + i, row.getHeight() > 0 && row.getBottom() <= list.getHeight());
        }
    }

    @Test
    public void upiQrForTheAmountDue() throws Exception {
        // the UPI id as the printer settings store it
        app.patient.PrescriptionPrintSettings settings = RealmController.getInstance().getPrescriptionPrintSettings();
        // The UPI id is saved back through savePrescriptionPrintSettings, as the printer settings
        // screen saves it.
        settings.setQrCodeDuringPayment("clinic@bank");
        RealmController.getInstance().savePrescriptionPrintSettings(settings);
        ServiceCharge service = priceFirstService(300);
        PaymentMasterFragment master = master(openPayment(patient("Hina")));
        View root = master.getView();
        addService(master, service);
        // For an Indian doctor with a UPI id and a charge on the bill, the QR section is visible.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutPaymentQRCode).getVisibility());
        root.findViewById(R.id.buttonGeneratePaymentQR).performClick();
        // Waits at most 50 rounds of 20 ms for the static qrGenerated flag, idling each round so
        // the finished bitmap is delivered to the view.
        for (int i = 0; i < 50 && !PaymentMasterFragment.qrGenerated; i++) { Thread.sleep(20); idle(); }

        // Reads the ImageView's bitmap and copies its pixels, which RGBLuminanceSource takes as
        // ARGB ints.
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) root.findViewById(R.id.imagePaymentQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing's QRCodeReader decodes the bitmap back into the text it encodes, after
        // HybridBinarizer reduces it to black and white.
        String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The amount is the Java double 300, written by string concatenation as "300.0", and the
        // payee name is the doctor's titled display name.
        assertEquals("upi://pay?pa=clinic@bank&pn=" + doctor.getTitledDisplayName() + "&cu=INR&am=300.0", text);
    }

    private static void chooseItem(int which) {
        // Clicks the item at index which in the latest list dialog; getView with no recycled view
        // makes a fresh row to pass as the clicked view, and idle shows whatever the click opens.
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        idle();
    }

    @Test
    public void noUpiQrOutsideIndia() throws Exception {
        app.patient.PrescriptionPrintSettings settings = RealmController.getInstance().getPrescriptionPrintSettings();
        settings.setQrCodeDuringPayment("clinic@bank");
        RealmController.getInstance().savePrescriptionPrintSettings(settings);
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // With the same UPI id saved but the country outside India, the QR section must stay
        // hidden.
        doctor.setCountry("Nepal");
        realm.commitTransaction();
        ServiceCharge service = priceFirstService(300);
        PaymentMasterFragment master = master(openPayment(patient("Nina")));
        addService(master, service);
        assertEquals(View.GONE, master.getView().findViewById(R.id.layoutPaymentQRCode).getVisibility());
    }

    @Test
    public void upiIdTapTakesTheSharedId() throws Exception {
        app.patient.PrescriptionPrintSettings settings = RealmController.getInstance().getPrescriptionPrintSettings();
        // The locally saved id is the old one; the tap must replace it with the shared one.
        settings.setQrCodeDuringPayment("old@bank");
        RealmController.getInstance().savePrescriptionPrintSettings(settings);
        // the id shared for the reception app by the printer settings
        RealmController.getInstance().updateSettingsInfo(doctor, null, "doctor-uid-1");
        java.util.Map<String, Object> shared = new java.util.HashMap<>();
        shared.put("doctorId", "doctor-uid-1");
        shared.put("paymentQRCode", "new@bank");
        // The Firestore document shares the new UPI id under paymentQRCode; the write is
        // asynchronous, so the test polls below.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("receptionAppConfig").document("doctor-uid-1").set(shared);

        PaymentMasterFragment master = master(openPayment(patient("Uma")));
        // Tapping the UPI label fetches the shared id, saves it into the print settings and
        // rewrites the label with msg_upi_id.
        master.upiIdView.performClick();
        // Waits at most 50 rounds of 20 ms for the fetched id to be saved.
        for (int i = 0; i < 50 && !"new@bank".equals(RealmController.getInstance().getPrescriptionPrintSettings().getQrCodeDuringPayment()); i++) { Thread.sleep(20); idle(); }
        assertEquals("new@bank", RealmController.getInstance().getPrescriptionPrintSettings().getQrCodeDuringPayment());
        assertEquals(context.getString(R.string.msg_upi_id, "new@bank"), master.upiIdView.getText().toString());
    }

    @Test
    public void receiptPreviewOpensFromTheSavedReceipt() throws Exception {
        // A service of 350 paid in full.
        ServiceCharge service = priceFirstService(350);
        Patient p = patient("Indu");
        PaymentMasterFragment master = master(openPayment(p));
        Invoice saved = payServiceInFull(master, service);
        // share -> other apps -> the receipt form, paid in cash -> save -> other apps -> preview
        master.getView().findViewById(R.id.btnSharePayment).performClick();
        idle();
        // Index 1 picks the second choice, the other apps, which opens the receipt form.
        chooseItem(1);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(R.id.editTextGuardianName)).setText("Ravi");
        ((RadioButton) form.findViewById(R.id.radioButtonCash)).setChecked(true);
        // Saving the form writes a receipt onto the invoice; the first receipt in this test's
        // fresh database is expected to be numbered 10001.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("10001", saved.getReceipt().getReceiptNumber());
        // The share list opens again, and its second choice now starts the preview.
        chooseItem(1);
        Intent preview = shadowOf(master.getActivity()).getNextStartedActivity();
        // The preview is keyed by the invoice's local id; the 0 default would fail this check if
        // the extra were missing.
        assertEquals(saved.getLocalId(), preview.getLongExtra("extraPatientPaymentId", 0));

        // the screen writes the receipt's PDF; Send shares that file
        in.lanbemex.android.PDFManager.PDFPaymentReceiptPreviewActivity screen =
                Robolectric.buildActivity(in.lanbemex.android.PDFManager.PDFPaymentReceiptPreviewActivity.class, preview).setup().get();
        idle();
        // A hidden progress view shows the PDF was already written by the time setup and the idle
        // ended.
        assertEquals(View.GONE, screen.generatingView.getVisibility());
        // FileProvider keeps the roots of the first test's files directory; this test has its own
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        screen.findViewById(R.id.buttonSendEmail).performClick();
        // Send starts a chooser whose inner intent carries the PDF in EXTRA_STREAM; its last path
        // segment must match the written file's name.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(screen.pdfFile.getName(), pdf.getLastPathSegment());
        // header, body and signature: legacy graphics measure them taller than a phone does (one
        // page under native graphics), so each takes a page here
        assertEquals(3, ShadowPdfDocument.pageCount(new java.io.FileInputStream(screen.pdfFile)));
    }

    @Test
    public void paymentQrPageNeedsTheQrImage() throws Exception {
        PaymentActivity payment = openPayment(patient("Kala"));
        // This menu item starts the QR page screen, which is built from the recorded intent.
        shadowOf(payment).clickMenuItem(R.id.action_send_payment_qr);
        in.lanbemex.android.PDFManager.PDFPaymentQRActivity screen = Robolectric.buildActivity(
                in.lanbemex.android.PDFManager.PDFPaymentQRActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        idle();
        // no payment QR in the printer settings: the screen offers them
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PrinterSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // with the QR image set as the printer settings set it, the page is written and sent
        java.io.File png = app.clinic2.FileManager.getInstance().createFile(context, "upi-qr.png", false);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.RGB_565).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saved as a PAYMENT_QR image and set on the doctor, which is how the printer settings
        // attach a payment QR.
        app.clinic3.Document qr = RealmController.getInstance().saveDocument(null, png, "", null,
                app.clinic2.ReminderTemplates.ImageType.PAYMENT_QR, app.clinic2.FileManager.DocumentType.IMAGE);
        RealmController.getInstance().setSettingDocumentByType(doctor, qr, app.clinic2.ReminderTemplates.ImageType.PAYMENT_QR);
        // With the image set, the QR page stays open and writes its PDF.
        shadowOf(payment).clickMenuItem(R.id.action_send_payment_qr);
        screen = Robolectric.buildActivity(in.lanbemex.android.PDFManager.PDFPaymentQRActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        idle();
        assertFalse(screen.isFinishing());
        // FileProvider keeps the roots of the first test's files directory; this test has its own
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        screen.findViewById(R.id.buttonSendEmail).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The sent file is "PaymentDetails.pdf", and it has one page.
        assertEquals("PaymentDetails.pdf", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals(1, ShadowPdfDocument.pageCount(new java.io.FileInputStream(screen.pdfFile)));
    }

    /** The signed-in doctor's email, as the sign-in stores it. */
    private void signedIn() {
        // The "U" key is given the doctor's address from setUp; loadPreferences has to run again
        // for AppUtils to see it.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putString("U", "rao@clinic.test").commit();
        AppUtils.loadPreferences(context);
    }

    /**
     * Builds one online invoice document: createdOn and expireBy are in seconds, expireBy lies one
     * hour ahead so the invoice is still live, and amount is in paise.
     */
    private static java.util.Map<String, Object> invoice(long createdOn, long amountPaisa, boolean completed) {
        java.util.Map<String, Object> doc = new java.util.HashMap<>();
        doc.put("doctorId", "doctor-uid-1");
        doc.put("createdOn", createdOn);
        doc.put("expireBy", System.currentTimeMillis() / 1000 + 3600);
        doc.put("amount", amountPaisa);
        doc.put("isCompleted", completed);
        return doc;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone
    public void onlinePaymentsLogShowsEachStatus() throws Exception {
        signedIn();
        RealmController.getInstance().updateSettingsInfo(doctor, null, "doctor-uid-1");
        // Seconds, matching createdOn in the invoice documents.
        long now = System.currentTimeMillis() / 1000;
        com.google.firebase.firestore.FirebaseFirestore store = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        // inv-1 is two hours old, 45000 paise, paid; inv-2 is one minute old, 12345 paise, still
        // pending.
        store.collection("patientPaymentInvoice").document("inv-1").set(invoice(now - 7200, 45000, true));
        store.collection("patientPaymentInvoice").document("inv-2").set(invoice(now - 60, 12345, false));

        OnlinePaymentHistoryActivity activity = Robolectric.buildActivity(OnlinePaymentHistoryActivity.class).setup().get();
        // Waits at most 50 rounds of 20 ms until the log has fetched the invoices and set its
        // adapter.
        for (int i = 0; i < 50 && ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.recyclerViewOnlinePaymentHistory)).getAdapter() == null; i++) { Thread.sleep(20); idle(); }
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recyclerViewOnlinePaymentHistory);
        assertEquals(2, list.getAdapter().getItemCount());
        assertRowsShow(activity, list, 2);
        OnlinePaymentHistoryActivity.InvoiceListAdapter.InvoiceViewHolder row =
                (OnlinePaymentHistoryActivity.InvoiceListAdapter.InvoiceViewHolder) list.findViewHolderForAdapterPosition(0);
        // Position 0 holds inv-2, the newer invoice, though it was written second; its 12345 paise
        // show as 123.45 rupees.
        assertEquals("Payment Status: Pending", row.paymentStatus.getText().toString());
        assertTrue(row.totalPayment.getText().toString().endsWith("123.45"));
        row = (OnlinePaymentHistoryActivity.InvoiceListAdapter.InvoiceViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("Payment Status: Paid", row.paymentStatus.getText().toString());
    }

    @Test
    public void onlinePaymentsOnlyInIndia() throws Exception {
        signedIn();
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // Outside India the online payment log finishes during setup.
        doctor.setCountry("Kenya");
        realm.commitTransaction();
        assertTrue(Robolectric.buildActivity(OnlinePaymentHistoryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void outstandingBalanceList() throws Exception {
        // Both flags are committed before MainActivity is built below.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("welcomePage", false).putBoolean("googleDriveAuthorized", true).commit();
        signedIn();
        ServiceCharge service = priceFirstService(500);
        PaymentMasterFragment master = master(openPayment(patient("Lata")));
        // Mala makes no payment, so the outstanding filter must leave only Lata.
        patient("Mala");
        // a part payment of 200 leaves 300 outstanding
        addService(master, service);
        View root = master.getView();
        ((RadioButton) root.findViewById(R.id.radioButtonPartPayment)).setChecked(true);
        ((android.widget.EditText) root.findViewById(R.id.editTextPaidAmount)).setText("200");
        root.findViewById(R.id.btnMakePayment).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // MainActivity's current fragment holds the patient list and its filter button.
        View list = main.currentFragment.getView();
        list.findViewById(R.id.buttonPatientListFilterList).performClick();
        idle();
        chooseItem(1);   // by patients
        chooseItem(7);   // patients with outstanding payment
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(R.id.patient_list);
        // The filter swaps in PatientListAdapter2, which holds just the one patient with a
        // balance.
        assertTrue(rows.getAdapter() instanceof app.adapter.PatientListAdapter2);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Measuring and laying out at 1080 by 4000 px makes the list create its row holders; an
        // unlaid list gives null from findViewHolderForAdapterPosition.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        app.adapter.PatientListAdapter2.PatientViewHolder row = (app.adapter.PatientListAdapter2.PatientViewHolder) rows.findViewHolderForAdapterPosition(0);
        assertTrue(row.nameText.getText().toString().contains("Lata"));
    }
}
