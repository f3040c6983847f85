/*
 * Stores an SMS template (Realm class "SMSTemplateMaster") with a header and a text containing
 * keywords. buildMessage fills those keywords from an optional patient, an optional follow-up
 * visit or date, the visit's clinic, and the current doctor. The clinic and doctor are read
 * through the RealmController singleton. Field access goes through the realmGet$/realmSet$ pairs
 * so a Realm proxy can intercept it.
 */
package app.clinic3;

import android.content.Context;

import in.lanbemex.android.R;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_MessageTemplateRealmProxyInterface;

import java.util.regex.Matcher;

import app.data.RealmController;
import app.util.AppUtils;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "SMSTemplateMaster")
public class MessageTemplate extends RealmObject
		implements app_clinic3_MessageTemplateRealmProxyInterface
{

	@PrimaryKey
	public long id;

	public String header;

	public String text;

	public MessageTemplate ()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();
	}

	public String getHeader ()
	{
		return realmGet$header();
	}

	public String getText ()
	{
		return realmGet$text();
	}

	public void setHeader (String header)
	{
		realmSet$header(header);
	}

	public void setText (String text)
	{
		realmSet$text(text);
	}

	/**
	 * patient and followUpVisit may be null. A visit takes precedence over followUpDate, which is
	 * used only when it is positive. The date of birth is filled only when it is positive.
	 */
	public String buildMessage (Context context, Patient patient, Visit followUpVisit, int followUpDate)
	{
		String text = realmGet$text();

		if (patient != null) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_patient_name)), Matcher.quoteReplacement(patient.getPatientName()));

			if (patient.getBirthDate() > 0)
				text = text.replaceAll(String.format("(\\%s)",
						context.getString(R.string.sms_keyword_dob)), AppUtils.formatIntDate(patient.getBirthDate()));
		}

		String phoneNumber = "";

		if (followUpVisit != null) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(followUpVisit.getFollowUpDate()));

			if (followUpVisit.getClinicId() > 0) {

				// The clinic is looked up by the visit's clinic id; its display name fills the
				// clinic keyword.
				final Clinic clinic = RealmController.getInstance().getClinicById(followUpVisit.getClinicId());

				text = text.replaceAll(String.format("(\\%s)",
						context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinic.getDisplayName()));

				// The clinic's phone is appended to the sender name only when print preview is
				// enabled in the config; otherwise it stays empty.
				if (RealmController.getInstance().getConfig(null).isPrintPreviewEnabled())
					phoneNumber = clinic.getPhoneNumber();
			}

		} else if (followUpDate > 0) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(followUpDate));
		}

		// The sender name is the doctor's titled display name.
		String myName = RealmController.getInstance().getDoctor().getTitledDisplayName();

		if (phoneNumber.length() > 0) {

			phoneNumber = " " + phoneNumber;

			// Same budget as in AppointmentReminder: with an 11-character " 9876543210" the limit
			// is 30-(11+7)=12, so a long name keeps 12 characters plus ".."; a limit below 10
			// drops the phone instead.
			if ((myName + phoneNumber).length() >= 24) {

				final int MAX_LENGTH = Math.max(30 - (phoneNumber.length() + 5 + 2), 0);
				if (MAX_LENGTH < 10) {

					if (myName.length() + 5 > 30)
						myName = myName.substring(0, Math.min(myName.length(), 23)) + "..";

					phoneNumber = "";
				} else {

					myName = myName.substring(0, Math.min(myName.length(), MAX_LENGTH)) + "..";
				}
			}
		}

		return text.replaceAll(String.format("(\\%s)",
				context.getString(R.string.sms_keyword_my_name)), myName + phoneNumber);
	}

	@Override
	public void realmSet$header (String header)
	{
		this.header = header;
	}

	@Override
	public String realmGet$header ()
	{
		return header;
	}

	@Override
	public void realmSet$text (String text)
	{
		this.text = text;
	}

	@Override
	public String realmGet$text ()
	{
		return this.text;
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
}
