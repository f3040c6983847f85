package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
 * The certificate jobs (J54-J58), each screen started with the extras the visit screen passes, on
 * a doctor signed up through RealmController.createDoctor and a patient and visit saved through
 * the app's own RealmController writes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CertificateJobsTest {

    private Context context;
    private Patient patient;
    private Visit visit;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        RealmController.getInstance().createDoctor("Dr Rao", "rao@clinic.test", "9800000001", "x",
                AppUtils.sha256Hex("50"), null, 7L, null);
        Patient values = new Patient();
        values.setFirstNameValue("Hema");
        values.setGender("Female");
        values.setMobileNumber("9811111111");
        patient = RealmController.getInstance().savePatient(null, values, null);
        visit = RealmController.getInstance().saveVisitComplaints(null, Collections.emptyList());
        RealmController.getInstance().getRealm().executeTransaction(r -> visit.setVisitDate(AppUtils.dateToInt(new Date())));
    }

    @After
    public void tearDown() {
        RealmController.resetInstance(true);
    }

    private MedicalCertificateActivity openMedicalCertificate() {
        Intent intent = new Intent(context, MedicalCertificateActivity.class)
                .putExtra("extraPatientId", patient.getUpdatedAtValue()).putExtra("extraVisitId", visit.getId());
        MedicalCertificateActivity activity = Robolectric.buildActivity(MedicalCertificateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void j54_medicalCertificateIsSavedOnTheVisit() {
        MedicalCertificateActivity activity = openMedicalCertificate();
        ((EditText) activity.findViewById(R.id.editTextMedicalCertificateTreatment)).setText("Viral fever");
        activity.findViewById(R.id.buttonMedicalCertificateCreate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNotNull(RealmController.getInstance().getVitalById(visit.getId()).getReferral());
    }

    @Test
    public void j54_certificateNeedsTheTreatment() {
        MedicalCertificateActivity activity = openMedicalCertificate();
        EditText treatment = activity.findViewById(R.id.editTextMedicalCertificateTreatment);
        treatment.setText("");
        activity.findViewById(R.id.buttonMedicalCertificateCreate).performClick();

        assertEquals(context.getString(R.string.error_field_required), treatment.getError().toString());
        assertNull(RealmController.getInstance().getVitalById(visit.getId()).getReferral());
    }

    @Test
    public void j55_fitnessCertificateIsSavedOnTheVisit() {
        Intent intent = new Intent(context, FitnessCertificateActivity.class)
                .putExtra("extraPatientId", patient.getUpdatedAtValue()).putExtra("extraVisitId", visit.getId());
        FitnessCertificateActivity activity = Robolectric.buildActivity(FitnessCertificateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.buttonFitnessCertificateCreate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNotNull(RealmController.getInstance().getVitalById(visit.getId()).getPayment());
    }
}
