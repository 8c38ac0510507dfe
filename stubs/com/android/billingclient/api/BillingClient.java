// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which is
// served only as an Android archive. It is a small local store that never takes payment: setup
// always succeeds, product details are made up from the ids asked for, and a billing flow ends
// as cancelled unless a test armed it with payNextFlow(). Owned purchases are kept in static
// state, shared by all clients, as the real store is per device. Listeners are answered on the
// main looper; queryPurchases answers at once. Each call is logged under the tag "BillingClient".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the made-up store, the Context and Activity arguments are ignored here, while the
 * library uses them to bind the Play service and to show the purchase screen. A dropped connection
 * is never reported to the state listener.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    // Owned, unconsumed purchases by purchase token, and the product type of each.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new HashMap<>();
    private static boolean nextFlowPays;
    private static int orderCount;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the next launchBillingFlow, on any client, pays instead of being cancelled. */
    public static synchronized void payNextFlow() {
        nextFlowPays = true;
        Log.i(TAG, "payNextFlow: the next billing flow will pay");
    }

    /**
     * Test hook: puts an owned, unconsumed, already acknowledged in-app purchase of the product in
     * the store, with the given obfuscated profile id (none when null) and no account id.
     */
    public static Purchase addOwnedPurchase(String productId, String obfuscatedProfileId) {
        Purchase purchase = own(productId, SkuType.INAPP, null, obfuscatedProfileId, true);
        Log.i(TAG, "addOwnedPurchase: " + purchase.getOriginalJson());
        return purchase;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        Log.i(TAG, "startConnection");
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Only subscriptions is reported as supported, and any other string gives DEVELOPER_ERROR,
     * while the library knows more feature types.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature: " + feature);
    }

    /**
     * Every id asked for gets details here, while the library answers only for products set up in
     * the Play Console and leaves out the others.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(describe(sku, params.getSkuType()));
        }
        Log.i(TAG, "querySkuDetailsAsync: " + params.getSkuType() + " " + params.getSkusList());
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.getSkuDetails();
        if (!takeFlowPayment()) {
            Log.i(TAG, "launchBillingFlow: " + skuDetails.getSku() + " not paid, user canceled");
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "Flow ended without payment"), null));
        } else {
            Purchase purchase = own(skuDetails.getSku(), skuDetails.getType(),
                    params.getObfuscatedAccountId(), params.getObfuscatedProfileId(), false);
            Log.i(TAG, "launchBillingFlow: paid " + purchase.getOriginalJson());
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener acknowledgeListener) {
        BillingResult result = acknowledge(params.getPurchaseToken());
        Log.i(TAG, "acknowledgePurchase: " + params.getPurchaseToken() + " -> " + result.getResponseCode());
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        BillingResult result = consume(token);
        Log.i(TAG, "consumeAsync: " + token + " -> " + result.getResponseCode());
        mainHandler.post(() -> consumeListener.onConsumeResponse(result, token));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = ownedOfType(skuType);
        Log.i(TAG, "queryPurchases: " + skuType + " -> " + purchases.size() + " owned");
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    private static synchronized boolean takeFlowPayment() {
        boolean pays = nextFlowPays;
        nextFlowPays = false;
        return pays;
    }

    private static synchronized Purchase own(String productId, String skuType, String accountId,
            String profileId, boolean acknowledged) {
        orderCount++;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format(Locale.US, "GPA.STANDIN-%05d", orderCount));
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", acknowledged);
            json.put("obfuscatedAccountId", accountId);
            json.put("obfuscatedProfileId", profileId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Purchase purchase = signed(json.toString());
        owned.put(purchase.getPurchaseToken(), purchase);
        ownedTypes.put(purchase.getPurchaseToken(), skuType);
        return purchase;
    }

    private static synchronized BillingResult acknowledge(String token) {
        Purchase purchase = owned.get(token);
        if (purchase == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase for " + token);
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("acknowledged", true);
            owned.put(token, signed(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static synchronized BillingResult consume(String token) {
        if (owned.remove(token) == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase for " + token);
        }
        ownedTypes.remove(token);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static synchronized List<Purchase> ownedOfType(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (ownedTypes.get(entry.getKey()).equals(skuType)) {
                purchases.add(entry.getValue());
            }
        }
        return purchases;
    }

    // The signature is a SHA-256 digest of the JSON in Base64; no store key is involved.
    private static Purchase signed(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Details are derived from the id: a title naming it and a price from 0.99 to 49.50 USD.
    private static SkuDetails describe(String sku, String skuType) {
        long priceMicros = (Math.floorMod(sku.hashCode(), 50) + 1) * 990_000L;
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", skuType);
            json.put("title", "Product " + sku);
            json.put("description", "Stand-in product " + sku);
            json.put("price", String.format(Locale.US, "US$%.2f", priceMicros / 1_000_000.0));
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", "USD");
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        // This stand-in never makes pending purchases, so there is nothing to switch on.
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The library's build throws IllegalArgumentException when no listener was set or
         * enablePendingPurchases was not called, while this stub builds in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Only four of the library's response codes are declared here.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }
}
