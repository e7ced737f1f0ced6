/*
 * Screen for entering an 8-character coupon code with a hex keyboard, pasting it from the
 * clipboard, or opening a web page built from the app's code and id. The Apply button is enabled
 * only while the field holds exactly 8 characters. Applying hands the text to the shared
 * CCouponManager. On success the activity shows the remaining permitted uploads and finishes with
 * RESULT_OK. On failure it stays open and shows a message chosen from the manager's error code.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

public class CouponUseActivity extends Activity {

    private CAppInfo mAppInfo;

    private Button mBtGoToSite;
    private Button mBtPaste;
    private Button mBtApply;
    private EditText mEdCoupon;
    CHexKeyboard mHexKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_use);

        mBtGoToSite = (Button)findViewById(R.id.btGoToSite);
        mBtPaste = (Button)findViewById(R.id.btPaste);
        mBtApply = (Button)findViewById(R.id.btApply);
        mEdCoupon = (EditText)findViewById(R.id.edCoupon);

        mBtGoToSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSite();
            }
        });
        mBtPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteCoupon();
            }
        });
        // Starts disabled because the field is empty, and the text watcher below enables it.
        mBtApply.setEnabled(false);
        mBtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCoupon();
            }
        });
        mEdCoupon.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Checks only the length, so any 8 characters enable Apply and the manager does
                // the real validation.
                mBtApply.setEnabled(s.toString().length() == 8);
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        mAppInfo = CAppInfo.getInstance();

        mHexKeyboard = new CHexKeyboard( this, R.id.keyboardview );
        // Routes edCoupon input to the custom hex keyboard view.
        mHexKeyboard.registerEditText(R.id.edCoupon);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Delegate to our custom keyboard first
        if( !mHexKeyboard.isCustomKeyboardVisible() ) {
            super.onBackPressed();
        } else {
            mHexKeyboard.hideCustomKeyboard();
        }
    }

    private void goToSite() {
        // The app code is written in decimal and the app id as 8 zero-padded uppercase hex digits,
        // so id 0x1A2B becomes "00001A2B".
        String url = "http://coupons.example/app/coupon.php"
                + String.format("?app_code=%d&app_id=%08X",
                mAppInfo.getAppCode(), mAppInfo.getAppId());

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void pasteCoupon() {
        boolean successful = false;
        String s = "Clipboard is empty";
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        // The message starts as the empty-clipboard text and is replaced only when a clip exists
        // but is not plain text.
        if ( clipboard.hasPrimaryClip() ) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            if ( description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ) {
                ClipData data = clipboard.getPrimaryClip();
                // Only the first clip item is used, and its whole text replaces the field, which
                // re-runs the length check for Apply.
                ClipData.Item item = data.getItemAt(0);
                if ( item.getText() != null ) {
                    s = item.getText().toString();
                    mEdCoupon.setText(s);
                    successful = true;
                }
            } else {
                s = "Clipboard has inappropriated type of content";
            }
        }

        // A toast appears only on failure; a successful paste is shown by the field itself.
        if ( !successful ) {
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        }
    }

    //apply entered coupon
    private void applyCoupon() {
        String couponError = "";
        CCouponManager couponManager = CCouponManager.getInstance();

        if ( couponManager.applyCoupon(mEdCoupon.getText().toString()) ) {
            // Read after applyCoupon, so the count already includes the coupon just applied.
            int permittedUploadLeft = CAppInfo.getInstance().getPermittedUploadLeft();
            couponError = CGeneral.getResString(R.string.msg_coupon_applied_success)
                    + " " + Integer.toString(permittedUploadLeft);
            Toast.makeText(this, couponError, Toast.LENGTH_LONG).show();
            // RESULT_OK tells the calling activity that a coupon was accepted.
            setResult(RESULT_OK);
            finish();
        } else {
            couponError = CGeneral.getResString(R.string.title_error) + "! ";
            // Codes 1 to 4 each append a specific message; any other code leaves only the error
            // title and "! ".
            switch ( couponManager.getErrorCode() ) {
                case 1: {
                    couponError += CGeneral.getResString(R.string.str_error_coupon_incorrect_format);
                    break;
                }
                case 2: {
                    couponError += CGeneral.getResString(R.string.str_error_coupon_incorrect);
                    break;
                }
                case 3: {
                    couponError += CGeneral.getResString(R.string.str_error_coupon_expired);
                    break;
                }
                case 4: {
                    couponError += CGeneral.getResString(R.string.str_error_coupon_applied);
                    break;
                }
            }
            Toast.makeText(this, couponError, Toast.LENGTH_SHORT).show();
        }
    }
}
