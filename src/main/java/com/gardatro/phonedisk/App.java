/*
 * Bridges a native file-sharing engine, reached through Phonedisk, to the Android app: onCreate
 * stores the singleton and registers a network receiver and a private message receiver. Native
 * messages are drained by the static __OnPhonediskMsg, re-sent as package-scoped broadcasts and
 * then handled on the main thread by mFsActionsReceiver. That handling goes through the instance
 * __OnPhonediskMsg, which deals with start and HTTP/FTP toggles itself and hands every other type
 * to OnPhonediskMsg. The static helpers depend on onCreate having set mInstance and on SetActivity
 * having set activity.
 */
package com.gardatro.phonedisk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.gardatro.phonedisk.utils.FileUtil;

import java.io.File;
import java.util.List;

public class App extends Application {

    /**
     * The same action is used to send and to receive, so only this app's own broadcasts are
     * delivered to mFsActionsReceiver.
     */
    public static final String ACTION_PHONEDISK_MSG = "com.gardatro.phonedisk.PHONEDISK_MSG";
    /**
     * Current screen, null until SetActivity runs; Toast, OnPhonediskOpenRemote and the
     * MainActivity forwarding all read it.
     */
    public static FragmentActivity activity;

    /**
     * Set once in onCreate; getAppContext, Toast and the message receiver all dereference it.
     */
    private static App mInstance;
    static final String TAG = App.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Network changes go to NetworkChangeReceiver, which acts only while the HTTP server runs.
        registerReceiver(new AutoConnect.NetworkChangeReceiver(), intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PHONEDISK_MSG);
        // Registered as not exported, so it matches the package-scoped intents built in the static
        // __OnPhonediskMsg.
        ContextCompat.registerReceiver(this, mFsActionsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * The context is given to native code before the queue is drained, so messages queued before
     * any activity existed are delivered once one is attached.
     */
    public static void SetActivity(FragmentActivity act) {
        Phonedisk.NativeSetContext(act);
        App.activity = act;
        __OnPhonediskMsg();
    }

    /**
     * Storage root is external storage, falling back to the files directory; the method returns
     * without starting the engine if neither exists or the root is not writable. When ConfigLoad
     * returns false the engine runs with no paths set; otherwise visit, share, trash and apps
     * paths are set, the apps switch is set and the config is saved before Run.
     */
    public static void runPhonedisk(Context ctx, boolean First) {
        File root = FileUtil.getExternalStorageDirectory();
        if (!root.exists()) {
            root = FileUtil.getFilesDir(ctx);
            if (!root.exists()) {
                return;
            }
        }
        if (!root.canWrite()) {
            return;
        }

        // The config file always lives in the app's files directory, even when the root is
        // external storage.
        File sdcard = FileUtil.getFilesDir(ctx);
        String app_path = sdcard.getAbsolutePath();
        String config_file = new File(app_path, "config").getAbsolutePath();
        if (!Phonedisk.ConfigLoad(config_file)) {
            Phonedisk.Run();
            return;
        } else {
            Phonedisk.SetVisitPath(root.getAbsolutePath());
            // The share folder and the trash folder are created under the root only when they are
            // missing.
            File remotePath = new File(root.getAbsoluteFile(), "手机盘");
            if (!remotePath.exists()) {
                FileUtil.mkdir(remotePath, ctx);
            }
            Phonedisk.SetPhonediskPath(remotePath.getAbsolutePath());

            File trashPath = new File(root.getAbsoluteFile(), ".Trash");
            if (!trashPath.exists()) {
                FileUtil.mkdir(trashPath, ctx);
            }
            Phonedisk.SetTrashPath(trashPath.getAbsolutePath());
            Phonedisk.SetAppsPath("/data/app");

            Phonedisk.SetConfigBoolParam(EEnableType.EEnableApps, true, false);
            Phonedisk.ConfigSave(true);

            Phonedisk.Run();
        }
    }

    /**
     * Reached from the default branch of __OnPhonediskMsg; MainActivity sees each such message
     * first, then UDP and UPnP types get extra handling here.
     */
    public final void OnPhonediskMsg(int msgType, long param1, String param2) {

        if (activity instanceof MainActivity) {
            MainActivity ma = (MainActivity) activity;
            Phonedisk.PhonediskMsg msg = new Phonedisk.PhonediskMsg();
            msg.msgType = msgType;
            msg.param1 = param1;
            msg.param2 = param2;
            ma.OnPhonediskMsg(msg);
        }

        switch (msgType) {
            case EPhonediskMsg.EPhonediskUDPMsg: {
                // param1 packs sendId, taskCnt and the request kind as base-1000 groups
                if (param1%1000 == 2) {
                    // Example: param1 5007002 gives kind 2, cnt 5007, taskCnt 7 and sendId 5,
                    // which are passed back to ResponseDevice.
                    int cnt = (int)(Math.floor(param1*1.0/1000));
                    int taskCnt = cnt%1000;
                    int sendId = (int)(Math.floor(cnt*1.0/1000));
                    Phonedisk.ResponseDevice(0, sendId, taskCnt);
                }
                break;
            }
            case EPhonediskMsg.EPhonediskUpnpUpdate: {
                // UPnP changes are re-broadcast under Phonedisk.ACTION_UPNP_UPDATE for whichever
                // components listen for it.
                Intent intent = new Intent(Phonedisk.ACTION_UPNP_UPDATE);
                getAppContext().sendBroadcast(intent);
                break;
            }
        }
    }

    /**
     * Start launches each service whose enable flag is set. Each HTTP/FTP start or stop stores the
     * flag, saves the config with false and refreshes services through updateAll. These five types
     * never reach MainActivity.
     */
    public final void __OnPhonediskMsg(int msgType, long param1, String param2) {
        switch (msgType) {
            case EPhonediskMsg.EPhonediskStart: {
                if (Phonedisk.GetEnableHttp()) {
                    PdService.startHttp();
                }
                if (Phonedisk.GetEnableFtp()) {
                    PdService.startFtp();
                }
                break;
            }
            case EPhonediskMsg.EPhonediskHttpStart: {
                Phonedisk.SetEnableHttp(true);
                Phonedisk.ConfigSave(false);
                PdService.updateAll();
                break;
            }
            case EPhonediskMsg.EPhonediskHttpStop: {
                Phonedisk.SetEnableHttp(false);
                Phonedisk.ConfigSave(false);
                PdService.updateAll();
                break;
            }
            case EPhonediskMsg.EPhonediskFtpStart: {
                Phonedisk.SetEnableFtp(true);
                Phonedisk.ConfigSave(false);
                PdService.updateAll();
                break;
            }
            case EPhonediskMsg.EPhonediskFtpStop: {
                Phonedisk.SetEnableFtp(false);
                Phonedisk.ConfigSave(false);
                PdService.updateAll();
                break;
            }
            default: {
                OnPhonediskMsg(msgType, param1, param2);
                break;
            }
        }
    }

    /**
     * Returns false only when FilePermissions is already true. Otherwise it returns true, either
     * after asking MainActivity to run the engine or after a toast when another screen is current.
     */
    public static boolean requestPermissions() {
        if (MainActivity.FilePermissions) {
            return false;
        }

        if (activity instanceof MainActivity) {
            MainActivity ma = (MainActivity) activity;
            ma.runPhonedisk(false);
            return true;
        } else {
            App.Toast("需要在主界面才能开启访问文件权限");
            return true;
        }
    }

    /**
     * Missing extras fall back to 0 and null. The call runs on the main thread, because the
     * receiver is registered without a handler.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (ACTION_PHONEDISK_MSG.equals(action)) {
                int msgType = intent.getIntExtra("msgType", 0);
                long param1 = intent.getLongExtra("param1", 0);
                String param2 = intent.getStringExtra("param2");

                mInstance.__OnPhonediskMsg(msgType, param1, param2);
            }
        }
    };

    /**
     * PopMsg returning true means a message has been loaded into the MsgProperty accessors, which
     * are read at once. The loop ends at the first false, and each message becomes one broadcast,
     * so handling happens later on the main thread.
     */
    public static final void __OnPhonediskMsg() {

        boolean Ret = true;
        while (Ret) {
            Ret = Phonedisk.PopMsg();
            if (Ret) {
                Intent intent = new Intent(ACTION_PHONEDISK_MSG);
                intent.setPackage(getAppContext().getPackageName());
                intent.putExtra("msgType", Phonedisk.MsgPropertyMsgType());
                intent.putExtra("param1", Phonedisk.MsgPropertyParam1());
                intent.putExtra("param2", Phonedisk.MsgPropertyParam2());
                getAppContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Posts the native callback to the current activity's UI thread; activity must be set first.
     */
    public static final void OnPhonediskOpenRemote(final int state) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Phonedisk.OpenRemoteCallback(state, true);
            }
        });
    }

    /**
     * True only when the top task's activity name contains the activity's class name.
     */
    public boolean isTopActivity(Activity activity) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            String clsName = activity.getClass().getName();
            ComponentName cpn = list.get(0).topActivity;
            // ComponentName text has the form ComponentInfo{package/class}, so a full class name
            // such as pkg.MainActivity matches as a substring.
            String topClsName = cpn.toString();
            if (topClsName.contains(clsName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown centered for the long duration on the UI thread, and only while the current activity
     * is on top; otherwise the text is dropped.
     */
    public static void Toast(final String str) {
        if (! mInstance.isTopActivity(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, str, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Same as the String overload, but str is a string resource id.
     */
    public static void Toast(final int str) {
        if (! mInstance.isTopActivity(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, str, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public static Context getAppContext() {
        return mInstance.getApplicationContext();
    }

    /**
     * Any installed package name returns true; NameNotFoundException is the only path to false.
     */
    public static boolean isPackageInstalled(String str) {
        Context ctx = getAppContext();
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(str, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns this app's versionName, or null after logging if the package lookup fails.
     */
    public static String getVersion() {
        Context ctx = getAppContext();
        String appId = ctx.getPackageName();
        PackageManager packageMgr = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageMgr.getPackageInfo(appId, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find the name " + appId + " in the package");
            return null;
        }
    }
}
