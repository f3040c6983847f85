/*
 * Shows follow-up lists as a swipeable strip of days, one page per day, starting five days before
 * today. The activity needs a stored keySource: it loads preferences when that value is empty and
 * closes if it is still empty. Every page position becomes a day number through computeDayNumber,
 * and both the title and each page's fragment use that conversion. Whenever a page is selected,
 * the pager's page count grows by one so there is always a further day to swipe to.
 */
package in.lanbemex.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.clinic.FollowUpFragment;

import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PatientFollowUpActivity extends AppCompatActivity {
	public static final String LOG_TAG = PatientFollowUpActivity.class.getSimpleName();
	/**
	 * Starts at six pages (positions 0 to 5, the last being today); the page-change listener
	 * raises it by one for each selection, so the strip only ever grows.
	 */
	public int pageCount = 6;
	public ViewPager pager;
	public int selectedPosition = 0;
	// First page shows the day five days before today
	public final int startDayNumber = AppUtils.dateToInt(new Date(System.currentTimeMillis() - (5 * 86400 * 1000)));

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_patient_follow_up );
		setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		// Preferences are loaded only when keySource is missing, and the second check decides. If
		// the value is still missing or empty after loading, the activity finishes and no pager is
		// built.
		if ( AppUtils.keySource == null || AppUtils.keySource.isEmpty() ) {
			AppUtils.loadPreferences( getApplicationContext() );
		}
		if ( AppUtils.keySource == null || AppUtils.keySource.isEmpty() ) {
			Log.e( LOG_TAG, "onCreate: User not logged-in OR preference not set" );
			finish();
		} else {
			pager = findViewById( R.id.pagerPatientFollowUp );
			FollowUpPagerAdapter adapter = new FollowUpPagerAdapter( getSupportFragmentManager() );
			pager.setAdapter( adapter );

			// Sets the title for position 0 before any swipe, so the bar shows the first day even
			// before the listener below runs.
			Date date = AppUtils.intToDate( computeDayNumber( selectedPosition ) );
			SimpleDateFormat sdf_date = new SimpleDateFormat( "EEE, dd MMM yyyy", Locale.ENGLISH );
			getSupportActionBar().setSubtitle( sdf_date.format( date ) );

			pager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected( int position ) {
					selectedPosition = position;
					Date date = AppUtils.intToDate( computeDayNumber( selectedPosition ) );
					SimpleDateFormat sdf_date = new SimpleDateFormat( "EEE, dd MMM yyyy", Locale.ENGLISH );
					PatientFollowUpActivity.this.getSupportActionBar().setSubtitle( sdf_date.format( date ) );
					// Grows the page count for every selected position below pageCount, including
					// moves back. For example, selecting position 5 of 6 pages raises the count to
					// 7, which adds position 6, the day after today.
					if ( position + 1 > pageCount ) {
						return;
					}
					pageCount++;
					pager.getAdapter().notifyDataSetChanged();
				}
			} );
			// Moves to position 6 right after setup. The listener above updates the title and page
			// count on each selection from then on.
			pager.setCurrentItem( 6 );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) { //respond to menu item
			if ( isTaskRoot() ) {
				Intent intent = new Intent( this, MainActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
				finish();
			} else {
				finish();
			}
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onBackPressed() {
		if ( isTaskRoot() ) {
			Intent intent = new Intent( this, MainActivity.class );
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Works from calendar days rather than millisecond arithmetic, so month and year ends roll
	 * over correctly. For example, position 0 gives startDayNumber back, and position 5 gives
	 * today's day number.
	 */
	public final int computeDayNumber( int position ) {
		Date date = AppUtils.intToDate( startDayNumber );
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date );
		calendar.add( Calendar.DATE, position );
		int ret = AppUtils.dateToInt( calendar.getTime() );
		return ret;
	}

	public class FollowUpPagerAdapter extends FragmentStatePagerAdapter {
		public FollowUpPagerAdapter( FragmentManager fm ) {
			// 1: only the current fragment is resumed
			super( fm, 1 );
		}

		@Override
		public Fragment getItem( int position ) {

			// Each page gets a new FollowUpFragment whose bundle holds that page's day number
			// under the key FOLLOWUP_DATE_INT.
			Log.i( LOG_TAG, "getItem: Position: " + position );

			// compute follow-up date
			int followupDateInt = computeDayNumber( position );

			Fragment fragment = new FollowUpFragment();
			Bundle bundle = new Bundle();
			bundle.putInt( "FOLLOWUP_DATE_INT", followupDateInt );
			fragment.setArguments( bundle );

			return fragment;
		}

		@Override
		public int getCount() {
			// Returns the growing pageCount, so the number of pages depends on how many selections
			// the listener has counted.
			return pageCount;
		}
	}
}
