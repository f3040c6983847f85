/*
 * Builds the HTML body of a patient's immunization record and prints it through the inherited
 * loadAndPrint, which adds the letterhead, the signature footer and the page margins. The body
 * holds today's date, an optional patient id, the name with a gender initial, the birth date and
 * age, and a numbered table of given vaccines with their dose dates and notes. When a next date
 * and a non-blank recommendation are both supplied, it also holds the next vaccination date and
 * the recommended vaccines. The constructor only stores its inputs, and the patient is read when
 * printImmunization calls the builder.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;

import app.clinic3.ImmunizationRecord;
import app.clinic3.Patient;

import in.lanbemex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;

public class ImmunizationDocument extends PrintableDocument {

    /**
     * Supplies string resources and age formatting here; the same context goes to the superclass
     * for printing.
     */
    private final Context viewContext;
    private final Patient patient;
    private final String recommendedVaccines;
    /**
     * Holds the constructor's expectedNextDate, which is printed as the next vaccination date and
     * not as a past dose.
     */
    private final Date lastDoseDate;

    public ImmunizationDocument(Context context,
                                Patient patient,
                                Date expectedNextDate,
                                String recommendationText) {
        // The patient's clinic uploadedAt value becomes the clinic id, which the superclass
        // matches against the doctor's clinics for the clinic header, so the patient must have a
        // clinic.
        super(context, patient.getClinic().getUploadedAt());
        this.viewContext = context;

        this.patient = patient;
        this.lastDoseDate = expectedNextDate;
        this.recommendedVaccines = recommendationText;
    }

    private String buildImmunizationHtml() throws Exception {

        StringBuilder history = new StringBuilder();
        Date today = new Date();
        // Locale.ENGLISH keeps the weekday and month abbreviations in English whatever the device
        // language is.
        String date = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).format(today);
        String dateTextFormat = "<div align='right'>%s: %s</div>";
        history.append(String.format(Locale.getDefault(), dateTextFormat,
                viewContext.getString(R.string.label_date), date));

        // prescriptionSettings is inherited and loaded at construction. The id shown is the custom
        // OPD id if it is non-empty, else the indexed id if it is non-zero, else the updated-at
        // value.
        if (prescriptionSettings.getIncludePatientId()) {
            if (patient.getCustomOpdId() != null && ! patient.getCustomOpdId().isEmpty()) {
                history.append(String.format(Locale.getDefault(), "<p><b>Id: </b>%s</p>", htmlText(patient.getCustomOpdId())));
            }
            else if (patient.getFirebaseIndexedId() != 0) {
                history.append(String.format(Locale.getDefault(), "<p><b>UID: </b>%s</p>", patient.getFirebaseIndexedId()));
            }
            else {
                history.append(String.format(Locale.getDefault(), "<p><b>Id: </b>%s</p>", patient.getUpdatedAtValue()));
            }
        }

        // Only the first character of gender is shown, so gender needs at least one character
        // because substring(0, 1) throws on an empty string.
        history.append(String.format(Locale.getDefault(), "<span>Name: %s (%s)</span>",
                htmlText(patient.getPatientName()), htmlText(patient.getGender().substring(0, 1))));

        // The block is written when either the birth date or the age is positive; inside it the
        // age is always appended, and the birth date only when it is positive.
        if (patient.getBirthDate() > 0
                || patient.getAgeValue() > 0) {
            history.append("<br>");
            history.append("<span>");
            if (patient.getBirthDate() > 0) {
                history.append(String.format(Locale.getDefault(), "Date Of Birth: %s",
                        AppUtils.formatIntDate(patient.getBirthDate())));
            }

            history.append(String.format(Locale.getDefault(), "Age: %s", patient.formatAge(viewContext)));
            history.append("</span>");
        }

        history.append("<br><br>");


        history.append("<table columns='3' style='width: 100%;' cellpadding='4px'><tbody>");

        history.append(TABLE_ROW);

        String headerCellFormat = "<th align='left'>%s</th>";

        history.append(String.format(headerCellFormat, "Given Vaccines"));
        history.append(String.format(headerCellFormat, "Given On Date"));
        history.append(String.format(headerCellFormat, "Batch No., Notes etc."));

        history.append("</tr>"); // Header

        int medCount = 0;

        // The row placeholders are the running number, the vaccine text, the dose date and the
        // note; medCount is pre-incremented, so the first row is numbered 1.
        String dataCellFormat = TABLE_ROW + "<td>%d. %s</td><td>%s</td><td>%s</td></tr>";

        for (ImmunizationRecord history1 : patient.getImmunizations()) {

            int todayDate = AppUtils.dateToInt(new Date());

            StringBuilder doseDate = new StringBuilder(AppUtils.formatIntDate(history1.getDateGivenDays()));

            // A dose counts as advanced when its day value is later than today's, compared as the
            // ints that AppUtils.dateToInt produces, and its date cell then gets the " / Advanced"
            // suffix.
            boolean isAdvanced = history1.getDateGivenDays() > todayDate;

            if (isAdvanced)
                doseDate.append(" / Advanced");

            history.append(String.format(Locale.getDefault(), dataCellFormat,
                    ++medCount, htmlText(history1.getImmunizationValue().getTextValue()),
                    doseDate,
                    htmlText(history1.getExtraNoteText())));
        }

        history.append("</table>");

        history.append("</tbody>");

        // The next-date section needs both a date and a recommendation that is not blank after
        // trimming; otherwise it is left out.
        if (lastDoseDate != null
                && recommendedVaccines != null
                && recommendedVaccines.trim().length() > 0){

            history.append("<br>");

            // The date passes through dateToInt and then formatIntDate, so it prints in the same
            // format as the dates in the table.
            history.append(String.format(Locale.getDefault(), "<b>Next Vaccination Date: %s</b><br/>",
                    AppUtils.formatIntDate(AppUtils.dateToInt(lastDoseDate))));

            history.append(String.format(Locale.getDefault(), "<b>Recommended Vaccines: %s</b>",
                    htmlText(recommendedVaccines.trim())));

        }

        history.append("<br><br><br>");
        history.append("</p>");

        return history.toString();
    }


    /**
     * A null stays null, and String.format then prints it as the text "null"; other text has its
     * HTML special characters encoded.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Any exception from building the HTML is caught and logged, and in that case nothing is
     * printed.
     */
    public void printImmunization() {

        try {
            super.loadAndPrint(buildImmunizationHtml(), DocumentType.IMMUNIZATION, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
