/*
 * Lets the user choose a start minute on one clinic day by scrolling a DayView timeline. onCreate
 * reads the clinic and date from required extras and turns that weekday's clinic hours into grey
 * closed slots. It adds one slot per stored event on the day and puts the list into an EventStore
 * keyed by the day's midnight millis; buildEventViews reads that key back to lay out the views.
 * Scrolling maps back to a minute in updateTimeLabel, which keeps selectedMinute and the time
 * label current, and the plus and minus icons move the scroll by one minute's height. The done
 * action returns selectedMinute as selectedTime.
 */
package in.lanbemex.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.DaySchedule;
import app.data.RealmController;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import in.lanbemex.android.UIManager.customView.DayView;
import in.lanbemex.android.views.MaterialIcon;

import io.realm.RealmResults;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import store.EventStore;

public class CalendarEventTimeActivity extends AppCompatActivity {

    /**
     * Chosen minute after midnight, at most 1435 once updateTimeLabel has run. onCreate sets its
     * starting value and the done action returns it.
     */
    public int selectedMinute = 0 ;
    public DayView dayView = null ;
    /**
     * Midnight of the chosen date. Its millis are the EventStore key, so buildEventViews finds the
     * slots only while this value is the one passed to putEvents.
     */
    public Calendar selectedDay = null ;
    public EventStore<List<CalendarEventTimeActivity.TimeSlot>> eventStore = null ;

    /**
     * One block on the timeline. startMinute and durationMinutes count from midnight, and
     * appointment is null for clinic-closed blocks, which is how showEventDetails tells the two
     * kinds apart.
     */
    public static class TimeSlot {
        public final String title;
        public final String location;
        public final int startMinute;
        public final int durationMinutes;
        public final int colorRes;
        public final CalendarEvent appointment;

        public TimeSlot(String title,
                        String location,
                        int startMinute,
                        int durationMinutes,
                        int colorRes,
                        CalendarEvent appointment) {
            this.title = title;
            this.location = location;
            this.startMinute = startMinute;
            this.durationMinutes = durationMinutes;
            this.colorRes = colorRes;
            this.appointment = appointment;
        }

        public static String getTitle(TimeSlot timeSlot) {
            return timeSlot.title;
        }

        public static String getLocation(TimeSlot timeSlot) {
            return timeSlot.location;
        }

        public static int getColorRes(TimeSlot timeSlot) {
            return timeSlot.colorRes;
        }

        public static int getStartMinute(TimeSlot timeSlot) {
            return timeSlot.startMinute;
        }

        public static int getDurationMinutes(TimeSlot timeSlot) {
            return timeSlot.durationMinutes;
        }

        public static CalendarEvent getAppointment(TimeSlot timeSlot) {
            return timeSlot.appointment;
        }
    }






    /**
     * Pads the scroll view at top and bottom by half its height less the start hour's position,
     * then scrolls to selectedMinute. onCreate posts this call, so getMeasuredHeight reads a
     * laid-out height.
     */
    private void centerOnSelectedTime(ScrollView scrollView) {
        int scrollViewHeight = scrollView.getMeasuredHeight();
        DayView dayView = this.dayView;

        // The y position of the start hour in pixels.
        int startHourPosition = dayView.getHourPosition(dayView.getStartHour());

        // The margin needed around the dayView to center the start hour.
        int margin = scrollViewHeight / 2 - startHourPosition;
        scrollView.setPadding(0, margin, 0, margin);

        // Scroll to where the selected hour in the day should be moved to the center.
        int selectedTimeDP = 0;

        // Each minute maps to one dp unit plus one more unit per half-hour height, and the sum is
        // then scaled by the pixel-per-minute factor. For example, selectedMinute 540 with a 30 dp
        // half hour gives 540 + 18 = 558, and with a factor of 1 the scroll lands at dpToPx(558).
        // Minute 0 skips this and scrolls to the top.
        if(selectedMinute > 0) {
            int halfHrDP = AppUtils.pxToDp(dayView.getUsableHalfHourHeight());
            selectedTimeDP =  selectedMinute + selectedMinute / halfHrDP;
        }

        int scrollPosition = AppUtils.dpToPx(selectedTimeDP * dayView.getPixelPerMinute());

        scrollView.scrollTo(0, scrollPosition);
    }

    /** The last time a tick sound was heard. */
    public long lastTickTime = 0;

    /** Update the currently selected time label. */
    private void updateTimeLabel(ScrollView scrollView,
                                 AudioManager audioManager,
                                 TextView selectedTimeTextView) {

        // Inverts the mapping in centerOnSelectedTime. Past the first half hour, the offset in dp
        // loses one unit per half-hour height, and the result is then divided by the pixels per
        // minute. An offset of 558 dp with a 30 dp half hour gives 558 - 18 = 540, which is 09:00.
        // A zero offset counts as 1 before the division.
        int halfHrDP = AppUtils.pxToDp(scrollView.getScrollY());
        int halfHrHeight = AppUtils.pxToDp(dayView.getUsableHalfHourHeight());

        if(halfHrDP > halfHrHeight){
            halfHrDP = halfHrDP - (halfHrDP / halfHrHeight);
        }

        int amount = halfHrDP == 0 ? 1 : halfHrDP;
        int selectedMinute = amount / dayView.getPixelPerMinute();

        // Clamped to 1435, five minutes before midnight, however far the view scrolls.
        int endMinute = (60 * 24) - 5 ;

        if(selectedMinute > endMinute){
            selectedMinute = endMinute ;
        }

        // A click sounds only when the minute changes and at least 50 ms have passed since the
        // last click, so a fast fling does not play one click per minute.
        long now = System.currentTimeMillis();
        if (selectedMinute != this.selectedMinute
                && lastTickTime + 50 < now) {

            // Play a tick sound.
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
            lastTickTime = now;
        }

        this.selectedMinute = selectedMinute;
        // The label uses today's date with the hour zeroed. A MINUTE above 59 rolls over into
        // hours under the default lenient Calendar, so 540 formats as nine in the morning.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, this.selectedMinute);
        String formattedTime = AppUtils.formatDate(calendar.getTime(), "hh:mm aaa");
        selectedTimeTextView.setText(formattedTime);
    }



    /**
     * Moves the scroll by dpToPx of the pixel-per-minute value, which is one minute's height. The
     * scroll listener then recomputes selectedMinute and the label.
     */
    private void stepTimeForward(ScrollView scrollView, View view) {

        int tmpPixel = AppUtils.dpToPx(dayView.getPixelPerMinute());
        int newPosition = scrollView.getScrollY() + tmpPixel;
        scrollView.setScrollY(newPosition);
    }

    /**
     * Mirror of stepTimeForward, moving one minute's height upward.
     */
    private void stepTimeBackward(ScrollView scrollView, View view) {
        int tmpPixel = AppUtils.dpToPx(dayView.getPixelPerMinute());
        int newPosition = scrollView.getScrollY() - tmpPixel;
        scrollView.setScrollY(newPosition);
    }

    /**
     * Orders slots by start minute. Equal starts compare as equal, so tied slots keep their
     * existing order.
     */
    public static int compareEvents(TimeSlot t1, TimeSlot t2) {
        return Integer.compare(TimeSlot.getStartMinute(t1), TimeSlot.getStartMinute(t2));
    }

    /**
     * Reload event data and regenerate event views for currently selected day.
     */
    public final void reloadEvents() {
        buildEventViews();
    }



    /**
     * Slots with an appointment show the patient, times, duration, clinic, service and note, while
     * closed slots show only their span. In both cases the end time is the start plus the slot's
     * duration.
     */
    private void showEventDetails(TimeSlot timeSlot, View view) {

        CalendarEvent appointment = TimeSlot.getAppointment(timeSlot);

        if(appointment != null){
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.MINUTE, appointment.getMinutesFromMidnight());
            String formattedTime = AppUtils.formatDate(calendar.getTime(), "hh:mm aaa");

            calendar.add(Calendar.MINUTE, TimeSlot.getDurationMinutes(timeSlot));
            String endFormattedTime = AppUtils.formatDate(calendar.getTime(), "hh:mm aaa");

            String message = String.format(Locale.getDefault(),
                    "Patient: %s\nTime: %s - %s\nDuration: %s Min\nClinic: %s\nService: %s\nNote: %s",
                    appointment.getAppointment() != null
                            ? appointment.getAppointment().getPatientName()
                            : appointment.getLocation().getPatientName(),
                    formattedTime,
                    endFormattedTime,
                    appointment.getDurationInMinutes(),
                    appointment.getClinic().getDisplayName(),
                    appointment.getService() != null
                            ? appointment.getService().getServiceName()
                            : "Online Appointment",
                    appointment.getNote());
            new androidx.appcompat.app.AlertDialog.Builder(CalendarEventTimeActivity.this,
                    R.style.CustomDialogStyle)
                    .setTitle(appointment.getEventType().getDisplayName())
                    .setMessage(message)
                    .setNegativeButton(R.string.action_close, null)
                    .create().show();
        }else{
            // A closed slot that ends at 1440 rolls into the next day's midnight, so a slot from
            // 1260 lasting 180 minutes reads from 9 PM to 12 AM.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.MINUTE, TimeSlot.getStartMinute(timeSlot));
            String formattedTime = AppUtils.formatDate(calendar.getTime(), "hh:mm aaa");

            calendar.add(Calendar.MINUTE, TimeSlot.getDurationMinutes(timeSlot));
            String endFormattedTime = AppUtils.formatDate(calendar.getTime(), "hh:mm aaa");

            String message = String.format(Locale.getDefault(), "Clinic closed from %s to %s",
                    formattedTime,
                    endFormattedTime);
            new androidx.appcompat.app.AlertDialog.Builder(CalendarEventTimeActivity.this,
                    R.style.CustomDialogStyle)
                    .setTitle(R.string.text_clinic_closed)
                    .setMessage(message)
                    .setNegativeButton(R.string.action_close, null)
                    .create().show();
        }

    }

    /**
     * Reads the slots stored for selectedDay, sorts them by start minute, and hands DayView one
     * view and one bounds entry per slot at matching indexes. Recycled views are taken from the
     * end of DayView's list before new ones are inflated. Each view is rebound with a title,
     * location, color and click listener. When no slots are stored, both lists passed to DayView
     * are null.
     */
    public final void buildEventViews() {
        List<TimeSlot> events = eventStore.getEvents(selectedDay.getTimeInMillis());
        List<View> eventViews = null;
        List<DayView.EventBounds> eventBounds = null;
        if (events != null) {
            Collections.sort(events, (t1, t2) -> compareEvents(t1, t2));
            eventViews = new ArrayList<>();
            eventBounds = new ArrayList<>();

            List<View> recycledEventViews = dayView.getRecycledEventViews();

            int numRecycledEventViews = 0;
            if (recycledEventViews != null) {
                numRecycledEventViews = recycledEventViews.size();
            }

            for (TimeSlot event : events) {
                View eventView;
                if (numRecycledEventViews > 0) {
                    eventView = recycledEventViews.get(--numRecycledEventViews);
                } else {
                    eventView = getLayoutInflater().inflate(
                            R.layout.item_calendar_event, dayView, false);
                }
                ((TextView) eventView.findViewById(R.id.event_title))
                        .setText(TimeSlot.getTitle(event));
                ((TextView) eventView.findViewById(R.id.event_location))
                        .setText(TimeSlot.getLocation(event));
                eventView.setBackgroundColor(getResources().getColor(
                        TimeSlot.getColorRes(event)));
                // The listener captures this slot, so a reused view opens the details of the slot
                // it now shows.
                eventView.setOnClickListener(v -> showEventDetails(event, v));
                eventViews.add(eventView);

                // Bounds run from start to start plus duration; for example, 540 with 30 gives 540
                // to 570.
                int startMinute = TimeSlot.getStartMinute(event);
                int endMinute = startMinute + TimeSlot.getDurationMinutes(event);

                eventBounds.add(new DayView.EventBounds(startMinute,
                        endMinute));
            }
        }
        dayView.setEventViews(eventViews, eventBounds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_event_time);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both extras are required; without either, the activity closes at once, and the return
        // stops the rest of onCreate, which reads both values.
        if (!getIntent().hasExtra("selectedClinic") || !getIntent().hasExtra("selectedDate")) {
            finish();
            return;
        }

        long clinicID = getIntent().getLongExtra("selectedClinic", 0);
        Clinic clinic =  RealmController.getInstance().getClinicById(clinicID);
        int selectDateValue = getIntent().getIntExtra("selectedDate", 0);
        // The date arrives in the int form that AppUtils.intToDate turns back into a Date.
        Date date = AppUtils.intToDate(selectDateValue);


        // selectedMinute is still 0 here, so selectedDay becomes midnight of the chosen date, the
        // value later used as the EventStore key.
        selectedDay = Calendar.getInstance();
        selectedDay.setTime(date);
        selectedDay.set(Calendar.HOUR_OF_DAY, 0);
        selectedDay.set(Calendar.SECOND, 0);
        selectedDay.set(Calendar.MILLISECOND, 0);
        selectedDay.set(Calendar.MINUTE, this.selectedMinute);

        eventStore = new EventStore<>();


        // Only the first schedule entry whose day matches the date's full weekday name, ignoring
        // case, is used. It yields closed slots from midnight to the morning start, between the
        // two sessions when there is an evening session, and from the last session end to 1440.
        // For hours 540 to 780 and 1020 to 1260 that gives 0 to 540, 780 to 1020 and 1260 to 1440,
        // with startTime 541. With no matching entry there are no closed slots and startTime stays
        // 0.
        List<TimeSlot> clinicTimeSlot = new ArrayList<>();
        int startTime = 0 ;
        for(DaySchedule clinicTime : clinic.getClinicTimes()){

            String dayString = AppUtils.formatDate(date, "EEEE");

            if(clinicTime.getDay().equalsIgnoreCase(dayString)){
                startTime = clinicTime.getMorningTimeFrom() + 1;

                TimeSlot clinicClosedEvent = new TimeSlot(getString(R.string.text_clinic_closed),
                        clinic.getDisplayName(),
                        0,
                        clinicTime.getMorningTimeFrom(),
                        R.color.grey_600,
                        null);

                clinicTimeSlot.add(clinicClosedEvent);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDay.getTime());
                calendar.set(Calendar.MINUTE, clinicTime.getMorningTimeTo());



                // An evening start of 0 or less means a single session, so the closed span runs
                // from the morning end to midnight.
                if(clinicTime.getEveningTimeFrom() > 0){
                    int diff1 = clinicTime.getEveningTimeFrom() - clinicTime.getMorningTimeTo();

                    TimeSlot clinicClosedEvent1 = new TimeSlot(getString(R.string.text_clinic_closed),
                            clinic.getDisplayName(),
                            clinicTime.getMorningTimeTo(),
                            diff1,
                            R.color.grey_600,
                            null);

                    clinicTimeSlot.add(clinicClosedEvent1);


                    int diff = (60 * 24) - clinicTime.getEveningTimeTo() ;

                    TimeSlot appointmentDate = new TimeSlot(getString(R.string.text_clinic_closed),
                            clinic.getDisplayName(),
                            clinicTime.getEveningTimeTo(),
                            diff,
                            R.color.grey_600,
                            null);

                    clinicTimeSlot.add(appointmentDate);

                }else{

                    int diff = (60 * 24) - clinicTime.getMorningTimeTo();

                    TimeSlot appointmentDate = new TimeSlot(getString(R.string.text_clinic_closed),
                            clinic.getDisplayName(),
                            clinicTime.getMorningTimeTo(),
                            diff,
                            R.color.grey_600,
                            null);

                    clinicTimeSlot.add(appointmentDate);

                }

                break;
            }
        }


        // Every event stored for the day becomes a slot, with no filter on type. endTime2 tracks
        // the latest end plus one minute; for example, an event at 600 lasting 30 makes it 631.
        RealmResults<CalendarEvent> eventList = RealmController.getInstance()
                .getEventsForDay(null, selectDateValue, null);

        int endTime2 = 0 ;

        for(CalendarEvent item : eventList){

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.MINUTE, item.getMinutesFromMidnight());
            String formattedTime = AppUtils.formatDate(calendar.getTime(), "hh:mm aaa");

            if(endTime2 < item.getMinutesFromMidnight() + item.getDurationInMinutes() + 1){
                endTime2 = item.getMinutesFromMidnight() + item.getDurationInMinutes() + 1 ;
            }

            String title = "Online Appointment";

            // Events with a service get the service name, with Charges removed, plus the start
            // time. Events without a service keep the Online Appointment title.
            if(item.getService() != null){
                String serviceName = item.getService()
                        .getServiceName()
                        .replace("Charges", "");
                title = serviceName + " / " + formattedTime;
            }

            String location;

            // The patient name comes from the linked appointment when there is one, and from the
            // location otherwise.
            if(item.getAppointment() != null){
                location = String.format(Locale.getDefault(),
                        "%s\nTap to view details",
                        item.getAppointment().getPatientName());
            }else{
                location = String.format(Locale.getDefault(),
                        "%s\nTap to view details",
                        item.getLocation().getPatientName());
            }

            TimeSlot appointmentTimeSlot = new TimeSlot(title,
                    location,
                    item.getMinutesFromMidnight(),
                    item.getDurationInMinutes(),
                    R.color.colorPrimaryDark,
                    item);

            clinicTimeSlot.add(appointmentTimeSlot);
        }


        eventStore.putEvents(selectedDay.getTimeInMillis(), clinicTimeSlot);

        // A positive selectedTime extra sets the starting minute. Zero, negative or missing values
        // fall back to startTime. The result is then raised to endTime2 so it falls after every
        // existing event; with startTime 541 and endTime2 631, the start becomes 631.
        if(getIntent().hasExtra("selectedTime")){
            selectedMinute = getIntent().getIntExtra("selectedTime", 0);
            if(selectedMinute < 0){
                selectedMinute = 0 ;
            }

            if(selectedMinute == 0){
                selectedMinute = startTime;
            }

        }else{
            selectedMinute = startTime;
        }

        if(selectedMinute < endTime2){
            selectedMinute = endTime2;
        }

        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        dayView = findViewById(R.id.dayViewCalendarEvent);
        Calendar calendar = (Calendar) selectedDay.clone();
        List<View> hourLabelViewList = new ArrayList<>();
        // One label per hour, from DayView's start hour to its end hour inclusive, in the device's
        // short time format on the chosen day.
        for (int i = dayView.getStartHour(); i <= dayView.getEndHour(); i++) {
            calendar.set(Calendar.HOUR_OF_DAY, i);
            TextView hourLabel = (TextView) getLayoutInflater().inflate(
                    R.layout.item_event_hour_label, dayView, false);
            hourLabel.setText(formatter.format(calendar.getTime()));
            hourLabelViewList.add(hourLabel);
        }
        dayView.setHourLabelViewList(hourLabelViewList);

        // Slot views are built after the hour labels are set and after selectedMinute is final,
        // which the posted centering reads.
        reloadEvents();


        ScrollView scrollView = findViewById(R.id.scrollViewCalendarEvent);
        scrollView.post(() -> centerOnSelectedTime(scrollView));

        TextView selectedTimeTextView = findViewById(R.id.textViewCalenderEventTime);
        // Shows midnight of the chosen day until a scroll change runs updateTimeLabel.
        selectedTimeTextView.setText(AppUtils.formatDate(selectedDay.getTime(), "hh:mm aaa"));
        selectedTimeTextView.setClipToOutline(true);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Update the current selected time label as the user scrolls.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                () -> updateTimeLabel(scrollView, audioManager,
                        selectedTimeTextView));

        MaterialIcon addNewTime = findViewById(R.id.iconCalenderEventTimeAddTime);
        MaterialIcon subTime = findViewById(R.id.iconCalenderEventTimeSubTime);

        // Each tap moves the scroll by one minute's height, which in turn fires the scroll
        // listener.
        addNewTime.setOnClickListener(view -> stepTimeForward(scrollView, view));
        subTime.setOnClickListener(view -> stepTimeBackward(scrollView, view));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu_done; adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // it is back button from toolbar
            // so close this activity
            finish();
        }else if (item.getItemId() == R.id.action_done){
            // The result extra has the same name as the one onCreate reads and holds minutes after
            // midnight.
            Intent intent = new Intent();
            intent.putExtra("selectedTime", selectedMinute);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
