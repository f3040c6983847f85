/*
 * Holds one product loaded by BillingManager: its ProductDetails, id, two text fields, kind and
 * price in micros, plus a Purchase attached later when a query finds it owned.
 */
package in.lanbemex.android.in_app_billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class BillingProduct {
    public final SkuDetails price;
    public final ProductDetails productDetails;
    public final String productId;
    public final String productType;
    public final String offerToken;
    public final ProductType type;
    public final long priceAmountMicros;
    /**
     * Null until a BillingManager purchase handler calls setPurchase; a newer entry for the same
     * id in productMap starts null again.
     */
    public Purchase purchase;

    public BillingProduct(ProductDetails productDetails, String productId, String productType, String offerToken, ProductType type, long priceAmountMicros) {
        this.productDetails = productDetails;
        price = null;
        this.productId = productId;
        this.productType = productType;
        this.offerToken = offerToken;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /**
     * Returns offerToken, which BillingManager fills with the formatted price string.
     */
    public String getPrice() {
        return offerToken;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getProductId() {
        return productId;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public enum ProductType {
        IN_APP, SUBSCRIPTION
    }
}
