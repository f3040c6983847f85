package store;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the events shown in a day view, one entry per calendar day. Any time within a day
 * (in milliseconds) finds that day's entry.
 */
public class EventStore<V> {

    private final Map<Long, V> eventsByDay = new HashMap<>();

    public V getEvents(long timeInMillis) {
        return eventsByDay.get(dayOf(timeInMillis));
    }

    public void putEvents(long timeInMillis, V events) {
        eventsByDay.put(dayOf(timeInMillis), events);
    }

    private static long dayOf(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
