/*
 * Wraps a BillingClient to load product listings and owned purchases and to hand the results to
 * caller callbacks. initialize must connect first, and queryInAppProducts and queryPurchases throw
 * LanbeMexException until the client reports ready. Each query is a two-stage chain: one-time
 * items are fetched first, and their handler starts the subscription query, so the caller gets one
 * callback covering both kinds. Product details fill the shared productMap, and the purchase
 * handlers attach each owned Purchase to its map entry, so purchases can only be attached after
 * details have been loaded. consumePendingPurchases reuses the purchase query and consumes what it
 * returns outside the subscription ids.
 */
package in.lanbemex.android.in_app_billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import app.clinic2.ReminderTemplates;

import app.util.AppUtils;
import app.util.SubscriptionManager;

import in.lanbemex.android.helper.LanbeMexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The methods share billingClient and productMap, so initialize, the queries and
 * consumePendingPurchases must all be called on the same instance.
 */
public class BillingManager {
    /**
     * Set by initialize and null before that; the query methods treat null the same as a client
     * that is not ready.
     */
    public BillingClient billingClient;
    /**
     * Keyed by product id, filled by the detail handlers and read by the purchase handlers. A
     * later detail query puts new BillingProduct objects under the same keys, replacing the
     * earlier ones along with any Purchase attached to them.
     */
    public HashMap<String, BillingProduct> productMap = new HashMap<>();

    /**
     * Selects the product offer for the given product
     * @param productDetails The product details
     * @return The offer details
     */
    public static ProductDetails.SubscriptionOfferDetails selectOffer(ProductDetails productDetails) {

        // Offers are scanned in order. The first whose id is exactly "freetrial" is returned at
        // once; otherwise the last offer seen is kept. For example, offers [no id, "intro",
        // "freetrial"] give the third, and [no id, "intro"] give "intro". An empty list leaves
        // this null.
        ProductDetails.SubscriptionOfferDetails selectedOffer = null;

        for (int i = 0; i < productDetails.getSubscriptionOfferDetails().size(); i++) {

            new StringBuilder().append("Product: ").append(productDetails.getProductId()).append(" Offer ID: ").append(productDetails.getSubscriptionOfferDetails().get(i).getOfferId());

            // The null check comes first because an offer may have no id; the comparison is
            // case-sensitive.
            if (productDetails.getSubscriptionOfferDetails().get(i).getOfferId() != null && productDetails.getSubscriptionOfferDetails().get(i).getOfferId().equals("freetrial")) {
                return productDetails.getSubscriptionOfferDetails().get(i);
            }

            selectedOffer = productDetails.getSubscriptionOfferDetails().get(i);

        }

        return selectedOffer;
    }

    public static void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

        billingResult.getResponseCode();

    }

    /**
     * Runs as the PurchasesCallback of consumePendingPurchases, so it receives the completed
     * purchases from both query stages. Every purchase whose first SKU is not one of the
     * subscription ids below is consumed, which lets a one-time item be bought again.
     * Subscriptions are skipped and stay owned.
     */
    private void consumeUnknownPurchases(List<? extends Purchase> purchases) {
        for (Purchase purchase : purchases) {

            // A purchase with no SKU has no id to compare, so it is skipped before get(0) could
            // index into an empty list.
            if (purchase.getSkus().isEmpty()) {
                continue;
            }

            String purchaseId = purchase.getSkus().get(0);

            // Case-insensitive match against the same subscription ids that
            // handleSubscriptionDetails recognizes.
            if (
                    purchaseId.equalsIgnoreCase(ReminderTemplates.lookupKeyFive)
                            || purchaseId.equalsIgnoreCase(ReminderTemplates.fourthStringKey)
                            || purchaseId.equalsIgnoreCase(ReminderTemplates.lookupKeyEight)
                            || purchaseId.equalsIgnoreCase(ReminderTemplates.ledgerKey)
                            || purchaseId.equalsIgnoreCase(ReminderTemplates.lookupKeyTen)
                            || purchaseId.equalsIgnoreCase(ReminderTemplates.lookupKeyNine)
            ) {
                continue;
            }

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // Consumption is asynchronous; each result goes to onConsumeResponse, and the loop
            // does not wait for it.
            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> onConsumeResponse(billingResult, purchaseToken));

        }

    }

    /**
     * Second stage of queryInAppProducts: receives the subscription details and appends them to
     * the list that already holds the one-time products from handleInAppDetails.
     */
    private void handleSubscriptionDetails(ArrayList<BillingProduct> productDetailsArray, BillingManager.ProductDetailsCallback productDetailsCallback, BillingResult billingResult2, List<ProductDetails> productDetailsList) {

        // On a non-OK result or a null list nothing is added, but the callback below still fires
        // with the one-time entries gathered so far.
        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {

            for (ProductDetails productDetails : productDetailsList) {

                String productId = productDetails.getProductId();
                // The price comes from the chosen offer's first free phase, or from its last phase
                // when none is free. For a trial offer with phases [0 micros, 4,990,000 micros],
                // the stored price is the free phase's formatted text and priceAmountMicros is 0.
                ProductDetails.PricingPhase freePricingPhase = findFreePricingPhase(selectOffer(productDetails).getPricingPhases().getPricingPhaseList());
                String price = freePricingPhase.getFormattedPrice();
                long priceAmountMicros = freePricingPhase.getPriceAmountMicros();

                // Only the listed subscription ids become BillingProducts, and any other returned
                // id is dropped. The name is passed as the productType argument and the formatted
                // price as offerToken.
                if (ReminderTemplates.lookupKeyFive.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.SUBSCRIPTION, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyFive, billingProduct);

                } else if (ReminderTemplates.fourthStringKey.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.SUBSCRIPTION, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.fourthStringKey, billingProduct);

                } else if (ReminderTemplates.lookupKeyEight.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.SUBSCRIPTION, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyEight, billingProduct);

                } else if (ReminderTemplates.ledgerKey.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.SUBSCRIPTION, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.ledgerKey, billingProduct);

                } else if (ReminderTemplates.lookupKeyTen.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.SUBSCRIPTION, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyTen, billingProduct);

                } else if (ReminderTemplates.lookupKeyNine.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.SUBSCRIPTION, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyNine, billingProduct);
                }

            }
        }

        // Reports the subscription stage's result code, not the one-time stage's, together with
        // the combined list.
        productDetailsCallback.onProductDetailsLoaded(billingResult2, productDetailsArray);
    }

    /**
     * First stage of queryInAppProducts: turns one-time product details into BillingProducts, then
     * starts the subscription query and passes this list on, so both stages fill one list.
     */
    private void handleInAppDetails(BillingManager.ProductDetailsCallback productDetailsCallback, BillingResult billingResult3, List<ProductDetails> productDetailsList) {
        ArrayList<BillingProduct> productDetailsArray = new ArrayList<>();

        if (billingResult3.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {

            for (ProductDetails productDetails : productDetailsList) {

                String productId = productDetails.getProductId();
                // One-time prices come from the single purchase offer. Micros are the price times
                // one million, so 2.49 in the listing currency is 2,490,000.
                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                long priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                // Each recognized id is added to the list and stored in productMap under that id;
                // unmatched ids are dropped.
                if (ReminderTemplates.lookupKeyFour.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.IN_APP, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyFour, billingProduct);

                } else if (ReminderTemplates.lookupKeyTwo.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.IN_APP, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyTwo, billingProduct);

                } else if (ReminderTemplates.lookupKeyThree.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.IN_APP, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.lookupKeyThree, billingProduct);

                } else if (ReminderTemplates.firstStringKey.equals(productId)) {
                    BillingProduct billingProduct = new BillingProduct(productDetails, productId, productDetails.getName(), price, BillingProduct.ProductType.IN_APP, priceAmountMicros);
                    productDetailsArray.add(billingProduct);

                    productMap.put(ReminderTemplates.firstStringKey, billingProduct);
                }
            }

        }

        // Subscription ids queried in the second stage; a returned product is kept only if
        // handleSubscriptionDetails also matches its id.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                // Product 1
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.lookupKeyFive)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                // Product 2
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.fourthStringKey)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                // Product 3
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.lookupKeyEight)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                // Product 4
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.ledgerKey)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                // Product 5
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.lookupKeyTen)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                // Product 6
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.lookupKeyTen)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                // Product 7
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ReminderTemplates.lookupKeyNine)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The subscription query runs even when the one-time query failed, so the caller's
        // callback always comes from the subscription stage.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult2, productDetailsList2) ->
                        handleSubscriptionDetails(productDetailsArray, productDetailsCallback, billingResult2, productDetailsList2)
        );
    }

    public static void logAcknowledgeResponse(BillingResult billingResult) {
        new StringBuilder().append("onAcknowledgePurchaseResponse: ").append(billingResult.getDebugMessage());
    }

    public static void logAcknowledgeResponseAlt(BillingResult billingResult) {
        new StringBuilder().append("onAcknowledgePurchaseResponse: ").append(billingResult.getDebugMessage());
    }

    /**
     * Final hand-off of queryPurchases; it runs on the main thread through the Handler post in
     * handleSubscriptionPurchases.
     */
    public static void deliverPurchases(PurchasesCallback purchasesCallback, List<Purchase> purchases) {
        purchasesCallback.onPurchasesLoaded(purchases);
    }

    /**
     * Second stage of queryPurchases: adds owned subscriptions to the list that already holds the
     * one-time purchases, then delivers the whole list once.
     */
    private void handleSubscriptionPurchases(List<Purchase> purchases, Handler mainThreadHandler, PurchasesCallback purchasesCallback, BillingResult billingResult2, List<Purchase> purchasesList) {
        // If the subscription query fails, the one-time purchases gathered earlier are still
        // delivered.
        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (Purchase purchase2 : purchasesList) {

                // Only the first product id of each purchase is checked; purchases with no id are
                // skipped and not delivered.
                if (purchase2.getProducts().isEmpty()) {
                    continue;
                }

                String productId = purchase2.getProducts().get(0);

                // Pending and unspecified-state purchases are left out, so callers see only
                // completed purchases.
                if (purchase2.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                // Completed purchases that are not yet acknowledged are acknowledged here. The
                // billing library refunds purchases left unacknowledged for about three days, so
                // this step runs every time a query sees one.
                if (!purchase2.isAcknowledged() && purchase2.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase2.isAcknowledged()) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase2.getPurchaseToken())
                                    .build();

                    // Acknowledgement is asynchronous and its result goes only to
                    // logAcknowledgeResponseAlt; the purchase is delivered whatever the outcome.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> logAcknowledgeResponseAlt(billingResult));
                }

                // These are separate ifs, so the id is tested against each of them. lookupKeyFive
                // and fourthStringKey call markFirstTierPurchased, lookupKeyEight and ledgerKey
                // call markSecondTierPurchased, and lookupKeyTen and lookupKeyNine call
                // markThirdTierPurchased. The purchase is attached only if queryInAppProducts has
                // already stored that entry in productMap.
                if (productId.equalsIgnoreCase(ReminderTemplates.lookupKeyFive)) {
                    SubscriptionManager.getInstance().markFirstTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.lookupKeyFive);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase2);
                    }
                }

                if (productId.equalsIgnoreCase(ReminderTemplates.fourthStringKey)) {
                    SubscriptionManager.getInstance().markFirstTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.fourthStringKey);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase2);
                    }
                }

                if (productId.equalsIgnoreCase(ReminderTemplates.lookupKeyEight)) {
                    SubscriptionManager.getInstance().markSecondTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.lookupKeyEight);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase2);
                    }
                }

                if (productId.equalsIgnoreCase(ReminderTemplates.ledgerKey)) {
                    SubscriptionManager.getInstance().markSecondTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.ledgerKey);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase2);
                    }
                }

                if (productId.equalsIgnoreCase(ReminderTemplates.lookupKeyTen)) {
                    SubscriptionManager.getInstance().markThirdTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.lookupKeyTen);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase2);
                    }
                }

                if (productId.equalsIgnoreCase(ReminderTemplates.lookupKeyNine)) {
                    SubscriptionManager.getInstance().markThirdTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.lookupKeyNine);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase2);
                    }
                }

                // Every completed purchase is delivered, including ones whose id matched none of
                // the checks above.
                purchases.add(purchase2);

            }
        }

        // Posting to the main looper makes the caller's callback run on the UI thread, whichever
        // thread delivered the query result.
        mainThreadHandler.post(() ->
                deliverPurchases(purchasesCallback, purchases));
    }

    /**
     * First stage of queryPurchases: filters and acknowledges owned one-time purchases into the
     * shared list, then starts the subscription query, handing on the list and a main-thread
     * Handler.
     */
    private void handleInAppPurchases(List<Purchase> purchases, PurchasesCallback purchasesCallback, BillingResult billingResult2, List<Purchase> purchasesList) {
        // Created here and passed on, so the final delivery in handleSubscriptionPurchases is
        // posted to the main thread.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (Purchase purchase : purchasesList) {

                if (purchase.getProducts().isEmpty()) {
                    continue;
                }

                String productId = purchase.getProducts().get(0);

                // Same filter as the subscription stage: only PURCHASED items are acknowledged,
                // recorded or delivered.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                if (!purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> logAcknowledgeResponse(billingResult));
                }

                // AppUtils.pendingCount grows by one each time a query reports this purchase, so
                // repeated queryPurchases calls raise it again for the same purchase.
                if (productId.equalsIgnoreCase(ReminderTemplates.lookupKeyFour)) {
                    AppUtils.pendingCount++;
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.lookupKeyFour);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase);
                    }
                }

                // lookupKeyThree calls markFirstTierPurchased and attaches the purchase to its own
                // entry.
                if (productId.equalsIgnoreCase(ReminderTemplates.lookupKeyThree)) {
                    SubscriptionManager.getInstance().markFirstTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.lookupKeyThree);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase);
                    }
                }

                // A purchase of either firstStringKey or lookupKeyTwo is attached to both entries,
                // so both products report that Purchase, and markFirstTierPurchased is called
                // twice for it.
                if (productId.equalsIgnoreCase(ReminderTemplates.firstStringKey) || productId.equalsIgnoreCase(ReminderTemplates.lookupKeyTwo)) {
                    SubscriptionManager.getInstance().markFirstTierPurchased();
                    BillingProduct billingProduct = productMap.get(ReminderTemplates.firstStringKey);
                    if (billingProduct != null) {
                        billingProduct.setPurchase(purchase);
                    }
                    SubscriptionManager.getInstance().markFirstTierPurchased();
                    BillingProduct billingProduct2 = productMap.get(ReminderTemplates.lookupKeyTwo);
                    if (billingProduct2 != null) {
                        billingProduct2.setPurchase(purchase);
                    }
                }

                purchases.add(purchase);
            }
        }

        // The subscription query starts only after the one-time results are processed, so one-time
        // purchases come first in the list. It also runs when the one-time query failed.
        QueryPurchasesParams subsQueryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(subsQueryPurchasesParams,
                (billingResult1, purchaseList) ->
                        handleSubscriptionPurchases(purchases, mainThreadHandler, purchasesCallback, billingResult1, purchaseList)
        );
    }

    // Returns the first free pricing phase, or the last phase if none is free
    public final ProductDetails.PricingPhase findFreePricingPhase(List<ProductDetails.PricingPhase> pricingPhaseList) {
        // For example, phases [0, 4,990,000] give the first and [1,990,000, 4,990,000] give the
        // second; an empty list returns null.
        ProductDetails.PricingPhase pricingPhase = null;
        for (int i = 0; i < pricingPhaseList.size(); i++) {

            pricingPhase = pricingPhaseList.get(i);

            if (pricingPhase.getPriceAmountMicros() == 0) {
                return pricingPhase;
            }
        }
        return pricingPhase;
    }

    /**
     * Runs the full queryPurchases chain, so acknowledgement and the tier calls happen before
     * consumeUnknownPurchases sees the list. Throws as queryPurchases does when the client is not
     * ready.
     */
    public void consumePendingPurchases() throws LanbeMexException {
        PurchasesCallback consumePendingCallback = (this::consumeUnknownPurchases);
        queryPurchases(consumePendingCallback);
    }

    public void queryInAppProducts(BillingManager.ProductDetailsCallback productDetailsCallback) throws LanbeMexException {

        // A client that was never initialized, has not finished connecting or has lost its
        // connection fails this check. Nothing is queried and the callback is not called.
        if (billingClient != null && billingClient.isReady()) {

            // Query for products
            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                            ImmutableList.of(
                                    // Product 1
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ReminderTemplates.lookupKeyFour)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build(),
                                    // Product 2
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ReminderTemplates.lookupKeyTwo)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build(),
                                    // Product 3
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ReminderTemplates.lookupKeyThree)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build(),
                                    // Product 4
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ReminderTemplates.firstStringKey)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()
                            )
                    )
                    .build();

            // Results arrive in handleInAppDetails, which chains the subscription query; the
            // callback fires only after both stages.
            billingClient.queryProductDetailsAsync(
                    productDetailsParams,
                    (billingResult3, productDetailsList) ->
                            handleInAppDetails(productDetailsCallback, billingResult3, productDetailsList)
            );
        } else {
            // The thrown exception's errorType is left null.
            throw new LanbeMexException("Billing is NOT Ready, please call getInstance again");
        }
    }


    public void queryPurchases(final BillingManager.PurchasesCallback purchasesCallback) throws LanbeMexException {

        // Same readiness rule as queryInAppProducts.
        if (billingClient != null && billingClient.isReady()) {
            // One list shared by both stages; it travels through the lambdas and is delivered once
            // at the end.
            List<Purchase> purchases = new ArrayList<>();

            QueryPurchasesParams inappQueryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            // Starts with one-time purchases; handleInAppPurchases then queries subscriptions.
            billingClient.queryPurchasesAsync(inappQueryPurchasesParams,
                    (billingResult2, purchaseList) ->
                            handleInAppPurchases(purchases, purchasesCallback, billingResult2, purchaseList)
            );
        } else {
            throw new LanbeMexException("Billing is NOT Ready, please call getInstance again");
        }

    }

    public void initialize(Context context, BillingManager.BillingCallback billingCallback) {

        // Purchase updates from new buy flows go straight to onPurchasesResult, without the state
        // filtering or acknowledgement the query handlers apply. enablePendingPurchases lets the
        // library report pending purchases.
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) ->
                        billingCallback.onPurchasesResult(billingResult, purchases))
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result reaches onSetupFinished; any other code produces no
                // callback, and isReady stays false.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    billingCallback.onSetupFinished(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect isReady is false, so both queries throw until a new
                // connection is made.
                billingCallback.onServiceDisconnected();
            }
        });
    }

    /**
     * Caller hooks for connection state and for purchase updates from the client's listener.
     */
    public interface BillingCallback {
        void onSetupFinished(BillingResult billingResult);

        void onServiceDisconnected();

        void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases);
    }

    /**
     * Called once per queryInAppProducts with the subscription stage's result and the products
     * from both stages.
     */
    public interface ProductDetailsCallback {
        void onProductDetailsLoaded(BillingResult billingResult, ArrayList<BillingProduct> productDetails);
    }

    /**
     * Receives the completed purchases from both query stages, on the main thread.
     */
    public interface PurchasesCallback {
        void onPurchasesLoaded(List<Purchase> purchases);
    }
}
