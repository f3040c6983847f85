/*
 * Shows a scrollable, month-by-month calendar grid between a minimum and a maximum date, with
 * month headers, weekday alignment, event indicators and single or multiple day selection.
 * populateCalendar builds the flat days list of CalendarDay cells on a CalendarWorker background
 * thread. It then posts back through handler to install a DayAdapter and a seven-column
 * GridLayoutManager, whose span lookup reads each cell's spanSize. The adapter, selectDay and
 * clearSelection all read and change the same days list and its selection flags. minDate, maxDate
 * and the inflated RecyclerView must all be in place before populateCalendar runs.
 */
package in.lanbemex.android.UIManager.customView;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.CalendarEvent;
import app.data.RealmController;
import app.util.AppUtils;

import in.lanbemex.android.CalendarActivity;
import in.lanbemex.android.R;

import io.realm.RealmResults;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {

  /**
   * One flat list holding month headers, leading blank cells and real days in display order;
   * adapter positions index straight into it.
   */
  public final LinkedList<CalendarDay> days = new LinkedList<>();
  public RecyclerView calendarView;
  public Date maxDate;
  public Date minDate;
  public DateFormatSymbols dateFormatSymbols;
  public DayAdapter adapter;
  /**
   * SINGLE unless changed; selectDay reads it on every tap, so switching it takes effect on the
   * next selection without a rebuild.
   */
  public DateSelectionType dateSelectionType = DateSelectionType.SINGLE;
  public CalendarWorker calendarWorker;
  public OnDateClickListener onDateClickListener;
  /**
   * Created when the view is constructed, so it posts to that thread's looper; the worker uses it
   * to hand the finished list back for adapter setup.
   */
  public final Handler handler = new Handler();

  public CustomCalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs, 0, 0);
  }

  /**
   * Resets every cell's selected flag, including headers and blanks, then tells the adapter only
   * if one is attached, which is not yet the case before the worker's post has run.
   */
  public void clearSelection() {
    for (CalendarDay day : days) {
      day.setSelected(false);
    }
    if (calendarView.getAdapter() != null) {
      calendarView.getAdapter().notifyDataSetChanged();
    }
  }

  public RecyclerView getCalendarView() {
    return calendarView;
  }

  public DateSelectionType getDateSelectionType() {
    return dateSelectionType;
  }

  public Date getMaxDate() {
    return maxDate;
  }

  public Date getMinDate() {
    return minDate;
  }

  public void refresh() {
    populateCalendar();
  }

  public void setDateSelectionType(DateSelectionType dateSelectionType) {
    this.dateSelectionType = dateSelectionType;
  }

  public void setMaxDate(Date maxDate) {
    this.maxDate = maxDate;
  }

  public void setMinDate(Date minDate) {
    this.minDate = minDate;
  }

  public void setOnDateClickListener(OnDateClickListener onDateClickListener) {
    this.onDateClickListener = onDateClickListener;
  }

  /**
   * Both minDate and maxDate must be set first, since Calendar.setTime needs a non-null Date.
   */
  public final void populateCalendar() {
    final Calendar minCal = Calendar.getInstance();
    minCal.setTime(getMinDate());
    // The range is widened to whole months: minCal starts at midnight on the first of minDate's
    // month, so earlier days in that month are built too and are greyed out later by the adapter.
    minCal.set(Calendar.DAY_OF_MONTH, 1);
    minCal.set(Calendar.HOUR_OF_DAY, 0);
    minCal.set(Calendar.MINUTE, 0);
    minCal.set(Calendar.SECOND, 0);
    minCal.set(Calendar.MILLISECOND, 0);

    final Calendar maxCal = Calendar.getInstance();
    maxCal.setTime(getMaxDate());
    // maxCal moves to the last day of maxDate's month, e.g. maxDate 10 May gives 31 May, so the
    // loop covers the full final month.
    maxCal.set(Calendar.DAY_OF_MONTH, maxCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    maxCal.set(Calendar.HOUR_OF_DAY, 0);
    maxCal.set(Calendar.MINUTE, 0);
    maxCal.set(Calendar.SECOND, 0);
    maxCal.set(Calendar.MILLISECOND, 0);

    // Each call creates and starts a new worker thread for the build.
    calendarWorker = new CalendarWorker(CustomCalendarView.class.getSimpleName());
    Runnable task = new Runnable() {
      @Override
      public void run() {
        final LinkedList<CalendarDay> built = new LinkedList<>();
        int dayIndex = 0;
        // The test is inclusive, so the last day of maxDate's month is added too; for a minDate of
        // 15 March and that 10 May example the list spans 1 March to 31 May with three headers.
        while (minCal.getTime().before(maxCal.getTime()) || minCal.getTime().equals(maxCal.getTime())) {
          int day = minCal.get(Calendar.DAY_OF_MONTH);
          int weekday = minCal.get(Calendar.DAY_OF_WEEK);
          // A new month is detected by its first day, so a header and alignment blank always come
          // before the month's real days.
          if (day == 1) {
            // month header spanning the whole row
            CalendarDay dayData = new CalendarDay(-1, false, minCal.getTime());
            // A span of 7 fills the whole row of the seven-column grid, so the header sits alone
            // and the next cell starts a fresh row.
            dayData.setSpanSize(7);
            dayData.setEnabled(false);
            dayData.setHeader(true);
            built.add(dayData);

            // blank cell so the first day lands in its weekday column (weeks start on Monday)
            CalendarDay blankData = new CalendarDay(-1, false, null);
            // Calendar.SUNDAY is 1 and MONDAY is 2, so subtracting 2 gives the count of cells
            // before the first day in a Monday-first week: Wednesday (4) gives 2 blanks, Monday
            // gives 0, and Sunday gives -1, which wraps to 6.
            int span = weekday - 2;
            if (span < 0) {
              span += 7;
              blankData.setSpanSize(span);
            } else {
              blankData.setSpanSize(span);
            }

            // A zero span would be a cell with no width, so a blank is added only when the month
            // does not start on a Monday.
            if (blankData.getSpanSize() > 0) {
              blankData.setEnabled(false);
              built.add(blankData);
            }
          }
          // dayIndex counts only real days from 0, while headers and blanks carry -1, so it
          // differs from the list position.
          CalendarDay dayData = new CalendarDay(dayIndex, false, minCal.getTime());
          dayData.setEnabled(true);
          built.add(dayData);
          dayIndex++;
          minCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Adapter and layout work must happen on the view's thread, so it is posted back only
        // after the whole list has been built.
        handler.post(new Runnable() {
          @Override
          public void run() {
            days.clear();
            days.addAll(built);
            adapter = new DayAdapter();
            GridLayoutManager manager = new GridLayoutManager(calendarView.getContext(), 7);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
              @Override
              public int getSpanSize(int position) {
                // Lets headers take the full row and blanks take their computed width; every other
                // cell keeps the default span of 1.
                return adapter.spanSizeAt(position);
              }
            });
            calendarView.setLayoutManager(manager);
            calendarView.setAdapter(adapter);
          }
        });
        Looper.myLooper().quit();
      }
    };

    // start() must come before prepare(), because HandlerThread.getLooper returns null until the
    // thread is running; prepare() must also come before postTask(), or the worker's handler is
    // still null.
    calendarWorker.start();
    CalendarWorker.prepare(calendarWorker);
    CalendarWorker.postTask(calendarWorker, task);
  }

  /**
   * day is a Calendar.DAY_OF_WEEK value, which indexes getWeekdays directly; the name is cut to at
   * most three letters, e.g. "Monday" becomes "Mon".
   */
  public String getShortWeekday(int day) {
    if (dateFormatSymbols == null) {
      dateFormatSymbols = DateFormatSymbols.getInstance(Locale.US);
    }
    String weekday = dateFormatSymbols.getWeekdays()[day];
    return weekday.substring(0, Math.min(weekday.length(), 3));
  }

  /**
   * month is a zero-based Calendar.MONTH value, e.g. 0 gives "January", always in US English.
   */
  public String getMonthName(int month) {
    if (dateFormatSymbols == null) {
      dateFormatSymbols = DateFormatSymbols.getInstance(Locale.US);
    }
    return dateFormatSymbols.getMonths()[month];
  }

  public final void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // US symbols are fixed here, so weekday and month labels stay in English whatever the device
    // locale.
    dateFormatSymbols = DateFormatSymbols.getInstance(Locale.US);
    ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.layout_custom_calendar, this);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    // The RecyclerView is looked up only after inflation finishes; populateCalendar and
    // clearSelection depend on it being non-null.
    calendarView = findViewById(R.id.recyclerViewCustomCalendar);
  }

  public enum DateSelectionType {
    MULTIPLE,
    SINGLE
  }

  /**
   * One grid cell: a header (date set, disabled, span 7), a blank (no date, disabled, span of the
   * offset) or a real day (enabled, span 1).
   */
  public static class CalendarDay {
    public boolean enabled;
    public boolean header;
    public boolean selected;
    public Date date;
    public int spanSize = 1;
    public int dayIndex;

    public CalendarDay(int dayIndex, boolean selected, Date date) {
      this.dayIndex = dayIndex;
      this.selected = selected;
      this.date = date;
    }

    public Date getDate() {
      return date;
    }

    public int getSpanSize() {
      return spanSize;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public boolean isHeader() {
      return header;
    }

    public boolean isSelected() {
      return selected;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public void setHeader(boolean header) {
      this.header = header;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    public void setSpanSize(int spanSize) {
      this.spanSize = spanSize;
    }
  }

  /**
   * Both callbacks run after selectDay, so the passed day already shows its new selected state.
   */
  public interface OnDateClickListener {
    void onDateLongClick(CalendarDay date);

    void onDateClick(CalendarDay date);
  }

  public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder>  {
    /**
     * Taken once when the adapter is built, so the today highlight follows the date of the last
     * populateCalendar call rather than the current clock.
     */
    public final int todayKey = AppUtils.dateToInt(new Date());

    @Override
    public void onBindViewHolder(final DayViewHolder holder, int position) {
      final CalendarDay day = days.get(position);
      // Holders are recycled, so every branch below resets background, clickability, focus,
      // visibility and indicators to avoid carrying a previous cell's look.
      holder.itemView.setBackground(null);
      if (day.isHeader()) {
        holder.itemView.setClickable(false);
        holder.itemView.setFocusable(false);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setVisibility(VISIBLE);

        Calendar cal = Calendar.getInstance();
        cal.setTime(day.getDate());

        // Headers show the year in the day label and the month name in the date label, with both
        // indicators hidden.
        String month = getMonthName(cal.get(Calendar.MONTH));
        long year = cal.get(Calendar.YEAR);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        holder.getDayLabel().setTextColor(getResources().getColor(R.color.grey_500));
        holder.getDateLabel().setTextColor(getResources().getColor(R.color.grey_600));
        holder.getDayLabel().setText(Long.toString(year));
        holder.getDateLabel().setText(month);
        holder.getAppointmentIndicator().setVisibility(View.GONE);
        holder.getHolidayIndicator().setVisibility(View.GONE);

      } else {
        // A real day has a date; a blank has none and falls to the invisible branch at the end.
        if (day.getDate() != null) {
          final int dateKey = AppUtils.dateToInt(day.getDate());

          holder.itemView.setClickable(true);
          holder.itemView.setFocusable(true);
          holder.itemView.setVisibility(View.VISIBLE);

          // A query runs for each bound day, keyed by the same dateToInt value used for the today
          // check.
          RealmResults<CalendarEvent> data =
              RealmController.getInstance().getEventsForDay(null, dateKey, null);

          // The filter passes the field name eventType with the enum constant's name(), and the
          // indicator stays GONE unless the result is above zero; holidays are checked the same
          // way below.
          if (data.where().equalTo("eventType",
              CalendarActivity.EventType.APPOINTMENT.name()).count() > 0L) {
            holder.getAppointmentIndicator().setVisibility(View.VISIBLE);
          } else {
            holder.getAppointmentIndicator().setVisibility(View.GONE);
          }
          if (data.where().equalTo("eventType",
              CalendarActivity.EventType.HOLIDAY.name()).count() > 0L) {
            holder.getHolidayIndicator().setVisibility(View.VISIBLE);
          } else {
            holder.getHolidayIndicator().setVisibility(View.GONE);
          }

          Calendar cal = Calendar.getInstance();
          cal.setTime(day.getDate());

          final int date = cal.get(Calendar.DATE);
          final String weekday = getShortWeekday(cal.get(Calendar.DAY_OF_WEEK));
          holder.getDayLabel().setText(weekday);
          holder.getDateLabel().setText(String.valueOf(date));
          cal.clear();

          // Only enabled days whose key is at least minDate's key get colours and click handlers;
          // days from the start of minDate's month before that key are greyed and made inert.
          if (AppUtils.dateToInt(day.getDate()) >=
              AppUtils.dateToInt(minDate) && day.isEnabled()) {
            if (dateKey == todayKey) {
              holder.itemView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
              holder.getDayLabel().setTextColor(getResources().getColor(R.color.colorWhite80));
              holder.getDateLabel().setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
              holder.itemView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
              holder.getDayLabel().setTextColor(getResources().getColor(R.color.colorSecondaryText));
              holder.getDateLabel().setTextColor(getResources().getColor(R.color.colorPrimaryText));
            }
            // Applied after the today colour, so a selected day shows the selection colour even
            // when it is today, in dark text that reads on it.
            if (day.isSelected()) {
              holder.itemView.setBackgroundColor(getResources().getColor(R.color.blue_grey_200));
              holder.getDayLabel().setTextColor(getResources().getColor(R.color.colorSecondaryText));
              holder.getDateLabel().setTextColor(getResources().getColor(R.color.colorSecondaryText));
            }
            holder.itemView.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View view) {
                // Selection is updated before the listener runs, so the callback observes the new
                // state.
                selectDay(day);
                if (onDateClickListener != null) {
                  onDateClickListener.onDateClick(day);
                }
              }
            });
            holder.itemView.setOnLongClickListener(new OnLongClickListener() {
              @Override
              public boolean onLongClick(View view) {
                selectDay(day);
                if (onDateClickListener != null) {
                  onDateClickListener.onDateLongClick(day);
                }
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
              }
            });
          } else {
            holder.getDayLabel().setTextColor(getResources().getColor(R.color.grey_400));
            holder.getDateLabel().setTextColor(getResources().getColor(R.color.grey_500));
            holder.itemView.setBackgroundColor(getResources().getColor(R.color.grey_100));

            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
          }
        } else {
          holder.itemView.setClickable(false);
          holder.itemView.setFocusable(false);
          holder.itemView.setOnClickListener(null);

          // INVISIBLE rather than GONE keeps the cell's space in the grid, which the alignment
          // offset relies on.
          holder.itemView.setVisibility(View.INVISIBLE);
          holder.itemView.setBackgroundColor(Color.TRANSPARENT);
          holder.getAppointmentIndicator().setVisibility(View.GONE);
          holder.getHolidayIndicator().setVisibility(View.GONE);
        }
      }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_custom_calendar_date, parent, false);
      return new DayViewHolder(view);
    }

    @Override
    public int getItemCount() {
      return days.size();
    }

    /**
     * Read by the GridLayoutManager's span lookup; it must agree with the list's order, so each
     * row's spans add up to 7.
     */
    public int spanSizeAt(int position) {
      return days.get(position).getSpanSize();
    }

    /**
     * Disabled cells and dateless blanks are ignored; MULTIPLE toggles only the tapped day, while
     * SINGLE clears every flag first so exactly one day stays selected.
     */
    public final void selectDay(CalendarDay day) {
      if (day.isEnabled() && day.getDate() != null) {
        if (dateSelectionType == DateSelectionType.MULTIPLE) {
          day.setSelected(!day.isSelected());
          calendarView.getAdapter().notifyDataSetChanged();
        } else {
          for (CalendarDay item : days) {
            item.setSelected(false);
          }
          day.setSelected(true);
          calendarView.getAdapter().notifyDataSetChanged();
        }
      }
    }

    /**
     * The four views are looked up once per inflated item and reused on each bind.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
      public final TextView dayLabel;
      public final TextView dateLabel;
      public final View holidayIndicator;
      public final View appointmentIndicator;

      TextView getDayLabel() {
        return dayLabel;
      }

      TextView getDateLabel() {
        return dateLabel;
      }

      View getAppointmentIndicator() {
        return appointmentIndicator;
      }

      View getHolidayIndicator() {
        return holidayIndicator;
      }

      public DayViewHolder(View itemView) {
        super(itemView);
        dayLabel = itemView.findViewById(R.id.textViewCustomCalendarDay);
        dateLabel = itemView.findViewById(R.id.textViewCustomCalendarDate);
        holidayIndicator = itemView.findViewById(R.id.viewHolidayIndicator);
        appointmentIndicator = itemView.findViewById(R.id.viewAppointmentIndicator);
      }
    }
  }

  /**
   * A background thread with its own looper, whose handler is created on that looper after start;
   * postTask fails while handler is still null.
   */
  public static class CalendarWorker extends HandlerThread {
    public Handler handler;

    public CalendarWorker(String name) {
      super(name);
    }

    public static void prepare(CalendarWorker worker) {
      worker.createHandler();
    }

    public static void postTask(CalendarWorker worker, Runnable task) {
      worker.post2(task);
    }

    public final void post2(Runnable task) {
      handler.post(task);
    }

    public final void createHandler() {
      handler = new Handler(getLooper());
    }
  }
}
