/*
 * Lets a user view and edit one patient's history, grouped into the categories of HistoryType. The
 * patient is looked up by the PatientId extra, and the category list calls openHistory when a
 * category is picked. Surgical history hides the list and shows a PatientHistoryFragment in the
 * container. It returns through reloadHistory, or through showList on back or up. Every other
 * category opens a PatientServiceListFragment preloaded with the patient's existing records. Its
 * save listener rebuilds the records and stores them through RealmController.savePatientHistory.
 * The list being hidden (GONE) is the state that tells back and up to return to the list rather
 * than close.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import app.adapter.PatientHistoryAdapter2;

import app.clinic.BaseSearchDialog;
import app.clinic.PatientHistoryFragment;
import app.clinic.PatientServiceListFragment;

import app.clinic2.ListItem;
import app.clinic2.SelectableListItem;

import app.clinic3.Patient;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.PatientHistoryType;

import app.data.RealmController;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class PatientHistoryActivity extends BaseActivity {

	/**
	 * Each constant carries the label shown for that category. openHistory branches on the
	 * constant itself, and SURGICAL_HISTORY is the only one with its own screen.
	 */
	public enum HistoryType {
		FAMILY_HISTORY("Family History"),
		BIRTH_HISTORY("Birth History"),
		RISK_HISTORY("Risk History"),
		SURGICAL_HISTORY("Surgical History"),
		LMP_HISTORY("LMP History"),
		OTHER_HISTORY("Any Other History");

		private final String displayName;

		HistoryType( String displayName ) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	public RecyclerView recyclerView;

	public PatientHistoryFragment historyFragment = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView( R.layout.patient_history_activity );

		Bundle extras = getIntent().getExtras();
		// Without extras there is no patient to show, so the activity closes right away. The
		// return stops the patient lookup and list setup that follow. If extras exist but have no
		// PatientId, getLong gives 0.
		if ( extras == null ) {
			Toast.makeText( this, "Patient is not selected", Toast.LENGTH_SHORT ).show();
			finish();
			return;
		}
		long patientId = extras.getLong( "PatientId" );

		Patient patient = RealmController.getInstance().getPatientById( patientId );

		Toolbar myToolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( myToolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		recyclerView = findViewById( R.id.recyclerViewPatientActivityHistory );
		// The adapter gets the patient and a callback, so tapping a category runs openHistory for
		// this same patient.
		recyclerView.setAdapter( new PatientHistoryAdapter2( patient, type -> openHistory( patient, type ) ) );
	}

	private void openHistory( Patient patient, HistoryType historyType ) {
		// Only surgical history opens inside this screen. The list is hidden so the fragment takes
		// its place, and historyFragment is stored for showList to use later.
		if ( historyType == HistoryType.SURGICAL_HISTORY ) {
			getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_action_close_white );
			recyclerView.setVisibility( View.GONE );
			// Passes reloadHistory as the fragment's callback, so that fragment can bring the user
			// back to the refreshed list.
			historyFragment = PatientHistoryFragment.newInstance( patient, historyType, this::reloadHistory );
			getSupportFragmentManager().beginTransaction()
					.replace( R.id.layoutHistoryContainer, historyFragment )
					.commitNow();
		} else {
			// The list fragment is created per tap with the chosen category, and its save listener
			// captures the same patient and category for saveHistory.
			PatientServiceListFragment patientServiceListFragment = new PatientServiceListFragment( historyType );
			patientServiceListFragment.setSelectionListener( list -> saveHistory( patient, historyType, list ) );
			ArrayList<ListItem> items = new ArrayList<>();

			// The five branches do the same thing on a different collection of the patient. Each
			// stored record's history type becomes a SelectableListItem that already carries
			// id, title and data and is marked selected. A category with no records adds
			// nothing, and SURGICAL_HISTORY never reaches this chain.
			if ( historyType == HistoryType.FAMILY_HISTORY ) {
				for ( PatientHistoryRecord patientHistoryRecord : patient.getFamilyHistory() ) {
					SelectableListItem selectableListItem = new SelectableListItem();
					PatientHistoryType patientHistoryType = patientHistoryRecord.getHistory();
					selectableListItem.setData( patientHistoryType );
					selectableListItem.setTitle( patientHistoryType.getHistoryName() );
					selectableListItem.setId( patientHistoryType.getLocalId() );
					selectableListItem.setSelected( true );
					items.add( selectableListItem );
				}
			} else if ( historyType == HistoryType.BIRTH_HISTORY ) {
				for ( PatientHistoryRecord patientHistoryRecord : patient.getBirthHistory() ) {
					SelectableListItem selectableListItem = new SelectableListItem();
					PatientHistoryType patientHistoryType = patientHistoryRecord.getHistory();
					selectableListItem.setData( patientHistoryType );
					selectableListItem.setTitle( patientHistoryType.getHistoryName() );
					selectableListItem.setId( patientHistoryType.getLocalId() );
					selectableListItem.setSelected( true );
					items.add( selectableListItem );
				}
			} else if ( historyType == HistoryType.RISK_HISTORY ) {
				for ( PatientHistoryRecord patientHistoryRecord : patient.getRiskHistory() ) {
					SelectableListItem selectableListItem = new SelectableListItem();
					PatientHistoryType patientHistoryType = patientHistoryRecord.getHistory();
					selectableListItem.setData( patientHistoryType );
					selectableListItem.setTitle( patientHistoryType.getHistoryName() );
					selectableListItem.setId( patientHistoryType.getLocalId() );
					selectableListItem.setSelected( true );
					items.add( selectableListItem );
				}
			} else if ( historyType == HistoryType.LMP_HISTORY ) {
				for ( PatientHistoryRecord patientHistoryRecord : patient.getLmpHistory() ) {
					SelectableListItem selectableListItem = new SelectableListItem();
					PatientHistoryType patientHistoryType = patientHistoryRecord.getHistory();
					selectableListItem.setData( patientHistoryType );
					selectableListItem.setTitle( patientHistoryType.getHistoryName() );
					selectableListItem.setId( patientHistoryType.getLocalId() );
					selectableListItem.setSelected( true );
					items.add( selectableListItem );
				}
			} else if ( historyType == HistoryType.OTHER_HISTORY ) {
				for ( PatientHistoryRecord patientHistoryRecord : patient.getOtherHistory() ) {
					SelectableListItem selectableListItem = new SelectableListItem();
					PatientHistoryType patientHistoryType = patientHistoryRecord.getHistory();
					selectableListItem.setData( patientHistoryType );
					selectableListItem.setTitle( patientHistoryType.getHistoryName() );
					selectableListItem.setId( patientHistoryType.getLocalId() );
					selectableListItem.setSelected( true );
					items.add( selectableListItem );
				}
			}
			// An argument bundle is attached only when there is at least one record. A patient
			// with no history in this category opens the fragment without the listTag list.
			if ( items.size() > 0 ) {
				Bundle bundle = new Bundle();
				bundle.putSerializable( BaseSearchDialog.listTag, items );
				patientServiceListFragment.setArguments( bundle );
			}
			patientServiceListFragment.show( getSupportFragmentManager(), PatientServiceListFragment.class.getSimpleName() );
		}
	}

	/**
	 * Runs when the surgical fragment calls back. It shows the category list again and then calls
	 * the list's adapter so the rows can pick up the change.
	 */
	private void reloadHistory() {
		showList();
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Every element must be a SelectableListItem, or the cast throws. Each new record holds only
	 * the item's data as its history type. The whole list goes to savePatientHistory in one call,
	 * so the stored result comes from the current selection, not from the old records.
	 */
	private void saveHistory( Patient patient, HistoryType historyType, List list ) {
		RealmList<PatientHistoryRecord> records = new RealmList<>();
		for ( Object item : list ) {
			SelectableListItem selectableListItem = (SelectableListItem) item;
			PatientHistoryRecord predefinedHistory = new PatientHistoryRecord();
			predefinedHistory.setHistory( selectableListItem.getData() );
			records.add( predefinedHistory );
		}
		RealmController.getInstance().savePatientHistory( patient, historyType, records );
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.menu_done, menu );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		menu.findItem( R.id.action_done ).setVisible( false );  // We don't need Done menu button on this Activity, so keep it hidden
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) { //respond to menu item
			// Up acts like back: while the surgical fragment has the list hidden, it returns to
			// the list instead of closing.
			if ( recyclerView.getVisibility() == View.GONE ) {
				showList();
			} else {
				finish();
			}
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Undoes the SURGICAL_HISTORY setup of openHistory: it makes the list visible, restores the
	 * title and runs a transaction on historyFragment. The list is only hidden after
	 * historyFragment has been set, so back and up reach this method with that field filled.
	 * invalidateOptionsMenu makes onPrepareOptionsMenu run again, which keeps the done item
	 * hidden.
	 */
	public final void showList() {
		getSupportActionBar().setHomeAsUpIndicator( null );
		recyclerView.setVisibility( View.VISIBLE );

		setTitle( R.string.label_activity_patient_history );

		getSupportFragmentManager().beginTransaction()
				.remove( historyFragment )
				.commit();

		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// Mirrors the home-button rule, so the hidden-list state always returns to the list before
		// the activity can close.
		if ( recyclerView.getVisibility() == View.GONE ) {
			showList();
		} else {
			super.onBackPressed();
		}
	}

	/* ------- Show Alert Dialog --------- */

	@Override
	public void onAccessDenied() {
		// After the base handling, shows an access-denied dialog whose only button closes this
		// screen through onErrorDialogClosed.
		super.onAccessDenied();
		new AlertDialog.Builder( PatientHistoryActivity.this, R.style.CustomDialogStyle )
				.setCancelable( false )
				.setTitle( R.string.app_name )
				.setMessage( R.string.error_access_denied_receptionist )
				.setPositiveButton( R.string.action_close, this::onErrorDialogClosed )
				.create().show();
	}

	private void onErrorDialogClosed( DialogInterface dialog, int which )
	{
		finish();
	}

}
