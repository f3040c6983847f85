/*
 * Describes a row that is either a timed amount entry or a labelled entry, and may hold nested
 * child LineItems, forming a tree.
 */
package app.clinic2;

import androidx.annotation.Nullable;

import java.util.List;

public class LineItem {
    public int code;
    public long startMillis;
    public long endMillis;
    public String title;
    public String label;
    public double amount;
    public List<LineItem> children;

    public LineItem(int code, long startMillis, long endMillis, String title, double amount) {
        this.code = code;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.title = title;
        this.amount = amount;
    }

    /**
     * Label form: endMillis and amount stay 0 and title stays null, so getTitle returns null for
     * rows built here.
     */
    public LineItem(int code, long startMillis, String label) {
        this.code = code;
        this.startMillis = startMillis;
        this.label = label;
    }

    public void setChildren(List<LineItem> children) {
        this.children = children;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public List<LineItem> getChildren() {
        return children;
    }

    public int getCode() {
        return code;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public double getAmount() {
        return amount;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public String getTitle() {
        return title;
    }
}
