/*
 * Builds a fitness certificate as an HTML string from one saved visit and sends it to the
 * inherited print path. buildCertificateHtml reads the certificate form data, the patient and the
 * visit's vitals and complaints, then appends sections in a fixed order: title, examination line,
 * vitals, complaints, history, illnesses, vision, hearing, other diseases, vaccination, the
 * fitness statement, and finally signature, place and date. The form's include flags decide which
 * optional sections appear. The pronouns chosen from the salutation are reused in every sentence
 * that follows. printCertificate only joins the build step to loadAndPrint and swallows any
 * failure.
 */
package app.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import app.clinic2.PaymentAmount;

import app.clinic3.FitnessCertificate;
import app.clinic3.Patient;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.Symptom;
import app.clinic3.VitalSign;

import app.data.RealmController;

import app.patient.CertificateData;

import app.util.AppUtils;

import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.R;

import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CertificatePrinter extends PrintableDocument {

    /**
     * Source of the certificate form data, the patient and the patient visit that supplies the
     * vitals and complaints.
     */
    public final FitnessCertificate visit;
    /**
     * Context used for string resources and for formatting the patient's age.
     */
    public final Context context2;

    /**
     * The base document receives the clinic id of the visit's patient visit, so the visit must
     * already be linked to a patient visit.
     */
    public CertificatePrinter(Context context, FitnessCertificate visit) {
        super(context, visit.getPatientVisit().getClinicId());
        this.context2 = context;
        this.visit = visit;
    }

    /**
     * Returns the certificate body as HTML, with each section appended to one builder in print
     * order. The sections read the form, the patient and the visit directly and do not depend on
     * one another, except that the pronoun pair set at the start feeds every later sentence. Both
     * the salutation and the work duty type are compared with a method call, so they must be
     * present.
     */
    @NonNull
    public final String buildCertificateHtml() {
        app.patient.FitnessCertificate certificate = visit.getFitnessCertificateData();
        boolean isMale;
        String he, his;
        // Only the Mr and Master salutations give male pronouns, with case ignored. Any other
        // value, including an unknown one, falls to She/Her.
        isMale = certificate.getPatientSalutation().equalsIgnoreCase(app.patient.FitnessCertificate.Salutation.Mr.getSalutationString()) || certificate.getPatientSalutation().equalsIgnoreCase(CertificateData.ChildTitle.Master.getSalutationString());
        if (isMale) {
            he = "He";
            his = "His";
        } else {
            he = "She";
            his = "Her";
        }
        Patient patient = visit.getPatient();
        StringBuilder builder = new StringBuilder();
        Date now = new Date();
        // An English locale keeps the month abbreviation stable, for example 05-Mar-2024, whatever
        // the device language.
        SimpleDateFormat dd_MMM_yyyy = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String printDate = dd_MMM_yyyy.format(now);
        String visitDateString = AppUtils.formatIntDate(visit.getPatientVisit().getVisitDate());
        String age = patient.formatAge(context2);
        // The title comes from a string resource and is upper-cased with the default locale.
        builder.append(String.format(Locale.getDefault(), "<h3><center><b><u>%s</u></b></center></h3>", context2.getString(R.string.text_fitness_certificate).toUpperCase()));
        builder.append("<p>");
        builder.append(String.format(Locale.getDefault(), "This is to certify that I have carefully examined <b>%s %s</b> (Age - %s) on %s",
                certificate.getPatientSalutation(), certificate.getPatientName(), age, visitDateString));
        builder.append(".</p>");
        String bp = "";
        RealmList<VitalSign> vitals = this.visit.getPatientVisit().getVitals();
        // The wrapper div and paragraph are written whenever the list has entries, even if none of
        // them are on the allowed list below. In that case the section header stays out, but the
        // empty wrapper remains.
        if (vitals != null && this.visit.getPatientVisit().getVitals().size() > 0) {
            builder.append("<p>");
            builder.append("<div style='width: 100%; float:left'>");
            StringBuilder vitalsString = new StringBuilder();
            double height = 0;
            double weight = 0;
            // The doctor's country selects which unit each vital parameter reports through
            // resolveUnit.
            String referenceRangeId = RealmController.getInstance().getDoctorCountry(this.visit.getRealm());
            String vitalsName = "";
            for (VitalSign v : this.visit.getPatientVisit().getVitals()) {
                new StringBuilder().append("printDocument: vitalsName1: ").append(v.getParameter().getParamName());
                // Only these ten parameter names are printed, matched without regard to case. Any
                // other vital is skipped silently.
                if (v.getParameter().getParamName().equalsIgnoreCase("BP-SYS") ||
                        v.getParameter().getParamName().equalsIgnoreCase("BP-DIA") ||
                        v.getParameter().getParamName().equalsIgnoreCase("Weight") ||
                        v.getParameter().getParamName().equalsIgnoreCase("Height") ||
                        v.getParameter().getParamName().equalsIgnoreCase("Pulse") ||
                        v.getParameter().getParamName().equalsIgnoreCase("Temperature") ||
                        v.getParameter().getParamName().equalsIgnoreCase("Head Circumference") ||
                        v.getParameter().getParamName().equalsIgnoreCase("SPO2") ||
                        v.getParameter().getParamName().equalsIgnoreCase("RR") ||
                        v.getParameter().getParamName().equalsIgnoreCase("Length")) {
                    // Systolic starts the blood pressure text and diastolic appends to it, so the
                    // pair reads "BP: 120/80 (range)". Either may come first in the list; the
                    // label is written once and systolic is placed ahead of diastolic.
                    if (v.getParameter().getParamName().equalsIgnoreCase("BP-SYS")) {
                        // When diastolic arrived first, bp already holds "label: /80 (unit)". The
                        // label prefix is cut off and the systolic value is placed before the
                        // rest, so "/80 (unit)" becomes "label: 120/80 (unit)".
                        bp = context2.getString(R.string.label_blood_pressure_short_form) + ": " + v.getDisplayValue()
                                + (bp.isEmpty() ? "" : bp.substring((context2.getString(R.string.label_blood_pressure_short_form) + ": ").length()));
                    } else if (v.getParameter().getParamName().equalsIgnoreCase("BP-DIA")) {
                        // When no systolic has been seen yet, the label is written here, and a
                        // later systolic inserts its value after it.
                        bp = (bp.isEmpty() ? context2.getString(R.string.label_blood_pressure_short_form) + ": " : bp)
                                + "/" + v.getDisplayValue() + " (" + v.getParameter().resolveUnit(referenceRangeId) + ")";
                    } else {
                        // Temperature is shortened to "Temp". Every other name is printed exactly
                        // as stored.
                        if (v.getParameter().getParamName().equalsIgnoreCase("TEMPERATURE"))
                            vitalsName = "Temp";
                        else
                            vitalsName = v.getParameter().getParamName();
                        // Entries are joined with ", " so that the first entry has no leading
                        // separator.
                        if (vitalsString.length() == 0) {
                            vitalsString.append(vitalsName + ": " + v.getDisplayValue() + " (" + v.getParameter().resolveUnit(referenceRangeId) + ")");
                        } else {
                            vitalsString.append(", " + vitalsName + ": " + v.getDisplayValue() + " (" + v.getParameter().resolveUnit(referenceRangeId) + ")");
                        }
                        // The raw numbers are kept for BMI. If a name repeats, the last value in
                        // the list wins.
                        if (v.getParameter().getParamName().equalsIgnoreCase("Height")) {
                            height = v.getValue();
                        }
                        if (v.getParameter().getParamName().equalsIgnoreCase("Weight")) {
                            weight = v.getValue();
                        }
                    }
                }
            }
            // Height is divided by 100, so it is read as centimetres and weight as kilograms,
            // matching the Kg/m² label. For example, 170 and 65 give 65 / (1.7 × 1.7) ≈ 22.49
            // before formatting. A missing or zero value for either one drops the BMI.
            if (height > 0 && weight > 0) {
                // BMI is formatted through the amount holder
                PaymentAmount bmi = new PaymentAmount();
                bmi.setTimestamp(0);
                bmi.setName("BMI");
                bmi.setDescription("Kg/m<sup>2</sup>");
                bmi.setAmount(weight / ((height / 100) * (height / 100)));
                vitalsString.append(", " + bmi.getName() + ": " + bmi.formatAmount() + " " + bmi.getDescription());
            }
            // The bold header is written only when at least one vital or blood pressure text was
            // collected.
            if (vitalsString.toString().length() > 0 || bp.length() > 0) {
                builder.append("<b>Vitals during examination: </b>");
                // Blood pressure is printed ahead of the other vitals. When bp is set but
                // vitalsString is empty, no separator is added.
                if (bp.length() > 0) {
                    builder.append(vitalsString.length() > 0 ? (bp + ", " + vitalsString.toString()) : bp);
                } else {
                    builder.append((vitalsString.toString()));
                }
                builder.append("<br />");
            }
            builder.append("</div>");
            builder.append("</p><br/>");
        }
        // Complaints are printed only when the form asks for them and the visit has at least one.
        if (certificate.isIncludeChiefComplaints() && this.visit.getPatientVisit().getComplaints() != null && this.visit.getPatientVisit().getComplaints().size() > 0) {
            builder.append("<div style='width: 100%; float:left; margin-top:15px;'>");
            builder.append("<span><b>" + context2.getString(R.string.prompt_complaints) + ":</b></span><br>");
            StringBuilder listBuilder = new StringBuilder();
            String durationUnitName;
            builder.append("<ul>");
            for (Symptom s : this.visit.getPatientVisit().getComplaints()) {
                // A complaint with no duration unit is printed with its original case. Complaints
                // with a duration are upper-cased together with the duration.
                if (s.getDurationUnit() == null) {
                    listBuilder.append(String.format("<li>%s</li>", s.getComplaint().getText()));
                } else {
                    durationUnitName = s.getDurationUnit();
                    // For a duration of exactly 1, the last character of the unit is dropped, so
                    // "Days" prints as "1 DAY". The duration is rounded to a whole number by %.0f.
                    if (s.getDuration() == 1) {
                        durationUnitName = durationUnitName.substring(0, durationUnitName.length() - 1);
                    }
                    listBuilder.append(String.format(Locale.getDefault(), "<li>%s (%.0f %s)</li>", s.getComplaint().getText()
                            .toUpperCase(), s.getDuration(), durationUnitName.toUpperCase()));
                }
            }
            builder.append(listBuilder);
            builder.append("</ul>");
            builder.append("</div>");
        }
        if (certificate.isIncludePatientHistory()) {
            // Every history type is visited in enum order. A type that matches none of the
            // branches below keeps an empty list and is skipped.
            for (PatientHistoryActivity.HistoryType type : PatientHistoryActivity.HistoryType.values()) {
                // The patient's records are copied into a new list, so the collection in use is
                // the same for every branch below.
                RealmList<PatientHistoryRecord> patientHistoryRecords = new RealmList<PatientHistoryRecord>();
                if (type == PatientHistoryActivity.HistoryType.FAMILY_HISTORY) {
                    patientHistoryRecords.addAll(patient.getFamilyHistory());
                } else if (type == PatientHistoryActivity.HistoryType.BIRTH_HISTORY) {
                    patientHistoryRecords.addAll(patient.getBirthHistory());
                } else if (type == PatientHistoryActivity.HistoryType.RISK_HISTORY) {
                    patientHistoryRecords.addAll(patient.getRiskHistory());
                } else if (type == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
                    patientHistoryRecords.addAll(patient.getSurgicalHistory());
                } else if (type == PatientHistoryActivity.HistoryType.LMP_HISTORY) {
                    patientHistoryRecords.addAll(patient.getLmpHistory());
                } else if (type == PatientHistoryActivity.HistoryType.OTHER_HISTORY) {
                    patientHistoryRecords.addAll(patient.getOtherHistory());
                }
                if (!patientHistoryRecords.isEmpty()) {
                    builder.append("<div style='width: 100%; float:left; margin-top:15px; margin-bottom:15px;'>");
                    builder.append("<span><b>" + type.getDisplayName() + ":</b></span><br>");
                    StringBuilder historyString = new StringBuilder();
                    for (int index = 0; index < patientHistoryRecords.size(); index++) {
                        PatientHistoryRecord record = patientHistoryRecords.get(index);
                        if (type == PatientHistoryActivity.HistoryType.SURGICAL_HISTORY) {
                            String place = "";
                            String date = "";
                            // Surgical entries add " at place" only for a non-empty place, and "
                            // on date" only for a non-zero date. Zero is treated as no date.
                            if (record.getPlace() != null && !record.getPlace().isEmpty())
                                place = " at " + record.getPlace();
                            if (record.getDate() != 0)
                                date = " on " + AppUtils.formatIntDate(record.getDate());
                            historyString.append(String.format(Locale.getDefault(), "\u2022 %s%s%s",
                                    record.getHistory().getHistoryName(),
                                    place,
                                    date));
                        } else {
                            historyString.append(String.format(Locale.getDefault(), "\u2022 %s", record.getHistory().getHistoryName()));
                        }
                        historyString.append("<br/>");
                    }
                    builder.append(historyString.toString());
                    builder.append("</div>");
                    builder.append("<br/>");
                }
            }
        }
        // The illness list is a single string, not a collection. It stays empty when absent, and
        // then the illness paragraph is skipped.
        String diseases = "";
        if (certificate.getIllnessNameList() != null && !certificate.getIllnessNameList().isEmpty()) {
            diseases = certificate.getIllnessNameList();
            // The stored spelling "Asthama" is printed as "Asthma".
            if (diseases.contains("Asthama")) {
                diseases = diseases.replace("Asthama", "Asthma");
            }
            // The word "Other" is removed and the free-text illness is appended in its place. When
            // "Other" was the only entry, the free text replaces the list entirely.
            if (diseases.contains("Other")) {
                diseases = diseases.replace("Other", "");
                if (diseases.isEmpty()) {
                    diseases = certificate.getOtherIllness();
                } else {
                    diseases = diseases + certificate.getOtherIllness();
                }
            }
        }
        if (!diseases.isEmpty()) {
            builder.append("<p>");
            // This produces a sentence such as "He <condition> <illnesses>", with the condition
            // wording taken from the form.
            builder.append(String.format(Locale.getDefault(), "%s %s %s", he, certificate.getSufferingCondition(), diseases));
            if (certificate.isIllnessUnderControl()) {
                builder.append(" which is under control by medicines.");
            }
            builder.append("</p>");
        }
        if (certificate.isIncludeVisionAbility()) {
            builder.append("<p>");
            builder.append("<span><b>" + context2.getString(R.string.caption_vision) + ":</b></span><br>");
            // The vision figures in this sentence are fixed text. Only the correction wording
            // comes from the form, and it is lower-cased.
            builder.append(String.format(Locale.getDefault(), "\u2022 %s eyesight is - farsight vision 6/6, near vision 0.6 %s correction.", his, certificate.getWithVisionCorrection().toLowerCase()));
            builder.append("<br/>");
            builder.append(String.format(Locale.getDefault(), "\u2022 %s is %s from color blindness and %s to identify and distinguish colors.", he, certificate.getSufferingFromColorBlindness().toLowerCase(), certificate.getAbleToIdentifyColors().toLowerCase()));
            builder.append("<br/>");
            builder.append(String.format(Locale.getDefault(), "\u2022 %s %s read and understand display in %s alphabets and numerals.", he, certificate.getCanReadDisplay().toLowerCase(), certificate.getReadingLanguage()));
            builder.append("</p>");
        }
        if (certificate.isIncludeHearingAbility()) {
            builder.append("<p>");
            builder.append("<span><b>" + context2.getString(R.string.caption_hearing) + ":</b></span><br>");
            builder.append(String.format(Locale.getDefault(), "\u2022 %s is %s from hearing defect and is %s to hear and respond to spoken voice and alarms.",
                    he, certificate.getSufferingFromHearingDefect().toLowerCase(), certificate.getAbleToHearVoice().toLowerCase()));
            builder.append("</p>");
        }
        if (certificate.getOtherMajorDiseases() != null && !certificate.getOtherMajorDiseases().isEmpty()) {
            builder.append("<p>");
            builder.append("Other Major Diseases: " + certificate.getOtherMajorDiseases());
            builder.append("</p>");
        }
        if (certificate.isNecessaryVaccinationTaken()) {
            builder.append("<p>");
            builder.append(he + " has taken all necessary vaccination.");
            builder.append("</p>");
        }
        builder.append("<p>");
        // The duty type "Other" is replaced by the free-text duty the user entered.
        String purpose = certificate.getWorkDutyType();
        if (purpose.equalsIgnoreCase("Other")) purpose = certificate.getWorkDutyTypeOther();
        // The fitness statement is always printed, whatever the include flags say.
        builder.append(String.format(Locale.getDefault(), "I certify that %s %s is %s %s for %s", certificate.getPatientSalutation(), certificate.getPatientName(),
                certificate.getFitForWork(), certificate.getHealthFitnessParams().toLowerCase(), purpose));
        builder.append("</p>");
        if (certificate.isIncludePatientSignature()) {
            builder.append("<br/><br/>");
            builder.append("<p>");
            builder.append("Patient signature/Thumb impression __________________");
            builder.append("</p>");
        }
        builder.append("<br />");
        builder.append("<p><b>Place :</b></p>");
        // The date printed here is the date of printing, not the visit date shown in the
        // examination line.
        builder.append(String.format(Locale.getDefault(), "<p><b>Date : %s</b></p>", printDate));
        return builder.toString();
    }

    /**
     * Any exception from building or printing is only written to the stack trace, so a failure
     * produces no output and gives the caller no signal.
     */
    public void printCertificate() {
        try {
            String htmlString = buildCertificateHtml();
            super.loadAndPrint(htmlString, DocumentType.MEDICAL_CERTIFICATE, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
