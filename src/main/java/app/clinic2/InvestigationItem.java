/*
 * A selection-list row that carries its InvestigationEntry; the Entry and Entity accessor pairs
 * read and write the same field.
 */
package app.clinic2;

import app.clinic3.InvestigationEntry;

/** Investigation row; the InvestigationEntry is the stored one. */
public class InvestigationItem extends ListItem {
    /**
     * Transient, so it is not serialized and is null once the row comes back from a Bundle.
     */
    public transient InvestigationEntry entry;

    public InvestigationEntry getEntry() {
        return entry;
    }

    public void setEntry(InvestigationEntry entry) {
        this.entry = entry;
    }

    public InvestigationEntry getEntity() {
        return entry;
    }

    public void setEntity(InvestigationEntry entry) {
        this.entry = entry;
    }
}
