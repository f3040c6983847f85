/*
 * Holds one payable amount with its timestamp, name, description and category, and can render the
 * amount as text. Being Serializable, it can only be serialized when its VitalThreshold category
 * is serializable as well.
 */
package app.clinic2;

import app.clinic3.VitalThreshold;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Represents an amount for payment
 */
public class PaymentAmount implements Serializable {
    public long timestamp;
    public String name;
    public String description;
    public double amount;
    public VitalThreshold category;

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Whole values drop the decimal part, e.g. 250.0 gives "250"; any other value is reformatted
     * to three decimals, e.g. 12.5 gives "12.500", using the default locale's decimal symbols.
     */
    public String formatAmount() {
        String _amount = (amount == (long) amount) ? String.valueOf((long) amount) : amount + "";
        if (_amount.contains(".")) {
            DecimalFormat df = new DecimalFormat("#0.000");
            _amount = df.format(amount);
        }

        return _amount;
    }

    public VitalThreshold getCategory() {
        return category;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCategory(VitalThreshold category) {
        this.category = category;
    }
}
