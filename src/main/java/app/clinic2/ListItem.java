package app.clinic2;

import java.io.Serializable;

/**
 * One row of a selection list (BaseSearchDialog, ItemAdapter): an id, the name shown beside the
 * check box, whether it is checked, and an optional detail line under it. Lists of these travel
 * between screens in a Bundle, hence Serializable; the kinds keep their Realm object in a
 * transient field. A label, a title and a service name are all the row's name; a subtitle and a
 * display name are its detail line; "selected" is "checked".
 */
public class ListItem implements Serializable {
    public long id;
    public String name;
    public boolean checked;
    public String detail;
    public String value;
    public String type;
    public boolean editable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setServiceId(long serviceId) {
        this.id = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.name = label;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public void setServiceName(String serviceName) {
        this.name = serviceName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSelected(boolean selected) {
        this.checked = selected;
    }

    public String getDetail() {
        return detail;
    }

    public void setSubtitle(String subtitle) {
        this.detail = subtitle;
    }

    public String getDisplayName() {
        return detail;
    }

    public void setDisplayName(String displayName) {
        this.detail = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
