/*
 * Records and lists payments for one patient on two tabs, one for a new payment and one for past
 * payments. For doctors, it first checks the plan limits and stops with a dialog when a limit is
 * reached. Otherwise it builds the tabs, listens to Firestore sync events and starts a sync. When
 * a sync finishes without a message, fetchPaymentsIfSynced runs syncMissingPayments on a
 * background task. That method compares the newest payment on the server with the newest synced
 * payment on the phone and downloads all the patient's payments when some are missing. If the sync
 * downloaded anything, a snackbar offers a restart to show the new data.
 */
package in.lanbemex.android;


import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;

import app.clinic.PaymentHistoryFragment;
import app.clinic.PaymentMasterFragment;

import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.SyncState;

import app.data.RealmController;

import app.util.AppUtils;
import app.util.SubscriptionManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import in.lanbemex.android.PDFManager.PDFPaymentQRActivity;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;



public class PaymentActivity extends BaseActivity {
	public boolean backPressedOnce = false;
	public Realm realm;
	public long patientId = 0L;
	public Patient patient = null;
	public Doctor doctor = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		long countVisits = RealmController.getInstance().countPatientVisits( null );
		long countPatients = RealmController.getInstance().countPatients( null );
		// Only doctors are gated. On trial, the limit is pendingCount patients or four times as
		// many visits. For example, with pendingCount 50, the screen is blocked at 50 patients or
		// 200 visits. Without an active plan, only the visit limit applies.
		if ( AppUtils.isDoctor() ) {
			// Block the screen once the plan's patient or visit limit is reached
			if ( SubscriptionManager.getInstance().isTrial() && ( countPatients >= AppUtils.pendingCount || countVisits >= AppUtils.pendingCount * 4 ) ) {
				new AlertDialog.Builder( PaymentActivity.this, R.style.CustomDialogStyle )
						.setCancelable( false )
						.setTitle( R.string.oops )
						.setMessage( R.string.text_feature_not_available_in_your_plan )
						.setPositiveButton( R.string.action_close, this::onPlanDialogClosed )
						.create().show();
				// Returning before setContentView leaves the screen empty behind the dialog.
				// Closing the dialog finishes the activity.
				return;
			}
			if ( !SubscriptionManager.getInstance().hasActivePlan() && countVisits >= AppUtils.pendingCount * 4 ) {
				new AlertDialog.Builder( PaymentActivity.this, R.style.CustomDialogStyle )
						.setCancelable( false )
						.setTitle( R.string.oops )
						.setMessage( R.string.text_feature_not_available_in_your_plan )
						.setPositiveButton( R.string.action_close, this::onFeatureDialogClosed )
						.create().show();
				return;
			}
		}

		setContentView( R.layout.activity_payment );

		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			// patientId stays 0 when no extras are passed, and that 0 is what the patient lookup
			// and both tab fragments receive.
			patientId = extras.getLong( "PatientId" );
		}

		Toolbar myToolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( myToolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		realm = RealmController.getInstance().getRealm();
		patient = RealmController.getInstance().getPatientById( patientId );
		doctor = RealmController.getInstance().getDoctor();

		ViewPager pager = (ViewPager) findViewById( R.id.fragmentContainer );
		setupPager( pager );

		TabLayout tabs = (TabLayout) findViewById( R.id.tabs );
		tabs.setupWithViewPager( pager );

		// The listener is registered before the sync is started, so the FINISHED event of this run
		// goes to onSyncStatusChanged.
		SyncFirestoreJobService.SyncRunner.statusLog.observe( PaymentActivity.this, syncEvent -> onSyncStatusChanged( tabs, syncEvent ) );

		SyncFirestoreJobService.runSyncAsync( getApplicationContext() );
	}

	private void onPlanDialogClosed( DialogInterface dialog, int which )
	{
		finish();
	}

	private void onFeatureDialogClosed( DialogInterface dialog, int which )
	{
		finish();
	}

	private void onSyncStatusChanged( TabLayout tabs, SyncFirestoreJobService.SyncRunner.SyncEvent event ) {
		// Only FINISHED events matter, compared by enum name ignoring case. An empty message means
		// a clean finish, so missing payments are checked and, if the sync downloaded anything, a
		// refresh is offered.
		if ( event.getStatus().name().equalsIgnoreCase( SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED.name() ) ) {
			if ( event.getMessage().isEmpty() ) {
				fetchPaymentsIfSynced( patientId );
				// A downloaded count of zero means nothing new reached the phone, so no snackbar
				// is shown.
				if ( FirestoreManager.getInstance().getConnectionState().getDownloadedCount() == 0 ) {
					return;
				}
				Snackbar.make( tabs, "New payment details are available", Snackbar.LENGTH_INDEFINITE )
						.setAction( R.string.text_refresh, this::restartActivity )
						.show();
			} else {
				// On a paid plan, a finish that carries a message other than the three listed
				// ones, with nothing uploaded, triggers a refresh of the subscription.
				if ( !SubscriptionManager.getInstance().isTrial() ) {
					if ( "already running".equals( event.getMessage() ) ) {
						// Do nothing
					} else if ( "SYNC_COMPLETED_WITH_DOWNLOAD".equals( event.getMessage() ) ) {
						// Do nothing
					} else if ( "Phone is not connected to Internet, closing sync.".equals( event.getMessage() ) ) {
						// Do nothing
					} else if ( FirestoreManager.getInstance().getConnectionState().getUploadedCount() == 0 ) {

						SubscriptionManager.getInstance().refresh();

					}
				}
			}
		}
	}

	/**
	 * Restarting with the same intent rebuilds the tabs for the same PatientId, so the data just
	 * downloaded is read again.
	 */
	private void restartActivity( View view ) {
		finish();
		startActivity( getIntent() );
	}

	/**
	 * Static and run off the main thread, so it works on its own Realm from Realm.getDefaultInstance
	 * and not on the activity's realm field. It stops early when the doctor or the patient (matched by
	 * realmObjectId) has no Firestore identity yet, because the server queries need both ids.
	 */
	public static void syncMissingPayments( long patientLocalId ) {

		String LOG_TAG = "PaymentActivity";

		// Check for Firestore payments, if found and not on this phone, then pull

		Realm realm = Realm.getDefaultInstance();

		Doctor doctor = RealmController.getInstance().getDoctor( realm );
		if ( doctor.getFirebaseUId() == null ) {
			Log.i( LOG_TAG, "run: Doctor is not uploaded yet" );
			realm.close();
			return;
		}

		Patient patient = realm.where( Patient.class )
				.isNotNull( "firebaseSyncTracker" )
				.equalTo( "realmObjectId", patientLocalId )
				.findFirst();
		if ( patient == null ) {
			Log.i( LOG_TAG, "run: patient is not uploaded yet" );
			realm.close();
			return;
		}

		String doctorFirestoreId = doctor.getFirebaseUId();
		String patientFirestoreId = patient.getAuditInfo().getFirestoreId();

		// Get newest uploaded payment for this patient
		Invoice latestPayment = patient.getAppointmentList()
				.where()
				.isNotNull( "firebaseSyncTracker" )
				.isNotNull( "firebaseSyncTracker.firestoreId" )
				.sort( "dateTime", Sort.DESCENDING )
				.findFirst();

		String latestPaymentFirestoreId = null;
		if ( latestPayment != null ) {
			latestPaymentFirestoreId = latestPayment.getMetadata().getFirestoreId();
		}
		// Stays 0 when no SyncState exists for the payment collection, and then any server upload
		// time counts as newer.
		long lastPaymentRealmDownloadedTill = 0L;
		SyncState paymentSyncState = realm.where( SyncState.class )
				.equalTo( "collectionName", FirestoreManager.FirestoreCollection.PATIENT_PAYMENT.getCollectionName() )
				.findFirst();

		if ( paymentSyncState != null ) {
			lastPaymentRealmDownloadedTill = paymentSyncState.getLastSyncTime();
		}

		// Fetch newest payment from firestore
		// Compare if fetched payment is available in this phone - if yes, we assume all is well - END
		Query newestPaymentsQuery = FirestoreManager.getInstance()
				.queryPatientPayments( doctorFirestoreId, patientFirestoreId );
		Task<QuerySnapshot> latestPaymentTask = newestPaymentsQuery.get( Source.SERVER );

		DocumentSnapshot newestPaymentDocument;
		try {
			QuerySnapshot querySnapshot = Tasks.await( latestPaymentTask );
			if ( querySnapshot.isEmpty() ) {
				Log.i( LOG_TAG, "run: No Payment found for patient on firestore" );
				return;
			}
			newestPaymentDocument = querySnapshot.getDocuments().get( 0 );
			// Matching ids, compared ignoring case, mean the phone already has the server's newest
			// payment, and the check stops here.
			if ( latestPaymentFirestoreId != null && newestPaymentDocument.getId().equalsIgnoreCase( latestPaymentFirestoreId ) ) {
				Log.i( LOG_TAG, "run: Latest Payment is available in this device, we assume all is fine, end this fix now" );
				return;
			}

			// Compare document -> uploadedAt with lastPaymentRealmDownloadedTill, if greater - END
			long paymentFirestoreUploadedTill = AppUtils.firstNonNull( newestPaymentDocument.getTimestamp( "uploadedAt" ), new Timestamp( 0L, 0 ) ).toDate().getTime();
			if ( paymentFirestoreUploadedTill > lastPaymentRealmDownloadedTill ) {
				Log.i( LOG_TAG, "run: Payment will be fetched in next sync cycle" );
				return;
			}

			//   Else download the data
			Log.i( LOG_TAG, "run: There are some missed payments, download them now" );
			// Before downloading, the code records the doctor and patient ids, both timestamps and
			// an exception stating that payments are missing.
			FirebaseCrashlytics.getInstance().setCustomKey( "doctorId", doctorFirestoreId );
			FirebaseCrashlytics.getInstance().setCustomKey( "patientId", patientFirestoreId );
			FirebaseCrashlytics.getInstance().setCustomKey( "firestoreDocumentUploadedAt", paymentFirestoreUploadedTill );
			FirebaseCrashlytics.getInstance().setCustomKey( "realmPaymentDownloadedTill", lastPaymentRealmDownloadedTill );
			FirebaseCrashlytics.getInstance().recordException( new LanbeMexException( "Patient has some Missing PAYMENTS" ) );

			Query allPaymentsQueryRef = FirestoreManager.getInstance().patientPaymentQuery( doctorFirestoreId, patientFirestoreId );
			Task<QuerySnapshot> task = allPaymentsQueryRef.get( Source.SERVER );
			QuerySnapshot orderSnapshotAll = Tasks.await( task );

			if ( orderSnapshotAll.isEmpty() ) {
				Log.i( LOG_TAG, String.format( Locale.getDefault(), "run: {allPayment} No Payment found for patient [%s] on firestore", patient.getPatientName() ) );
				return;
			}

			// Saves every payment the server has for this patient, not just the missing ones,
			// passing true to savePayment for each document.
			for ( DocumentSnapshot collection : orderSnapshotAll.getDocuments() ) {
				FirestoreManager.getInstance().savePatientPaymentToRealm( realm, collection, true );
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			if ( !realm.isClosed() )
				realm.close();
		}

		if ( !realm.isClosed() )
			realm.close();
	}

	/**
	 * Only subscribed users run the check. The work goes to AsyncTask.execute, so the lock on the
	 * activity is held only while the task is queued, not while it runs.
	 */
	public final synchronized void fetchPaymentsIfSynced( long patientId ) {
		if ( !SubscriptionManager.getInstance().isSubscribed() ) {
			return;
		}
		AsyncTask.execute( () -> syncMissingPayments( patientId ) );

	}

	@Override
	public void onDestroy() {
		setResult( RESULT_OK );

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_payment, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) { //respond to menu item
			finish();
		} else if ( item.getItemId() == R.id.action_send_payment_qr ) {
			// Reads the patient loaded in onCreate, so the menu action needs that lookup to have
			// found a patient.
			Intent intent = new Intent( this, PDFPaymentQRActivity.class );

			intent.putExtra( "extraPatientId", patient.getUpdatedAtValue() );
			intent.putExtra( "extraClinicId", patient.getClinic().getUploadedAt() );
			// start your next activity
			startActivity( intent );
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only request code 103 is handled, by running checkAccess again. All results still go on
		// to super.
		switch ( requestCode ) {
			case 103:
				checkAccess();
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}


	public final void setupPager( ViewPager viewPager ) {

		// We pass Patient Id to Fragment via Bundle
		Bundle extras = new Bundle();
		extras.putLong( "PatientId", patientId );

		/* -----  Create Pager Adapter ---------- */
		final PaymentPagerAdapter adapter = new PaymentPagerAdapter( getSupportFragmentManager() );

		/* ---------- Create 1st Tab - CREATE NEW ---------- */
		Fragment createNew = new PaymentMasterFragment();
		createNew.setArguments( extras );

		adapter.addPage( createNew, getResources().getString( R.string.label_create_new ) );

		/* ---------- Create 2nd Tab - PAST PAYMENTS ---------- */
		Fragment pastPayments = new PaymentHistoryFragment();
		pastPayments.setArguments( extras );

		adapter.addPage( pastPayments, getResources().getString( R.string.label_past_payments ) );

		/* ---------- Attach Adapter to Pager ---------- */
		viewPager.setAdapter( adapter );

		viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected( int state ) {
				// When this callback is called with state 1, the fragment at index 1 is cast to
				// PaymentHistoryFragment and reloaded. Changing the order of the addPage calls
				// would break that cast.
				if ( state == 1 ) {
					( (PaymentHistoryFragment) adapter.fragments.get( 1 ) ).reloadAdapter();
				}
			}

			@Override
			public void onPageScrolled( int i, float v, int i1 ) {
			}

			@Override
			public void onPageScrollStateChanged( int state ) {
			}
		} );
	}

	/**
	 * Keeps the fragments and titles in two parallel lists. addPage appends to both together, so
	 * the same index gives a tab's fragment and its title.
	 */
	public static class PaymentPagerAdapter extends FragmentPagerAdapter {
		public final List<Fragment> fragments = new ArrayList<>();
		public final List<String> titles = new ArrayList<>();

		public PaymentPagerAdapter( FragmentManager manager ) {
			// 1: only the current fragment is resumed
			super( manager, 1 );
		}

		@Override
		public Fragment getItem( int position ) {
			return fragments.get( position );
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle( int position ) {
			return titles.get( position );
		}

		public void addPage( Fragment fragment, String tabTitle ) {
			fragments.add( fragment );
			titles.add( tabTitle );
		}
	}

	@Override
	public void onBackPressed() {
		// Exiting needs two back presses within the 2000 ms window. The first press shows a toast
		// and sets the flag, and a delayed reset clears it again, so a later single press only
		// warns again.
		if ( backPressedOnce ) {
			super.onBackPressed();
			return;
		}
		this.backPressedOnce = true;
		Toast.makeText( this, getString( R.string.msg_back_button_double_press ), Toast.LENGTH_SHORT ).show();

		new Handler().postDelayed( this::resetBackPressed, 2000 );
	}

	private void resetBackPressed() {
		this.backPressedOnce = false;
	}

}
