/*
 * Main screen of the app: a tab bar swaps four fragments into one container, and menu actions open
 * scanning, clipboard, settings, about and hotspot screens. On start it either shows
 * PrivateActivity after a short delay or goes straight to runPhonedisk, which checks storage
 * permissions and then calls App.runPhonedisk. The id of the fragment on screen is kept in
 * _curFragId, and UpdateStates, OnPhonediskMsg and the service broadcast receiver use it to reach
 * only that fragment. Permission requests and activity results come back through callbacks that
 * pick up each flow where it stopped, keyed by request or result code.
 */
package com.gardatro.phonedisk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gardatro.phonedisk.activity.PrivateActivity;
import com.gardatro.phonedisk.activity.SettingActivity;
import com.gardatro.phonedisk.fragment.FragmentDevice;
import com.gardatro.phonedisk.fragment.FragmentIdle;
import com.gardatro.phonedisk.fragment.FragmentReach;
import com.gardatro.phonedisk.fragment.FragmentRun;
import com.gardatro.phonedisk.gui.AboutActivity;
import com.gardatro.zxing.activity.ClipboardActivity;
import com.gardatro.zxing.activity.QrcodeActivity;
import com.gardatro.zxing.activity.ScanActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {
    final       static String TAG = MainActivity.class.getSimpleName();
    /**
     * Set to the newest instance in onCreate; the start-up thread, the tab listener and the
     * receiver all reach the activity through it.
     */
    public static MainActivity sContext    = null;
    /**
     * Records whether read and write storage permissions were held at the last runPhonedisk call.
     */
    public static boolean FilePermissions = false;

    FragmentRun    _fragmentRun;
    FragmentIdle   _fragmentIdle;
    FragmentDevice _fragmentDevice;
    FragmentReach _fragmentReach;
    /**
     * Static, so after the activity is recreated in the same process, initView shows the last tab
     * again. The fragments themselves are new instances. -1 means no fragment has been shown yet.
     */
    static int _curFragId = -1;

    public static final int EFragmentIdle = 1;
    public static final int EFragmentRun  = 2;
    public static final int EFragmentDevice  = 3;
    public static final int EFragmentReach  = 4;
    /**
     * PRIVATE_CODE, PRIVATE_EXIT_CODE and SELECT_DEVICE_CODE are compared against the result code
     * in onActivityResult, not the request code. SELECT_DEVICE_CODE is also checked as a request
     * code there.
     */
    public static final int PRIVATE_CODE  = 600;
    public static final int PRIVATE_EXIT_CODE  = 700;

    private static final int SCAN_REQUEST_CODE   = 200;
    private static final int SCAN_CMD_REQUEST_CODE = 300;
    public static final  int SELECT_DEVICE_CODE  = 400;
    public static final  int SELECT_FILE_CODE  = 500;

    /**
     * Request codes are kept distinct (12, 202, 203, 200, 300) because the callbacks branch on
     * them.
     */
    static final int PERMISSIONS_REQUEST_CODE = 12;
    protected final int PERMS_REQUEST_CODE = 202;
    protected final int PERMS_QRCODE_REQUEST_CODE = 203;
    private RadioGroup mTabRadioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        App.SetActivity(this);
        sContext = this;
        setContentView(R.layout.activity_main);
        initView();

        // Any stored value other than 1 sends the user through PrivateActivity first. Its 600 or
        // 700 result code then either starts the service through runPhonedisk(false) or exits.
        if( PdSettings.getPermission() != 1 ) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits 2000 ms before opening PrivateActivity, with request code 0.
                    Phonedisk.SleepIgnoreInterrupt(2000);
                    sContext.startActivityForResult(new Intent(sContext, PrivateActivity.class), 0);
                }
            }).start();
        }
        else {
            runPhonedisk(false);
        }

    }

    public void showFragment(int id) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops any back-stack entry before replacing, so tab switches do not pile up on the back
        // stack.
        fm.popBackStack();
        FragmentTransaction trans = fm.beginTransaction();
        // Stored before the switch, so later updates and messages go to the fragment being
        // committed. An id outside 1 to 4 is stored, but no transaction is committed.
        _curFragId = id;
        switch (id) {
            case EFragmentIdle:
                setTitle("手机盘");
                trans.replace(R.id.fragment_container, _fragmentIdle).commit();
                break;

            case EFragmentRun:
                setTitle("手机盘");
                trans.replace(R.id.fragment_container, _fragmentRun).commit();
                break;
            case EFragmentDevice:
                setTitle("设备发现");
                trans.replace(R.id.fragment_container, _fragmentDevice).commit();
                break;
            case EFragmentReach:
                setTitle("文件秒到");
                trans.replace(R.id.fragment_container, _fragmentReach).commit();
                break;
            default:
        }
    }


    private void initView() {
        mTabRadioGroup = findViewById(R.id.tabs_radio_group);
        // The four fragments are created once per activity and reused on each tab switch.
        _fragmentRun = FragmentRun.newInstance();
        _fragmentIdle = FragmentIdle.newInstance();
        _fragmentDevice = FragmentDevice.newInstance();
        _fragmentReach = FragmentReach.newInstance();
        mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.main_tab_button:
                        // The home tab shows the running view while either the HTTP or the FTP
                        // server is up, and the idle view otherwise.
                        if( Phonedisk.IsHttpRunning() || Phonedisk.IsFtpRunning() ) {
                            sContext.showFragment(EFragmentRun);
                        }
                        else {
                            sContext.showFragment(EFragmentIdle);
                        }
                        break;
                    case R.id.device_tab_button:
                        sContext.showFragment(EFragmentDevice);
                        break;
                    case R.id.reach_tab_button: sContext.showFragment(EFragmentReach); break;
                }
            }
        });
        // On the first creation the running or idle view is chosen from server state. Later
        // creations restore the remembered tab.
        if( _curFragId == -1 ) {
            if( Phonedisk.IsHttpRunning() || Phonedisk.IsFtpRunning() )
                sContext.showFragment(EFragmentRun);
            else
                sContext.showFragment(EFragmentIdle);
        }
        else {
            sContext.showFragment(_curFragId);
        }
    }
    /**
     * afterPermission is true only when called from the storage permission callback.
     * App.runPhonedisk is called whether or not permissions are held; a missing permission only
     * starts the request and clears FilePermissions.
     */
    public void runPhonedisk(boolean afterPermission) {
        if( !haveReadWritePermissions() ) {
            FilePermissions = false;
            requestReadWritePermissions();
        }
        else {
            FilePermissions = true;
        }
        App.runPhonedisk(this, afterPermission);
    }
    private boolean haveReadWritePermissions() {
        // Before Android 6.0 (API 23), permissions are granted at install time, so no runtime
        // check is needed.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true;

        if( checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        return false;
    }
    /**
     * Both storage permissions are requested together under code 12, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestReadWritePermissions() {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return;
        }
            requestPermissions( new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE               }, PERMISSIONS_REQUEST_CODE );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if( requestCode == PERMISSIONS_REQUEST_CODE ) {
            // A single denied permission shows the warning and stops there, so runPhonedisk is not
            // retried. An empty result array, as from a cancelled request, falls through to
            // runPhonedisk(true).
            if( grantResults.length > 0 ) {
                for( int res : grantResults ) {
                    if( res != PackageManager.PERMISSION_GRANTED ) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(this);
                        ad.setIcon(R.mipmap.ic_launcher);
                        ad.setTitle("警告框");
                        ad.setMessage( getString(R.string.unable_to_proceed_no_permissions) );
                        ad.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        });
                        ad.show();
                        return;
                    }
                }
            }
            runPhonedisk(true);
        }
        // The scan that asked for the camera goes on only once the camera is granted.
        else if( checkSelfPermission( Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        else if( requestCode == PERMS_REQUEST_CODE) {
            scanCmd();
        }
        else if( requestCode == PERMS_QRCODE_REQUEST_CODE) {
            startActivityForResult(new Intent(this, ScanActivity.class), SCAN_REQUEST_CODE);
        }
    }
    /**
     * Forwards only to the fragment recorded in _curFragId. With -1, nothing is forwarded.
     */
    public final void UpdateStates() {
        switch(_curFragId) {
            case EFragmentIdle:
                _fragmentIdle.UpdateStates();
                break;
            case EFragmentRun:
                _fragmentRun.UpdateStates();
                break;
            case EFragmentDevice:
                _fragmentDevice.UpdateStates();
                break;
            case EFragmentReach:
                _fragmentReach.UpdateStates();
                break;

        }
    }

    /**
     * Service messages reach only the fragment on screen; the other three get none while hidden.
     */
    public final void OnPhonediskMsg(Phonedisk.PhonediskMsg msg) {
        switch(_curFragId) {
            case EFragmentIdle:
                _fragmentIdle.OnPhonediskMsg(msg);
                break;
            case EFragmentRun:
                _fragmentRun.OnPhonediskMsg(msg);
                break;
            case EFragmentDevice:
                _fragmentDevice.OnPhonediskMsg(msg);
                break;
            case EFragmentReach:
                _fragmentReach.OnPhonediskMsg(msg);
                break;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so service broadcasts are handled only
     * while this activity is in the foreground.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "action received: " + intent.getAction());
            String action;
            if( (action = intent.getAction()) == null )
                return;

            if( action.equals(PdService.ACTION_STARTED) ) {
                // The screen is kept on while the service reports it has started, and released
                // when it reports it has stopped.
                sContext.getWindow().getDecorView().setKeepScreenOn(true);
            }
            else if( action.equals(PdService.ACTION_STOPPED) ) {
                sContext.getWindow().getDecorView().setKeepScreenOn(false);
            }
            else if( action.equals(PdService.ACTION_UPDATE) ) {
                UpdateStates();
            }
            else if( action.equals("AlertDialog") ) {
                String message = intent.getStringExtra("message");
                String title = intent.getStringExtra("title");
                new AlertDialog.Builder(MainActivity.sContext)
                        .setTitle(title).setMessage(message)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }



    @Override
    public void onResume() {
        super.onResume();
        App.SetActivity(this);
        UpdateStates();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PdService.ACTION_STARTED);
        intentFilter.addAction(PdService.ACTION_STOPPED);
        intentFilter.addAction(PdService.ACTION_FAILED);
        intentFilter.addAction(PdService.ACTION_UPDATE);
        intentFilter.addAction("AlertDialog");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app. This
        // registration must be matched by the unregister in onPause.
        ContextCompat.registerReceiver(this, mFsActionsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Portrait is forced each time the activity resumes. The request is made only when the
        // orientation differs.
        if( this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
            this.setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Each resume registers the receiver again.
        unregisterReceiver(mFsActionsReceiver);
    }

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    Log.i(TAG, "onPrepareOptionsMenu: ");
    if (menu != null) {
        // Runs before each display of the menu, so overflow items show their icons every time.
        setIconEnable(menu, true);
    }
    return super.onPrepareOptionsMenu(menu);
}

    protected void setIconEnable(Menu menu, boolean enable)
    {
        // Only acts when the menu's class is named MenuBuilder. It calls that class's
        // setOptionalIconsVisible by reflection; any reflection failure is printed, and the menu
        // is shown without icons.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder"))
        {
            try
            {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, enable);
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Icons are set in code after inflation. setIconEnable makes them visible in the overflow
        // list.
        menu.findItem(R.id.action_qrcode).setIcon(R.drawable.icon_scan_small);
        menu.findItem(R.id.action_scan_cmd).setIcon(R.drawable.icon_scan_cmd_small);
        menu.findItem(R.id.action_clipboard).setIcon(R.drawable.icon_clipboard_small);
        menu.findItem(R.id.action_clipboard).setIcon(R.drawable.icon_clipboard_small);
        menu.findItem(R.id.action_setting).setIcon(R.drawable.icon_setting_small);
        menu.findItem(R.id.action_wifi).setIcon(R.drawable.icon_wifi_small);
        menu.findItem(R.id.action_about).setIcon(R.drawable.icon_about_small);
        return true;
    }



    // 处理剪切板
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ClipboardTextSet holds text waiting to be copied. On regaining focus, pending text is
        // written to the system clipboard and cleared; with nothing pending, the real clipboard is
        // read instead. Losing focus discards any pending text.
        if( hasFocus ) {
            if( Phonedisk.ClipboardTextSet.isEmpty() ) {
                Phonedisk.GetRealClipboard();
            }
            else {
                Phonedisk.SetRealClipboard(Phonedisk.ClipboardTextSet);
                Phonedisk.ClipboardTextSet = "";
            }
        } else
            Phonedisk.ClipboardTextSet = "";
    }
    /**
     * Returns true when the camera may be used. Otherwise it requests storage write and camera
     * together under the caller's code and returns false. The caller then stops, and
     * onRequestPermissionsResult resumes the flow for that code.
     */
    private boolean checkCamare(int requestCode)
    {
        // Runtime permission checks apply only above API 22, which is Android 6.0 and later.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) { // android 6.0 以上
            if( checkSelfPermission( Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                //请求权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true only when the command scanner was launched. A scan needs the camera and a
     * running HTTP server. If the server is down, the dialog can start it, but the user has to
     * choose the menu item again to scan.
     */
    private boolean scanCmd() {
        if( !checkCamare(PERMS_REQUEST_CODE) )
            return false;
        if( !Phonedisk.IsHttpRunning() ) {
            new AlertDialog.Builder(sContext).setTitle("温馨提示")
                    .setMessage(getString(R.string.scan_door_tips)).setPositiveButton("启动",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PdService.startHttp();
                }
            }).setNegativeButton("取消",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).
                    create().show();
            return false;
        }
        Intent intent = new Intent(this, ScanActivity.class);
        startActivityForResult(intent, SCAN_CMD_REQUEST_CODE);
        return true;
    }
    /**
     * Every path returns true, so the item counts as handled even when a permission request or
     * dialog stops the action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {  // 关于
            startActivity(new Intent(this, AboutActivity.class));
        }
        else if( id == R.id.action_scan_cmd ) {
            if( !scanCmd() )
                return true;
        }
        else if( id == R.id.action_qrcode ) {
            // Example: without the camera, checkCamare(203) requests it and returns false. After
            // it is granted, the callback for 203 opens the scanner.
            if( !checkCamare(PERMS_QRCODE_REQUEST_CODE) )
                return true;
            Intent intent = new Intent(this, ScanActivity.class);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
        else if (id == R.id.action_clipboard) {
            startActivity(new Intent(this, ClipboardActivity.class));
        }
        else if (id == R.id.action_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
        else if( id == R.id.action_wifi ) {     // 个人热点设置
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction(Intent.ACTION_MAIN);
            // Names the system Settings tethering screen by explicit component so that it opens
            // directly.
            intent.setComponent( new ComponentName("com.android.settings","com.android.settings.Settings$TetherSettingsActivity"));
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data Intent is ignored entirely, including the PRIVATE_CODE and
        // PRIVATE_EXIT_CODE results from PrivateActivity.
        if (data == null) {
            return;
        }

        // The custom result codes are checked before RESULT_OK, because child screens return them
        // in place of RESULT_OK.
        if( resultCode == SELECT_DEVICE_CODE ) {
            _fragmentReach.UpdateStates();
            return;
        }
        else if( resultCode == PRIVATE_CODE ) {
            runPhonedisk(false);
            return;
        }
        else if( resultCode == PRIVATE_EXIT_CODE ) {
            // finish closes this screen, and System.exit then ends the whole process, including
            // any running service.
            finish();
            System.exit(0);
            return;
        }
        if( resultCode != RESULT_OK )
            return;

        if (requestCode == SCAN_REQUEST_CODE) { //识别二维码返回
            String result = data.getStringExtra("result");
            // An empty scan result is dropped. A non-empty one is handed to QrcodeActivity under
            // the same "result" key.
            if (result.length() > 0) {
                // 处理
                Intent intent = new Intent(this, QrcodeActivity.class);
                intent.putExtra("result", result);
                startActivity(intent);
            }
        }
        else if (requestCode == SCAN_CMD_REQUEST_CODE) { // 扫描命令
            // The scanned text from a command scan goes to Phonedisk.OpenRemote, together with
            // true.
            Phonedisk.OpenRemote(data.getStringExtra("result"), true);
        }
        else if( requestCode == SELECT_DEVICE_CODE ) {
            _fragmentReach.UpdateStates();
        }
    }
}
