package in.lanbemex.android.UIManager.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One day as a column of half hours, one dp per minute, with a one-dp line after every half hour
 * (so minute m sits m + m / 30 dp below the start hour). Hour labels sit on the left at their hour
 * lines; event views fill the rest of the width between their start and end minutes. Event views
 * replaced by setEventViews are kept for reuse (getRecycledEventViews).
 */
public class DayView extends ViewGroup {
    public static final int START_HOUR = 0;
    public static final int END_HOUR = 23;
    /** dp per minute. */
    public static final int PIXEL_PER_MINUTE = 1;

    public final float density;
    public final int dividerHeight;
    public final Paint linePaint = new Paint();
    public List<View> hourLabelViews = new ArrayList<>();
    public List<View> eventViews = new ArrayList<>();
    public List<EventBounds> eventBounds = new ArrayList<>();
    public List<View> recycledEventViews = new ArrayList<>();
    public int labelWidth = 0;

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        dividerHeight = Math.max(1, Math.round(density));
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(dividerHeight);
        setWillNotDraw(false);
    }

    public int getPixelPerMinute() {
        return PIXEL_PER_MINUTE;
    }

    public int getStartHour() {
        return START_HOUR;
    }

    public int getEndHour() {
        return END_HOUR;
    }

    /** Height in pixels of the 30 minutes of a half hour, without its line. */
    public int getUsableHalfHourHeight() {
        return Math.round(30 * PIXEL_PER_MINUTE * density);
    }

    /** Top of the given hour's line, in pixels from the top of this view. */
    public int getHourPosition(int hour) {
        return (hour - START_HOUR) * 2 * (getUsableHalfHourHeight() + dividerHeight);
    }

    public int getMinutePosition(int minute) {
        int fromStart = Math.max(0, minute - START_HOUR * 60);
        return (fromStart / 30) * (getUsableHalfHourHeight() + dividerHeight) + Math.round((fromStart % 30) * PIXEL_PER_MINUTE * density);
    }

    public List<View> getRecycledEventViews() {
        return recycledEventViews;
    }

    /** Replaces the events; views and bounds match by index. Null lists clear the day. */
    public void setEventViews(List<View> views, List<EventBounds> bounds) {
        for (View old : eventViews) {
            removeView(old);
        }
        recycledEventViews = new ArrayList<>(eventViews);
        eventViews = views != null ? views : new ArrayList<>();
        eventBounds = bounds != null ? bounds : new ArrayList<>();
        recycledEventViews.removeAll(eventViews);
        for (View view : eventViews) {
            if (view.getParent() == null) {
                addView(view);
            }
        }
        requestLayout();
    }

    public void setHourLabelViewList(List<View> labels) {
        for (View old : hourLabelViews) {
            removeView(old);
        }
        hourLabelViews = labels != null ? labels : new ArrayList<>();
        for (View label : hourLabelViews) {
            addView(label);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getHourPosition(END_HOUR + 1);
        labelWidth = 0;
        for (View label : hourLabelViews) {
            label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labelWidth = Math.max(labelWidth, label.getMeasuredWidth());
        }
        for (int i = 0; i < eventViews.size() && i < eventBounds.size(); i++) {
            EventBounds bounds = eventBounds.get(i);
            int eventHeight = Math.max(0, getMinutePosition(bounds.endMinute) - getMinutePosition(bounds.startMinute));
            eventViews.get(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - labelWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(eventHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < hourLabelViews.size(); i++) {
            View label = hourLabelViews.get(i);
            int top = getHourPosition(START_HOUR + i);
            label.layout(0, top, label.getMeasuredWidth(), top + label.getMeasuredHeight());
        }
        for (int i = 0; i < eventViews.size() && i < eventBounds.size(); i++) {
            View event = eventViews.get(i);
            int top = getMinutePosition(eventBounds.get(i).startMinute);
            event.layout(labelWidth, top, labelWidth + event.getMeasuredWidth(), top + event.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int halfHour = 0; halfHour <= (END_HOUR + 1 - START_HOUR) * 2; halfHour++) {
            float y = halfHour * (getUsableHalfHourHeight() + dividerHeight);
            canvas.drawLine(labelWidth, y, getWidth(), y, linePaint);
        }
    }

    /** Start and end of an event, in minutes of the day. */
    public static class EventBounds {
        public final int startMinute;
        public final int endMinute;

        public EventBounds(int startMinute, int endMinute) {
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }
    }
}
