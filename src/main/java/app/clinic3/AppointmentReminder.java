/*
 * Persists a scheduled SMS reminder (Realm class "SMSReminder") linking a patient, an optional
 * follow-up visit and a MessageTemplate, along with sent state, timestamp and day/minute offsets.
 * Its static builders and buildMessage fill a template's keywords with values. Each keyword comes
 * from a string resource and is matched with replaceAll. The clinic-name and sender-name keywords
 * get length limits that trim names and may drop the phone number. The instance fields are reached
 * through the realmGet$/realmSet$ pairs so a Realm proxy can intercept them.
 */
package app.clinic3;

import android.content.Context;

import in.lanbemex.android.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.app_clinic3_AppointmentReminderRealmProxyInterface;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import app.util.AppUtils;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "SMSReminder")
public class AppointmentReminder extends RealmObject
		implements app_clinic3_AppointmentReminderRealmProxyInterface
{

	@PrimaryKey
	public long id;

	public boolean sent;

	public long timestamp;

	public int reminderDays;

	public int offsetMinutes;

	public String message;

	public Patient patient;

	public Visit followUp;

	public MessageTemplate template;

	/**
	 * A new reminder starts unsent with a timestamp of 0, set through the realmSet$ methods so a
	 * proxy records them too.
	 */
	public AppointmentReminder ()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();

		realmSet$sent(false);
		realmSet$timestamp(0);
	}

	/**
	 * The patientName argument is used as the message text whose keywords are replaced; date is
	 * converted by AppUtils.intToDate, and time is a count of minutes.
	 */
	public static String buildAppointmentSms (Context context, String patientName,
											  int date, int time, String clinicName, String phoneNumber)
	{
		Date appointmentDate = AppUtils.intToDate(date);
		// A negative time is clamped to 0 minutes.
		int appointmentTime = time < 0 ? 0 : time;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(appointmentDate);
		// time overwrites the minute field, and the lenient Calendar carries extra minutes into
		// hours: 630 becomes the date's hour plus 10, at minute 30.
		calendar.set(Calendar.MINUTE, appointmentTime);
		appointmentDate = calendar.getTime();

		String appointmentDateString = AppUtils.formatDate(appointmentDate, "dd-MMM-yyyy");
		new StringBuilder().append("appointmentDateString: ").append(appointmentDateString);

		String appointmentDayString = AppUtils.formatDate(appointmentDate, "E");
		new StringBuilder().append("appointmentDayString: ").append(appointmentDayString);

		String appointmentTimeString = AppUtils.formatDate(appointmentDate, "hh:mm aaa");
		new StringBuilder().append("appointmentTimeString: ").append(appointmentTimeString);


		// The pattern is "(\" plus the keyword, so only the keyword's first character is escaped;
		// a keyword starting with a regex symbol such as $ is then matched literally.
		String message = patientName.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_appt_day)), appointmentDayString);

		message = message.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_appt_date)), appointmentDateString);

		message = message.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_appt_time)), appointmentTimeString);




		// A clinic name longer than 24 characters is cut to its first 23 plus "..", giving 25
		// characters.
		if (clinicName.length() > 24)
			clinicName = clinicName.substring(0, Math.min(clinicName.length(), 23)) + "..";

		if (phoneNumber == null)
			phoneNumber = "";
		// A non-empty phone gets a leading space and is cut at the first comma, so " 111,222"
		// becomes " 111"; a null phone is treated as empty.
		if (phoneNumber.length() > 0) {

			phoneNumber = " " + phoneNumber;

			if (phoneNumber.contains(","))
				phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(","));

			// quoteReplacement keeps any $ or \ in the clinic name or phone from being read as
			// group references.
			return message.replaceAll(String.format("(\\%s)", context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName + phoneNumber));
		} else {

			return message.replaceAll(String.format("(\\%s)", context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName));
		}
	}

	/**
	 * The patientName argument again holds the template text; the amount is formatted to two
	 * decimals in the device locale, so 12.5 becomes "12.50" (or "12,50" where a comma is the
	 * decimal mark). The clinic name is not shortened here.
	 */
	public static String buildAmountSms (Context context, String patientName, double amount, String clinicName, String phoneNumber)
	{
		String message = patientName.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_amount)), String.format(Locale.getDefault(), "%.2f", amount));

		if (phoneNumber == null)
			phoneNumber = "";
		if (phoneNumber.length() > 0)
			phoneNumber = " " + phoneNumber;

		return message.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName + phoneNumber));
	}

	/**
	 * The URL is passed to replaceAll as replacement text, and the clinic name and optional phone
	 * are filled in the same way as in buildAmountSms.
	 */
	public static String buildReviewSms (Context context, String text, String reviewUrl, String clinicName, String phoneNumber)
	{
		String message = text.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_review_url)), reviewUrl);

		if (phoneNumber == null)
			phoneNumber = "";
		if (phoneNumber.length() > 0)
			phoneNumber = " " + phoneNumber;

		return message.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName + phoneNumber));
	}

	public int getReminderDays ()
	{
		return realmGet$reminderDays();
	}

	public int getOffsetMinutes ()
	{
		return realmGet$offsetMinutes();
	}

	public Patient getPatient ()
	{
		return realmGet$patient();
	}

	public Visit getFollowUp ()
	{
		return realmGet$followUp();
	}

	public long getId ()
	{
		return realmGet$id();
	}

	public void setReminderDays (int reminderDays)
	{
		realmSet$reminderDays(reminderDays);
	}

	public void setOffsetMinutes (int offsetMinutes)
	{
		realmSet$offsetMinutes(offsetMinutes);
	}

	public void setPatient (Patient patient)
	{
		realmSet$patient(patient);
	}

	public void setFollowUp (Visit followUp)
	{
		realmSet$followUp(followUp);
	}

	public void setSent (boolean sent)
	{
		realmSet$sent(sent);
	}

	public void setTimestamp (long timestamp)
	{
		realmSet$timestamp(timestamp);
	}

	public void setMessage (String message)
	{
		realmSet$message(message);
	}

	public void setTemplate (MessageTemplate template)
	{
		realmSet$template(template);
	}

	public long getTimestamp ()
	{
		return realmGet$timestamp();
	}

	public String getMessage ()
	{
		return realmGet$message();
	}

	public MessageTemplate getTemplate ()
	{
		return realmGet$template();
	}

	public boolean isSent ()
	{
		return realmGet$sent();
	}

	/**
	 * Requires a template and a patient to be set. The date of birth is filled only when it is
	 * non-zero. A follow-up visit takes precedence over reminderDays for the follow-up date
	 * keyword. The clinic name is filled only when the visit has a positive clinic id.
	 */
	public String buildMessage (Context context, String clinicName, String phoneNumber, String patientNameInfo)
	{
		String text = getTemplate().getText();

		text = text.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_patient_name)), Matcher.quoteReplacement(getPatient().getPatientName()));

		if (getPatient().getBirthDate() != 0)
			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_dob)), AppUtils.formatIntDate(getPatient().getBirthDate()));

		if (getFollowUp() != null) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(getFollowUp().getFollowUpDate()));

			if (getFollowUp().getClinicId() > 0) {

				text = text.replaceAll(String.format("(\\%s)",
						context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName));
			}

		} else if (getReminderDays() > 0) {

			// With no visit, a positive reminderDays is passed to AppUtils.formatIntDate for the
			// follow-up date.
			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(getReminderDays()));
		}

		if (phoneNumber == null)
			phoneNumber = "";
		if (phoneNumber.length() > 0) {

			phoneNumber = " " + phoneNumber;

			// The sender name plus phone is kept within a budget of 30 characters less 7 spare,
			// once the combined length reaches 24.
			if ((patientNameInfo + phoneNumber).length() >= 24) {

				// For a phone " 9876543210" (11 chars) MAX_LENGTH is 30-(11+7)=12, so the name
				// keeps 12 characters plus ".."; for a 14-char phone it is 9, below 10, so the
				// phone is dropped.
				final int MAX_LENGTH = Math.max(30 - (phoneNumber.length() + 5 + 2), 0);
				if (MAX_LENGTH < 10) {

					// With the phone dropped, a name is shortened to 23 characters plus ".." only
					// when it is longer than 25.
					if (patientNameInfo.length() + 5 > 30)
						patientNameInfo = patientNameInfo.substring(0, Math.min(patientNameInfo.length(), 23)) + "..";

					phoneNumber = "";
				} else {

					patientNameInfo = patientNameInfo.substring(0, Math.min(patientNameInfo.length(), MAX_LENGTH)) + "..";
				}
			}
		}

		// The my-name keyword receives the possibly shortened name followed by the phone, or by
		// nothing when the phone was dropped or empty.
		return text.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_my_name)), Matcher.quoteReplacement(patientNameInfo + phoneNumber));
	}

	@Override
	public void realmSet$offsetMinutes (int minutes)
	{
		this.offsetMinutes = minutes;
	}

	@Override
	public int realmGet$offsetMinutes ()
	{
		return offsetMinutes;
	}

	@Override
	public void realmSet$reminderDays (int days)
	{
		this.reminderDays = days;
	}

	@Override
	public int realmGet$reminderDays ()
	{
		return reminderDays;
	}

	@Override
	public void realmSet$followUp (Visit visit)
	{
		followUp = visit;
	}

	@Override
	public Visit realmGet$followUp ()
	{
		return followUp;
	}

	@Override
	public void realmSet$template (MessageTemplate patient)
	{
		template = patient;
	}

	@Override
	public MessageTemplate realmGet$template ()
	{
		return template;
	}

	@Override
	public void realmSet$id (long id)
	{
		this.id = id;
	}

	@Override
	public long realmGet$id ()
	{
		return this.id;
	}

	@Override
	public void realmSet$sent (boolean sent)
	{
		this.sent = sent;
	}

	@Override
	public boolean realmGet$sent ()
	{
		return sent;
	}

	@Override
	public void realmSet$timestamp (long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public long realmGet$timestamp ()
	{
		return this.timestamp;
	}

	@Override
	public void realmSet$message (String message)
	{
		this.message = message;
	}

	@Override
	public String realmGet$message ()
	{
		return message;
	}

	@Override
	public void realmSet$patient (Patient patient)
	{
		this.patient = patient;
	}

	@Override
	public Patient realmGet$patient ()
	{
		return patient;
	}
}
