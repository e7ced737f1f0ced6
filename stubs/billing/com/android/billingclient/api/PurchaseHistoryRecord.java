// Stand-in for Google Play Billing (stubs/billing): answers unpaid; not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read from the JSON it is given: "productIds" (array) or "productId". */
public final class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final List<String> products;

    public PurchaseHistoryRecord(String json, String signature) throws JSONException {
        this.originalJson = json;
        this.signature = signature;
        this.products = readProducts(new JSONObject(json));
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    static List<String> readProducts(JSONObject object) throws JSONException {
        List<String> products = new ArrayList<>();
        JSONArray ids = object.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.getString(i));
            }
        } else if (object.has("productId")) {
            products.add(object.getString("productId"));
        }
        return Collections.unmodifiableList(products);
    }
}
