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
 * The payment jobs (J42-J53), each started the way the app starts it, on a doctor signed up
 * through RealmController.createDoctor (its patient quota as the server sends it) and patients
 * saved through the patient form's savePatient.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentJobsTest {

    private Context context;
    private Doctor doctor;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        doctor = RealmController.getInstance().createDoctor("Dr Rao", "rao@clinic.test", "9800000001", "x",
                AppUtils.sha256Hex("50"), null, 7L, null);
        AppUtils.pendingCount = AppUtils.quotaFromHash(RealmController.getInstance().getConfig().getClinicNameDisplay());
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        doctor.setCountry("India");
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        RealmController.resetInstance(true);
    }

    private Patient patient(String name) throws Exception {
        Patient values = new Patient();
        values.setFirstNameValue(name);
        values.setMobileNumber("9811111111");
        return RealmController.getInstance().savePatient(null, values, null);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private PaymentActivity openPayment(Patient p) {
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("PatientId", p.getUpdatedAtValue());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static PaymentMasterFragment master(PaymentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.fragmentContainer);
        return (PaymentMasterFragment) ((PaymentActivity.PaymentPagerAdapter) pager.getAdapter()).getItem(0);
    }

    /** Prices the first service of the seeded list, as the services screen (J53) does. */
    private ServiceCharge priceFirstService(double rate) {
        Realm realm = RealmController.getInstance().getRealm();
        ServiceCharge service = RealmController.getInstance().getServices().first();
        realm.beginTransaction();
        service.setServiceChargesAndSave(rate);
        realm.commitTransaction();
        return service;
    }

    /** On the "create new" tab: add services, tick the service's row, choose full payment, save. */
    private Invoice payServiceInFull(PaymentMasterFragment master, ServiceCharge service) {
        View root = master.getView();
        root.findViewById(R.id.fab).performClick();
        idle();
        BaseSearchDialog dialog = (BaseSearchDialog) master.getFragmentManager().findFragmentByTag("C_DIALOG");
        int row = 0;
        while (dialog.adapter.filteredItems.get(row).getId() != service.getServiceIdValue()) row++;
        ItemAdapter.DialogItemViewHolder holder = dialog.adapter.createViewHolder(dialog.recyclerView, 0);
        dialog.adapter.bindViewHolder(holder, row);
        holder.itemView.findViewById(R.id.checkBoxDialogItem).performClick();
        dialog.okButton.performClick();
        idle();
        ((RadioButton) root.findViewById(R.id.radioButtonFullPayment)).setChecked(true);
        root.findViewById(R.id.btnMakePayment).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return master.currentPayment;
    }

    @Test
    public void j42_paymentScreenOpensWithTwoTabs() throws Exception {
        PaymentActivity activity = openPayment(patient("Asha"));
        ViewPager pager = activity.findViewById(R.id.fragmentContainer);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Asha", ((TextView) master(activity).getView().findViewById(R.id.textViewPatientName)).getText().toString());
    }

    @Test
    public void j43_recordFullPaymentForAService() throws Exception {
        ServiceCharge service = priceFirstService(300);
        Patient p = patient("Bina");
        Invoice saved = payServiceInFull(master(openPayment(p)), service);

        assertNotNull(saved);
        Invoice stored = RealmController.getInstance().getPatientById(p.getUpdatedAtValue()).getAppointmentList().first();
        assertEquals(300, stored.getPaidAmount(), 0.001);
        assertEquals(0, stored.getNewBalance(), 0.001);
        assertEquals(service.getServiceIdValue(), stored.getParticulars().first().getService().getServiceIdValue());
    }

    @Test
    public void j42_trialDoctorOverQuotaIsRefused() throws Exception {
        // a fresh install before the server sent a quota: the trial limit is 0 patients
        AppUtils.pendingCount = 0;
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("PatientId", patient("Chitra").getUpdatedAtValue());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.text_feature_not_available_in_your_plan),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j43_paymentWithoutChargesIsRefused() throws Exception {
        PaymentMasterFragment master = master(openPayment(patient("Deepa")));
        ((RadioButton) master.getView().findViewById(R.id.radioButtonFullPayment)).setChecked(true);
        master.getView().findViewById(R.id.btnMakePayment).performClick();
        idle();
        assertEquals(context.getString(R.string.label_payment_note), ShadowToast.getTextOfLatestToast());
        assertEquals(0, RealmController.getInstance().countBillRecords());
    }

    @Test
    public void j45_paymentLinkRefusedWithoutPlan() throws Exception {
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

        Intent intent = new Intent(context, PaymentLinkActivity.class)
                .putExtra("patientId", p.getUpdatedAtValue()).putExtra("patientPaymentId", saved.getLocalId());
        PaymentLinkActivity link = Robolectric.buildActivity(PaymentLinkActivity.class, intent).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(link.isFinishing());
    }

    @Test
    public void j45_paymentLinkCapsTheAmountAt1000() throws Exception {
        ServiceCharge service = priceFirstService(1500);
        Patient p = patient("Farah");
        PaymentMasterFragment master = master(openPayment(p));
        payServiceInFull(master, service);
        assertTrue(master.validatePayment(false));
        assertFalse(master.validatePayment(true));
        assertEquals(context.getString(R.string.label_payment_higher_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j46_bankDetailsOnlyInIndia() throws Exception {
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        doctor.setCountry("Nepal");
        realm.commitTransaction();
        DoctorBankDetailsActivity activity = Robolectric.buildActivity(DoctorBankDetailsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j47_paymentHistoryListsTheSavedPayment() throws Exception {
        ServiceCharge service = priceFirstService(250);
        PaymentActivity activity = openPayment(patient("Gita"));
        payServiceInFull(master(activity), service);
        ViewPager pager = activity.findViewById(R.id.fragmentContainer);
        pager.setCurrentItem(1);
        idle();
        PaymentHistoryFragment history = (PaymentHistoryFragment) ((PaymentActivity.PaymentPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals(1, history.adapter.getItemCount());
    }
}
