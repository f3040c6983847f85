/*
 * Holds one day's clinic hours as a morning and an evening window, stored under the class name
 * ClinicTime. Each window has a start time, an end time, a slot count and a derived slot duration.
 * Every public setter of a window's start, end or count recomputes that window's duration at once,
 * so the duration matches the last values written through those setters. fromMap and toMap convert
 * to and from a string-keyed map, and toString renders toMap as pretty-printed JSON with Gson.
 */
package app.clinic3;

import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.app_clinic3_DayScheduleRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.RealmObjectProxy;
import app.util.AppUtils;

@io.realm.annotations.RealmClass(name = "ClinicTime")
public class DaySchedule extends RealmObject implements app_clinic3_DayScheduleRealmProxyInterface {

    public String day;

    public int dayIndex;

    /**
     * Start and end hold -1 after construction; the class only subtracts them, so any consistent
     * unit works.
     */
    public int morningTimeFrom;

    public int morningTimeTo;

    public int morningSlotCount;

    /**
     * Derived field with no public setter: recalcMorningSlotDuration overwrites it whenever a
     * morning setter runs.
     */
    public int morningSlotDuration;

    public int eveningTimeFrom;

    public int eveningTimeTo;

    public int eveningSlotCount;

    public int eveningSlotDuration;

    /**
     * Persisted under the column name isSelected, the same key that fromMap and toMap use.
     */
    @io.realm.annotations.RealmField(name = "isSelected")
    public boolean selected;

    public DaySchedule() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }

        // Durations start at 0 here rather than the 5 that a recalc would store, so a fresh
        // instance reports 0 until its first window setter runs.
        this.realmSet$morningTimeFrom(-1);
        this.realmSet$morningTimeTo(-1);
        this.realmSet$morningSlotCount(0);
        this.realmSet$morningSlotDuration(0);

        this.realmSet$eveningTimeFrom(-1);
        this.realmSet$eveningTimeTo(-1);
        this.realmSet$eveningSlotCount(0);
        this.realmSet$eveningSlotDuration(0);
    }

    /**
     * Each numeric key passes 0L to AppUtils.firstNonNull as the fallback, then goes through
     * toString and Long.valueOf before narrowing to int. Values must therefore print as whole
     * numbers: 540 or "540" parse, while 540.0 makes Long.valueOf throw NumberFormatException. Any
     * slot-duration keys in the map are ignored, and the durations are recomputed from the loaded
     * times and counts.
     */
    public static DaySchedule fromMap(Map<String, Object> map) {
        DaySchedule schedule = new DaySchedule();
        schedule.setDayIndex(Long.valueOf(AppUtils.firstNonNull(map.get("dayIndex"), 0L).toString()).intValue());
        schedule.setDay((String) map.get("day"));
        schedule.setMorningTimeFrom(Long.valueOf(AppUtils.firstNonNull(map.get("morningTimeFrom"), 0L).toString()).intValue());
        schedule.setMorningTimeTo(Long.valueOf(AppUtils.firstNonNull(map.get("morningTimeTo"), 0L).toString()).intValue());
        schedule.setMorningSlotCount(Long.valueOf(AppUtils.firstNonNull(map.get("morningSlotCount"), 0L).toString()).intValue());
        schedule.recalcMorningSlotDuration();
        schedule.setEveningTimeFrom(Long.valueOf(AppUtils.firstNonNull(map.get("eveningTimeFrom"), 0L).toString()).intValue());
        schedule.setEveningTimeTo(Long.valueOf(AppUtils.firstNonNull(map.get("eveningTimeTo"), 0L).toString()).intValue());
        schedule.setEveningSlotCount(Long.valueOf(AppUtils.firstNonNull(map.get("eveningSlotCount"), 0L).toString()).intValue());
        schedule.recalcEveningSlotDuration();
        // The cast unboxes into setSelected(boolean), so a missing or null isSelected entry throws
        // NullPointerException.
        schedule.setSelected((Boolean)map.get("isSelected"));
        return schedule;
    }

    /**
     * Slot durations are recomputed here instead of being read from the fields, and each is
     * written only when its window is positive and its count is above zero. For 540 to 780 with 4
     * slots the entry is 240 / 4 = 60, while an empty window emits no duration key even though the
     * field holds 5.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("dayIndex", this.realmGet$dayIndex());
        map.put("day", this.realmGet$day());
        map.put("morningTimeFrom", this.realmGet$morningTimeFrom());
        map.put("morningTimeTo", this.realmGet$morningTimeTo());
        map.put("morningSlotCount", this.realmGet$morningSlotCount());
        int timeInterval = this.realmGet$morningTimeTo() - this.realmGet$morningTimeFrom();
        if (timeInterval > 0 && this.realmGet$morningSlotCount() > 0)
            map.put("morningSlotDuration", timeInterval / this.realmGet$morningSlotCount());
        map.put("eveningTimeFrom", this.realmGet$eveningTimeFrom());
        map.put("eveningTimeTo", this.realmGet$eveningTimeTo());
        map.put("eveningSlotCount", this.realmGet$eveningSlotCount());
        timeInterval = this.realmGet$eveningTimeTo() - this.realmGet$eveningTimeFrom();
        if (timeInterval > 0 && this.realmGet$eveningSlotCount() > 0)
            map.put("eveningSlotDuration", timeInterval / this.realmGet$eveningSlotCount());
        map.put("isSelected", this.realmGet$selected());
        return map;
    }

    public String getDay() {
        return this.realmGet$day();
    }

    public int getDayIndex() {
        return this.realmGet$dayIndex();
    }

    public int getEveningSlotCount() {
        return this.realmGet$eveningSlotCount();
    }

    public int getEveningSlotDuration() {
        return this.realmGet$eveningSlotDuration();
    }

    public int getEveningTimeFrom() {
        return this.realmGet$eveningTimeFrom();
    }

    public int getEveningTimeTo() {
        return this.realmGet$eveningTimeTo();
    }

    public int getMorningSlotCount() {
        return this.realmGet$morningSlotCount();
    }

    public int getMorningSlotDuration() {
        return this.realmGet$morningSlotDuration();
    }

    public int getMorningTimeFrom() {
        return this.realmGet$morningTimeFrom();
    }

    public int getMorningTimeTo() {
        return this.realmGet$morningTimeTo();
    }


    public boolean isSelected() {
        return this.realmGet$selected();
    }

    public void setDay(String day) {
        this.realmSet$day(day);
    }

    public void setDayIndex(int dayIndex) {
        this.realmSet$dayIndex(dayIndex);
    }

    public void setEveningSlotCount(int eveningSlotCount) {
        this.realmSet$eveningSlotCount(eveningSlotCount);
        this.recalcEveningSlotDuration();
    }

    /**
     * Divides the window length by the slot count using integer division, so 1020 to 1270 with 4
     * slots gives 250 / 4 = 62 and drops the remainder. A zero or negative window, such as the -1
     * to -1 default, or a count of 0 stores 5 instead, which also avoids dividing by zero.
     */
    public final void recalcEveningSlotDuration() {
        int timeInterval = this.realmGet$eveningTimeTo() - this.realmGet$eveningTimeFrom();
        if (timeInterval > 0 && this.realmGet$eveningSlotCount() > 0)
            this.realmSet$eveningSlotDuration(timeInterval / this.realmGet$eveningSlotCount());
        else
            this.realmSet$eveningSlotDuration(5); // default appointment duration
    }

    /**
     * Writing a start before its end can pass through a negative window, which briefly stores 5;
     * the duration settles once the end and the count are written.
     */
    public void setEveningTimeFrom(int eveningTimeFrom) {
        this.realmSet$eveningTimeFrom(eveningTimeFrom);
        this.recalcEveningSlotDuration();
    }

    public void setEveningTimeTo(int eveningTimeTo) {
        this.realmSet$eveningTimeTo(eveningTimeTo);
        this.recalcEveningSlotDuration();
    }

    public void setMorningSlotCount(int morningSlotCount) {
        this.realmSet$morningSlotCount(morningSlotCount);
        this.recalcMorningSlotDuration();
    }

    /**
     * Applies the same rule as the evening window to the morning fields: 540 to 780 with 3 slots
     * stores 240 / 3 = 80, otherwise 5.
     */
    public final void recalcMorningSlotDuration() {
        int timeInterval = this.realmGet$morningTimeTo() - this.realmGet$morningTimeFrom();
        if (timeInterval > 0 && this.realmGet$morningSlotCount() > 0)
            this.realmSet$morningSlotDuration(timeInterval / this.realmGet$morningSlotCount());
        else
            this.realmSet$morningSlotDuration(5); // default appointment duration
    }

    public void setMorningTimeFrom(int morningTimeFrom) {
        this.realmSet$morningTimeFrom(morningTimeFrom);
        this.recalcMorningSlotDuration();
    }

    public void setMorningTimeTo(int morningTimeTo) {
        this.realmSet$morningTimeTo(morningTimeTo);
        this.recalcMorningSlotDuration();
    }

    public void setSelected(boolean selected) {
        this.realmSet$selected(selected);
    }

    /**
     * Renders toMap rather than the raw fields, so the durations appear only under toMap's
     * conditions. Any exception is printed and an empty string is returned instead of propagating.
     */
    @Override
    public String toString() {
        try {
            return new GsonBuilder().setPrettyPrinting().create().toJson(this.toMap());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Realm proxy accessors
    @Override
    public int realmGet$morningSlotCount() {
        return morningSlotCount;
    }

    @Override
    public boolean realmGet$selected() {
        return selected;
    }

    @Override
    public String realmGet$day() {
        return day;
    }

    @Override
    public int realmGet$eveningTimeTo() {
        return eveningTimeTo;
    }

    @Override
    public void realmSet$eveningSlotDuration(int eveningSlotDuration) {
        this.eveningSlotDuration = eveningSlotDuration;
    }

    @Override
    public int realmGet$morningSlotDuration() {
        return morningSlotDuration;
    }

    @Override
    public void realmSet$eveningSlotCount(int eveningSlotCount) {
        this.eveningSlotCount = eveningSlotCount;
    }

    @Override
    public void realmSet$morningSlotCount(int morningSlotCount) {
        this.morningSlotCount = morningSlotCount;
    }

    @Override
    public void realmSet$eveningTimeFrom(int eveningTimeFrom) {
        this.eveningTimeFrom = eveningTimeFrom;
    }

    @Override
    public void realmSet$morningSlotDuration(int morningSlotDuration) {
        this.morningSlotDuration = morningSlotDuration;
    }

    @Override
    public void realmSet$morningTimeFrom(int morningTimeFrom) {
        this.morningTimeFrom = morningTimeFrom;
    }

    @Override
    public void realmSet$day(String day) {
        this.day = day;
    }

    @Override
    public int realmGet$morningTimeTo() {
        return morningTimeTo;
    }

    @Override
    public int realmGet$eveningTimeFrom() {
        return eveningTimeFrom;
    }

    @Override
    public int realmGet$eveningSlotCount() {
        return eveningSlotCount;
    }

    @Override
    public int realmGet$eveningSlotDuration() {
        return eveningSlotDuration;
    }

    @Override
    public void realmSet$dayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    @Override
    public int realmGet$dayIndex() {
        return dayIndex;
    }

    @Override
    public void realmSet$eveningTimeTo(int eveningTimeTo) {
        this.eveningTimeTo = eveningTimeTo;
    }

    @Override
    public void realmSet$morningTimeTo(int morningTimeTo) {
        this.morningTimeTo = morningTimeTo;
    }

    @Override
    public int realmGet$morningTimeFrom() {
        return morningTimeFrom;
    }

    @Override
    public void realmSet$selected(boolean selected) {
        this.selected = selected;
    }
}
