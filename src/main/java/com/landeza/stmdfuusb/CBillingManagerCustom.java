/*
 * Abstract base for billing managers: it holds the context and an optional IBillingEvents
 * listener, which subclasses notify of product lists, completed payments and purchases restored
 * from history.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public abstract class CBillingManagerCustom {

    /**
     * Event code passed to onPaymentHistory when unlimited use is restored from purchase history.
     */
    static public final int HISTORY_EVENT_UNLIMIT_SET = 1;

    public interface IBillingEvents{
        void onPaymentSuccess(String mess);
        void onPaymentHistory(int historyEvent);
        void onProductListGot(ArrayList<CProductItem> productItems);
    }

    protected Context        mContext;
    protected IBillingEvents mBillingEvents;

    public abstract boolean init();
    public abstract void makePurchase(CProductItem productItem, Activity actParent);
    public void setBillingEvents(IBillingEvents billingEvents){ mBillingEvents = billingEvents; }
}
