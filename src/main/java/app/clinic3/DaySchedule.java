package app.clinic3;

import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.t1_2;

import java.util.HashMap;
import java.util.Map;

import proxy.Initializable;
import app.util.AppUtils;

/**
 * Holds one weekday's morning and evening slot windows, with each slot duration derived from its
 * window and count.
 */
@io.realm.annotations.RealmClass(name = "ClinicTime")
public class DaySchedule extends RealmObject implements t1_2 {

    public String day;

    public int dayIndex;

    public int morningTimeFrom;

    public int morningTimeTo;

    public int morningSlotCount;

    public int morningSlotDuration;

    public int eveningTimeFrom;

    public int eveningTimeTo;

    public int eveningSlotCount;

    public int eveningSlotDuration;

    @io.realm.annotations.RealmField(name = "isSelected")
    public boolean selected;

    public DaySchedule() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }

        // Times start at -1 and counts at 0, so a new schedule has no window and each duration
        // falls back to the default of 5 until both ends and a count are set.
        this.Z5(-1);
        this.p4(-1);
        this.S4(0);
        this.T8(0);

        this.T5(-1);
        this.k5(-1);
        this.S1(0);
        this.K6(0);
    }

    public static DaySchedule fromMap(Map<String, Object> map) {
        DaySchedule schedule = new DaySchedule();
        // Numbers are read through toString and Long.valueOf so Integer, Long or Double-free
        // numeric values all parse; a missing key becomes 0.
        schedule.setDayIndex(Long.valueOf(AppUtils.firstNonNull(map.get("dayIndex"), 0L).toString()).intValue());
        schedule.setDay((String) map.get("day"));
        schedule.setMorningTimeFrom(Long.valueOf(AppUtils.firstNonNull(map.get("morningTimeFrom"), 0L).toString()).intValue());
        schedule.setMorningTimeTo(Long.valueOf(AppUtils.firstNonNull(map.get("morningTimeTo"), 0L).toString()).intValue());
        schedule.setMorningSlotCount(Long.valueOf(AppUtils.firstNonNull(map.get("morningSlotCount"), 0L).toString()).intValue());
        // Recalculated after all three morning values are set, since each setter also recalculates
        // and an earlier call sees the other fields at their old values.
        schedule.recalcMorningSlotDuration();
        schedule.setEveningTimeFrom(Long.valueOf(AppUtils.firstNonNull(map.get("eveningTimeFrom"), 0L).toString()).intValue());
        schedule.setEveningTimeTo(Long.valueOf(AppUtils.firstNonNull(map.get("eveningTimeTo"), 0L).toString()).intValue());
        schedule.setEveningSlotCount(Long.valueOf(AppUtils.firstNonNull(map.get("eveningSlotCount"), 0L).toString()).intValue());
        schedule.recalcEveningSlotDuration();
        // A missing "isSelected" key yields null, which throws when unboxed to boolean.
        schedule.setSelected((Boolean)map.get("isSelected"));
        return schedule;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("dayIndex", this.j4());
        map.put("day", this.C7());
        map.put("morningTimeFrom", this.q4());
        map.put("morningTimeTo", this.a7());
        map.put("morningSlotCount", this.B1());
        // The duration is written only for a positive window and count; otherwise the key is left
        // out rather than sent as the fallback 5. For 540 to 720 with 6 slots it is 30.
        int timeInterval = this.a7() - this.q4();
        if (timeInterval > 0 && this.B1() > 0)
            map.put("morningSlotDuration", timeInterval / this.B1());
        map.put("eveningTimeFrom", this.b9());
        map.put("eveningTimeTo", this.G6());
        map.put("eveningSlotCount", this.h4());
        timeInterval = this.G6() - this.b9();
        if (timeInterval > 0 && this.h4() > 0)
            map.put("eveningSlotDuration", timeInterval / this.h4());
        map.put("isSelected", this.C3());
        return map;
    }

    public String getDay() {
        return this.C7();
    }

    public int getDayIndex() {
        return this.j4();
    }

    public int getEveningSlotCount() {
        return this.h4();
    }

    public int getEveningSlotDuration() {
        return this.i1();
    }

    public int getEveningTimeFrom() {
        return this.b9();
    }

    public int getEveningTimeTo() {
        return this.G6();
    }

    public int getMorningSlotCount() {
        return this.B1();
    }

    public int getMorningSlotDuration() {
        return this.K8();
    }

    public int getMorningTimeFrom() {
        return this.q4();
    }

    public int getMorningTimeTo() {
        return this.a7();
    }


    public boolean isSelected() {
        return this.C3();
    }

    public void setDay(String day) {
        this.a3(day);
    }

    public void setDayIndex(int dayIndex) {
        this.j1(dayIndex);
    }

    public void setEveningSlotCount(int eveningSlotCount) {
        this.S1(eveningSlotCount);
        this.recalcEveningSlotDuration();
    }

    /**
     * Integer division truncates: a window of 100 over 3 slots gives 33. An empty or reversed
     * window, or a count of 0, gives the default 5.
     */
    public final void recalcEveningSlotDuration() {
        int timeInterval = this.G6() - this.b9();
        if (timeInterval > 0 && this.h4() > 0)
            this.K6(timeInterval / this.h4());
        else
            this.K6(5); // default appointment duration
    }

    public void setEveningTimeFrom(int eveningTimeFrom) {
        this.T5(eveningTimeFrom);
        this.recalcEveningSlotDuration();
    }

    public void setEveningTimeTo(int eveningTimeTo) {
        this.k5(eveningTimeTo);
        this.recalcEveningSlotDuration();
    }

    public void setMorningSlotCount(int morningSlotCount) {
        this.S4(morningSlotCount);
        this.recalcMorningSlotDuration();
    }

    public final void recalcMorningSlotDuration() {
        int timeInterval = this.a7() - this.q4();
        if (timeInterval > 0 && this.B1() > 0)
            this.T8(timeInterval / this.B1());
        else
            this.T8(5); // default appointment duration
    }

    public void setMorningTimeFrom(int morningTimeFrom) {
        this.Z5(morningTimeFrom);
        this.recalcMorningSlotDuration();
    }

    public void setMorningTimeTo(int morningTimeTo) {
        this.p4(morningTimeTo);
        this.recalcMorningSlotDuration();
    }

    public void setSelected(boolean selected) {
        this.s8(selected);
    }

    @Override
    public String toString() {
        try {
            // Returns an empty string instead of throwing if serialisation fails.
            return new GsonBuilder().setPrettyPrinting().create().toJson(this.toMap());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Realm proxy accessors
    @Override
    public int B1() {
        return morningSlotCount;
    }

    @Override
    public boolean C3() {
        return selected;
    }

    @Override
    public String C7() {
        return day;
    }

    @Override
    public int G6() {
        return eveningTimeTo;
    }

    @Override
    public void K6(int eveningSlotDuration) {
        this.eveningSlotDuration = eveningSlotDuration;
    }

    @Override
    public int K8() {
        return morningSlotDuration;
    }

    @Override
    public void S1(int eveningSlotCount) {
        this.eveningSlotCount = eveningSlotCount;
    }

    @Override
    public void S4(int morningSlotCount) {
        this.morningSlotCount = morningSlotCount;
    }

    @Override
    public void T5(int eveningTimeFrom) {
        this.eveningTimeFrom = eveningTimeFrom;
    }

    @Override
    public void T8(int morningSlotDuration) {
        this.morningSlotDuration = morningSlotDuration;
    }

    @Override
    public void Z5(int morningTimeFrom) {
        this.morningTimeFrom = morningTimeFrom;
    }

    @Override
    public void a3(String day) {
        this.day = day;
    }

    @Override
    public int a7() {
        return morningTimeTo;
    }

    @Override
    public int b9() {
        return eveningTimeFrom;
    }

    @Override
    public int h4() {
        return eveningSlotCount;
    }

    @Override
    public int i1() {
        return eveningSlotDuration;
    }

    @Override
    public void j1(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    @Override
    public int j4() {
        return dayIndex;
    }

    @Override
    public void k5(int eveningTimeTo) {
        this.eveningTimeTo = eveningTimeTo;
    }

    @Override
    public void p4(int morningTimeTo) {
        this.morningTimeTo = morningTimeTo;
    }

    @Override
    public int q4() {
        return morningTimeFrom;
    }

    @Override
    public void s8(boolean selected) {
        this.selected = selected;
    }
}
