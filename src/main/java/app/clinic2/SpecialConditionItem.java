package app.clinic2;

import app.clinic3.Category;

/** Special condition row of a prescription; the Category is the stored condition. */
public class SpecialConditionItem extends ListItem {
    public transient Category category;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setSource(Category category) {
        this.category = category;
    }
}
