/*
 * Replaces the BillingClient with a scripted store so BillingManager.queryPurchases can run
 * without the Play Store. Each purchase query removes and answers the head of a queue of lists, so
 * the first query gets the in-app list and the second the subscription list; a third query finds
 * the queue empty and throws. purchase builds a Purchase from hand-made JSON, report installs the
 * store on a new BillingManager, collects what it delivers and drains the main looper, and buy
 * reports one subscription through that path. Besides purchase queries, only acknowledgement,
 * readiness, connection state and endConnection answer; every other call throws
 * UnsupportedOperationException.
 */
package in.lanbemex.android.in_app_billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A store that answers each purchase query with the next list (in-app first, then subscriptions). */
public final class StoreInTests extends BillingClient {
    /**
     * One shared result handed to every listener, so each query and acknowledgement reports
     * success.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    private final List<List<Purchase>> answers;

    public StoreInTests(List<List<Purchase>> answers) {
        // Copied because remove(0) in queryPurchasesAsync would throw
        // UnsupportedOperationException on the fixed-size list Arrays.asList returns, and the
        // caller's list stays untouched.
        this.answers = new ArrayList<>(answers);
    }

    /** A purchase of the product as the store reports it, with the JSON purchaseState given. */
    public static Purchase purchase(String productId, int jsonPurchaseState) throws Exception {
        // Order id and token are derived from the product id, so product "p" gets token "token-p";
        // purchaseState comes from the argument, and buy passes 0.
        String json = "{\"orderId\":\"GPA.TEST-" + productId + "\",\"packageName\":\"in.lanbemex.android\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + jsonPurchaseState + ",\"purchaseToken\":\"token-" + productId + "\","
                + "\"acknowledged\":true}";
        // The constructor parses this JSON and throws on malformed text, which is why the method
        // declares Exception.
        return new Purchase(json, "test-signature");
    }

    /** Runs BillingManager.queryPurchases against a store answering these in-app and subscription purchases. */
    public static List<Purchase> report(List<Purchase> inApp, List<Purchase> subscriptions) throws Exception {
        BillingManager billingManager = new BillingManager();
        // The client field is set directly, with no connection step; the list order must match the
        // query order, in-app first and subscriptions second.
        billingManager.billingClient = new StoreInTests(Arrays.asList(inApp, subscriptions));
        final List<Purchase> delivered = new ArrayList<>();
        // Whatever the manager passes on is appended, so several deliveries accumulate in one
        // list.
        billingManager.queryPurchases(delivered::addAll);
        // Callbacks posted to the main looper run only when it is idled; without this the list
        // could still be empty when returned.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /** The doctor bought the product (a subscription) through the app's own purchase path. */
    public static void buy(String productId) throws Exception {
        // No in-app purchases and one subscription in purchaseState 0.
        report(Collections.emptyList(), Collections.singletonList(purchase(productId, 0)));
    }

    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Answers at once on the caller's thread; the params are ignored, so call order alone
        // decides which list a query gets.
        listener.onQueryPurchasesResponse(OK, answers.remove(0));
    }
    @Override public boolean isReady() { return true; }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Acknowledgement always succeeds, so code waiting on it carries on without a real store.
        listener.onAcknowledgePurchaseResponse(OK);
    }
    /**
     * Reported as connected, consistent with isReady answering true.
     */
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void endConnection() { }
    @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void startConnection(BillingClientStateListener listener) { throw new UnsupportedOperationException(); }
}
