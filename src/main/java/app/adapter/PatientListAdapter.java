/*
 * Shows a list of calendar appointments as cards and turns each card's taps into calls, texts,
 * dialogs or actions for the host. onBindViewHolder picks one of three layouts: a holiday row, a
 * placeholder for a missing patient, or a full patient card. A full card takes its data from the
 * event's Patient, or else from its PatientAge record. Row actions are passed as a CalendarEvent
 * and a PatientAction to the PatientActionListener given to the constructor; call, SMS and the
 * details dialog are handled here by static helpers. Every branch sets visibility and listeners
 * again, because recycled holders keep state from the row they showed before.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import app.clinic.PatientListFragment;

import app.clinic2.ReminderTemplates;

import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.Patient;
import app.clinic3.PatientAge;
import app.clinic3.Visit;

import in.lanbemex.android.CalendarActivity;
import in.lanbemex.android.CalendarEventActivity;
import in.lanbemex.android.R;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.Sort;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Locale;

import app.util.AppUtils;

public class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.PatientViewHolder> {

    /**
     * Backing results, read by position in onBindViewHolder; getItemCount treats null as empty.
     */
    public final RealmResults<CalendarEvent> appointments;
    /**
     * Receives every row action that needs the host, such as viewing the patient, adding a visit
     * or refreshing the list.
     */
    public final PatientActionListener actionListener;

    public PatientListAdapter(RealmResults<CalendarEvent> appointments, PatientActionListener patientActionListener) {

        this.appointments = appointments;
        this.actionListener = patientActionListener;
    }

    /**
     * Checks for telephony before looking at the number, so a device without it only shows a
     * toast. A phone value of "0" marks a missing number and shows a toast with the patient's name
     * instead of dialling.
     */
    public static void callPatient(String phone, String name, View view) {
        if (!AppUtils.hasSystemFeature(view.getContext(), PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        if (phone.equalsIgnoreCase("0")) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_mobile_number_missing) + " " + name, Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.dialNumber(phone);
        }

    }

    /**
     * Same checks as callPatient. A valid number opens an SMS prefilled with a greeting in the
     * default locale, e.g. "Hi Asha, " for the name "Asha".
     */
    public static void sendSms(String phone, String name, View view) {
        if (!AppUtils.hasSystemFeature(view.getContext(), PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        if (phone.equalsIgnoreCase("0")) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_mobile_number_missing) + " " + name, Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.sendSms(String.format(Locale.getDefault(), "Hi %s, ", name), phone);
        }

    }

    /**
     * Has the shape of a dialog button listener so the details dialog can call it; dialog and
     * which are not used. Starts CalendarEventActivity with the event's id under the "eventId"
     * extra.
     */
    public static void openEvent(View view, CalendarEvent event, DialogInterface dialog, int which) {
        Intent intent = new Intent(view.getContext(), CalendarEventActivity.class);
        intent.putExtra("eventId", event.getId());
        view.getContext().startActivity(intent);
    }

    /**
     * Builds a message from up to four parts; each part left empty keeps its line breaks, so a
     * blank line shows in its place. The token appears only when a PatientAge record is passed in,
     * and the clinic lines only when the event has a clinic.
     */
    public static void showAppointmentDetails(CalendarEvent calendarEvent, PatientAge patientAge, View view) {

        String appointmentDate = AppUtils.formatDate(AppUtils.intToDate(calendarEvent.getEventDate()), "EEE, dd MMM yyyy, hh:mm aaa");
        String patientToken = "";
        String note = "";
        String clinic = "";

        if(patientAge != null){
            patientToken = String.format(Locale.getDefault(), "Token: %s", patientAge.getRemarksText());
        }

        if (calendarEvent.getNote() != null) {
            note = String.format(Locale.getDefault(), "Note: %s", calendarEvent.getNote());
        }

        if (calendarEvent.getClinic() != null) {
            clinic = String.format(Locale.getDefault(), "Clinic: %s (%s)\nType: %s", calendarEvent.getClinic().getDisplayName(), calendarEvent.getClinic().getAddress(), calendarEvent.getClinic().getClinicTypeOrDefault());
        }

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(view.getContext())
                .setTitle(R.string.text_appointment_details)
                .setMessage(String.format(Locale.getDefault(), "%s\n\n%s\n%s\n\n%s", appointmentDate, clinic, patientToken, note))
                .setPositiveButton(R.string.action_view_more, (dialog, which) -> openEvent(view, calendarEvent, dialog, which))
                .setNegativeButton(R.string.action_close, null)
                .create()
                .show();
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.patientlist_item, parent, false);
        return new PatientViewHolder(view);
    }

    /**
     * The private helpers below each forward the event with a fixed action and do not pass on the
     * view. Name, id, mobile and the letter icon all lead to ACTION_VIEW_PATIENT.
     */
    private void viewPatient(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void addVisit(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_ADD_VISIT);
    }

    private void makePayment(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_MAKE_PAYMENT);
    }

    private void viewDocuments(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_VIEW_DOCUMENTS);
    }

    private void addAppointment(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_ADD_APPOINTMENT);
    }

    private void openPatientName(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void openPatientId(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    private void openPatientMobile(CalendarEvent calendarEvent, View view) {
        actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
    }

    @Override
    public void onBindViewHolder(@NonNull final PatientViewHolder holder, int position) {

        // The position argument is used; the holder's own may be unknown while binding. The
        // badge number further down (pos + 1) is derived from it as well.
        final int pos = position;

        // A null entry leaves the holder as it was and returns.
        final CalendarEvent calendarEvent = appointments.get(pos);

        boolean isHoliday;

        if (calendarEvent == null) {
            return;
        }

        // Compares enum names without case, so the event's type only needs the same name as
        // CalendarActivity's HOLIDAY constant.
        if (calendarEvent.getEventType().name().equalsIgnoreCase(CalendarActivity.EventType.HOLIDAY.name())) {
            isHoliday = true;
        } else {
            isHoliday = false;
        }

        // A holiday row shows the holiday label and the event date, hides every patient view and
        // builds the icon from the label text.
        if (isHoliday) {
            holder.nameText.setText(R.string.text_holiday);
            holder.mobileText.setText(AppUtils.formatIntDate(calendarEvent.getEventDate()));
            holder.mobileText.setVisibility(View.VISIBLE);

            holder.callButton.setVisibility(View.GONE);
            holder.idText.setVisibility(View.GONE);
            holder.lastVisitText.setVisibility(View.GONE);
            holder.groupsText.setVisibility(View.GONE);
            holder.smsButton.setVisibility(View.GONE);
            holder.addGroupButton.setVisibility(View.GONE);
            holder.overflowButton.setVisibility(View.GONE);
            holder.newVisitButton.setVisibility(View.GONE);
            holder.paymentButton.setVisibility(View.GONE);
            holder.photosButton.setVisibility(View.GONE);

            holder.letterIcon.setInitials(true);
            holder.letterIcon.setInitialsNumber(3);
            holder.letterIcon.setLetterSize(18);
            holder.letterIcon.setLetter(holder.nameText.getText().toString());
            holder.avatarImage.setVisibility(View.GONE);
            holder.letterIcon.setVisibility(View.VISIBLE);
            holder.letterIcon.setOnClickListener(null);
            holder.nameText.setOnClickListener(null);
            holder.idText.setOnClickListener(null);
            holder.mobileText.setOnClickListener(null);
            holder.lastVisitText.setOnClickListener(null);

            // Listeners from a previous appointment binding on nameText, idText, mobileText and
            // lastVisitText are cleared above before returning early.
            return;
        }

        PatientAge patientAge;
        Patient patient;
        // The Patient comes from getAppointment and the fallback PatientAge from getLocation; when
        // both are present, the Patient wins in every field below.
        patient = calendarEvent.getAppointment();
        patientAge = calendarEvent.getLocation();

        // With neither a patient nor a fallback record, only the name is set and tapping it asks
        // the host to refresh. Other views are hidden.
        if (patient == null && patientAge == null) {
            holder.nameText.setText("Patient Not Downloaded, Tap to refresh list.");
            holder.idText.setVisibility(View.GONE);
            holder.mobileText.setVisibility(View.GONE);
            holder.lastVisitText.setVisibility(View.GONE);
            holder.groupsText.setVisibility(View.GONE);
            holder.callButton.setVisibility(View.GONE);
            holder.smsButton.setVisibility(View.GONE);
            holder.addGroupButton.setVisibility(View.GONE);
            holder.overflowButton.setVisibility(View.GONE);
            holder.newVisitButton.setVisibility(View.GONE);
            holder.paymentButton.setVisibility(View.GONE);
            holder.photosButton.setVisibility(View.GONE);
            holder.letterIcon.setOnClickListener(null);
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onAction(calendarEvent, PatientListFragment.PatientAction.ACTION_REFRESH_LIST);
                }
            });
            return;
        }

        // The card's context is used for age formatting, string lookups and colours further down.
        final Context context = holder.cardView.getContext();

        String patientName;
        String patientPhone;

        if (patient != null) {
            patientName = patient.getPatientName();
            patientPhone = patient.getMobileNumber();
        } else if (patientAge != null) {
            patientName = patientAge.getPatientNameText();
            patientPhone = patientAge.getAgeTextValue();
        } else {
            patientName = "";
            patientPhone = "";
        }

        holder.callButton.setVisibility(View.VISIBLE);
        // The lambdas capture this row's name and phone, so a recycled holder always gets new
        // listeners with the current values.
        holder.callButton.setOnClickListener(view -> callPatient(patientPhone, patientName, view));
        holder.smsButton.setVisibility(View.VISIBLE);
        holder.smsButton.setOnClickListener(view -> sendSms(patientPhone, patientName, view));

        View.OnClickListener viewPatientListener = view -> viewPatient(calendarEvent, view);

        holder.letterIcon.setInitials(true);
        holder.letterIcon.setInitialsNumber(3);
        holder.letterIcon.setLetterSize(18);
        // The icon shows the row number, one-based: position 0 shows "1" and position 4 shows "5".
        holder.letterIcon.setLetter(String.format(Locale.getDefault(), "%d", pos + 1));
        holder.letterIcon.setOnClickListener(viewPatientListener);
        holder.avatarImage.setVisibility(View.GONE);
        holder.letterIcon.setVisibility(View.VISIBLE);

        holder.addGroupButton.setVisibility(View.GONE);
        holder.overflowButton.setVisibility(View.GONE);

        holder.newVisitButton.setVisibility(View.VISIBLE);
        // Doctors see a new-visit label and other users see an add-to-queue label; both run
        // addVisit. The photos button below also changes its handler by role.
        if (AppUtils.isDoctor()) {
            holder.newVisitButton.setText(R.string.action_new_visit);
        } else {
            holder.newVisitButton.setText(R.string.text_add_to_queue);
        }
        holder.newVisitButton.setOnClickListener(view -> addVisit(calendarEvent, view));

        holder.paymentButton.setVisibility(View.VISIBLE);
        holder.paymentButton.setOnClickListener(view -> makePayment(calendarEvent, view));

        holder.photosButton.setVisibility(View.VISIBLE);
        if (AppUtils.isDoctor()) {
            holder.photosButton.setText(R.string.action_view_documents);
            holder.photosButton.setOnClickListener(view -> viewDocuments(calendarEvent, view));
        } else {
            holder.photosButton.setText(R.string.text_appointment);
            holder.photosButton.setOnClickListener(view -> addAppointment(calendarEvent, view));
        }

        // Patient Name
        holder.nameText.setText(patientName);

        // Patient Age
        String patientAgeText;
        if (patient != null) {
            patientAgeText = patient.formatAge(context);
        } else if (patientAge != null) {
            patientAgeText = patientAge.formatAge();
        } else {
            patientAgeText = "";
        }

        // Patient Id || Patient Token
        String patientId = "";

        if (patient != null) {
            // A non-zero indexed id is shown as e.g. "UID: 42". Zero falls back to "ID: " with the
            // value from getUpdatedAtValue.
            if (patient.getFirebaseIndexedId() != 0) {
                patientId = String.format(Locale.getDefault(), "UID: %d", patient.getFirebaseIndexedId());
            } else {
                patientId = String.format(Locale.getDefault(), "ID: %d", patient.getUpdatedAtValue());
            }
        } else if (patientAge != null) {
            patientId = String.format(Locale.getDefault(), "Token: %s", patientAge.getRemarksText());
        }

        // Patient Gender
        String patientGender = "";
        if (patient != null) {
            patientGender = patient.getGender();
        } else if (patientAge != null) {
            patientGender = patientAge.getDoctorIdText();
        }

        holder.idText.setVisibility(View.VISIBLE);
        // Joins id, gender and age with " | ", e.g. "UID: 42 | M | 30y". An empty or null age
        // drops the last separator and gives "UID: 42 | M".
        holder.idText.setText(String.format(Locale.getDefault(), "%s | %s%s", patientId, patientGender, (patientAgeText != null && !patientAgeText.isEmpty()) ? (" | " + patientAgeText) : ""));

        String mobileNumber = "";

        if (patient != null) {
            mobileNumber = patient.getMobileNumber();
        } else if (patientAge != null) {
            mobileNumber = patientAge.getAgeTextValue();
        }

        holder.mobileText.setVisibility(View.VISIBLE);

        // mobileNumber comes from the same source as patientPhone, so a "0" sentinel hides the
        // whole line and a real number shows patientPhone.
        if (mobileNumber.equalsIgnoreCase("0")) {
            holder.mobileText.setVisibility(View.GONE);
        } else {
            if (AppUtils.isDoctor()) {
                holder.mobileText.setText(patientPhone);
            } else {
                // Others see the number with its middle digits masked
                holder.mobileText.setText(patientPhone.replaceAll("\\b(\\d{2})\\d+(\\d{4})", "$1*******$2"));
            }

            holder.mobileText.setVisibility(View.VISIBLE);
        }

        holder.nameText.setOnClickListener(view -> openPatientName(calendarEvent, view));
        holder.idText.setOnClickListener(view -> openPatientId(calendarEvent, view));
        holder.mobileText.setOnClickListener(view -> openPatientMobile(calendarEvent, view));

        Visit lastVisit = null;

        if(patient != null && patient.getPrescriptionList() != null) {
            // Sorts newest first by visitDate, then visitTime, and takes the first; findFirst
            // gives null when the list is empty.
            lastVisit = patient.getPrescriptionList().where().sort(new String[]{"visitDate", "visitTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING}).findFirst();
        }

        // Resets both lines and the group text colour so text and colour from a previous binding
        // do not remain.
        holder.lastVisitText.setText("");
        holder.lastVisitText.setVisibility(View.VISIBLE);
        holder.groupsText.setTextColor(androidx.core.content.ContextCompat.getColor(holder.groupsText.getContext(), R.color.colorSecondaryText));
        holder.groupsText.setVisibility(View.VISIBLE);

        Clinic clinic = calendarEvent.getClinic();

        // A missing clinic leaves the line empty, as showAppointmentDetails also allows for it.
        // Teleconsultations show "<Type> in <clinic>" and others show "Appointment At
        // <clinic>".
        if (clinic == null) {
            holder.groupsText.setText("");
        } else if (ReminderTemplates.ConsultationType.TELECONSULTATION.name().equalsIgnoreCase(clinic.getClinicTypeOrDefault())) {
            holder.groupsText.setText(String.format(Locale.getDefault(), "%s in %s", AppUtils.capitalizeFirst(clinic.getClinicTypeOrDefault()), clinic.getDisplayName()));
        }else{
            holder.groupsText.setText(String.format(Locale.getDefault(), "Appointment At %s", clinic.getDisplayName()));
        }

        // A card built only from PatientAge offers patient selection in place of visits, payments
        // and documents. The button keeps its addVisit listener; only its text changes.
        if (patient == null) {
            holder.newVisitButton.setVisibility(View.VISIBLE);
            holder.newVisitButton.setText(R.string.text_select_patient);
            holder.paymentButton.setVisibility(View.GONE);
            holder.photosButton.setVisibility(View.GONE);
        } else if(lastVisit != null){
            holder.lastVisitText.setVisibility(View.VISIBLE);
            holder.lastVisitText.setTypeface(null, Typeface.ITALIC);
            holder.lastVisitText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorSecondaryText));
            String lastVisitDisplay = "";
            int lastVisitDate = lastVisit.getVisitDate();
            // Today's date goes through the same int form as visit dates so the two can be
            // compared directly.
            int todayDate = AppUtils.dateToInt(Calendar.getInstance().getTime());

            if (todayDate == lastVisitDate) {
                lastVisitDisplay = context.getString(R.string.label_today);
            }else if((todayDate - lastVisitDate) == 1){
                lastVisitDisplay = context.getString(R.string.label_yesterday);
            }else{
                lastVisitDisplay = AppUtils.formatIntDate(lastVisitDate);
            }

            // Non-doctors get no last-visit text, so the line keeps the empty text set above.
            if (AppUtils.isDoctor()) {
                holder.lastVisitText.setText(String.format( "✔ %s %s", context.getString(R.string.label_last_visited_on), lastVisitDisplay));
            }
        } else {
            // A doctor's card with a patient but no visits clears the clinic line and shows the
            // last-visit label in the visit line.
            if (AppUtils.isDoctor()) {
                holder.lastVisitText.setVisibility(View.VISIBLE);
                holder.lastVisitText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorSecondaryText));
                holder.groupsText.setText("");
                holder.lastVisitText.setText(holder.groupsText.getContext().getString(R.string.label_last_visit_time));
            }
        }

        // Adds the event's minutes from midnight to its date, e.g. 570 minutes on a date at
        // midnight gives 09:30 AM, which is the time formatted below.
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.setTime(AppUtils.intToDate(calendarEvent.getEventDate()));
        scheduledTime.add(Calendar.MINUTE, calendarEvent.getMinutesFromMidnight());
        String existingText = holder.lastVisitText.getText().toString();

        // A blank line separates earlier text from the appointment line only when there is earlier
        // text, so a card with no visit text starts straight with "Appointment:".
        if (!existingText.isEmpty()) {
            existingText = existingText + "\n\n";
        }

        final String textToBold = "Tap to see details";
        // The label always reads "Today" whatever the event date. Example result: "<last visit
        // line>\n\nAppointment: Today, 09:30 AM\nTap to see details".
        String boldedText = String.format(Locale.getDefault(), "%sAppointment: Today, %s\n%s", existingText, AppUtils.formatDate(scheduledTime.getTime(), "hh:mm aaa"), textToBold);

        // The tail phrase is passed as the text to match inside the whole message.
        holder.lastVisitText.setText(AppUtils.boldMatchingText(boldedText, textToBold));

        // The patientAge captured here decides whether the dialog shows a token line.
        holder.lastVisitText.setOnClickListener(view -> showAppointmentDetails(calendarEvent, patientAge, view));

    }

    @Override
    public int getItemCount() {
        // A null result set counts as zero rows.
        return appointments != null ? appointments.size() : 0;
    }

    /**
     * Looks up each child view by id once per inflated row so binding does not search the layout
     * again.
     */
    public static class PatientViewHolder extends RecyclerView.ViewHolder {
        public final MaterialLetterIcon letterIcon;
        public final ShapeableImageView avatarImage;
        public final View rootView;
        public final androidx.cardview.widget.CardView cardView;
        public final TextView nameText;
        public final TextView idText;
        public final TextView mobileText;
        public final TextView lastVisitText;
        public final TextView groupsText;
        public final ImageButton callButton;
        public final ImageButton smsButton;
        public final ImageButton addGroupButton;
        public final ImageButton overflowButton;
        public final Button newVisitButton;
        public final Button paymentButton;
        public final Button photosButton;

        public PatientViewHolder(View view) {
            super(view);

            rootView = view;
            letterIcon = view.findViewById(R.id.listLetterIcon);
            avatarImage = view.findViewById(R.id.imageViewPatientAvatar);
            cardView = view.findViewById(R.id.cardview_patient);
            nameText = view.findViewById(R.id.textViewPatientName);
            idText = view.findViewById(R.id.textViewPatientId);
            mobileText = view.findViewById(R.id.textViewMobileNo);
            lastVisitText = view.findViewById(R.id.textViewLastVisitTime);
            groupsText = view.findViewById(R.id.textViewPatientGroups);
            callButton = view.findViewById(R.id.buttonCallPatient);
            smsButton = view.findViewById(R.id.buttonSendSMS);
            addGroupButton = view.findViewById(R.id.buttonAddPatientGroup);
            overflowButton = view.findViewById(R.id.buttonOverflowMenu);
            newVisitButton = view.findViewById(R.id.btnPatientNewVisit);
            paymentButton = view.findViewById(R.id.btnPatientPayment);
            photosButton = view.findViewById(R.id.btnPatientPhotos);
        }

        @NonNull
        @Override
        public String toString() {
            // Adds the current name text to the default description, for logs and debugging.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * Implemented by the host; the adapter sends only the event and the action and leaves the
     * handling to the host.
     */
    public interface PatientActionListener {
        void onAction(CalendarEvent calendarEvent, PatientListFragment.PatientAction action);
    }
}
