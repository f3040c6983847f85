package app.clinic2;

import app.clinic3.Tally;

/** Clinical finding row; the Tally is the stored finding. */
public class ClinicalFindingItem extends ListItem {
    public transient Tally tally;

    public void setTally(Tally tally) {
        this.tally = tally;
    }

    public Tally getEntity() {
        return tally;
    }

    public void setEntity(Tally tally) {
        this.tally = tally;
    }
}
