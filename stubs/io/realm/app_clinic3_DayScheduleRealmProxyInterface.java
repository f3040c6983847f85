// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.DaySchedule.
package io.realm;


import app.clinic3.*;

/**
 * Declares a realmGet$/realmSet$ pair for each of eleven fields; it holds no state or behaviour
 * itself.
 */
public interface app_clinic3_DayScheduleRealmProxyInterface {
    int realmGet$morningSlotCount();
    boolean realmGet$selected();
    String realmGet$day();
    int realmGet$eveningTimeTo();
    void realmSet$eveningSlotDuration(int eveningSlotDuration);
    int realmGet$morningSlotDuration();
    void realmSet$eveningSlotCount(int eveningSlotCount);
    void realmSet$morningSlotCount(int morningSlotCount);
    void realmSet$eveningTimeFrom(int eveningTimeFrom);
    void realmSet$morningSlotDuration(int morningSlotDuration);
    void realmSet$morningTimeFrom(int morningTimeFrom);
    void realmSet$day(String day);
    int realmGet$morningTimeTo();
    int realmGet$eveningTimeFrom();
    int realmGet$eveningSlotCount();
    int realmGet$eveningSlotDuration();
    void realmSet$dayIndex(int dayIndex);
    int realmGet$dayIndex();
    void realmSet$eveningTimeTo(int eveningTimeTo);
    void realmSet$morningTimeTo(int morningTimeTo);
    int realmGet$morningTimeFrom();
    void realmSet$selected(boolean selected);
}
