/*
 * Lists the flash-write options of the shared CWriteFlashSettings as checkboxes and lets the user
 * toggle them. Each tap writes the new state straight into the settings by id, so changes apply
 * immediately. Apply and Cancel only set the activity result and close, and neither one saves or
 * reverts anything.
 */
package com.landeza.stmdfuusb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

public class WriteFlashSettingsActivity extends Activity
{
    private CConfigListAdapter mConfigListAdapter;
    private ListView mLvSettings;
    private Button mBtApply;
    private Button mBtCancel;
    private CWriteFlashSettings mWriteFlashSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_flash_settings);

        mWriteFlashSettings = CWriteFlashSettings.getInstance();


        mBtApply = (Button)findViewById(R.id.btApply);
        mBtCancel = (Button)findViewById(R.id.btCancel);

        mBtApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Edits made by checkbox taps are already stored, whichever button is pressed.
                setResult(RESULT_OK);
                finish();
            }
        });
        mBtCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mLvSettings = (ListView)findViewById(R.id.lvSettings);
        // The adapter wraps the settings' own list, so each row shows the current value.
        mConfigListAdapter = new CConfigListAdapter(mWriteFlashSettings.getList());
        mLvSettings.setAdapter(mConfigListAdapter);




    }

    public class CConfigListAdapter extends ArrayAdapter<CWriteFlashSettings.CSetting>
    {

        public CConfigListAdapter(ArrayList<CWriteFlashSettings.CSetting> list)
        {
            super(WriteFlashSettingsActivity.this, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_config, null);

            CWriteFlashSettings.CSetting item = getItem(position);
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.cbConfig);

            checkBox.setText(item.getName());
            checkBox.setChecked(item.getValue());
            // The tag holds the setting id so the one shared listener knows which setting to
            // update; text, state and tag are set again on every bind because rows are recycled.
            checkBox.setTag(item.getId());

            checkBox.setOnClickListener(mOnClickListener);

            return convertView;
        }

        /**
         * One listener serves all rows; it reads isChecked after the click has already toggled the
         * box.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox checkBox = (CheckBox)v;
                int id = (int)checkBox.getTag();
                mWriteFlashSettings.setValueById(id, checkBox.isChecked());
            }
        };

    }
}  //***** end of class WriteFlashSettingsActivity
