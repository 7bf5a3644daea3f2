/*
 * Binds to the platform's in-app billing service and, once the binding completes, loads owned
 * purchases and product prices on background threads. It also launches buy flows and checks each
 * returned purchase by RSA signature, by fields of the purchase JSON and, optionally, by a server
 * round trip before telling registered listeners. productPrice, purchaseProduct and
 * ProcessIapResult dereference the singleton directly, so initialize must run first; onDestroy
 * unbinds and clears it. The result of a buy flow has to be passed to ProcessIapResult, which
 * verifies on a worker thread and posts listener callbacks to the main looper. purchasedList,
 * productsPrices and purchaseListeners are shared between the main thread and these worker
 * threads.
 */
package com.zaldelio.spyglass;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.zaldelio.spyglass.SGURLConnection.SGURLConnection;
import com.zaldelio.spyglass.SGURLConnection.SGURLRequest;
import com.zaldelio.spyglass.SGURLConnection.SGURLResponse;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SGBillingHelper
{
    /**
     * Request code given to startIntentSenderForResult, so the host activity can recognise the
     * result of the buy flow.
     */
    static public final int BILLING_REQUEST_CODE = 1001;

    /**
     * One verified owned item. receipt is set first from createReceipt, sku is set by
     * checkPurchase once the product id is found in skuList, and token is set only when the token
     * and payload checks pass.
     */
    private class PurchasedProduct {
        String sku = null;
        String token = null;
        String receipt = null;
    }

    public class RunnableString2 implements Runnable {
        String string1 = null;
        String string2 = null;

        public RunnableString2(String _string1, String _string2) {
            string1 = _string1;
            string2 = _string2;
        }

        @Override
        public void run() {
        }
    }

    public class RunnableString implements Runnable {
        String string = null;

        public RunnableString(String _string) {
            string = _string;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Price of one SKU as parsed from getSkuDetails. priceValue is in whole currency units,
     * derived from the micros field.
     */
    public class SGProductPrice {
        String priceFormatted = null;
        String priceCurrencyCode = null;
        double priceValue = 0.0;

        public SGProductPrice(String _priceFormatted, String _priceCurrencyCode, double _priceValue) {
            priceFormatted = _priceFormatted;
            priceCurrencyCode = _priceCurrencyCode;
            priceValue = _priceValue;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "priceFormatted = %s, priceCurrencyCode = %s, priceValue = %f",
                    priceFormatted, priceCurrencyCode, priceValue);

        }
    }

    // encoded developer payload, decoded with Globals.make_string
    private static final byte[] devPayload = new byte[]{40, 10, 0, 0, 50, 72, 99, -119, 0, 109, 99, 97, 118, 0, 126, 87, 107, 57, 0, 120, 110, 118, 119, 0, 111, 75, 99, 105, 0, 121, 105, 109, 116, 0, 80, 61, 125, 92, 0, 101, 115, 101, 121, 0, 76, 62, 45, 87, 0, 108, 104, 105, 116, 0, 91, 50, -128, 120, 0, 101, 97, 119, 107, 0, 91, -123, 120, 112, 0, 100, 108, 100, 111, 0, 49, 125, -121, 123, 0, 111, 101, 113, 99, 0, 72, 57, 117, 107, 0, 101, 100, 104, 101, 0, 81, 87, 122, 117, 0, 97, 114, 97, 113, 0};

    /**
     * Endpoint that receives the JSON body built by validatePurchaseWithServer.
     */
    private static final String kAndroidServerURL = "https://iap.vendor.example/iap/v-android/";

    /**
     * Created by initialize and cleared by onDestroy. The service connection callback reaches the
     * helper through this field.
     */
    static private SGBillingHelper instance = null;

    /**
     * onPurchaseFailed can receive a null SKU when a buy-flow result fails in processIapResult,
     * because that result carries no SKU.
     */
    static public interface BillingListener {
        void onPurchaseFinished(String sku);
        void onPurchaseFailed(String sku);
    }

    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect. While it is null, the
     * loaders do nothing and purchaseProductWithId returns false.
     */
    private IInAppBillingService mService;

    private Activity context = null;
    private String packageName = null;
    private AppEventsLogger fbLogger = null;

    /**
     * SKUs the app knows about. It is both the query list for prices and the acceptance list in
     * checkPurchase.
     */
    private ArrayList<String> skuList;

    /**
     * Keyed by productId and filled by the getProductsPrices thread. Read by productPrice and by
     * the revenue logging in processPurchaseData.
     */
    private HashMap<String, SGProductPrice> productsPrices;
    /**
     * Purchases that passed verification. isProductPurchased scans this list to decide whether a
     * buy flow is skipped.
     */
    private ArrayList<PurchasedProduct> purchasedList;
    private ArrayList<BillingListener> purchaseListeners = null;

    /**
     * When true, checkPurchase also requires validatePurchaseWithServer to succeed.
     */
    private boolean serverValidation = false;
    /**
     * Base64 X.509 RSA public key. It is used by verifySignature and is also sent inside the
     * server validation query.
     */
    private String googlePublicKey = null;


    /**
     * The collections are created before bindService, so they exist when onServiceConnected starts
     * the loaders. The binding itself completes asynchronously through mServiceConn.
     */
    private SGBillingHelper(Activity _context, ArrayList<String> _skuList, boolean _serverValidation, String _googlePublicKey ) {
        context = _context;
        packageName = context.getPackageName();
        fbLogger = AppEventsLogger.newLogger(context);
        serverValidation = _serverValidation;
        googlePublicKey = _googlePublicKey;

        skuList = new ArrayList<String>(_skuList);
        productsPrices = new HashMap<>();
        purchasedList = new ArrayList<>();
        purchaseListeners = new ArrayList<>();

        // The explicit package restricts the bind to the store app's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        SGLog.d("SGBillingHelper: bindService");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same as the four-argument overload with server validation turned off.
     */
    public static void initialize(Activity _context, String _googlePublicKey, ArrayList<String> _skuList) {
        initialize(_context, _googlePublicKey, _skuList, false);
    }

    public static void initialize(Activity _context, String _googlePublicKey, ArrayList<String> _skuList, boolean _serverValidation) {
        // Repeat calls are ignored while an instance exists, even when the arguments differ.
        if(instance == null) {
            SGLog.d("SGBillingHelper: initialize");
            instance = new SGBillingHelper(_context, _skuList, _serverValidation, _googlePublicKey);
        }
    }

    public static void onDestroy() {
        if(instance != null) {
            SGLog.d("SGBillingHelper: onDestroy");
            instance.destroy();
            instance = null;
        }
    }


    /**
     * Returns the store-formatted price string. It returns "-" when the SKU is unknown or the
     * price thread has not stored it yet, for example right after binding.
     */
    public static String productPrice(String _sku) {
        if(instance.productsPrices != null && instance.productsPrices.containsKey(_sku)) {
            return instance.productsPrices.get(_sku).priceFormatted;
        }
        return "-";
    }

    /**
     * Unbinds only while a service proxy is held. After onServiceDisconnected has nulled mService,
     * nothing is unbound here.
     */
    private void destroy() {
        if (mService != null) {
            SGLog.d("SGBillingHelper: unbindService");
            context.unbindService(mServiceConn);
        }

    }

    /**
     * Each connect starts both loaders. Each loader clears its collection first, so a reconnect
     * reloads owned items and prices from scratch.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            SGLog.d("SGBillingHelper: onServiceDisconnected");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            SGLog.d("SGBillingHelper: onServiceConnected");
            mService = IInAppBillingService.Stub.asInterface(service);
            instance.getPurchasedProducts();
            instance.getProductsPrices();
        }
    };

    /**
     * Pages through getPurchases (API version 3, type inapp) using continuation tokens. Every
     * owned item is checked exactly like a new purchase and gets a success callback, so listeners
     * learn about earlier purchases at startup.
     */
    private void getPurchasedProducts() {
        if(mService != null) {
            purchasedList.clear();
            Thread requestThread = new Thread(new Runnable() {
                public void run() {
                    SGLog.d("SGBillingHelper: getPurchasedProducts");

                    String continueToken = null;
                    while (true) {
                        Bundle ownedItems = null;
                        try {
                            // A null continuation token asks for the first page.
                            ownedItems = mService.getPurchases(3, packageName, "inapp", continueToken);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // RESPONSE_CODE 0 means success. For other codes this page's items are
                        // skipped, but the continuation token is still read.
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {

                            ArrayList<String> purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList =
                                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");


                            SGLog.d("SGBillingHelper: purchaseDataList count: " + purchaseDataList.size());
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                SGLog.d("SGBillingHelper: purchaseData: " + purchaseData);
                                // signatureList is index-aligned with purchaseDataList: entry i
                                // signs purchase i.
                                String signature = signatureList.get(i);
                                SGLog.d("SGBillingHelper: signature: " + signature);

                                PurchasedProduct product = new PurchasedProduct();
                                // The receipt is built before checkPurchase because server
                                // validation inside checkPurchase sends product.receipt.
                                product.receipt = createReceipt(purchaseData, signature);
                                if(verifySignature(purchaseData, signature) && checkPurchase(purchaseData, product)) {
                                    purchasedList.add(product);
                                    processPurchase(true, product.sku);
                                }

                            }
                        }

                        // A null token ends the loop. Otherwise the next pass fetches the
                        // following page.
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        if (continueToken == null) {
                            SGLog.d("SGBillingHelper: finish getting Purchased Products");
                            break;
                        } else {
                            SGLog.d("SGBillingHelper: continue getting Purchased Products");
                        }
                    }

                }
            });

            requestThread.setPriority(Thread.MAX_PRIORITY);
            requestThread.start();
        }
    }

    /**
     * Makes one getSkuDetails call for the whole skuList and stores a price for each details entry
     * that parses. SKUs the store does not return get no entry.
     */
    private void getProductsPrices() {
        if(mService != null) {
            productsPrices.clear();
            Thread requestThread = new Thread(new Runnable() {
                public void run() {
                    SGLog.d("SGBillingHelper: getProductsPrices");

                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    try {
                        Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> productDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");

                            SGLog.d("SGBillingHelper: productDetailsList size: " + productDetailsList.size());
                            for (String productDetails : productDetailsList) {
                                try {
                                    JSONObject jsonObject = new JSONObject(productDetails);

                                    String productId = jsonObject.getString("productId");
                                    String priceFormatted = jsonObject.getString("price");
                                    String priceCurrencyCode = jsonObject.getString("price_currency_code");
                                    // Micros are divided by one million. For example, "990000"
                                    // gives 0.99.
                                    double priceValue = ((double) Double.parseDouble(jsonObject.getString("price_amount_micros"))) / 1000000;

                                    SGProductPrice productPrice = new SGProductPrice(priceFormatted, priceCurrencyCode, priceValue);
                                    productsPrices.put(productId, productPrice);
                                    SGLog.d("SGBillingHelper: product: " + productId + " price: " + productPrice);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            SGLog.d("SGBillingHelper: getProductsPrices failed");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });

            requestThread.setPriority(Thread.MAX_PRIORITY);
            requestThread.start();
        }
    }

    /**
     * Duplicate listeners are ignored. The call does nothing before initialize.
     */
    public static void addPurchaseListener(BillingListener _purchaseListener) {
        if(instance != null && !instance.purchaseListeners.contains(_purchaseListener)) {
            instance.purchaseListeners.add(_purchaseListener);
        }
    }

    public static void removePurchaseListener(BillingListener _purchaseListener) {
        if(instance != null && instance.purchaseListeners.contains(_purchaseListener)) {
            instance.purchaseListeners.remove(_purchaseListener);
        }
    }

    /**
     * When the flow cannot even start, each listener is told at once with the requested SKU.
     */
    public static void purchaseProduct(Activity _context, String _sku) {
        if(!instance.purchaseProductWithId(_context, _sku)) {
            //start purchasingCallback here if even request start failed
            if(instance.purchaseListeners != null && instance.purchaseListeners.size() > 0) {
                for (BillingListener purchaseListener : instance.purchaseListeners) {
                    purchaseListener.onPurchaseFailed(_sku);
                }
            }
        }
    }


    /**
     * Returns true either when the store buy flow was launched or when the SKU is already owned.
     * In the owned case, listeners get onPurchaseFinished synchronously and no flow starts.
     * Returns false when there is no service, no BUY_INTENT, or a remote or intent-sender error.
     */
    private boolean purchaseProductWithId(Activity _context, String _sku){
        if(mService == null) return false;

        final String sku = _sku;

        SGLog.d("SGBillingHelper: purchaseProduct: " + sku);
        if(isProductPurchased(sku)) {
            SGLog.d("SGBillingHelper: product Purchased: " + sku);
            if(purchaseListeners.size() > 0) {
                for(BillingListener purchaseListener : purchaseListeners) {
                    purchaseListener.onPurchaseFinished(sku);
                }
            }

            return true;
        }

        Bundle buyIntentBundle = null;
        try {
            // The developer payload sent here is compared again in checkPurchase when the purchase
            // comes back.
            buyIntentBundle = mService.getBuyIntent(3, packageName,
                    sku, "inapp", Globals.make_string(devPayload));

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                SGLog.d("SGBillingHelper: process Purchasing: " + sku);
                if(pendingIntent != null) {
                    // An empty fill-in Intent and zero flag mask, flag values and extra flags. The
                    // outcome arrives later through the activity result with BILLING_REQUEST_CODE.
                    _context.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
                    return true;
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Linear scan by SKU. Entries come only from successful checkPurchase calls, which always set
     * sku.
     */
    private boolean isProductPurchased(String _sku) {
        SGLog.d("SGBillingHelper: check isProductPurchased :" + _sku);

        for(PurchasedProduct purchProd : purchasedList) {
            if(purchProd.sku.equals(_sku)) {
                return true;
            }
        }
        return false;
    }

    private void consumeProduct(String _sku, String _token) {
        SGLog.d("SGBillingHelper: consumeProduct: " + _sku + ", token: " + _token);



        boolean consumeSuccess = false;
        try {
            int response = mService.consumePurchase(3, packageName, _token);
            consumeSuccess = (response == 0) ? true : false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        consumeProductFinished(consumeSuccess, _sku);
    }

    private void consumeProductFinished(boolean success, String _sku) {
        if(success) {
            SGLog.d("SGBillingHelper: consume Product Finished: " + _sku);
            for (int i = purchasedList.size() - 1; i >= 0; i--) {
                if (purchasedList.get(i).sku.equals(_sku)) {
                    purchasedList.remove(i);
                }
            }
        } else {
            SGLog.d("SGBillingHelper: consume Product Failed: " + _sku);
        }
    }

    /**
     * Static entry point for the activity result of the buy flow started by purchaseProductWithId.
     */
    public static void ProcessIapResult(int resultCode, Intent data) {
        instance.processIapResult(resultCode, data);
    }

    /**
     * The only success path is RESULT_OK with response code 0 and both extras present.
     * Verification then continues on a worker thread. Every other case falls through to a failure
     * callback with a null SKU.
     */
    private void processIapResult(int resultCode, Intent data) {
        SGLog.d("SGBillingHelper: processIapResult resultCode :" + resultCode);

        if (resultCode == Activity.RESULT_OK  && data != null) {
            // A missing RESPONSE_CODE extra reads as 0 and so counts as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            SGLog.d("SGBillingHelper: responseCode: " + responseCode);
            if (responseCode == 0 && data.hasExtra("INAPP_PURCHASE_DATA") &&
                    data.hasExtra("INAPP_DATA_SIGNATURE")) {

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                SGLog.d("SGBillingHelper: purchaseData: " + purchaseData);
                SGLog.d("SGBillingHelper: signature: " + signature);

                processPurchaseData(purchaseData, signature);
                return;
            }

            SGLog.d("SGBillingHelper: Result code was OK but in-app billing response was not, responseCode: " + responseCode);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            SGLog.d("SGBillingHelper: Purchase canceled - Response");
        } else {
            SGLog.d("SGBillingHelper: Purchase failed. Result code: " + Integer.toString(resultCode) + ", data: " + data);
        }

        // These failure callbacks run on the calling thread, not through the main-looper post in
        // processPurchase.
        if(instance.purchaseListeners.size() > 0) {
            for(BillingListener purchaseListener : purchaseListeners) {
                purchaseListener.onPurchaseFailed(null);
            }
        }
    }

    /**
     * Embeds the raw purchase JSON as an object and the signature as a string. For example, data
     * {"productId":"x"} with signature abc gives { "data":{"productId":"x"}, "signature": "abc" }.
     */
    private String createReceipt(String _purchaseData, String _signature) {
        return "{ \"data\":" + _purchaseData + ", \"signature\": \"" + _signature + "\" }";
    }

    /**
     * Callbacks are posted to the main looper, so listeners run on the UI thread whichever worker
     * thread calls this. The listener list is read when the post runs, not when it is queued.
     */
    private void processPurchase(final boolean successful, final String sku) {
        if(successful) {
            SGLog.d("SGBillingHelper: product Purchased: " + sku);
        } else {
            SGLog.d("SGBillingHelper: purchasing Failed: " + sku);
        }

        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseListeners.size() > 0) {
                    for (BillingListener purchaseListener : purchaseListeners) {
                        if (successful) {
                            purchaseListener.onPurchaseFinished(sku);
                        } else {
                            purchaseListener.onPurchaseFailed(sku);
                        }
                    }
                }
            }
        });

    }

    /**
     * Runs the same signature and purchase checks as getPurchasedProducts, on its own thread. On
     * success it records the purchase, notifies listeners, and logs revenue when a price is known.
     * On failure product.sku is still null if the signature or SKU check rejected it, so listeners
     * can get a null SKU.
     */
    private void processPurchaseData(final String purchaseData, final String signature) {
        Thread processPurchaseThread = new Thread(new Runnable() {
            public void run() {
                SGLog.d("SGBillingHelper: processPurchaseData");

                PurchasedProduct product = new PurchasedProduct();
                product.receipt = createReceipt(purchaseData, signature);
                if (verifySignature(purchaseData, signature) && checkPurchase(purchaseData, product)) {
                    purchasedList.add(product);
                    processPurchase(true, product.sku);


                    if(productsPrices.containsKey(product.sku)) {
                        SGProductPrice productPrice = productsPrices.get(product.sku);

                        // Logs 70 percent of the store price in the price's currency. For example,
                        // 0.99 USD is logged as 0.693.
                        double value = productPrice.priceValue * 0.7;
                        SGLog.d("SGBillingHelper: FB purchase logged: " + productPrice.priceFormatted + ", revenue: " + value);
                        fbLogger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance(productPrice.priceCurrencyCode));
                    }

                } else {
                    processPurchase(false, product.sku);
                }

            }
        });

        processPurchaseThread.setPriority(Thread.MAX_PRIORITY);
        processPurchaseThread.start();
    }

    /**
     * SHA1withRSA over the UTF-8 bytes of the exact purchase JSON string. Returns false if the
     * key, data or signature is missing, or if any exception is thrown, such as bad base64 or a
     * bad key.
     */
    private boolean verifySignature(String signedData, String signature) {
        if (googlePublicKey == null || signedData == null || signature == null) {
            SGLog.d("SGBillingHelper: missing purchase signature data");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(googlePublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            SGLog.d("SGBillingHelper: signature verification failed");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fields absent from the JSON stay null. A purchase is accepted only if its SKU is in skuList,
     * a token is present, the payload is absent or matches the encoded one, and, when enabled, the
     * server confirms it. product.sku is written even if later checks fail; product.token is
     * written only once the payload check passes.
     */
    private boolean checkPurchase(String purchaseData, PurchasedProduct product) {

        SGLog.d("SGBillingHelper: checkPurchase");

        String sku = null;
        String token = null;
        String developerPayload = null;


        try {
            JSONObject jsonObject = new JSONObject(purchaseData);
            if(jsonObject.has("productId")){
                sku = jsonObject.getString("productId");
            }
            if(jsonObject.has("purchaseToken")){
                token = jsonObject.getString("purchaseToken");
            }
            if(jsonObject.has("developerPayload")){
                developerPayload = jsonObject.getString("developerPayload");
            }
        } catch (JSONException e) {
            SGLog.d("SGBillingHelper: Failed to parse purchase data.");
            e.printStackTrace();
            return false;
        }


        if (sku != null && skuList.contains(sku)) {
            product.sku = sku;
            if (token == null) {
                SGLog.d("SGBillingHelper: incorrect purchaseToken");
            } else {
                // Purchase JSON with no developerPayload field passes this check.
                if (developerPayload != null
                        && !developerPayload.equals(Globals.make_string(devPayload))) {
                    SGLog.d("SGBillingHelper: incorrect developerPayload: " + developerPayload);
                } else {
                    product.token = token;
                    //validate with server
                    if(serverValidation) {
                        if (validatePurchaseWithServer(product.receipt)) {
                            SGLog.d("SGBillingHelper: purchase successful");
                            return true;
                        }
                        SGLog.d("SGBillingHelper: server validation failed");
                    } else {
                        SGLog.d("SGBillingHelper: purchase successful");
                        return true;
                    }
                }
            }
        } else {
            SGLog.d("SGBillingHelper: incorrect sku: " + sku);
        }
        return false;
    }

    /**
     * Posts the receipt, embedded as a JSON object, together with the public key, and makes at
     * most two attempts (tries 1, then 0). The first JSON response containing "message" decides
     * the result: true only if the body also contains "VALIDATED". A null body, a non-JSON MIME
     * type or a body without "message" moves on to the next attempt, and false is returned once
     * attempts run out.
     */
    private boolean validatePurchaseWithServer(String actualReceipt) {
        SGLog.d("SGBillingHelper: validatePurchaseWithServer");

        String query = "{\"receiptdata\":" + actualReceipt + ",\"pks\":\"" + googlePublicKey + "\", " +
                "\"pkl\":\"" + googlePublicKey +"\"}";

        SGLog.d("SGBillingHelper: query: " + query);


        SGURLRequest request = new SGURLRequest(kAndroidServerURL);
        request.addHeaderValue("Content-Type", "application/json");
        request.setTimeoutInterval(8000);

        SGURLResponse response = new SGURLResponse();

        int tries = 1;
        while(tries >= 0) {
            byte[] data = SGURLConnection.sendSynchronousRequest(request, response, query);
            if (data != null) {
                SGLog.d("SGBillingHelper: response MIME Type: " + response.getMIMEType());
                if (response.getMIMEType().equals("application/json")) {

                    // Decodes with the platform default charset.
                    String respString = new String(data);
                    SGLog.d("SGBillingHelper: responseString: " + respString);
                    if (respString.contains("message")) {
                        return respString.contains("VALIDATED");
                    }
                }
            } else {
                SGLog.d("SGBillingHelper: SGURLConnection data is NULL");
            }
            tries--;
        }

        return false;
    }
}
