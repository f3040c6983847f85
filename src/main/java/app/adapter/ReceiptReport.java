/*
 * Builds an HTML payment receipt for one invoice and patient and prints it as a RECEIPT document
 * through the inherited loadAndPrint. buildHtml runs top to bottom: title, then receipt number and
 * patient id, then receipt date and patient name. An address line follows if the stored print
 * settings ask for it. Next come a table of charged services with any discount and a total, then
 * paid and remaining amounts, the payment mode parsed from the receipt's JSON, and the treatment
 * dates. Config and print settings are read from the RealmController singleton during the build.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;

import app.clinic2.ReminderTemplates;

import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.ServiceCharge2;

import in.lanbemex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.RealmController;

import app.util.AppUtils;

import org.json.JSONObject;

public class ReceiptReport extends PrintableDocument {
  public final Invoice invoice;
  public final Patient patient;
  public final Context context5;

  public ReceiptReport(Context context, Patient patient, Invoice invoice) {

    super(context,invoice.getClinicId());
    this.context5=context;
    this.patient=patient;
    this.invoice=invoice;
  }

  public final String buildHtml() throws Exception {

    StringBuilder content = new StringBuilder();
    // The receipt's int date is turned back into a Date and printed as "EEE, dd MMM yyyy" in
    // English, whatever the device locale.
    Date now = AppUtils.intToDate(invoice.getReceipt().getReceiptDate());
    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
    String displayDate = sdf2.format(now);
    // The string printed before every amount below is read from the configured doctor's
    // getAddress().
    String currency = RealmController.getInstance().getConfig().getDoctor().getAddress();
    String patientId;
    // A nonzero indexed id is shown as "UID : <id>"; zero falls back to "Id : " followed by the
    // patient's updated-at value.
    if(patient.getFirebaseIndexedId() != 0){
      patientId = String.format(Locale.getDefault(), "UID : %s", patient.getFirebaseIndexedId());
    } else {
      patientId = String.format(Locale.getDefault(), "Id : %s", patient.getUpdatedAtValue());
    }
    content.append(String.format(Locale.getDefault(), "<h3><center><b>%s</b></center></h3>", context5.getString(R.string.label_payment_invoice)));
    content.append(String.format(Locale.getDefault(), "<span>%s : %s   |   %s<span>", context5.getString(R.string.label_invoice_no), htmlText(invoice.getReceipt().getReceiptNumber()), patientId));
    content.append(String.format(Locale.getDefault(), "<div align='right'>%s: %s</div>", context5.getString(R.string.label_date), displayDate));

    content.append(String.format(Locale.getDefault(), "<span>%s : %s</span>", context5.getString(R.string.prompt_patient_name), htmlText(patient.getPatientName())));

    if(RealmController.getInstance().getReceiptPrintSettings().getIncludePatientAddress()) {
      // The address line comes first; city, pincode and state are appended only when
      // non-empty and only after an address exists.
      if(patient.getAddress() != null && patient.getAddress().length() > 0) {
        content.append("<p style='padding 0px; margin: 0px; font-size: 12px;'>");
        content.append("<b>");
        content.append(context5.getString(R.string.label_profile_address));
        content.append(": </b>");
        content.append(htmlText(patient.getAddress()));
        if(patient.getCity() != null && patient.getCity().length() > 0) {
          content.append(String.format(", %s", htmlText(patient.getCity())));
        }

        if(patient.getPincode() != null && patient.getPincode().length() > 0) {
          content.append(String.format(", %s", htmlText(patient.getPincode())));
        }

        if(patient.getState() != null && patient.getState().length() > 0) {
          content.append(String.format(", %s", htmlText(patient.getState())));
        }
        content.append("</p>");
      }
    }

    content.append("<br><br>");
    content.append(String.format(Locale.getDefault(), "<span><b>%s</b></span><br>", context5.getString(R.string.label_payment_details)));
    // The doubled percent sign yields a literal "100%" width once String.format runs.
    content.append(String.format(Locale.getDefault(), "<br/><table style='width: 100%%; border-collapse: collapse;'><tr><th style='text-align: left; border-bottom: 1px solid #000; border-top: 1px solid #000;'>%s</th><th style='text-align: left; border-bottom: 1px solid; border-top: 1px solid;'>%s</th></tr>", context5.getString(R.string.label_payment_particulars), context5.getString(R.string.label_payment_service_charge)));
    for (ServiceCharge2 particular : invoice.getParticulars()) {
      // Each charge prints with one decimal, e.g. 250 as "250.0", after the escaped service name.
      content.append(String.format(Locale.getDefault(), "<tr><td>%s</td><td>&nbsp;%.1f</td></tr>", htmlText(particular.getService().getServiceName()), particular.getApplicableCharges()));
    }

    // The discount row appears only when the discount is nonzero and prints with a leading minus,
    // e.g. 50 as "-50.0". The empty rows around it give it spacing.
    if (invoice.getDiscountAmount() != 0) {
      content.append("<tr><td></td></tr>");
      content.append(String.format(Locale.getDefault(), "<tr><td>%s</td><td>-%.1f</td></tr>", context5.getString(R.string.prompt_payment_discount), invoice.getDiscountAmount()));
      content.append("<tr><td></td></tr>");
    }
    // Total is paid amount plus new balance, not a sum of the rows above: paid 300 with balance
    // 200 prints 500.0.
    content.append(String.format(Locale.getDefault(), "<tr><td style='border-bottom: 1px solid;'><b>Total</b></td><td style='border-bottom: 1px solid; #000'>&nbsp;%.1f</td></tr>", (invoice.getPaidAmount() + invoice.getNewBalance())));
    content.append("</table><br/>");

    // A current total of zero only switches which label is used; both branches print the paid
    // amount in the two-decimal format.
    if (invoice.getCurrentTotal() == 0) {
      content.append(String.format(Locale.getDefault(), "<span><b>%s : %s %s</b></span><br>", context5.getString(R.string.label_paid_balance), currency, AppUtils.getTwoDecimalFormat().format(invoice.getPaidAmount())));
    } else {
      content.append(String.format(Locale.getDefault(), "<span><b>%s : %s %s</b></span><br>", context5.getString(R.string.label_paid_amount), currency, AppUtils.getTwoDecimalFormat().format(invoice.getPaidAmount())));
    }

    // The remaining-balance line appears only for a positive new balance; zero or negative prints
    // nothing.
    if (invoice.getNewBalance() > 0) {
      content.append(String.format(Locale.getDefault(), "<span><b>%s : %s %s</b></span><br>",
        context5.getString(R.string.label_remaining_balance), currency, AppUtils.getTwoDecimalFormat().format(invoice.getNewBalance())));
    }

    // The JSONObject constructor and getString throw on malformed JSON or a missing key, which
    // ends buildHtml and lands in generate's catch. A cheque payment also needs bankName,
    // chequeNumber and a chequeDate that parses as an int.
    JSONObject modeJson = new JSONObject(invoice.getReceipt().getPaymentInfoJSON());

    content.append(String.format(Locale.getDefault(), "<span><b>%s : %s</b></span><br>", context5.getString(R.string.label_payment_mode), htmlText(modeJson.getString("mode"))));
    // The stored mode is compared with the CHEQUE constant's string form, ignoring case, to decide
    // whether bank details are printed.
    if (modeJson.getString("mode").toString().equalsIgnoreCase(ReminderTemplates.PaymentMode.CHEQUE.toString())) {
      String displayDate1 = AppUtils.formatIntDate(Integer.parseInt(modeJson.getString("chequeDate")));
      content.append(String.format(Locale.getDefault(), "<span><b>%s: %s | %s: %s | %s: %s</b></span><br>",
        context5.getString(R.string.label_bank_name), htmlText(modeJson.getString("bankName")), context5.getString(R.string.label_cheque_number), htmlText(modeJson.getString("chequeNumber")), context5.getString(R.string.label_cheque_date), displayDate1));
    }

    content.append(String.format(Locale.getDefault(), "<p>%s %s %s %s %s",
      context5.getString(R.string.label_received_with_thanks), currency, AppUtils.getTwoDecimalFormat().format(invoice.getPaidAmount()), context5.getString(R.string.label_from), htmlText(invoice.getReceipt().getGuardianName())));
    content.append("</p>");
    content.append(String.format(Locale.getDefault(), "<p>%s ", context5.getString(R.string.label_treatment_given)));
    // A single on-date wins. Otherwise, from and to both set give a range, and a from date with a
    // zero to date gives only the start. With none set, the treatment label stands alone in its
    // paragraph.
    if (invoice.getReceipt().getTreatmentGivenOnDate() > 0) {
      Date now2 = AppUtils.intToDate(invoice.getReceipt().getTreatmentGivenOnDate());
      SimpleDateFormat sdf3 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
      String displayDate2 = sdf3.format(now2);
      content.append(String.format(Locale.getDefault(), "%s %s", context5.getString(R.string.label_on), displayDate2));
    }
    else if (invoice.getReceipt().getTreatmentGivenFromDate() > 0 && invoice.getReceipt().getTreatmentGivenToDate() > 0) {
      Date now3 = AppUtils.intToDate(invoice.getReceipt().getTreatmentGivenFromDate());
      SimpleDateFormat sdf4 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
      String displayDate3 = sdf4.format(now3);
      Date now4 = AppUtils.intToDate(invoice.getReceipt().getTreatmentGivenToDate());
      SimpleDateFormat sdf5 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
      String displayDate4 = sdf5.format(now4);
      content.append(String.format(Locale.getDefault(), "%s %s %s %s", context5.getString(R.string.label_from), displayDate3, context5.getString(R.string.label_to), displayDate4));
    } else if (invoice.getReceipt().getTreatmentGivenFromDate() > 0 && invoice.getReceipt().getTreatmentGivenToDate() == 0) {
      Date now3 = AppUtils.intToDate(invoice.getReceipt().getTreatmentGivenFromDate());
      SimpleDateFormat sdf4 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
      String displayDate3 = sdf4.format(now3);
      content.append(String.format(Locale.getDefault(), "%s %s", context5.getString(R.string.label_from), displayDate3));
    }
    content.append("</p>");
    return content.toString();
  }

  private static String htmlText(Object value) {
    // Returns null for null input; otherwise it returns the string form with HTML special
    // characters escaped.
    return value == null ? null : TextUtils.htmlEncode(String.valueOf(value));
  }

  public void generate() {
    try {
      super.loadAndPrint(
        this.buildHtml(),
        DocumentType.RECEIPT,
        false
      );
    } catch (Exception e) {
      // Failures are only printed to the stack trace; the caller is not told that nothing printed.
      e.printStackTrace();
    }
  }
}
