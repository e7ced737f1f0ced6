/*
 * Small dialog-like screen that edits one value as 8 hex digits and returns it to the calling
 * activity. The label and starting value are passed through static fields set by
 * startInputHexValueActivity, not through intent extras, so that method must be used to open the
 * screen. OK returns the parsed value as a long extra; input that does not parse shows a toast and
 * keeps the screen open.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

public class InputHexValueActivity extends Activity {

    public static final String EXTRA_RESULT_VALUE = "InputHexValueActivity.result_value";

    CHexKeyboard mHexKeyboard;

    private TextView mTvValueName;
    private EditText mEdValue;
    private Button mBtOk;
    private Button mBtCancel;

    /**
     * Static, so a later call to startInputHexValueActivity replaces the values for any instance
     * of this screen.
     */
    private static String mValueName;
    private static int mValue;

    public static void startInputHexValueActivity(Activity activity, int requestCode, String valueName, int value) {
        mValueName = valueName;
        mValue = value;

        Intent intent = new Intent(activity, InputHexValueActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_hex_value);

        mTvValueName = (TextView)findViewById(R.id.tvValueName);
        mTvValueName.setText(mValueName);

        mEdValue = (EditText)findViewById(R.id.edValue);
        // For example, 255 appears as "000000FF".
        mEdValue.setText(String.format("%08X", mValue));

        mBtOk = (Button)findViewById(R.id.btOk);
        mBtCancel = (Button)findViewById(R.id.btCancel);
        mBtOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                apply();
            }
        });
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mHexKeyboard = new CHexKeyboard( this, R.id.keyboardview );
        mHexKeyboard.registerEditText(R.id.edValue);
    }

    @Override
    public void onBackPressed() {
        // Delegate to our custom keyboard first
        if( !mHexKeyboard.isCustomKeyboardVisible() )
            super.onBackPressed();
        else
            mHexKeyboard.hideCustomKeyboard();
    }

    protected void apply() {
        long value = CTools.hexStrToInt(mEdValue.getText().toString(), -1);

        // A negative result means the text did not parse, since -1 is the fallback passed to
        // hexStrToInt.
        if ( value < 0 ) {
            Toast.makeText(this, CGeneral.getResString(R.string.msg_incorrect_hex_value),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent res = new Intent();
        // The value is stored as a long, so the caller must read it with getLongExtra.
        res.putExtra(EXTRA_RESULT_VALUE, value);
        setResult(RESULT_OK, res);
        finish();
    }
}
