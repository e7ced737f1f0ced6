// Stand-in for Google Play Billing (stubs/billing): answers unpaid; not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult,
            List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
