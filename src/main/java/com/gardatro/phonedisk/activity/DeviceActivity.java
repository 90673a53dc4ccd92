/*
 * Shows the devices reported by Phonedisk.GetDevices and lets the user pick one. Each resume
 * registers a receiver for Phonedisk.ACTION_UPNP_UPDATE and calls Phonedisk.UDPSearch, and each
 * such broadcast rebuilds the list through UpdateStates. Tapping an entry whose IsReach is true
 * stores it with FragmentReach.SetSelectDevice, then finishes with result code
 * MainActivity.SELECT_DEVICE_CODE. The receiver is unregistered in onPause, so refreshes only
 * happen while the activity is in the foreground.
 */
package com.gardatro.phonedisk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.fragment.FragmentReach;

import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends AppCompatActivity {
    final static String TAG = DeviceActivity.class.getSimpleName();

    /**
     * Holds the most recently created instance until it is destroyed. The search button handler
     * uses it as the Toast context.
     */
    private static DeviceActivity sContext;
    /**
     * Assigned in onCreate and must be set before UpdateStates runs, which the receiver can call
     * once onResume has registered it.
     */
    private ListView listView = null;
    /**
     * Null until the first UpdateStates; each refresh replaces it with a new adapter instead of
     * updating the old one.
     */
    private DeviceAdapter arrayAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.SetActivity(this);
        sContext = this;
        setTitle("选择设备");
        setContentView(R.layout.activity_device);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        listView = findViewById(R.id.listView);

        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(sContext, "搜索设备中...", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // The button only starts a search; the list changes when an ACTION_UPNP_UPDATE
                // broadcast later arrives and UpdateStates runs.
                Phonedisk.UDPSearch();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter built by the most recent UpdateStates.
                Phonedisk.PhonediskDevice device = arrayAdapter.getItem(position); // 获取项
                if (!device.IsReach) {
                    Phonedisk.ShowDialog("很抱歉，该设备未开启秒到", "温馨提示");
                    return;
                }
                // The selection is stored before finishing, so it is already set when the caller
                // handles result code SELECT_DEVICE_CODE.
                FragmentReach.SetSelectDevice(device);
                // The launching intent is returned unchanged; the chosen device travels through
                // FragmentReach, not through extras.
                Intent intent = getIntent();
                setResult(MainActivity.SELECT_DEVICE_CODE, intent);
                finish();
            }
        });
    }

    public final void UpdateStates() {
        // Every call fetches a new list and installs a new adapter, so each broadcast redraws all
        // rows.
        ArrayList<Phonedisk.PhonediskDevice> list = Phonedisk.GetDevices(1);
        arrayAdapter = new DeviceAdapter(this, R.layout.fragment_device_item, list); // 实例化适配器
        listView.setAdapter(arrayAdapter);
    }

    /**
     * Only the Phonedisk.ACTION_UPNP_UPDATE action causes a refresh. A null action is
     * ignored.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "action received: " + intent.getAction());
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (Phonedisk.ACTION_UPNP_UPDATE.equals(action)) {
                UpdateStates();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Phonedisk.ACTION_UPNP_UPDATE);
        // Registered here and unregistered in onPause, keeping the two calls paired across every
        // resume/pause cycle.
        registerReceiver(mFsActionsReceiver, filter);
        // keep the screen in portrait orientation
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // The check avoids re-requesting an orientation that is already portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The search starts after the receiver is registered, so update broadcasts that follow it
        // are received.
        Phonedisk.UDPSearch();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mFsActionsReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed keeps its reference.
        if (sContext == this) sContext = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected class DeviceAdapter extends ArrayAdapter<Phonedisk.PhonediskDevice> {
        /**
         * Layout inflated for every row.
         */
        private int resourceId;

        public DeviceAdapter(Context context, int textViewResourceId, List<Phonedisk.PhonediskDevice> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Phonedisk.PhonediskDevice device = getItem(position); // 获取当前项的实例
            // Each call inflates a fresh row from resourceId and then fills its icon and two text
            // fields.
            View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false); // 实例化一个对象
            ImageView imageView = view.findViewById(R.id.icon);// 获取控件实例
            // OSType values below 10 get the computer icon and the rest the phone icon, e.g. 3
            // shows a computer and 12 a phone.
            if (device.OSType < 10) {
                imageView.setImageResource(R.drawable.icon_computer);
            } else {
                imageView.setImageResource(R.drawable.icon_phone);
            }
            TextView textView = view.findViewById(R.id.message);
            textView.setText(device.DeviceName);
            TextView stateView = view.findViewById(R.id.status);
            // The status line joins ShowIp and ShowState with two spaces.
            stateView.setText(device.ShowIp + "  " + device.ShowState);
            return view;
        }

    }

}
