/*
 * Copies the parts of a Play Billing Purchase that the payment jobs use into an immutable object
 * and moves it across the WorkManager boundary. A caller builds it from a Purchase, toInputData
 * turns it into a Worker's input, and from rebuilds an equal object inside the Worker. Both paths
 * go through the private constructor, which turns each null string into an empty string, so no
 * getter returns null.
 */
package billing;

import androidx.work.Data;

import com.android.billingclient.api.Purchase;

/**
 * The fields of a Play purchase that the in-app payment jobs need, carried to a Worker as its
 * input Data (toInputData) and read back there (from).
 */
public class PurchaseInfo {
    /**
     * Keys of the input Data. toInputData and from must use the same names, or a field comes back
     * as its default.
     */
    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_SKU = "sku";
    private static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String KEY_PURCHASE_STATE = "purchaseState";
    private static final String KEY_PURCHASE_TIME = "purchaseTime";
    private static final String KEY_ACKNOWLEDGED = "isAcknowledged";
    private static final String KEY_ORIGINAL_JSON = "originalJson";

    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean acknowledged;
    private final String originalJson;

    public PurchaseInfo(Purchase purchase) {
        // Only the first product of the purchase is kept as the sku, and a purchase with no
        // products gets an empty sku.
        this(purchase.getOrderId(),
                purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0),
                purchase.getPurchaseToken(),
                purchase.getPurchaseState(),
                purchase.getPurchaseTime(),
                purchase.isAcknowledged(),
                purchase.getOriginalJson());
    }

    private PurchaseInfo(String orderId, String sku, String purchaseToken, int purchaseState,
                         long purchaseTime, boolean acknowledged, String originalJson) {
        this.orderId = orderId == null ? "" : orderId;
        this.sku = sku == null ? "" : sku;
        this.purchaseToken = purchaseToken == null ? "" : purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson == null ? "" : originalJson;
    }

    /**
     * A key missing from the Data falls back to a default: UNSPECIFIED_STATE for the state, 0 for
     * the purchase time and false for acknowledged. A missing string reads as null and the
     * constructor turns it into an empty string.
     */
    public static PurchaseInfo from(Data data) {
        return new PurchaseInfo(data.getString(KEY_ORDER_ID),
                data.getString(KEY_SKU),
                data.getString(KEY_PURCHASE_TOKEN),
                data.getInt(KEY_PURCHASE_STATE, Purchase.PurchaseState.UNSPECIFIED_STATE),
                data.getLong(KEY_PURCHASE_TIME, 0L),
                data.getBoolean(KEY_ACKNOWLEDGED, false),
                data.getString(KEY_ORIGINAL_JSON));
    }

    /**
     * Every field is written. Since the constructor has already replaced nulls, each string key is
     * present in the result, possibly as an empty string.
     */
    public Data toInputData() {
        return new Data.Builder()
                .putString(KEY_ORDER_ID, orderId)
                .putString(KEY_SKU, sku)
                .putString(KEY_PURCHASE_TOKEN, purchaseToken)
                .putInt(KEY_PURCHASE_STATE, purchaseState)
                .putLong(KEY_PURCHASE_TIME, purchaseTime)
                .putBoolean(KEY_ACKNOWLEDGED, acknowledged)
                .putString(KEY_ORIGINAL_JSON, originalJson)
                .build();
    }

    public String getOrderId() {
        return orderId;
    }

    /** The purchase as Play reported it, sent to the verification server. */
    public String getOrderDetails() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Returns the same string as getOrderDetails.
     */
    public String getOriginalJson() {
        return originalJson;
    }
}
