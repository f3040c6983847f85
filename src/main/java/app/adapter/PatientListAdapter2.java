/*
 * Binds VisitRecord results into patient cards, taking each card's Patient from getPatientRecord
 * and its outstanding balance from getClinicRecord. onBindViewHolder loads an avatar file or falls
 * back to initials, wires the buttons and the name, id and mobile texts to handlers, and fills the
 * last-visit and diagnosis lines from the patient's visit list. Most handlers forward a
 * PatientListFragment.PatientAction to the listener given at construction, while the overflow
 * button opens a popup whose visible items depend on family id and archive state.
 * AppUtils.isDoctor switches button labels and actions, mobile masking and the diagnosis line.
 */
package app.adapter;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import app.clinic.PatientListFragment;

import app.clinic2.FileManager;

import app.clinic3.ClinicSettings;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.clinic3.VisitRecord;

import app.data.RealmController;

import app.util.AppUtils;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PatientListAdapter2 extends
		RecyclerView.Adapter<PatientListAdapter2.PatientViewHolder> {
	/**
	 * Each row is one VisitRecord. A null value makes getItemCount return 0.
	 */
	public final RealmResults<VisitRecord> patients;
	public final PatientListAdapter3.PatientActionListener actionHandler;

	/**
	 * Holds the card's child views, found once at creation, so binding only changes their content,
	 * visibility and listeners.
	 */
	public static class PatientViewHolder extends RecyclerView.ViewHolder {
		public final View itemView;
		public final MaterialLetterIcon letterIcon;
		public final ShapeableImageView avatarImage;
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
			this.itemView = view;
			this.letterIcon = (MaterialLetterIcon) view
					.findViewById(R.id.listLetterIcon);
			this.avatarImage = (ShapeableImageView) view
					.findViewById(R.id.imageViewPatientAvatar);
			this.cardView = (androidx.cardview.widget.CardView) view
					.findViewById(R.id.cardview_patient);
			this.nameText = (TextView) view
					.findViewById(R.id.textViewPatientName);
			this.idText = (TextView) view
					.findViewById(R.id.textViewPatientId);
			this.mobileText = (TextView) view
					.findViewById(R.id.textViewMobileNo);
			this.lastVisitText = (TextView) view
					.findViewById(R.id.textViewLastVisitTime);
			this.groupsText = (TextView) view
					.findViewById(R.id.textViewPatientGroups);
			this.callButton = (ImageButton) view
					.findViewById(R.id.buttonCallPatient);
			this.smsButton = (ImageButton) view
					.findViewById(R.id.buttonSendSMS);

			this.addGroupButton = (ImageButton) view
					.findViewById(R.id.buttonAddPatientGroup);
			this.overflowButton = (ImageButton) view
					.findViewById(R.id.buttonOverflowMenu);
			this.newVisitButton = (Button) view
					.findViewById(R.id.btnPatientNewVisit);
			this.paymentButton = (Button) view
					.findViewById(R.id.btnPatientPayment);
			this.photosButton = (Button) view
					.findViewById(R.id.btnPatientPhotos);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + this.nameText.getText() + "'";
		}
	}

	/**
	 * The checks run in order. A device without telephony gets a toast, then a stored number of
	 * "0" gets a toast naming the patient, and only otherwise is the number dialed. Being static,
	 * it needs only a view that supplies a Context.
	 */
	public static void onCallClick(Patient patient, View view) {
		if (!AppUtils.hasSystemFeature(view.getContext(), PackageManager.FEATURE_TELEPHONY)) {
			Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
		} else if(patient.getMobileNumber().equalsIgnoreCase("0")) {
			Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_mobile_number_missing) + " " + patient.getPatientName(), Toast.LENGTH_SHORT).show();
		} else {
			AppUtils.dialNumber(patient.getMobileNumber());
		}
	}
	/**
	 * Applies the same telephony and "0" checks as onCallClick, then opens an SMS prefilled with
	 * "Hi ", the patient name and ", ".
	 */
	public static void onSmsClick(Patient patient, View view) {
		if (!AppUtils.hasSystemFeature(view.getContext(), PackageManager.FEATURE_TELEPHONY)) {
			Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_telephony_feature_missing), Toast.LENGTH_SHORT).show();
		} else if(patient.getMobileNumber().equalsIgnoreCase("0")) {
			Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_mobile_number_missing) + " " + patient.getPatientName(), Toast.LENGTH_SHORT).show();
		} else {
			AppUtils.sendSms("Hi " + patient.getPatientName() + ", ", patient.getMobileNumber());

		}
	}

	/**
	 * Taps on the id, mobile, avatar and name all send the same view-patient action.
	 */
	private void onIdClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
	}
	private void onMobileClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
	}
	private void onAvatarClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
	}

	private void onAddGroupClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_ADD_GROUPS);
	}

	/**
	 * Unlike the other handlers, this does not notify the listener directly. The action comes
	 * later from the popup item chosen.
	 */
	private void onOverflowClick(Patient patient, View view) {
		showOverflowMenu(view, patient);
	}

	private void onNewVisitClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_ADD_VISIT);
	}

	private void onPaymentClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_MAKE_PAYMENT);
	}

	private void onDocumentsClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_VIEW_DOCUMENTS);
	}

	private void onAppointmentClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_ADD_APPOINTMENT);
	}

	private void onNameClick(Patient patient, View view) {
		actionHandler.onPatientAction(patient,
				PatientListFragment.PatientAction.ACTION_VIEW_PATIENT);
	}

	/**
	 * Maps a popup item id to its PatientAction and returns true when the item was handled. It
	 * returns false for any id not listed, so PopupMenu treats that tap as unconsumed.
	 */
	private boolean onOverflowItemSelected(Patient patient, MenuItem item) {
		if (item.getItemId() == R.id.menu_join_family) {
			actionHandler.onPatientAction(patient,
					PatientListFragment.PatientAction.ACTION_JOIN_FAMILY);
		} else if (item.getItemId() == R.id.menu_view_family) {
			actionHandler.onPatientAction(patient,
					PatientListFragment.PatientAction.ACTION_VIEW_FAMILY);
		} else if (item.getItemId() == R.id.menu_leave_family) {
			actionHandler.onPatientAction(patient,
					PatientListFragment.PatientAction.ACTION_LEAVE_FAMILY);
		} else if (item.getItemId() == R.id.menu_archive_patient) {
			actionHandler.onPatientAction(patient,
					PatientListFragment.PatientAction.ACTION_ARCHIVE_PATIENT);
		} else if (item.getItemId() == R.id.menu_remove_from_archive) {
			actionHandler
					.onPatientAction(
							patient,
							PatientListFragment.PatientAction.ACTION_REMOVE_FROM_ARCHIVE);
		} else if (item.getItemId() == R.id.menu_patient_appointment) {
			actionHandler.onPatientAction(patient,
					PatientListFragment.PatientAction.ACTION_ADD_APPOINTMENT);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The click handlers call the listener without a null check, so it must be non-null once rows
	 * can be tapped.
	 */
	public PatientListAdapter2(RealmResults<VisitRecord> realmResults,
			PatientListAdapter3.PatientActionListener clickListener) {
		this.patients = realmResults;
		this.actionHandler = clickListener;
	}

	@Override
	public void onBindViewHolder(PatientViewHolder patientViewHolder, int i) {
		int n = i;
		VisitRecord visitRecord = this.patients.get(n);
		final Patient patient = visitRecord.getPatientRecord();
		patientViewHolder.callButton.setVisibility(View.VISIBLE);
		patientViewHolder.callButton
				.setOnClickListener(view -> onCallClick(patient, view));
		patientViewHolder.smsButton.setVisibility(View.VISIBLE);
		patientViewHolder.smsButton
				.setOnClickListener(view -> onSmsClick(patient, view));		
		// Set when an avatar location exists but cannot be opened or decoded, so the initials
		// branch below runs in its place.
		boolean paintInitials = false;
		View.OnClickListener avatarClickListener = view -> onAvatarClick(
				patient, view);
		if (patient.getLocation() != null) {
			try {
				// Resolves the stored file name to a full path through FileManager, using the
				// avatar view's Context.
				final String imagePath = FileManager.getInstance()
						.getFilePath(
								patientViewHolder.avatarImage.getContext(),
								patient.getLocation().getFileName());
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				// RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888,
				// halving the thumbnail's memory and dropping alpha.
				bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				FileInputStream inputStream = new FileInputStream(imagePath);
				Bitmap thumb_image = BitmapFactory.decodeStream(inputStream,
						null, bmpFactoryOptions);
				inputStream.close();
				// decodeStream returns null for data it cannot decode, so this routes that case
				// into the same IOException fallback as a missing file.
				if (thumb_image == null)
					throw new IOException("Avatar could not be decoded: " + imagePath);
				patientViewHolder.avatarImage.setImageBitmap(thumb_image);
				patientViewHolder.avatarImage
						.setScaleType(ImageView.ScaleType.CENTER_CROP);
				patientViewHolder.avatarImage.setVisibility(View.VISIBLE);
				// The avatar and the initials each hide the other, because a recycled holder may
				// have shown the other one last.
				patientViewHolder.letterIcon.setVisibility(View.GONE);
				patientViewHolder.avatarImage
						.setOnClickListener(avatarClickListener);
			} catch (IOException e) {
				e.printStackTrace();
				paintInitials = true;
			}

		}
		// Runs for a patient without a location or after a failed load. Both paths attach the same
		// avatar click listener.
		if (patient.getLocation() == null || paintInitials) {
			patientViewHolder.letterIcon.setInitials(true);
			patientViewHolder.letterIcon.setInitialsNumber(2);
			patientViewHolder.letterIcon.setLetterSize(18);

			patientViewHolder.letterIcon.setLetter(patient.getPatientName());
			patientViewHolder.letterIcon
					.setOnClickListener(avatarClickListener);
			patientViewHolder.avatarImage.setVisibility(View.GONE);
			patientViewHolder.letterIcon.setVisibility(View.VISIBLE);
		}

		patientViewHolder.addGroupButton.setVisibility(View.VISIBLE);
		patientViewHolder.addGroupButton
				.setOnClickListener(view -> onAddGroupClick(patient, view));
		patientViewHolder.overflowButton.setVisibility(View.VISIBLE);
		patientViewHolder.overflowButton.setOnClickListener(view -> {
			onOverflowClick(patient, view);
		});
		patientViewHolder.newVisitButton.setVisibility(View.VISIBLE);
		// Doctors see action_new_visit on this button and other users see text_add_to_queue. Both
		// labels send ACTION_ADD_VISIT.
		if (AppUtils.isDoctor())
			patientViewHolder.newVisitButton
					.setText(R.string.action_new_visit);
		else
			patientViewHolder.newVisitButton
					.setText(R.string.text_add_to_queue);

		patientViewHolder.newVisitButton.setOnClickListener(view -> onNewVisitClick(patient, view));
		patientViewHolder.paymentButton.setVisibility(View.VISIBLE);
		patientViewHolder.paymentButton
				.setOnClickListener(view -> onPaymentClick(patient, view));
		patientViewHolder.photosButton.setVisibility(View.VISIBLE);
		// For doctors the button opens documents. For other users it shows text_appointment and
		// requests an appointment instead.
		if (AppUtils.isDoctor()) {
			patientViewHolder.photosButton
					.setText(R.string.action_view_documents);
			patientViewHolder.photosButton
					.setOnClickListener(view -> onDocumentsClick(patient, view));
		} else {
			patientViewHolder.photosButton.setText(R.string.text_appointment);
			patientViewHolder.photosButton
					.setOnClickListener(view -> onAppointmentClick(patient, view));
		}
		
		patientViewHolder.nameText.setText(patient.getPatientName());
		patientViewHolder.idText.setText(String.format(
				Locale.getDefault(), "# %d | %s", patient.getUpdatedAtValue(), patient.getGender()));
		// A number of "0" hides the mobile line, and the else branch makes it visible again for
		// recycled holders. The mask needs at least seven digits and keeps the first two and the
		// last four, with seven asterisks between them whatever the length, so 1234567890 becomes
		// 12*******7890.
		if (patient.getMobileNumber().equalsIgnoreCase("0")) {
			patientViewHolder.mobileText.setVisibility(View.GONE);
		} else {
			// mask the mobile number for users who are not doctors
			if (!AppUtils.isDoctor())
				patientViewHolder.mobileText.setText(patient.getMobileNumber().replaceAll("\\b(\\d{2})\\d+(\\d{4})", "$1*******$2"));
			else
				patientViewHolder.mobileText.setText(patient.getMobileNumber());
			patientViewHolder.mobileText.setVisibility(View.VISIBLE);
		}
		patientViewHolder.nameText
				.setOnClickListener(view -> onNameClick(patient, view));
		patientViewHolder.idText
				.setOnClickListener(view -> onIdClick(patient, view));
		patientViewHolder.mobileText
				.setOnClickListener(view -> onMobileClick(patient, view));
		RealmList<Visit> visitList = patient.getPrescriptionList();
		// Prints the balance with at most two fraction digits and no trailing zeros, so 250.0
		// shows as 250 and 12.5 as 12.5.
		NumberFormat df = new DecimalFormat("##.##");
		ClinicSettings clinicSettings = RealmController.getInstance().getConfig();
		// Three cases pick the first line and its style: archived (bold italic), no visit dates
		// (normal), or a last-visit day (italic). Each case appends "Outstanding", the doctor's
		// getAddress value and the formatted new balance.
		if (patient.isArchived()) {
			patientViewHolder.lastVisitText.setTypeface(null, Typeface.BOLD_ITALIC);
			patientViewHolder.lastVisitText.setText(String.format(Locale.getDefault(),
					"%s\nOutstanding %s %s",
					patientViewHolder.groupsText.getContext().getString(
							R.string.label_patient_archived),
					clinicSettings.findDoctor().getAddress(),
					df.format(visitRecord.getClinicRecord().getNewBalance())));
		} else if (visitList == null || visitList.where().max("visitDate") == null) {
			// Realm's max returns null when the list has no rows, so an empty visit list lands
			// here along with a null one.
			patientViewHolder.lastVisitText.setTypeface(null, Typeface.NORMAL);
			patientViewHolder.lastVisitText.setText(String.format(Locale.getDefault(),
					"%s\nOutstanding %s %s",
					patientViewHolder.groupsText.getContext().getString(
							R.string.label_last_visit_time),
					clinicSettings.findDoctor().getAddress(),
					df.format(visitRecord.getClinicRecord().getNewBalance())));
		} else {
			patientViewHolder.lastVisitText.setTypeface(null, Typeface.ITALIC);
			patientViewHolder.lastVisitText.setTextColor(ContextCompat.getColor(
					patientViewHolder.lastVisitText.getContext(),
					R.color.colorSecondaryText));

			new StringBuilder().append("onBindViewHolder: visitDate: ").append(visitList.where().max("visitDate"));


			// The largest visitDate is the latest visit. Dates are ints from AppUtils.dateToInt,
			// so equality with today's value gives label_today, a difference of exactly 1 gives
			// label_yesterday, and anything else goes through formatIntDate.
			int visitDate = visitList.where().max("visitDate").intValue();
			final int today = AppUtils.dateToInt(Calendar.getInstance().getTime());
			final String day;
			if (today == visitDate) {
				day = patientViewHolder.groupsText.getContext().getString(
						R.string.label_today);
			} else if ((today - visitDate) == 1) {
				day = patientViewHolder.groupsText.getContext().getString(
						R.string.label_yesterday);
			} else {
				day = AppUtils.formatIntDate(visitDate);
			}
			patientViewHolder.lastVisitText.setText(String.format(Locale
					.getDefault(),
					"%s %s\nOutstanding %s %s",
					patientViewHolder.groupsText.getContext().getString(
							R.string.label_last_visited_on),
					day, clinicSettings.findDoctor().getAddress(), df
							.format(visitRecord.getClinicRecord()
									.getNewBalance())));
		}

		StringBuilder groupText = new StringBuilder();
		Date today = Calendar.getInstance().getTime();
		// Only doctors get the diagnosis line. For other users groupText stays empty, and setting
		// it still clears any diagnosis a recycled card showed for a previous row.
		if (AppUtils.isDoctor()) {
			int today1 = AppUtils.dateToInt(today);
			Sort[] sort = { Sort.DESCENDING, Sort.DESCENDING };
			if (patient.getPrescriptionList() != null) {
				// Keeps only visits with at least one diagnosis and sorts them by visitDate and
				// then visitTime, both descending. first() is therefore the latest diagnosed
				// visit, with visits on the same date ordered by time.
				RealmResults<Visit> visit = patient
						.getPrescriptionList()
						.where()
						.isNotEmpty("diagnosisRealmList")
						.sort(new String[] { "visitDate", "visitTime" }, sort)
						.findAll();
				Visit lastVisit = visit.isEmpty() ? null : visit.first();
				if (lastVisit != null) {
					final String diagnosisDay;
					int diagnoseddate = lastVisit.getVisitDate();
					if (today1 == diagnoseddate) {
						diagnosisDay = patientViewHolder.groupsText.getContext()
								.getString(R.string.label_today);
					} else if ((today1 - diagnoseddate) == 1) {
						diagnosisDay = patientViewHolder.groupsText.getContext()
								.getString(R.string.label_yesterday);
					} else {
						diagnosisDay = AppUtils.formatIntDate(diagnoseddate);
					}
					// text_diagnosis_recorded_on receives the first diagnosis name and the day
					// label. The today and yesterday labels are chosen the same way as for the
					// last-visit line.
					groupText.append(String
							.format(Locale.getDefault(),
									patientViewHolder.groupsText.getContext()
											.getString(
													R.string.text_diagnosis_recorded_on),
									lastVisit.getDiagnoses().first()
											.getDiagnosisName(), diagnosisDay));
				}
			}
		}
		patientViewHolder.groupsText.setText(groupText.toString());
		// Applied after all three last-visit cases, so red_700 is the color the line ends with on
		// each bind.
		patientViewHolder.lastVisitText.setTextColor(ContextCompat.getColor(
				patientViewHolder.lastVisitText.getContext(),
				R.color.red_700));
	}

	@Override
	public PatientListAdapter2.PatientViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.patientlist_item, viewGroup, false);
		PatientListAdapter2.PatientViewHolder viewHolder = new PatientViewHolder(view);
		return viewHolder;
	}

	/**
	 * The ContextThemeWrapper applies the MyPopupMenu style to the popup. Family and archive items
	 * appear as complementary pairs, so the menu shows either join or view-and-leave, and either
	 * archive or remove-from-archive.
	 */
	public final void showOverflowMenu(View view, final Patient patient) {
		ContextThemeWrapper wrapper = new ContextThemeWrapper(view.getContext(),
				R.style.MyPopupMenu);
		final PopupMenu menu = new PopupMenu(wrapper, view);
		final MenuInflater menuInflater = menu.getMenuInflater();
		menuInflater.inflate(R.menu.menu_patient_options, menu.getMenu());
		// A positive getFamilyId value is read as family membership. The menu then offers view
		// and leave, and join otherwise. The same value is used as the family group id in
		// FamilyMemberListAdapter.
		if (patient.getFamilyId() > 0) {
			menu.getMenu().findItem(R.id.menu_join_family).setVisible(false);
			menu.getMenu().findItem(R.id.menu_leave_family).setVisible(true);
			menu.getMenu().findItem(R.id.menu_view_family).setVisible(true);
		} else {
			menu.getMenu().findItem(R.id.menu_join_family).setVisible(true);
			menu.getMenu().findItem(R.id.menu_leave_family).setVisible(false);
			menu.getMenu().findItem(R.id.menu_view_family).setVisible(false);
		}
		if(patient.isArchived()) {
			menu.getMenu().findItem(R.id.menu_archive_patient).setVisible(false);
			menu.getMenu().findItem(R.id.menu_remove_from_archive).setVisible(true);
		} else {
			menu.getMenu().findItem(R.id.menu_archive_patient).setVisible(true);
			menu.getMenu().findItem(R.id.menu_remove_from_archive).setVisible(false);
		}
		// The lambda holds the patient this menu was built for, and its return value tells
		// PopupMenu whether the tap was handled.
		menu.setOnMenuItemClickListener((item) -> onOverflowItemSelected(patient, item));
		menu.show();
	}

	@Override
	public int getItemCount() {
		return this.patients != null ? this.patients.size() : 0;
	}
}
