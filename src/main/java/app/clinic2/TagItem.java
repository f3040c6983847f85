package app.clinic2;

import app.clinic3.Tag;

/** Document tag row; the Tag is the stored one. */
public class TagItem extends ListItem {
    public transient Tag tag;

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }
}
