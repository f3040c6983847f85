package app.clinic2;

import app.clinic3.Specialty;

/** Patient group row; the Specialty is the stored group. */
public class GroupListItem extends ListItem {
    public transient Specialty group;

    public Specialty getGroup() {
        return group;
    }

    public void setGroup(Specialty group) {
        this.group = group;
    }

    public void setSpecialty(Specialty specialty) {
        this.group = specialty;
    }
}
