/*
 * Drives app screens and services end to end against LanbeMexServerStandIn and checks what the
 * server received and what the app stored or showed. Before each test a fresh server starts,
 * preferences mark a signed-in doctor, and createDoctor saves the doctor with the server id from
 * signing up; afterwards the server stops, Firebase signs out and the controller resets. The main
 * looper is paused, so callbacks posted to it run only when a test idles it, which idleUntil does
 * in a polling loop. Helpers buy a plan, sign into Firebase and build the patients, bills and
 * visits that screens open on.
 */
package in.lanbemex.android.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonObject;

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

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.clinic2.ReminderTemplates;
import app.clinic3.AppointmentReminder;
import app.clinic3.Invoice;
import app.clinic3.Medicine;
import app.clinic3.NameRecord;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.clinic3.VisitRecord;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;
import in.lanbemex.android.AddMedicineActivity;
import in.lanbemex.android.DoctorBankDetailsActivity;
import in.lanbemex.android.MainActivity;
import in.lanbemex.android.ManageReceptionistActivity;
import in.lanbemex.android.OutstandingPaymentReminderActivity;
import in.lanbemex.android.PaymentLinkActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.ReferralLetterActivity;
import in.lanbemex.android.ServerAccounts;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import in.lanbemex.android.service.MedicineSyncService;
import io.realm.Realm;
import lanbemex.standin.GoogleAccounts;

/**
 * The jobs that get their results from the app's own server,
 * each started where the program starts it, on a doctor signed up on the server stand-in (signup,
 * then the OTP it sent) and saved through RealmController.createDoctor.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServerJobsTest {
    private static final String EMAIL = "server.jobs@clinic.test";
    private static final String MOBILE = "9800000021";
    private LanbeMexServerStandIn server;
    private Context app;

    @Before
    public void signUpDoctor() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LanbeMexServerStandIn(Files.createTempDirectory("server").toFile());
        // Each test gets a new data folder, so credits and sent messages never carry over between
        // tests.
        server.start(ServerAccounts.port());
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").putString("U", EMAIL).commit();
        AppUtils.loadPreferences(app);
        // The signup runs first as an argument, so the saved doctor row holds the server id it
        // returns.
        RealmController.getInstance().createDoctor("Asha Rao", EMAIL, MOBILE, "x", AppUtils.sha256Hex("100"), "key",
                ServerAccounts.signUp(server, "Asha Rao", EMAIL, MOBILE, "x"), null);
        // The country is changed inside a write transaction, as Realm requires for any change to a
        // stored object.
        RealmController.getInstance().getRealm().executeTransaction(r -> RealmController.getInstance().getDoctor().setCountry("India"));
    }

    @After
    public void stopServer() {
        ServerAccounts.stop(server);
        FirebaseAuth.getInstance().signOut();
        RealmController.resetInstance(true);
    }

    private static JsonObject last(List<JsonObject> messages) {
        // The most recent entry; the list must not be empty.
        return messages.get(messages.size() - 1);
    }

    /** Idles the main looper until the condition holds (network callbacks arrive on it). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep and a second of looper time, so background threads
        // get real time while posted callbacks get to run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Checked once more after the loop, so a condition never met fails the test here rather
        // than later.
        assertTrue(condition.getAsBoolean());
    }

    private static Patient patient(String name, String mobile) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setMobileNumber(mobile);
        // Saved through the controller, which returns the stored patient that bills and visits are
        // then linked to.
        return RealmController.getInstance().savePatient(null, values, null);
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView creates rows only after a measure and layout pass; an exact 1000 by 2000
        // pixel frame gives it room so getChildAt can return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** A plan bought through the app's own purchase path: BillingManager reads the purchase from the store. */
    private static void buy(String productId) throws Exception {
        in.lanbemex.android.in_app_billing.StoreInTests.buy(productId);
        // Fails here if the purchase did not make the doctor premium, so a later failure is not
        // blamed on the screen.
        assertTrue(SubscriptionManager.getInstance().isPremium());
    }

    /** The doctor signed in to Firebase (Google sign-in), as the sync setup leaves the doctor record. */
    private static FirebaseUser signInDoctor() throws Exception {
        // The returned task is not waited on; the next line reads the current user directly.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleAccounts.idToken(EMAIL), null));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Stores the email and the Firebase uid on the doctor record.
        RealmController.getInstance().updateSettingsInfo(RealmController.getInstance().getDoctor(), EMAIL, user.getUid());
        return user;
    }

    private static ManageReceptionistActivity.ReceptionistInviteSheet sheet(ManageReceptionistActivity screen, boolean found) {
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // With found true this picks the added sheet whose receptionistId is set, with false
            // the one still without it; null until such a sheet is added, which idleUntil polls
            // for.
            if (f instanceof ManageReceptionistActivity.ReceptionistInviteSheet && f.isAdded()
                    && (((ManageReceptionistActivity.ReceptionistInviteSheet) f).receptionistId != null) == found) {
                return (ManageReceptionistActivity.ReceptionistInviteSheet) f;
            }
        }
        return null;
    }

    /** A bill paid in full for the patient, opened in the payment-link screen as PaymentMaster's link button opens it. */
    private org.robolectric.android.controller.ActivityController<PaymentLinkActivity> paymentLink(Patient patient, double amount) {
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // createObject needs the primary key up front, so a fresh id is taken from generateNextId.
        Invoice bill = realm.createObject(Invoice.class, RealmController.getInstance().generateNextId(Invoice.class));
        bill.setDateTime(System.currentTimeMillis());
        bill.setClinicId(AppUtils.customerId);
        bill.setCurrentTotal(amount);
        // Total and paid amount are equal, so the bill is paid in full.
        bill.setPaidAmount(amount);
        // Adding the bill to the patient's appointment list is what links it to the patient.
        patient.getAppointmentList().add(bill);
        realm.commitTransaction();
        // The screen finds the patient by its updated-at value and the bill by its local id.
        Intent intent = new Intent(app, PaymentLinkActivity.class).putExtra("patientId", patient.getUpdatedAtValue()).putExtra("patientPaymentId", bill.getLocalId());
        // setup takes the activity through create, start, resume and visible, so the screen is
        // live when returned.
        return Robolectric.buildActivity(PaymentLinkActivity.class, intent).setup();
    }

    /** The referral screen of a visit saved today, as the visit screen opens it (request 108). */
    private ReferralLetterActivity referralLetter() throws Exception {
        Patient hema = patient("Hema", "9811111133");
        Visit visit = RealmController.getInstance().saveVisitComplaints(null, Collections.emptyList());
        // Today's date in the app's integer form and the doctor's clinic id, both set in one
        // transaction.
        RealmController.getInstance().getRealm().executeTransaction(r -> { visit.setVisitDate(AppUtils.dateToInt(new java.util.Date())); visit.setClinicId(AppUtils.customerId); });
        Intent intent = new Intent(app, ReferralLetterActivity.class).putExtra("extraDraftMode", true)
                .putExtra("extraPatientId", hema.getUpdatedAtValue()).putExtra("extraVisitId", visit.getId());
        ReferralLetterActivity letter = Robolectric.buildActivity(ReferralLetterActivity.class, intent).setup().get();
        letter.consultantNameView.setText("Dr Kulkarni");
        // Typed with a space; the SMS test expects the number as digits only, 9876543210.
        letter.phoneInput.setText("98765 43210");
        return letter;
    }

    @Test
    public void genericNameLookupFillsCompositionAndCompanyOnThePaidPlan() throws Exception {
        // The server's list holds the medicine the generic lookup should find.
        server.addMedicine("Augmentin 625", "Amoxicillin 500mg + Clavulanic Acid 125mg", "Tablet", "GSK");
        buy(ReminderTemplates.lookupKeyFive);
        AddMedicineActivity add = Robolectric.buildActivity(AddMedicineActivity.class,
                new Intent(app, AddMedicineActivity.class).putExtra("medicineName", "augmentin")).setup().get();
        add.findViewById(R.id.textSearchGeneric).performClick();
        // The list dialog appears only after the server answers and its callback runs on the main
        // looper.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);

        AlertDialog generics = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first generic is picked and confirmed; a second dialog follows, and confirming it
        // fills the fields.
        generics.getListView().performItemClick(null, 0, 0);
        generics.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The composition comes back in capitals.
        assertEquals("AMOXICILLIN 500MG + CLAVULANIC ACID 125MG", add.compositionView.getText().toString());
        assertEquals("GSK", add.companyNameView.getText().toString());
    }

    @Test
    public void medicineMasterDownloadLandsInRealm() throws Exception {
        // the master list, as the server's admins enter it
        server.addMedicine("Crocin Advance", "Paracetamol 500mg", "Tablet", "GSK");
        server.addMedicine("Augmentin 625", "Amoxicillin 500mg + Clavulanic Acid 125mg", "Tablet", "GSK");

        // the home screen starts the document services, the medicine download among them
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        // Started services are queued in order; entries are popped until MedicineSyncService turns
        // up or the queue runs out.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !MedicineSyncService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // onHandleIntent is called on the test thread, so the download completes before the checks
        // below.
        Robolectric.buildIntentService(MedicineSyncService.class, started).create().get().onHandleIntent(started);

        Realm realm = RealmController.getInstance().getRealm();
        // Picks up writes the service made through its own Realm instance.
        realm.refresh();
        Medicine augmentin = realm.where(Medicine.class).equalTo("medicineName", "Augmentin 625").findFirst();
        // Medicines downloaded from the server are marked read-only.
        assertTrue(augmentin.isReadOnly());
        assertEquals("GSK", augmentin.getPharmaCompany().getName());
        // The composition's ingredient names are saved as NameRecords too, checked here with one
        // of them.
        assertNotNull(realm.where(NameRecord.class).equalTo("name", "Clavulanic Acid").findFirst());
        // The saved download time is above 0, the default, once a chunk has been stored.
        assertTrue(app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).getLong("lastDownloadedMedicineChunkTimestamp", 0) > 0);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone
    public void outstandingPaymentReminderIsSentWithCredits() throws Exception {
        // Twenty credits, the count the screen is expected to show.
        server.addSmsCredits(EMAIL, 20, 30);
        Realm realm = RealmController.getInstance().getRealm();
        for (String[] owing : new String[][]{{"Meena", "9811111122"}, {"Nila", "9811111123"}, {"Oja", "9811111124"}}) {
            Patient patient = patient(owing[0], owing[1]);
            realm.executeTransaction(r -> {
                // Each of the three patients owes 450 on a bill, linked to the patient through a
                // VisitRecord.
                Invoice bill = r.createObject(Invoice.class, RealmController.getInstance().generateNextId(Invoice.class));
                bill.setDateTime(System.currentTimeMillis());
                bill.setClinicId(AppUtils.customerId);
                bill.setNewBalance(450);
                VisitRecord balance = r.createObject(VisitRecord.class, RealmController.getInstance().generateNextId(VisitRecord.class));
                balance.setPatient(patient);
                balance.setClinic(bill);
            });
        }

        OutstandingPaymentReminderActivity screen = Robolectric.buildActivity(OutstandingPaymentReminderActivity.class).setup().get();
        // Waits until the screen re-enables sending after its server call has answered.
        idleUntil(() -> screen.sendButton.isEnabled());
        assertEquals("20 Credits Available", screen.selectedCountText.getText().toString());
        // on the phone's screen the three patients owing show one under another, each row whole
        View page = screen.getWindow().getDecorView();
        in.lanbemex.android.ProgramLauncher.layOutOnPhone(page);
        assertEquals(3, screen.recyclerView.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = screen.recyclerView.getChildAt(i);
            // Each row has a height and ends inside the list, so all three fit on the 640dp screen
            // without scrolling.
            assertTrue(row.getHeight() > 0 && row.getBottom() <= screen.recyclerView.getHeight());
        }
        assertEquals("Meena", ((android.widget.TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.textViewPatientName)).getText().toString());
        // Selects the first row before sending.
        row(screen.recyclerView, 0).performClick();
        screen.sendButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the first language in the list starts the send.
        languages.getListView().performItemClick(null, 0, 0);
        idleUntil(() -> screen.sendButton.isEnabled());

        assertEquals("9811111122", last(server.sentMessages()).get("to").getAsString());
        // The message carries the owed amount, 450.
        assertTrue(last(server.sentMessages()).get("text").getAsString().contains("450"));
        realm.refresh();
        // The sent reminder is recorded on the first balance record, for the patient in the first
        // row.
        AppointmentReminder reminder = realm.where(VisitRecord.class).findFirst().getPaymentRecord();
        assertNotNull(reminder);
        assertEquals("Meena", reminder.getPatient().getPatientName());
    }

    @Test
    public void withoutSmsCreditsTheServerRefusesAndTheScreenSaysSo() throws Exception {
        OutstandingPaymentReminderActivity screen = Robolectric.buildActivity(OutstandingPaymentReminderActivity.class).setup().get();
        idleUntil(() -> screen.sendButton.isEnabled());

        // No credits were added for this doctor, so the refusal message from the credits call is
        // shown in a dialog.
        assertEquals("You might not have any SMS Credits, please confirm your credits.",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void referralLetterSendsTheAcknowledgementSmsOnThePaidPlan() throws Exception {
        buy(ReminderTemplates.lookupKeyFive);
        ReferralLetterActivity letter = referralLetter();
        letter.saveButton.performClick();
        // The message goes to the typed number with its space removed.
        idleUntil(() -> last(server.sentMessages()).get("to").getAsString().equals("9876543210"));

        assertTrue(last(server.sentMessages()).get("text").getAsString().contains("referred Hema under your care"));
        // The consultant's name is stored in capitals.
        assertEquals("DR KULKARNI", letter.referralLetter.getConsultantValue().getNameValue());
    }

    @Test
    public void unpaidInstallSavesTheLetterButSendsNoSms() throws Exception {
        // The count before saving, so any new message would show as a difference.
        int sent = server.sentMessages().size();
        ReferralLetterActivity letter = referralLetter();
        letter.saveButton.performClick();
        // A second of looper time lets any send that had started reach the server.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNotNull(letter.referralLetter);
        // On the unpaid install the screen shows this toast instead of sending.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.text_premium_referral_ack_sms)));
        assertEquals(sent, server.sentMessages().size());

        // Email opens the PDF screen, which writes the letter; Send shares it
        letter.emailButton.performClick();
        in.lanbemex.android.PDFManager.PDFReferralLetterPreviewActivity screen = Robolectric.buildActivity(
                in.lanbemex.android.PDFManager.PDFReferralLetterPreviewActivity.class, shadowOf(letter).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.findViewById(R.id.buttonSendEmail).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT holds the send intent.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // the provider's "files" root is the files directory
        assertEquals(1, in.lanbemex.android.ShadowPdfDocument.pageCount(new java.io.FileInputStream(new java.io.File(app.getFilesDir(), pdf.getPath().substring("/files/".length())))));
    }

    @Test
    public void inviteSheetFindsTheReceptionistAndSendsTheInvitation() throws Exception {
        // the receptionist's own device checked her account on the server (CheckAccountActivity)
        assertFalse(LanbeMexApiManager.getInstance().isDoctorRegistered("rita@clinic.test"));
        buy(ReminderTemplates.lookupKeyFive);
        signInDoctor();
        // Marks multi-device setup as done before the screen opens.
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putBoolean("multiDeviceSetupCompleted", true).commit();
        ManageReceptionistActivity screen = Robolectric.buildActivity(ManageReceptionistActivity.class).setup().get();
        // The progress bar hides once the screen's load has finished.
        idleUntil(() -> screen.progressBar.getVisibility() == View.GONE);

        screen.findViewById(R.id.fab).performClick();
        idleUntil(() -> sheet(screen, false) != null);
        View search = sheet(screen, false).getView();
        ((android.widget.EditText) search.findViewById(R.id.editTextRecpEmail)).setText("rita@clinic.test");
        search.findViewById(R.id.button_search_receptionist).performClick();
        // The sheet with a receptionistId appears once the server has found the account.
        idleUntil(() -> sheet(screen, true) != null);
        sheet(screen, true).getView().findViewById(R.id.button_send_invitation).performClick();
        idleUntil(() -> last(server.sentMessages()).get("to").getAsString().equals("rita@clinic.test"));

        // The invitation is sent by email to the receptionist's address.
        assertEquals("EMAIL", last(server.sentMessages()).get("kind").getAsString());
        // The static list shows the one invited receptionist.
        idleUntil(() -> ManageReceptionistActivity.receptionistRecycler.getAdapter().getItemCount() == 1);
    }

    @Test
    public void bankDetailsAskedForByThePaymentLinkAreSubmitted() throws Exception {
        buy(ReminderTemplates.lookupKeyFive);
        String token = signInDoctor().getIdToken(false).getResult().getToken();
        PaymentLinkActivity link = paymentLink(patient("Nisha", "9811111144"), 600).get();
        // With no bank details on file the link screen asks for them; accepting opens the bank
        // details screen.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(link).getNextStartedActivity();
        assertEquals(DoctorBankDetailsActivity.class.getName(), next.getComponent().getClassName());

        DoctorBankDetailsActivity bank = Robolectric.buildActivity(DoctorBankDetailsActivity.class, next).setup().get();
        ((android.widget.EditText) bank.findViewById(R.id.editTextBankAccountName)).setText("Asha Rao");
        ((android.widget.EditText) bank.findViewById(R.id.editTextBankAccountNumber)).setText("123456789012");
        ((android.widget.EditText) bank.findViewById(R.id.editTextConfirmBankAccountNumber)).setText("123456789012");
        ((android.widget.EditText) bank.findViewById(R.id.editTextBankIFSCCode)).setText("sbin0001234");
        bank.findViewById(R.id.buttonBankSubmit).performClick();
        // Waits for the result dialog and for the submit button to be shown again once the request
        // ends.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && bank.findViewById(R.id.buttonBankSubmit).getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.text_bank_detail_submited_message),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The server now holds bank details for this doctor's token.
        assertTrue(LanbeMexApiManager.getInstance().checkDoctorBankRegistered(token).get("success").getAsBoolean());
    }

    @Test
    public void bankDetailsAnsweredAfterTheScreenIsLeftShowNoDialog() throws Exception {
        String token = signInDoctor().getIdToken(false).getResult().getToken();
        DoctorBankDetailsActivity bank = Robolectric.buildActivity(DoctorBankDetailsActivity.class).setup().get();
        ((android.widget.EditText) bank.findViewById(R.id.editTextBankAccountName)).setText("Asha Rao");
        ((android.widget.EditText) bank.findViewById(R.id.editTextBankAccountNumber)).setText("123456789012");
        ((android.widget.EditText) bank.findViewById(R.id.editTextConfirmBankAccountNumber)).setText("123456789012");
        ((android.widget.EditText) bank.findViewById(R.id.editTextBankIFSCCode)).setText("SBIN0001234");
        bank.findViewById(R.id.buttonBankSubmit).performClick();
        ShadowLooper.idleMainLooper();
        // the server takes the details, then the user presses back before the answer is shown
        for (int i = 0; i < 500 && !LanbeMexApiManager.getInstance().checkDoctorBankRegistered(token).get("success").getAsBoolean(); i++) Thread.sleep(10);
        bank.finish();
        idleUntil(() -> bank.findViewById(R.id.buttonBankSubmit).getVisibility() == View.VISIBLE);
        // The finished screen shows no dialog for the late answer.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void paymentLinkIsCreatedAndShared() throws Exception {
        buy(ReminderTemplates.ledgerKey);
        String token = signInDoctor().getIdToken(false).getResult().getToken();
        // Bank details are filed directly through the API, so the link screen does not ask for
        // them.
        LanbeMexApiManager.getInstance().submitBankDetails(token, "Asha Rao", "123456789012", "SBIN0001234");
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putBoolean("googleDriveAuthorized", true).commit();
        Patient nisha = patient("Nisha", "9811111144");
        // six links made before: the plan on the server decides pay-as-you-go
        Realm realm = RealmController.getInstance().getRealm();
        // Six earlier payment links are recorded for the patient; with these the server reports
        // the pay-as-you-go plan.
        for (int i = 0; i < 6; i++) {
            realm.beginTransaction();
            Invoice earlier = realm.createObject(Invoice.class, RealmController.getInstance().generateNextId(Invoice.class));
            nisha.getAppointmentList().add(earlier);
            realm.commitTransaction();
            RealmController.getInstance().addPaymentRecord(nisha, earlier, "L" + i, "http://link/" + i, 0);
        }
        org.robolectric.android.controller.ActivityController<PaymentLinkActivity> screen = paymentLink(nisha, 600);
        PaymentLinkActivity link = screen.get();
        android.widget.Button plan = link.findViewById(R.id.buttonSubscriptionDetails);
        // The plan label changes only after the server has answered.
        idleUntil(() -> plan.getText().toString().equals(app.getString(R.string.text_plan_pay_as_you_go)));

        link.findViewById(R.id.buttonPaymentLinkCreate).performClick();
        View share = link.findViewById(R.id.buttonPaymentLinkShare);
        // The share button becomes visible once the link has been created.
        idleUntil(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();

        Intent chooser = shadowOf(link).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String url = ((android.widget.TextView) link.findViewById(R.id.textViewPaymentShareText)).getText().toString();
        // The shared text begins with the link shown on screen.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Pay for your visit via " + url));
        // The link URL is stored on the bill as the name of its payment account.
        assertEquals(url, RealmController.getInstance().getBillById(nisha.getAppointmentList().last().getLocalId()).getPaymentAccount().getName());
        // closed, as the user leaves it: its observer of the (static) sync log goes with it
        screen.pause().stop().destroy();
    }
}
