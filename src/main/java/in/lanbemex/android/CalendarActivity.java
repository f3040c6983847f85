/*
 * Shows a month calendar that runs from one week before today to three months ahead, in one of two
 * modes. When started with the asDatePicker extra set to true, a tap returns the tapped day as an
 * int in the selectedDate result extra, and days that hold a holiday are refused. Otherwise a tap
 * opens CalendarAgendaActivity for that day, and a long press switches the calendar to multiple
 * selection. In that mode the chosen days collect in selectedDates and can be stored as holiday
 * events. Days holding an appointment cannot join that selection. Saving, returning from the
 * agenda with request code 100, or pressing home in multiple mode each clear the selection and
 * restore single mode.
 */
package in.lanbemex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.card.MaterialCardView;

import app.clinic3.CalendarEvent;
import app.data.RealmController;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import in.lanbemex.android.UIManager.customView.CustomCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Selection state lives in three places that must change together: the calendar's selection type,
 * the days it marks, and selectedDates. Every reset path sets SINGLE, clears both selections,
 * hides addHolidayLayout and removes the close icon.
 */
public class CalendarActivity extends AppCompatActivity {

    public CustomCalendarView calendarView = null ;
    /**
     * Days picked in multiple mode, in the order they were picked. Its size drives the title and
     * the summary text, and an empty list sends the calendar back to single mode.
     */
    public final ArrayList<CustomCalendarView.CalendarDay>
            selectedDates = new ArrayList<>();

    public LinearLayout addHolidayLayout = null ;
    public TextView selectedSummaryText = null ;

    /**
     * Set from the asDatePicker extra. When true, long presses do nothing and taps end the
     * activity with a result instead of opening the agenda.
     */
    public boolean pickingForAppointment = false;



    /**
     * Stores one HOLIDAY event per selected day, keyed by the day's int form from
     * AppUtils.dateToInt, then leaves multiple mode. A day that already has a HOLIDAY event is
     * skipped, so saving the same day twice leaves one holiday. Both click handlers check for an
     * appointment before adding a day to this list.
     */
    private void saveHolidays(View view) {

        String description = "";

        for(CustomCalendarView.CalendarDay day : selectedDates){
            int value = AppUtils.dateToInt(day.getDate());
            // getEventsForDay yields a query result for the day, which where() narrows to the
            // HOLIDAY type. The eventType field is compared with the enum constant's name(), not
            // its display name.
            CalendarEvent holidayEvent = RealmController.getInstance().getEventsForDay(null, value, null)
                    .where()
                    .equalTo("eventType", EventType.HOLIDAY.name())
                    .findFirst();
            if(holidayEvent == null) {
                RealmController.getInstance().saveEvent(null,
                        EventType.HOLIDAY,
                        null,
                        null,
                        null,
                        value,
                        0,
                        0,
                        description,
                        null,
                        null);
            }
        }

        // Returns the screen to single-selection browsing with no marked days, the default title,
        // and the holiday panel hidden.
        calendarView.setDateSelectionType(
                CustomCalendarView.DateSelectionType.SINGLE);
        calendarView.clearSelection();
        selectedDates.clear();

        setTitle(R.string.text_calendar);
        addHolidayLayout.setVisibility(View.GONE);
        getSupportActionBar().setHomeAsUpIndicator(null);

        // The adapter is refreshed only when the inner calendar list has one, so the day cells are
        // rebound after the writes above.
        if(calendarView.getCalendarView().getAdapter() != null){
            calendarView.getCalendarView().getAdapter().notifyDataSetChanged();
        }

        Toast.makeText(this,
                R.string.text_holidays_added,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Opens the clinic list with the showEClinicDialog flag set, then hides the view that was
     * tapped.
     */
    private void openOnlineAppointment(View view) {
        Intent intent = new Intent(this, ClinicListActivity.class);
        intent.putExtra("showEClinicDialog", true);
        startActivity(intent);
        view.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is used for every agenda launch in this class, from taps and from the
        // appointment dialogs. On return, whatever the resultCode, any multi-day selection is
        // dropped and the day cells are rebound.
        if(requestCode == 100){
            calendarView.setDateSelectionType(
                    CustomCalendarView.DateSelectionType.SINGLE);
            calendarView.clearSelection();
            selectedDates.clear();

            setTitle(R.string.text_calendar);
            addHolidayLayout.setVisibility(View.GONE);
            getSupportActionBar().setHomeAsUpIndicator(null);

            if(calendarView.getCalendarView().getAdapter() != null){
                calendarView.getCalendarView().getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // A missing extra leaves the field false.
        if(getIntent().hasExtra("asDatePicker")){
            pickingForAppointment = getIntent().getBooleanExtra("asDatePicker", false);
        }

        calendarView = findViewById(R.id.calendarSchedule);
        addHolidayLayout = findViewById(R.id.layoutScheduleAddHoliday);
        selectedSummaryText = addHolidayLayout
                .findViewById(R.id.textScheduleSelectedHolidaySummary);
        Button saveHoliday = addHolidayLayout
                .findViewById(R.id.buttonScheduleSaveHoliday);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Date today = new Date();
        today.setTime(System.currentTimeMillis());

        // min is one week before now and targetDate is three months after now. Both bounds go to
        // the calendar before refresh, so it redraws within that range.
        Calendar min = Calendar.getInstance();
        min.add(Calendar.DATE, -7);

        Calendar targetDate = Calendar.getInstance();
        targetDate.setTime(today);
        targetDate.add(Calendar.MONTH, 3);

        calendarView.setMinDate(min.getTime());
        calendarView.setMaxDate(targetDate.getTime());
        calendarView.refresh();

        calendarView.setOnDateClickListener(new CustomCalendarView.OnDateClickListener() {
            @Override
            public void onDateLongClick(CustomCalendarView.CalendarDay calendarDay) {
                // Holiday selection is disabled while picking an appointment date.
                if (pickingForAppointment) return;

                // A day with any APPOINTMENT event cannot become a holiday. The dialog offers to
                // open that day's agenda instead, and the return leaves selectedDates untouched.
                int value = AppUtils.dateToInt(calendarDay.getDate());
                CalendarEvent appointment = RealmController.getInstance()
                        .getEventsForDay(null, value, null)
                        .where()
                        .equalTo("eventType", EventType.APPOINTMENT.name())
                        .findFirst();

                if (appointment != null) {
                    // Show dialog instead of allowing selection
                    new androidx.appcompat.app.AlertDialog.Builder(CalendarActivity.this, R.style.CustomDialogStyle)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.text_cannot_set_holiday)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.text_show_events, (dialog, which) -> {
                                Intent intent = new Intent(CalendarActivity.this, CalendarAgendaActivity.class);
                                intent.putExtra("agendaDate", value);
                                startActivityForResult(intent, 100);
                            })
                            .create().show();
                    return;
                }

                // Any accepted long press enters multiple mode and swaps the home icon for a close
                // icon. Home then cancels the selection in onOptionsItemSelected.
                calendarView.setDateSelectionType(CustomCalendarView
                        .DateSelectionType.MULTIPLE);

                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);

                // isSelected() is read as the day's state after the press: a marked day is added
                // and an unmarked one removed, which keeps selectedDates in step with the
                // calendar.
                if (calendarDay.isSelected()) {
                    selectedDates.add(calendarDay);
                } else {
                    selectedDates.remove(calendarDay);
                }

                // Once the last day is removed, the screen falls back to single mode. Otherwise
                // the title shows the count; for example, three days give the title 3 and the
                // summary 3 days selected.
                if (selectedDates.isEmpty()) {
                    setTitle(R.string.text_calendar);
                    addHolidayLayout.setVisibility(View.GONE);
                    calendarView.setDateSelectionType(CustomCalendarView
                            .DateSelectionType.SINGLE);
                    getSupportActionBar().setHomeAsUpIndicator(null);
                } else {
                    setTitle(Integer.toString(selectedDates.size()));
                    selectedSummaryText.setText(String.format(Locale.getDefault(),
                            "%d days selected",
                            selectedDates.size()));
                    addHolidayLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDateClick(CustomCalendarView.CalendarDay calendarDay) {
                // In picker mode, a tap on a holiday shows a toast and the activity stays open.
                // Any other day is returned as its int value in selectedDate with RESULT_OK, and
                // the activity closes.
                if (pickingForAppointment) {
                    int value = AppUtils.dateToInt(calendarDay.getDate());
                    CalendarEvent holidayEvent = RealmController.getInstance()
                            .getEventsForDay(null, value, null)
                            .where()
                            .equalTo("eventType", EventType.HOLIDAY.name())
                            .findFirst();

                    if (holidayEvent != null) {
                        Toast.makeText(CalendarActivity.this, "Holiday cannot be selected for appointment.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("selectedDate", value);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    return;
                }

                // normal (non-picker) logic follows
                if (calendarView.getDateSelectionType() == CustomCalendarView.DateSelectionType.SINGLE) {
                    // In single mode the tap only opens the day's agenda, under the request code
                    // 100 that onActivityResult handles.
                    Intent intent = new Intent(CalendarActivity.this, CalendarAgendaActivity.class);
                    intent.putExtra("agendaDate", AppUtils.dateToInt(calendarDay.getDate()));
                    startActivityForResult(intent, 100);
                } else if (calendarView.getDateSelectionType() == CustomCalendarView.DateSelectionType.MULTIPLE) {
                    // Multiple mode follows the long-press handler. The appointment check applies
                    // only when the tap marks a day, so unmarking a day is never blocked.
                    if (calendarDay.isSelected()) {
                        int value = AppUtils.dateToInt(calendarDay.getDate());
                        CalendarEvent appointment = RealmController.getInstance()
                                .getEventsForDay(null, value, null)
                                .where()
                                .equalTo("eventType", EventType.APPOINTMENT.name())
                                .findFirst();

                        if (appointment != null) {
                            new androidx.appcompat.app.AlertDialog.Builder(CalendarActivity.this, R.style.CustomDialogStyle)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.text_cannot_set_holiday)
                                    .setNegativeButton(R.string.action_cancel, null)
                                    .setPositiveButton(R.string.text_show_events, (dialog, which) -> {
                                        Intent intent = new Intent(CalendarActivity.this, CalendarAgendaActivity.class);
                                        intent.putExtra("agendaDate", value);
                                        startActivityForResult(intent, 100);
                                    })
                                    .create().show();
                            return;
                        }

                        selectedDates.add(calendarDay);
                    } else {
                        selectedDates.remove(calendarDay);
                    }

                    // The empty and non-empty handling matches the long press, so removing the
                    // last day by tap also leaves multiple mode.
                    if (selectedDates.isEmpty()) {
                        setTitle(R.string.text_calendar);
                        addHolidayLayout.setVisibility(View.GONE);
                        calendarView.setDateSelectionType(CustomCalendarView.DateSelectionType.SINGLE);
                        getSupportActionBar().setHomeAsUpIndicator(null);
                    } else {
                        setTitle(Integer.toString(selectedDates.size()));
                        selectedSummaryText.setText(String.format(Locale.getDefault(), "%d days selected", selectedDates.size()));
                        addHolidayLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        saveHoliday.setOnClickListener(this::saveHolidays);

        MaterialCardView bookOnlineAppointment = findViewById(R.id.cardBookOnlineAppointment);
        bookOnlineAppointment.setOnClickListener(this::openOnlineAppointment);

        // The online appointment card gets its click handler but starts hidden.
        bookOnlineAppointment.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // In multiple mode the home button shows the close icon and cancels the selection
            // instead of leaving the screen. invalidateOptionsMenu rebuilds the menu for the
            // restored state.
            if (calendarView.getDateSelectionType() == CustomCalendarView
                    .DateSelectionType.MULTIPLE) {

                calendarView.setDateSelectionType(
                        CustomCalendarView.DateSelectionType.SINGLE);

                calendarView.clearSelection();
                selectedDates.clear();

                setTitle(R.string.text_calendar);
                addHolidayLayout.setVisibility(View.GONE);
                getSupportActionBar().setHomeAsUpIndicator(null);

                invalidateOptionsMenu();
                setTitle(R.string.text_calendar);
            }
            else{
                // it is back button from toolbar
                // so close this activity
                finish();
            }
        }

        // super runs after either branch, and also for items other than home.
        return super.onOptionsItemSelected(item);

    }

    /**
     * name() is the string matched against the eventType field in queries, and displayName holds a
     * readable label.
     */
    public enum EventType {
        HOLIDAY("Holiday"),
        APPOINTMENT("Appointment");

        private final String displayName;

        EventType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }





}
