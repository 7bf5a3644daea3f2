/*
 * Wraps the Play Billing client in a static singleton that app code drives through static methods.
 * initialize builds the client and connects; once setup succeeds, it queries already-owned in-app
 * purchases and fetches SKU details, which later supply prices and purchase flows. purchaseProduct
 * launches the billing flow, and the result comes back through onPurchasesUpdated. That method
 * sends each purchase through processPurchase to be consumed or acknowledged before
 * processPurchaseFinished reports it. Most results reach the static BillingListener list posted to
 * the main looper of the stored activity, and calls made before the connection is set up are
 * rejected and logged.
 */
package com.zaldelio.spyglass.Billing;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zaldelio.spyglass.SGLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SGBillingHelper implements  PurchasesUpdatedListener {

    /**
     * Callbacks for billing outcomes: onPurchasesCaught gets the first SKU of each owned purchase
     * found at connection or refresh, onPurchaseFinished gets one product id, and onPurchaseFailed
     * carries no detail.
     */
    public interface BillingListener {
        void onPurchasesCaught(List<String> purchasedProductIds);
        void onPurchaseFinished(String productId);
        void onPurchaseFailed();
    }
    /**
     * Static, so registrations survive onDestroy and a later initialize; every notification path
     * iterates this list.
     */
    private static final List<BillingListener> purchaseListeners = new ArrayList<BillingListener>();

    private Activity context;

    /**
     * Separates fresh purchases, which go to logPurchase, from restored ones, which do not; failed
     * suppresses both the purchased mark and the log.
     */
    private enum PurchaseState {
        purchased,      //purchased product
        restored,       //previously already purchased product for restoring into Spyglass (only for non-consumable)
        failed          //failed or canceled purchase
    }

    /**
     * Errors always go through SGLog, whatever the test mode.
     */
    private static void SGBillingError(String error) {
        SGLog.e("SGBillingHelper: " + error);
    }

    /**
     * In any test mode it logs straight to Logcat with the current thread id in the tag, showing
     * which callbacks run off the main thread; otherwise it goes through SGLog. Before initialize,
     * instance is null, so the SGLog branch is taken.
     */
    private static void SGBillingLog(String log) {
        if(instance != null && instance.testMode != TestMode.off) {
            Log.d("SG: " + "[" + "Thread:" + Thread.currentThread().getId() + "] ", "SGBillingHelper: " + log);
        } else {
            SGLog.d("SGBillingHelper: " + log);
        }
    }

    /**
     * Set by initialize; only consumeAll changes how purchases are handled, while on differs from
     * off only in how logging is routed.
     */
    public enum TestMode {
        off,             //production mode
        on,             //test mode
        consumeAll,     //consume all products after purchase (also non consumable and subscription)
    }

    //billing
    private final HashMap<String, ProductInfo> productsInfo; //product details as it's in the code

    /**
     * Keyed by SKU string and filled by getProductsDetails after connecting, so it stays empty
     * until that query succeeds, and prices or purchases requested earlier fail.
     */
    private final HashMap<String, SkuDetails> productsDetailsList; //sku details

    private final BillingClient billingClient;
    /**
     * Set only by the connection listener and checked by updatePurchases and purchaseProduct;
     * after a disconnect it stays false for this instance.
     */
    private boolean billingClientConnected = false;
    private TestMode testMode = TestMode.off;

    //singleton instance
    private static SGBillingHelper instance = null;
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Indexes the given products by SKU, with a later duplicate SKU replacing an earlier one, then
     * starts the asynchronous connection, so the constructor returns before setup finishes.
     */
    private SGBillingHelper(Activity context, ArrayList<ProductInfo> productsInfo) {
        this.context = context;

        this.productsInfo = new HashMap<>();
        for (ProductInfo pi : productsInfo) {
            this.productsInfo.put(pi.sku, pi);
        }
        this.productsDetailsList = new HashMap<>();

        SGBillingLog("billingClient create and startConnection");
        // Registers this object as the listener that receives onPurchasesUpdated for every billing
        // flow the client runs.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    SGBillingLog("billingClient setup finished");
                    // On success both the owned-purchase query and the SKU details query start;
                    // their responses arrive independently and in no fixed order.
                    billingClientConnected = true;
                    catchPurchasedProducts();
                    getProductsDetails();
                } else {
                    SGBillingError("billingClient setup failed with responseCode: " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                SGBillingLog("billingClient disconnected");
                billingClientConnected = false;
            }
        });
    }

    public static void initialize(Activity activity, ArrayList<ProductInfo> productsList) {
        initialize(activity, productsList, TestMode.off);
    }

    /**
     * A second call keeps the existing instance with its products and activity, but still replaces
     * its test mode.
     */
    public static void initialize(Activity activity, ArrayList<ProductInfo> productsList, TestMode testMode) {
        SGBillingLog("initialize");
        if (instance == null) {
            instance = new SGBillingHelper(activity, productsList);
        } else {
            SGBillingError("already initialized");
        }
        instance.testMode = testMode;
    }

    /**
     * Requeries owned purchases; results arrive later through onPurchasesCaught, not from this
     * call.
     */
    public static void updatePurchases() {
        SGBillingLog("updatePurchases");
        if(instance != null && instance.billingClientConnected) {
            instance.catchPurchasedProducts();
        } else {
            SGBillingError("billingClient is NOT connected yet");
        }
    }

    /**
     * Clears the singleton so a later initialize builds a new client; registered listeners are
     * kept because the list is static.
     */
    public static void onDestroy() {
        SGBillingLog("onDestroy");
        if(instance == null) return;

        instance.destroy();

        instance = null;
    }

    /**
     * Duplicates are ignored, so a listener is notified once per event.
     */
    public static void addPurchaseListener(BillingListener listener) {
        SGBillingLog("addPurchaseListener");
        if(!purchaseListeners.contains(listener)) {
            purchaseListeners.add(listener);
        }
    }
    public static void removePurchaseListener(BillingListener listener) {
        SGBillingLog("removePurchaseListener");
        purchaseListeners.remove(listener);
    }

    /**
     * Returns the formatted price string from the fetched SkuDetails, or null before
     * initialization or when the SKU was not in the details response.
     */
    public static String productPrice(String sku) {
        if(instance == null || instance.productsDetailsList == null) {
            SGBillingError("products prices are NOT caught yet");
            return null;
        }
        SkuDetails skuDetails = instance.productsDetailsList.get(sku);
        if(skuDetails == null) {
            SGBillingError("product " + sku + " NOT found");
            return null;
        }
        return skuDetails.getPrice();
    }

    /**
     * Failure covers no connection, unknown SKU details and a non-OK launch; with an instance
     * present, listeners get onPurchaseFailed, but with no instance nobody is notified. On success
     * the outcome arrives later through onPurchasesUpdated.
     */
    public static void purchaseProduct(Activity activity, String productId) {
        SGBillingLog("purchaseProduct");
        if(instance == null || !instance.billingClientConnected ||
                !instance.purchaseProductWithId(activity, productId)) {
            if(instance == null) {
                SGBillingError("SGBillingHelper is NOT initialised yet");
            } else {
                SGBillingError("billingClient is NOT connected yet");
                instance.processPurchaseFinished(PurchaseState.failed, null);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                SGBillingLog("purchase finished");
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        processPurchase(purchase, false);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                SGBillingLog("purchase canceled by user");
                processPurchaseFinished(PurchaseState.failed, null);
                break;
            default:
                SGBillingError("purchase failed with responseCode: " + responseCode);
                processPurchaseFinished(PurchaseState.failed, null);
        }
    }

    private void destroy(){
        SGBillingLog("destroy");
    }


    /**
     * Queries only INAPP purchases, so subscriptions are not returned here; owned purchases are
     * only reported, never consumed or acknowledged on this path.
     */
    private void catchPurchasedProducts(){
        SGBillingLog("catchPurchasedProducts");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    SGBillingLog("catch purchased products finished, found: " + purchases.size());
                    processCaughtProducts(purchases);
                } else {
                    SGBillingError("catch purchased products failed with responseCode: " + responseCode);
                }
            }
        });
    }

    /**
     * Posted to the main looper of the stored activity so listeners run on the UI thread, even
     * though the query callback may arrive elsewhere.
     */
    private void processCaughtProducts(final List<Purchase> purchases){
        SGBillingLog("processCaughtProducts count:" + purchases.size());

        final List<String> productIds = new ArrayList<>();
        for(Purchase purchase : purchases){
            productIds.add(purchase.getSkus().get(0)); //only the first SKU of each purchase is used
        }

        //notify listeners on the main thread about the caught purchased products
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for(BillingListener listener : purchaseListeners){
                    listener.onPurchasesCaught(productIds);
                }
            }
        });
    }

    /**
     * Requests details for every configured SKU as INAPP. On success the map is cleared and
     * refilled, so a SKU missing from the response loses its earlier details; on failure the
     * previous map is kept.
     */
    private void getProductsDetails(){
        SGBillingLog("getProductsDetails");
        List<String> productsIdsList = new ArrayList<>();
        for(ProductInfo pi : this.productsInfo.values()) {
            productsIdsList.add(pi.sku);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productsIdsList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    SGBillingLog("get products details finished, found: " + skuDetailsList.size());
                    productsDetailsList.clear();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String productId = skuDetails.getSku();
                        SGBillingLog(productId + ", price: " + skuDetails.getPrice());
                        productsDetailsList.put(productId, skuDetails);
                    }
                } else {
                    SGBillingError("get products details failed with responseCode: " + responseCode);
                }
            }
        });
    }

    /**
     * A failed state or a null purchase counts as failure. On success a known non-consumable
     * product is marked purchased, so purchaseProductWithId can short-circuit later, while
     * consumables stay repeatable.
     */
    private void processPurchaseFinished(final PurchaseState state, final Purchase purchase){
        SGBillingLog("processPurchaseFinished state: " + state);

        // Example: a PENDING purchase arrives with state failed and a non-null purchase, so
        // successful is false and listeners get onPurchaseFailed.
        final boolean successful = state != PurchaseState.failed && purchase != null;
        String temp = successful ? purchase.getSkus().get(0) : null;
        final String productId = temp;

        if(successful) {
            SGBillingLog("product purchased: " + productId);
            ProductInfo pi = productsInfo != null && productsInfo.containsKey(productId) ? productsInfo.get(productId) : null;
            if(pi != null && !pi.consumable) {
                pi.purchased = true;
            }
            //log only if product purchased for first time (NOT restored)
            if(state == PurchaseState.purchased) {
                logPurchase(purchase);
            }
        } else {
            SGBillingError("purchasing failed");
        }

        //notify listeners on the main thread about the result of the purchase
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(successful) {
                    for(BillingListener listener : purchaseListeners){
                        listener.onPurchaseFinished(productId);
                    }
                } else {
                    for(BillingListener listener : purchaseListeners){
                        listener.onPurchaseFailed();
                    }
                }
            }
        });
    }

    private void logPurchase(Purchase purchase) {
    }

    /**
     * Returns true when the flow launched or the product is already marked purchased. In the
     * launch case the outcome arrives through onPurchasesUpdated; the already-purchased case
     * notifies listeners at once on the calling thread.
     */
    private boolean purchaseProductWithId(Activity activity, String id) {
        SGBillingLog("purchaseProduct: " + id);

        ProductInfo pi = productsInfo != null && productsInfo.containsKey(id) ? productsInfo.get(id) : null;

        // Within this file only processPurchaseFinished sets this flag, so it starts false on each
        // new instance until a purchase is processed.
        if(pi != null && pi.purchased) {
            SGBillingLog("product is already purchased: " + id);
            for(BillingListener listener : purchaseListeners){
                listener.onPurchaseFinished(id);
            }
            return true;
        }

        // Missing when the details query has not yet succeeded or did not return this SKU.
        SkuDetails skuDetails = productsDetailsList.containsKey(id) ? productsDetailsList.get(id) : null;
        if(skuDetails == null) {
            SGBillingError("skuDetails not found: " + id);
            return false;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        int responseCode = billingResult.getResponseCode();
        SGBillingLog("launchedBillingFlow with responseCode: " + responseCode);
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Routes a purchase by its state, reporting both UNSPECIFIED_STATE and PENDING as failures. A
     * PURCHASED item is consumed when it is unknown, consumable or under consumeAll, and
     * acknowledged otherwise; each async response then calls processPurchaseFinished.
     */
    private void processPurchase(final Purchase purchase, boolean restoredPurchase) {
        String id = purchase.getSkus().get(0); //only the first SKU of each purchase is used
        SGBillingLog("processPurchase sku: " + id);
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                SGBillingLog("UNSPECIFIED_STATE");
                processPurchaseFinished(PurchaseState.failed, purchase);
            } break;

            case Purchase.PurchaseState.PENDING: {
                SGBillingLog("PENDING");
                processPurchaseFinished(PurchaseState.failed, purchase);
            } break;

            case Purchase.PurchaseState.PURCHASED: {
                SGBillingLog("PURCHASED");
                final String purchaseToken = purchase.getPurchaseToken();
                ProductInfo pi = productsInfo != null && productsInfo.containsKey(id) ? productsInfo.get(id) : null;
                if(pi == null || pi.consumable || testMode == TestMode.consumeAll) {
                    //consumable, unknown or test-consumed products are consumed to allow repeating purchases
                    SGBillingLog("consume purchase: " + id + ", purchaseToken: " + purchaseToken);
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String consumetoken) {
                            // Success requires both an OK code and a returned token equal to the
                            // one sent.
                            boolean error = !(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && consumetoken.equals(purchaseToken));
                            SGBillingLog("onConsumeResponse: " + !error + ", purchaseToken: " + consumetoken);
                            // Example: OK with a matching token and restoredPurchase false gives
                            // purchased, which also triggers logPurchase.
                            PurchaseState state = error ? PurchaseState.failed : restoredPurchase ? PurchaseState.restored : PurchaseState.purchased;
                            processPurchaseFinished(state, purchase);
                        }
                    });
                } else {
                    //non-consumable purchases are acknowledged
                    if(purchase.isAcknowledged()) {
                        //already acknowledged
                        processPurchaseFinished(restoredPurchase ? PurchaseState.restored : PurchaseState.purchased, purchase);
                    } else {
                        SGBillingLog("acknowledge purchase: " + id + ", purchaseToken: " + purchaseToken);
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // A failed acknowledgment reports failure without marking the
                                // product purchased, so a later purchaseProduct call launches the
                                // flow again.
                                boolean error = billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
                                SGBillingLog("onAcknowledgePurchaseResponse: " + !error);
                                PurchaseState state = error ? PurchaseState.failed : restoredPurchase ? PurchaseState.restored : PurchaseState.purchased;
                                processPurchaseFinished(state, purchase);
                            }
                        });
                    }
                }
            } break;
        }
    }

}
