/*
 * Builds the HTML body of a medical certificate from a visit's certificate data and prints it
 * through the inherited loadAndPrint as a MEDICAL_CERTIFICATE document. buildHtml reads the
 * CertificateData once. It picks male or female wording from the salutation, and past or present
 * wording by comparing today with the rest period. It then appends paragraphs in a fixed order:
 * heading, treatment, optional rest, optional fitness, optional remarks, optional patient
 * signature, then place and today's date. generate is the entry point and only logs a failure.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;

import app.clinic3.MedicalCertificate;

import app.patient.CertificateData;

import in.lanbemex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;

public class CertificateReport extends PrintableDocument {

  public final Context context3;
  public final MedicalCertificate medicalCertificate;

  public CertificateReport(Context context, MedicalCertificate medicalCertificate) {
    // The clinic id given to the parent comes from the certificate's visit, so the visit must be
    // non-null when a report is built.
    super(context, medicalCertificate.getVisitValue().getClinicId());
    this.context3 = context;
    this.medicalCertificate = medicalCertificate;
  }

  public final String buildHtml() throws Exception {

    CertificateData certificate = medicalCertificate.getCertificateData();
    // Only the Mr and Master salutations count as male; every other salutation gets the female
    // wording strings below.
    boolean isMale = certificate.getPatientSalutation() == CertificateData.ChildTitle.Mr || certificate.getPatientSalutation() == CertificateData.ChildTitle.Master;
    StringBuilder content = new StringBuilder();
    Date now = new Date();
    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
    String todayDate = format.format(now);
    int today = AppUtils.dateToInt(now);
    // Last day of the advised rest decides between past and present wording
    int satrtDate = certificate.getRestDateType() == CertificateData.CertificateDateMode.On ? certificate.getRestDateOn() : certificate.getRestDateFrom();
    // Example: rest from day A to day B with the end date included compares today with B, so
    // past-tense strings appear only once B has gone by. Without an end date the comparison uses
    // A. In On mode it uses the single rest date.
    if (certificate.getRestDateType() != CertificateData.CertificateDateMode.On && certificate.isRestDateToIncluded()) {
      satrtDate = certificate.getRestDateTo();
    }

    // The heading resource string is uppercased before being wrapped in the centred, bold,
    // underlined heading.
    content.append(String.format(Locale.getDefault(), "<h3><center><b><u>%s</u></b></center></h3>", context3.getString(R.string.text_medical_certificate).toUpperCase()));
    content.append("<p>");
    // Patient name and treatment go through htmlText so their special characters are escaped; the
    // salutation string is inserted as is.
    content.append(String.format(Locale.getDefault(), "This is to certify that <b>%s %s</b> has been under my treatment for %s ", certificate.getPatientSalutation().getSalutationString(), htmlText(certificate.getPatientName()), htmlText(certificate.getTreatment())));
    // Treatment wording is either "on <date>", or "from <date>" with "to <date>" added only when
    // the end date is included.
    if (certificate.getTreatmentDateType() == CertificateData.CertificateDateMode.On) {
      content.append(String.format(Locale.getDefault(), "on %s", AppUtils.formatIntDate(certificate.getTreatmentDateOn())));
    } else {
      content.append(String.format(Locale.getDefault(), "from %s ", AppUtils.formatIntDate(certificate.getTreatmentDateFrom())));
      if (certificate.isTreatmentDateToIncluded()) {
        content.append(String.format(Locale.getDefault(), "to %s", AppUtils.formatIntDate(certificate.getTreatmentDateTo())));
      }
    }

    content.append(".");
    content.append("</p>");

    // The rest paragraph depends only on the rest-from flag, even in On mode, where the from date
    // itself is never printed.
    if (certificate.isRestDateFromIncluded()) {
      content.append("<p>");
      if (isMale)
        if (today > satrtDate) content.append(context3.getString(R.string.text_advised_rest_male_past)); else content.append(context3.getString(R.string.text_advised_rest_male));
      else
        if (today > satrtDate)content.append(context3.getString(R.string.text_advised_rest_female_past)); else content.append(context3.getString(R.string.text_advised_rest_female));

      if (certificate.getRestDateType() == CertificateData.CertificateDateMode.On) {
        content.append(String.format(Locale.getDefault(), " on %s ", AppUtils.formatIntDate(certificate.getRestDateOn())));
        satrtDate = certificate.getRestDateOn();
      } else {
        content.append(String.format(Locale.getDefault(), " from %s ", AppUtils.formatIntDate(certificate.getRestDateFrom())));
        if (certificate.isRestDateToIncluded()) {
          content.append(String.format(Locale.getDefault(), "to %s ", AppUtils.formatIntDate(certificate.getRestDateTo())));
        }
      }

      if (isMale)
        if(today > satrtDate) content.append(context3.getString(R.string.text_rest_essential_male_past)); else content.append(context3.getString(R.string.text_rest_essential_male));
      else
        if(today>satrtDate)
          content.append(context3.getString(R.string.text_rest_essential_female_past));
          else  content.append(context3.getString(R.string.text_rest_essential_female));

      content.append("</p>");
    }

    if (certificate.isFitFromIncluded()) {
      content.append("<p>");
      if (isMale)
        content.append(context3.getString(R.string.text_fit_for_work_male));
      else
        content.append(context3.getString(R.string.text_fit_for_work_female));
      content.append(String.format(
        Locale.getDefault(),
        " %s from %s", certificate.getPatientOccupation(),
        AppUtils.formatIntDate(certificate.getFitFromDate())
      ));
      content.append("</p>");
    }

    // Remarks made only of whitespace count as empty and produce no section.
    if(certificate.getAdditionalRemarks().trim().length() >0) {
      content.append("<p>");
      content.append(context3.getString(R.string.text_remarks));
      content.append("<br />");
      // Escaping runs before newlines become <br/>, so the inserted tags stay markup while any
      // tag-like text typed into the remarks is shown literally.
      content.append(TextUtils.htmlEncode(certificate.getAdditionalRemarks()).replace("\n", "<br/>"));
      content.append("</p>");
    }

    if (certificate.isPatientSignIncluded()) {
      content.append("<br />");
      content.append("<p>");
      content.append("Patient signature/thumb impression __________________");
      content.append("</p>");
    }

    content.append("<br />");
    content.append("<p><b>Place :</b></p>");
    // The printed date is the day the document is built, formatted dd-MMM-yyyy in English, not the
    // treatment or visit date.
    content.append(String.format(Locale.getDefault(), "<p><b>Date : %s</b></p>", todayDate));

    return content.toString();
  }

  private static String htmlText(Object value) {
    // Returns null for null input; otherwise it returns the value's string form with HTML special
    // characters escaped by TextUtils.htmlEncode.
    return value == null ? null : TextUtils.htmlEncode(String.valueOf(value));
  }

  public void generate() {
    try {
      super.loadAndPrint(
        this.buildHtml(),
        DocumentType.MEDICAL_CERTIFICATE,
        false
      );
    } catch (Exception e) {
      // Any exception from building or printing is only printed to the stack trace, so callers get
      // no signal that nothing was printed.
      e.printStackTrace();
    }
  }
}
