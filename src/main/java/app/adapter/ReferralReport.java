/*
 * Builds an HTML referral letter addressed to the consultant named on a ReferralLetter and prints
 * it as a REFERRAL document. The constructor pulls the patient, visit and consultant out of the
 * referral once. buildHtml dates the letter with the visit date and introduces the patient by
 * name, gender and age, adding the referral remarks when present. Depending on two flags of the
 * referral, it may also list the visit's diagnoses and the patient's allergies. generate prints
 * the result and, on failure, also tells the user with a toast.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.clinic3.Consultant;
import app.clinic3.Diagnosis;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.clinic3.ReferralLetter;

import in.lanbemex.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;

public class ReferralReport extends PrintableDocument {
  public final Patient patient;
  public final Visit consultation;
  public final Consultant doctor2;
  public final ReferralLetter referral;
  public final Context context6;

  public ReferralReport(Context context, ReferralLetter referral) {
    // The referral's visit supplies both the clinic id for the parent and the date printed on the
    // letter, so it must be non-null.
    super(context, referral.getVisitValue().getClinicId());
    this.context6 = context;
    this.referral = referral;
    this.patient = referral.getPatientValue();
    this.consultation = referral.getVisitValue();
    this.doctor2 = referral.getConsultantValue();
  }

  public final String buildHtml() throws Exception {
    StringBuilder content = new StringBuilder();
    Date now = AppUtils.intToDate(consultation.getVisitDate());
    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
    String displayDate = sdf2.format(now);

    content.append(String.format(Locale.getDefault(), "<div align='right'>%s: %s</div>", context6.getString(R.string.label_date), displayDate));

    content.append(String.format(Locale.getDefault(), "<h3><center><b>%s</b></center></h3>", context6.getString(R.string.label_referral_letter)));
    content.append(String.format(Locale.getDefault(), "<span>Dear Dr. %s<span>", htmlText(doctor2.getNameValue())));
    content.append("<br><br>");

    String age = "";
    // Age is formatted only when a birth date or an age value is set; otherwise an empty string
    // goes into the italic slot.
    if(patient.getBirthDate() > 0 || patient.getAgeValue() > 0) {
      age = patient.formatAge(context6);
    }

    // Remarks are added, escaped and preceded by two line breaks, only when non-null; an empty
    // string still adds the breaks.
    content.append(String.format(Locale.getDefault(), "I am referring my patient <b>%s</b> / %s <i>%s</i>, under your care.%s", htmlText(patient.getPatientName()), htmlText(patient.getGender()), htmlText(age), referral.getRemarksValue() != null ? " <br /><br />" + htmlText(referral.getRemarksValue()) : ""));

    // Diagnoses are listed only when isUrgentValue is true and the visit has at least one. Each
    // name is escaped before the list is joined with ", ".
    if(referral.isUrgentValue() && consultation.getDiagnoses() != null && !consultation.getDiagnoses().isEmpty()) {
      content.append("<br><br>");
      ArrayList<String> diagnosis = new ArrayList<>();
      for ( Diagnosis d : consultation.getDiagnoses()) {
        diagnosis.add(htmlText(d.getDiagnosisName()));
      }
      String allDiagnosis = TextUtils.join(", ", diagnosis);
      content.append(String.format(Locale.getDefault(), "<b>Diagnosis: </b>%s", allDiagnosis));
    }

    // Allergies follow the same pattern, gated by isReviewedValue and a non-empty allergy list on
    // the patient.
    if(referral.isReviewedValue() && patient.getAllergies() != null && !patient.getAllergies().isEmpty()) {
      content.append("<br><br>");
      ArrayList<String> allergies = new ArrayList<>();
      for ( LevelEntry entry : patient.getAllergies()) {
        allergies.add(htmlText(entry.getText()));
      }
      String allAllergies = TextUtils.join(", ", allergies);
      content.append(String.format(Locale.getDefault(), "<b>Allergies: </b>%s", allAllergies));
    }

    content.append("<br><br>")
           .append("<i>Kindly let me know if you need more information.</i> Thank You.")
           .append("</p>");

    return content.toString();
  }

  private static String htmlText(Object value) {
    return value == null ? null : TextUtils.htmlEncode(String.valueOf(value));
  }

  public void generate() {
    try {
      super.loadAndPrint(
              this.buildHtml(),
              DocumentType.REFERRAL,
              false
      );
    } catch (Exception e) {
      e.printStackTrace();
      // Besides the stack trace, the failure is shown as a long toast using the context stored at
      // construction.
      Toast.makeText(context6, "Unable to print the referral letter", Toast.LENGTH_LONG).show();
    }
  }
}
