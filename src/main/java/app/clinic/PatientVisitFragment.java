/*
 * Runs one patient-visit screen. It binds the visit form, loads a stored visit or creates one in
 * Realm the first time any section is saved, and writes each section back inside its own
 * transaction: complaints, vitals, findings, investigations, diagnoses, prescriptions, advice,
 * notes and follow-up. The methods share state through fields: visit, lastVisit, patient,
 * clinicId, visitCalendar, the in-memory section lists, and the date and time tags on
 * visitDateText and visitTimeText, which createVisit and the child screens read. onCreateView must
 * run first, because it opens the realm, binds the views and decides isEditable through
 * loadPastVisit. Side flows schedule follow-up SMS reminders and send review SMS messages, either
 * through an extension content provider or through an online credit check run on background
 * threads.
 */
package app.clinic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ComplaintAdapter;
import app.adapter.PatientDocumentAdapter;
import app.adapter.PrescriptionAdapter;
import app.adapter.VitalListAdapter;

import app.clinic2.AdviceItem;
import app.clinic2.ClinicalFindingItem;
import app.clinic2.ComplaintItem;
import app.clinic2.DiagnosisItem;
import app.clinic2.InvestigationItem;
import app.clinic2.ListItem;
import app.clinic2.PaymentAmount;
import app.clinic2.PaymentRecord;
import app.clinic2.ReminderTemplates;

import app.clinic3.AdviceTemplate;
import app.clinic3.AppointmentReminder;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Counter;
import entity.DailyVisitCounter;
import app.clinic3.Diagnosis;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.InvestigationEntry;
import app.clinic3.InvestigationTemplate;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.clinic3.PrescriptionItem;
import app.clinic3.Symptom;
import app.clinic3.Tally;
import app.clinic3.Visit;
import app.clinic3.VitalSign;

import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import androidx.core.content.ContextCompat;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import in.lanbemex.android.AllergyActivity;
import in.lanbemex.android.CalendarEventActivity;
import in.lanbemex.android.ClinicListActivity;
import in.lanbemex.android.ComplaintActivity;
import in.lanbemex.android.FitnessCertificateActivity;
import in.lanbemex.android.MedicalCertificateActivity;
import in.lanbemex.android.PatientDetailsActivity;
import in.lanbemex.android.PatientDocumentViewActivity;
import in.lanbemex.android.PatientVisitActivity;
import in.lanbemex.android.PaymentActivity;
import in.lanbemex.android.PrescriptionActivity;
import in.lanbemex.android.ReferralLetterActivity;
import in.lanbemex.android.SMSReminderSettingsActivity;
import in.lanbemex.android.helper.CustomLinearLayoutManager;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import in.lanbemex.android.rest.LanbeMexApiManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PatientVisitFragment extends Fragment implements View.OnClickListener, VitalsDialogFragment.VitalsSelectionListener, BaseSearchDialog.SelectionListener {

    /**
     * Request code for CalendarEventActivity. onActivityResult answers it by redrawing the
     * appointment list with no new follow-up date appended.
     */
    public final int calendarRequestCode = 134;
    /**
     * Request code for AllergyActivity. onActivityResult answers it by redrawing the allergy text
     * through showAllergies; allergies belong to the patient rather than the visit, so this works
     * even without a visit.
     */
    public final int allergyRequestCode = 135;
    /**
     * Holds the search dialog opened last by the clinical-finding, investigation, diagnosis or
     * advice launchers. onItemsSelected checks its runtime type to decide which section the
     * returned items belong to, so each launcher must assign it before showing its dialog.
     */
    public BaseSearchDialog activeDialog = null;
    public ImageButton copyLastAdviceButton, copyLastInternalNoteButton;
    public ImageButton copyLastComplaintButton, copyLastClinicalFindingButton, copyLastVitalsButton
            , copyLastInvestigationsButton, copyLastDiagnosisButton, copyLastPrescriptionButton;
    public ImageButton allergiesButton;
    public ImageButton removeFollowupReminderButton;
    public ImageButton addVisitDocumentsButton, addVisitPaymentButton;
    public RecyclerView complaintList = null, vitalsList = null, prescriptionList = null, documentThumbnailList;
    /**
     * saveVitals rebuilds this adapter because it replaces the vitals list reference, and an
     * adapter built on the old list would keep showing stale rows.
     */
    public VitalListAdapter vitalsAdapter = null;
    public TextView complaintInfoText, clinicalFindingInfoText, vitalInfoText, investigationInfoText, diagnosisInfoText, prescriptionInfoText, followupInfoText, referralLetterInfoText
            , adviceInfoText, appointmentInfoText, followUpReminderInfoText, medicalCertificateInfoText, internalNoteInfoText, allergiesInfoText
            , clinicalFindingListText, investigationListText, diagnosisListText, adviceGivenText, followupDateText, referralLetterText
            , appointmentListText, bloodPressureText;
    public ImageButton addComplaintButton, clinicalFindingButton, vitalsButton, investigationsButton, diagnosisButton, addPrescriptionButton
            , followupButton, referralLetterButton, medicalCertificateButton, adviceButton, followUpReminderButton, appointmentButton, adviceTemplateButton, investigationTemplateButton
            , internalNoteButton, clinicButton;
    public ImageButton fitnessCertificateButton;
    public PrescriptionAdapter prescriptionAdapter = null;
    /**
     * currentCalendar is the moment the view was created and supplies the date picker bounds.
     * visitCalendar holds the visit's date and time with seconds and milliseconds zeroed, and it
     * is the source of the date and time tags.
     */
    public Calendar currentCalendar, visitCalendar;
    public TextView visitDateText, visitTimeText, visitDurationText;
    public TextView visitDocumentsText, paymentText;
    public RadioButton inClinicRadio, teleconsultationRadio;
    public LinearLayout appointmentLayout, bloodPressureLayout = null;
    public TextView medicalCertificateText, allergiesText, fitnessCertificateInfoText, fitnessCertificateText, internalNoteText, followUpCreditsText;
    public TextView followUpReminderText;
    public TextView reviewSmsText;
    /**
     * patientId and visitId come from the fragment arguments. visitId is reset to 0 before child
     * screens open when there is no visit, and createVisit overwrites it. clinicId starts from the
     * patient's default clinic and is replaced by the stored visit's clinic.
     */
    public long patientId = 0, visitId = 0, clinicId = 0;
    public Patient patient = null;
    public Realm realm;
    /**
     * selectedOption is the chosen row of the follow-up reminder templates, and it keeps that
     * choice between dialog openings. selectedClinicIndex stays -1 until findClinicName or the
     * clinic chooser sets it, and at -1 the chooser opens with nothing selected.
     */
    public int selectedOption = 0, selectedClinicIndex = -1;
    /**
     * Blood-pressure readings are kept apart from the vitals list. The pair is shown as one
     * systolic/diastolic line and is only stored when both values are present.
     */
    public PaymentAmount systolicVital = null, diastolicVital = null;
    /**
     * visit is null until a stored visit is loaded or the first save creates one. lastVisit is the
     * patient's earlier visit that every copy-last action reads from; it is looked up once in
     * onCreateView.
     */
    public Visit visit = null, lastVisit = null;
    /**
     * Supplies the doctor's name, degree, registration number, country and clinic list. It is read
     * once in onCreateView.
     */
    public Doctor clinicCatalog = null;

    /**
     * Holds the documents for the current visit date. loadDocuments clears and refills it and
     * hands it to the thumbnail adapter.
     */
    public final RealmList<Document> documents = new RealmList<>();
    /**
     * Holds the complaint rows shown by the complaint list. The field is final so that an adapter
     * built on it still sees the refilled contents after setComplaintItems followed by
     * notifyDataSetChanged.
     */
    public final ArrayList<ComplaintItem> reminders = new ArrayList<>();
    /**
     * These lists mirror the saved sections of the visit for display and are passed to the
     * matching selection dialogs as preselected items. Each save method clears and refills its
     * list after writing the visit.
     */
    public final List<ListItem> clinicalFindings = new ArrayList<>();
    /**
     * This field is not final because saveVitals replaces it with the list handed in by the vitals
     * dialog or by copyLastVitals.
     */
    public List<PaymentAmount> vitals = new ArrayList<>();
    public final List<ListItem> investigations = new ArrayList<>();
    public final List<ListItem> diagnoses = new ArrayList<>();
    public final List<ListItem> advice = new ArrayList<>();
    /**
     * Holds the prescription rows built by loadPrescriptions. prescriptionAdapter is built once on
     * this same list, so the list may only be cleared and refilled, never reassigned.
     */
    public final List<PaymentRecord> prescriptions = new ArrayList<>();

    /**
     * Starts true so that a new visit can be edited. Only loadPastVisit sets it to false, for
     * visits created more than a day ago, and most editing click handlers return early while it is
     * false.
     */
    public boolean isEditable = true;
    public LinearLayout followUpReminderLayout;

    public PatientVisitFragment() {
    }

    /**
     * Copies the picked hour and minute into visitCalendar and leaves the date alone.
     * updateVisitTime(true) then refreshes the minutes tag and writes it to the visit when one
     * exists.
     */
    private void onTimeSet(MaterialTimePicker picker, View v) {
        visitCalendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
        visitCalendar.set(Calendar.MINUTE, picker.getMinute());

        updateVisitTime(true);
    }

    /**
     * Deletes the scheduled reminder through RealmController, then hides the reminder text, the
     * remove button and the credits line together. If the delete throws, the trace is printed and
     * all three views stay as they were.
     */
    private void removeFollowupReminder(AppointmentReminder reminder, DialogInterface dialogInterface, int i) {
        try {
            RealmController.getInstance().deleteSmsReminder(null, reminder);
            followUpReminderText.setVisibility(View.GONE);
            removeFollowupReminderButton.setVisibility(View.GONE);
            followUpCreditsText.setVisibility(View.GONE);
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the follow-up date picker. The selection is applied to a copy of currentCalendar so
     * the visit's own calendar does not move. The date is then shown as dd-MMM-yyyy and kept as a
     * date int in the text's tag, where the appointment button reads it. It is also saved to the
     * visit and used to preview the new appointment.
     */
    private void onFollowupDateSet(Long selection) {
        Calendar c2 = (Calendar) currentCalendar.clone();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(selection);
        c2.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        String dateString2 = new SimpleDateFormat("dd-MMM-yyyy").format(c2.getTime());

        followupDateText.setText(dateString2);
        followupDateText.setTag(AppUtils.dateToInt(c2.getTime()));
        followupDateText.setVisibility(View.VISIBLE);
        followUpReminderLayout.setVisibility(View.VISIBLE);
        saveFollowupDate(AppUtils.dateToInt(c2.getTime()));
        showFollowupAppointments(c2.getTime());
    }

    /**
     * Closes the upgrade offer without any other action.
     */
    public static void dismissUpgradeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Opens the billing screen when the user accepts the upgrade offer. onActivityResult has no
     * branch for request code 103, so the result only reaches the superclass.
     */
    private void openInAppBilling(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(getActivity(), InAppBillingActivity2.class), 103);
    }

    /**
     * Turns the SMS reminder setting on and re-runs showFollowupReminderDialog, so the user goes
     * straight on to the template choice. If the update fails, only a toast is shown.
     */
    private void enableSmsReminders(DialogInterface dialog, int which) {
        try {
            RealmController.getInstance().setSmsRemindersEnabled(true);
            showFollowupReminderDialog();
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.error_cannot_update_settings, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the trimmed mobile number; blank input only shows a toast. In both cases
     * showFollowupReminderDialog runs again, so a number that is still missing brings back the
     * same prompt, and a saved number leads on to the template list.
     */
    private void savePatientMobile(EditText input, DialogInterface dialog, int which) {
        String mobile = input.getText().toString().trim();
        if (!TextUtils.isEmpty(mobile)) {
            try {
                RealmController.getInstance().updatePatientMobile(patient, mobile);
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
        }
        showFollowupReminderDialog();
    }

    public static void dismissMobileDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Records the tapped template row. The Next button reads it later, and the field keeps the
     * choice for the next time the dialog opens.
     */
    private void onReminderOptionSelected(DialogInterface dialog, int which) {
        selectedOption = which;
    }

    /**
     * Neutral button of the template dialog; it opens SMS reminder settings without saving
     * anything.
     */
    private void openSmsSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), SMSReminderSettingsActivity.class));
    }

    /**
     * Stores the chosen language in a static field of AppUtils, so the choice is also the
     * preselected row the next time any language dialog reads it.
     */
    public static void onLanguageSelected(DialogInterface dialog, int which) {
        AppUtils.syncRetryCount = which;
    }

    /**
     * Runs when the language is confirmed. The template text is looked up by language index and by
     * the row chosen earlier, and saveFollowUp creates a visit-reminder record linked to this
     * visit and its follow-up schedule. The reminder dialog is closed only after that save
     * succeeds; if the save throws, the dialog stays open and only the trace is printed.
     */
    private void scheduleFollowupReminder(AlertDialog reminderDialog, DialogInterface dialog, int which) {
        try {
            String template = ReminderTemplates.getReminderTemplates(AppUtils.syncRetryCount)[selectedOption];
            AppointmentReminder reminder = RealmController.getInstance().saveFollowUp(visit.getScheduledAt(), patient, visit, template, ReminderTemplates.NotificationCategory.categoryVisitReminder.name(), null, 0);
            reminderDialog.dismiss();
            String doctorName = clinicCatalog.getTitledDisplayName();
            // The clinic name comes from the clinic of the reminder's visit, so a visit recorded
            // at another clinic uses that clinic's name in the message.
            String clinicName = RealmController.getInstance().getClinicById(reminder.getFollowUp().getClinicId()).getDisplayName();
            // The clinic phone goes into the message only when the config's isPrintPreviewEnabled
            // flag is set; otherwise an empty contact is passed.
            String clinicContact = RealmController.getInstance().getConfig(null).isPrintPreviewEnabled() ? RealmController.getInstance().getClinicById(reminder.getFollowUp().getClinicId()).getPhoneNumber() : "";
            followUpReminderText.setText(reminder.buildMessage(getActivity(), clinicName, clinicContact, doctorName));
            followUpReminderText.setVisibility(View.VISIBLE);
            // The delivery line shows the day before the follow-up date. A follow-up on the 10th
            // of a month shows the 9th, and a follow-up on the 1st rolls back to the last day of
            // the previous month.
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.setTime(AppUtils.intToDate(visit.getFollowUpDate()));
            calendarToday.add(Calendar.DAY_OF_MONTH, -1);
            String creditDate = AppUtils.formatIntDate(AppUtils.dateToInt(calendarToday.getTime()));
            String deliveryText = String.format(Locale.getDefault(), "Scheduled SMS will be delivered on %s", creditDate);
            // The credit count is taken from the final rendered message, so a longer clinic or
            // doctor name can raise the number of credits shown.
            String credits = String.format(getString(in.lanbemex.android.R.string.text_credits_required), Integer.valueOf(AppUtils.countSmsSegments(followUpReminderText.getText().toString())));
            followUpCreditsText.setVisibility(View.VISIBLE);
            followUpCreditsText.setText(String.format(Locale.getDefault(), "%s\n%s", deliveryText, credits));
            // Makes the remove button visible only after a reminder has actually been stored.
            removeFollowupReminderButton.setVisibility(View.VISIBLE);
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the chosen template before asking for a language. A template containing the
     * date-of-birth keyword is rejected while the patient's date of birth is 0, and the reminder
     * dialog stays open. Otherwise a language dialog opens, and its Set button passes this
     * reminder dialog to scheduleFollowupReminder so that it can be dismissed after saving.
     */
    private void onReminderNextClicked(String[] reminderTexts, AlertDialog reminderDialog, View view) {
        if (reminderTexts[selectedOption].contains(getString(in.lanbemex.android.R.string.sms_keyword_dob)) && patient.getBirthDate() == 0) {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.error_reminder_without_patient_dob, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder languageDialog = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle);
        // The language list opens on the index last stored in AppUtils, not on a per-patient
        // value.
        languageDialog.setSingleChoiceItems(in.lanbemex.android.R.array.rx_languages, AppUtils.syncRetryCount, (dialog, which) -> onLanguageSelected(dialog, which));
        languageDialog.setPositiveButton(in.lanbemex.android.R.string.action_set, (dialog, which) -> scheduleFollowupReminder(reminderDialog, dialog, which));
        languageDialog.setNegativeButton(in.lanbemex.android.R.string.action_cancel, null);
        languageDialog.create().show();
    }

    /**
     * Opens the patient details in modify mode so a mobile number can be added. The key passed is
     * getUpdatedAtValue, the same value the other child screens receive as the patient id.
     */
    private void openPatientProfile(DialogInterface dialog, int which) {
        Intent intent = new Intent(getActivity(), PatientDetailsActivity.class);
        intent.putExtra("ModifyMode", true);
        intent.putExtra("PatientId", patient.getUpdatedAtValue());
        startActivity(intent);
    }

    private void applyReviewUrl(EditText input, ClinicSettings settings, DialogInterface dialog, View view) {
        if (input.getText().toString().isEmpty()) {
            input.setError("cannot be empty");
            return;
        }
        String reviewUrl = input.getText().toString().replace("http://", "").replace("https://", "");
        input.setText(reviewUrl);
        if (reviewUrl.length() > 30) {
            input.setError("cannot be more than 30 characters.");
            return;
        }
        // setReviewUrl returns the updated settings, or null. Only a non-null result rebuilds the
        // review SMS preview, using the clinic of the current visit, or AppUtils.customerId when
        // there is no visit.
        ClinicSettings settings1 = RealmController.getInstance().setReviewUrl(reviewUrl);
        if (settings1 != null) {
            long clinicId = AppUtils.customerId;
            if (visit != null) {
                clinicId = visit.getClinicId();
            }
            Clinic clinic = RealmController.getInstance().getClinicById(clinicId);
            String clinicName = clinic.getDisplayName();
            // The phone here follows the settings captured when the dialog was built, not the
            // settings just returned.
            String clinicPhone = settings.isPrintPreviewEnabled() ? clinic.getPhoneNumber() : "";
            String txt = AppointmentReminder.buildReviewSms(getActivity().getApplicationContext(), "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME", settings1.getFooterText(), clinicName, clinicPhone);
            reviewSmsText.setText(txt);
        }
        onClick(view);

        dialog.dismiss();
    }

    /**
     * Sets up the review URL dialog once it is shown: focus and the keyboard go to the input, and
     * the positive button gets a new listener. A plain AlertDialog button would close the dialog
     * even when validation fails; this one closes it only after applyReviewUrl accepts the value.
     */
    private void onReviewUrlDialogShown(EditText input, ClinicSettings settings, DialogInterface dialog) {
        input.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> applyReviewUrl(input, settings, dialog, view));
    }

    /**
     * Shares the review text through a WhatsApp chat link instead of SMS. The code for the
     * doctor's country is put in front of the stored mobile, then every plus sign and space is
     * removed. For example, a country code of +12 and a mobile of 345 678 give 12345678 in the
     * link.
     */
    private void shareReviewViaWhatsApp(String reviewText, DialogInterface dialog, int which) {
        String mobile = patient.getMobileNumber();
        mobile = ReminderTemplates.getCountryCode(clinicCatalog.getCountry()) + mobile;
        String url = String.format(Locale.getDefault(), "https://wa.me/%s?text=%s", mobile.replaceAll("\\+", "").replaceAll(" ", ""), reviewText);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Runs on the UI thread after the extension handled the insert. A null URI means the row was
     * not accepted, and nothing else happens. Otherwise markSmsSent is called on the reminder
     * and a toast says the SMS will be sent. The URI must have at least two path segments, because
     * the second one is read.
     */
    private void onSmsQueued(Uri insertedUri, AppointmentReminder reminder) {
        if (insertedUri != null) {
            new StringBuilder().append("sendConfirmationSMS: insertedUri: ").append(insertedUri);
            String insertedCode = insertedUri.getPathSegments().get(1);
            new StringBuilder().append("startSMSUploadNow: insertedCode: ").append(insertedCode);
            try {
                RealmController.getInstance().markSmsSent(null, reminder);
                Toast.makeText(getActivity(), in.lanbemex.android.R.string.text_sms_will_be_sent, Toast.LENGTH_SHORT).show();
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a background thread. The reminder's Realm id, the mobile number and the text go to
     * the extension's content provider as one row. The resulting URI is passed back to the UI
     * thread, because toasts and this fragment's realm belong to that thread.
     */
    private void queueSmsViaExtension(long insertedId, String mobileNo, String reviewText, AppointmentReminder reminder) {
        ContentValues newSmsReminderValues = new ContentValues();
        newSmsReminderValues.put("realmObjectId", Long.valueOf(insertedId));
        newSmsReminderValues.put("toMobile", mobileNo);
        newSmsReminderValues.put("smsText", reviewText);
        Uri insertedUri = getContext().getContentResolver().insert(Uri.parse("content://in.lanbemex.extension.provider/send_sms_reminders"), newSmsReminderValues);
        getActivity().runOnUiThread(() -> onSmsQueued(insertedUri, reminder));
    }

    private void openSmsSettingsAfterError(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), SMSReminderSettingsActivity.class));
    }

    /**
     * Shown when the credit lookup fails with the specific no-credits message. The progress dialog
     * closes first, the exception text becomes the message, and a button leads to SMS settings.
     */
    private void showSmsCreditsError(ProgressDialogFragment progressDialogFragment, LanbeMexException e) {
        progressDialogFragment.dismiss();
        new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                .setTitle(in.lanbemex.android.R.string.app_name)
                .setMessage(e.getMessage())
                .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null)
                .setPositiveButton(in.lanbemex.android.R.string.text_check_sms_credits,
                        (dialog, which) -> openSmsSettingsAfterError(dialog, which))
                .create().show();
    }

    /**
     * Any other failure of the credit lookup, including a null response, ends here with a plain
     * connection error and no retry.
     */
    private void showConnectionError(ProgressDialogFragment progressDialogFragment) {
        progressDialogFragment.dismiss();
        new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setTitle(in.lanbemex.android.R.string.app_name).setMessage(in.lanbemex.android.R.string.msg_connection_error).setNegativeButton(in.lanbemex.android.R.string.action_cancel, null).create().show();
    }

    private void openSmsSettingsOnLowCredits(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(getActivity(), SMSReminderSettingsActivity.class));
    }

    /**
     * Runs on the UI thread with the send result. A null JSON response counts as failure, and only
     * a message is shown. Otherwise markSmsSent is called on the reminder and a sent line is
     * appended to the review text on screen.
     */
    private void onReviewSmsSent(ProgressDialogFragment progressDialogFragment, JsonObject sender, AppointmentReminder reminder) {
        progressDialogFragment.dismiss();
        if (sender == null) {
            new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setCancelable(false).setMessage(in.lanbemex.android.R.string.app_name).setMessage("Message Cannot be sent").setNegativeButton(in.lanbemex.android.R.string.action_close, null).create().show();
        } else {
            try {
                RealmController.getInstance().markSmsSent(null, reminder);
                reviewSmsText.setText(String.format("%s\n\n✓ Review SMS Sent.", reviewSmsText.getText().toString()));
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setCancelable(false).setMessage(in.lanbemex.android.R.string.app_name).setMessage("Review SMS Sent Successfully.").setNegativeButton(in.lanbemex.android.R.string.action_close, null).create().show();
        }
    }

    /**
     * Runs on a background thread because the send is a network call. The JSON result, which may
     * be null, is handed to onReviewSmsSent on the UI thread.
     */
    private void sendReviewSmsNow(String doctorName, String doctorDegree, String doctorLicense, String mobileNo, String reviewText, ProgressDialogFragment progressDialogFragment, AppointmentReminder reminder) {
        JsonObject sender = LanbeMexApiManager.getInstance().sendImmediateSMSWithCredits(doctorName, doctorDegree, doctorLicense, mobileNo, reviewText);
        getActivity().runOnUiThread(() -> onReviewSmsSent(progressDialogFragment, sender, reminder));
    }

    /**
     * Back on the UI thread with the summed credits. When fewer credits are available than the
     * message needs, the progress dialog closes and a dialog offers SMS settings. Otherwise the
     * same progress dialog is reused with a sending message while sendReviewSmsNow runs in the
     * background.
     */
    private void onCreditsChecked(int totalCredits, int creditsRequired, ProgressDialogFragment progressDialogFragment, String doctorName, String doctorDegree, String doctorLicense, String mobileNo, String reviewText, AppointmentReminder reminder) {
        if (totalCredits < creditsRequired) {
            progressDialogFragment.dismiss();
            new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setCancelable(false)
                    .setMessage(in.lanbemex.android.R.string.app_name)
                    .setMessage("Not sufficient SMS credit available, buy some more to send review SMS.")
                    .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null)
                    .setPositiveButton(in.lanbemex.android.R.string.action_sms_settings, (dialogInterface, i) -> openSmsSettingsOnLowCredits(dialogInterface, i)).create().show();
        } else {
            progressDialogFragment.setMessage("Sending Message");
            AsyncTask.execute(() -> sendReviewSmsNow(doctorName, doctorDegree, doctorLicense, mobileNo, reviewText, progressDialogFragment, reminder));
        }
    }

    /**
     * Runs on a background thread. It fetches the doctor's SMS credit packs and adds up only the
     * credits of packs still valid on callDate; any pack whose VALIDITY is smaller than callDate
     * is skipped. For example, a pack of 50 credits valid until a later date and a pack of 20
     * credits valid until an earlier date give 50. The total then goes to onCreditsChecked on the
     * UI thread.
     */
    private void checkSmsCredits(String doctorName, String doctorDegree, String doctorLicense, ProgressDialogFragment progressDialogFragment, int callDate, int creditsRequired, String mobileNo, String reviewText, AppointmentReminder reminder) {
        JsonObject responseObject;
        try {
            responseObject = LanbeMexApiManager.getInstance().getAvailableSMSCredits(doctorName, doctorDegree, doctorLicense);
        } catch (LanbeMexException e) {
            e.printStackTrace();
            // Only this exact message, compared ignoring case, gets its own dialog. Any other
            // exception falls through as a null response and is reported as a connection error.
            if (e.getMessage().equalsIgnoreCase("You might not have any SMS Credits, please confirm your credits.")) {
                new StringBuilder().append("run: ").append(e.getMessage());
                getActivity().runOnUiThread(() -> showSmsCreditsError(progressDialogFragment, e));
                return;
            }
            responseObject = null;
        }
        if (responseObject == null) {
            getActivity().runOnUiThread(() -> showConnectionError(progressDialogFragment));
            return;
        }
        new StringBuilder().append("run: responseObject: ").append(responseObject.toString());
        int maxValidity = 0;
        int availableCredits = 0;
        // Each entry of the response is one credit pack whose VALIDITY and AVAILABLE_CREDITS are
        // numeric strings. A non-numeric value throws NumberFormatException on this background
        // thread.
        for (Map.Entry<String, JsonElement> jsonElement : responseObject.entrySet()) {
            JsonObject object = jsonElement.getValue().getAsJsonObject();
            int validity = Integer.parseInt(object.get("VALIDITY").getAsString());
            int available = Integer.parseInt(object.get("AVAILABLE_CREDITS").getAsString());
            maxValidity = Math.max(validity, maxValidity);
            if (validity < callDate) {
                continue;
            }
            availableCredits += available;
        }
        int totalCredits = availableCredits;
        getActivity().runOnUiThread(() -> onCreditsChecked(totalCredits, creditsRequired, progressDialogFragment, doctorName, doctorDegree, doctorLicense, mobileNo, reviewText, reminder));
    }

    /**
     * Starts sending a review SMS. A review-category reminder is saved first, with no visit
     * attached. Its id is handed to the extension, and bindViews finds the same record later to
     * mark the review as already sent. When the extension package is installed and the auto-print
     * setting is on, the SMS is queued through the extension; otherwise credits are checked online
     * first.
     */
    private void sendReviewSms(String mobileNo, String reviewText, String doctorName,
                               String doctorDegree, String doctorLicense, int callDate, int creditsRequired,
                               DialogInterface dialog, int which) {
        try {
            AppointmentReminder newReminder = RealmController.getInstance().saveFollowUp(null, patient, null, "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME", ReminderTemplates.NotificationCategory.categoryReview.name(), null, 0);
            long insertedId = newReminder.getId();

            ClinicSettings clinicSettings = RealmController.getInstance().getConfig();
            if (AppUtils.isPackageInstalled(getContext(), "in.lanbemex.android.extension") && clinicSettings.isAutoPrintEnabled()) {
                AsyncTask.execute(() -> queueSmsViaExtension(insertedId, mobileNo, reviewText, newReminder));
            } else {
                // The progress dialog is shown before the background work starts. Every path out
                // of checkSmsCredits and onCreditsChecked dismisses it, or reuses it for the
                // sending step.
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.createWithMessage("Checking SMS Credits");
                progressDialogFragment.show(getChildFragmentManager());
                AsyncTask.execute(() -> checkSmsCredits(doctorName, doctorDegree, doctorLicense, progressDialogFragment, callDate, creditsRequired, mobileNo, reviewText, newReminder));
            }
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validation for the edit button, matching applyReviewUrl: empty input and input over 30
     * characters keep the dialog open, and URL prefixes are stripped. The preview is rebuilt from
     * the returned settings, whose own isPrintPreviewEnabled flag decides whether the clinic phone
     * is included.
     */
    private void applyReviewUrlEdit(EditText input, DialogInterface dialog, View view) {
        if (input.getText().toString().isEmpty()) {
            input.setError("cannot be empty");
            return;
        }
        String reviewUrl = input.getText().toString().replace("http://", "").replace("https://", "");
        input.setText(reviewUrl);
        if (reviewUrl.length() > 30) {
            input.setError("cannot be more than 30 characters.");
            return;
        }
        ClinicSettings settings1 = RealmController.getInstance().setReviewUrl(reviewUrl);
        if (settings1 != null) {
            long clinicId = AppUtils.customerId;
            if (visit != null) {
                clinicId = visit.getClinicId();
            }
            String clinicName = RealmController.getInstance().getClinicById(clinicId).getDisplayName();
            String clinicPhone = settings1.isPrintPreviewEnabled() ? RealmController.getInstance().getClinicById(clinicId).getPhoneNumber() : "";
            String txt = AppointmentReminder.buildReviewSms(getActivity().getApplicationContext(), "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME", settings1.getFooterText(), clinicName, clinicPhone);
            reviewSmsText.setText(txt);
        }
        dialog.dismiss();
    }

    /**
     * Same setup as onReviewUrlDialogShown: the keyboard goes to the input, and the
     * positive-button listener closes the dialog only after applyReviewUrlEdit accepts the value.
     */
    private void onEditReviewUrlDialogShown(EditText input, DialogInterface dialog) {
        input.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> applyReviewUrlEdit(input, dialog, view));
    }

    /**
     * Applies a chosen advice template. A template whose advice list is null or empty is only
     * announced; otherwise its list replaces the visit's advice through saveAdvice.
     */
    private void onAdviceTemplateChosen(AdviceTemplate t) {
        Toast.makeText(getActivity(), t.getTitle() + " selected", Toast.LENGTH_SHORT).show();
        if (t.getAdviceList() != null && t.getAdviceList().size() != 0) {
            saveAdvice(t.getAdviceList());
        }
    }

    /**
     * Only records the tapped row; nothing changes until the Set button is pressed.
     */
    private void onClinicIndexChanged(DialogInterface dialog, int index) {
        selectedClinicIndex = index;
        new StringBuilder().append("Selected Index: ").append(index);
    }

    /**
     * When a clinic is chosen, clinicId takes that clinic's getUploadedAt value, the same key
     * findClinicName matches on. updateVisitDate(true) then writes both date and clinic to the
     * visit and refreshes the label. With no choice the index is -1 and the press does nothing.
     */
    private void onClinicSet(DialogInterface dialog, int which) {
        if (selectedClinicIndex >= 0) {
            clinicId = clinicCatalog.getClinics().get(selectedClinicIndex).getUploadedAt();
            updateVisitDate(true);
        }
    }

    private void openClinicList(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), ClinicListActivity.class));
    }

    /**
     * Shared negative handler for the clinic chooser; it closes the dialog without touching the
     * index or the clinic.
     */
    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Moves visitCalendar to the picked day and stores the new date on the visit when one exists.
     * Documents are then reloaded, because they are looked up by the visit date.
     */
    private void onVisitDateSet(Long selection) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(selection);
        visitCalendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        updateVisitDate(true);
        loadDocuments();
    }

    /**
     * Sets up the note editor once it is shown: the cursor goes to the end of any existing text,
     * input is multi-line with capitalised sentences, and the keyboard opens. The positive button
     * is replaced by a listener that keeps the dialog open on blank input.
     */
    private void onInternalNoteDialogShown(TextInputEditText editText, AlertDialog noteDialog, DialogInterface dialogInterface) {
        editText.setSelection(editText.getText().length());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A note that is blank after trimming is refused with an error on the field, so an
                // empty note is never saved from this dialog.
                if (editText.getText().toString().trim().length() == 0) {
                    editText.setError(getString(in.lanbemex.android.R.string.error_save_internal_note));
                    return;
                }
                String strNote = editText.getText().toString().trim();
                try {
                    new StringBuilder().append("openInternalNotesDialog: ").append(strNote);
                    // Writes the note in one transaction. createVisit must run inside it because
                    // it creates Realm objects. A newly created visit already carries the sync
                    // time, so only an existing visit needs setSyncedAt.
                    realm.beginTransaction();
                    long syncTime = Calendar.getInstance().getTimeInMillis();
                    if (visit == null) {
                        visit = createVisit(syncTime);
                        visit.setInternalNotes(strNote);
                    } else {
                        visit.setInternalNotes(strNote);
                        visit.setSyncedAt(syncTime);
                    }
                    realm.commitTransaction();
                    internalNoteText.setVisibility(View.VISIBLE);
                    internalNoteText.setText(strNote);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_internal_note), Toast.LENGTH_SHORT).show();
                    // On any failure the open transaction is cancelled, so the shared realm is not
                    // left mid-transaction for the next save. The dialog is dismissed in both
                    // outcomes.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
                noteDialog.dismiss();
            }
        });
    }

    /**
     * Applies an investigation template the same way advice templates are applied. A null or empty
     * list only shows the toast; otherwise saveInvestigations replaces the visit's investigations
     * with the template's.
     */
    private void onInvestigationTemplateChosen(InvestigationTemplate t) {
        Toast.makeText(getActivity(), t.getTemplateNameValue() + " selected", Toast.LENGTH_SHORT).show();
        if (t.getInvestigationsValue() != null && t.getInvestigationsValue().size() != 0) {
            saveInvestigations(t.getInvestigationsValue());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering an options menu makes onPrepareOptionsMenu run, and that method hides the
        // new-visit action until a visit exists.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(in.lanbemex.android.R.layout.fragment_patient_visit, container, false);
        // The realm must be opened and the ids read before bindViews, because bindViews queries
        // the realm for an existing review reminder with this patientId.
        realm = RealmController.getInstance().getRealm();
        setMenuVisibility(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            patientId = bundle.getLong("patientId");
            visitId = bundle.getLong("visitId");
        }
        // The settings object is read before bindViews and loadPastVisit, both of which use its
        // country and clinic data.
        clinicCatalog = RealmController.getInstance().getDoctor();

        bindViews(view);

        new StringBuilder().append("onCreateView-> patientId: ").append(patientId).append(" | currentVisitId: ").append(visitId);

        // The patient must exist, since its default clinic, allergies and visits are read without
        // a null check below.
        patient = RealmController.getInstance().getPatientById(patientId);

        // Seconds and milliseconds are zeroed so that the minutes-from-midnight value computed in
        // updateVisitTime is a whole number of minutes.
        currentCalendar = Calendar.getInstance();
        visitCalendar = Calendar.getInstance();
        visitCalendar.set(Calendar.SECOND, 0);
        visitCalendar.set(Calendar.MILLISECOND, 0);

        // A new visit defaults to the patient's default clinic, or to AppUtils.customerId when
        // there is none. loadPastVisit later replaces this with the stored visit's clinic.
        if (patient.getClinic() != null) {
            clinicId = patient.getClinic().getUploadedAt();
        } else {
            clinicId = AppUtils.customerId;
        }

        // The date and time tags are set here before anything reads them. loadPastVisit then moves
        // visitCalendar to the stored visit and refreshes both tags again.
        updateVisitDate(false);
        updateVisitTime(false);
        showAllergies();
        // A positive visitId means a stored visit is opened. With 0 the form stays blank, visit
        // stays null, and isEditable stays true.
        if (visitId > 0) {
            loadPastVisit();
        }
        // Builds the review SMS preview. When a review URL has been saved, which is read back
        // through getFooterText, the full message with the clinic name is shown; otherwise the raw
        // template with its placeholders is displayed.
        ClinicSettings settings = RealmController.getInstance().getConfig(null);
        if (settings.getFooterText() != null && !settings.getFooterText().isEmpty()) {
            long clinicId = AppUtils.customerId;
            if (visit != null) {
                clinicId = visit.getClinicId();
            }
            Clinic clinic = RealmController.getInstance().getClinicById(clinicId);
            String clinicName = clinic.getDisplayName();
            String clinicPhone = settings.isPrintPreviewEnabled() ? clinic.getPhoneNumber() : "";
            String txt = AppointmentReminder.buildReviewSms(getActivity().getApplicationContext(), "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME", settings.getFooterText(), clinicName, clinicPhone);
            reviewSmsText.setText(txt);
        } else {
            reviewSmsText.setText("Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME");
        }

        // The earlier visit is looked up with the visit id and the date and time tags just set, so
        // for a stored visit the lookup uses that visit's date and time rather than the present
        // moment. Whether all copy-last buttons are shown depends on finding one and on
        // isEditable.
        lastVisit = RealmController.getInstance().getLastPatientVisit(patientId, visitId, Integer.parseInt(visitDateText.getTag().toString()), Integer.parseInt(visitTimeText.getTag().toString()));
        if (lastVisit != null && isEditable) {
            copyLastComplaintButton.setVisibility(View.VISIBLE);
            copyLastClinicalFindingButton.setVisibility(View.VISIBLE);
            copyLastInternalNoteButton.setVisibility(View.VISIBLE);
            copyLastVitalsButton.setVisibility(View.VISIBLE);
            copyLastInvestigationsButton.setVisibility(View.VISIBLE);
            copyLastDiagnosisButton.setVisibility(View.VISIBLE);
            copyLastPrescriptionButton.setVisibility(View.VISIBLE);
            copyLastAdviceButton.setVisibility(View.VISIBLE);
        } else {
            copyLastComplaintButton.setVisibility(View.GONE);
            copyLastClinicalFindingButton.setVisibility(View.GONE);
            copyLastInternalNoteButton.setVisibility(View.GONE);
            copyLastVitalsButton.setVisibility(View.GONE);
            copyLastInvestigationsButton.setVisibility(View.GONE);
            copyLastDiagnosisButton.setVisibility(View.GONE);
            copyLastPrescriptionButton.setVisibility(View.GONE);
            copyLastAdviceButton.setVisibility(View.GONE);
        }

        // Read-only visits hide the clinic button and lock both consultation-mode radios.
        if (isEditable) {
            clinicButton.setVisibility(View.VISIBLE);
        } else {
            clinicButton.setVisibility(View.GONE);
            inClinicRadio.setEnabled(false);
            teleconsultationRadio.setEnabled(false);
        }
        // The lists are set up after loadPastVisit so that the adapters are created on the already
        // filled vitals and prescription lists.
        setupVitalsList();
        setupPrescriptionList();
        loadDocuments();

        // The copy-last hint appears only while the vitals copy button is visible, and
        // loadPastVisit hides that button when the visit already has vitals.
        if (copyLastVitalsButton.getVisibility() == View.VISIBLE) {
            new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(copyLastComplaintButton)
                    .setDismissText(getString(in.lanbemex.android.R.string.action_got_it))
                    .setContentText(getString(in.lanbemex.android.R.string.hint_copy_last))
                    .setDelay(500)
                    .singleUse("COPY_LAST_VISIT_DETAILS")
                    .setDismissOnTouch(true)
                    .show();
        }
        ImageView fbSyncImage = view.findViewById(in.lanbemex.android.R.id.imageViewFirebaseSync);
        // The sync icon is tinted with the primary dark colour only when the visit has sync
        // metadata that says it is not yet synced; in every other case, including no visit, it
        // uses the divider colour.
        if (visit != null && visit.getSyncMetadata() != null && !visit.getSyncMetadata().isSynced()) {
            ImageViewCompat.setImageTintList(fbSyncImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), in.lanbemex.android.R.color.colorPrimaryDark)));
        } else {
            ImageViewCompat.setImageTintList(fbSyncImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), in.lanbemex.android.R.color.colorDivider)));
        }

        return view;
    }

    /**
     * Rebuilds the complaint rows from stored Symptom objects. The stored unit text is matched
     * against the enum names Hrs, Days, Weeks and Months. A null or unmatched text leaves the unit
     * null, so a complaint stored with any other unit shows without one.
     */
    public final void setComplaintItems(RealmList<Symptom> complaints) {
        reminders.clear();
        for (Symptom complaint : complaints) {
            ReminderTemplates.DurationUnit durationUnit = null;
            if (complaint.getDurationUnit() != null) {
                if (complaint.getDurationUnit().equals(ReminderTemplates.DurationUnit.Hrs.name())) {
                    durationUnit = ReminderTemplates.DurationUnit.Hrs;
                } else if (complaint.getDurationUnit().equals(ReminderTemplates.DurationUnit.Days.name())) {
                    durationUnit = ReminderTemplates.DurationUnit.Days;
                } else if (complaint.getDurationUnit().equals(ReminderTemplates.DurationUnit.Weeks.name())) {
                    durationUnit = ReminderTemplates.DurationUnit.Weeks;
                } else if (complaint.getDurationUnit().equals(ReminderTemplates.DurationUnit.Months.name())) {
                    durationUnit = ReminderTemplates.DurationUnit.Months;
                }
            }
            // Each row is keyed by the complaint's getEventId and carries the numeric duration as
            // stored.
            ComplaintItem item = new ComplaintItem(complaint.getComplaint().getText(), complaint.getDuration(), durationUnit);
            reminders.add(item);
        }

        // Refreshing the rows also re-evaluates the complaint copy button, which other paths may
        // have hidden.
        if (lastVisit != null && isEditable) {
            copyLastComplaintButton.setVisibility(View.VISIBLE);
        } else {
            copyLastComplaintButton.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the stored visit whose realmObjectId equals visitId from the patient's visits and
     * fills every section from it. It rebuilds visitCalendar from the stored date int plus the
     * minutes-from-midnight time, then restores mode, vitals, findings, notes, investigations,
     * diagnoses, prescriptions, complaints, follow-up, referral, certificates and advice. Any
     * exception, including a visit that is not found, is caught and reported with one toast, and
     * every section after the failing step stays unfilled.
     */
    public final void loadPastVisit() {
        try {
            visit = patient.getPrescriptionList().where().equalTo("id", visitId).findFirst();

            // a visit stays editable for one day after it was created
            if (visit.getCreatedOn() + 86400000L > System.currentTimeMillis()) {
                isEditable = true;
                addComplaintButton.setVisibility(View.VISIBLE);
                clinicalFindingButton.setVisibility(View.VISIBLE);
                internalNoteButton.setVisibility(View.VISIBLE);
                vitalsButton.setVisibility(View.VISIBLE);
                investigationsButton.setVisibility(View.VISIBLE);
                diagnosisButton.setVisibility(View.VISIBLE);
                addPrescriptionButton.setVisibility(View.VISIBLE);
                followupButton.setVisibility(View.VISIBLE);
                followUpReminderButton.setVisibility(View.VISIBLE);
                adviceButton.setVisibility(View.VISIBLE);
                adviceTemplateButton.setVisibility(View.VISIBLE);
                investigationTemplateButton.setVisibility(View.VISIBLE);
                referralLetterButton.setVisibility(View.VISIBLE);
                removeFollowupReminderButton.setVisibility(View.VISIBLE);
            } else {
                // Read-only: every editing button is hidden, so the screen shows saved data only.
                isEditable = false;
                addComplaintButton.setVisibility(View.GONE);
                clinicalFindingButton.setVisibility(View.GONE);
                internalNoteButton.setVisibility(View.GONE);
                vitalsButton.setVisibility(View.GONE);
                investigationsButton.setVisibility(View.GONE);
                diagnosisButton.setVisibility(View.GONE);
                addPrescriptionButton.setVisibility(View.GONE);
                followupButton.setVisibility(View.GONE);
                followUpReminderButton.setVisibility(View.GONE);
                adviceButton.setVisibility(View.GONE);
                adviceTemplateButton.setVisibility(View.GONE);
                investigationTemplateButton.setVisibility(View.GONE);
                referralLetterButton.setVisibility(View.GONE);
                removeFollowupReminderButton.setVisibility(View.GONE);
            }

            // The stored clinic replaces the default chosen in onCreateView, so the label names
            // the clinic where the visit took place.
            clinicId = visit.getClinicId();

            Date visitDate = AppUtils.intToDate(visit.getVisitDate());
            int visitTime = visit.getVisitTime();

            // The time is rebuilt from midnight of the stored day: a stored time of 875 minutes
            // gives 14:35 on that date.
            visitCalendar.setTime(visitDate);
            visitCalendar.set(Calendar.HOUR_OF_DAY, 0);
            visitCalendar.set(Calendar.MINUTE, 0);
            visitCalendar.set(Calendar.SECOND, 0);
            visitCalendar.set(Calendar.MILLISECOND, 0);
            visitCalendar.add(Calendar.MINUTE, visitTime);
            updateVisitDate(false);
            updateVisitTime(false);
            // A visit with no stored mode is shown as in person.
            if (visit.getVisitMode() == null || visit.getVisitMode().name().equalsIgnoreCase(ReminderTemplates.ConsultationMode.IN_PERSON.name())) {
                inClinicRadio.setChecked(true);
            } else if (visit.getVisitMode().name().equalsIgnoreCase(ReminderTemplates.ConsultationMode.TELECONSULTATION.name())) {
                teleconsultationRadio.setChecked(true);
            }
            // The list is cleared before refilling so that reloading the same visit does not
            // duplicate rows.
            vitals.clear();
            if (visit.getVitals() != null && visit.getVitals().size() > 0) {

                // Systolic and diastolic readings, recognised by the parameter names BP-SYS and
                // BP-DIA regardless of case, go to their own fields instead of the list. The
                // combined line appears only when both exist, for example 120/80 followed by the
                // systolic unit in brackets.
                for (VitalSign vitalSign : visit.getVitals()) {
                    PaymentAmount item = new PaymentAmount();
                    item.setTimestamp(vitalSign.getParameter().getRecordId());
                    item.setName(vitalSign.getParameter().getParamName());
                    item.setDescription(vitalSign.getParameter().resolveUnit(clinicCatalog.getCountry()));
                    item.setAmount(vitalSign.getValue());
                    item.setCategory(vitalSign.getParameter());

                    if (vitalSign.getParameter().getParamName().equalsIgnoreCase("BP-SYS")) {
                        systolicVital = item;
                    } else if (vitalSign.getParameter().getParamName().equalsIgnoreCase("BP-DIA")) {
                        diastolicVital = item;
                    } else {
                        vitals.add(item);
                    }
                }
                if (systolicVital != null && diastolicVital != null) {
                    bloodPressureText.setText(String.format("%s/%s (%s)", systolicVital.formatAmount(), diastolicVital.formatAmount(), systolicVital.getDescription()));
                    bloodPressureLayout.setVisibility(View.VISIBLE);
                }
                // A visit that already has vitals hides the copy-vitals button, and with it the
                // copy-last hint in onCreateView.
                copyLastVitalsButton.setVisibility(View.GONE);
            }

            // The complaint adapter is attached here to rows that are not yet filled. They are
            // filled near the end of this method, and the adapter is then notified.
            if (visit.getComplaints() != null && !visit.getComplaints().isEmpty()) {
                ComplaintAdapter complaintAdapter = new ComplaintAdapter(reminders, true, null);
                complaintList.setAdapter(complaintAdapter);
            }

            clinicalFindings.clear();
            String adviceText = "";
            // Builds a numbered list with one entry per line: findings A and B give "1. A" and "2.
            // B" on separate lines. Investigations and diagnoses below use the same pattern.
            if (visit.getClinicalFindings() != null && visit.getClinicalFindings().size() > 0) {
                String listText = "";
                int i = 0;
                for (Tally item1 : visit.getClinicalFindings()) {
                    ClinicalFindingItem item = new ClinicalFindingItem();
                    item.setId(item1.getRecordId());
                    item.setName(item1.getLabel());
                    item.setSelected(true);
                    item.setEntity(item1);
                    clinicalFindings.add(item);

                    if (i == 0) {
                        listText = ++i + ". " + item.getName();
                    } else {
                        listText = listText + "\n" + ++i + ". " + item.getName();
                    }
                }
                clinicalFindingListText.setText(listText);
                clinicalFindingListText.setVisibility(View.VISIBLE);
                copyLastClinicalFindingButton.setVisibility(View.GONE);
            }

            // Any non-null note is shown, even an empty string, and the copy-note button is
            // hidden.
            if (visit.getInternalNotes() != null) {
                new StringBuilder().append("Setting Internal Notes: ").append(visit.getInternalNotes().length());
                internalNoteText.setText(visit.getInternalNotes());
                internalNoteText.setVisibility(View.VISIBLE);
                copyLastInternalNoteButton.setVisibility(View.GONE);
            }

            // Investigations are rebuilt from the stored entries, keyed by their record id, with
            // the same numbering as findings.
            investigations.clear();
            if (visit.getInvestigations() != null && visit.getInvestigations().size() > 0) {
                String listText = "";
                int i = 0;
                for (InvestigationEntry item1 : visit.getInvestigations()) {
                    InvestigationItem item = new InvestigationItem();
                    item.setId(item1.getRowIdValue());
                    item.setName(item1.getNameValue());
                    item.setSelected(true);
                    item.setEntity(item1);
                    investigations.add(item);

                    if (i == 0) {
                        listText = ++i + ". " + item.getName();
                    } else {
                        listText = listText + "\n" + ++i + ". " + item.getName();
                    }
                }
                investigationListText.setText(listText);
                investigationListText.setVisibility(View.VISIBLE);
                copyLastInvestigationsButton.setVisibility(View.GONE);
            }

            // Diagnoses use getLocalId as the key and getDiagnosisName for the text.
            diagnoses.clear();
            if (visit.getDiagnoses() != null && visit.getDiagnoses().size() > 0) {
                String listText = "";
                int i = 0;
                for (Diagnosis item1 : visit.getDiagnoses()) {
                    DiagnosisItem item = new DiagnosisItem();
                    item.setId(item1.getLocalId());
                    item.setName(item1.getDiagnosisName());
                    item.setSelected(true);
                    item.setEntity(item1);
                    diagnoses.add(item);

                    if (i == 0) {
                        listText = ++i + ". " + item.getName();
                    } else {
                        listText = listText + "\n" + ++i + ". " + item.getName();
                    }
                }
                diagnosisListText.setText(listText);
                diagnosisListText.setVisibility(View.VISIBLE);
                copyLastDiagnosisButton.setVisibility(View.GONE);
            }

            // Prescription rows are rebuilt from the stored items. The adapter created later in
            // onCreateView reads them from the shared list.
            if (visit.getPrescriptions() != null && visit.getPrescriptions().size() > 0) {
                loadPrescriptions();
            }

            // Allergies belong to the patient, so they are shown again here regardless of the
            // visit.
            if (patient.getAllergies() != null && patient.getAllergies().size() > 0) {
                showAllergies();
            }

            // Complaint rows are filled only now, and the adapter attached above is notified
            // instead of being replaced.
            if (visit.getComplaints() != null && visit.getComplaints().size() > 0) {
                setComplaintItems(visit.getComplaints());
                if (complaintList.getAdapter() == null) {
                    ComplaintAdapter complaintAdapter = new ComplaintAdapter(reminders, true, null);
                    complaintList.setAdapter(complaintAdapter);
                } else {
                    complaintList.getAdapter().notifyDataSetChanged();
                }
            }

            // A follow-up date of 0 means no follow-up was set. With a scheduled reminder, its
            // rendered message and a delivery line for the day before the follow-up are shown.
            // Without one, an editable visit still shows the reminder and appointment areas so
            // that they can be set.
            if (visit.getFollowUpDate() > 0) {
                Date dateForFollowup = AppUtils.intToDate(visit.getFollowUpDate());
                String dateString2 = new SimpleDateFormat("dd-MMM-yyyy").format(dateForFollowup);
                followupDateText.setText(dateString2);
                followupDateText.setVisibility(View.VISIBLE);
                if (visit.getScheduledAt() != null) {
                    String doctorName = clinicCatalog.getTitledDisplayName();
                    String clinicName = RealmController.getInstance().getClinicById(visit.getClinicId()).getDisplayName();
                    String clinicContact = RealmController.getInstance().getConfig(null).isPrintPreviewEnabled() ? RealmController.getInstance().getClinicById(visit.getClinicId()).getPhoneNumber() : "";
                    followUpReminderText.setText(visit.getScheduledAt().buildMessage(getActivity(), clinicName, clinicContact, doctorName));
                    followUpReminderText.setVisibility(View.VISIBLE);

                    if (visit.getScheduledAt() != null) {
                        Calendar calendarToday = Calendar.getInstance();
                        calendarToday.setTime(AppUtils.intToDate(visit.getFollowUpDate()));
                        calendarToday.add(Calendar.DAY_OF_MONTH, -1);
                        String creditDate = AppUtils.formatIntDate(AppUtils.dateToInt(calendarToday.getTime()));
                        String deliveryText = String.format(Locale.getDefault(), "Scheduled SMS will be delivered on %s", creditDate);
                        String credits = String.format(getString(in.lanbemex.android.R.string.text_credits_required), Integer.valueOf(AppUtils.countSmsSegments(followUpReminderText.getText().toString())));
                        followUpCreditsText.setVisibility(View.VISIBLE);
                        followUpCreditsText.setText(String.format(Locale.getDefault(), "%s\n%s", deliveryText, credits));
                    }
                    followUpReminderLayout.setVisibility(View.VISIBLE);

                } else if (isEditable) {
                    followUpReminderLayout.setVisibility(View.VISIBLE);
                    appointmentLayout.setVisibility(View.VISIBLE);
                }
                showFollowupAppointments(dateForFollowup);
            }

            // The referral line always names the person referred to, and adds a note line only
            // when a note exists. Both prefixes are passed to boldPrefixes to be styled.
            if (visit.getReferralLetter() != null) {
                referralLetterText.setVisibility(View.VISIBLE);
                referralLetterText.setText(
                        AppUtils.boldMatchingText(
                                "Referred To: " + visit.getReferralLetter().getConsultantValue().getNameValue()
                                        + (visit.getReferralLetter().getRemarksValue() != null ? "\nNote: " + visit.getReferralLetter().getRemarksValue() : "")
                                , "Referred To: ", "Note: "));
            } else {
                referralLetterText.setVisibility(View.GONE);
            }

            // getReferral is what this screen shows as the medical certificate: when it exists, its
            // creation time is shown and the create button is hidden. onActivityResult repeats the
            // same check for request code 110.
            if (visit.getReferral() != null) {
                medicalCertificateText.setVisibility(View.VISIBLE);
                medicalCertificateButton.setVisibility(View.GONE);
                medicalCertificateText.setText(AppUtils.boldMatchingText("Created on: " + AppUtils.formatDateTime(new Date(visit.getReferral().getCreatedOnValue())), "Created on: "));
            } else {
                medicalCertificateText.setVisibility(View.GONE);
                medicalCertificateButton.setVisibility(View.VISIBLE);
            }

            // A fitness certificate is shown the same way, by its creation time, and hides the
            // create button.
            if (visit.getPayment() != null) {
                fitnessCertificateText.setVisibility(View.VISIBLE);
                fitnessCertificateButton.setVisibility(View.GONE);
                fitnessCertificateText.setText(AppUtils.boldMatchingText("Created on: " + AppUtils.formatDateTime(new Date(visit.getPayment().getCreatedOn())), "Created on: "));
            } else {
                fitnessCertificateText.setVisibility(View.GONE);
                fitnessCertificateButton.setVisibility(View.VISIBLE);
            }

            advice.clear();
            // Each advice line ends with a period and a newline: items A and B give "1. A." and
            // "2. B." followed by a trailing newline.
            if (visit.getVisitAdvice() != null && visit.getVisitAdvice().size() > 0) {
                int i = 1;
                for (Counter item1 : visit.getVisitAdvice()) {
                    AdviceItem item = new AdviceItem();
                    item.setId(item1.getRecordId());
                    item.setName(item1.getLabel());
                    item.setSelected(true);
                    item.setEntity(item1);
                    advice.add(item);

                    adviceText += (i++) + ". " + item1.getLabel() + ".\n";
                }
                adviceGivenText.setText(adviceText);
                adviceGivenText.setVisibility(View.VISIBLE);
                copyLastAdviceButton.setVisibility(View.GONE);
            }

            // The remove button was made visible for editable visits above and is hidden again
            // here when there is no reminder to remove.
            if (visit.getScheduledAt() == null) {
                removeFollowupReminderButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_loading_past_visit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a numbered allergy list followed by the text_patient_no_allergy string. A null
     * patient, or a missing or empty allergy list, leaves the text as it was.
     */
    public final void showAllergies() {
        if (patient != null && patient.getAllergies() != null && !patient.getAllergies().isEmpty()) {
            ArrayList<String> allergies = new ArrayList<>();
            int i = 0;
            for (LevelEntry allergy : patient.getAllergies()) {
                allergies.add(String.format(Locale.getDefault(), "%d. %s", ++i, allergy.getText()));
            }
            if (allergies.isEmpty()) {
                allergiesInfoText.setText(in.lanbemex.android.R.string.text_patient_no_allergy);
            } else {
                String listText = TextUtils.join("\n", allergies);
                allergiesInfoText.setText(String.format(Locale.getDefault(), "%s\n\n%s", listText, getString(in.lanbemex.android.R.string.text_patient_no_allergy)));
            }
        }
    }

    /**
     * Loads the patient's photo documents for the visit date, newest first by createdOn, into the
     * shared documents list and attaches a new thumbnail adapter. When none are found the label
     * says no documents are attached. A failed lookup only prints the trace.
     */
    public final void loadDocuments() {
        try {
            // The date int is taken once and reused by the click handler, so a thumbnail opened
            // later still refers to the day it was loaded for.
            int date = AppUtils.dateToInt(visitCalendar.getTime());
            RealmResults<Document> imageList = RealmController.getInstance().getDocumentsForPatient(patient, ReminderTemplates.ImageType.PHOTOS, date);
            // Clearing first means documents removed from that day disappear from the list, even
            // when the lookup then returns null.
            documents.clear();
            if (imageList != null) {

                RealmResults<Document> realmResults = imageList.sort("createdOn", Sort.DESCENDING);
                documents.addAll(realmResults);

                PatientDocumentAdapter documentAdapter = new PatientDocumentAdapter(getActivity(), documents, new PatientDocumentAdapter.DocumentClickListener() {
                    @Override
                    public void onDocumentSelected(int position) {
                        // Opens the viewer at the tapped position for the same day. Request code
                        // 112 makes onActivityResult reload this list on return.
                        Intent intent = new Intent(getActivity(), PatientDocumentViewActivity.class);
                        intent.putExtra("patientId", patient.getUpdatedAtValue());
                        intent.putExtra("documentJumpPos", position);
                        intent.putExtra("documentDate", date);
                        startActivityForResult(intent, 112);
                    }
                });
                documentThumbnailList.setAdapter(documentAdapter);
                visitDocumentsText.setText(String.format(getString(in.lanbemex.android.R.string.text_visit_docs), AppUtils.formatIntDate(date)));
            }
            if (documents.size() == 0) {
                visitDocumentsText.setText(getString(in.lanbemex.android.R.string.label_no_documents_attached));
            }
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each stored prescription item into a PaymentRecord for the adapter. Medicine form,
     * pharma company, therapy area, note, composition and special conditions are copied only when
     * present, so missing ones keep the record's defaults. It expects visit to be non-null, and
     * callers must notify prescriptionAdapter afterwards, since this method only refills the list.
     */
    public final void loadPrescriptions() {
        prescriptions.clear();
        for (PrescriptionItem prescriptionItem : visit.getPrescriptions()) {
            PaymentRecord verifyEntry = new PaymentRecord();
            verifyEntry.setRecordId(prescriptionItem.getMedicine().getLocalId());
            verifyEntry.setGuardianName(prescriptionItem.getMedicine().getMedicineName());
            if (prescriptionItem.getMedicine().getForm() != null) {
                verifyEntry.setReceiptNumber(prescriptionItem.getMedicine().getForm().getLabel());
            }
            if (prescriptionItem.getMedicine().getPharmaCompany() != null) {
                verifyEntry.setPaymentMode(prescriptionItem.getMedicine().getPharmaCompany().getName());
            }
            if (prescriptionItem.getMedicine().getTherapyArea() != null) {
                verifyEntry.setBankName(prescriptionItem.getMedicine().getTherapyArea().getLabel());
            }
            if (prescriptionItem.getMedicine().getNote() != null) {
                verifyEntry.setChequeNumber(prescriptionItem.getMedicine().getNote());
            }
            if (prescriptionItem.getMedicine().getComposition() != null) {
                verifyEntry.setPaymentDate(prescriptionItem.getMedicine().getComposition().getName());
            }

            // Same field mapping as PrescriptionActivity.addPrescriptionItems.
            verifyEntry.setTreatmentOnDate(prescriptionItem.getMorning());
            verifyEntry.setTreatmentFromDate(prescriptionItem.getAfternoon());
            verifyEntry.setTreatmentToDate(prescriptionItem.getEvening());
            verifyEntry.setReceiptJson(prescriptionItem.getNight());
            verifyEntry.setChequeDate(prescriptionItem.getUnit());
            verifyEntry.setAmountWords(prescriptionItem.getDuration());
            verifyEntry.setPatientId(prescriptionItem.getDurationUnit());
            verifyEntry.setPaymentToken(prescriptionItem.getQuantity());
            verifyEntry.setPrinted(prescriptionItem.isDoNotPrintOnPrescription());
            verifyEntry.setSynced(prescriptionItem.isHighlightPrescription());
            if (prescriptionItem.getSpecialConditions() != null) {
                verifyEntry.setReceiptList(prescriptionItem.getSpecialConditions());
            }

            prescriptions.add(verifyEntry);
        }

        // Hides the copy button when there is nothing to copy from or the visit is read-only; this
        // method never makes it visible again.
        if (lastVisit == null || !isEditable) {
            copyLastPrescriptionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the patient's calendar events returned for today's date int, each with its time of
     * day, and adds a line for the new follow-up date when one is given. A read-only visit hides
     * the whole area instead.
     */
    public final void showFollowupAppointments(Date followupDate) {
        int startDate = AppUtils.dateToInt(new Date());
        RealmResults<CalendarEvent> realmResults = RealmController.getInstance().getPatientEventsForDate(null, startDate, patient.getUpdatedAtValue());
        ArrayList<String> calEvents = new ArrayList<>();
        int i = 0;
        for (CalendarEvent event : realmResults) {
            Date eventTime = AppUtils.intToDate(event.getEventDate());
            Calendar followupEvent = Calendar.getInstance();
            followupEvent.setTime(eventTime);
            // The hour is set to 0 and the minute to the full minutes-from-midnight value;
            // Calendar's lenient mode carries the overflow, so 570 minutes becomes 09:30 AM.
            followupEvent.set(Calendar.HOUR_OF_DAY, 0);
            followupEvent.set(Calendar.SECOND, 0);
            followupEvent.set(Calendar.MILLISECOND, 0);
            followupEvent.set(Calendar.MINUTE, event.getMinutesFromMidnight());

            calEvents.add(String.format(Locale.getDefault(), "%d. On %s", ++i, AppUtils.formatDate(followupEvent.getTime(), "EEE, dd MMM yyyy, hh:mm aaa")));
        }

        if (isEditable) {
            appointmentLayout.setVisibility(View.VISIBLE);
            appointmentListText.setText(String.format(Locale.getDefault(), "Currently Scheduled Appointments for %s:\n%s", patient.getPatientName(), TextUtils.join("\n", calEvents)));
            // onActivityResult passes null after the calendar screen returns, so the extra line
            // only appears while a follow-up date is being picked.
            if (followupDate != null) {
                appointmentListText.setText(String.format(Locale.getDefault(), "%s\n\nSchedule new Appointment on %s", appointmentListText.getText(), AppUtils.formatDate(followupDate, "EEE, dd MMM yyyy")));
            }
        } else {
            appointmentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point of the review SMS flow. A patient without a usable mobile number (null, empty or
     * "0") gets a prompt to open the profile. With a mobile but no saved review URL, the URL
     * dialog is shown. With both, the final message is previewed with send and WhatsApp share
     * buttons.
     */
    public final void showReviewSmsDialog() {
        if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty() && !patient.getMobileNumber().equalsIgnoreCase("0")) {
            ClinicSettings settings = RealmController.getInstance().getConfig();
            if (settings.getFooterText() != null && !settings.getFooterText().isEmpty()) {
                String doctorName = clinicCatalog.getEmailAddress();
                String doctorDegree = clinicCatalog.getMobileNumber();
                String doctorLicense = clinicCatalog.getServerId();
                // Today's date int becomes the cut-off below which credit packs are ignored in
                // checkSmsCredits.
                int visitCallDate = AppUtils.dateToInt(new Date());
                String mobileNo = patient.getMobileNumber();
                long clinicId = AppUtils.customerId;
                if (visit != null) {
                    clinicId = visit.getClinicId();
                }
                Clinic clinic = RealmController.getInstance().getClinicById(clinicId);
                String clinicName = clinic.getDisplayName();
                String clinicPhone = settings.isPrintPreviewEnabled() ? clinic.getPhoneNumber() : "";
                String reviewText = AppointmentReminder.buildReviewSms(getActivity().getApplicationContext(), "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME", settings.getFooterText(), clinicName, clinicPhone);
                // Credits are counted from the full rendered message. The count is shown only when
                // the extension package is not installed and the auto-print setting is also off.
                int creditsRequired = AppUtils.countSmsSegments(reviewText);
                String creditsText = !AppUtils.isPackageInstalled(getContext(), "in.lanbemex.android.extension") && !settings.isAutoPrintEnabled() ? "\n\nCredits Required: " + creditsRequired : "";
                new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                        .setTitle("Send Review SMS").setMessage("SMS Will Be sent to " + mobileNo
                                + ":\n\n" + reviewText + creditsText)
                        .setNeutralButton(in.lanbemex.android.R.string.text_share_via_whats_app, (dialog, which) -> shareReviewViaWhatsApp(reviewText, dialog, which))
                        .setPositiveButton(in.lanbemex.android.R.string.text_send, (dialog, which) -> sendReviewSms(mobileNo, reviewText, doctorName, doctorDegree, doctorLicense, visitCallDate, creditsRequired, dialog, which))
                        .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null).create().show();
                return;
            }
            // No review URL is saved yet, so the user must set one before the message can be
            // built.
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(20, 10, 20, 10);

            TextView contentText = new TextView(getActivity());
            contentText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            contentText.setText(String.format(Locale.getDefault(), "%s\n\nSet your Review URL here. (max 30 chars.)", "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME"));

            EditText input = new EditText(getActivity());
            input.setText("");

            linearLayout.addView(contentText);
            linearLayout.addView(input);
            AlertDialog d = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                    .setTitle(in.lanbemex.android.R.string.text_set_review_url)
                    .setView(linearLayout)
                    .setPositiveButton("Save URL", null)
                    .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null)
                    .create();
            // The positive button is wired in the show listener because its own handler decides
            // whether the dialog closes.
            d.setOnShowListener(dialog -> onReviewUrlDialogShown(input, settings, dialog));
            d.show();
            return;
        }
        new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                .setTitle(in.lanbemex.android.R.string.app_name)
                .setMessage("Patient does not have Mobile Number. Please add mobile number with country code.")
                .setPositiveButton("Open Patient Profile", (dialog, which) -> openPatientProfile(dialog, which))
                .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null).create().show();
    }

    /**
     * Opens the advice search with the visit's current advice preselected. activeDialog is set
     * first so that onItemsSelected sends the result to saveAdvice.
     */
    public final void showAdviceDialog() {
        FragmentManager fm = getFragmentManager();
        activeDialog = new SaveTemplateFragment();
        activeDialog.setSelectionListener(this);
        // Arguments are attached only when there is something to preselect; otherwise the dialog
        // opens with none.
        if (advice != null && advice.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BaseSearchDialog.listTag, (Serializable) advice);
            activeDialog.setArguments(bundle);
        }
        activeDialog.show(fm, "C_DIALOG");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemNewVisit = menu.findItem(in.lanbemex.android.R.id.action_new_visit);
        // The new-visit action appears only after a visit exists; createVisit and saveNewVisit
        // invalidate the menu so this runs again.
        itemNewVisit.setVisible(visit != null);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Copies the earlier visit's complaints. Complaints are matched by the complaint's getDbId,
     * and each copied one becomes a new Symptom with duration 0 and no unit. Durations from the
     * earlier visit are not carried over, and its Symptom objects stay untouched.
     */
    public final void copyLastComplaints() {
        if (lastVisit == null || lastVisit.getComplaints() == null) {
            return;
        }
        // existing complaints are kept; only complaints not yet in the current visit are created
        try {
            realm.beginTransaction();
            RealmList<Symptom> complaints = lastVisit.getComplaints();
            RealmList<Symptom> selectedItemList = new RealmList<>();

            // Keys are the complaint ids already on this visit, so a complaint present in both
            // visits is kept once, with its current duration.
            Map<Object, Boolean> currentVisitComplaints = new HashMap<>();
            if (visit != null && visit.getComplaints() != null && visit.getComplaints().size() > 0) {
                for (Symptom existingComplaint : visit.getComplaints()) {
                    currentVisitComplaints.put(existingComplaint.getComplaint().getRecordId(), Boolean.TRUE);
                    selectedItemList.add(existingComplaint);
                }
            }
            for (Symptom item : complaints) {
                if (currentVisitComplaints.containsKey(item.getComplaint().getRecordId())) {
                    continue;
                }
                // Creating a new Symptom, instead of linking the earlier one, keeps edits to this
                // visit's durations from changing the earlier visit. generateNextId supplies its
                // primary key.
                Symptom newComplaint = realm.createObject(Symptom.class, RealmController.getInstance().generateNextId(Symptom.class));
                newComplaint.setComplaint(item.getComplaint());
                newComplaint.setDurationUnit(null);
                newComplaint.setDuration(0.0);
                selectedItemList.add(newComplaint);
            }

            if (selectedItemList.size() <= 0) {
                return;
            }

            // The visit is created inside the same transaction that holds the new complaints, so
            // either all of them are stored or none are.
            long syncTime = Calendar.getInstance().getTimeInMillis();
            if (visit == null) {
                visit = createVisit(syncTime);
            }
            // The merged list, with existing complaints first, replaces the visit's complaints.
            visit.setComplaints(selectedItemList);
            visit.setSyncedAt(syncTime);
            realm.commitTransaction();

            // After the commit, the displayed rows are rebuilt from the stored complaints and the
            // list adapter is created or notified.
            setComplaintItems(visit.getComplaints());

            if (complaintList.getAdapter() == null) {
                ComplaintAdapter complaintAdapter = new ComplaintAdapter(reminders, true, null);
                complaintList.setAdapter(complaintAdapter);
            } else {
                complaintList.getAdapter().notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Opens the advice template chooser; the listener attached after show applies the chosen
     * template.
     */
    public final void showAdviceTemplates() {
        FragmentManager fm = getFragmentManager();
        CustomTemplateDialog dialog = new CustomTemplateDialog();
        dialog.show(fm, CustomTemplateDialog.class.getSimpleName());
        dialog.setListener(template -> onAdviceTemplateChosen(template));
    }

    /**
     * Replaces the current visit's note with the earlier visit's note, creating the visit if
     * needed, and hides the copy button afterwards.
     */
    public final void copyLastInternalNote() {
        if (lastVisit == null || lastVisit.getInternalNotes() == null) {
            return;
        }
        try {
            realm.beginTransaction();
            String note = lastVisit.getInternalNotes();
            if (note == null) {
                return;
            }
            long syncTime = Calendar.getInstance().getTimeInMillis();
            if (visit == null) {
                visit = createVisit(syncTime);
            }
            visit.setInternalNotes(note);
            visit.setSyncedAt(syncTime);
            realm.commitTransaction();
            internalNoteText.setVisibility(View.VISIBLE);
            internalNoteText.setText(note);
            copyLastInternalNoteButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Lists the doctor's clinics by display name, with the index remembered by findClinicName
     * preselected. The list order must match clinicCatalog.getClinics, because onClinicSet reads
     * the clinic back by the same index.
     */
    public final void showClinicSelector() {
        String[] listItem = new String[clinicCatalog.getClinics().size()];
        for (int i = 0; i < clinicCatalog.getClinics().size(); i++) {
            listItem[i] = clinicCatalog.getClinics().get(i).getDisplayName();
        }

        AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle);
        alertdialog.setTitle(getString(in.lanbemex.android.R.string.label_select));
        alertdialog.setCancelable(false);
        alertdialog.setSingleChoiceItems(listItem, selectedClinicIndex, (dialog, index) -> onClinicIndexChanged(dialog, index));
        alertdialog.setPositiveButton(getString(in.lanbemex.android.R.string.action_set), (dialog, which) -> onClinicSet(dialog, which));
        alertdialog.setNeutralButton(in.lanbemex.android.R.string.text_manage_clinics, (dialog, which) -> openClinicList(dialog, which));
        alertdialog.setNegativeButton(getString(in.lanbemex.android.R.string.action_cancel), (dialog, which) -> cancelDialog(dialog, which));
        alertdialog.create().show();
    }

    /**
     * Copies the earlier visit's prescriptions into new PrescriptionItem objects. It refuses with
     * a dialog when the current visit already has prescriptions, so the two lists are never
     * merged.
     */
    public final void copyLastPrescriptions() {
        if (visit != null && visit.getPrescriptions() != null && visit.getPrescriptions().size() > 0) {
            new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                    .setTitle(in.lanbemex.android.R.string.prompt_prescription)
                    .setMessage("Cannot copy last prescription after you have already added some prescription.")
                    .setPositiveButton(in.lanbemex.android.R.string.action_close, null).create().show();
            return;
        }

        if (lastVisit == null || lastVisit.getPrescriptions() == null) {
            return;
        }
        try {
            realm.beginTransaction();
            RealmList<PrescriptionItem> lastPrescriptions = lastVisit.getPrescriptions();
            RealmList<PrescriptionItem> selectedItemList = new RealmList<>();

            // Each copy gets its own id, so this visit's prescription items are separate objects
            // from the earlier ones while pointing to the same medicine.
            for (PrescriptionItem item : lastPrescriptions) {
                PrescriptionItem copyItem = realm.createObject(PrescriptionItem.class, RealmController.getInstance().generateNextId(PrescriptionItem.class));
                copyItem.setMedicine(item.getMedicine());
                if (item.getMorning() != null) {
                    copyItem.setMorning(item.getMorning());
                }
                if (item.getAfternoon() != null) {
                    copyItem.setAfternoon(item.getAfternoon());
                }
                if (item.getEvening() != null) {
                    copyItem.setEvening(item.getEvening());
                }
                if (item.getNight() != null) {
                    copyItem.setNight(item.getNight());
                }

                copyItem.setUnit(item.getUnit());
                copyItem.setDuration(item.getDuration());
                copyItem.setDurationUnit(item.getDurationUnit());
                // The earlier item's quantity is kept when it is not blank; otherwise it is
                // rebuilt from the dose slots and the duration.
                String dbText = AppUtils.calculateMedicineQuantity(item.getQuantity(), item.getMedicine().getForm() != null ? item.getMedicine().getForm().getLabel() : "", item.getDurationUnit(), item.getMorning(), item.getAfternoon(), item.getEvening(), item.getNight(), item.getDuration());
                if (item.getQuantity() != null && !item.getQuantity().trim().isEmpty()) {
                    copyItem.setQuantity(item.getQuantity());
                } else {
                    copyItem.setQuantity(dbText);
                }
                copyItem.setSpecialConditions(item.getSpecialConditions());
                selectedItemList.add(copyItem);
            }

            if (selectedItemList.size() <= 0) {
                return;
            }

            long syncTime = Calendar.getInstance().getTimeInMillis();
            if (visit == null) {
                visit = createVisit(syncTime);
            }

            visit.setPrescriptions(selectedItemList);
            visit.setSyncedAt(syncTime);
            realm.commitTransaction();

            // The display list is rebuilt from the stored items and the adapter is notified on the
            // same list object.
            loadPrescriptions();
            prescriptionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }

        // This sits after the try block, so it runs after both a successful copy and a cancelled
        // one, and passes the visit's current prescription list to syncPrescriptions.
        RealmController.getInstance().syncPrescriptions(realm, visit.getPrescriptions());
    }

    /**
     * Opens the clinical-finding search with the current findings preselected. activeDialog is set
     * first so that onItemsSelected sends the result to saveClinicalFindings.
     */
    public final void showClinicalFindingDialog() {
        activeDialog = new ServiceSelectionFragment();
        activeDialog.setSelectionListener(this);
        if (clinicalFindings != null && clinicalFindings.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BaseSearchDialog.listTag, (Serializable) clinicalFindings);
            activeDialog.setArguments(bundle);
        }
        activeDialog.show(getFragmentManager(), ServiceSelectionFragment.class.getSimpleName());
    }

    /**
     * Merges vitals from the current visit and the earlier one and saves the result.
     */
    public final void copyLastVitals() {
        if (lastVisit == null || lastVisit.getVitals() == null) {
            return;
        }
        // current vitals come first; vitals of the last visit are only added when not already present
        RealmList<VitalSign> allVitals = new RealmList<>();
        Map<Object, Boolean> currentVisitVitals = new HashMap<>();
        if (visit != null && visit.getVitals() != null && visit.getVitals().size() > 0) {
            allVitals.addAll(visit.getVitals());
        }
        // The earlier readings are appended after the current ones, which gives the current values
        // priority in the loop below.
        allVitals.addAll(lastVisit.getVitals());
        List<PaymentAmount> vitals = new ArrayList<>();
        PaymentAmount systolicVital = null, diastolicVital = null;
        for (VitalSign vitalSign : allVitals) {
            // The first reading seen for each parameter id is kept. Because current readings come
            // first, a value of 72 already on this visit is kept over 80 from the earlier visit
            // for the same parameter.
            if (currentVisitVitals.containsKey(vitalSign.getParameter().getRecordId())) {
                new StringBuilder().append("copyLastVisitVitalsInfo Skipped : ").append(vitalSign.getParameter().getParamName());
                continue;
            }
            currentVisitVitals.put(vitalSign.getParameter().getRecordId(), Boolean.TRUE);
            PaymentAmount item = new PaymentAmount();
            item.setTimestamp(vitalSign.getParameter().getRecordId());
            item.setName(vitalSign.getParameter().getParamName());
            item.setDescription(vitalSign.getParameter().resolveUnit(clinicCatalog.getCountry()));
            // Values are copied out as numbers here, because saveVitals deletes the stored
            // readings they came from.
            item.setAmount(vitalSign.getValue());
            item.setCategory(vitalSign.getParameter());

            if (vitalSign.getParameter().getParamName().equalsIgnoreCase("BP-SYS")) {
                systolicVital = item;
            } else if (vitalSign.getParameter().getParamName().equalsIgnoreCase("BP-DIA")) {
                diastolicVital = item;
            } else {
                vitals.add(item);
            }
        }
        // saveVitals draws this line again, but only when both values are above zero.
        if (systolicVital != null && diastolicVital != null) {
            bloodPressureText.setText(systolicVital.formatAmount() + "/" + diastolicVital.formatAmount() + " (" + systolicVital.getDescription() + ")");
            bloodPressureLayout.setVisibility(View.VISIBLE);
        }
        // The collected values go to saveVitals, which deletes the visit's stored readings and
        // writes new ones from these values.
        saveVitals(systolicVital, diastolicVital, vitals);
    }

    /**
     * Passes the visit id, the date and time tags and the clinic to the complaint screen. With no
     * visit yet the id is sent as 0, and the screen's result (request code 107) brings back the id
     * of the visit it created.
     */
    public final void openComplaintActivity() {
        if (visit == null) {
            visitId = 0;
        }

        Intent intent = new Intent(getActivity(), ComplaintActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("visitId", visitId);
        bundle.putInt("visitDate", Integer.parseInt(visitDateText.getTag().toString()));
        bundle.putInt("visitTime", Integer.parseInt(visitTimeText.getTag().toString()));
        bundle.putLong("clinicId", clinicId);
        intent.putExtras(bundle);

        startActivityForResult(intent, 107);
    }

    /**
     * Creates and links a new visit. Callers must already hold an open transaction, because it
     * creates Realm objects. An existing visit is returned unchanged, so repeated calls do no
     * harm. The new visit takes clinicId, the date and time tags and the checked mode, and is
     * appended to the patient's visits. On failure it cancels the caller's transaction and returns
     * null.
     */
    public final Visit createVisit(long syncTime) {
        if (visit != null) {
            return visit;
        }
        try {
            Visit newVisit = realm.createObject(Visit.class, RealmController.getInstance().generateNextId(Visit.class));
            newVisit.setClinicId(clinicId);
            newVisit.setVisitDate(Integer.parseInt(visitDateText.getTag().toString()));
            newVisit.setVisitTime(Integer.parseInt(visitTimeText.getTag().toString()));
            if (inClinicRadio.isChecked()) {
                newVisit.setVisitMode(ReminderTemplates.ConsultationMode.IN_PERSON);
            } else if (teleconsultationRadio.isChecked()) {
                newVisit.setVisitMode(ReminderTemplates.ConsultationMode.TELECONSULTATION);
            }
            newVisit.setCreatedOn(syncTime);
            newVisit.setSyncedAt(syncTime);
            // A patient without a visit list gets a new one that starts with this visit.
            if (patient.getPrescriptionList() == null) {
                RealmList<Visit> visitList = new RealmList<>();
                visitList.add(newVisit);
                patient.setPrescriptions(visitList);
            } else {
                patient.getPrescriptionList().add(newVisit);
            }
            // per-device count of visits created today
            int today = AppUtils.dateToInt(new Date());
            // The counter for this device and today is created on first use and then incremented,
            // so the third visit created today on one device leaves a count of 3.
            DailyVisitCounter counter = realm.where(DailyVisitCounter.class).equalTo("deviceId", AppUtils.getDeviceId()).equalTo("date", today).findFirst();
            if (counter == null) {
                counter = realm.createObject(DailyVisitCounter.class, RealmController.getInstance().generateNextId(DailyVisitCounter.class));
                counter.setDeviceId(AppUtils.getDeviceId());
                counter.setDate(today);
            }
            counter.setCount(counter.getCount() + 1L);
            // The new id is also written into the fragment arguments, so a recreated fragment
            // reads it in onCreateView and opens this visit as a stored one instead of a blank
            // form.
            visitId = newVisit.getId();
            // The host's static blank-visit flag is cleared and its title refreshed; the cast
            // requires the host to be PatientVisitActivity.
            PatientVisitActivity.blankVisitAdded = false;
            ((PatientVisitActivity) getActivity()).updatePageTitle();
            getActivity().invalidateOptionsMenu();
            getArguments().putLong("visitId", newVisit.getId());
            return newVisit;
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_creating_visit), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Date picker for the visit itself. A read-only visit gets no bounds. The picker opens on the
     * current visit day, and the result goes to onVisitDateSet.
     */
    public final void showVisitDatePicker() {
        CalendarConstraints.Builder constraintBuilder = new CalendarConstraints.Builder();
        if (isEditable) {
            // an editable visit may be dated within the last year up to the end of today
            Calendar endOfToday = (Calendar) currentCalendar.clone();
            Calendar oneYearAgo = (Calendar) currentCalendar.clone();
            // endOfToday keeps today's date with the clock at 23:59, and oneYearAgo is the same
            // moment one year earlier; the picker receives both as its bounds.
            endOfToday.set(Calendar.HOUR_OF_DAY, 23);
            endOfToday.set(Calendar.MINUTE, 59);
            oneYearAgo.add(Calendar.YEAR, -1);
            constraintBuilder.setStart(oneYearAgo.getTimeInMillis());
            constraintBuilder.setEnd(endOfToday.getTimeInMillis());
        }

        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                .setSelection(visitCalendar.getTimeInMillis())
                .setCalendarConstraints(constraintBuilder.build())
                .build();

        datePicker.addOnPositiveButtonClickListener(selection -> onVisitDateSet(selection));

        // The picker is shown only while the fragment is attached, since it needs the activity's
        // fragment manager.
        if (getActivity() != null) {
            datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Looks up a clinic's display name by its getUploadedAt key. As a side effect it stores the
     * clinic's index in selectedClinicIndex, so the clinic chooser opens with it selected. An
     * unknown id returns null and leaves the index unchanged.
     */
    public final String findClinicName(long clinicId) {
        int i = 0;
        for (Clinic clinic : clinicCatalog.getClinics()) {
            if (clinic.getUploadedAt() == clinicId) {
                selectedClinicIndex = i;
                return clinic.getDisplayName();
            }
            i++;
        }
        return null;
    }

    /**
     * Opens the diagnosis search with the current diagnoses preselected; activeDialog sends the
     * result to saveDiagnoses.
     */
    public final void showDiagnosisDialog() {
        FragmentManager fm = getFragmentManager();
        activeDialog = new DiagnosisSelectionFragment();
        activeDialog.setSelectionListener(this);
        if (diagnoses != null && diagnoses.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BaseSearchDialog.listTag, (Serializable) diagnoses);
            activeDialog.setArguments(bundle);
        }
        activeDialog.show(fm, "C_DIALOG");
    }

    /**
     * Looks up every view of the form and routes clicks to onClick. Several labels share a click
     * target with their button, so either one opens the same editor. It also checks whether a
     * review reminder already exists for this patient.
     */
    public final void bindViews(ViewGroup rootView) {
        FrameLayout frameLayout = rootView.findViewById(in.lanbemex.android.R.id.cardviewReviewSMS);

        TextView askReviewText = frameLayout.findViewById(in.lanbemex.android.R.id.textViewAskReview);
        askReviewText.setOnClickListener(this);
        reviewSmsText = frameLayout.findViewById(in.lanbemex.android.R.id.textViewReviewSMSDetail);
        reviewSmsText.setOnClickListener(this);

        // A saved review-category reminder for this patient means a review SMS was already
        // started, so the preview gets an already-sent line. The query needs realm and patientId
        // to be set before this method runs.
        AppointmentReminder reminder = realm.where(AppointmentReminder.class).equalTo("template.header", ReminderTemplates.NotificationCategory.categoryReview.name()).equalTo("patient.updatedAt", patientId).findFirst();
        if (reminder != null) {
            reviewSmsText.setText(String.format(Locale.getDefault(), "%s\n\n✓ Review SMS Already Sent.", reviewSmsText.getText().toString()));
        }

        inClinicRadio = rootView.findViewById(in.lanbemex.android.R.id.radioVisitInClinic);
        inClinicRadio.setOnClickListener(this);
        teleconsultationRadio = rootView.findViewById(in.lanbemex.android.R.id.radioVisitTeleconsultation);
        teleconsultationRadio.setOnClickListener(this);

        ImageButton editReviewUrlButton = frameLayout.findViewById(in.lanbemex.android.R.id.buttonEditReviewURL);
        editReviewUrlButton.setOnClickListener(this);

        visitDateText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitDate);
        visitDateText.setOnClickListener(this);
        visitTimeText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitTime);
        visitTimeText.setOnClickListener(this);
        addComplaintButton = rootView.findViewById(in.lanbemex.android.R.id.buttonAddComplaint);
        addComplaintButton.setOnClickListener(this);
        clinicalFindingButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetClinicalFinding);
        clinicalFindingButton.setOnClickListener(this);

        vitalsButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetVitals);
        vitalsButton.setOnClickListener(this);

        investigationsButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetInvestigations);
        investigationsButton.setOnClickListener(this);
        diagnosisButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetDiagnosis);
        diagnosisButton.setOnClickListener(this);
        addPrescriptionButton = rootView.findViewById(in.lanbemex.android.R.id.buttonAddPrescription);
        addPrescriptionButton.setOnClickListener(this);
        followupButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetFollowup);
        followupButton.setOnClickListener(this);
        referralLetterButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetReferralLetter);
        referralLetterButton.setOnClickListener(this);
        medicalCertificateButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetMedicalCertificate);
        medicalCertificateButton.setOnClickListener(this);
        adviceButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetAdvice);
        adviceButton.setOnClickListener(this);
        adviceTemplateButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSelectAdviceTemplate);
        adviceTemplateButton.setOnClickListener(this);
        investigationTemplateButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSelectInvestigationTemplate);
        investigationTemplateButton.setOnClickListener(this);

        internalNoteButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetInternalNote);
        internalNoteButton.setOnClickListener(this);
        clinicButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetClinic);
        clinicButton.setOnClickListener(this);
        visitDurationText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitDuration);
        visitDurationText.setOnClickListener(this);

        bloodPressureLayout = rootView.findViewById(in.lanbemex.android.R.id.layoutViewBloodPressure);
        // Sections that show saved content start hidden; loadPastVisit or the save methods reveal
        // them once there is something to show.
        bloodPressureLayout.setVisibility(View.GONE);
        bloodPressureText = rootView.findViewById(in.lanbemex.android.R.id.textViewBPValue);

        complaintInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewComplaintInfo);
        complaintInfoText.setOnClickListener(this);
        clinicalFindingInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewClinicalFindingInfo);
        clinicalFindingInfoText.setOnClickListener(this);
        clinicalFindingListText = rootView.findViewById(in.lanbemex.android.R.id.textViewClinicalFindingList);
        clinicalFindingListText.setVisibility(View.GONE);

        vitalInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewVitalInfo);
        vitalInfoText.setOnClickListener(this);
        investigationInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewInvestigationInfo);
        investigationInfoText.setOnClickListener(this);
        investigationListText = rootView.findViewById(in.lanbemex.android.R.id.textViewInvestigationList);
        investigationListText.setVisibility(View.GONE);
        diagnosisInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewDiagnosisInfo);
        diagnosisInfoText.setOnClickListener(this);
        diagnosisListText = rootView.findViewById(in.lanbemex.android.R.id.textViewDiagnosisList);
        diagnosisListText.setVisibility(View.GONE);

        prescriptionInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewPrescriptionInfo);
        prescriptionInfoText.setOnClickListener(this);
        internalNoteInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewInternalNoteInfo);
        internalNoteInfoText.setOnClickListener(this);
        internalNoteText = rootView.findViewById(in.lanbemex.android.R.id.textViewInternalNote);
        internalNoteText.setVisibility(View.GONE);

        followupInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewFollowupInfo);
        followupInfoText.setOnClickListener(this);
        followupDateText = rootView.findViewById(in.lanbemex.android.R.id.textViewFollowupDate);
        followupDateText.setVisibility(View.GONE);
        visitDocumentsText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitDocuments);
        visitDocumentsText.setOnClickListener(this);
        addVisitDocumentsButton = rootView.findViewById(in.lanbemex.android.R.id.buttonAddVisitDocuments);
        addVisitDocumentsButton.setOnClickListener(this);
        paymentText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitPayment);
        paymentText.setOnClickListener(this);
        addVisitPaymentButton = rootView.findViewById(in.lanbemex.android.R.id.buttonAddVisitPayment);
        addVisitPaymentButton.setOnClickListener(this);

        allergiesText = rootView.findViewById(in.lanbemex.android.R.id.textViewAllergies);
        allergiesText.setOnClickListener(this);
        allergiesButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetAllergies);
        allergiesButton.setOnClickListener(this);
        allergiesInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewAllergiesInfo);
        allergiesInfoText.setOnClickListener(this);

        removeFollowupReminderButton = rootView.findViewById(in.lanbemex.android.R.id.buttonRemoveFollowupReminder);
        // The remove-reminder button stays hidden until a reminder exists for an editable visit.
        removeFollowupReminderButton.setVisibility(View.GONE);
        removeFollowupReminderButton.setOnClickListener(this);
        followUpReminderLayout = rootView.findViewById(in.lanbemex.android.R.id.layoutFollowupReminderInfo);
        followUpReminderLayout.setVisibility(View.GONE);
        followUpReminderText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitFollowUpReminder);
        followUpReminderText.setVisibility(View.GONE);
        followUpReminderButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetFollowupReminder);
        followUpReminderButton.setOnClickListener(this);
        followUpReminderInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitFollowUpReminderInfo);
        followUpReminderInfoText.setOnClickListener(this);
        followUpCreditsText = rootView.findViewById(in.lanbemex.android.R.id.textViewVisitFollowUpReminderCreditsInfo);
        appointmentLayout = rootView.findViewById(in.lanbemex.android.R.id.layoutAppointmentInfo);
        appointmentLayout.setVisibility(View.GONE);
        appointmentButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetAppointment);
        appointmentButton.setOnClickListener(this);
        appointmentInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewAppointmentInfo);
        appointmentInfoText.setOnClickListener(this);
        appointmentListText = rootView.findViewById(in.lanbemex.android.R.id.textViewAppointmentList);
        referralLetterInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewReferralLetterInfo);
        referralLetterInfoText.setOnClickListener(this);
        referralLetterText = rootView.findViewById(in.lanbemex.android.R.id.textViewReferralLetter);
        referralLetterText.setOnClickListener(this);
        referralLetterText.setVisibility(View.GONE);
        medicalCertificateInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewMedicalCertificateInfo);
        medicalCertificateInfoText.setOnClickListener(this);
        medicalCertificateText = rootView.findViewById(in.lanbemex.android.R.id.textViewMedicalCertificate);
        medicalCertificateText.setOnClickListener(this);
        medicalCertificateText.setVisibility(View.GONE);
        fitnessCertificateInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewFitnessCertificateInfo);
        fitnessCertificateInfoText.setOnClickListener(this);
        fitnessCertificateText = rootView.findViewById(in.lanbemex.android.R.id.textViewFitnessCertificate);
        fitnessCertificateText.setOnClickListener(this);
        fitnessCertificateText.setVisibility(View.GONE);
        fitnessCertificateButton = rootView.findViewById(in.lanbemex.android.R.id.buttonSetFitnessCertificate);
        fitnessCertificateButton.setOnClickListener(this);
        adviceInfoText = rootView.findViewById(in.lanbemex.android.R.id.textViewAdviceInfo);
        adviceInfoText.setOnClickListener(this);
        adviceGivenText = rootView.findViewById(in.lanbemex.android.R.id.textViewAdviceGiven);
        adviceGivenText.setVisibility(View.GONE);

        complaintList = rootView.findViewById(in.lanbemex.android.R.id.recyclerViewComplaint);
        vitalsList = rootView.findViewById(in.lanbemex.android.R.id.patient_vital_list);
        prescriptionList = rootView.findViewById(in.lanbemex.android.R.id.recyclerViewPrescription);
        documentThumbnailList = rootView.findViewById(in.lanbemex.android.R.id.recyclerViewVisitDocumentThumbnail);
        copyLastComplaintButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastComplaint);
        copyLastComplaintButton.setOnClickListener(this);
        copyLastClinicalFindingButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastClinicalFinding);
        copyLastClinicalFindingButton.setOnClickListener(this);
        copyLastVitalsButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastVitals);
        copyLastVitalsButton.setOnClickListener(this);
        copyLastInvestigationsButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastInvestigations);
        copyLastInvestigationsButton.setOnClickListener(this);
        copyLastDiagnosisButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastDiagnosis);
        copyLastDiagnosisButton.setOnClickListener(this);
        copyLastPrescriptionButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastPrescription);
        copyLastPrescriptionButton.setOnClickListener(this);
        copyLastAdviceButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastAdvice);
        copyLastAdviceButton.setOnClickListener(this);
        copyLastInternalNoteButton = rootView.findViewById(in.lanbemex.android.R.id.buttonCopyLastInternalNote);
        copyLastInternalNoteButton.setOnClickListener(this);
    }

    /**
     * Opens a five-line note editor filled with the visit's current note.
     * onInternalNoteDialogShown rewires the Set button so that a blank entry keeps the dialog
     * open.
     */
    public final void showInternalNoteEditor() {
        View textEntryView = LayoutInflater.from(getActivity()).inflate(in.lanbemex.android.R.layout.dialog_input_box, null);
        TextInputEditText editText = textEntryView.findViewById(in.lanbemex.android.R.id.editTextInputBox);
        editText.setLines(5);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setGravity(Gravity.TOP);
        if (visit != null && visit.getInternalNotes() != null) {
            new StringBuilder().append("openInternalNotesDialog() setting string with length: ").append(visit.getInternalNotes().length());
            editText.setText(visit.getInternalNotes());
        }
        editText.setHint(in.lanbemex.android.R.string.text_internal_note_hint);
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setView(textEntryView).setPositiveButton(in.lanbemex.android.R.string.action_set, null).setNegativeButton(in.lanbemex.android.R.string.action_close, null).create();
        dialog.setOnShowListener(dialogInterface -> onInternalNoteDialogShown(editText, dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Opens the investigation search with the current investigations preselected; activeDialog
     * sends the result to saveInvestigations.
     */
    public final void showInvestigationDialog() {
        FragmentManager fm = getFragmentManager();
        activeDialog = new InvestigationTemplateFragment();
        activeDialog.setSelectionListener(this);
        if (investigations != null && investigations.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BaseSearchDialog.listTag, (Serializable) investigations);
            activeDialog.setArguments(bundle);
        }
        activeDialog.show(fm, "C_DIALOG");
    }

    /**
     * Opens the investigation template sheet under the tag CustomTemplateDialog's simple name. The
     * listener set after show applies the chosen template.
     */
    public final void showInvestigationTemplates() {
        FragmentManager fm = getFragmentManager();
        TemplateSelectSheet templateDialog = new TemplateSelectSheet();
        templateDialog.show(fm, CustomTemplateDialog.class.getSimpleName());
        templateDialog.setTemplateSelectListener(investigationTemplate -> onInvestigationTemplateChosen(investigationTemplate));
    }

    /**
     * Passes the visit id, patient id, date and time tags and the clinic to the prescription
     * screen. With no visit the id is 0, and the result (request code 104) returns the id of the
     * visit created there.
     */
    public final void openPrescriptionActivity() {
        if (visit == null) {
            visitId = 0;
        }

        Intent intent = new Intent(getActivity(), PrescriptionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("visitId", visitId);
        bundle.putLong("patientId", patientId);
        bundle.putInt("visitDate", Integer.parseInt(visitDateText.getTag().toString()));
        bundle.putInt("visitTime", Integer.parseInt(visitTimeText.getTag().toString()));
        bundle.putLong("clinicId", clinicId);
        intent.putExtras(bundle);

        startActivityForResult(intent, 104);
    }

    @Override
    public void onVitalsSelected(PaymentAmount systolic, PaymentAmount diastolic, List<PaymentAmount> dataList) {
        new StringBuilder().append("OnComplete: dataList : ").append(dataList.size());

        saveVitals(systolic, diastolic, dataList);
    }

    /**
     * Opens a time picker at the visit's current hour and minute; the confirmed time goes to
     * onTimeSet.
     */
    public final void showVisitTimePicker() {
        int currentHour = visitCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = visitCalendar.get(Calendar.MINUTE);

        MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setHour(currentHour)
                        .setMinute(currentMinute)
                        .build();
        picker.addOnPositiveButtonClickListener(v -> onTimeSet(picker, v));
        if (getActivity() != null) {
            picker.show(getActivity().getSupportFragmentManager(), "time picker");
        }
    }

    /**
     * Passes the current non-BP vitals and the two BP readings to the vitals dialog so that it
     * opens with them filled in. The dialog reports back through onVitalsSelected.
     */
    public final void showVitalsDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        VitalsDialogFragment dialogFragment = new VitalsDialogFragment();
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();

        bundle.putSerializable(VitalsDialogFragment.KEY_SELECTED_PARAMS, (Serializable) vitals);
        bundle.putSerializable(VitalsDialogFragment.KEY_BP_SYS_PARAM, systolicVital);
        bundle.putSerializable(VitalsDialogFragment.KEY_BP_DIA_PARAM, diastolicVital);

        dialogFragment.setArguments(bundle);

        dialogFragment.show(fragmentManager, "VITALS_DIALOG");
    }

    /**
     * Checks the conditions before a reminder is removed. A visit must exist, a reminder must be
     * scheduled, and it must not have been sent yet; each failed check ends with a toast. Only
     * then is the user asked to confirm.
     */
    public final void confirmRemoveFollowup() {
        if (visit == null) {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.text_visit_required_for_follow_up, Toast.LENGTH_LONG).show();
            return;
        }
        AppointmentReminder reminder = visit.getScheduledAt();
        if (reminder == null) {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.text_sms_reminder_not_set, Toast.LENGTH_LONG).show();
            return;
        }
        if (reminder.isSent()) {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.text_sms_already_scheduled, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getActivity()).setMessage(in.lanbemex.android.R.string.text_remove_sms_reminder_confirmation).setPositiveButton(in.lanbemex.android.R.string.action_yes, (dialog, which) -> removeFollowupReminder(reminder, dialog, which)).setNegativeButton(in.lanbemex.android.R.string.action_close, null).create().show();
    }

    /**
     * Stores the follow-up date int on the visit. Without a visit nothing is written, which is why
     * showDatePicker creates the visit before opening the picker.
     */
    public final void saveFollowupDate(int followupDate) {
        if (visit != null) {
            realm.beginTransaction();
            visit.setFollowUpDate(followupDate);
            realm.commitTransaction();
        }
    }

    /**
     * Replaces the visit's stored vitals with the given readings in one transaction. The old
     * VitalSign objects are deleted from the realm, not just unlinked. When nothing is given at
     * all, the commit leaves the visit without vitals and the list is cleared. Blood pressure is
     * stored only when both readings are above zero, and other readings of exactly 0 are skipped.
     * On any failure the transaction is cancelled and false is returned.
     */
    public final boolean saveVitals(PaymentAmount systolicVital, PaymentAmount diastolicVital, List<PaymentAmount> vitals) {
        try {
            if (this.vitals != null && this.vitals.size() > 0) {
                this.vitals.clear();
            }
            realm.beginTransaction();

            if (visit != null && visit.getVitals() != null) {
                visit.getVitals().deleteAllFromRealm();
            }
            if (systolicVital == null && diastolicVital == null && vitals.size() <= 0) {
                realm.commitTransaction();
                vitalsAdapter = new VitalListAdapter(this.vitals);
                vitalsList.setAdapter(vitalsAdapter);
                return true;
            }
            // The caller's list becomes the displayed list, which is why a new adapter is built
            // after the commit.
            this.vitals = vitals;
            RealmList<VitalSign> selectedItemList = new RealmList<>();
            bloodPressureLayout.setVisibility(View.GONE);
            // Both readings must be positive: 120 and 0 store no blood pressure at all, and the
            // combined line stays hidden because it was hidden just above.
            if (systolicVital != null && diastolicVital != null && systolicVital.getAmount() > 0.0 && diastolicVital.getAmount() > 0.0) {
                VitalSign savedVital = realm.createObject(VitalSign.class);
                savedVital.setId(patientId);
                savedVital.setParameter(systolicVital.getCategory());
                savedVital.setValue(systolicVital.getAmount());
                selectedItemList.add(savedVital);
                this.systolicVital = systolicVital;

                savedVital = realm.createObject(VitalSign.class);
                savedVital.setId(patientId);
                savedVital.setParameter(diastolicVital.getCategory());
                savedVital.setValue(diastolicVital.getAmount());
                selectedItemList.add(savedVital);
                this.diastolicVital = diastolicVital;

                bloodPressureText.setText(systolicVital.formatAmount() + "/" + diastolicVital.formatAmount() + " (" + systolicVital.getDescription() + ")");
                bloodPressureLayout.setVisibility(View.VISIBLE);
            }

            // A reading of exactly 0.0 counts as not entered and is not stored, although it stays
            // in the displayed list.
            for (PaymentAmount item : vitals) {
                if (item.getAmount() == 0.0) {
                    continue;
                }
                new StringBuilder().append("item name: ").append(item.getName()).append(" Value: ").append(item.getAmount());

                VitalSign savedVital = realm.createObject(VitalSign.class);
                savedVital.setId(patientId);
                savedVital.setParameter(item.getCategory());
                savedVital.setValue(item.getAmount());
                item.getCategory().getRecordId();
                selectedItemList.add(savedVital);
            }

            if (selectedItemList.size() > 0) {
                long syncTime = Calendar.getInstance().getTimeInMillis();
                if (visit == null) {
                    if (selectedItemList.size() <= 0) {
                        realm.cancelTransaction();
                        return true;
                    }
                    visit = createVisit(syncTime);
                    visit.setVitals(selectedItemList);
                } else {
                    visit.setVitals(selectedItemList);
                    visit.setSyncedAt(syncTime);
                }

                // Each reading is linked back to the visit, including a visit created just above.
                for (VitalSign s : visit.getVitals()) {
                    s.setVisit(visit);
                }
            }

            realm.commitTransaction();
            vitalsAdapter = new VitalListAdapter(this.vitals);
            vitalsList.setAdapter(vitalsAdapter);

            if (lastVisit == null || !isEditable) {
                copyLastVitalsButton.setVisibility(View.GONE);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_vitals), Toast.LENGTH_SHORT).show();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
    }

    /**
     * Replaces the visit's advice with the given items in one transaction, then rebuilds the
     * display list and text. Clearing the RealmList only unlinks the earlier items; the advice
     * objects themselves are kept. An empty list leaves the visit without advice and hides the
     * text. On failure the transaction is cancelled and false is returned.
     */
    public final boolean saveAdvice(RealmList<Counter> items) {
        try {
            realm.beginTransaction();
            long syncTime = Calendar.getInstance().getTimeInMillis();

            if (visit == null) {
                visit = createVisit(syncTime);
                visit.setVisitAdvice(items);
            } else {
                visit.getVisitAdvice().clear();
                visit.setVisitAdvice(items);
                visit.setSyncedAt(syncTime);
            }
            String listText = "";
            advice.clear();
            int i = 1;
            for (Counter item1 : items) {
                item1.getRecordId();
                AdviceItem item = new AdviceItem();
                item.setId(item1.getRecordId());
                item.setName(item1.getLabel());
                item.setSelected(true);
                item.setEntity(item1);
                advice.add(item);
                listText += (i++) + ". " + item1.getLabel() + ".\n";
            }
            realm.commitTransaction();
            // An empty listText means no items were given, so the section is hidden instead of
            // showing an empty block.
            if (listText.length() > 0) {
                adviceGivenText.setText(listText);
                adviceGivenText.setVisibility(View.VISIBLE);
            } else {
                adviceGivenText.setVisibility(View.GONE);
            }

            // As in the other save methods, the copy button is only ever hidden here, never shown
            // again.
            if (lastVisit == null || !isEditable) {
                copyLastAdviceButton.setVisibility(View.GONE);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_advice_list), Toast.LENGTH_SHORT).show();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
    }

    /**
     * Works like saveAdvice, for clinical findings: the visit's list is swapped, the numbered text
     * rebuilt and hidden when empty, and the copy button checked again.
     */
    public final boolean saveClinicalFindings(RealmList<Tally> items) {
        try {
            new StringBuilder().append("saveVisitInvestigations: ").append(items);
            realm.beginTransaction();

            long syncTime = Calendar.getInstance().getTimeInMillis();
            if (visit == null) {
                visit = createVisit(syncTime);
                visit.setClinicalFindings(items);
            } else {
                // clear unlinks the current findings before the new list is set; the finding
                // objects remain in the realm.
                visit.getClinicalFindings().clear();
                visit.setClinicalFindings(items);
                visit.setSyncedAt(syncTime);
            }
            String listText = "";
            clinicalFindings.clear();
            int i = 0;
            for (Tally item1 : items) {
                item1.getRecordId();
                ClinicalFindingItem item = new ClinicalFindingItem();
                item.setId(item1.getRecordId());
                item.setName(item1.getLabel());
                item.setSelected(true);
                item.setEntity(item1);
                clinicalFindings.add(item);
                if (i == 0) {
                    listText = (++i) + ". " + item1.getLabel();
                } else {
                    listText = listText + "\n" + (++i) + ". " + item1.getLabel();
                }
            }

            realm.commitTransaction();
            if (listText.length() > 0) {
                clinicalFindingListText.setText(listText);
                clinicalFindingListText.setVisibility(View.VISIBLE);
            } else {
                clinicalFindingListText.setVisibility(View.GONE);
            }

            if (lastVisit == null || !isEditable) {
                copyLastClinicalFindingButton.setVisibility(View.GONE);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_investigations), Toast.LENGTH_SHORT).show();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
    }

    /**
     * Works like saveAdvice, for diagnoses: display items are keyed by getLocalId, and the
     * numbered text uses the diagnosis name.
     */
    public final boolean saveDiagnoses(RealmList<Diagnosis> items) {
        try {
            realm.beginTransaction();
            long syncTime = Calendar.getInstance().getTimeInMillis();
            if (visit == null) {
                visit = createVisit(syncTime);
                visit.setDiagnoses(items);
            } else {
                visit.getDiagnoses().clear();
                visit.setDiagnoses(items);
                visit.setSyncedAt(syncTime);
            }
            String listText = "";
            diagnoses.clear();
            int i = 0;
            for (Diagnosis item1 : items) {
                item1.getLocalId();
                DiagnosisItem item = new DiagnosisItem();
                item.setId(item1.getLocalId());
                item.setName(item1.getDiagnosisName());
                item.setSelected(true);
                item.setEntity(item1);
                diagnoses.add(item);
                if (i == 0) {
                    listText = (++i) + ". " + item1.getDiagnosisName();
                } else {
                    listText = listText + "\n" + (++i) + ". " + item1.getDiagnosisName();
                }
            }

            realm.commitTransaction();
            if (listText.length() > 0) {
                diagnosisListText.setText(listText);
                diagnosisListText.setVisibility(View.VISIBLE);
            } else {
                diagnosisListText.setVisibility(View.GONE);
            }

            if (lastVisit == null || !isEditable) {
                copyLastDiagnosisButton.setVisibility(View.GONE);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_diagnosis), Toast.LENGTH_SHORT).show();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
    }

    /**
     * Works like saveAdvice, for investigations; the numbered text uses each entry's name.
     */
    public final boolean saveInvestigations(RealmList<InvestigationEntry> items) {
        try {
            new StringBuilder().append("saveVisitInvestigations: ").append(items);
            realm.beginTransaction();
            long syncTime = Calendar.getInstance().getTimeInMillis();
            if (visit == null) {
                visit = createVisit(syncTime);
                visit.setInvestigations(items);
            } else {
                visit.getInvestigations().clear();
                visit.setInvestigations(items);
                visit.setSyncedAt(syncTime);
            }
            String listText = "";
            investigations.clear();
            int i = 0;
            for (InvestigationEntry item1 : items) {
                item1.getRowIdValue();
                InvestigationItem item = new InvestigationItem();
                item.setId(item1.getRowIdValue());
                item.setName(item1.getNameValue());
                item.setSelected(true);
                item.setEntity(item1);
                investigations.add(item);
                if (i == 0) {
                    listText = (++i) + ". " + item1.getNameValue();
                } else {
                    listText = listText + "\n" + (++i) + ". " + item1.getNameValue();
                }
            }

            realm.commitTransaction();
            if (listText.length() > 0) {
                investigationListText.setText(listText);
                investigationListText.setVisibility(View.VISIBLE);
            } else {
                investigationListText.setVisibility(View.GONE);
            }

            if (lastVisit == null || !isEditable) {
                copyLastInvestigationsButton.setVisibility(View.GONE);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_investigations), Toast.LENGTH_SHORT).show();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return false;
        }
    }

    /**
     * Opens the follow-up date picker. A visit is created first when none exists, since the picked
     * date can only be stored on a visit. For an editable visit, the current time is passed as the
     * start bound, and the picker opens on the visit day.
     */
    public final void showDatePicker() {
        if (visit == null) {
            long syncTime = Calendar.getInstance().getTimeInMillis();
            try {
                realm.beginTransaction();
                visit = createVisit(syncTime);
                realm.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_creating_visit), Toast.LENGTH_SHORT).show();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            }
        }

        CalendarConstraints.Builder constraintBuilder = new CalendarConstraints.Builder();
        if (isEditable) {
            constraintBuilder.setStart(((Calendar) currentCalendar.clone()).getTimeInMillis());
        }
        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                .setSelection(visitCalendar.getTimeInMillis())
                .setCalendarConstraints(constraintBuilder.build())
                .build();

        // The chosen day goes to onFollowupDateSet, which saves it and redraws the reminder and
        // appointment areas.
        datePicker.addOnPositiveButtonClickListener(selection -> onFollowupDateSet(selection));

        if (getActivity() != null) {
            datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Runs the checks that must pass before a follow-up SMS reminder, and each failed check ends
     * the call. The plan must allow SMS reminders, or an upgrade is offered. The setting must be
     * on, or enabling it is offered. A visit must exist, and its reminder must not have been sent.
     * A patient with a mobile number gets the template list; one without gets a prompt to enter
     * it.
     */
    public final void showFollowupReminderDialog() {
        if (!SubscriptionManager.getInstance().canSendSmsReminders()) {
            new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setCancelable(false)
                    .setMessage(in.lanbemex.android.R.string.text_not_available_in_your_package)
                    .setNegativeButton(in.lanbemex.android.R.string.action_no, (dialog, which) -> dismissUpgradeDialog(dialog, which))
                    .setPositiveButton(in.lanbemex.android.R.string.action_yes, (dialog, which) -> openInAppBilling(dialog, which)).create().show();
            return;
        }
        if (!RealmController.getInstance().getConfig().isShowPrescriptionEnabled()) {
            new AlertDialog.Builder(getActivity()).setMessage(in.lanbemex.android.R.string.error_sms_reminder_turned_off)
                    .setPositiveButton(in.lanbemex.android.R.string.action_enable_now, (dialog, which) -> enableSmsReminders(dialog, which))
                    .setNegativeButton(in.lanbemex.android.R.string.action_close, null).create().show();
            return;
        }
        if (visit == null) {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.text_visit_required_for_follow_up, Toast.LENGTH_LONG).show();
            return;
        }
        if (visit.getScheduledAt() != null && visit.getScheduledAt().isSent()) {
            Toast.makeText(getActivity(), in.lanbemex.android.R.string.text_sms_already_scheduled, Toast.LENGTH_SHORT).show();
            return;
        }
        // The previews are rendered with language 0; the language picked afterwards decides the
        // template text that is actually saved.
        if (!patient.getMobileNumber().isEmpty() && !patient.getMobileNumber().equalsIgnoreCase("0")) {
            ArrayList<String> reminderList = new ArrayList<>();
            String[] templates = ReminderTemplates.getReminderTemplates(0);
            for (String template : templates) {
                reminderList.add(ReminderTemplates.formatReminder(template, getContext(), patient, visit, 0, 0));
            }
            String[] reminderTexts = reminderList.toArray(new String[0]);
            AlertDialog reminderDialog = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                    .setTitle(in.lanbemex.android.R.string.text_remider_dialog_title)
                    .setSingleChoiceItems(reminderTexts, selectedOption, (dialog, which) -> onReminderOptionSelected(dialog, which))
                    .setPositiveButton(in.lanbemex.android.R.string.action_next, null)
                    .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null)
                    .setNeutralButton(in.lanbemex.android.R.string.action_sms_settings, (dialog, which) -> openSmsSettings(dialog, which)).create();
            reminderDialog.show();
            // The Next listener is replaced after show, so a rejected template leaves the dialog
            // open; it is closed only by scheduleFollowupReminder after a save.
            reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onReminderNextClicked(reminderTexts, reminderDialog, view));
            return;
        }
        // Builds the mobile-number prompt in code: a message, a one-pixel divider and a phone-type
        // input stacked vertically.
        TextView messageText = new TextView(getActivity());
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(15, 0, 15, 0);
        messageText.setLayoutParams(messageParams);
        messageText.setTextColor(ContextCompat.getColor(getActivity(), in.lanbemex.android.R.color.colorBlack));
        messageText.setTextSize(16.0F);
        messageText.setText(in.lanbemex.android.R.string.text_patient_no_mobile);
        View divider = new View(getActivity());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(0, 15, 0, 5);
        divider.setLayoutParams(dividerParams);
        EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setTextColor(ContextCompat.getColor(getActivity(), in.lanbemex.android.R.color.colorBlack));
        input.setHint(in.lanbemex.android.R.string.prompt_patient_mobile_no);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setPadding(20, 20, 20, 20);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(messageText);
        linearLayout.addView(divider);
        linearLayout.addView(input);
        new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle).setView(linearLayout)
                .setPositiveButton(in.lanbemex.android.R.string.action_set, (dialog, which) -> savePatientMobile(input, dialog, which))
                .setNegativeButton(in.lanbemex.android.R.string.action_close, (dialog, which) -> dismissMobileDialog(dialog, which)).create().show();
    }

    /**
     * Single click handler for all bound views, chosen by view id. Editing actions return early
     * while isEditable is false. Viewing actions stay available: allergies, documents, payments,
     * and the certificate and referral screens.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == in.lanbemex.android.R.id.textViewAskReview || v.getId() == in.lanbemex.android.R.id.textViewReviewSMSDetail) {
            showReviewSmsDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonEditReviewURL) {
            // Lets the user edit the saved review URL; the input starts with the stored value, or
            // empty when none is stored.
            ClinicSettings settings = RealmController.getInstance().getConfig();
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(20, 10, 20, 10);

            TextView contentText = new TextView(getActivity());
            contentText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            contentText.setText(String.format(Locale.getDefault(), "%s\n\nSet your Review URL here. (max 30 characters)", "Hi, Thank you for your visit at the clinic. Could you please review my practice at: +REVIEW_URL Thank you - +CLINIC_NAME"));

            EditText input = new EditText(getActivity());
            if (settings.getFooterText() == null) {
                input.setText("");
            } else {
                input.setText(settings.getFooterText());
            }
            input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

            linearLayout.addView(contentText);
            linearLayout.addView(input);

            AlertDialog d = new AlertDialog.Builder(getActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                    .setTitle(in.lanbemex.android.R.string.text_set_review_url)
                    .setView(linearLayout)
                    .setPositiveButton("Save URL", null)
                    .setNegativeButton(in.lanbemex.android.R.string.action_cancel, null)
                    .create();
            d.setOnShowListener(dialog -> onEditReviewUrlDialogShown(input, dialog));
            d.show();
        } else if (v.getId() == in.lanbemex.android.R.id.radioVisitInClinic) {
            // The mode radios change a stored visit only. Before a visit exists, createVisit reads
            // the checked radio instead.
            if (!isEditable) {
                return;
            }
            if (visit == null) {
                return;
            }
            try {
                realm.beginTransaction();
                visit.setVisitMode(ReminderTemplates.ConsultationMode.IN_PERSON);
                realm.commitTransaction();
            } catch (Exception e) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                e.printStackTrace();
            }

        } else if (v.getId() == in.lanbemex.android.R.id.radioVisitTeleconsultation) {
            if (!isEditable) {
                return;
            }
            if (visit == null) {
                return;
            }
            try {
                realm.beginTransaction();
                visit.setVisitMode(ReminderTemplates.ConsultationMode.TELECONSULTATION);
                realm.commitTransaction();
            } catch (Exception e) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                e.printStackTrace();
            }

        } else if (v.getId() == in.lanbemex.android.R.id.textViewVisitDate) {
            if (!isEditable) {
                return;
            }
            showVisitDatePicker();
        } else if (v.getId() == in.lanbemex.android.R.id.textViewVisitTime) {
            if (!isEditable) {
                return;
            }
            showVisitTimePicker();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonAddComplaint || v.getId() == in.lanbemex.android.R.id.textViewComplaintInfo) {
            if (!isEditable) {
                return;
            }
            openComplaintActivity();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetClinicalFinding || v.getId() == in.lanbemex.android.R.id.textViewClinicalFindingInfo) {
            if (!isEditable) {
                return;
            }
            showClinicalFindingDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetInternalNote || v.getId() == in.lanbemex.android.R.id.textViewInternalNoteInfo) {
            if (!isEditable) {
                return;
            }
            showInternalNoteEditor();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetVitals || v.getId() == in.lanbemex.android.R.id.textViewVitalInfo) {
            if (!isEditable) {
                return;
            }
            showVitalsDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetInvestigations || v.getId() == in.lanbemex.android.R.id.textViewInvestigationInfo) {
            if (!isEditable) {
                return;
            }
            showInvestigationDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetDiagnosis || v.getId() == in.lanbemex.android.R.id.textViewDiagnosisInfo) {
            if (!isEditable) {
                return;
            }
            showDiagnosisDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonAddPrescription || v.getId() == in.lanbemex.android.R.id.textViewPrescriptionInfo) {
            if (!isEditable) {
                return;
            }
            openPrescriptionActivity();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetAllergies || v.getId() == in.lanbemex.android.R.id.textViewAllergies || v.getId() == in.lanbemex.android.R.id.textViewAllergiesInfo) {
            Intent intent = new Intent(v.getContext(), AllergyActivity.class);
            intent.putExtra("patientId", patient.getUpdatedAtValue());
            startActivityForResult(intent, allergyRequestCode);
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetFollowup || v.getId() == in.lanbemex.android.R.id.textViewFollowupInfo) {
            if (!isEditable) {
                return;
            }
            showDatePicker();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonRemoveFollowupReminder) {
            if (!isEditable) {
                return;
            }
            confirmRemoveFollowup();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetFollowupReminder || v.getId() == in.lanbemex.android.R.id.textViewVisitFollowUpReminderInfo) {
            // Without telephony hardware, reminders are blocked only when the auto-print setting
            // is on; otherwise the flow continues.
            if (!AppUtils.hasSystemFeature(v.getContext(), PackageManager.FEATURE_TELEPHONY)) {
                if (RealmController.getInstance().getConfig().isAutoPrintEnabled()) {
                    Toast.makeText(v.getContext(), v.getContext().getString(in.lanbemex.android.R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (!isEditable) {
                return;
            }
            showFollowupReminderDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetAppointment || v.getId() == in.lanbemex.android.R.id.textViewAppointmentInfo) {
            if (!isEditable) {
                return;
            }

            // The appointment date comes from the follow-up just picked, whose tag was set by
            // onFollowupDateSet, or else from the stored visit. With neither, the button does
            // nothing.
            int followupDate;
            if (followupDateText.getTag() != null) {
                followupDate = (Integer) followupDateText.getTag();
            } else if (visit != null && visit.getFollowUpDate() != 0) {
                followupDate = visit.getFollowUpDate();
            } else {
                return;
            }
            Intent intent = new Intent(getActivity(), CalendarEventActivity.class);
            intent.putExtra("eventDate", followupDate);
            intent.putExtra("patientId", patient.getUpdatedAtValue());
            startActivityForResult(intent, calendarRequestCode);
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetReferralLetter || v.getId() == in.lanbemex.android.R.id.textViewReferralLetterInfo || v.getId() == in.lanbemex.android.R.id.textViewReferralLetter) {
            // An editable form without a visit cannot have a referral yet. A read-only visit opens
            // the referral screen only when it has one, and extraDraftMode tells that screen
            // whether it may edit.
            if (isEditable && visit == null) {
                Toast.makeText(getActivity(), in.lanbemex.android.R.string.error_referral_letter_before_visit_created, Toast.LENGTH_LONG).show();
                return;
            }
            if (!isEditable) {
                if (visit != null) {
                    if (visit.getReferralLetter() == null) {
                        return;
                    }
                }
            }
            if (visit != null) {
                Intent intent = new Intent(getActivity(), ReferralLetterActivity.class);
                intent.putExtra("extraDraftMode", isEditable);
                intent.putExtra("extraPatientId", patient.getUpdatedAtValue());
                intent.putExtra("extraVisitId", visit.getId());
                startActivityForResult(intent, 108);
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetMedicalCertificate || v.getId() == in.lanbemex.android.R.id.textViewMedicalCertificateInfo || v.getId() == in.lanbemex.android.R.id.textViewMedicalCertificate) {
            // While the form is editable, a medical or fitness certificate needs a visit first,
            // because the screen receives the visit id.
            if (isEditable && visit == null) {
                Toast.makeText(getActivity(), in.lanbemex.android.R.string.error_medical_certificate_before_visit_created, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(getActivity(), MedicalCertificateActivity.class);
            intent.putExtra("extraPatientId", patient.getUpdatedAtValue());
            intent.putExtra("extraVisitId", visit.getId());
            startActivityForResult(intent, 110);
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetFitnessCertificate || v.getId() == in.lanbemex.android.R.id.textViewFitnessCertificateInfo || v.getId() == in.lanbemex.android.R.id.textViewFitnessCertificate) {
            if (isEditable && visit == null) {
                Toast.makeText(getActivity(), in.lanbemex.android.R.string.error_fitness_certificate_before_visit_created, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(getActivity(), FitnessCertificateActivity.class);
            intent.putExtra("extraPatientId", patient.getUpdatedAtValue());
            intent.putExtra("extraVisitId", visit.getId());
            startActivityForResult(intent, 113);
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetAdvice || v.getId() == in.lanbemex.android.R.id.textViewAdviceInfo) {
            if (!isEditable) {
                return;
            }
            showAdviceDialog();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSelectAdviceTemplate) {
            if (!isEditable) {
                return;
            }
            showAdviceTemplates();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSelectInvestigationTemplate) {
            if (!isEditable) {
                return;
            }
            showInvestigationTemplates();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonSetClinic || v.getId() == in.lanbemex.android.R.id.textViewVisitDuration) {
            if (!isEditable) {
                return;
            }
            showClinicSelector();
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastVitals) {
            // Each copy-last button first checks that the earlier visit has something in that
            // section, and shows a toast when it does not.
            if (lastVisit == null || lastVisit.getVitals() == null || lastVisit.getVitals().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                copyLastVitals();
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastComplaint) {
            if (lastVisit == null || lastVisit.getComplaints() == null || lastVisit.getComplaints().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                copyLastComplaints();
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastClinicalFinding) {
            if (lastVisit == null || lastVisit.getClinicalFindings() == null || lastVisit.getClinicalFindings().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                // Findings, investigations, diagnoses and advice are merged without copying
                // objects. Current items come first, and earlier items are added only when their
                // record id is not already present; the matching save method then replaces the
                // visit's list with the merged one. Current A and B plus earlier B and C give A,
                // B, C.
                RealmList<Tally> selectedItemList = new RealmList<>();
                Map<Object, Boolean> currentVisitFindings = new HashMap<>();
                if (visit != null && visit.getClinicalFindings() != null && visit.getClinicalFindings().size() > 0) {
                    for (Tally existingItem : visit.getClinicalFindings()) {
                        currentVisitFindings.put(existingItem.getRecordId(), Boolean.TRUE);
                        selectedItemList.add(existingItem);
                    }
                }
                for (Tally item : lastVisit.getClinicalFindings()) {
                    if (currentVisitFindings.containsKey(item.getRecordId())) {
                        continue;
                    }
                    selectedItemList.add(item);
                }

                saveClinicalFindings(selectedItemList);
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastInvestigations) {
            if (lastVisit == null || lastVisit.getInvestigations() == null || lastVisit.getInvestigations().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                RealmList<InvestigationEntry> selectedItemList = new RealmList<>();
                Map<Object, Boolean> currentVisitInvestigations = new HashMap<>();
                if (visit != null && visit.getInvestigations() != null && visit.getInvestigations().size() > 0) {
                    for (InvestigationEntry existingItem : visit.getInvestigations()) {
                        currentVisitInvestigations.put(existingItem.getRowIdValue(), Boolean.TRUE);
                        selectedItemList.add(existingItem);
                    }
                }
                for (InvestigationEntry item : lastVisit.getInvestigations()) {
                    if (currentVisitInvestigations.containsKey(item.getRowIdValue())) {
                        continue;
                    }
                    selectedItemList.add(item);
                }

                saveInvestigations(selectedItemList);
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastDiagnosis) {
            if (lastVisit == null || lastVisit.getDiagnoses() == null || lastVisit.getDiagnoses().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                RealmList<Diagnosis> selectedItemList = new RealmList<>();
                Map<Object, Boolean> currentVisitDiagnosis = new HashMap<>();
                if (visit != null && visit.getDiagnoses() != null && visit.getDiagnoses().size() > 0) {
                    for (Diagnosis existingItem : visit.getDiagnoses()) {
                        currentVisitDiagnosis.put(existingItem.getLocalId(), Boolean.TRUE);
                        selectedItemList.add(existingItem);
                    }
                }
                for (Diagnosis item : lastVisit.getDiagnoses()) {
                    if (currentVisitDiagnosis.containsKey(item.getLocalId())) {
                        continue;
                    }
                    selectedItemList.add(item);
                }

                saveDiagnoses(selectedItemList);
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastPrescription) {
            // Prescriptions go through copyLastPrescriptions, which makes new objects and refuses
            // when this visit already has any.
            if (lastVisit == null || lastVisit.getPrescriptions() == null || lastVisit.getPrescriptions().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                copyLastPrescriptions();
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastAdvice) {
            if (lastVisit == null || lastVisit.getVisitAdvice() == null || lastVisit.getVisitAdvice().size() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                RealmList<Counter> selectedItemList = new RealmList<>();
                Map<Object, Boolean> currentVisitAdvice = new HashMap<>();
                if (visit != null && visit.getVisitAdvice() != null && visit.getVisitAdvice().size() > 0) {
                    for (Counter existingItem : visit.getVisitAdvice()) {
                        currentVisitAdvice.put(existingItem.getRecordId(), Boolean.TRUE);
                        selectedItemList.add(existingItem);
                    }
                }
                for (Counter item : lastVisit.getVisitAdvice()) {
                    if (currentVisitAdvice.containsKey(item.getRecordId())) {
                        continue;
                    }
                    selectedItemList.add(item);
                }

                saveAdvice(selectedItemList);
            }
        } else if (v.getId() == in.lanbemex.android.R.id.buttonCopyLastInternalNote) {
            if (lastVisit == null || lastVisit.getInternalNotes() == null || lastVisit.getInternalNotes().length() <= 0) {
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_no_details_to_copy), Toast.LENGTH_SHORT).show();
            } else {
                copyLastInternalNote();
            }
        } else if (v.getId() == in.lanbemex.android.R.id.textViewVisitDocuments || v.getId() == in.lanbemex.android.R.id.buttonAddVisitDocuments) {
            // Opens the document viewer in new-document mode for the visit day; request code 112
            // reloads the thumbnails on return.
            int date = AppUtils.dateToInt(visitCalendar.getTime());
            Intent intent = new Intent(getActivity(), PatientDocumentViewActivity.class);
            intent.putExtra("patientId", patient.getUpdatedAtValue());
            intent.putExtra("action", PatientDocumentViewActivity.DocumentListAction.NEW_DOCUMENT);
            intent.putExtra("documentDate", date);
            startActivityForResult(intent, 112);
        } else if (v.getId() == in.lanbemex.android.R.id.buttonAddVisitPayment || v.getId() == in.lanbemex.android.R.id.textViewVisitPayment) {
            // Payments are kept per patient, so the payment screen only receives the patient key.
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("PatientId", patient.getUpdatedAtValue());
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Shows the visit date and keeps it as a date int in the text's tag, which createVisit and the
     * child screens read. With sync true and a visit present, the date and the current clinicId
     * are written to the visit in a transaction. The label joins the day description with the
     * clinic name, and findClinicName also updates selectedClinicIndex.
     */
    public final void updateVisitDate(boolean sync) {
        String dateString1 = new SimpleDateFormat("dd-MMM-yyyy").format(visitCalendar.getTime());

        visitDateText.setText(dateString1);
        visitDateText.setTag(AppUtils.dateToInt(visitCalendar.getTime()));
        if (sync && visit != null) {
            realm.beginTransaction();
            visit.setVisitDate(Integer.parseInt(visitDateText.getTag().toString()));
            visit.setClinicId(clinicId);
            realm.commitTransaction();
        }

        String durationText = AppUtils.getElapsedTimeSince(visitCalendar.getTime());
        String clinicName = findClinicName(clinicId);
        visitDurationText.setText(durationText + " " + getString(in.lanbemex.android.R.string.label_at) + " " + clinicName);
    }

    /**
     * Shows the visit time and keeps the minutes since midnight in the text's tag. At 14:35 the
     * difference from midnight is 52,500,000 ms, which is 52,500 seconds and 875 minutes. With
     * sync true and a visit present, the minutes are written to the visit.
     */
    public final void updateVisitTime(boolean sync) {
        String timeString = new SimpleDateFormat("hh:mm aaa").format(visitCalendar.getTime());

        visitTimeText.setText(timeString);
        Calendar day = (Calendar) visitCalendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int timeInMinutes = (int) ((visitCalendar.getTimeInMillis() - day.getTimeInMillis()) / 1000L) / 60;
        visitTimeText.setTag(timeInMinutes);
        if (sync && visit != null) {
            realm.beginTransaction();
            visit.setVisitTime(timeInMinutes);
            realm.commitTransaction();
        }
    }

    /**
     * The prescription adapter is created only once and bound to the shared prescriptions list, so
     * later changes need only notifyDataSetChanged.
     */
    public final void setupPrescriptionList() {
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        prescriptionList.setLayoutManager(layoutManager);
        if (prescriptionAdapter == null) {
            prescriptionAdapter = new PrescriptionAdapter(getActivity(), getActivity().getSupportFragmentManager(), patientId, this.prescriptions, true);
        }
        prescriptionList.setAdapter(prescriptionAdapter);
    }

    /**
     * Makes sure the vitals list exists and binds an adapter to it, reusing one built earlier.
     */
    public final void setupVitalsList() {
        if (vitals == null) {
            vitals = new ArrayList<>();
        }
        CustomLinearLayoutManager layoutManager2 = new CustomLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        vitalsList.setLayoutManager(layoutManager2);
        if (vitalsAdapter == null) {
            vitalsAdapter = new VitalListAdapter(vitals);
        }
        vitalsList.setAdapter(vitalsAdapter);
    }

    /**
     * Completes a visit created by a child screen. It writes this screen's clinic, date, time and
     * mode onto that visit and appends it to the patient's visits. updateVisitDate(false) runs
     * first and takes the date tag again from visitCalendar, so the stored date comes from this
     * screen, while the time tag is whatever the caller set. It expects visit to be non-null.
     */
    public final void saveNewVisit() {
        try {
            realm.beginTransaction();
            updateVisitDate(false);
            visit.setClinicId(clinicId);
            visit.setVisitDate(Integer.parseInt(visitDateText.getTag().toString()));
            visit.setVisitTime(Integer.parseInt(visitTimeText.getTag().toString()));
            if (inClinicRadio.isChecked()) {
                visit.setVisitMode(ReminderTemplates.ConsultationMode.IN_PERSON);
            } else if (teleconsultationRadio.isChecked()) {
                visit.setVisitMode(ReminderTemplates.ConsultationMode.TELECONSULTATION);
            }

            if (patient.getPrescriptionList() == null) {
                RealmList<Visit> visitList = new RealmList<>();
                visitList.add(visit);
                patient.setPrescriptions(visitList);
            } else {
                patient.getPrescriptionList().add(visit);
            }
            realm.commitTransaction();
            PatientVisitActivity.blankVisitAdded = false;
            ((PatientVisitActivity) getActivity()).updatePageTitle();
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_creating_visit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the selection from whichever search dialog is stored in activeDialog and saves it
     * to the matching section. A null or empty selection saves an empty list, which clears that
     * section.
     */
    @Override
    public void onItemsSelected(List<ListItem> selectedItems) {
        if (activeDialog instanceof ServiceSelectionFragment) {
            try {
                RealmList<Tally> searchList = new RealmList<>();
                if (selectedItems != null && selectedItems.size() > 0) {
                    for (ListItem listItem : selectedItems) {
                        searchList.add(((ClinicalFindingItem) listItem).getEntity());
                    }
                }
                saveClinicalFindings(searchList);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_investigations), Toast.LENGTH_SHORT).show();
            }
        } else if (activeDialog instanceof InvestigationTemplateFragment) {
            try {
                RealmList<InvestigationEntry> searchList = new RealmList<>();
                if (selectedItems != null && selectedItems.size() > 0) {
                    for (ListItem listItem : selectedItems) {
                        searchList.add(((InvestigationItem) listItem).getEntity());
                    }
                }
                saveInvestigations(searchList);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_investigations), Toast.LENGTH_SHORT).show();
            }
        } else if (activeDialog instanceof DiagnosisSelectionFragment) {
            try {
                RealmList<Diagnosis> searchList = new RealmList<>();
                if (selectedItems != null && selectedItems.size() > 0) {
                    for (ListItem listItem : selectedItems) {
                        searchList.add(((DiagnosisItem) listItem).getEntity());
                    }
                }
                saveDiagnoses(searchList);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_diagnosis), Toast.LENGTH_SHORT).show();
            }
        } else if (activeDialog instanceof SaveTemplateFragment) {
            try {
                RealmList<Counter> searchList = new RealmList<>();
                if (selectedItems != null && selectedItems.size() > 0) {
                    for (ListItem listItem : selectedItems) {
                        searchList.add(((AdviceItem) listItem).getEntity());
                    }
                }
                saveAdvice(searchList);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_saving_advice_list), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Refreshes the section changed by the child screen named by the request code. For
     * prescriptions (104) and complaints (107) with no visit yet, the returned visit id, clinic,
     * date and time are adopted and the visit is loaded; if it cannot be found, the whole screen
     * closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append("onActivityResult(").append(requestCode).append(",").append(resultCode).append(",").append(data).append(")");
        if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                if (visit == null) {
                    visitId = data.getLongExtra("visitId", 0L);
                    clinicId = data.getLongExtra("clinicId", 0L);
                    // These tags are stored as strings here, while updateVisitDate and
                    // updateVisitTime store Integers. Every reader of these two tags goes through
                    // toString and parseInt, so both forms work.
                    visitDateText.setTag("" + data.getIntExtra("visitDate", 0));
                    visitTimeText.setTag("" + data.getIntExtra("visitTime", 0));
                    visit = RealmController.getInstance().getVisitById(visitId);
                    if (visit == null) {
                        Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_loading_prescription), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                        return;
                    }
                    // The id goes into the arguments so that a recreated fragment reopens this
                    // visit, as createVisit does.
                    getArguments().putLong("visitId", visit.getId());
                    saveNewVisit();
                }

                // Prescriptions are reloaded only when the visit has any, so a list emptied on the
                // other screen keeps its old rows here.
                if (visit.getPrescriptions() != null && visit.getPrescriptions().size() > 0) {
                    loadPrescriptions();
                    prescriptionAdapter.notifyDataSetChanged();
                }
            }
            return;
        }
        if (requestCode == 107) {
            if (resultCode == Activity.RESULT_OK) {
                if (visit == null) {
                    visitId = data.getLongExtra("visitId", 0L);
                    clinicId = data.getLongExtra("clinicId", 0L);
                    visitDateText.setTag("" + data.getIntExtra("visitDate", 0));
                    visitTimeText.setTag("" + data.getIntExtra("visitTime", 0));
                    visit = RealmController.getInstance().getVisitById(visitId);
                    if (visit == null) {
                        Toast.makeText(getActivity(), getString(in.lanbemex.android.R.string.msg_error_loading_complaints), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                        return;
                    }
                    getArguments().putLong("visitId", visit.getId());
                    saveNewVisit();
                }
                if (visit.getComplaints() != null) {
                    setComplaintItems(visit.getComplaints());

                    if (complaintList.getAdapter() == null) {
                        ComplaintAdapter complaintAdapter = new ComplaintAdapter(reminders, true, null);
                        complaintList.setAdapter(complaintAdapter);
                    } else {
                        complaintList.getAdapter().notifyDataSetChanged();
                    }
                }
            }
            return;
        }
        // Referral (108) and medical certificate (110) are redrawn whatever the result code, since
        // the user may have changed or removed them.
        if (requestCode == 108) {
            if (visit.getReferralLetter() != null) {
                referralLetterText.setVisibility(View.VISIBLE);
                referralLetterText.setText(
                        AppUtils.boldMatchingText(
                                "Referred To: " + visit.getReferralLetter().getConsultantValue().getNameValue()
                                        + (visit.getReferralLetter().getRemarksValue() != null ? "\nNote: " + visit.getReferralLetter().getRemarksValue() : "")
                                , "Referred To: ", "Note: "));
            } else {
                referralLetterText.setVisibility(View.GONE);
            }
            return;
        }
        if (requestCode == 110) {
            if (visit.getReferral() != null) {
                medicalCertificateText.setVisibility(View.VISIBLE);
                medicalCertificateButton.setVisibility(View.GONE);
                medicalCertificateText.setText(AppUtils.boldMatchingText("Created on: " + AppUtils.formatDateTime(new Date(visit.getReferral().getCreatedOnValue())), "Created on: "));
            } else {
                medicalCertificateText.setVisibility(View.GONE);
                medicalCertificateButton.setVisibility(View.VISIBLE);
            }
            return;
        }
        // The remaining codes refresh appointments, allergies, documents or the fitness
        // certificate, and only these paths reach the superclass call below.
        if (requestCode == calendarRequestCode) {
            showFollowupAppointments(null);
        } else if (requestCode == allergyRequestCode) {
            showAllergies();
        } else if (requestCode == 112) {
            loadDocuments();
        } else if (requestCode == 113) {
            if (visit.getPayment() != null) {
                fitnessCertificateText.setVisibility(View.VISIBLE);
                fitnessCertificateButton.setVisibility(View.GONE);
                fitnessCertificateText.setText(AppUtils.boldMatchingText("Created on: " + AppUtils.formatDateTime(new Date(visit.getPayment().getCreatedOn())), "Created on: "));
            } else {
                fitnessCertificateText.setVisibility(View.GONE);
                fitnessCertificateButton.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves menu actions to the host activity.
        return false;
    }
}
