/*
 * Shows the products that can be bought, lets the user pick one and starts the purchase through
 * the shared billing manager. onCreate wires up the views and ends with initBilling, which
 * registers this activity for billing events and starts the manager. The callbacks
 * onProductListGot, onPaymentSuccess and onPaymentHistory change views only through runOnUiThread
 * helpers, so they can be called from any thread. Tapping a row stores its position in
 * mSelectedIndex and enables the purchase button, and makePurchase passes the product at that
 * index to the manager. A coupon menu, shown only when low-upload coupons are permitted, opens
 * CouponUseActivity, and an OK result from it closes this screen.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PurchaseActivity extends Activity implements CBillingManagerCustom.IBillingEvents

{
    /**
     * Reserved Google Play test product IDs; neither is part of the SKU array below.
     */
    static final String SKU_TEST_PURCHASED = "android.test.purchased";                  //テスト用(購入成功)
    static final String SKU_TEST_CANCELED  = "android.test.canceled";                   //テスト用(購入キャンセル-リスポンスなし？)

    /**
     * Passed to startActivityForResult for the coupon screen and matched again in
     * onActivityResult.
     */
    private static final int COUPON_USE_REQUEST = 101;

    static final String SKU_ADD_100        = "add100upload";                        //アップロード回数の追加
    static final String SKU_UNLIMITED      = "unlimited_use";                       //アップロード無制限

    /**
     * Holds only the two real product IDs, not the test IDs above.
     */
    static final String[] SKU = { SKU_ADD_100, SKU_UNLIMITED };

    private TextView        mTvLog;
    private TextView        mTvMessage;
    private TextView        mTvCouponInfo;
    private Button          mBtPurchase;
    private Button          mBtCancel;
    /**
     * The adapter is built over this same list, so appending here and then calling
     * notifyDataSetChanged refreshes the ListView.
     */
    private ArrayList<CProductItem> mProductList;

    private CProductListAdapter mProductListAdapter;
    private ListView            mLvProducts;
    /**
     * Index of the tapped row in mProductList; -1 means nothing is chosen yet, so makePurchase
     * returns early and the purchase button stays disabled.
     */
    private int                 mSelectedIndex = -1;

    CBillingManager mBillingManager;

    @Override
    public void onProductListGot(ArrayList<CProductItem> plist)
    {
        // An empty result shows a message and a non-empty one clears it, but either way the items
        // are appended, so a second callback adds to the entries already listed rather than
        // replacing them.
        if(plist.size() > 0)
        {
            clearMessageUI();
        }
        else
        {
            showMessageUI("No available products");
        }


        mProductList.addAll(plist);
        updateProductListUI();
    }

    @Override
    public void onPaymentSuccess(String productId)
    {
        // The product ID becomes the second line of the thanks message.
        showGratitudeMessageUI(productId);
    }

    @Override
    public void onPaymentHistory(int mode)
    {
        // Only mode 1 reports a restored unlimited purchase; any other mode shows nothing.
        if(mode == 1)
        {
            showGratitudeMessageUI(CGeneral.getResString(R.string.prc_mes_unlimit_recovered));
        }
    }

    private void clearLog()
    {
        mTvLog.setText("");
    }

    private void logStr(String logS)
    {
    }


    private void showGratitudeMessage(String message)
    {
        // The message follows the thanks text after a line break; for example, productId
        // "unlimited_use" shows the thanks string, then "\n\r", then "unlimited_use".
        mTvMessage.setText(CGeneral.getResString(R.string.msg_gratitude_for_purchase) + "\n\r" + message);
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        //閉じるボタンに変更
        mBtCancel.setText(R.string.cap_bt_close);
    }

    private void showGratitudeMessageUI(final String mesStr)
    {
        // Posts to the UI thread so billing callbacks can call it, and refreshes the rows before
        // showing the thanks text.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mProductListAdapter.notifyDataSetChanged();
                showGratitudeMessage(mesStr);
            }
        });

    }

    private void showConnectionErrorMessage()
    {
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_red_light));
    }


    private void showMessage(String message)
    {
        mTvMessage.setText(message);
        mTvMessage.setTextColor(Color.WHITE);
    }

    private void showMessageUI(final String mes)
    {
        // UI-thread wrapper for showMessage, which also resets the text colour to white.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showMessage(mes);
            }
        });
    }

    private void clearMessage()
    {
        mTvMessage.setText("");
    }

    private void clearMessageUI()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                clearMessage();
            }
        });
    }

    private void updateProductListUI()
    {
        // Only redraws the list, so the data must already be in mProductList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProductListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void makePurchase()
    {

        // The previous message is cleared even when no product is selected.
        clearMessage();

        if(mSelectedIndex < 0)
            return;

        mBillingManager.makePurchase(mProductList.get(mSelectedIndex), this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        mTvLog = (TextView)findViewById(R.id.tvLog);
        clearLog();

        mTvMessage = (TextView)findViewById(R.id.tvMessage);
        mTvMessage.setText("");

        mTvCouponInfo = (TextView)findViewById(R.id.tvCouponInfo);
        // The same permission check decides whether onCreateOptionsMenu shows the coupon menu.
        if(!CAppInfo.getInstance().isPermittedUploadLeftLow())
        {
            mTvCouponInfo.setVisibility(View.GONE);
        }

        mProductList = new ArrayList<CProductItem>();
        mProductListAdapter = new CProductListAdapter(mProductList);

        mBtPurchase = (Button)findViewById(R.id.btMakePurchase);
        // Stays disabled until a row is tapped, so makePurchase is not reached with index -1
        // through this button.
        mBtPurchase.setEnabled(false);

        mBtPurchase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                makePurchase();
            }
        });

        mBtCancel = (Button)findViewById(R.id.btCancel);
        mBtCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLvProducts = (ListView)findViewById(R.id.lvDonate);
        mLvProducts.setAdapter(mProductListAdapter);

        mLvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The ListView position is also the index into mProductList, because the adapter
                // wraps that list.
                mSelectedIndex = position;
                mBtPurchase.setEnabled(true);

                // Redraws all rows so the filled star moves to the newly tapped row.
                mProductListAdapter.notifyDataSetChanged();
            }
        });

        // Called last, so the views and the product list exist before any billing callback uses
        // them.
        initBilling();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        if(CAppInfo.getInstance().isPermittedUploadLeftLow())
        {
            getMenuInflater().inflate(R.menu.menu_purchase, menu);
            return true;
        }

        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_action_use_free_coupon)
        {
            showCouponUseActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled coupon screen leaves this screen open; only RESULT_OK closes it.
        if(requestCode == COUPON_USE_REQUEST && resultCode == RESULT_OK)
            finish();
    }

    private void showCouponUseActivity()
    {
        Intent intent = new Intent(this, CouponUseActivity.class);
        startActivityForResult(intent, COUPON_USE_REQUEST);
    }


    private void initBilling()
    {
        // The event receiver is set before init, so any event that init raises already reaches
        // this activity.
        mBillingManager = CBillingManager.getInstance();

        // Dependency Injection
        mBillingManager.setBillingEvents(this);

        // Initialize billing
        mBillingManager.init();

        // This wait text stays until onProductListGot clears it or replaces it.
        showMessage(CGeneral.getResString(R.string.billing_msg_wait_info));

    }


    //******************************************************************************************************************
    //Product list adapter & item layout                                                                               *
    //******************************************************************************************************************
    public class CProductListAdapter extends ArrayAdapter<CProductItem>
    {
        /**
         * Resource id 0 is passed because getView inflates purchase_item itself.
         */
        public CProductListAdapter(ArrayList<CProductItem> list)
        {
            super(PurchaseActivity.this, 0, list);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given and inflates a new one only when there is
            // none.
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.purchase_item, null);

            CProductItem product = getItem(position);
            TextView tvTitle  = (TextView)convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(product.getTitle());

            TextView tvCount = (TextView)convertView.findViewById(R.id.tvCount);

            String str = "";

            // The purchase count is drawn as bars, for example 3 gives "|||"; a count of 0 or less
            // gives an empty string.
            int pCnt = product.getPurchaseCount();
            for(int i = 0; i < pCnt; i++)
                str = str + "|";

            tvCount.setText(str);

            TextView tvPrice  = (TextView)convertView.findViewById(R.id.tvPrice);
            tvPrice.setText(product.getPrice());

            TextView tvDescr  = (TextView)convertView.findViewById(R.id.tvDescripton);
            tvDescr.setText(product.getDescription());

            ImageView ivSelect = (ImageView)convertView.findViewById(R.id.ivSelection);

            // Both branches set the star and title colour, because a recycled view still holds the
            // previous row's state.
            if(position == mSelectedIndex)
            {
                ivSelect.setImageResource(android.R.drawable.btn_star_big_on);
                tvTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            }
            else
            {
                ivSelect.setImageResource(android.R.drawable.btn_star_big_off);
                tvTitle.setTextColor(getResources().getColor(android.R.color.white));
            }

            return convertView;
        }
    }

}  //***** end of class PurchaseActivity() *****
