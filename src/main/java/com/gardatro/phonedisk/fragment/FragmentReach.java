/*
 * Screen built around one chosen device and one file path, both kept in static fields. It opens
 * DeviceActivity and FileActivity for results and lists the devices from GetDevices(1). On start
 * with no device chosen it runs a UDP search. The list and the device button label are then
 * rebuilt in UpdateStates when an EPhonediskUpnpUpdate message arrives. SetSelectDevice sets the
 * chosen device, and UpdateStates keeps that choice in step with fresh search results by matching
 * on Uid.
 */
package com.gardatro.phonedisk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.Phonedisk.PhonediskDevice;
import com.gardatro.phonedisk.Phonedisk.PhonediskMsg;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.activity.DeviceActivity;
import com.gardatro.phonedisk.activity.FileActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentReach extends Fragment {

    private static final String ARG_SHOW_TEXT = "text";
    private boolean isInit = false;
    private static FragmentReach mFragment;
    private ListView listView = null;
    private Button buttonDevice = null;
    private DeviceAdapter arrayAdapter = null;
    /**
     * Static, so the choice outlives this fragment instance. It is only replaced by
     * SetSelectDevice or by a fresher copy found in UpdateStates.
     */
    private static PhonediskDevice selectDevice = null;
    /**
     * Starts empty and is filled lazily by GetSelectFilePath.
     */
    private static String __selectPath = "";

    public FragmentReach() {
        super();
        isInit = false;
    }

    public static void SetSelectDevice(PhonediskDevice device){
        selectDevice = device;
    }
    
    public static String GetSelectFilePath(){
        // Example: on first use with a visit path of /sdcard/Share, the cache becomes that path
        // and is returned as is on later calls, even if the visit path changes. If the visit path
        // is empty, the cache stays empty and the visit path is read again on the next call.
        if(__selectPath.isEmpty()){
            __selectPath = Phonedisk.GetVisitPath();
        }
        return __selectPath;
    }

    public static FragmentReach newInstance() {
        FragmentReach fragment = new FragmentReach();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = this;

        View view = inflater.inflate(R.layout.fragment_reach, container, false);
        listView = view.findViewById(R.id.list_view);
        
        buttonDevice = view.findViewById(R.id.button_device);
        buttonDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(), DeviceActivity.class);
                // Launched for a result under SELECT_DEVICE_CODE. The file picker below uses
                // SELECT_FILE_CODE.
                startActivityForResult(intent, MainActivity.SELECT_DEVICE_CODE); // 页面跳转
            }
        });
        
        View buttonAdd = view.findViewById(R.id.button_add_file);
        buttonAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(), FileActivity.class);
                String curPath = GetSelectFilePath();
                // The file screen receives the current path under the "filePath" extra.
                intent.putExtra("filePath", curPath);
                startActivityForResult(intent, MainActivity.SELECT_FILE_CODE); // 页面跳转
            }
        });

        View buttonSend = view.findViewById(R.id.button_send);
        buttonSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only shows the searching toast.
                App.Toast("搜索设备中...");
            }
        });

        // listview 点击事件
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PhonediskDevice device = arrayAdapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
                builder.setIcon(R.mipmap.ic_launcher);
                // Only non-Pd devices get a dialog, so tapping a Pd device does nothing.
                if (device.IsPdDevice == false) {
                    builder.setTitle(device.OSName);
                    builder.setMessage("IP：" + device.Ip + "，dlna设备，暂时不开放功能");
                    builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            }
        });
        isInit = true;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // buttonDevice was found in onCreateView, which runs before onStart. With a device already
        // chosen, the label is left as it is until the next list update.
        if(selectDevice == null){
            buttonDevice.setText("请选择设备");
            Phonedisk.UDPSearch();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance keeps its reference.
        if (mFragment == this) mFragment = null;
    }

    /*---------------------------------------------------------------------*/
    public final void UpdateStates(){
        if(!isInit) { return; }
        // Each update swaps in a new adapter, so positions in the click handler above index this
        // list.
        ArrayList<PhonediskDevice> lisDevice = Phonedisk.GetDevices(1);
        arrayAdapter = new DeviceAdapter(this.getActivity(), R.layout.fragment_device_item, lisDevice);
        listView.setAdapter(arrayAdapter);
        if(selectDevice == null){
            buttonDevice.setText("请选择设备");
        }
        else {
            // Looks up the chosen device by Uid in the same list. A match replaces the stored
            // object so later reads see current data. With no match only the placeholder label
            // shows, and selectDevice stays set.
            boolean bFind = false;
            for (int i = 0; i < lisDevice.size(); ++i) {
                PhonediskDevice temp = lisDevice.get(i);
                if (temp.Uid.equals(selectDevice.Uid)) {
                    bFind = true;
                    selectDevice = temp;
                    buttonDevice.setText(selectDevice.DeviceName);
                    // Stops at the first Uid match, so a list with duplicate Uids uses the
                    // earliest entry.
                    break;
                }
            }
            if (!bFind) {
                buttonDevice.setText("请选择设备");
            }
        }
    }

    /**
     * Only EPhonediskUpnpUpdate triggers a refresh.
     */
    public final void OnPhonediskMsg(PhonediskMsg msg) {
        // No default branch, so every other message type falls through without effect.
        switch (msg.msgType) {
            case EPhonediskMsg.EPhonediskUpnpUpdate: {
                UpdateStates();
                break;
            }
        }
    }

    /*---------------------------------------------------------------------*/
    // 定义内部类：DeviceAdapter，继承自arrayAdapter
    protected class DeviceAdapter extends ArrayAdapter<PhonediskDevice> {
        /**
         * Row layout id from the constructor, inflated anew for every row.
         */
        private int resourceId;

        public DeviceAdapter(Context context, int textViewResourceId, List<PhonediskDevice> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhonediskDevice device = getItem(position); // 获取当前项的device实例
            // 为每一个子项加载设定的布局
            View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            ImageView device_icon = view.findViewById(R.id.icon);
            // OSType values of 10 and above show the phone icon, and lower values show the
            // computer icon.
            if (device.OSType >= 10) {
                device_icon.setImageResource(R.drawable.icon_phone);
            }
            else {
                device_icon.setImageResource(R.drawable.icon_computer);
            }

            // 获取控件实例
            TextView mess_tv = view.findViewById(R.id.message);
            mess_tv.setText(device.DeviceName);
            TextView status_tv = view.findViewById(R.id.status);
            // The status line is ShowIp and ShowState joined by two spaces.
            status_tv.setText(device.ShowIp + "  " + device.ShowState);
            return view;
        }
    }
}
