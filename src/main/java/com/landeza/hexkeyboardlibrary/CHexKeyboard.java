package com.landeza.hexkeyboardlibrary;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * On-screen hex keyboard (0-9, A-F and cursor keys) shown in place of the system keyboard for
 * the EditTexts registered with registerEditText(). The host layout holds the KeyboardView.
 */
public class CHexKeyboard {

    // Codes of the special keys in res/xml/hexkbd.xml; hex keys send their char codes.
    // Delete and done reuse the framework's Keyboard.KEYCODE_DELETE / KEYCODE_DONE values.
    private static final int CODE_DONE = -4;
    private static final int CODE_DELETE = -5;
    private static final int CODE_RETURN = -10;
    private static final int CODE_LEFT = -11;
    private static final int CODE_RIGHT = -12;
    private static final int CODE_ALLLEFT = -13;
    private static final int CODE_ALLRIGHT = -14;

    private final Activity mHostActivity;
    private final KeyboardView mKeyboardView;
    private final ArrayList<EditText> mEditTexts = new ArrayList<EditText>();

    private final KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener =
            new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            handleKey(primaryCode);
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    public CHexKeyboard(Activity host, int viewid) {
        mHostActivity = host;
        mKeyboardView = (KeyboardView) host.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(host, R.xml.hexkbd));
        // No popup preview of the pressed key
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    /**
     * The field with this id gets the hex keyboard instead of the system one.
     */
    public void registerEditText(int resid) {
        EditText edittext = (EditText) mHostActivity.findViewById(resid);
        mEditTexts.add(edittext);

        // Keep the cursor and focus, but never bring up the system keyboard on focus
        edittext.setShowSoftInputOnFocus(false);

        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Moving between registered fields hides first, then shows for the new one
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });

        // The tap that gives focus is handled above; this is for taps on an already focused
        // field, e.g. after the keyboard was hidden by back or Done
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    private void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)
                    mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Applies a key to the focused registered field; keys with no such field are ignored.
     */
    private void handleKey(int primaryCode) {
        if (primaryCode == CODE_DONE || primaryCode == CODE_RETURN) {
            hideCustomKeyboard();
            return;
        }

        View focus = mHostActivity.getWindow().getCurrentFocus();
        if (!(focus instanceof EditText) || !mEditTexts.contains(focus)) {
            return;
        }
        EditText edittext = (EditText) focus;
        Editable editable = edittext.getText();
        int length = editable.length();

        // Selection ends may come in either order, or be -1 when there is no cursor yet
        int selStart = edittext.getSelectionStart();
        int selEnd = edittext.getSelectionEnd();
        if (selStart < 0 || selEnd < 0) {
            selStart = length;
            selEnd = length;
        }
        int start = Math.min(selStart, selEnd);
        int end = Math.max(selStart, selEnd);

        switch (primaryCode) {
            case CODE_DELETE:
                if (start != end) {
                    editable.delete(start, end);
                } else if (start > 0) {
                    editable.delete(start - 1, start);
                }
                break;
            // The cursor is the selection end; a selection collapses as the cursor moves
            case CODE_LEFT:
                edittext.setSelection(Math.max(selEnd - 1, 0));
                break;
            case CODE_RIGHT:
                edittext.setSelection(Math.min(selEnd + 1, length));
                break;
            case CODE_ALLLEFT:
                edittext.setSelection(0);
                break;
            case CODE_ALLRIGHT:
                edittext.setSelection(length);
                break;
            default:
                if (isHexCode(primaryCode)) {
                    // replace() goes through the field's input filters (e.g. maxLength)
                    editable.replace(start, end, Character.toString((char) primaryCode));
                }
                break;
        }
    }

    private static boolean isHexCode(int code) {
        return (code >= '0' && code <= '9') || (code >= 'A' && code <= 'F');
    }
}
