/*
 * Builds an old database by hand with a DynamicRealm, declaring only the classes and fields of the
 * older schema. It then restarts the application so that its default configuration opens that same
 * file and migrates it. startOnOlderFile owns the whole order: release the controller, delete the
 * current file, write the old rows in one transaction under the older version number, close, and
 * run onCreate again. Assertions then go through RealmController and the model classes, so each
 * one checks both a migration step and the model's reading of the migrated field.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

import app.clinic2.FileManager;
import app.clinic3.Clinic;
import app.clinic3.DaySchedule;
import app.clinic3.Document;
import app.clinic3.VisitRecord;
import in.lanbemex.android.LanbeMexApplication;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;

/**
 * A database an older app version left is migrated by the Application's own configuration
 * (schema 42, DatabaseMigration) at the next start, and its rows read back through the models.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseMigrationTest {

    /**
     * The running application is cast to its own class so that onCreate can be called again and
     * its initFailed flag read.
     */
    private final LanbeMexApplication app = (LanbeMexApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Resetting the controller releases the database it holds, so the next test can delete or
        // reopen the file.
        RealmController.resetInstance(true);
    }

    /** Puts in place of the app's database a file of an older schema version, then starts the app again. */
    private void startOnOlderFile(long version, Consumer<DynamicRealm> rows) {
        // This is read first so the older file can be written under the same file name the app
        // opens.
        RealmConfiguration current = Realm.getDefaultConfiguration();
        // The controller must let go of the database before deleteRealm, which refuses to delete a
        // file that still has open instances.
        RealmController.resetInstance(true);
        Realm.deleteRealm(current);
        // A dynamic Realm with only a name and a version opens an empty file with no classes, so
        // the lambda's schema calls alone decide what the older database holds.
        DynamicRealm old = DynamicRealm.getInstance(new RealmConfiguration.Builder()
                .name(current.getRealmFileName()).schemaVersion(version).build());
        old.beginTransaction();
        rows.accept(old);
        old.commitTransaction();
        old.close();
        // onCreate opens the file with the application's configuration, which finds the older
        // version and runs the migration. initFailed staying false shows that startup got through
        // it.
        app.onCreate();
        assertFalse(app.initFailed);
    }

    /**
     * Each patient gets two payments with keys id * 10 and id * 10 + 1 and times 1000 and 2000, so
     * the second one, holding latestBalance, is the latest. For example, patient 1 gets payments
     * 10 and 11.
     */
    private static void patient(DynamicRealm old, long id, String name, double earlierBalance, double latestBalance) {
        DynamicRealmObject patient = old.createObject("Patient", id);
        patient.setString("patientName", name);
        for (int i = 0; i < 2; i++) {
            DynamicRealmObject payment = old.createObject("PatientPayment", id * 10 + i);
            payment.setLong("dateTime", 1000 + i * 1000);
            payment.setDouble("newBalance", i == 0 ? earlierBalance : latestBalance);
            patient.getList("patientPayments").add(payment);
        }
    }

    @Test
    public void version10DatabaseMigratesToTheAppSchema() {
        startOnOlderFile(10, old -> {
            RealmSchema schema = old.getSchema();
            schema.create("ApplicationSetting").addField("prescriptionPrinterSettings", String.class);
            old.createObject("ApplicationSetting");
            schema.create("VitalParam").addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("paramName", String.class);
            // These are the first 38 rows of the seeder's vital list, with keys 1 to 38, as the
            // older version held them.
            for (int i = 0; i < 38; i++) {
                old.createObject("VitalParam", i + 1).setString("paramName", InitialDataSeeder.vitalSigns[i][0]);
            }
            // ClinicTime has no primary key, so its rows are created without one and reached only
            // through Clinic's list.
            schema.create("ClinicTime").addField("dayIndex", int.class).addField("day", String.class)
                    .addField("isSelected", boolean.class).addField("morningTimeFrom", int.class)
                    .addField("morningTimeTo", int.class).addField("eveningTimeFrom", int.class)
                    .addField("eveningTimeTo", int.class);
            schema.create("Clinic").addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmListField("clinicTimes", schema.get("ClinicTime"));
            // Only the morning is set: 540 and 780 minutes are 09:00 and 13:00. The evening fields
            // keep the int default 0, which the migration is expected to turn into -1.
            DynamicRealmObject monday = old.createObject("ClinicTime");
            monday.setString("day", "Monday");
            monday.setBoolean("isSelected", true);
            monday.setInt("morningTimeFrom", 540);
            monday.setInt("morningTimeTo", 780);
            old.createObject("Clinic", 1L).getList("clinicTimes").add(monday);
            schema.create("PatientPayment").addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("dateTime", long.class).addField("newBalance", double.class);
            schema.create("Patient").addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("patientName", String.class)
                    .addRealmListField("patientPayments", schema.get("PatientPayment"));
            // The first patient's latest payment leaves 150, so it should get a balance row. The
            // second patient's earlier 300 is followed by a latest balance of 0, so it should not.
            patient(old, 1, "Asha", 0, 150);
            patient(old, 2, "Ravi", 300, 0);
            // The document has only a required file name and no type field, which the migration is
            // expected to fill in.
            schema.create("PatientDocument").addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("fileName", String.class, FieldAttribute.REQUIRED);
            old.createObject("PatientDocument", 1L).setString("fileName", "xray.jpg");
        });

        RealmController controller = RealmController.getInstance();
        assertEquals(42, controller.getRealm().getVersion());
        // version 12: a balance row for each patient whose latest payment left a balance
        List<VisitRecord> balances = controller.getPatientBalances(null, null);
        // Of the two patients, only one has a latest payment with a non-zero balance, so exactly
        // one row comes back.
        assertEquals(1, balances.size());
        assertEquals("Asha", balances.get(0).getPatient().getPatientName());
        // the payment it links under the old field name "patientPayment" reads through the model
        assertEquals(150, balances.get(0).getClinic().getNewBalance(), 0);
        // version 10: unset clinic times become -1 and the printable timings are built from them
        Clinic clinic = controller.getAllClinics().first();
        // Monday is the only ClinicTime written, so it is the first entry of the migrated list.
        DaySchedule monday = clinic.getClinicTimes().get(0);
        assertEquals(540, monday.getMorningTimeFrom());
        assertEquals(-1, monday.getEveningTimeFrom());
        // Only the morning range appears, because the evening times read as -1 after migration.
        assertEquals("Mon: 09:00 AM - 01:00 PM", clinic.getPrintableClinicTimings());
        // version 32: clinics that existed are in-person ones
        assertEquals("IN_PERSON", clinic.clinicType);
        // version 13: stored documents are images
        assertEquals(FileManager.DocumentType.IMAGE, controller.getRealm().where(Document.class).findFirst().getFileTypeEnum());
        // versions 15 and 17 add the vital parameters 39 to 41 of the seeder's list
        assertEquals(41, controller.getVitalThresholds(null).size());
    }
}
