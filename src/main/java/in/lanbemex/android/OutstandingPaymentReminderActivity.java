/*
 * Lists patients whose latest visit still has an outstanding balance, lets the user tick some of
 * them and pick a message language, then sends each one a payment-reminder SMS. Sending goes
 * either through the extension app's content provider or through the API against bought SMS
 * credits. `onCreate` loads the list and binds the buttons, and loads credits only when the API
 * route will be used. `sendSmsToPatients` handles just the head of a private pending list, then
 * re-enters itself from UI-thread callbacks until the list is empty. While the progress bar is
 * visible, the Back and Cancel buttons are ignored, so a running chain or credit fetch is not cut
 * off.
 */
package in.lanbemex.android;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PatientReminderAdapter;
import app.clinic2.ReminderTemplates;
import app.clinic3.AppointmentReminder;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.VisitRecord;
import app.data.RealmController;
import app.util.AppUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.LanbeMexApiManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class OutstandingPaymentReminderActivity extends BaseActivity {

	public TextView selectedCountText;
	public RecyclerView recyclerView;
	public ProgressBar progressBar;
	public Button cancelButton;
	public Button sendButton;

	/**
	 * Kept in step with checkbox toggles by the adapter callback, and reset to zero each time
	 * `loadPatientList` rebuilds the list.
	 */
	public int selectedCount = 0;
	/**
	 * Written only on the UI thread by `loadCredits`, as the sum of unexpired credit packs. Zero
	 * triggers the no-credits dialog.
	 */
	public int availableCredits = 0;
	/**
	 * Shared with the adapter, so clearing and refilling it changes what the list shows. The send
	 * handler reads the checked states from here.
	 */
	public final ArrayList<PatientReminderAdapter.PatientReminderItem> patients = new ArrayList<>();

	@Override
	public void onAccessDenied() {
		super.onAccessDenied();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
		builder.setCancelable(false).setTitle(R.string.app_name).setMessage(R.string.error_access_denied_receptionist)
				.setPositiveButton(R.string.action_close, (dialog, which) -> {
					finish();
				}).create().show();
	}

	@Override
	public void onBackPressed() {
		// A visible progress bar means a send chain or credit fetch is running. Leaving now would
		// abandon it halfway.
		if(progressBar.getVisibility() == View.VISIBLE) return;
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outstanding_payment_reminder);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.text_current_outstanding_patients);
		recyclerView = findViewById(R.id.recyclerViewPatientOutstandingPayment);
		selectedCountText = findViewById(R.id.textViewPatientSelectedCount);
		cancelButton = findViewById(R.id.buttonSMSReminderCancel);
		sendButton = findViewById(R.id.buttonSMSReminderSend);
		progressBar = findViewById(R.id.progressBarSMSReminder);

		selectedCountText.setText(String.format(Locale.getDefault(), getString(R.string.text_patients_selected), selectedCount));
		loadPatientList();
		bindListeners();

		// Credits are fetched only when the extension package is missing or auto-print is off.
		// That is the exact negation of the test in `sendSmsToPatients`, so credits are checked
		// only when the SMS will go through the API.
		ClinicSettings clinicConfig = RealmController.getInstance().getConfig();
		if(!AppUtils.isPackageInstalled(getApplicationContext(), "in.lanbemex.android.extension") ||
				!clinicConfig.isAutoPrintEnabled()) {
			loadCredits();
		}
	}

	public final void loadPatientList() {
		// The search runs with both arguments null. Each result is filtered below on its clinic
		// record's balance.
		RealmResults<VisitRecord> visitRecordsRealmResult = RealmController.getInstance().searchPaymentsByPatient(null, null);
		patients.clear();
		selectedCount = 0;
		selectedCountText.setText(String.format(Locale.getDefault(), getString(R.string.text_patients_selected), selectedCount));
		for(VisitRecord visitRecord : visitRecordsRealmResult) {
			// Only a balance above zero counts as outstanding. A balance of 0 or below is skipped.
			if(visitRecord.getClinicRecord().getNewBalance() <= 0) {
				//not an Outstanding Payment case
				continue;
			}
			PatientReminderAdapter.PatientReminderItem item = new PatientReminderAdapter.PatientReminderItem(visitRecord, false);
			patients.add(item);
		}
		// The callback runs after a checkbox toggles. Checking adds one and unchecking removes
		// one, e.g. check A, check B, uncheck A gives 1.
		PatientReminderAdapter adapter = new PatientReminderAdapter(patients, (item) -> {
			if(item.isChecked()) {
				++selectedCount;
			}
			else {
				--selectedCount;
			}
			selectedCountText.setText(String.format(Locale.getDefault(), getString(R.string.text_patients_selected), selectedCount));
		});

		// A fresh adapter is set on every reload, so earlier checks are dropped and every item
		// starts unchecked.
		LinearLayoutManager lManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(lManager);
		recyclerView.setAdapter(adapter);
	}

	public final void bindListeners() {
		cancelButton.setOnClickListener((view) -> {
			if(progressBar.getVisibility() == View.VISIBLE) {
				return;
			}
			finish();
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picked position becomes the index into
				// `ReminderTemplates.paymentReminderMessages`. This order must therefore match
				// that array's order.
				final String[] items = {"English", "Hindi", "Marathi"};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(OutstandingPaymentReminderActivity.this,
						android.R.layout.simple_list_item_1, items) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// The list row reuses the drop-down view, forced to black text with
						// padding so it reads on the custom dialog style.
						View v = super.getDropDownView(position, convertView, parent);
						TextView tv = (TextView) v;
						tv.setTextColor(Color.BLACK);
						tv.setPadding(32, 16, 32, 32);
						return v;
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(OutstandingPaymentReminderActivity.this, R.style.CustomDialogStyle);
				builder.setTitle("Select language").setAdapter(adapter, (dialogInterface, index) -> {
							dialogInterface.dismiss();
							// The checked items are copied into a new list, which the send chain
							// then consumes from the front without touching `patients`.
							ArrayList<PatientReminderAdapter.PatientReminderItem> addedPatientList = new ArrayList<>();
							for(PatientReminderAdapter.PatientReminderItem item : patients) {
								if(item.isChecked()) {
									addedPatientList.add(item);
								}
							}
							// The doctor's email, mobile number and server id travel unchanged
							// through every step of the chain to the API call.
							Doctor storedConfig = RealmController.getInstance().getDoctor();
							String userName = storedConfig.getEmailAddress();
							String me = storedConfig.getMobileNumber();

							String saId = storedConfig.getServerId();
							int reminderMessageIndex = index;
							//send reminder sms
							sendSmsToPatients(addedPatientList, userName, me, saId, reminderMessageIndex, 0);
						}
				).create().show();
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	public final void sendSmsToPatients(ArrayList<PatientReminderAdapter.PatientReminderItem> addedPatientList, String userName, String me, String saId, int reminderMessageIndex, int smsSentCount)
	{
		// Only the first call can see an empty list, because later calls happen only when items
		// remain. Nothing is saved in that case.
		if(addedPatientList.isEmpty()) {
			new AlertDialog.Builder(this, R.style.CustomDialogStyle).setTitle(R.string.app_name).setMessage(R.string.text_no_patient_selected)
					.setNegativeButton(R.string.action_cancel, null).create().show();
			return;
		}
		try{
			// Disabled before any work starts, so a second tap cannot start a parallel chain.
			cancelButton.setEnabled(false);
			sendButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			PatientReminderAdapter.PatientReminderItem item = addedPatientList.get(0);
			// A reminder record is saved before sending. Its id goes to the provider, and the
			// failure paths delete it again.
			AppointmentReminder grAR = RealmController.getInstance().saveFollowUp(null, item.getPatient().getPatientRecord(),
					null, ReminderTemplates.paymentReminderMessages[reminderMessageIndex],
					ReminderTemplates.NotificationCategory.categoryPaymentReminder.name(),null, 0);
			String patientName = grAR.getPatient().getPatientName();
			final long savedSMSRecordId = grAR.getId();

			selectedCountText.setText(String.format(Locale.getDefault(), "Sending SMS to %s", patientName));
			final String patientMobileNumber = grAR.getPatient().getMobileNumber();
			long clinicId = AppUtils.customerId;
			Clinic clinic = RealmController.getInstance().getClinicById(clinicId);
			ClinicSettings clinicSettings = RealmController.getInstance().getConfig(null);
			// The clinic phone is included only when print preview is enabled. Otherwise an empty
			// contact string is passed.
			String clinicContact = "";
			if(clinicSettings.isPrintPreviewEnabled()) {
				clinicContact = clinic.getPhoneNumber();
			}
			String clinicName = clinic.getDisplayName();
			// The message is built from the chosen template, the visit's outstanding balance, the
			// clinic name and the contact.
			String toSendMessage = AppointmentReminder.buildAmountSms(getApplicationContext(),
					ReminderTemplates.paymentReminderMessages[reminderMessageIndex],
					item.getPatient().getClinicRecord().getNewBalance(),
					clinicName, clinicContact);
			// Extension route: the SMS is handed off by inserting a row into the extension's
			// content provider.
			if(AppUtils.isPackageInstalled(getApplicationContext(), "in.lanbemex.android.extension") &&
					clinicSettings.isAutoPrintEnabled()) {
				//pass the SMS to the extension's ContentProvider
				final String finalMessage = toSendMessage;
				// The insert runs off the UI thread, and all view updates are posted back with
				// `runOnUiThread`.
				AsyncTask.execute(() -> {
					//Storing the request in ContentProvider...
					ContentValues values = new ContentValues();
					values.put("realmObjectId", savedSMSRecordId);
					values.put("toMobile", patientMobileNumber);
					values.put("smsText", finalMessage);

					String ContentResolverUri = "content://in.lanbemex.extension.provider/send_sms_reminders";
					Uri smsReminderUpdate = getContentResolver().insert(Uri.parse(ContentResolverUri), values);

					// A null Uri ends the chain: the saved reminder record is deleted, the buttons
					// are enabled again and the progress bar is hidden.
					if(smsReminderUpdate != null) {
						new StringBuilder().append("sendConfirmationSMS: insertedUri: ").append(smsReminderUpdate);
						String insertedCode = smsReminderUpdate.getPathSegments().get(1);
						new StringBuilder().append("startSMSUploadNow: insertedCode: ").append(insertedCode);
						//now we remove the item from pending list
						addedPatientList.remove(0);
						if(addedPatientList.isEmpty()) {
							// Last patient: `showSmsSentDialog` marks this final reminder as sent
							// and reports the count.
							runOnUiThread(() -> showSmsSentDialog(grAR, smsSentCount));
						}
						else {
							runOnUiThread(() -> {
								sendNextSms(addedPatientList, userName, me, saId, reminderMessageIndex, smsSentCount);
							});
						}
					}
					else {
						runOnUiThread(() -> {
							try {
								RealmController.getInstance().deleteSmsReminder(null, grAR);
							}
							catch(LanbeMexException e) {
								e.printStackTrace();
							}
							cancelButton.setEnabled(true);
							sendButton.setEnabled(true);
							progressBar.setVisibility(View.GONE);
							Toast.makeText(this, "Cannot send SMS to " + patientName, Toast.LENGTH_SHORT).show();
						});
					}
				});
				// Returning here keeps the API route below from also sending the same SMS.
				return;
			}

			final String patientName2 = patientName;
			AsyncTask.execute(() -> {
				// A blocking network call on a background thread. A null result is treated as a
				// failed send.
				JsonObject sentSMSServerId = LanbeMexApiManager.getInstance().sendImmediateSMSWithCredits(userName, me, saId, patientMobileNumber, toSendMessage);

				if(sentSMSServerId != null) {
					runOnUiThread(() -> {
						try {
							// A successful send still goes through markSmsSent and then
							// updates the visit's reminder.
							RealmController.getInstance().markSmsSent(null, grAR);
							// The visit is linked to the reminder that was just sent.
							RealmController.getInstance().updateVisitReminder(null, item.getPatient(), grAR);
						}
						catch(LanbeMexException e) {
							e.printStackTrace();
						}
						//now we remove the item from pending list
						addedPatientList.remove(0);
						if(addedPatientList.isEmpty()) {
							runOnUiThread(() -> showAllSmsSentDialog(smsSentCount));
						}
						else {
							runOnUiThread(() -> sendNextSms(addedPatientList, userName, me, saId, reminderMessageIndex, smsSentCount));
						}
					});
				}
				else {
					// A failed API send deletes the unsent reminder and drops the patient, but the
					// chain goes on.
					runOnUiThread(() -> {
						try {
							RealmController.getInstance().deleteSmsReminder(null, grAR);
						}
						catch(LanbeMexException e) {
							e.printStackTrace();
						}
						Toast.makeText(this, "Cannot send SMS to " + patientName2, Toast.LENGTH_SHORT).show();
						//now we remove the item from pending list
						addedPatientList.remove(0);
						if(addedPatientList.isEmpty()) {
							// When the last patient fails, the count is shown as it stands. The
							// list and credits are reloaded directly, and no summary dialog
							// appears.
							selectedCountText.setText(String.format(Locale.getDefault(), getString(R.string.text_reminder_sms_sent), smsSentCount));
							loadPatientList();
							loadCredits();
						}
						else {
							// Called directly rather than through `sendNextSms`, so the failed
							// patient does not raise the count.
							sendSmsToPatients(addedPatientList, userName, me, saId, reminderMessageIndex, smsSentCount);
						}
					});
				}
			});
		}
		catch(LanbeMexException e) {
			// Raised by the record save or lookups. The buttons and progress bar are restored, and
			// the remaining patients are not sent.
			e.printStackTrace();
			cancelButton.setEnabled(true);
			sendButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showSmsSentDialog(AppointmentReminder savedReminder, int smsSentCount) {
		try {
			// Marks only the final reminder of an extension-route chain as sent. A failure here is
			// logged, and the dialog still shows.
			RealmController.getInstance().markSmsSent(null, savedReminder);
		}
		catch(LanbeMexException e) {
			e.printStackTrace();
		}
		sendButton.setEnabled(true);
		cancelButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		// Adds the final success to the count, e.g. 2 prior successes shows 3.
		selectedCountText.setText(String.format(Locale.getDefault(), getString(R.string.text_reminder_sms_sent), ++smsSentCount));
		new AlertDialog.Builder(this, R.style.CustomDialogStyle).setTitle(R.string.app_name).setMessage(String.format(Locale.getDefault(), getString(R.string.text_reminder_sms_sent), smsSentCount))
				.setPositiveButton(R.string.action_done, (dialog, which) -> {
					// Reloading rebuilds the list, so fully paid visits drop out and all checks
					// clear.
					loadPatientList();
				}).create().show();
	}

	/**
	 * End of a successful API-route chain. Credits are reloaded too, since sending spent them.
	 */
	private void showAllSmsSentDialog(int smsSentCount) {
		cancelButton.setEnabled(true);
		sendButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		selectedCountText.setText(String.format(Locale.getDefault(), getString(R.string.text_reminder_sms_sent), ++smsSentCount));
		new AlertDialog.Builder(this, R.style.CustomDialogStyle).setTitle(R.string.app_name).setMessage(String.format(Locale.getDefault(), getString(R.string.text_reminder_sms_sent), smsSentCount))
				.setPositiveButton(R.string.action_done, (dialog, which) -> {
					loadPatientList();
					loadCredits();
				}).create().show();
	}

	private void sendNextSms(ArrayList<PatientReminderAdapter.PatientReminderItem> addedPatientList, String userName, String me, String saId, int reminderMessageIndex, int smsSentCount) {
		//now send SMS for this patient and proceed with next one...
		sendSmsToPatients(addedPatientList, userName, me, saId, reminderMessageIndex, ++smsSentCount);
	}

	public final void loadCredits() {
		// Credits are looked up by the key source, the doctor's mobile number and server id. The
		// buttons stay disabled until a result or error dialog arrives.
		final String key = AppUtils.keySource;
		String backup = RealmController.getInstance().getDoctorMobileNumber(null);
		String name = RealmController.getInstance().getDoctorServerId(null);
		final String backupUsername = name;
		// Compared with each pack's VALIDITY, so both must use the same integer date form, where a
		// larger value means later.
		int valueToday = AppUtils.dateToInt(new Date());
		cancelButton.setEnabled(false);
		sendButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);

		AsyncTask.execute(() -> {
				JsonObject responseObject = null;
				try {
					responseObject = LanbeMexApiManager.getInstance().getAvailableSMSCredits(key, backup, backupUsername);
				} catch (LanbeMexException e) {
					e.printStackTrace();
					// Only this exact message gets the dialog offering the credit settings. Any
					// other exception falls through with a null response and gets the
					// connection-error dialog.
					if(e.getMessage().equalsIgnoreCase("You might not have any SMS Credits, please confirm your credits.")) {
						runOnUiThread(() -> {
							progressBar.setVisibility(View.GONE);
							cancelButton.setEnabled(true);
							sendButton.setEnabled(true);
							AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
							builder.setTitle(R.string.app_name).setMessage(e.getMessage())
									.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
										finish();
									})
									.setPositiveButton(R.string.text_check_sms_credits, (dialog, which) -> {
										startActivity(new Intent(this, SMSReminderSettingsActivity.class));
									}).create().show();
						});
						return;
					}
				}
				if(responseObject == null) {
					runOnUiThread(() -> {
						progressBar.setVisibility(View.GONE);
						cancelButton.setEnabled(true);
						sendButton.setEnabled(true);
						selectedCountText.setText("No SMS Credits Available.");
						new AlertDialog.Builder(this, R.style.CustomDialogStyle).setTitle(R.string.app_name).setMessage(R.string.msg_connection_error)
								.setPositiveButton(R.string.action_retry, (dialog, which) -> {
									// Retry simply calls `loadCredits` again, which shows the
									// progress bar and fetches afresh.
									loadCredits();
								}).setNegativeButton(R.string.action_cancel, (dialog, which) -> {
									finish();
								}).create().show();
					});
					return;
				}

				new StringBuilder().append("run: responseObject: ").append(responseObject.toString());
				int maxDate = 0;
				int currentAvailableCredits = 0;
				// Each entry's value is an object holding VALIDITY and AVAILABLE_CREDITS as
				// numeric strings. Expired packs are skipped, e.g. an unexpired pack of 50 plus an
				// expired pack of 20 gives 50.
				for(Map.Entry<String, JsonElement> item : responseObject.entrySet()) {
					JsonObject itemObject = item.getValue().getAsJsonObject();
					//validity
					int validityDate = Integer.parseInt(itemObject.get("VALIDITY").getAsString());
					//available credits
					int available_credits = Integer.parseInt(itemObject.get("AVAILABLE_CREDITS").getAsString());
					maxDate = Math.max(validityDate, maxDate);
					if(validityDate < valueToday) {
						continue;
					}
					currentAvailableCredits = currentAvailableCredits + available_credits;
				}
				int finalCurrentAvailableCredits = currentAvailableCredits;
				runOnUiThread(() -> {
					availableCredits = finalCurrentAvailableCredits;
					cancelButton.setEnabled(true);
					sendButton.setEnabled(true);
					progressBar.setVisibility(View.GONE);
					selectedCountText.setText(String.format(Locale.getDefault(), "%d Credits Available", availableCredits));
					// Zero credits blocks the screen with the no-credits dialog. Otherwise the
					// listeners are bound again on the same buttons.
					if(availableCredits == 0) {
						//display the no credits available dialog
						showNoCreditsDialog();
					}
					else {
						bindListeners();
					}
				});
			});
	}

	public final void showNoCreditsDialog() {
		// Non-cancelable: the user must either leave or open SMS settings with request code 100.
		new AlertDialog.Builder(this, R.style.CustomDialogStyle).setCancelable(false).setTitle(R.string.app_name)
				.setMessage("No SMS credit available, buy some more to send reminder SMS.")
				.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
					finish();
				}).setPositiveButton(R.string.action_sms_settings, (dialog, which) -> {
					startActivityForResult(new Intent(OutstandingPaymentReminderActivity.this, SMSReminderSettingsActivity.class), 100);
				}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the settings screen re-fetches credits whatever the result code, since
		// credits may have been bought there.
		if(requestCode == 100) {
			loadCredits();
		}
	}
}
