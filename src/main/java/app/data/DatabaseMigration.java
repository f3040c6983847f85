/*
 * Upgrades the app's Realm database from whatever schema version is stored on the device to the
 * newest layout, one version step at a time. Realm calls migrate with a DynamicRealm, the stored
 * version and the target version. The method then runs a chain of if blocks keyed on oldVersion;
 * each block edits classes through one shared RealmSchema and increments oldVersion so the next
 * block also runs. Lookup tables are seeded from InitialDataSeeder arrays and Android string-array
 * resources, and existing rows are rewritten through RealmObjectSchema.transform callbacks. equals
 * and hashCode make every RealmMigration instance compare equal.
 */
package app.data;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.DaySchedule;

import in.lanbemex.android.ClinicDetailsActivity;
import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.R;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state between calls apart from a constant string. Every call to migrate works only on
 * the DynamicRealm it is given.
 */
public class DatabaseMigration implements RealmMigration {

    public final String migrationName = "RealmDBMigration";

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Fetched once and shared by every block. schema.get returns an existing class so fields
        // can be added to it, while schema.create adds a new class.
        RealmSchema schema = realm.getSchema();

        new StringBuilder().append("Do Migration => oldVersion: " + oldVersion + " | newVersion: " + newVersion);

        // Creates the document, family, vitals, clinical and prescription classes, then fills
        // their lookup tables. The order matters because a class must exist before another class
        // adds a link or list that points to it. For example, PatientDocumentTag comes before
        // PatientDocument.tags, and PatientDocument comes before PatientDocumentsGroup.documents.
        // Patient and Doctor are fetched with schema.get, so they must already exist in a version
        // 0 file.
        if (oldVersion == 0) {
            // Create Family table
            schema.create("Family")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmListField("familyMembers", schema.get("Patient"));

            //create patient document tags table
            schema.create("PatientDocumentTag")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("title", String.class, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    .addField("frequency", int.class);

            // Seeds one PatientDocumentTag for each entry of InitialDataSeeder.documentTypes. The
            // primary key is the array index plus one, so three entries get ids 1, 2 and 3.
            // frequency is never set here and keeps its default.
            for (int documentTagArray=0; documentTagArray < InitialDataSeeder.documentTypes.length; documentTagArray++) {
                new StringBuilder().append("documentTagArray: " + documentTagArray + " > " + InitialDataSeeder.documentTypes[documentTagArray]);

                // createObject with a key value works only because the class was just given a
                // realmObjectId primary key. Reusing a key value that is already present would
                // fail and end the migration.
                DynamicRealmObject realmObject = realm.createObject("PatientDocumentTag", documentTagArray + 1);
                realmObject.setString("title", InitialDataSeeder.documentTypes[documentTagArray]);
            }

            //create patient documents table
            schema.create("PatientDocument")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("patient", schema.get("Patient"))
                    .addField("title", String.class, FieldAttribute.INDEXED)
                    .addField("googleDriveId", String.class, FieldAttribute.INDEXED)
                    .addField("thumbGoogleDriveId", String.class, FieldAttribute.INDEXED)
                    .addField("googleResourceId", String.class, FieldAttribute.INDEXED)
                    .addField("thumbGoogleResourceId", String.class, FieldAttribute.INDEXED)
                    .addField("fileName", String.class, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    .addField("createdOn", long.class)
                    .addField("isDeleted", boolean.class, FieldAttribute.REQUIRED)
                    .addField("fileSize", long.class)
                    .addField("createdDate", int.class)
                    .addRealmListField("tags", schema.get("PatientDocumentTag"));

            // Created after PatientDocument because its documents list needs that class schema to
            // exist. Each group holds one patient link and an ordered list of documents.
            schema.create("PatientDocumentsGroup")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("patient", schema.get("Patient"))
                    .addField("createdOn", long.class)
                    .addRealmListField("documents", schema.get("PatientDocument"));

            // Each job row points at one PatientDocument and tracks two separate completion flags,
            // one for the file and one for the thumbnail. A priority field is added to this class
            // at version 27.
            schema.create("RestorePatientDocumentJobQueue")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("isCompleted", boolean.class)
                    .addField("isThumbCompleted", boolean.class)
                    .addRealmObjectField("patientDocument", schema.get("PatientDocument"));

            // Update Doctor table
            schema.get("Doctor")
                    .addField("serverId", String.class)
                    .addField("googleAccount", String.class);

            // Create VitalParam Table
            RealmObjectSchema vitalParamSchema =
                    schema.create("VitalParam");
            // Thresholds are stored as doubles. The seeding loop further down parses them from
            // strings.
            vitalParamSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            vitalParamSchema.addField("paramName", String.class);
            vitalParamSchema.addField("paramUnit", String.class);
            vitalParamSchema.addField("minThreshold", double.class);
            vitalParamSchema.addField("maxThreshold", double.class);
            vitalParamSchema.addField("usageFrequency", int.class);

            //Create patientVital table
            RealmObjectSchema patientVitalSchema = schema.create("PatientVitals");
            // PatientVitals gets no primary key, so rows are tied to a patient only through this
            // indexed patientObjectId value. From version 1 they are also tied to a visit through
            // the visit link.
            patientVitalSchema.addField("patientObjectId", long.class, FieldAttribute.INDEXED);
            patientVitalSchema.addRealmObjectField("vitalInfo",schema.get("VitalParam"));
            patientVitalSchema.addField("value",double.class);

            // Create Investigation Table
            RealmObjectSchema investigationSchema = schema.create("Investigation");
            investigationSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            investigationSchema.addField("investigationName", String.class, FieldAttribute.INDEXED);
            investigationSchema.addField("usageFrequency", int.class);

            // Create Diagnosis Table
            RealmObjectSchema diagnosisSchema = schema.create("Diagnosis");
            diagnosisSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            diagnosisSchema.addField("diagnosisName", String.class, FieldAttribute.INDEXED);
            diagnosisSchema.addField("ICD10Code", String.class);
            diagnosisSchema.addField("usageFrequency", int.class);

            // Create MedicineComposition Table
            RealmObjectSchema medicineCompostitionSchema = schema.create("MedicineComposition");
            medicineCompostitionSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            medicineCompostitionSchema.addField("moleculeName", String.class, FieldAttribute.INDEXED);

            // Create MedicineForm Table
            RealmObjectSchema medicineFormSchema = schema.create("MedicineForm");
            medicineFormSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            medicineFormSchema.addField("medicineForm", String.class, FieldAttribute.INDEXED);

            // Create TherapyArea Table
            RealmObjectSchema therapyAreaSchema = schema.create("TherapyArea");
            therapyAreaSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            therapyAreaSchema.addField("areaName", String.class, FieldAttribute.INDEXED);

            // Create PharmaCompany Table
            RealmObjectSchema pharmaCompanySchema = schema.create("PharmaCompany");
            pharmaCompanySchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            pharmaCompanySchema.addField("companyName", String.class, FieldAttribute.INDEXED);

            // Create DoseSpecialCondition Table
            RealmObjectSchema doseSpecialConditionSchema = schema.create("DoseSpecialCondition");
            doseSpecialConditionSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            doseSpecialConditionSchema.addField("specialCondition", String.class, FieldAttribute.INDEXED);

            // Create Medicine Table
            RealmObjectSchema medicineSchema = schema.create("Medicine");
            // Medicine links to the four lookup classes created just above, which is why those
            // must be created first.
            medicineSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            medicineSchema.addField("medicineName", String.class, FieldAttribute.INDEXED);
            medicineSchema.addRealmObjectField("form", schema.get("MedicineForm"));
            medicineSchema.addRealmObjectField("composition", schema.get("MedicineComposition"));
            medicineSchema.addRealmObjectField("therapyArea", schema.get("TherapyArea"));
            medicineSchema.addRealmObjectField("pharmaCompany", schema.get("PharmaCompany"));
            medicineSchema.addField("note", String.class);
            medicineSchema.addField("readOnly", boolean.class);

            // Create Prescription Table
            RealmObjectSchema prescriptionSchema = schema.create("Prescription");
            // The dose, unit and duration values are all stored as Strings rather than numbers, so
            // they keep whatever text was entered. Special conditions are a list of
            // DoseSpecialCondition rows.
            prescriptionSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            prescriptionSchema.addRealmObjectField("medicine", schema.get("Medicine"));
            prescriptionSchema.addField("morning", String.class);
            prescriptionSchema.addField("afternoon", String.class);
            prescriptionSchema.addField("evening", String.class);
            prescriptionSchema.addField("night", String.class);
            prescriptionSchema.addField("unit", String.class);
            prescriptionSchema.addField("duration", String.class);
            prescriptionSchema.addField("durationUnit", String.class);
            prescriptionSchema.addRealmListField("specialConditionRealmList", schema.get("DoseSpecialCondition"));

            // Create MedicineUsageReport Table
            RealmObjectSchema medicineUsageReportSchema = schema.create("MedicineUsageReport");
            // MedicineUsageReport has no primary key field. Each row pairs a month number with a
            // Medicine link and counters.
            medicineUsageReportSchema.addField("month", int.class);
            medicineUsageReportSchema.addRealmObjectField("medicine", schema.get("Medicine"));
            medicineUsageReportSchema.addField("frequency", int.class);
            medicineUsageReportSchema.addField("units", double.class);

            // Create VisitAdvice Table
            RealmObjectSchema visitAdviceSchema = schema.create("VisitAdvice");
            visitAdviceSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            visitAdviceSchema.addField("adviceString", String.class, FieldAttribute.INDEXED);
            visitAdviceSchema.addField("usageFrequency", int.class);

            // Create PatientVisit Table
            RealmObjectSchema patientVisitSchema = schema.create("PatientVisit");
            // PatientVisit is created last among the new classes because its lists point to
            // PatientVitals, Investigation, Diagnosis, Prescription and VisitAdvice. All of those
            // must already be in the schema.
            patientVisitSchema.addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY);
            patientVisitSchema.addField("clinicId", long.class, FieldAttribute.INDEXED);
            patientVisitSchema.addField("visitDate",int.class);
            patientVisitSchema.addField("visitTime",int.class);
            patientVisitSchema.addRealmListField("vitalsRealmList", schema.get("PatientVitals"));
            patientVisitSchema.addRealmListField("investigationRealmList", schema.get("Investigation"));
            patientVisitSchema.addField("investigationNote", String.class);
            patientVisitSchema.addRealmListField("diagnosisRealmList", schema.get("Diagnosis"));
            patientVisitSchema.addRealmListField("prescriptionRealmList", schema.get("Prescription"));
            patientVisitSchema.addField("followUpDate", int.class);
            patientVisitSchema.addField("followUpNote", String.class);
            patientVisitSchema.addRealmListField("visitAdviceRealmList", schema.get("VisitAdvice"));
            patientVisitSchema.addField("createdOn", long.class);
            patientVisitSchema.addField("updatedOn", long.class);

            // Update Field for Patient Schema
            RealmObjectSchema patientSchema = schema.get("Patient");
            // Patient gains its list of visits. It also gains FamilyRealmObjectId, which is a
            // plain indexed long rather than a link, so a family is matched by id value instead of
            // by object reference.
            patientSchema.addRealmListField("patientVisits", schema.get("PatientVisit"));
            patientSchema.addField("FamilyRealmObjectId", long.class, FieldAttribute.INDEXED);

            // Each vitalSigns row is read as name, unit, minimum and maximum, and the last two are
            // parsed with Double.parseDouble. For example, a row of name, unit, "1.5" and "9"
            // stores min 1.5 and max 9.0. A non-numeric threshold throws NumberFormatException out
            // of migrate. The ids are the index plus one, the same scheme that later blocks rely
            // on when adding single rows.
            for (int vitalParameterArray=0; vitalParameterArray < InitialDataSeeder.vitalSigns.length; vitalParameterArray++) {
                new StringBuilder().append("vitalParameterArray: " + vitalParameterArray + " > " + InitialDataSeeder.vitalSigns[vitalParameterArray][0]);

                DynamicRealmObject realmObject = realm.createObject("VitalParam", vitalParameterArray + 1);
                realmObject.setString("paramName", InitialDataSeeder.vitalSigns[vitalParameterArray][0]);
                realmObject.setString("paramUnit", InitialDataSeeder.vitalSigns[vitalParameterArray][1]);
                realmObject.setDouble("minThreshold", Double.parseDouble(InitialDataSeeder.vitalSigns[vitalParameterArray][2]));
                realmObject.setDouble("maxThreshold", Double.parseDouble(InitialDataSeeder.vitalSigns[vitalParameterArray][3]));
                realmObject.setInt("usageFrequency", 0);
            }

            // Every resource-backed seed list in this file uses the same counter pattern. The
            // counter is incremented before createObject, so the first item gets id 1 and an array
            // of 20 items gets ids 1 to 20.
            int investigationCount = 0;
            // The strings come from an Android string-array resource read through the application
            // context. Seeding therefore needs that context to be available while Realm runs the
            // migration.
            List<String> investigationList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.investigations));
            Iterator itr = investigationList.iterator();
            while (itr.hasNext()) {
                investigationCount++;
                String item = (String) itr.next();
                DynamicRealmObject realmObject = realm.createObject("Investigation", investigationCount);
                // Investigation names are trimmed, and usageFrequency is set to 0 explicitly.
                realmObject.setString("investigationName", item.trim());
                realmObject.setInt("usageFrequency", 0);
            }

            int diagnosisCount = 0;
            List<String> diagnosisList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.diagnosis));
            Iterator itr2 = diagnosisList.iterator();
            while (itr2.hasNext()) {
                diagnosisCount++;
                String item2 = (String) itr2.next();
                DynamicRealmObject realmObject = realm.createObject("Diagnosis", diagnosisCount);
                // Diagnosis names are trimmed and then upper-cased with the default locale, so "
                // fever " is stored as "FEVER".
                realmObject.setString("diagnosisName", item2.trim().toUpperCase());
                realmObject.setInt("usageFrequency", 0);
            }

            int medicineFormCount = 0;
            List<String> medicineFormList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.medicine_forms));
            Iterator itr4 = medicineFormList.iterator();
            while (itr4.hasNext()) {
                medicineFormCount++;
                String item4 = (String) itr4.next();
                DynamicRealmObject realmObject = realm.createObject("MedicineForm", medicineFormCount);
                // Medicine forms are upper-cased but not trimmed. The therapy areas and special
                // conditions below are stored exactly as they appear in the resource.
                realmObject.setString("medicineForm", item4.toUpperCase());
            }

            int therapyAreaCount = 0;
            List<String> therapyAreaList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.therapy_areas));
            Iterator itr5 = therapyAreaList.iterator();
            while (itr5.hasNext()) {
                therapyAreaCount++;
                String item5 = (String) itr5.next();
                DynamicRealmObject realmObject = realm.createObject("TherapyArea", therapyAreaCount);
                realmObject.setString("areaName", item5);
            }

            int doseSpecialConditionCount = 0;
            List<String> doseSpecialConditionList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.rx_special_conditions));
            Iterator itr6 = doseSpecialConditionList.iterator();
            while (itr6.hasNext()) {
                doseSpecialConditionCount++;
                String item6 = (String) itr6.next();
                DynamicRealmObject realmObject = realm.createObject("DoseSpecialCondition", doseSpecialConditionCount);
                realmObject.setString("specialCondition", item6);
            }

            int visitAdviceCount = 0;
            List<String> visitAdviceList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.common_advice_list));
            Iterator itr7 = visitAdviceList.iterator();
            while (itr7.hasNext()) {
                visitAdviceCount++;
                String item7 = (String) itr7.next();
                DynamicRealmObject realmObject = realm.createObject("VisitAdvice", visitAdviceCount);
                realmObject.setString("adviceString", item7);
                realmObject.setInt("usageFrequency", 0);
            }

            new StringBuilder().append("Migrate from version " + oldVersion + " | newVersion: " + newVersion + " *** SUCCESS ***");

            // Advancing the version lets the version 1 block run in this same call. Without it, an
            // upgrade that starts at 0 would stop after this block.
            oldVersion++;
        }

        // Adds a back link from each PatientVitals row to its PatientVisit; rows that already
        // exist keep a null link. Printer settings are kept as plain strings on
        // ApplicationSetting.
        if (oldVersion == 1) {
            // Add visit field for PatientVitals
            RealmObjectSchema patientVitalSchema = schema.get("PatientVitals");
            patientVitalSchema.addRealmObjectField("visit", schema.get("PatientVisit"));

            // Update Field for ApplicationSetting Schema
            schema.get("ApplicationSetting")
                    .addField("prescriptionPrinterSettings", String.class)
                    .addField("receiptPrinterSettings", String.class);

            oldVersion++;
        }

        // Complaints are split into a master list of texts and a per-visit VisitComplaint that
        // adds a duration and unit to one master entry.
        if (oldVersion == 2){
            // Create ComplaintMaster Table
            RealmObjectSchema complaintMasterSchema = schema.create("ComplaintMaster");
            complaintMasterSchema
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("complaintText", String.class, FieldAttribute.INDEXED);
            // Create VisitComplaint Table
            RealmObjectSchema visitComplaintMasterSchema = schema.create("VisitComplaint");
            visitComplaintMasterSchema
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("complaint", schema.get("ComplaintMaster"))
                    .addField("duration",double.class)
                    .addField("durationUnit",String.class);
            // populate default complaint list
            int complaintListCount = 0;
            // Complaint texts are trimmed and receive ids starting at 1.
            List<String> complainListItems = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.complaints));
            Iterator complaintListIt = complainListItems.iterator();
            while (complaintListIt.hasNext()) {
                complaintListCount++;
                String item = (String) complaintListIt.next();
                DynamicRealmObject realmObject = realm.createObject("ComplaintMaster", complaintListCount);
                realmObject.setString("complaintText", item.trim());
            }
            // CreateClinicalFinding Table
            RealmObjectSchema clinicalFindingMasterSchema = schema.create("ClinicalFindingMaster");
            clinicalFindingMasterSchema
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("usageFrequency", int.class)
                    .addField("clinicalFindingText", String.class, FieldAttribute.INDEXED);
            //create sample Clinical finding
            DynamicRealmObject objMaster = realm.createObject("ClinicalFindingMaster", 1);
            // A single sample ClinicalFindingMaster row is created with the fixed id 1 and
            // usageFrequency 0, using text from a string resource.
            objMaster.setString("clinicalFindingText", LanbeMexApplication.getAppContext().getResources().getString(R.string.text_sample_clinical_finding));
            objMaster.setInt("usageFrequency", 0);
            //Update patient visit
            RealmObjectSchema patientVisitSchema = schema.get("PatientVisit");
            // Complaints attach to a visit through VisitComplaint wrappers, while clinical
            // findings attach as master rows directly, so a finding carries no per-visit data.
            patientVisitSchema.addRealmListField("complaintRealmList", schema.get("VisitComplaint"));
            patientVisitSchema.addRealmListField("clinicalFindingRealmList", schema.get("ClinicalFindingMaster"));

            oldVersion++;
        }

        // Clinic and ReferenceConsultant are fetched with schema.get rather than created, so they
        // must already exist at this version. ReferralLetter is created before PatientVisit gets
        // its referralLetter link.
        if (oldVersion == 3){
            // Update Patient
            RealmObjectSchema patientSchema = schema.get("Patient");
            patientSchema.addRealmObjectField("defaultClinic", schema.get("Clinic"));

            // Create ReferralLetter table
            RealmObjectSchema referralLetterSchema = schema.create("ReferralLetter");
            referralLetterSchema
                    .addField("realmObjectId",long.class,FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("patient",schema.get("Patient"))
                    .addRealmObjectField("patientVisit",schema.get("PatientVisit"))
                    .addRealmObjectField("referenceConsultant", schema.get("ReferenceConsultant"))
                    .addField("referralNote", String.class)
                    .addField("includeDiagnosis", boolean.class);

            // Update Patient visit
            RealmObjectSchema patientVisitSchema = schema.get("PatientVisit");
            patientVisitSchema
                    .addRealmObjectField("referralLetter",schema.get("ReferralLetter"));

            oldVersion++;
        }

        if (oldVersion == 4){

            // Create AllergyMaster table
            RealmObjectSchema allergyMasterSchema = schema.create("AllergyMaster")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("allergyText",String.class, FieldAttribute.INDEXED);

            // Update Patient table
            RealmObjectSchema patientSchema = schema.get("Patient");
            // Patient allergies are a list of shared AllergyMaster rows, so one allergy text can
            // appear in the lists of many patients.
            patientSchema.addRealmListField("patientAllergies",schema.get("AllergyMaster"));

            // Update ReferralLetter Table
            RealmObjectSchema refferalLetterSchema = schema.get("ReferralLetter");
            // New flag that controls whether the referral letter carries allergies, alongside
            // includeDiagnosis.
            refferalLetterSchema.addField("includeAllergies", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 5) {
            RealmObjectSchema referenceConsultantSchema = schema.get("ReferenceConsultant");
            // Adds an email field to each reference consultant; existing rows start without a
            // value.
            referenceConsultantSchema.addField("consultantEmail", String.class);

            oldVersion++;
        }

        if (oldVersion == 6) {
            // Create SMSTemplateMaster table
            RealmObjectSchema smsTemplateMasterSchema = schema.create("SMSTemplateMaster");
            // SMSTemplateMaster is created before SMSReminder because each reminder links to one
            // template.
            smsTemplateMasterSchema
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("templateText", String.class, FieldAttribute.INDEXED)
                    .addField("category", String.class);

            // Create SMSReminder table
            RealmObjectSchema smsReminderMasterSchema = schema.create("SMSReminder");
            smsReminderMasterSchema
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("smsTemplate", schema.get("SMSTemplateMaster"))
                    .addRealmObjectField("patient", schema.get("Patient"))
                    .addRealmObjectField("patientVisit", schema.get("PatientVisit"))
                    .addField("customDate", int.class)
                    .addField("SMSSent", boolean.class)
                    .addField("SMSSentTimestamp", long.class);


            // Add default templates list
            int smsTemplateCount = 0;
            // Every seeded template gets the enum constant's name as its category, so the stored
            // text is "categoryVisitReminder". All rows created here are deleted again at version
            // 21.
            List<String> templateItems = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.sms_templates));
            Iterator smsListIt = templateItems.iterator();
            while (smsListIt.hasNext()) {
                smsTemplateCount++;
                String item = (String) smsListIt.next();
                DynamicRealmObject realmObject = realm.createObject("SMSTemplateMaster", smsTemplateCount);
                realmObject.setString("templateText", item.trim());
                realmObject.setString("category", ReminderTemplates.NotificationCategory.categoryVisitReminder.name() );
            }

            //Update patient visit
            RealmObjectSchema patientVisitSchema = schema.get("PatientVisit");
            patientVisitSchema.addRealmObjectField("smsReminder", schema.get("SMSReminder"));

            RealmObjectSchema appSettingSchema = schema.get("ApplicationSetting");
            // Adds the reminder switch and a string field for the chosen SIM to the settings row.
            appSettingSchema.addField("isSMSReminderEnabled",boolean.class)
                            .addField("selectedSIMICCID", String.class);
            oldVersion++;
        }

        if (oldVersion == 7) {
            RealmObjectSchema patientSchema = schema.get("Patient");
            // Existing patients are not archived, because the new boolean field starts as false.
            patientSchema.addField("isArchived", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 8) {
            RealmObjectSchema patientSchema = schema.get("Patient");
            //patient avatar document
            patientSchema.addRealmObjectField("avatarDocument", schema.get("PatientDocument"));

            RealmObjectSchema patientDocumentSchema = schema.get("PatientDocument");
            //documentType
            patientDocumentSchema.addField("documentType", String.class);

            oldVersion++;
        }

        if (oldVersion == 9) {
            // Create MedicalCertificate table
            schema.create("MedicalCertificate")
                  .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                  .addRealmObjectField("patient", schema.get("Patient"))
                  .addRealmObjectField("patientVisit", schema.get("PatientVisit"))
                  .addField("createdOn", long.class)
                  .addField("medicalCertificateJSON", String.class);

            //Update patient visit
            RealmObjectSchema patientVisitSchema = schema.get("PatientVisit");
            // The certificate content itself lives in medicalCertificateJSON as one string. The
            // visit holds a link to its certificate, and the certificate links back to both the
            // visit and the patient.
            patientVisitSchema.addRealmObjectField("medicalCertificate", schema.get("MedicalCertificate"));

            oldVersion++;
        }

        if (oldVersion == 10) {
            RealmObjectSchema clinicSchema = schema.get("Clinic");
            // Added before the transform below because the callback writes into this new field.
            clinicSchema.addField("printableClinicTimings", String.class);


            // Unset (0) clinic times become -1, then the printable timings are built from them
            clinicSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void  apply(DynamicRealmObject clinicObject) {
                    List<DaySchedule> daySchedules = new ArrayList<>();
                    for (DynamicRealmObject clinicTimeObject : clinicObject.getList("clinicTimes")) {
                        DaySchedule daySchedule = new DaySchedule();
                        daySchedule.setDayIndex(clinicTimeObject.getInt("dayIndex"));
                        daySchedule.setDay(clinicTimeObject.getString("day"));
                        daySchedule.setSelected(clinicTimeObject.getBoolean("isSelected"));
                        // temp is reassigned before each check, so one field's value never carries
                        // over into the next field's test.
                        int temp = 0;
                        temp = clinicTimeObject.getInt("morningTimeFrom");
                        if (temp == 0) {
                            clinicTimeObject.setInt("morningTimeFrom", -1);
                        }
                        daySchedule.setMorningTimeFrom(temp == 0 ? -1 : temp);
                        temp = clinicTimeObject.getInt("morningTimeTo");
                        if (temp == 0) {
                            clinicTimeObject.setInt("morningTimeTo", -1);
                        }
                        daySchedule.setMorningTimeTo(temp == 0 ? -1: temp);
                        temp = clinicTimeObject.getInt("eveningTimeFrom");
                        if (temp == 0) {
                            clinicTimeObject.setInt("eveningTimeFrom", -1);
                        }
                        daySchedule.setEveningTimeFrom(temp == 0 ? -1: temp);
                        temp = clinicTimeObject.getInt("eveningTimeTo");
                        if (temp == 0) {
                            clinicTimeObject.setInt("eveningTimeTo", -1);
                        }
                        daySchedule.setEveningTimeTo(temp == 0 ? -1: temp);
                        daySchedules.add(daySchedule);
                    }
                    // The schedules are passed in the same order as clinicTimes, and the resulting
                    // text is stored on the clinic. This is why the field had to be added before
                    // transform ran.
                    clinicObject.set("printableClinicTimings", ClinicDetailsActivity.getPrintableTimings(daySchedules));
                }
            });
            oldVersion++;
        }

        if (oldVersion == 11) {

            // Templates reuse the existing Diagnosis and Prescription classes for their lists, so
            // a template points to the same kinds of rows a visit does.
            schema.create("PrescriptionTemplate")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("templateName", String.class, FieldAttribute.INDEXED)
                    .addRealmListField("diagnosisRealmList", schema.get("Diagnosis"))
                    .addRealmListField("prescriptionRealmList", schema.get("Prescription"))
                    .addField("isArchived", boolean.class)
                    .addField("createdOn", long.class)
                    .addField("updatedOn", long.class);

            oldVersion++;
        }

        if (oldVersion == 12) {
            // Depends on PatientPayment already existing in the schema, and the transform below
            // fills the new class.
            schema.create("OutstandingPayment")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("patient", schema.get("Patient"))
                    .addRealmObjectField("patientPayment", schema.get("PatientPayment"))
                    .addField("paymentDateTime", long.class);

            RealmObjectSchema patientSchema = schema.get("Patient");
            // Patients whose latest payment leaves a balance get an OutstandingPayment record
            patientSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(final DynamicRealmObject patientRealmObject) {
                    if (patientRealmObject.getList("patientPayments").size() == 0) {
                        new StringBuilder().append("apply: No migration for patient " + patientRealmObject.getString("patientName") + " 0 Payments record");
                    } else {
                        DynamicRealmObject paymentToMigrate = patientRealmObject.getList("patientPayments").sort("dateTime", Sort.DESCENDING).first();
                        if (paymentToMigrate.getDouble("newBalance") == 0) {
                            new StringBuilder().append("apply: No migration for patient " + patientRealmObject.getString("patientName") + " balance 0");
                        } else {
                            // The key is the patient's own realmObjectId, so this step gives each
                            // patient at most one OutstandingPayment. The realm used here is the
                            // migrate parameter captured by the callback.
                            DynamicRealmObject obj = realm.createObject("OutstandingPayment", patientRealmObject.getLong("realmObjectId"));
                            obj.setObject("patient", patientRealmObject);
                            obj.setObject("patientPayment", paymentToMigrate);
                            obj.setLong("paymentDateTime", paymentToMigrate.getLong("dateTime"));
                            new StringBuilder().append("apply: Migration done for patient " + patientRealmObject.getString("patientName") + " balance " + paymentToMigrate.getDouble("newBalance"));
                        }
                    }
                }
            });
            RealmObjectSchema patientVisitSchema = schema.get("PatientVisit");
            // Added to PatientVisit in the same step; existing visits start without internal
            // notes.
            patientVisitSchema.addField("internalNotes", String.class);
            oldVersion++;
        }

        if (oldVersion == 13) {
            RealmObjectSchema patientDocSchema = schema.get("PatientDocument");
            patientDocSchema.addField("fileType", String.class);
            // Every document that already exists is marked with the IMAGE constant's name,
            // whatever its file actually contains. Rows created later get their type elsewhere.
            patientDocSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(final DynamicRealmObject docodResult) {
                    docodResult.setString("fileType", FileManager.DocumentType.IMAGE.name());
                }
            });
            oldVersion++;
        }

        if (oldVersion == 14){
            // create immunization master table
            RealmObjectSchema immunizationMasterSchema = schema.create("ImmunizationMaster")
                                                  .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                                                  .addField("immunizationText", String.class);

            // create ImmunizationAge table
            RealmObjectSchema immunizationAgeSchema = schema.create("ImmunizationAge")
                                               .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                                               .addField("recommendedAgeInString", String.class)
                                               .addField("recommendedDaysMin",int.class)
                                               .addField("recommendedDaysMax",int.class);

            // Declared once and overwritten for each item, so after the loop they hold only the
            // last item's values.
            int recommendedDaysMin = 0;
            int recommendedDaysMax = 0;

            // add default items to immunization list; each item is "age###minDays::maxDays"
            int immunizationAgeCount = 0;
            List<String> immunizationAgeItems = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.immunization_age_list));
            Iterator ageListIt = immunizationAgeItems.iterator();
            while (ageListIt.hasNext()) {
                String item = (String) ageListIt.next();
                int cnt = 0;
                // split runs separately for the age and the day range; cnt takes the indexes 0 and
                // then 1. For example, "6 weeks###42::56" stores "6 weeks", min 42 and max 56. An
                // item without "###" or "::" throws ArrayIndexOutOfBoundsException, and
                // non-numeric days throw NumberFormatException, either of which ends migrate with
                // an exception.
                String recommendedAge = item.split("###")[cnt];
                String recommendedDate = item.split("###")[++cnt];
                recommendedDaysMin = Integer.parseInt(recommendedDate.split("::")[0]);
                recommendedDaysMax = Integer.parseInt(recommendedDate.split("::")[1]);
                immunizationAgeCount++;
                DynamicRealmObject realmObject = realm.createObject("ImmunizationAge", immunizationAgeCount);
                realmObject.setString("recommendedAgeInString", recommendedAge.trim());
                realmObject.setInt("recommendedDaysMin",recommendedDaysMin);
                realmObject.setInt("recommendedDaysMax",recommendedDaysMax);
            }

            // create immunization history table
            RealmObjectSchema immunizationHistorySchema = schema.create("ImmunizationHistory")
                                                   .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                                                   .addRealmObjectField("patient", schema.get("Patient"))
                                                   .addRealmObjectField("immunization",schema.get("ImmunizationMaster"))
                                                   .addRealmObjectField("immunizationAge",schema.get("ImmunizationAge"))
                                                   .addField("dateGiven",int.class)
                                                   .addField("extraNote",String.class);

            RealmObjectSchema patientSchema = schema.get("Patient");
            // Each patient's immunization history becomes a list of ImmunizationHistory rows.
            // Every row links the vaccine, the age slot, the date given and a note.
            patientSchema.addRealmListField("immunizationHistory",schema.get("ImmunizationHistory"));
            oldVersion++;
        }

        if (oldVersion == 15){
            RealmObjectSchema immunizationSchema = schema.get("ImmunizationMaster");
            // Moves the age slot onto the master row itself, and the transform below fills it from
            // existing history.
            immunizationSchema.addRealmObjectField("immunizationAge",schema.get("ImmunizationAge"));

            RealmObjectSchema immunizationHistorySchema = schema.get("ImmunizationHistory");
            immunizationHistorySchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(final DynamicRealmObject immunizationHistoryObject) {
                    DynamicRealmObject immunizationObject = immunizationHistoryObject.getObject("immunization");
                    immunizationObject.setObject("immunizationAge", immunizationHistoryObject.getObject("immunizationAge"));
                }
            });

            RealmObjectSchema smsTemplateSchema = schema.get("SMSTemplateMaster");
            smsTemplateSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(final DynamicRealmObject smsTemplateObject) {
                    String msg = smsTemplateObject.getString("templateText");
                    // The comparison ignores case, and only a template whose whole text matches is
                    // rewritten. Every other template keeps its text.
                    if (msg.equalsIgnoreCase("Hello, Vaccination for +PATIENT_NAME is due one +FOLLOW_UP_DATE. Please get in touch with us. -+MY_NAME")) {
                        smsTemplateObject.setString("templateText", "\"Hello, Vaccination for +PATIENT_NAME is due on +FOLLOW_UP_DATE. Please get in touch with us. -+MY_NAME\"");
                    }
                }
            });

            // update application setting
            RealmObjectSchema settingSchema = schema.get("ApplicationSetting")
                    .addField("onlySearchInMyMedicines",boolean.class);

            //update medicine
            RealmObjectSchema medicineSchema = schema.get("Medicine")
                    .addField("isHiddenInSearch",boolean.class);

            //update prescription
            RealmObjectSchema prescriptionSchema = schema.get("Prescription")
                    .addField("doNotPrintOnPrescription",boolean.class);

            // Only indices 38 and 39 create rows, and they use the same row layout and
            // index-plus-one ids as the version 0 seeding, giving ids 39 and 40. If vitalSigns has
            // 38 or fewer rows, the loop creates nothing.
            for (int vitalParameterArray=0; vitalParameterArray < InitialDataSeeder.vitalSigns.length; vitalParameterArray++) {
                if (vitalParameterArray == 38 || vitalParameterArray == 39) {
                    new StringBuilder().append("vitalParameterArray: " + vitalParameterArray + " > " + InitialDataSeeder.vitalSigns[vitalParameterArray][0]);
                    DynamicRealmObject realmObject = realm.createObject("VitalParam", vitalParameterArray + 1);
                    realmObject.setString("paramName", InitialDataSeeder.vitalSigns[vitalParameterArray][0]);
                    realmObject.setString("paramUnit", InitialDataSeeder.vitalSigns[vitalParameterArray][1]);
                    realmObject.setDouble("minThreshold", Double.parseDouble(InitialDataSeeder.vitalSigns[vitalParameterArray][2]));
                    realmObject.setDouble("maxThreshold", Double.parseDouble(InitialDataSeeder.vitalSigns[vitalParameterArray][3]));
                    realmObject.setInt("usageFrequency", 0);
                }
            }

            oldVersion++;
        }

        if (oldVersion == 16){
            // create prescription suggestion table
            RealmObjectSchema prescriptionSuggestionSchema = schema.create("PrescriptionSuggestion")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("prescription", schema.get("Prescription"));

            oldVersion++;
        }

        if (oldVersion == 17){
            //update ComplaintMaster
            RealmObjectSchema complaintMaster = schema.get("ComplaintMaster")
                    .addField("frequency",int.class);

            //update AllergyMaster
            RealmObjectSchema allergyMaster = schema.get("AllergyMaster")
                    .addField("frequency",int.class);

            //update Doctor
            RealmObjectSchema drSchema = schema.get("Doctor");
            // The avatar and the signature both link to PatientDocument rows, so doctor images are
            // stored like patient documents.
            drSchema.addRealmObjectField("avatarDocument", schema.get("PatientDocument"))
                    .addRealmObjectField("signDocument", schema.get("PatientDocument"));

            //update ApplicationSetting
            RealmObjectSchema appSettingSchema = schema.get("ApplicationSetting")
                    .addField("isWelcomeSMSEnabled", boolean.class);

            // Only index 40 creates a row here, and by the index-plus-one rule its id is 41.
            for (int vitalParameterArray=0; vitalParameterArray < InitialDataSeeder.vitalSigns.length; vitalParameterArray++) {
                if (vitalParameterArray == 40) {
                    new StringBuilder().append("vitalParameterArray: " + vitalParameterArray + " > " + InitialDataSeeder.vitalSigns[vitalParameterArray][0]);
                    DynamicRealmObject realmObject = realm.createObject("VitalParam", vitalParameterArray + 1);
                    realmObject.setString("paramName", InitialDataSeeder.vitalSigns[vitalParameterArray][0]);
                    realmObject.setString("paramUnit", InitialDataSeeder.vitalSigns[vitalParameterArray][1]);
                    realmObject.setDouble("minThreshold", Double.parseDouble(InitialDataSeeder.vitalSigns[vitalParameterArray][2]));
                    realmObject.setDouble("maxThreshold", Double.parseDouble(InitialDataSeeder.vitalSigns[vitalParameterArray][3]));
                    realmObject.setInt("usageFrequency", 0);
                }
            }
            oldVersion++;
        }

        if (oldVersion == 18) {
            // Quantity is free text, like the other prescription dose fields.
            schema.get("Prescription")
                  .addField("quantity", String.class);

            oldVersion++;
        }

        if (oldVersion == 19) {
            // Update Doctor table
            schema.get("Doctor")
                  .addField("createdOn", long.class);

            oldVersion++;
        }

        if (oldVersion == 20) {
            schema.get("ApplicationSetting")
                  .transform(new RealmObjectSchema.Function() {
                      @Override
                      public void apply(final DynamicRealmObject appSetting) {
                          // Both SMS switches are forced off for every existing settings row,
                          // including rows where a user had turned them on before.
                          appSetting.setBoolean("isSMSReminderEnabled",false);
                          appSetting.setBoolean("isWelcomeSMSEnabled",false);
                      }
                  });
            oldVersion++;
        }

        if (oldVersion == 21) {
            // Adds a running balance to PatientPayment; existing payments start at 0.
            schema.get("PatientPayment")
                  .addField("currentBalance", double.class);

            // Rows are only gathered inside transform and are deleted after transform has
            // returned, so the class is not changed while transform is still visiting it. The loop
            // keeps deleting the head of the list and removing it until the list is empty; an
            // empty table skips the loop entirely.
            final ArrayList<DynamicRealmObject> smsTemplates = new ArrayList<DynamicRealmObject>();
            schema.get("SMSTemplateMaster")
                  .transform(new RealmObjectSchema.Function() {
                      @Override
                      public void apply(final DynamicRealmObject smsTemplate) {
                          smsTemplates.add(smsTemplate);
                      }
                  });
            while (! smsTemplates.isEmpty()) {
                DynamicRealmObject smsTemplate = smsTemplates.get(0);
                smsTemplate.deleteFromRealm();
                smsTemplates.remove(0);
            }

            // Same gather-then-delete pattern, leaving the SMSReminder class empty. No templates
            // or reminders are recreated in this block.
            final ArrayList<DynamicRealmObject> smsReminders = new ArrayList<DynamicRealmObject>();
            schema.get("SMSReminder")
                  .transform(new RealmObjectSchema.Function() {
                      @Override
                      public void apply(final DynamicRealmObject smsReminder) {
                          smsReminders.add(smsReminder);
                      }
                  });
            while (! smsReminders.isEmpty()) {
                DynamicRealmObject smsReminder = smsReminders.get(0);
                smsReminder.deleteFromRealm();
                smsReminders.remove(0);
            }

            oldVersion++;
        }

        if (oldVersion == 22) {
            // The clinic logo is a PatientDocument row, and so are the doctor images.
            schema.get("Clinic")
                  .addRealmObjectField("logoDocument", schema.get("PatientDocument"));

            schema.get("Prescription")
                  .addField("highlightPrescription",boolean.class);

            // Lets an outstanding payment keep a link to the SMS reminder sent for it.
            schema.get("OutstandingPayment")
                  .addRealmObjectField("smsReminder", schema.get("SMSReminder"));

            oldVersion++;
        }

        if (oldVersion == 23) {
            // Stores the review link as a plain string on the settings row.
            schema.get("ApplicationSetting")
                  .addField("googleReviewURL", String.class);
            oldVersion++;
        }

        if (oldVersion == 24) {
            // create patient history master
            RealmObjectSchema patientHistoryMasterSchema = schema.create("PatientHistoryMaster")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("historyType", String.class)
                    .addField("historyName", String.class)
                    .addField("usageFrequency", int.class);

            // create patient history table
            RealmObjectSchema patientHistorySchema = schema.create("PatientHistory")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("patientHistory", schema.get("PatientHistoryMaster"))
                    .addField("historyPlace", String.class)
                    .addField("historyDate", int.class);

            // update Patient Table
            RealmObjectSchema patientSchema = schema.get("Patient");
            // All six lists hold PatientHistory rows. Which list a row sits in separates family,
            // birth, risk, surgical, LMP and other history.
            patientSchema.addRealmListField("patientFamilyHistory", schema.get("PatientHistory"))
                    .addRealmListField("patientBirthHistory", schema.get("PatientHistory"))
                    .addRealmListField("patientRiskHistory", schema.get("PatientHistory"))
                    .addRealmListField("patientSurgicalHistory", schema.get("PatientHistory"))
                    .addRealmListField("patientLMPHistory", schema.get("PatientHistory"))
                    .addRealmListField("patientOtherHistory", schema.get("PatientHistory"));

            oldVersion++;
        }

        if (oldVersion == 25) {
            // MyService must already exist, because it is fetched rather than created, and the new
            // calendar event class links to it.
            schema.get("MyService")
                    .addField("serviceTimeInMinutes",int.class);
            // Adds a custom time and a server key string to reminders so they can be scheduled.
            schema.get("SMSReminder")
                    .addField("customTime",int.class)
                    .addField("serverScheduledKey",String.class);
            // Create Calendar Event Table
            schema.create("DoctorCalendarEvent")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("eventType", String.class)
                    .addField("eventDate", int.class)
                    .addField("minutesFromMidnight", int.class)
                    .addField("durationInMinutes", int.class)
                    .addRealmObjectField("patient", schema.get("Patient"))
                    .addRealmObjectField("service", schema.get("MyService"))
                    .addRealmObjectField("clinic", schema.get("Clinic"))
                    .addField("note", String.class)
                    .addRealmObjectField("eventScheduledSMS", schema.get("SMSReminder"))
                    .addRealmObjectField("eventReminderSMS", schema.get("SMSReminder"))
                    .addRealmObjectField("eventCanceledSMS", schema.get("SMSReminder"));

            // DoctorCalendarEvent is created after the MyService, Clinic and SMSReminder changes,
            // since it links to all three. It keeps three separate reminder links for scheduled,
            // reminder and cancelled messages.
            oldVersion++;
        }

        if (oldVersion == 26) {
            schema.get("ApplicationSetting")
                    .addField("useLanbeMexExtensionSMS",boolean.class);
            oldVersion++;
        }

        if (oldVersion == 27) {
            // Adds a visit type string, a payment QR image link on Doctor, a job priority, and a
            // flag to include the clinic phone in SMS.
            schema.get("PatientVisit")
                    .addField("visitType",String.class);
            schema.get("Doctor")
                    .addRealmObjectField("paymentQRDocument", schema.get("PatientDocument"));
            schema.get("RestorePatientDocumentJobQueue")
                    .addField("priority",int.class);
            schema.get("ApplicationSetting")
                  .addField("includeClinicPhoneSMS",boolean.class);
            oldVersion++;
        }

        if (oldVersion == 28) {
            schema.get("Doctor")
                  .addField("displayPracticeAs",String.class);
            oldVersion++;
        }

        if (oldVersion == 29) {
            // The two sync classes are created first because almost every block of edits below
            // links to FirebaseSyncTracker.
            schema.create("FirebaseSyncMaster")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("collectionName", String.class)
                    .addField("downloadedTill", long.class);

            // FirebaseSyncTracker has no primary key. Rows are found by the indexed firestoreId or
            // reached through the link on the object they track.
            schema.create("FirebaseSyncTracker")
                    .addField("firestoreId", String.class, FieldAttribute.INDEXED)
                    .addField("updatedOn", long.class)
                    .addField("updatedBy", String.class)
                    .addField("updatedLocally", boolean.class);

            // Created before PatientPayment gains its patientPaymentInvoice link.
            schema.create("PatientPaymentInvoice")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("invoiceId", String.class, FieldAttribute.INDEXED)
                    .addField("paymentLink", String.class)
                    .addField("expireBy", int.class)
                    .addField("isCompleted", boolean.class);

            // Update Doctor table
            schema.get("Doctor")
                    .addField("firebaseUId", String.class)
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("ApplicationSetting")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("Clinic")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("DoctorCalendarEvent")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("MedicalCertificate")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("MyService")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("Patient")
                    .addField("firebaseIndexedId", long.class)
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("PatientDocument")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("PatientPayment")
                    .addRealmObjectField("patientPaymentInvoice", schema.get("PatientPaymentInvoice"))
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("PatientVisit")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("PrescriptionTemplate")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            schema.get("ReferralLetter")
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            // create fitness certificate table
            schema.create("FitnessCertificate")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("patient", schema.get("Patient"))
                    .addRealmObjectField("patientVisit", schema.get("PatientVisit"))
                    .addField("createdOn", long.class)
                    .addField("fitnessCertificateJSON", String.class)
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            //Update patient visit
            schema.get("PatientVisit").addRealmObjectField("fitnessCertificate", schema.get("FitnessCertificate"));

            oldVersion++;
        }

        if (oldVersion == 30) {
            // Each row counts patients, visits and payments for one date and device. The date is
            // indexed for lookups by day.
            schema.create("StatCounters")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("deviceId", String.class)
                    .addField("date", int.class, FieldAttribute.INDEXED)
                    .addField("patientCount", long.class)
                    .addField("visitCount", long.class)
                    .addField("paymentCount", long.class);

            oldVersion++;
        }

        if (oldVersion == 31) {
            RealmObjectSchema doctorCalendarSchema = schema.get("DoctorCalendarEvent");
            // Calendar events are marked deleted with a flag instead of being removed; existing
            // events start as not deleted.
            doctorCalendarSchema.addField("isDeleted",boolean.class);
            oldVersion++;
        }

        if (oldVersion == 32) {
            schema.get("Clinic")
                  .addField("clinicType", String.class)
                  .addField("onlineBookingAmount", double.class)
                  .addField("onlineAppointmentEnabled", boolean.class)
                  .addField("timeZone", String.class)
                  .addField("timeZoneReadable", String.class)
                  .transform(new RealmObjectSchema.Function() {
                      @Override
                      public void apply(final DynamicRealmObject clinic) {
                          clinic.setString("clinicType", ReminderTemplates.ConsultationType.IN_PERSON.name());
                      }
                  });

            // Adds slot counts and slot durations for both halves of the day to each ClinicTime.
            schema.get("ClinicTime")
                  .addField("morningSlotCount",int.class)
                  .addField("morningSlotDuration",int.class)
                  .addField("eveningSlotCount",int.class)
                  .addField("eveningSlotDuration",int.class);

            //  create OnlineAppointment table
            schema.create("OnlineAppointment")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("invoiceId", String.class, FieldAttribute.INDEXED)
                    .addField("patientUId", String.class)
                    .addField("patientName", String.class)
                    .addField("patientGender", String.class)
                    .addField("patientAgeInMonths", int.class)
                    .addField("patientPhone", String.class)
                    .addField("queueIndex", int.class)
                    .addField("token", String.class);

            //Update DoctorCalendarEvent table
            schema.get("DoctorCalendarEvent").addRealmObjectField("onlineAppointment", schema.get("OnlineAppointment"));

            //Update Patient table
            schema.get("Patient").addField("patientUId",String.class,FieldAttribute.INDEXED);

            // Along with OnlineAppointment, this step links it from DoctorCalendarEvent and gives
            // Patient an indexed patientUId string.
            oldVersion++;
        }

        if (oldVersion == 33) {
            // Adds a flag for showing the doctor's title.
            schema.get("Doctor").addField("includeDrTitle", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 34) {
            // Stores, as a string, who invited this doctor.
            schema.get("Doctor").addField("invitedBy", String.class);
            oldVersion++;
        }

        if (oldVersion == 35) {
            // create advice template
            schema.create("AdviceTemplate")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("templateName", String.class, FieldAttribute.INDEXED)
                    .addRealmListField("adviceRealmList", schema.get("VisitAdvice"))
                    .addField("isArchived", boolean.class)
                    .addField("createdOn",long.class)
                    .addField("updatedOn",long.class)
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            // AdviceTemplate follows the same shape as PrescriptionTemplate but holds VisitAdvice
            // rows and includes a sync tracker link from the start.
            oldVersion++;
        }

        if (oldVersion == 36) {
            // create investigation template
            schema.create("InvestigationTemplate")
                    .addField("realmObjectId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("templateName", String.class, FieldAttribute.INDEXED)
                    .addRealmListField("investigationRealmList", schema.get("Investigation"))
                    .addField("isArchived", boolean.class)
                    .addField("createdOn",long.class)
                    .addField("updatedOn",long.class)
                    .addRealmObjectField("firebaseSyncTracker", schema.get("FirebaseSyncTracker"));

            // InvestigationTemplate is the same template shape, applied to Investigation rows.
            oldVersion++;
        }

        if (oldVersion == 37) {
            // Adds an optional second phone number to Patient.
            schema.get("Patient").addField("alternateMobileNumber", String.class);
            oldVersion++;
        }

        if (oldVersion == 38) {
            // Documents gain notes plus two strings recording a staff email and an upload path.
            schema.get("PatientDocument")
                  .addField("notes", String.class)
                  .addField("viaStaffEmailID", String.class)
                  .addField("viaStaffUploadPath", String.class);

            oldVersion++;
        }

        if (oldVersion == 39) {
            // Adds one more Doctor image link that points at a PatientDocument row.
            schema.get("Doctor")
                  .addRealmObjectField("headerImageDocument", schema.get("PatientDocument"));
            oldVersion++;
        }

        if (oldVersion == 40) {
            schema.get("ReferenceConsultant").addField("isActive", boolean.class);
            // Every existing consultant is marked active. Without this transform, the new boolean
            // would read false for all of them.
            schema.get("ReferenceConsultant").transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(final DynamicRealmObject referenceConsultant) {
                    referenceConsultant.setBoolean("isActive", true);
                }
            });
            oldVersion++;
        }

        // Final step: adds a discount amount to payments and a numeric receipt number to receipts.
        // PaymentReceipt must already exist in the schema.
        if (oldVersion == 41) {
            schema.get("PatientPayment").addField("discountAmount", double.class);
            schema.get("PaymentReceipt").addField("intReceiptNumber", long.class);
        }
    }

    @Override
    public int hashCode() {
        return 42;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof RealmMigration;
    }
}
