/*
 * Lists devices found on the network and, on a tap, shows a dialog describing what that device
 * offers. Starting the fragment or pressing search sends discovery requests to Phonedisk. The list
 * is only rebuilt when OnPhonediskMsg receives EPhonediskUpnpUpdate, which calls UpdateStates to
 * wrap GetDevices(0) in a new DeviceAdapter. The item click handler reads from that same adapter,
 * so a tapped position maps to the list currently shown. isInit keeps UpdateStates from touching
 * views before onCreateView has found them.
 */
package com.gardatro.phonedisk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.Phonedisk.PhonediskDevice;
import com.gardatro.phonedisk.Phonedisk.PhonediskMsg;
import com.gardatro.phonedisk.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentDevice extends Fragment {

    private static final String ARG_SHOW_TEXT = "text";
    private boolean isInit = false;
    /**
     * Static, reassigned in every onCreateView and cleared when that instance is destroyed. The
     * click handlers reach the fragment through it, so they act on the latest created instance.
     */
    private static FragmentDevice mFragment;
    private ListView listView = null;
    /**
     * Replaced by a new adapter on each UpdateStates. It stays null, and the list stays empty,
     * until the first EPhonediskUpnpUpdate arrives.
     */
    private DeviceAdapter arrayAdapter = null;

    public FragmentDevice() {
        super();
        isInit = false;
    }

    public static FragmentDevice newInstance() {
        FragmentDevice fragment = new FragmentDevice();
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

        View view = inflater.inflate(R.layout.fragment_device, container, false);
        listView = view.findViewById(R.id.list_view);

        View buttonSearch = view.findViewById(R.id.button_search);
        buttonSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                App.Toast("搜索设备中...");
                mFragment.searchDevice();
            }
        });

        // listview 点击事件
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PhonediskDevice device = arrayAdapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
                // A non-Pd device gets an info dialog with its OS name and IP. Its only button
                // closes the dialog.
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
                else {
                    // For Pd devices the title is the device name, and the message and buttons
                    // depend on which of Http, Ftp and Reach are on.
                    builder.setTitle(device.DeviceName);
                    // Checked from most to fewest services, so the first match wins. A device with
                    // Http on always gets the browser button.
                    if (device.IsHttp && device.IsReach && device.IsFtp) {
                        builder.setMessage("浏览器开启（" + device.Http + "），Ftp开启（" + device.Ftp + "），秒到开启");
                        builder.setPositiveButton("浏览器访问", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Phonedisk.OpenURL(device.Http);
                            }
                        });
                        builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                    else if (device.IsHttp && device.IsReach) {
                        builder.setMessage("浏览器开启（" + device.Http + "），秒到开启，Ftp未开启");
                        builder.setPositiveButton("浏览器访问", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Phonedisk.OpenURL(device.Http);
                            }
                        });
                        builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                    else if (device.IsFtp && !device.IsHttp) {
                        builder.setMessage("Ftp开启（" + device.Ftp + "），" + (device.IsReach ? "秒到开启，浏览器未开启" : "浏览器和秒到未开启"));
                        builder.setPositiveButton("取  消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                    else if (device.IsHttp) {
                        builder.setMessage("浏览器开启（" + device.Http + "），" + (device.IsFtp ? "Ftp开启（" + device.Ftp + "），秒到未开启" : "Ftp和秒到未开启"));
                        builder.setPositiveButton("浏览器访问", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Phonedisk.OpenURL(device.Http);
                            }
                        });
                        builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                    else {
                        builder.setMessage("IP[" + device.Ip + "]，" + (device.IsReach ? "秒到开启，浏览器和Ftp未开启" : "浏览器，Ftp和秒到均未开启"));
                        builder.setPositiveButton("取  消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                }
            }
        });
        isInit = true;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment becomes visible again a fresh search is sent. Its results arrive
        // later as messages.
        searchDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed keeps its reference.
        if (mFragment == this) mFragment = null;
    }
    /*---------------------------------------------------------------------*/
    public void searchDevice(){
        // Only starts the three searches. The list itself is rebuilt in UpdateStates, which runs
        // on EPhonediskUpnpUpdate.
        App.Toast("搜索设备中...");
        // The three requests are sent one after another, and none of them returns devices here.
        Phonedisk.SearchDevice();
        Phonedisk.UpnpMSearch();
        Phonedisk.UDPSearch();
    }

    /*---------------------------------------------------------------------*/
    public final void UpdateStates(){
        if(!isInit) { return; }
        // 查找设备填充listView
        ArrayList<PhonediskDevice> lisDevice = Phonedisk.GetDevices(0);
        arrayAdapter = new DeviceAdapter(this.getActivity(), R.layout.fragment_device_item, lisDevice);
        listView.setAdapter(arrayAdapter);
    }

    /**
     * Only EPhonediskUpnpUpdate refreshes the list. Every other type is ignored.
     */
    public final void OnPhonediskMsg(PhonediskMsg msg) {
        switch (msg.msgType) {
            case EPhonediskMsg.EPhonediskUpnpUpdate: {
                UpdateStates();
                break;
            }
            default: {
                break;
            }
        }
    }

    /*---------------------------------------------------------------------*/
    // 定义内部类：DeviceAdapter，继承自arrayAdapter
    protected class DeviceAdapter extends ArrayAdapter<PhonediskDevice> {
        /**
         * Layout id passed to the constructor and inflated anew for every row.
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
            // OSType values of 10 and above get the phone icon, and all lower values get the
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
