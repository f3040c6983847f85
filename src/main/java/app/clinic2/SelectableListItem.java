package app.clinic2;

import app.clinic3.PatientHistoryType;

/** Patient history row; the PatientHistoryType is the stored history entry. */
public class SelectableListItem extends ListItem {
    public transient PatientHistoryType data;

    public PatientHistoryType getData() {
        return data;
    }

    public void setData(PatientHistoryType data) {
        this.data = data;
    }
}
