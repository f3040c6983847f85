// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.DaySchedule.
package io.realm;


import app.clinic3.*;

public interface t1_2 {
    int B1();
    boolean C3();
    String C7();
    int G6();
    void K6(int eveningSlotDuration);
    int K8();
    void S1(int eveningSlotCount);
    void S4(int morningSlotCount);
    void T5(int eveningTimeFrom);
    void T8(int morningSlotDuration);
    void Z5(int morningTimeFrom);
    void a3(String day);
    int a7();
    int b9();
    int h4();
    int i1();
    void j1(int dayIndex);
    int j4();
    void k5(int eveningTimeTo);
    void p4(int morningTimeTo);
    int q4();
    void s8(boolean selected);
}
