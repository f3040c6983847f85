/*
 * Renders one visit of a patient as HTML and hands it to the PrintableDocument base class, either
 * to print or to save as a PDF. buildHtml is the single assembly point: it writes the date line
 * and patient header, then appends the fragments from the section builders in a fixed order. Each
 * builder checks its PrintSection switch and returns an empty or near-empty builder when it has
 * nothing to show. The header opens a table row that historyHtml closes, so those two calls stay
 * paired. languageIndex selects rows of the ReminderTemplates label tables, and the ltr field
 * carries text direction across medicine rows.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import app.clinic.PrintVisitDialog.PrintSection;

import app.clinic2.FileManager;
import app.clinic2.PaymentAmount;
import app.clinic2.ReminderTemplates;

import app.clinic3.Category;
import app.clinic3.Counter;
import app.clinic3.Diagnosis;
import app.clinic3.Document;
import app.clinic3.InvestigationEntry;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.PrescriptionItem;
import app.clinic3.Symptom;
import app.clinic3.Tally;
import app.clinic3.Visit;
import app.clinic3.VitalSign;

import app.data.RealmController;

import app.patient.PrescriptionPrintSettings;

import app.util.AppUtils;

import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.R;

import io.realm.RealmList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrescriptionPrinter extends PrintableDocument {
    public final Patient patient;
    public final Visit prescription;
    public final Context context;
    /**
     * Row selector into ReminderTemplates.localizedLabels and translations. Several labels fall
     * back to resource strings when it is 0. Indices 11 and 12 switch dosage and duration cells to
     * right-to-left output.
     */
    public final int languageIndex;
    /**
     * Image files drawn under Charts. When this is null or empty the section is left out. Each
     * file is reopened through FileManager by its name only.
     */
    public final ArrayList<File> vitalsCharts;
    /**
     * Image files appended last under Documents. Null, missing or undecodable entries are skipped.
     */
    public final ArrayList<File> documents;
    /**
     * Starts as the inverse of the app-wide RTL flag. medicineTableHtml sets it to false for
     * language indices 11 and 12 and never sets it back, so after such a row it stays false for
     * the rest of this object's life.
     */
    public boolean ltr = !FeatureFlags.isRtl();
    /**
     * U+202B, the Unicode right-to-left embedding control. It is prefixed to dosage and duration
     * text so the renderer lays them out right to left.
     */
    public final char rleMark = (char) 0x202b;

    public PrescriptionPrinter(Context context,
                               Patient patient, Visit visit,
                               int languageIndex, ArrayList<File> vitalsCharts, ArrayList<File> documents) {
        // The visit's clinic id is what the base class receives. The two file lists are stored as
        // the references passed in.
        super(context, visit.getClinicId());
        this.context = context;
        this.patient = patient;
        this.prescription = visit;
        this.languageIndex = languageIndex;
        this.vitalsCharts = vitalsCharts;
        this.documents = documents;
    }

    /**
     * Builds the investigation-findings line from the visit's vitals. The ten standard vitals that
     * vitalsHtml prints are skipped, and glucose and cholesterol parameters get short labels.
     * Every other entry becomes name, colon, display value, then the localized parameter name in
     * parentheses, with entries joined by commas. A fasting glucose and an HDL reading print as
     * BSL-F first, then HDL. An empty result means there are no non-standard vitals, and
     * diagnosisHtml uses that to drop the section. A new builder is returned on every call.
     */
    public final StringBuilder formatInvestigations() {
        StringBuilder diagnosisDetails = new StringBuilder();
        RealmController controller = RealmController.getInstance();
        // Localized parameter names depend on the setting tied to this visit, so its id is looked
        // up once before the loop.
        String settingId = controller.getDoctorCountry(prescription.getRealm());
        for (VitalSign vital : prescription.getVitals()) {
            // The match is case-insensitive. The same ten names are listed in vitalsHtml, and the
            // two lists must stay in step or a vital prints in both places or in neither.
            if (vital.getParameter().getParamName().equalsIgnoreCase("BP-SYS") ||
                    vital.getParameter().getParamName().equalsIgnoreCase("BP-DIA") ||
                    (vital.getParameter().getParamName().equalsIgnoreCase("Weight") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("Height") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("Pulse") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("Temperature") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("Head Circumference") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("SPO2") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("RR") ||
                            vital.getParameter().getParamName().equalsIgnoreCase("Length"))) {
                continue;
            } else {
                String vitalName = vital.getParameter().getParamName();
                if (vital.getParameter().getParamName().equalsIgnoreCase("BLOOD GLUCOSE FASTING")) {
                    vitalName = "BSL-F";
                } else if (vital.getParameter().getParamName().equalsIgnoreCase("BLOOD GLUCOSE POST PRANDIAL")) {
                    vitalName = "BSL-PP";
                } else if (vital.getParameter().getParamName().equalsIgnoreCase("BLOOD GLUCOSE RANDOM")) {
                    vitalName = "BSL-R";
                } else if (vital.getParameter().getParamName().equalsIgnoreCase("HDL CHOLESTEROL")) {
                    vitalName = "HDL";
                } else if (vital.getParameter().getParamName().equalsIgnoreCase("LDL CHOLESTEROL")) {
                    vitalName = "LDL";
                }
                // Escaping happens after renaming, so the short labels and the stored names are
                // encoded the same way. The display value and localized name are inserted as
                // returned.
                vitalName = escape(vitalName);

                // The first entry gets no leading comma and later ones get a comma and space,
                // which gives a single comma-separated line.
                if (diagnosisDetails.length() == 0) {
                    diagnosisDetails.append(String.format(Locale.getDefault(), "%s: %s (%s)",
                            vitalName, vital.getDisplayValue(), vital.getParameter().resolveUnit(settingId)));
                } else {
                    diagnosisDetails.append(String.format(Locale.getDefault(), ", %s: %s (%s)",
                            vitalName, vital.getDisplayValue(), vital.getParameter().resolveUnit(settingId)));
                }

            }
        }
        return diagnosisDetails;
    }

    /**
     * Maps a special-condition title to the chosen language by position. Row 0 of
     * ReminderTemplates.translations is searched case-insensitively, and the column found is read
     * from row languageIndex. A title at column 3 of row 0 returns translations[languageIndex][3].
     * A title absent from row 0 comes back unchanged, so unknown conditions print in their stored
     * form. medicineTableHtml only calls this when languageIndex is above 0.
     */
    public final String localizeCondition(String condition) {
        String[] categories = ReminderTemplates.translations[0];
        int position = -1;
        for (int k = 0; k < categories.length; k++) {
            if (categories[k].equalsIgnoreCase(condition)) {
                position = k;
                break;
            }
        }
        new StringBuilder().append("getLanguageSubstituteForSpecialCondition: Index: ").append(position);
        if (position == -1) {
            return condition;
        }
        // Relies on row languageIndex having at least as many columns as row 0.
        return ReminderTemplates.translations[languageIndex][position];
    }

    /**
     * HTML-encodes the string form of any value for insertion into the markup. Null stays null,
     * and String.format then prints it as the text null.
     */
    private static String escape(Object value) {
        return value == null ? null : TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Assembles the whole printable body, and the order of appends is the printed order. That
     * order is: date, teleconsultation banner, patient header, history, vitals, complaints and
     * findings, internal notes, diagnosis, allergies, medicines, advice, follow-up, charts,
     * documents. An exception from any section builder propagates, and both callers turn it into
     * an error toast.
     */
    public final String buildHtml() throws Exception {
        StringBuilder sb = new StringBuilder();
        Date d = AppUtils.intToDate(prescription.getVisitDate());
        // The visit date is stored as an int and converted by AppUtils. Its text uses a fixed
        // English locale, so weekday and month names don't follow the device language, while the
        // time format below uses the default locale.
        String startDate = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).format(d);
        SimpleDateFormat sdfvisittime = new SimpleDateFormat("hh:mm aaa");
        // Visit time is held as minutes after midnight. The calendar is reset to today's midnight
        // and the minutes are added, so a stored 630 formats as 10:30 AM. Only the time of day is
        // read from the result, so which day is used doesn't matter.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, prescription.getVisitTime());
        String formattedTime = sdfvisittime.format(calendar.getTime());
        sb.append(String.format(Locale.getDefault(), "<div align='right'><b>%s</b>: %s%s</div>",
                context.getString(R.string.label_date), startDate, FeatureFlags.showVisitTime() ? ", " + formattedTime : ""));

        // Teleconsultation is detected by comparing enum names, and a null mode counts as not
        // teleconsultation. createPrescriptionFile and printPrescription repeat this test to pass
        // the flag to the base class.
        boolean isTeleconsultation = prescription.getVisitMode() != null && prescription.getVisitMode().name().equalsIgnoreCase(ReminderTemplates.ConsultationMode.TELECONSULTATION.name());
        if (isTeleconsultation) {
            String value = String.format(Locale.getDefault(), "<div align='center'><b>%s</b></div><br/>",
                    context.getString(R.string.text_teleconsultation));
            sb.append(value);
        }

        // Opens the header table, its row and a 90% cell for patient details. historyHtml closes
        // the cell, adds the avatar cell and closes the table, so nothing between here and that
        // call may close them.
        sb.append("<table width='100%'><tbody width='100%'><tr width='100%'>");

        sb.append("<td width='90%'>");


        // The identifier prefers the custom OPD id, then the indexed id when it is non-zero, and
        // finally the updated-at value. While the flag is on, some id is always printed, followed
        // by a dash before the name.
        if (FeatureFlags.showPatientId()) {
            if (patient.getCustomOpdId() != null && !patient.getCustomOpdId().isEmpty()) {
                sb.append(String.format(Locale.getDefault(), "Id: %s", escape(patient.getCustomOpdId())));
            } else {
                if (patient.getFirebaseIndexedId() != 0) {
                    sb.append(String.format(Locale.getDefault(), "UID: %s", patient.getFirebaseIndexedId()));
                } else {
                    sb.append(String.format(Locale.getDefault(), "Id: %s", patient.getUpdatedAtValue()));
                }
            }
            sb.append(" - ");
        }
        // Gender is reduced to its first character, so Female prints as F. This needs a non-empty
        // gender string.
        sb.append(String.format(Locale.getDefault(), "%s (%s)",
                escape(patient.getPatientName()), escape(patient.getGender().substring(0, 1))));

        // Age is shown only when years or months are positive, and only if formatAge returns
        // non-empty text.
        if (patient.getBirthDate() > 0 || patient.getAgeValue() > 0) {
            String value = patient.formatAge(context);
            if (value != null && value.length() > 0)
                sb.append(String.format(Locale.getDefault(), " / %s", value));
        }

        // A mobile number of a single character is treated as absent.
        if (FeatureFlags.showContactDetails() && patient.getMobileNumber() != null && patient.getMobileNumber().length() > 1) {
            sb.append(String.format(Locale.getDefault(), " / %s", escape(patient.getMobileNumber())));
        }

        // The address line starts from the address and adds city, pincode and state only when
        // present, each comma-prefixed and escaped. Like the mobile number, it only appears under
        // the contact-details flag.
        if (FeatureFlags.showContactDetails() && patient.getAddress() != null && patient.getAddress().length() > 0) {
            sb.append("<p style='padding 0px; margin: 0px;'>");
            sb.append("<b>");
            sb.append(context.getString(R.string.label_profile_address));
            sb.append(": </b>");
            sb.append(escape(patient.getAddress()));
            if (patient.getCity() != null && patient.getCity().length() > 0) {
                sb.append(String.format(Locale.getDefault(), ", %s", escape(patient.getCity())));
            }
            if (patient.getPincode() != null && patient.getPincode().length() > 0) {
                sb.append(String.format(Locale.getDefault(), ", %s", escape(patient.getPincode())));
            }
            if (patient.getState() != null && patient.getState().length() > 0) {
                sb.append(String.format(Locale.getDefault(), ", %s", escape(patient.getState())));
            }
            sb.append("</p>");
        }
        // A consultant name gets a DR. prefix unless it already starts with DR. in any letter
        // case. So X prints as DR. X, and dr. X is left as it is.
        if (PrintSection.REFERRED_BY.isChecked()) {
            if (patient.getConsultant() != null) {
                String consultantName = patient.getConsultant().getNameValue();
                if (consultantName != null && !consultantName.toUpperCase().startsWith("DR.")) {
                    consultantName = "DR. " + consultantName;
                }

                if (consultantName != null && !consultantName.isEmpty()) {
                    sb.append("<br>");
                    sb.append("<b>");

                    sb.append(String.format(Locale.getDefault(), "Referred By : %s", escape(consultantName)));
                    sb.append("</b>");

                }
            }
        }

        // Besides any history lists, this fragment closes the header cell and table opened above,
        // so it must come after all header fields.
        sb.append(historyHtml());

        sb.append(vitalsHtml());

        sb.append(clinicalFindingsHtml());

        // Notes are escaped before line breaks become br tags, so the inserted tags survive while
        // any markup typed into the notes prints as text. CRLF is matched first so a Windows line
        // break yields one br, not two.
        if (PrintSection.INTERNAL_NOTES.isChecked()) {
            if (prescription.getInternalNotes() != null && !prescription.getInternalNotes().isEmpty()) {
                sb.append("<br>");
                String value = String.format(Locale.getDefault(), "<b>" + context.getString(R.string.prompt_notes) + ":</b><br/>%s",
                        escape(prescription.getInternalNotes()).replaceAll("\\r\\n|\\r|\\n", "<br/>"));
                sb.append(value);
            }
        }

        // This one fragment holds both the diagnoses and the investigation findings, laid out
        // according to which sections are checked.
        sb.append(diagnosisHtml());

        //------- Start Allergies --------
        int allergies = 0;
        // Allergies have no PrintSection switch and print whenever the patient has any. The
        // heading is written just before the first item, and items are numbered from 1.
        for (LevelEntry item : patient.getAllergies()) {
            allergies++;
            if (allergies == 1) {
                sb.append("<br/><b>" + context.getString(R.string.text_known_allergies) + ":</b><br/>");
            }
            String line = String.format(Locale.getDefault(), "%d. %s<br/>", allergies, escape(item.getText()));
            sb.append(line);
        }
        //------- End Allergies --------


        // Start Print Prescription
        RealmList<PrescriptionItem> prescriptionItems = new RealmList<>();
        // Only items not flagged doNotPrintOnPrescription are copied into a standalone list. Row
        // grouping and the last-row border in medicineTableHtml are computed on that filtered
        // list.
        if (prescription.getPrescriptions() != null) {
            prescriptionItems.addAll(prescription.getPrescriptions().where().equalTo("doNotPrintOnPrescription", false).findAll());
        }
        // The whole medicine block, including its ℞ heading, is skipped when the section is off or
        // every item was filtered out.
        if (PrintSection.PRESCRIPTION.isChecked() && prescriptionItems.size() > 0) {
            sb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
            sb.append("<span><font size='5'>&#8478;</font></span>");
            StringBuilder rasb = medicineTableHtml(prescriptionItems);
            sb.append(rasb.toString());
            sb.append("</div>");
        }
        // End Print Prescription

        sb.append(adviceHtml());

        sb.append(followUpHtml());

        sb.append(chartsHtml());

        sb.append(documentsHtml());

        return sb.toString();
    }

    /**
     * Builds the HTML and asks the base class to save it as a PDF, passing prescription.html as
     * the file name, and returns the base class's file. Any failure while building or saving is
     * logged, reported with a short toast and turned into a null return, so callers must handle
     * null.
     */
    public File createPrescriptionFile() {
        try {
            String html = buildHtml();
            boolean isTeleconsultation = prescription.getVisitMode() != null && prescription.getVisitMode().name().equalsIgnoreCase(ReminderTemplates.ConsultationMode.TELECONSULTATION.name());
            return super.savePdf(context, "prescription.html", html,
                    DocumentType.PRESCRIPTION, isTeleconsultation);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.msg_error_printing_prescription),
                    Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Chooses among three layouts. When advice and investigations are both checked and non-empty,
     * they share a two-column table. Otherwise whichever one is checked and non-empty is printed
     * alone, and with neither the builder stays empty. Labels are upper-cased and escaped, and
     * each list is numbered from 1.
     */
    public final StringBuilder adviceHtml() {
        StringBuilder adviceAsb = new StringBuilder();
        //------- Start Advice ----------
        if (PrintSection.ADVICE.isChecked() && prescription.getVisitAdvice() != null && prescription.getVisitAdvice().size() > 0 && PrintSection.INVESTIGATIONS.isChecked() && prescription.getInvestigations() != null && prescription.getInvestigations().size() > 0) {
            String advice = String.format(Locale.getDefault(), "<table style='width: 100%%; text-align: left; padding-top:16px;'><thead><tr><th>%s</th><th>%s</th></tr></thead>", context.getString(R.string.prompt_advice), context.getString(R.string.prompt_investigations_advised));
            adviceAsb.append(advice);
            adviceAsb.append("<tbody>");
            RealmList<Counter> adviceList = prescription.getVisitAdvice();
            RealmList<InvestigationEntry> investigationList = prescription.getInvestigations();
            // Rows run to the longer list, and the shorter column gets empty cells. With 3 advice
            // items and 1 investigation, row 1 holds both, while rows 2 and 3 hold advice only.
            // Each column keeps its own numbering because k + 1 is written only beside an existing
            // item.
            int commonSize = Math.max(adviceList.size(), investigationList.size());
            for (int k = 0; k < commonSize; k++) {
                adviceAsb.append("<tr>");

                adviceAsb.append("<td style='vertical-align: text-top; width: 60%;'>");
                if (k < adviceList.size()) {
                    Counter item = adviceList.get(k);
                    adviceAsb.append(String.format(Locale.getDefault(),
                            "\t%d. %s.<br />", (k + 1), escape(item.getLabel().toUpperCase())));
                }
                adviceAsb.append("</td>");

                adviceAsb.append("<td style='vertical-align: text-top; width: 40%; padding-left: 8px;'>");
                if (k < investigationList.size()) {
                    InvestigationEntry item = investigationList.get(k);
                    adviceAsb.append(String.format(Locale.getDefault(),
                            "\t%d. %s.<br />", (k + 1), escape(item.getNameValue().toUpperCase())));
                }
                adviceAsb.append("</td>");

                adviceAsb.append("</tr>");
            }
            adviceAsb.append("</tbody>");
            adviceAsb.append("</table>");
        } else if (PrintSection.ADVICE.isChecked() && prescription.getVisitAdvice() != null && prescription.getVisitAdvice().size() > 0) {

            adviceAsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");


            adviceAsb.append(String.format(Locale.getDefault(), "<span><b>%s:</b></span><br>", context.getString(R.string.prompt_advice)));

            StringBuilder ab = new StringBuilder();
            int itemNo = 1;
            for (Counter item : prescription.getVisitAdvice()) {
                ab.append(String.format(Locale.getDefault(),
                        "\t%d. %s.<br />", itemNo, escape(item.getLabel().toUpperCase())));
                itemNo = itemNo + 1;
            }
            adviceAsb.append(ab.toString());
            adviceAsb.append("</div>");
        } else if (PrintSection.INVESTIGATIONS.isChecked() && prescription.getInvestigations() != null && prescription.getInvestigations().size() > 0) {

            adviceAsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
            StringBuilder ib = new StringBuilder();

            // Investigations alone are list items inside a ul, yet each also carries its own
            // number in the text.
            adviceAsb.append(String.format(Locale.getDefault(),
                    "<span><b>%s:</b></span><br><ul style='padding: 0; margin: 0;'>",
                    context.getString(R.string.prompt_investigations_advised)));

            int itemNo = 1;
            for (InvestigationEntry investigation : prescription.getInvestigations()) {
                ib.append(String.format(Locale.getDefault(),
                        "<li>%d. %s</li>", itemNo, escape(investigation.getNameValue().toUpperCase())));
                itemNo = itemNo + 1;
            }
            adviceAsb.append(ib.toString());
            adviceAsb.append("</ul></div>");
        }
        //------- End Advice ----------
        return adviceAsb;
    }

    /**
     * Makes the same three-way choice as adviceHtml. Complaints (40%) and clinical findings (60%)
     * go side by side when both are checked and non-empty, otherwise one of them prints alone, and
     * otherwise nothing prints. Findings are upper-cased bullets, and complaints may carry a
     * duration.
     */
    public final StringBuilder clinicalFindingsHtml() {
        StringBuilder cfsb = new StringBuilder();
        if (PrintSection.CLINICAL_FINDINGS.isChecked() && prescription.getClinicalFindings() != null && prescription.getClinicalFindings().size() > 0 && PrintSection.COMPLAINTS.isChecked() && prescription.getComplaints() != null && prescription.getComplaints().size() > 0) {
            cfsb.append(String.format(Locale.getDefault(),
                    "<table style='width: 100%%; text-align: left;'><thead><tr><th>%s</th><th>%s</th></tr></thead>",
                    context.getString(R.string.prompt_complaints),
                    context.getString(R.string.prompt_clinical_findings)));
            cfsb.append("<tbody>");

            cfsb.append("<tr>");
            StringBuilder csb = new StringBuilder();
            cfsb.append("<td style='vertical-align: top; width: 40%;'><ul style='list-style: none; padding: 0; margin: 0;'>");
            for (Symptom symptom : prescription.getComplaints()) {
                // A complaint without a duration unit prints only its name, not upper-cased. With
                // a unit, the name is upper-cased and followed by the duration in parentheses.
                if (symptom.getDurationUnit() == null) {
                    csb.append(String.format("<li>\u2022 %s</li>",
                            escape(symptom.getComplaint().getText())));
                } else {
                    String unit = symptom.getDurationUnit();
                    // For a duration of exactly 1, the last character of the unit is dropped to
                    // make it singular, so 1 with DAYS prints as 1 DAY. The %.0f format rounds
                    // half up, so a duration of 2.5 prints as 3.
                    if (symptom.getDuration() == 1) {
                        unit = unit.substring(0, unit.length() - 1);
                    }
                    csb.append(String.format(Locale.getDefault(),
                            "<li>\u2022 %s (%.0f %s)</li>",
                            escape(symptom.getComplaint().getText().toUpperCase()),
                            symptom.getDuration(),
                            escape(unit.toUpperCase())));
                }
            }
            cfsb.append(csb);
            cfsb.append("</ul></td>");

            StringBuilder fsb = new StringBuilder();
            cfsb.append("<td style='vertical-align: text-top; width: 60%; padding-left: 8px;'><ul style='list-style: none; padding: 0; margin: 0;'>");
            for (Tally item : prescription.getClinicalFindings()) {
                fsb.append(String.format("<li>\u2022 %s</li>", escape(item.getLabel().toUpperCase())));
            }
            cfsb.append(fsb);
            cfsb.append("</ul></td>");
            cfsb.append("</tr>");

            cfsb.append("</tbody>");
            cfsb.append("</table>");

        } else if (PrintSection.CLINICAL_FINDINGS.isChecked() && prescription.getClinicalFindings() != null && prescription.getClinicalFindings().size() > 0) {
            cfsb.append("<div style='width: 100%; float:left'>");
            cfsb.append(String.format(Locale.getDefault(), "<span><b>%s:</b></span><br>", context.getString(R.string.prompt_clinical_findings)));
            StringBuilder fsb = new StringBuilder();
            cfsb.append("<ul style='padding: 0; margin: 0;'>");
            for (Tally item : prescription.getClinicalFindings()) {
                fsb.append(String.format("<li>\u2022 %s</li>", escape(item.getLabel().toUpperCase())));
            }
            cfsb.append(fsb);
            cfsb.append("</ul>");
            cfsb.append("</div>");
        } else if (PrintSection.COMPLAINTS.isChecked() && prescription.getComplaints() != null && prescription.getComplaints().size() > 0) {
            cfsb.append("<div style='width: 100%; float:left'>");
            cfsb.append(String.format(Locale.getDefault(), "<span><b>%s:</b></span><br>", context.getString(R.string.prompt_complaints)));
            StringBuilder csb = new StringBuilder();
            cfsb.append("<ul style='padding: 0; margin: 0;'>");
            // Uses the same complaint formatting as the side-by-side branch, so a change to one
            // belongs in both.
            for (Symptom symptom : prescription.getComplaints()) {
                if (symptom.getDurationUnit() == null) {
                    csb.append(String.format("<li>\u2022 %s</li>",
                            escape(symptom.getComplaint().getText())));
                } else {
                    String unit = symptom.getDurationUnit();
                    if (symptom.getDuration() == 1) {
                        unit = unit.substring(0, unit.length() - 1);
                    }
                    csb.append(String.format(Locale.getDefault(),
                            "<li>\u2022 %s (%.0f %s)</li>",
                            escape(symptom.getComplaint().getText().toUpperCase()),
                            symptom.getDuration(),
                            escape(unit.toUpperCase())));
                }
            }
            cfsb.append(csb);
            cfsb.append("</ul>");
            cfsb.append("</div>");
        }
        return cfsb;
    }

    /**
     * Prints the follow-up date only when it is positive, as dd-MMM-yyyy in the default locale.
     * For languageIndex above 0, the label is column 5 of that language's localizedLabels row,
     * trimmed. Indices 11 and 12 also get a leading U+202B so the label runs right to left. Index
     * 0 uses the resource string.
     */
    public final StringBuilder followUpHtml() {
        StringBuilder fsb = new StringBuilder();
        if (prescription.getFollowUpDate() > 0) {
            String fuString = new SimpleDateFormat("dd-MMM-yyyy").format(
                    AppUtils.intToDate(prescription.getFollowUpDate()));

            fsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
            if (languageIndex > 0) {
                if (languageIndex == 11 || languageIndex == 12) {
                    fsb.append(String.format(Locale.getDefault(), "<span><b>%s: </b>%s</span>", "\u202b" + ReminderTemplates.localizedLabels[languageIndex][5].trim(), fuString));
                } else {
                    fsb.append(String.format(Locale.getDefault(), "<span><b>%s: </b>%s</span>", ReminderTemplates.localizedLabels[languageIndex][5].trim(), fuString));
                }
            } else {
                fsb.append(String.format(Locale.getDefault(), "<span><b>%s: </b>%s</span>", context.getString(R.string.prompt_followup_date), fuString));
            }
            fsb.append("</div>");
        }
        return fsb;
    }

    /**
     * Combines diagnoses with the line from formatInvestigations. With both sections checked and
     * both non-empty, they go into a two-column table: diagnoses at 40% and findings at 60%.
     * Otherwise findings alone take priority, then diagnoses alone. formatInvestigations runs on
     * every call, even when neither section is checked.
     */
    public final StringBuilder diagnosisHtml() {
        StringBuilder dsb = new StringBuilder();
        //------- Start Diagnosis ----------
        StringBuilder diagnosisDetails = formatInvestigations();
        if (PrintSection.INVESTIGATION_FINDINGS.isChecked() && diagnosisDetails.length() > 0 && PrintSection.DIAGNOSIS.isChecked() && prescription.getDiagnoses() != null && prescription.getDiagnoses().size() > 0) {
            dsb.append(String.format(Locale.getDefault(), "<table style='width: 100%%; text-align: left;'><thead><tr><th>%s</th><th>%s</th></tr></thead>",
                    context.getString(R.string.prompt_diagnosis), context.getString(R.string.prompt_investigation_findings)));
            dsb.append("<tbody>");

            dsb.append("<tr>");

            dsb.append("<td style='vertical-align: text-top; width: 40%;'>");
            StringBuilder dxsb = new StringBuilder();
            for (Diagnosis entry : prescription.getDiagnoses()) {
                String diagnosisName = escape(entry.getDiagnosisName().toUpperCase());
                // The separate-line flag only changes the joiner and the bullet is written once.
                // With the flag, FEVER and COUGH print as two bulleted lines; without it they
                // print as one bullet followed by FEVER, COUGH.
                if (FeatureFlags.isDiagnosisOnSeparateLine()) {
                    if (dxsb.length() == 0) {
                        dxsb.append(String.format(Locale.getDefault(), "\u2022 %s", diagnosisName));
                    } else {
                        dxsb.append(String.format(Locale.getDefault(), "<br />\u2022 %s", diagnosisName));
                    }
                } else {
                    if (dxsb.length() == 0) {
                        dxsb.append(String.format(Locale.getDefault(), "\u2022 %s", diagnosisName));
                    } else {
                        dxsb.append(String.format(Locale.getDefault(), ", %s", diagnosisName));
                    }
                }
            }
            dsb.append(dxsb.toString());
            dsb.append("</td>");

            dsb.append("<td style='vertical-align: text-top; width: 60%; padding-left: 8px;'>");
            // This test always passes here, because the branch already required non-empty
            // findings. The two br tags add space below the findings.
            if (diagnosisDetails.toString().length() > 0) {
                dsb.append(String.format(Locale.getDefault(), "%s<br/><br/>", diagnosisDetails.toString()));
            }
            dsb.append("</td>");

            dsb.append("</tr>");
            dsb.append("</tbody>");
            dsb.append("</table>");
        } else if (PrintSection.INVESTIGATION_FINDINGS.isChecked() && prescription.getVitals() != null && diagnosisDetails.length() > 0) {
            if (diagnosisDetails.toString().length() > 0) {
                dsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
                dsb.append(String.format(Locale.getDefault(), "<span><b>%s:</b></span><br>", context.getString(R.string.prompt_investigation_findings)));
                dsb.append(String.format(Locale.getDefault(), "%s<br/><br/>", diagnosisDetails.toString()));
                dsb.append("</div>");
            }
        } else if (PrintSection.DIAGNOSIS.isChecked() && prescription.getDiagnoses() != null && prescription.getDiagnoses().size() > 0) {
            dsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
            dsb.append(String.format(Locale.getDefault(), "<span><b>%s:</b></span><br>", context.getString(R.string.prompt_diagnosis)));
            StringBuilder dxsb = new StringBuilder();
            // Uses the same diagnosis joining as the table branch.
            for (Diagnosis entry : prescription.getDiagnoses()) {
                String diagnosisName = escape(entry.getDiagnosisName().toUpperCase());
                if (FeatureFlags.isDiagnosisOnSeparateLine()) {
                    if (dxsb.length() == 0) {
                        dxsb.append(String.format(Locale.getDefault(), "\u2022 %s", diagnosisName));
                    } else {
                        dxsb.append(String.format(Locale.getDefault(), "<br />\u2022 %s", diagnosisName));
                    }
                } else {
                    if (dxsb.length() == 0) {
                        dxsb.append(String.format(Locale.getDefault(), "\u2022 %s", diagnosisName));
                    } else {
                        dxsb.append(String.format(Locale.getDefault(), ", %s", diagnosisName));
                    }
                }
            }
            dsb.append(dxsb.toString());
            dsb.append("</div>");
        }
        //------- End Diagnosis ----------
        return dsb;
    }

    /**
     * Embeds each document image inline as a base64 PNG data URI, 2 inches high, so rendering
     * needs no file access. Images are decoded as RGB_565, which drops alpha, and re-encoded as
     * PNG. Missing files are skipped. A file that fails to open or decode is logged and skipped,
     * because a null bitmap makes compress throw inside the try. There is no PrintSection switch,
     * and the heading prints whenever the list is non-empty, even if no image makes it.
     */
    public final StringBuilder documentsHtml() {
        StringBuilder sb = new StringBuilder();
        if (documents != null && !documents.isEmpty()) {
            sb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
            sb.append("<p><b>Documents</b></p>");
            for (File file : documents) {
                if (file != null && file.exists()) {
                    try {
                        FileInputStream input = new FileInputStream(file);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bm = BitmapFactory.decodeStream(input, null, bmOptions);
                        input.close();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.PNG, 100, output);
                        byte[] bytes = output.toByteArray();
                        String base64Image = Base64.encodeToString(bytes, Base64.DEFAULT);

                        sb.append("<img style='height: 2in; margin-right: 4px;' src='data:image/png;base64," + base64Image + "'>");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            sb.append("</div>");
        }
        return sb;
    }

    /**
     * When INCLUDE_HISTORY is checked, writes the patient history lists. History types are visited
     * in enum order, and each non-empty one gets its display name as heading and one bullet per
     * record; types without a branch here get an empty list and print nothing. After that, and
     * regardless of the switch, it closes the header cell opened in buildHtml, adds the avatar
     * cell if one was built, and closes the header table.
     */
    public final StringBuilder historyHtml() {
        StringBuilder hsb = new StringBuilder();
        if (PrintSection.INCLUDE_HISTORY.isChecked()) {
            for (PatientHistoryActivity.HistoryType historyType : PatientHistoryActivity.HistoryType.values()) {
                // A fresh list per type collects that type's records from the patient, so types
                // never share entries.
                RealmList<PatientHistoryRecord> historyList = new RealmList<>();
                if (historyType == PatientHistoryActivity.HistoryType.FAMILY_HISTORY) {
                    historyList.addAll(patient.getFamilyHistory());
                } else if (historyType == PatientHistoryActivity.HistoryType.BIRTH_HISTORY) {
                    historyList.addAll(patient.getBirthHistory());
                } else if (historyType == PatientHistoryActivity.HistoryType.RISK_HISTORY) {
                    historyList.addAll(patient.getRiskHistory());
                } else if (historyType == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
                    historyList.addAll(patient.getSurgicalHistory());
                } else if (historyType == PatientHistoryActivity.HistoryType.LMP_HISTORY) {
                    historyList.addAll(patient.getLmpHistory());
                } else if (historyType == PatientHistoryActivity.HistoryType.OTHER_HISTORY) {
                    historyList.addAll(patient.getOtherHistory());
                }
                if (!historyList.isEmpty()) {
                    hsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
                    hsb.append(String.format(Locale.getDefault(),
                            "<span><b>%s:</b></span><br>", historyType.getDisplayName()));
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < historyList.size(); i++) {
                        PatientHistoryRecord item = historyList.get(i);
                        // Surgical records add place and date when present. A record with place P
                        // and date 0 prints as its title followed by at P, because a date of 0
                        // means no date.
                        if (historyType == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
                            String place = item.getPlace() == null || item.getPlace().isEmpty() ? "" : " at " + escape(item.getPlace());
                            String date = item.getDate() == 0 ? "" : " on " + AppUtils.formatIntDate(item.getDate());
                            sb.append(String.format(Locale.getDefault(), "\u2022 %s%s%s", escape(item.getHistory().getHistoryName()), place, date));

                        } else {
                            sb.append(String.format(Locale.getDefault(), "\u2022 %s", escape(item.getHistory().getHistoryName())));
                        }
                        sb.append("<br/>");
                    }
                    hsb.append(sb.toString());
                    hsb.append("</div>");
                }

            }
        }

        // Closes the 90% patient cell from buildHtml whether or not any history was printed.
        hsb.append("</td>");

        Document document = patient.getLocation();
        boolean showAvatar = FeatureFlags.showPatientAvatar();
        String avatarHtml = "";
        // The avatar is read through FileManager from the file named by the patient's avatar
        // document. It is decoded as RGB_565, re-encoded as PNG at quality 50, and shown 40px wide
        // in a 50px-high box. Any failure, or a missing document, leaves avatarHtml empty.
        if (showAvatar) {
            Bitmap bitmap = null;

            if (document != null) {
                try {
                    String path = FileManager.getInstance().getFilePath(context, document.getFileName());
                    FileInputStream input = new FileInputStream(path);

                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeStream(input, null, bmOptions);
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, output);
                byte[] bytes = output.toByteArray();
                avatarHtml = "<img style='width: 40px;' src='data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT) + "'>";

                avatarHtml = "<div style='height: 50px; margin-top: 8px;'>" +
                        avatarHtml + "</div>";
            }
        }

        // Without an avatar no second cell is written, and the header row holds only the 90% cell.
        if (avatarHtml.length() > 0) {
            hsb.append("<td width='10%' align='right' style='vertical-align: top;'>");
            hsb.append(avatarHtml);
            hsb.append("</td>");
        }


        hsb.append("</tr></tbody></table>");

        return hsb;
    }

    /**
     * Renders the medicines as a table with four columns: serial number, description, dosage with
     * special conditions, and duration with optional quantity. Consecutive items for the same
     * medicine id form one group. Only the first item of a group shows a serial number and
     * description, and the others show dosage and duration only. For items A, A, B the serial
     * column reads 1), blank, 2).
     */
    public final StringBuilder medicineTableHtml(RealmList<PrescriptionItem> prescriptionItems) {
        StringBuilder tasb = new StringBuilder();
        tasb.append("<table columns='3' style='width: 100%;' cellpadding='4px'><tbody>");
        tasb.append("<tr><th align='left' style='border-bottom: 1px solid #000000;'>Sr. no.</th><th align='left' style='border-bottom: 1px solid #000000;'>Medicine</th><th align='left' style='border-bottom: 1px solid #000000;'>Dosage</th><th align='left' style='border-bottom: 1px solid #000000;'>Duration</th></tr>");
        int rowNumber = 0;
        for (int i = 0; i < prescriptionItems.size(); i++) {
            PrescriptionItem record = prescriptionItems.get(i);
            // Flagged items are skipped again here, but previous is still read by index i - 1.
            // Grouping only looks one item back, so A, B, A prints A twice, numbered 1) and 3).
            if (!record.isDoNotPrintOnPrescription()) {
                PrescriptionItem previous = null;
                int prevIndex = i - 1;
                if (prevIndex >= 0) {
                    previous = prescriptionItems.get(prevIndex);
                }

                String rowSno = "";
                String description;
                String formType = record.getMedicine().getForm().getLabel();
                if (previous != null && previous.getMedicine().getLocalId() == record.getMedicine().getLocalId()) {
                    description = "";
                    rowSno = "";
                } else {
                    rowNumber++;
                    rowSno = rowNumber + ")";

                    // Brand text is built for the brand-only and brand-plus-generic styles, and
                    // also as a fallback when no generic name exists. The generic-only style with
                    // a generic name starts from an empty description.
                    if (FeatureFlags.getMedicineNameStyleSetting().equals(PrescriptionPrintSettings.MedicineNameStyle.ONLY_BRAND.name()) || FeatureFlags.getMedicineNameStyleSetting().equals(PrescriptionPrintSettings.MedicineNameStyle.BRAND_PLUS_GENERIC.name()) || record.getMedicine().getComposition() == null || record.getMedicine().getComposition().getName() == null) {

                        // Tablets and capsules get the first three letters of the form name as an
                        // abbreviation, so Tablet becomes Tab. followed by the upper-cased
                        // medicine name. This needs a form name of at least three characters.
                        if (formType.equalsIgnoreCase(context.getString(R.string.label_tablet)) || formType.equalsIgnoreCase(context.getString(R.string.label_capsule))) {
                            description = formType.substring(0, 3) + ". " + record.getMedicine().getMedicineName().toUpperCase();
                        } else {
                            // The contains test compares the upper-cased name with the form as
                            // stored, case-sensitively. A match prints the name alone so the form
                            // isn't repeated. Injections add the record's unit in parentheses,
                            // syrups and suspensions put the form first, and other forms follow
                            // the name in parentheses.
                            if (record.getMedicine().getMedicineName().toUpperCase().contains(formType)) {
                                description = "" + record.getMedicine().getMedicineName().toUpperCase();
                            } else if (formType.equalsIgnoreCase(context.getString(R.string.label_injection))) {
                                description = formType + " " + record.getMedicine().getMedicineName().toUpperCase();
                                if (record.getUnit() != null) {
                                    description += " (" + record.getUnit() + ")";
                                }
                            } else if (formType.equalsIgnoreCase(context.getString(R.string.label_n_a))) {
                                description = "" + record.getMedicine().getMedicineName().toUpperCase();
                            } else {
                                if (formType.equalsIgnoreCase("Syrup") || formType.equalsIgnoreCase("Suspension")) {
                                    description = formType + " " + record.getMedicine().getMedicineName().toUpperCase();
                                } else {
                                    description = record.getMedicine().getMedicineName().toUpperCase() + " (" + formType + ")";
                                }
                            }
                        }

                        // The brand description is escaped once, after all its parts are joined.
                        description = escape(description);
                    } else {
                        description = "";
                    }
                    // The generic name goes on a new line. It is smaller and in brackets for brand
                    // plus generic, and normal size for generic only. In the generic-only case the
                    // description begins with that line break.
                    if ((FeatureFlags.getMedicineNameStyleSetting().equals(PrescriptionPrintSettings.MedicineNameStyle.ONLY_GENERIC.name()) || FeatureFlags.getMedicineNameStyleSetting().equals(PrescriptionPrintSettings.MedicineNameStyle.BRAND_PLUS_GENERIC.name())) && (record.getMedicine().getComposition() != null && record.getMedicine().getComposition().getName() != null)) {
                        boolean bracket = FeatureFlags.getMedicineNameStyleSetting().equals(PrescriptionPrintSettings.MedicineNameStyle.BRAND_PLUS_GENERIC.name());
                        description += "<br />" + "<span style='font-size: " + (bracket ? "0.70" : "1") + "em; margin: 0px; padding: 0px;'>" + (bracket ? "(" : "") + escape(record.getMedicine().getComposition().getName()) + (bracket ? ")" : "") + "</span>";
                    }
                }

                StringBuilder sb = new StringBuilder();
                String form = "";
                boolean isDal = false;
                // The dosage form class decides what follows each dose quantity. TYPE_2 appends
                // the record's unit, with teaspoon swapped for column 14 of the language row.
                // TYPE_3 appends the form name when it is one of that type's first two values,
                // with drops swapped for column 15. TYPE_5 sets isDal, which prints tick marks or
                // slot names instead of quantities.
                ReminderTemplates.DosageForm dosageForm = ReminderTemplates.DosageForm.find(record.getMedicine().getForm().getLabel());
                if (dosageForm == ReminderTemplates.DosageForm.TYPE_2) {
                    String unitVal = record.getUnit();
                    if (unitVal.equals(context.getString(R.string.label_teaspoon))) {
                        form = " (" + ReminderTemplates.localizedLabels[languageIndex][14] + ")";
                    } else {
                        form = " (" + unitVal + ")";
                    }
                } else if (dosageForm == ReminderTemplates.DosageForm.TYPE_3 && (record.getMedicine().getForm().getLabel().equalsIgnoreCase(ReminderTemplates.DosageForm.TYPE_3.getValues().get(0)) || record.getMedicine().getForm().getLabel().equalsIgnoreCase(ReminderTemplates.DosageForm.TYPE_3.getValues().get(1)))) {
                    String unitVal = record.getMedicine().getForm().getLabel().toLowerCase();
                    if (unitVal.equals("drops")) {
                        form = " (" + ReminderTemplates.localizedLabels[languageIndex][15] + ")";
                    } else {
                        form = " (" + unitVal + ")";
                    }
                } else if (dosageForm == ReminderTemplates.DosageForm.TYPE_5) {
                    isDal = true;
                }


                // Indices 11 and 12 force right-to-left output, and the field keeps that value for
                // later rows and later calls.
                if (languageIndex == 11 || languageIndex == 12) {
                    ltr = false;
                }

                // Each time slot follows one of two directions. Left to right, quantities are
                // joined with dashes and an absent slot prints 0, so morning 1, afternoon absent,
                // evening absent, night 1 gives 1 - 0 - 1 with a trailing space. Right to left,
                // each present slot prints quantity, form and its localized slot name from columns
                // 1 to 4, followed by a comma, and absent slots print nothing. With isDal, the
                // quantity gives way to a tick mark, or to the slot name alone.
                if (record.getMorning() != null) {
                    if (isDal && ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s - ", context.getString(R.string.symbol_tick_mark)));
                    } else if (isDal && !ltr) {
                        if (languageIndex == 11 || languageIndex == 12) {
                            // Indices 11 and 12 use U+060C, the Arabic comma, as the separator.
                            // Other right-to-left output uses an ASCII comma.
                            sb.append(String.format(Locale.getDefault(), "%s\u060c ", ReminderTemplates.localizedLabels[languageIndex][1]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s, ", ReminderTemplates.localizedLabels[languageIndex][1]));
                        }
                    } else if (ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s%s - ",
                                record.getMorning(), form));
                    } else {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s\u060c ", record.getMorning(), form, ReminderTemplates.localizedLabels[languageIndex][1]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s, ", record.getMorning(), form, ReminderTemplates.localizedLabels[languageIndex][1]));
                        }
                    }
                } else {
                    if (ltr) {
                        sb.append("0 - ");
                    }
                }

                if (record.getAfternoon() != null) {
                    if (isDal && ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s - ", context.getString(R.string.symbol_tick_mark)));
                    } else if (isDal && !ltr) {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s\u060c ", ReminderTemplates.localizedLabels[languageIndex][2]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s, ", ReminderTemplates.localizedLabels[languageIndex][2]));
                        }
                    } else if (ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s%s - ", record.getAfternoon(), form));
                    } else {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s\u060c ", record.getAfternoon(), form, ReminderTemplates.localizedLabels[languageIndex][2]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s, ", record.getAfternoon(), form, ReminderTemplates.localizedLabels[languageIndex][2]));
                        }
                    }

                } else {
                    if (ltr) {
                        sb.append("0 - ");
                    }
                }

                // Evening is stricter than the other slots: an empty string or 0 counts as absent.
                // An absent evening adds nothing even left to right, so the usual pattern has
                // three slots with an optional fourth.
                if (record.getEvening() != null && !record.getEvening().isEmpty() && !record.getEvening().equalsIgnoreCase("0")) {
                    if (isDal && ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s - ", context.getString(R.string.symbol_tick_mark)));
                    } else if (isDal && !ltr) {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s\u060c ", ReminderTemplates.localizedLabels[languageIndex][3]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s, ", ReminderTemplates.localizedLabels[languageIndex][3]));
                        }
                    } else if (ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s%s - ",
                                record.getEvening(), form));
                    } else {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s\u060c ", record.getEvening(), form, ReminderTemplates.localizedLabels[languageIndex][3]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s, ", record.getEvening(), form, ReminderTemplates.localizedLabels[languageIndex][3]));
                        }
                    }
                }

                if (record.getNight() != null) {
                    if (isDal && ltr) {
                        sb.append(String.format(Locale.getDefault(), "%s - ", context.getString(R.string.symbol_tick_mark)));
                    } else if (isDal && !ltr) {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s\u060c ", ReminderTemplates.localizedLabels[languageIndex][4]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s, ", ReminderTemplates.localizedLabels[languageIndex][4]));
                        }
                    } else if (ltr) {
                        // Night is the last slot, so left to right it ends with a space rather
                        // than a dash.
                        sb.append(String.format(Locale.getDefault(), "%s%s ", record.getNight(), form));
                    } else {
                        if (languageIndex == 11 || languageIndex == 12) {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s\u060c ", record.getNight(), form, ReminderTemplates.localizedLabels[languageIndex][4]));
                        } else {
                            sb.append(String.format(Locale.getDefault(), "%s%s %s, ", record.getNight(), form, ReminderTemplates.localizedLabels[languageIndex][4]));
                        }
                    }

                } else {
                    if (ltr) {
                        sb.append("0 ");
                    }
                }

                // Special conditions are translated through localizeCondition when a language is
                // chosen, then escaped and comma-joined. They print on the line below the dosage.
                StringBuilder specialConditions = new StringBuilder();
                if (record.getSpecialConditions() != null && record.getSpecialConditions().size() > 0) {
                    for (Category item : record.getSpecialConditions()) {
                        String sc = item.getTitle();
                        if (languageIndex > 0) {
                            sc = localizeCondition(item.getTitle());
                        }
                        sc = escape(sc);
                        if (specialConditions.length() == 0) {
                            specialConditions.append(sc);
                        } else {
                            specialConditions.append(String.format(Locale.getDefault(), ", %s", sc));
                        }
                    }
                }
                // The dosage is escaped as a whole after assembly. For right-to-left output in
                // indices 11 and 12, the embedding mark goes in front.
                String dosage = escape(sb.toString());
                if ((languageIndex == 11 || languageIndex == 12) && !ltr) {
                    dosage = rleMark + dosage;
                }
                // Removes the last two characters to drop the comma-space left by the last
                // right-to-left slot. Text ending in U+060C and a space doesn't match and is kept,
                // as is left-to-right text ending in a space.
                if (dosage.endsWith(",") || dosage.endsWith(", ")) {
                    dosage = dosage.substring(0, dosage.length() - 2);
                }

                String dosageDescription = dosage + "<br>" + specialConditions;
                String duration = "";
                // Duration is omitted when it is null or 0. For languageIndex above 0, days, weeks
                // and months are swapped for columns 0, 7 and 8 of the language row, and other
                // units print as stored.
                if (record.getDuration() != null && !record.getDuration().equalsIgnoreCase("0")) {
                    String duVal = record.getDurationUnit();
                    if (languageIndex > 0) {
                        if (duVal.equalsIgnoreCase(context.getString(R.string.option_days))) {
                            duVal = ReminderTemplates.localizedLabels[languageIndex][0].trim();
                        } else if (duVal.equalsIgnoreCase(context.getString(R.string.option_weeks))) {
                            duVal = ReminderTemplates.localizedLabels[languageIndex][7].trim();
                        } else if (duVal.equalsIgnoreCase(context.getString(R.string.label_months))) {
                            duVal = ReminderTemplates.localizedLabels[languageIndex][8].trim();
                        }
                    }
                    duration = escape(record.getDuration()) + " " + escape(duVal);

                    // Quantity appears only under its feature flag. An integer quantity prints as
                    // column 13's label, the number and the form, with tablet and capsule forms
                    // swapped for columns 11 and 12. A value that doesn't parse, such as 1 strip,
                    // is printed raw and escaped.
                    if (record.getQuantity() != null && !record.getQuantity().isEmpty() && FeatureFlags.showQuantity()) {
                        String quantity = "";
                        try {
                            int qtyValue = Integer.parseInt(record.getQuantity());
                            String formVal = record.getMedicine().getForm().getLabel();
                            if (formVal.equalsIgnoreCase("TABLET") || formVal.equalsIgnoreCase("DISPERSIBLE TABLET")) {
                                formVal = ReminderTemplates.localizedLabels[languageIndex][11].trim();
                            } else if (formVal.equalsIgnoreCase("CAPSULE")) {
                                formVal = ReminderTemplates.localizedLabels[languageIndex][12].trim();
                            }
                            quantity = String.format(Locale.getDefault(), "<br/ >%s: %d %s",
                                    ReminderTemplates.localizedLabels[languageIndex][13].trim(), qtyValue, escape(formVal));
                        } catch (Exception ex) {
                            quantity = "<br/ >" + escape(record.getQuantity());
                        }
                        duration += quantity;
                    }

                    // The embedding mark is applied to the duration for indices 11 and 12
                    // regardless of the ltr field.
                    if (languageIndex == 11 || languageIndex == 12) {
                        duration = rleMark + duration;
                    }
                }
                tasb.append("<tr>");
                // The bottom border goes on the last item of the list, or on every row when the
                // row-border setting is on. The last item may be a continuation row of a group.
                if (i + 1 == prescriptionItems.size() || FeatureFlags.isRowBordered()) {
                    tasb.append(String.format(Locale.getDefault(), "<td style='border-bottom: 1px solid #000000;'>%s</td>", rowSno));
                    // Highlighted rows wrap the description in a span using the configured
                    // highlight colour, and the span is closed inside the same cell.
                    if (record.isHighlightPrescription()) {
                        description = String.format(Locale.getDefault(), "<td style='border-bottom: 1px solid #000000;'>%s%s</span></td>", "<span style='background-color: " + FeatureFlags.getHighlightColor() + ";'>", description);
                    } else {
                        description = String.format(Locale.getDefault(), "<td style='border-bottom: 1px solid #000000;'>%s%s</td>", "", description);
                    }
                    tasb.append(description);
                    tasb.append(String.format(Locale.getDefault(), "<td style='border-bottom: 1px solid #000000;'>%s</td>", dosageDescription));
                    tasb.append(String.format(Locale.getDefault(), "<td style='border-bottom: 1px solid #000000;'>%s</td>", duration));
                } else {
                    tasb.append(String.format(Locale.getDefault(), "<td>%s</td>", rowSno));
                    if (record.isHighlightPrescription()) {
                        description = String.format(Locale.getDefault(), "<td>%s%s</span></td>", "<span style='background-color: " + FeatureFlags.getHighlightColor() + ";'>", description);
                    } else {
                        description = String.format(Locale.getDefault(), "<td>%s%s</td>", "", description);
                    }
                    tasb.append(description);
                    tasb.append(String.format(Locale.getDefault(), "<td>%s</td>", dosageDescription));
                    tasb.append(String.format(Locale.getDefault(), "<td>%s</td>", duration));
                }
                tasb.append("</tr>");
            }
        }
        tasb.append("</tbody></table>");
        return tasb;
    }

    /**
     * When VITALS_CHARTS is checked, embeds each chart as a base64 PNG image 1.5 inches high.
     * Existence is checked on the given path, but the image is read from the file FileManager
     * returns for the same name. Charts are therefore expected in the folder FileManager manages.
     * Failures are logged and that chart is skipped.
     */
    public final StringBuilder chartsHtml() {
        StringBuilder vcsb = new StringBuilder();
        if (PrintSection.VITALS_CHARTS.isChecked() && vitalsCharts != null && vitalsCharts.size() > 0) {
            vcsb.append("<div style='width: 100%; float:left; margin-top:10px;'>");
            vcsb.append("<p><b>Charts</b></p>");
            for (File file : vitalsCharts) {
                if (file != null && file.exists()) {
                    try {
                        File vcf = FileManager.getInstance().getFile(context, file.getName());
                        FileInputStream input = new FileInputStream(vcf);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bm = BitmapFactory.decodeStream(input, null, bmOptions);
                        input.close();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.PNG, 100, output);
                        byte[] bytes = output.toByteArray();
                        String base64Image = Base64.encodeToString(bytes, Base64.DEFAULT);

                        vcsb.append("<img style='height: 1.5in; margin-right: 4px;' src='data:image/png;base64," + base64Image + "'>");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            vcsb.append("</div>");
        }
        return vcsb;
    }

    /**
     * Builds the Vitals line from the ten standard parameters that formatInvestigations leaves
     * out. Blood pressure is collected separately and placed first, Temperature is shortened to
     * Temp, and the rest are comma-joined as name, value and localized name. BMI is added when
     * height and weight are both positive and the visit's setting value isn't Paediatrician. An
     * empty paragraph is always appended at the end, even when the section is off.
     */
    public final StringBuilder vitalsHtml() {
        StringBuilder vvsb = new StringBuilder();
        if (PrintSection.VITALS.isChecked() && prescription.getVitals() != null && prescription.getVitals().size() > 0) {
            RealmController controller = RealmController.getInstance();
            String settingId = controller.getDoctorCountry(prescription.getRealm());
            vvsb.append("<p> </p><div style='width: 100%; float:left'>");
            StringBuilder vsb = new StringBuilder();
            StringBuilder bpsb = new StringBuilder();
            double height = 0, weight = 0;
            for (VitalSign vital : prescription.getVitals()) {
                String vitalsName1 = vital.getParameter().getParamName();
                new StringBuilder().append("printDocument: vitalsName1: ").append(vitalsName1);
                if (vital.getParameter().getParamName().equalsIgnoreCase("BP-SYS") ||
                        vital.getParameter().getParamName().equalsIgnoreCase("BP-DIA") ||
                        vital.getParameter().getParamName().equalsIgnoreCase("Weight") ||
                        vital.getParameter().getParamName().equalsIgnoreCase("Height") ||
                        (vital.getParameter().getParamName().equalsIgnoreCase("Pulse") ||
                                vital.getParameter().getParamName().equalsIgnoreCase("Temperature") ||
                                vital.getParameter().getParamName().equalsIgnoreCase("Head Circumference") ||
                                vital.getParameter().getParamName().equalsIgnoreCase("SPO2") ||
                                vital.getParameter().getParamName().equalsIgnoreCase("RR") ||
                                vital.getParameter().getParamName().equalsIgnoreCase("Length"))) {
                    String vitalsName2 = vital.getParameter().getParamName();
                    new StringBuilder().append("printDocument: vitalsName2: ").append(vitalsName2);
                    // Systolic and diastolic build one reading. BP-SYS writes the label and value,
                    // and BP-DIA adds a slash, its value and the localized name, so 120 and 80
                    // print as 120/80. BP-SYS is put in front, so either may come first in the
                    // list; a reading with only BP-DIA gets the label when the line is written.
                    if (vital.getParameter().getParamName().equalsIgnoreCase("BP-SYS")) {
                        bpsb.insert(0, String.format(Locale.getDefault(), "%s: %s",
                                context.getString(R.string.label_blood_pressure_short_form), vital.getDisplayValue()));
                    } else if (vital.getParameter().getParamName().equalsIgnoreCase("BP-DIA")) {
                        bpsb.append(String.format(Locale.getDefault(), "/%s (%s)",
                                vital.getDisplayValue(), vital.getParameter().resolveUnit(settingId)));
                    } else {
                        String val = vital.getParameter().getParamName();
                        if (val.equalsIgnoreCase("TEMPERATURE")) {
                            val = "Temp";
                        }
                        if (vsb.length() == 0) {
                            vsb.append(String.format(Locale.getDefault(),
                                    "%s: %s (%s)",
                                    val, vital.getDisplayValue(), vital.getParameter().resolveUnit(settingId)));
                        } else {
                            vsb.append(String.format(Locale.getDefault(),
                                    ", %s: %s (%s)",
                                    val, vital.getDisplayValue(), vital.getParameter().resolveUnit(settingId)));
                        }
                        // The raw height and weight values are kept for BMI, and a later entry for
                        // the same parameter overwrites an earlier one.
                        if (vital.getParameter().getParamName().equalsIgnoreCase("Height")) {
                            height = vital.getValue();
                        }
                        if (vital.getParameter().getParamName().equalsIgnoreCase("Weight")) {
                            weight = vital.getValue();
                        }
                    }
                }
            }
            // BMI treats height as centimetres: height 170 and weight 65 give 1.7 m, and 65 / 2.89
            // is about 22.5. The leading comma always follows an entry, because height and weight
            // were themselves added to the line. PaymentAmount only carries the name, value and
            // unit for formatAmount.
            String specialty = RealmController.getInstance().getDoctorPracticeType(prescription.getRealm());
            if (!specialty.equalsIgnoreCase("Paediatrician")) {
                if (height > 0 && weight > 0) {
                    PaymentAmount paymentAmount = new PaymentAmount();
                    paymentAmount.setTimestamp(0);
                    paymentAmount.setName("BMI");
                    paymentAmount.setDescription("Kg/m<sup>2</sup>");
                    double heightM = height / 100;
                    double bmi = weight / (heightM * heightM);
                    paymentAmount.setAmount(bmi);
                    vsb.append(String.format(Locale.getDefault(),
                            ", %s: %s %s",
                            paymentAmount.getName(), paymentAmount.formatAmount(), paymentAmount.getDescription()));
                }
            }
            // With a blood pressure reading, the line shows BP first, then a comma, then the other
            // vitals.
            if (vsb.toString().length() > 0 || bpsb.length() > 0) {
                vvsb.append("<b>Vitals: </b>");
                if (bpsb.length() > 0) {
                    if (bpsb.charAt(0) == '/')
                        bpsb.insert(0, context.getString(R.string.label_blood_pressure_short_form) + ": ");
                    vvsb.append(vsb.length() > 0 ? String.format(Locale.getDefault(), "%s, %s", bpsb, vsb.toString()) : bpsb.toString());
                } else {
                    vvsb.append(vsb.toString());
                }
                vvsb.append("<br /><br />");
            }
            vvsb.append("</div>");
        }
        vvsb.append("<p></p>");
        return vvsb;
    }

    /**
     * Builds the HTML and passes it to the base class to print, along with the teleconsultation
     * flag. While a sync is running a warning toast appears first, but printing still goes ahead.
     * Exceptions are logged and reported with a toast, and nothing is returned to the caller.
     */
    public void printPrescription() {
        try {
            String html = buildHtml();
            boolean isTeleconsultation = prescription.getVisitMode() != null && prescription.getVisitMode().name().equalsIgnoreCase(ReminderTemplates.ConsultationMode.TELECONSULTATION.name());
            if (AppUtils.syncInProgress) {
                Toast.makeText(context, context.getString(R.string.msg_free_forever_prescription_warning), Toast.LENGTH_SHORT).show();
            }
            super.loadAndPrint(html, DocumentType.PRESCRIPTION, isTeleconsultation);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.msg_error_printing_prescription),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
