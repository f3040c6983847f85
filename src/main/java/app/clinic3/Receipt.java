/*
 * Realm object for a receipt with a number, an integer status and creation, payment and closing
 * times, keyed by id; each method ending in Value only forwards to the matching plain accessor.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

public class Receipt extends RealmObject {
    public String receiptNumber;
    /**
     * Primary key; Realm refuses a second stored Receipt with the same id.
     */
    @PrimaryKey
    public long id;
    /**
     * Plain int code; this class gives its values no meaning.
     */
    public int status;
    public long paidAt;
    public long closedAt;
    public long createdAt;

    /**
     * The three times start at 0 rather than a real time; id and status are 0 by Java default and
     * receiptNumber stays null.
     */
    public Receipt() {
        setCreatedAtValue(0);
        setPaidAtValue(0);
        setClosedAtValue(0);
    }

    public int getStatusValue() {
        return getStatus();
    }

    public String getReceiptNumberText() {
        return getReceiptNumber();
    }

    public long getCreatedAtValue() {
        return getCreatedAt();
    }

    public long getClosedAtValue() {
        return getClosedAt();
    }

    public long getPaidAtValue() {
        return getPaidAt();
    }

    public void setStatusValue(int value) {
        setStatus(value);
    }

    public void setReceiptNumberValue(String value) {
        setReceiptNumber(value);
    }

    public void setCreatedAtValue(long value) {
        setCreatedAt(value);
    }

    public void setClosedAtValue(long value) {
        setClosedAt(value);
    }

    public void setPaidAtValue(long value) {
        setPaidAt(value);
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setClosedAt(long closedAt) {
        this.closedAt = closedAt;
    }

    public int getStatus() {
        return status;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getPaidAt() {
        return paidAt;
    }

    public long getClosedAt() {
        return closedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPaidAt(long paidAt) {
        this.paidAt = paidAt;
    }
}
