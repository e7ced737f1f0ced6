/*
 * Shows an about screen with the app version, app ID, upload counters and licence status, all read
 * from the CAppInfo singleton by fillInfo. onCreate binds the views and their handlers, then fills
 * them once. The purchase button starts PurchaseActivity for a result, and onActivityResult
 * refills the views so that counts changed by a purchase appear on return. Long-pressing the
 * e-mail text opens a mail composer, and tapping the site text opens a web page.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity {

    /**
     * Request code for PurchaseActivity; onActivityResult does not compare it, because every
     * returning result triggers the same refresh.
     */
    private static final int REQUEST_PURCHASE = 101;

    private Button mBtClose;
    private Button mBtPurchase;
    private TextView mTvVersion;
    private TextView mTvEmail;
    private TextView mTvSite;

    private TextView mTvStatus;
    private TextView mTvAppId;
    private TextView mTvUploadCount;
    private TextView mTvPermittedCount;
    private ViewGroup mGbPermittedCount;

    /**
     * Starts the screen for a result under the caller's request code, so the caller's
     * onActivityResult runs when this screen finishes.
     */
    public static void show(Activity act, int request){
        Intent intent = new Intent(act, AboutActivity.class);
        act.startActivityForResult(intent, request);
    }

    private void makePurchase(){
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivityForResult(intent, REQUEST_PURCHASE);
    }

    private void goToMailClient(){

        String[] mailTo = {CGeneral.getResString(R.string.email)};

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps; recipient,
        // subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, mailTo);
        intent.putExtra(Intent.EXTRA_SUBJECT,CGeneral.APP_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, "<You can write your message for developer here>");

        // If no app can handle the intent, startActivity throws, and the exception message is
        // shown as a toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void goToSite(){

        // The version name is appended as a query parameter.
        Uri webpage = Uri.parse("http://dfutool.example/stmdfuusb?appver=" + BuildConfig.VERSION_NAME);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        startActivity(intent);
    }

    private void fillInfo(){

        CAppInfo appInfo = CAppInfo.getInstance();

        mTvVersion.setText(BuildConfig.VERSION_NAME);
        // Formats the ID as eight upper-case hex digits with zero padding, e.g. 255 gives
        // 000000FF; a negative int shows its two's-complement bits, e.g. -1 gives FFFFFFFF.
        mTvAppId.setText(String.format("%08X", appInfo.getAppId()));
        mTvUploadCount.setText(" : " + Integer.toString(appInfo.getUploadCount()));
        if (appInfo.isUnlimited()){
            mTvStatus.setText(CGeneral.getResString(R.string.txt_app_status_unlimited));
            // INVISIBLE keeps the counter group's space in the layout, while GONE removes the
            // purchase button's space entirely.
            mGbPermittedCount.setVisibility(View.INVISIBLE);
            mBtPurchase.setVisibility(View.GONE);
        }
        else{
            mTvStatus.setText(CGeneral.getResString(R.string.txt_app_status_restricted));
            mTvPermittedCount.setText(" : " + Integer.toString(appInfo.getPermittedUploadLeft()));

            // Colour 0 is fully transparent; opaque red marks no uploads left and opaque yellow
            // marks fewer than five, e.g. 0 gives red, 3 gives yellow and 10 stays transparent.
            int color = 0;
            if (appInfo.getPermittedUploadLeft()==0)
                color = 0xFFFF0000;
            else if (appInfo.isPermittedUploadLeftLow())
                color = 0xFFFFFF00;
            mTvPermittedCount.setBackgroundColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        mBtClose = (Button)findViewById(R.id.btClose);
        mBtClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mBtPurchase = (Button)findViewById(R.id.btPurchase);
        mBtPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makePurchase();
            }
        });

        mTvVersion = (TextView)findViewById(R.id.tvVersion);
        mTvEmail = (TextView)findViewById(R.id.tvEmail);
        mTvSite = (TextView)findViewById(R.id.tvSite);
        mTvStatus = (TextView)findViewById(R.id.tvStatus);
        mTvAppId = (TextView)findViewById(R.id.tvAppId);
        mTvUploadCount = (TextView)findViewById(R.id.tvUploadCount);
        mTvPermittedCount = (TextView)findViewById(R.id.tvPermittedCount);
        mGbPermittedCount = (ViewGroup)findViewById(R.id.gbPermittedCount);

        mTvEmail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                goToMailClient();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        mTvSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSite();
            }
        });

        fillInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes on any result, including a cancelled purchase, so the screen matches
        // CAppInfo's current state.
        fillInfo();
    }
}
