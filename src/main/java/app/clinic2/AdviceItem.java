package app.clinic2;

import app.clinic3.Counter;

/** Advice row; the Counter is the stored advice text. */
public class AdviceItem extends ListItem {
    public transient Counter counter;

    public Counter getCounter() {
        return counter;
    }

    public void setCounter(Counter counter) {
        this.counter = counter;
    }

    public Counter getEntity() {
        return counter;
    }

    public void setEntity(Counter counter) {
        this.counter = counter;
    }
}
