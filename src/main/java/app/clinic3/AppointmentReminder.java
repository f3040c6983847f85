package app.clinic3;

import android.content.Context;

import in.lanbemex.android.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.f5_2;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import app.util.AppUtils;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "SMSReminder")
public class AppointmentReminder extends RealmObject
		implements f5_2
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

	public AppointmentReminder ()
	{
		if (this instanceof Initializable)
			((Initializable) this).initialize();

		// Starts unsent with a zero timestamp, set after any initialization.
		i9(false);
		V6(0);
	}

	public static String buildAppointmentSms (Context context, String patientName,
											  int date, int time, String clinicName, String phoneNumber)
	{
		Date appointmentDate = AppUtils.intToDate(date);
		// A negative time becomes 0. Example: time 570 is set as minutes on the day's calendar and
		// rolls over to 09:30.
		int appointmentTime = time < 0 ? 0 : time;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(appointmentDate);
		calendar.set(Calendar.MINUTE, appointmentTime);
		appointmentDate = calendar.getTime();

		String appointmentDateString = AppUtils.formatDate(appointmentDate, "dd-MMM-yyyy");
		new StringBuilder().append("appointmentDateString: ").append(appointmentDateString);

		String appointmentDayString = AppUtils.formatDate(appointmentDate, "E");
		new StringBuilder().append("appointmentDayString: ").append(appointmentDayString);

		String appointmentTimeString = AppUtils.formatDate(appointmentDate, "hh:mm aaa");
		new StringBuilder().append("appointmentTimeString: ").append(appointmentTimeString);


		// Each keyword is escaped with a backslash and wrapped in a group before use as a regex,
		// so the template comes in as patientName.
		String message = patientName.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_appt_day)), appointmentDayString);

		message = message.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_appt_date)), appointmentDateString);

		message = message.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_appt_time)), appointmentTimeString);




		// Names over 24 characters are cut to 23 and given "..", which makes 25 characters.
		if (clinicName.length() > 24)
			clinicName = clinicName.substring(0, Math.min(clinicName.length(), 23)) + "..";

		if (phoneNumber == null)
			phoneNumber = "";
		// A present phone number gets a leading space, and only the part before the first comma is
		// kept.
		if (phoneNumber.length() > 0) {

			phoneNumber = " " + phoneNumber;

			if (phoneNumber.contains(","))
				phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(","));

			return message.replaceAll(String.format("(\\%s)", context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName + phoneNumber));
		} else {

			return message.replaceAll(String.format("(\\%s)", context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName));
		}
	}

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
		return y2();
	}

	public int getOffsetMinutes ()
	{
		return n1();
	}

	public Patient getPatient ()
	{
		return g();
	}

	public Visit getFollowUp ()
	{
		return n();
	}

	public long getId ()
	{
		return b();
	}

	public void setReminderDays (int reminderDays)
	{
		f9(reminderDays);
	}

	public void setOffsetMinutes (int offsetMinutes)
	{
		H4(offsetMinutes);
	}

	public void setPatient (Patient patient)
	{
		h(patient);
	}

	public void setFollowUp (Visit followUp)
	{
		m(followUp);
	}

	public void setSent (boolean sent)
	{
		i9(sent);
	}

	public void setTimestamp (long timestamp)
	{
		V6(timestamp);
	}

	public void setMessage (String message)
	{
		u9(message);
	}

	public void setTemplate (MessageTemplate template)
	{
		M1(template);
	}

	public long getTimestamp ()
	{
		return e9();
	}

	public String getMessage ()
	{
		return o3();
	}

	public MessageTemplate getTemplate ()
	{
		return G0();
	}

	public boolean isSent ()
	{
		return W5();
	}

	public String buildMessage (Context context, String clinicName, String phoneNumber, String patientNameInfo)
	{
		String text = getTemplate().getText();

		text = text.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_patient_name)), Matcher.quoteReplacement(getPatient().getPatientName()));

		// The date-of-birth keyword is replaced only when the value is non-zero.
		if (getPatient().getAgeInYears() != 0)
			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_dob)), AppUtils.formatIntDate(getPatient().getAgeInYears()));

		// A follow-up visit takes precedence over reminder days for the follow-up date.
		if (getFollowUp() != null) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(getFollowUp().getFollowUpDate()));

			// The clinic name is filled in only when the visit has a clinic id; otherwise the
			// keyword remains in the text.
			if (getFollowUp().getClinicId() > 0) {

				text = text.replaceAll(String.format("(\\%s)",
						context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinicName));
			}

		} else if (getReminderDays() > 0) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(getReminderDays()));
		}

		if (phoneNumber == null)
			phoneNumber = "";
		if (phoneNumber.length() > 0) {

			phoneNumber = " " + phoneNumber;

			// Example: a 13-character phone with its space gives MAX_LENGTH 30-(13+7) = 10, so the
			// name is cut to 10 plus "..". Below 10 the phone is dropped instead.
			if ((patientNameInfo + phoneNumber).length() >= 24) {

				final int MAX_LENGTH = Math.max(30 - (phoneNumber.length() + 5 + 2), 0);
				if (MAX_LENGTH < 10) {

					if (patientNameInfo.length() + 5 > 30)
						patientNameInfo = patientNameInfo.substring(0, Math.min(patientNameInfo.length(), 23)) + "..";

					phoneNumber = "";
				} else {

					patientNameInfo = patientNameInfo.substring(0, Math.min(patientNameInfo.length(), MAX_LENGTH)) + "..";
				}
			}
		}

		return text.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_my_name)), Matcher.quoteReplacement(patientNameInfo + phoneNumber));
	}

	@Override
	public void H4 (int minutes)
	{
		this.offsetMinutes = minutes;
	}

	@Override
	public int n1 ()
	{
		return offsetMinutes;
	}

	@Override
	public void f9 (int days)
	{
		this.reminderDays = days;
	}

	@Override
	public int y2 ()
	{
		return reminderDays;
	}

	@Override
	public void m (Visit visit)
	{
		followUp = visit;
	}

	@Override
	public Visit n ()
	{
		return followUp;
	}

	@Override
	public void M1 (MessageTemplate patient)
	{
		template = patient;
	}

	@Override
	public MessageTemplate G0 ()
	{
		return template;
	}

	@Override
	public void a (long id)
	{
		this.id = id;
	}

	@Override
	public long b ()
	{
		return this.id;
	}

	@Override
	public void i9 (boolean sent)
	{
		this.sent = sent;
	}

	@Override
	public boolean W5 ()
	{
		return sent;
	}

	@Override
	public void V6 (long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public long e9 ()
	{
		return this.timestamp;
	}

	@Override
	public void u9 (String message)
	{
		this.message = message;
	}

	@Override
	public String o3 ()
	{
		return message;
	}

	@Override
	public void h (Patient patient)
	{
		this.patient = patient;
	}

	@Override
	public Patient g ()
	{
		return patient;
	}
}
