// Stand-in for Google Play Billing (stubs/billing): answers unpaid; not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finishes setup later on the main thread, as the real service does; answers every other request
 * at once on the calling thread. It offers products but never sells one:
 * no purchase, purchase token or history entry ever comes out of it.
 */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /** Accepted for the caller's sake; nothing is ever pending here. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /** One unpriced SkuDetails per SKU asked for, titled with the SKU itself. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, sku, "", ""));
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public void queryPurchaseHistoryAsync(String skuType,
            PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""),
                new ArrayList<PurchaseHistoryRecord>());
    }

    /** Buys nothing: the result goes both to the caller and to the builder's listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.getSkuDetails();
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                "Billing unavailable; cannot buy " + (sku == null ? "nothing" : sku.getSku()));
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(result, null);
        }
        return result;
    }

    /** No token was ever issued here, so none is owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        listener.onConsumeResponse(notOwned(token), token);
    }

    /** No token was ever issued here, so none is owned. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(notOwned(params.getPurchaseToken()));
    }

    private static BillingResult notOwned(String token) {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                "Token not issued here: " + token);
    }
}
