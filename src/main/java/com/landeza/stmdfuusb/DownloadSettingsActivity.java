/*
 * Screen that edits the stored CDownloadSettings: the target file and either the full memory or a
 * hex address range. The file is chosen in one of two modes set by CGeneral.isSafUse: a Storage
 * Access Framework document URI shown in a text view, or a typed path with a file dialog. init
 * copies the stored settings into the controls, and apply validates them, saves them and finishes
 * with RESULT_OK. Cancel finishes with RESULT_CANCELED and changes nothing. On API 23 and above,
 * every start asks for external storage write permission if it has not been granted.
 */
package com.landeza.stmdfuusb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

import java.io.File;

public class DownloadSettingsActivity extends Activity {
    private Button mBtApply;
    private Button mBtCancel;
    private Button mBtSelectFile;
    private EditText mEdFilePath;
    private TextView mTvFilePath;
    private EditText mEdAddressFrom;
    private EditText mEdAddressTo;
    private CheckBox mCbFullMemory;
    private View mGbAddress;

    /**
     * Shared settings object, which is read in init and written only by apply.
     */
    private CDownloadSettings mSettings;
    /**
     * URI chosen in SAF mode; it stays null until a document is picked or a stored one is loaded,
     * and checkFilePath relies on that.
     */
    private Uri mFileUri;
    CHexKeyboard mHexKeyboard;

    public static final int REQUEST_READWRITE_STORAGE = 100;
    public static final int REQUEST_SELECT_FILE = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_settings);

        setTitle(CGeneral.getResString(R.string.app_name) + ": " +
                CGeneral.getResString(R.string.title_activity_download_settings));

        mBtApply = (Button)findViewById(R.id.btApply);
        mBtCancel = (Button)findViewById(R.id.btCancel);
        mBtSelectFile = (Button)findViewById(R.id.btSelectFile);
        mBtApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                apply();
            }
        });
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without saving, so edits made on this screen are dropped.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mBtSelectFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectFile();
            }
        });

        mEdFilePath = (EditText)findViewById(R.id.edFilePath);
        mTvFilePath = (TextView)findViewById(R.id.tvFilePath);
        mEdAddressFrom = (EditText)findViewById(R.id.edAddressFrom);
        mEdAddressTo = (EditText)findViewById(R.id.edAddressTo);
        mCbFullMemory = (CheckBox)findViewById(R.id.cbIsFullMemory);
        mCbFullMemory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateAddressControls();
            }
        });
        mGbAddress = findViewById(R.id.gbAddress);

        //settings instance
        mSettings = CDownloadSettings.getInstance();

        // Both address fields take input from the custom hex keyboard.
        mHexKeyboard = new CHexKeyboard( this, R.id.keyboardview );
        mHexKeyboard.registerEditText(R.id.edAddressFrom);
        mHexKeyboard.registerEditText(R.id.edAddressTo);

        init();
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

    @Override
    protected void onStart() {
        super.onStart();

        //kick permission request for Android 23 version and above
        if (Build.VERSION.SDK_INT >= 23) {
            // Checks this process's own pid and uid, which matches checkSelfPermission.
            int permissionCheck
                    = checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.os.Process.myPid(),
                    android.os.Process.myUid());
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_READWRITE_STORAGE);
            } else {
                Log.d(CGeneral.APP_TAG, "Permissin is granted");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick from the document request is used; a cancelled picker leaves the
        // current URI as it was.
        if ( resultCode == RESULT_OK && requestCode == REQUEST_SELECT_FILE ) {
            setLoadFileUri(data.getData());
        }
    }

    private void init() {
        // SAF mode hides the path field and shows the stored URI; the other mode hides the URI
        // label and shows the stored path.
        if (CGeneral.isSafUse) {
            Uri fileUri = mSettings.getFileUri();
            if (fileUri != null) {
                setLoadFileUri(fileUri);
            } else {
                mTvFilePath.setText(R.string.txt_no_file_selected);
            }
            mEdFilePath.setVisibility(View.GONE);
        } else {
            mEdFilePath.setText(mSettings.getFilePath());
            mTvFilePath.setVisibility(View.GONE);
        }

        mCbFullMemory.setChecked(mSettings.isFullMemory());
        // Addresses are shown as 8 uppercase hex digits, for example 0x08000000 as "08000000".
        String s = String.format("%1$08X", mSettings.getAddressFrom());
        mEdAddressFrom.setText(s);
        s = String.format("%1$08X", mSettings.getAddressTo());
        mEdAddressTo.setText(s);

        // Makes the enabled state of the address fields match the restored checkbox.
        updateAddressControls();
    }

    private void selectFile() {
        if (CGeneral.isSafUse) {
            selectFileSaf();
        } else {
            selectFileOriginal();
        }
    }

    /**
     * Opens the system document UI to create or name a document of any type, and the chosen URI
     * comes back in onActivityResult. If no activity can handle the intent, the exception message
     * is shown as a toast and logged.
     */
    private void selectFileSaf() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d(CGeneral.APP_TAG, msg);
        }
    }

    private void selectFileOriginal() {
        String spath = mEdFilePath.getText().toString();
        // Starts the dialog in the folder of the current path; for an empty field File.getParent
        // returns null.
        if ( spath != null ) spath = new File( spath ).getParent();
        OpenFileDialog fileDialog = new OpenFileDialog(this);
        // Regular expression that lists only names ending in ".hex".
        fileDialog.setFilter(".*\\.hex");
        fileDialog.setStartPath(spath);
        fileDialog.setIsEditModeOption();
        fileDialog.setFolderIcon(getResources().getDrawable(R.drawable.folder));
        fileDialog.setFileIcon(getResources().getDrawable(R.drawable.file));
        fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(String fileName, int format) {
                Log.d(getClass().getName(), "selected file " + fileName);
                // A name typed without the extension gets one, so "dump" becomes "dump.hex".
                if ( !fileName.endsWith(".hex") ) {
                    fileName += ".hex";
                }
                mEdFilePath.setText(fileName);
            }
        });
        fileDialog.show();
    }

    public void setLoadFileUri(Uri uri) {
        mFileUri = uri;
        mTvFilePath.setText(mFileUri.getPath());
        // A persistable write grant keeps the URI usable after restarts; it is also taken for a
        // URI restored from settings in init.
        final int takeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        getContentResolver().takePersistableUriPermission(mFileUri, takeFlags);
    }

    private void updateAddressControls() {
        // Addresses are editable only when a range is used instead of the full memory.
        boolean enabled = !mCbFullMemory.isChecked();
        mEdAddressFrom.setEnabled(enabled);
        mEdAddressTo.setEnabled(enabled);
    }

    //check correctness of file path
    private boolean checkFilePath() {
        boolean success = true;
        // SAF mode needs a picked URI; the other mode needs a non-empty path, and the path is not
        // checked for existence.
        if ( CGeneral.isSafUse ) {
            success = mFileUri != null;
        } else {
            String s = mEdFilePath.getText().toString();
            success = !(s == null || s.length() == 0);
        }
        return success;
    }

    private void apply() {
        boolean success = false;
        int instructionResId = 0;

        // The file is checked first, so with both a missing file and a bad range only the file
        // message appears.
        if ( !checkFilePath() ) {
            instructionResId = R.string.str_instruction_set_filepath;
            showErrorParamMsg(getResources().getString(instructionResId));
            mEdFilePath.requestFocus();
            return;
        }

        boolean isFullMemory = mCbFullMemory.isChecked();
        // -1 is the value that marks text that cannot be read as hex, and the checks below treat
        // it as missing.
        long addressFrom = CTools.hexStrToInt(mEdAddressFrom.getText().toString(), -1);
        long addressTo = CTools.hexStrToInt(mEdAddressTo.getText().toString(), -1);

        if ( !isFullMemory ) {
            if ( addressFrom == -1 ) {
                instructionResId = R.string.str_instruction_set_address_from;
                mEdAddressFrom.requestFocus();
            } else if ( addressTo == -1 ) {
                instructionResId = R.string.str_instruction_set_address_to;
                mEdAddressTo.requestFocus();
            } else if ( addressTo <= addressFrom ) {
                instructionResId = R.string.str_instruction_set_address_range;
                mEdAddressFrom.requestFocus();
            } else {
                success = true;
            }
        } else {
            success = true;
        }

        if ( !success ) {
            showErrorParamMsg(getResources().getString(instructionResId));
            return;
        }

        // Both the path and the URI are stored whatever the mode, so switching modes later still
        // finds a value.
        mSettings.setFilePath(mEdFilePath.getText().toString());
        mSettings.setFileUri(mFileUri);
        mSettings.setIsFullMemory(isFullMemory);
        // With full memory checked the stored range is left as it was, and unchecking later brings
        // it back.
        if ( !isFullMemory ) {
            mSettings.setAddressFrom(addressFrom);
            mSettings.setAddressTo(addressTo);
        }
        // Saves before finishing, so the caller sees the new settings when it gets RESULT_OK.
        mSettings.save();

        setResult(RESULT_OK);
        finish();
    }

    private void showErrorParamMsg(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.cap_incorrect_parameter);
        b.setMessage(msg);
        b.setPositiveButton("OK", null);
        b.show();
    }

}
