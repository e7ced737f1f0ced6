/*
 * Sells two in-app products through the Play Billing library and applies them to CAppInfo: one
 * adds 100 uploads and can be bought again, the other grants unlimited use once. init builds the
 * BillingClient once and connects it. A successful setup queries product details and purchase
 * history, and the listeners report results to the IBillingEvents set on the base class. A
 * purchase started by makePurchase ends in mPurchasesUpdatedListener, which consumes the
 * repeatable product or acknowledges the one-time product; only the consume or acknowledge
 * callback then updates CAppInfo.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CBillingManager extends CBillingManagerCustom{
    static private CBillingManager sBillingManager = null;

    static final String SKU_ADD_100 = "add100upload";
    static final String SKU_UNLIMITED = "unlimited_use";
    /**
     * Product IDs requested in querySkuDetails; the listeners branch on the two by name.
     */
    static final String[] SKU = {SKU_ADD_100, SKU_UNLIMITED};

    private boolean mIsInitialized = false;
    private BillingClient mBillingClient;

    /**
     * Receives the outcome of every billing flow; purchases not yet PURCHASED, such as pending
     * ones, are skipped, and a product ID outside SKU is neither consumed nor acknowledged.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            Log.d("StmDfuUsb", "onPurchasesUpdated: Code " + Integer.toString(billingResult.getResponseCode()));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases == null) return;
                for (Purchase p : purchases) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        continue;
                    // Only the first product of a purchase decides its handling; a purchase with
                    // no products stays "unknown" and is ignored.
                    String productId = "unknown";
                    if (p.getProducts().size() > 0)
                        productId = p.getProducts().get(0);

                    boolean consume = false;
                    boolean acknowledge = false;
                    if (productId.equals(SKU_ADD_100))
                        consume = true;
                    else if (productId.equals(SKU_UNLIMITED))
                        acknowledge = true;

                    // Consuming lets the 100-upload product be bought again, while acknowledging
                    // keeps the unlimited product owned. Credit is granted in the response
                    // listeners, not here.
                    if (consume){
                        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                        consumeParams.setPurchaseToken(p.getPurchaseToken());
                        ConsumeParams consumeParams1 = consumeParams.build();

                        mBillingClient.consumeAsync(consumeParams1, mConsumeResponseListener);
                    }
                    else if (acknowledge){
                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                        acknowledgePurchaseParams.setPurchaseToken(p.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams1 = acknowledgePurchaseParams.build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams1, mAcknowledgePurchaseResponseListener);
                    }

                }
            }
            else {
                // Any non-OK code, including a user cancellation, is shown as a toast with its
                // numeric code.
                String mess = "Purchase failed. Code = " + Integer.toString(billingResult.getResponseCode());
                Toast.makeText(mContext, mess, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d("StmDfuUsb", "onBillingSetupFinished: Code " + Integer.toString(billingResult.getResponseCode()));
            // querySkuDetails runs on each successful setup, so every init call that reconnects
            // refreshes both the product list and the history.
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                // The BillingClient is ready. You can query purchases here.
                Log.d("StmDfuUsb", "success");
                querySkuDetails();
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            // Nothing reconnects here; calling init again restarts the connection on the existing
            // client.
            Log.d("StmDfuUsb", "onBillingServiceDisconnected");
            // Try to restart the connection on the next request to
            // Google Play by calling the startConnection() method.
        }
    };

    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            Log.d("StmDfuUsb", "onSkuDetailsResponse: Code " + Integer.toString(result.getResponseCode()));
            // Process the result.
            ArrayList<CProductItem> productItems = new ArrayList<>();
            // A null or empty list still produces an empty productItems, so onProductListGot is
            // called either way when a listener is set.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    productItems.add(new CProductItemGoogle(skuDetails));
                }
            }
            if (mBillingEvents!=null) {
                mBillingEvents.onProductListGot(productItems);
            }
            else{
                Log.d("StmDfuUsb", "mBillingEvents is null");
            }
        }
    };

    private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            // Each OK consume adds 100 uploads without checking the token; only the 100-upload
            // product is consumed in this class.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                CAppInfo.getInstance().add100Uploading();
                if (mBillingEvents!=null){
                    mBillingEvents.onPaymentSuccess(CGeneral.getResString(R.string.prc_mes_suc_100add));
                }
            }
        }
    };

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                CAppInfo.getInstance().setUnlimited();
                if (mBillingEvents!=null){
                    mBillingEvents.onPaymentSuccess(CGeneral.getResString(R.string.prc_mes_suc_unlimit));
                }
            }
        }
    };

    private PurchaseHistoryResponseListener mPurchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            Log.d("StmDfuUsb", "onPurchaseHistoryResponse: Code " + Integer.toString(billingResult.getResponseCode()));
            // Restores unlimited use from history. Each record whose first product is the
            // unlimited one is rebuilt as a Purchase from its JSON and signature, and a PURCHASED
            // state sets unlimited and reports HISTORY_EVENT_UNLIMIT_SET. A record whose JSON
            // cannot be parsed is skipped.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchaseHistoryRecordList == null)
                    return;
                for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                    String productId = "unknown";
                    if (record.getProducts().size() > 0) {
                        productId = record.getProducts().get(0);
                    }
                    if (productId.equals(SKU_UNLIMITED)) {
                        try {
                            Purchase p = new Purchase(record.getOriginalJson(), record.getSignature());
                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                CAppInfo.getInstance().setUnlimited();
                                if (mBillingEvents != null) {
                                    mBillingEvents.onPaymentHistory(HISTORY_EVENT_UNLIMIT_SET);
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }
                }
            }
        }
    };

    public class CProductItemGoogle extends CProductItem{
        protected SkuDetails    mSkuDetails;

        public CProductItemGoogle(SkuDetails skuDetails){
            mSkuDetails = skuDetails;
            mSku = skuDetails.getSku();
            // The regex drops a space-bracketed suffix from the title; because .* is greedy it
            // removes everything from the first " (" to the last ")", e.g. "Unlimited use (My
            // App)" becomes "Unlimited use".
            mTitle = skuDetails.getTitle().replaceAll(" \\(.*\\)","");
            mPrice = skuDetails.getPrice();
            mDescription = skuDetails.getDescription();
        }

        public SkuDetails getSkuDetails(){
            return mSkuDetails;
        }
    }

    /**
     * Private, so instances come only from getInstance, which passes CGeneral.context.
     */
    private CBillingManager(Context context){
        super();
        mContext = context;
    }

    static public CBillingManager getInstance(){
        if (sBillingManager==null){
            sBillingManager = new CBillingManager(CGeneral.context);
        }
        return sBillingManager;
    }

    @Override
    public boolean init() {
        // The client is built once, with pending purchases enabled and the update listener
        // attached; later calls reuse it.
        if (!mIsInitialized) {
            BillingClient.Builder builder = BillingClient.newBuilder(mContext);
            builder.enablePendingPurchases();
            builder.setListener(mPurchasesUpdatedListener);
            mBillingClient = builder.build();
            mIsInitialized = true;
        }

        mBillingClient.startConnection(mBillingClientStateListener);
        return true;
    }

    @Override
    public void makePurchase(CProductItem productItem, Activity actParent) {

        // The item must be a CProductItemGoogle, as delivered by onProductListGot; any other
        // CProductItem type fails the cast.
        CProductItemGoogle productDetails = (CProductItemGoogle)productItem;

        Log.d("StmDfuUsb", "makePurchase. Try buy " + productDetails.getTitle());

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(productDetails.getSkuDetails());
        BillingFlowParams flowParams = builder.build();
        // The launch code is only logged; the purchase result arrives later in
        // mPurchasesUpdatedListener.
        BillingResult resLaunch = mBillingClient.launchBillingFlow(actParent, flowParams);
        Log.d("StmDfuUsb", "makePurchase. resCode = " + Integer.toString(resLaunch.getResponseCode()));
    }

    private void querySkuDetails() {
        Log.d("StmDfuUsb", "querySkuDetails");

        ArrayList<String> skuList = new ArrayList<> ();
        for (String s : SKU) skuList.add(s);

        SkuDetailsParams.Builder params1 = SkuDetailsParams.newBuilder();
        params1.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams1 = params1.build();
        mBillingClient.querySkuDetailsAsync(skuDetailsParams1, mSkuDetailsResponseListener);

        // Both queries run asynchronously, and each reports through its own listener.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, mPurchaseHistoryResponseListener);
    }

}
