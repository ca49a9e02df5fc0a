// Stand-in for Google Play Billing 3 (com.android.billingclient:billing; no registry serves it).
// It answers unpaid: the products are those of the catalogue billing/catalogue.json on the class
// path, the purchase flow never completes a purchase (the user "cancels"), and nothing is owned
// unless a test sets a purchase with setTestPurchase, kept in memory only; setTestUnavailable
// makes it answer as a device without the store does. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * Only some of Play Billing's response codes are declared here, with the library's values;
     * codes such as ERROR and ITEM_ALREADY_OWNED are absent.
     */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Holds only SUBSCRIPTIONS, while Play Billing declares further feature types.
     */
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final String CATALOGUE = "billing/catalogue.json";

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored. Play Billing's builder keeps it, and its build throws on a null
        // context.
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static boolean unavailable;
    private static Purchase ownedPurchase;

    /**
     * Test access: the connection fails as on a device without the store.
     */
    public static void setTestUnavailable(boolean value) {
        unavailable = value;
    }

    /**
     * Test access: makes the store report this subscription as owned (null: nothing owned).
     */
    public static void setTestPurchase(Purchase purchase) {
        ownedPurchase = purchase;
    }

    private static List<SkuDetails> readCatalogue() {
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            if (in == null) throw new IOException("No " + CATALOGUE + " on the class path");
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            final JSONArray products = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            final List<SkuDetails> catalogue = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                catalogue.add(new SkuDetails(products.getJSONObject(i).toString()));
            }
            return catalogue;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            // Nothing is bound and onBillingServiceDisconnected is never called, unlike Play
            // Billing, which binds to the store's service and reports a lost connection.
            ready = !unavailable;
            stateListener.onBillingSetupFinished(result(unavailable ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        // Every feature but subscriptions is reported unsupported whatever the device, where Play
        // Billing asks the store.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ?
                BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : readCatalogue()) {
            if (skuDetails.getType().equals(params.getSkuType())
                    && params.getSkusList().contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * The flow "opens" and the user leaves it: the listener hears USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        final List<Purchase> owned = new ArrayList<>();
        if (ownedPurchase != null && SkuType.SUBS.equals(skuType)) {
            owned.add(ownedPurchase);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned);
    }

    /**
     * Acknowledges the owned purchase with the given token; any other token is not owned.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        final Purchase purchase = ownedPurchase;
        final int responseCode;
        if (!ready) {
            responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (purchase == null || !purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        } else {
            try {
                final JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                ownedPurchase = new Purchase(json.toString(), purchase.getSignature());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            responseCode = BillingResponseCode.OK;
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    public static final class Builder {

        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A listener for purchase updates is required");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled");
            }
            return new BillingClient(listener);
        }
    }
}
