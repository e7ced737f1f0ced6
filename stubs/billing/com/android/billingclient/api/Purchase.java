// Stand-in for Google Play Billing (stubs/billing): answers unpaid; not the real library.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read from the JSON it is given: "productIds" (array) or "productId", "purchaseToken", and
 * "purchaseState" holding a PurchaseState value (missing means UNSPECIFIED_STATE).
 */
public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject object = new JSONObject(json);
        products = PurchaseHistoryRecord.readProducts(object);
        purchaseToken = object.optString("purchaseToken", "");
        purchaseState = object.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
