package app.clinic3;

import android.content.Context;

import in.lanbemex.android.R;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.h5_2;

import java.util.regex.Matcher;

import app.data.RealmController;
import app.util.AppUtils;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "SMSTemplateMaster")
public class MessageTemplate extends RealmObject
		implements h5_2
{

	@PrimaryKey
	public long id;

	public String header;

	public String text;

	public MessageTemplate ()
	{
		if (this instanceof Initializable)
			((Initializable) this).initialize();
	}

	public String getHeader ()
	{
		return m1();
	}

	public String getText ()
	{
		return t2();
	}

	public void setHeader (String header)
	{
		a5(header);
	}

	public void setText (String text)
	{
		x3(text);
	}

	public String buildMessage (Context context, Patient patient, Visit followUpVisit, int followUpDate)
	{
		String text = t2();

		// With no patient, the name and date-of-birth keywords stay in the text.
		if (patient != null) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_patient_name)), Matcher.quoteReplacement(patient.getPatientName()));

			if (patient.getAgeInYears() > 0)
				text = text.replaceAll(String.format("(\\%s)",
						context.getString(R.string.sms_keyword_dob)), AppUtils.formatIntDate(patient.getAgeInYears()));
		}

		String phoneNumber = "";

		if (followUpVisit != null) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(followUpVisit.getFollowUpDate()));

			if (followUpVisit.getClinicId() > 0) {

				// Assumes a clinic exists for the id; the phone is used only when the
				// configuration allows showing it.
				final Clinic clinic = RealmController.getInstance().getClinicById(followUpVisit.getClinicId());

				text = text.replaceAll(String.format("(\\%s)",
						context.getString(R.string.sms_keyword_clinic_name)), Matcher.quoteReplacement(clinic.getDisplayName()));

				if (RealmController.getInstance().getConfig(null).isPrintPreviewEnabled())
					phoneNumber = clinic.getPhoneNumber();
			}

		} else if (followUpDate > 0) {

			text = text.replaceAll(String.format("(\\%s)",
					context.getString(R.string.sms_keyword_follow_up_date)), AppUtils.formatIntDate(followUpDate));
		}

		// The sender name comes from the first settings record. Shortening applies only when a
		// phone is present and name plus phone reaches 24 characters.
		String myName = RealmController.getInstance().getDoctor().getTitledDisplayName();

		if (phoneNumber.length() > 0) {

			phoneNumber = " " + phoneNumber;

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
	public void a5 (String header)
	{
		this.header = header;
	}

	@Override
	public String m1 ()
	{
		return header;
	}

	@Override
	public void x3 (String text)
	{
		this.text = text;
	}

	@Override
	public String t2 ()
	{
		return this.text;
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
}
