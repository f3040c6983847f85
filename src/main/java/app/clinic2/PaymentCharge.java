/*
 * Adds a numeric rate and a ServiceCharge tax to ListItem, both read and written through plain
 * getters and setters.
 */
package app.clinic2;

import app.clinic3.ServiceCharge;

/**
 * Represents a payment charge
 */
public class PaymentCharge extends ListItem {
    public double rate;
    public ServiceCharge tax;

    public double getRate() {
        return rate;
    }

    public ServiceCharge getTax() {
        return tax;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setTax(ServiceCharge tax) {
        this.tax = tax;
    }
}
