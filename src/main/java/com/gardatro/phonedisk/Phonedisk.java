/*
 * Java bridge to the native "phonedisk" library, which runs the file-sharing HTTP and FTP servers
 * and device search. It also gives the library, or the UI, Android services it cannot reach
 * directly: dialogs, URL and app launching, local IPv4 lookup, clipboard access, device and
 * network facts, and a JSON list of launchable apps with icons cached as PNG files. Device search
 * is two steps: getDevices(timeout) searches and returns a count, then getDevice(i) returns one
 * string map per index, which GetDevices turns into PhonediskDevice objects. ClipboardText caches
 * the clipboard text across calls, and App supplies the context and activity used throughout.
 */
package com.gardatro.phonedisk;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.gardatro.phonedisk.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Phonedisk {
    static {
        // Runs once, when the class is first initialized. Every native method below needs it; if
        // the library cannot be loaded, initialization fails with UnsatisfiedLinkError and no
        // member of the class can be used.
        System.loadLibrary("phonedisk");
    }

    /**
     * Used as the log tag by IpToString.
     */
    static final String TAG = Phonedisk.class.getSimpleName();

    public static class PhonediskMsg {
        public int msgType;       // 消息类型
        public long param1;       // 参数1
        public String param2;     // 参数2
    }

    // 在devices中每个设备信息分别用这些key来赋值
    public static class PhonediskDevice {
        public boolean IsPdDevice;
        public boolean IsNative;
        public boolean IsSelect;
        public boolean IsReach;
        public boolean IsHttp;
        public boolean IsFtp;
        public int     OSType;

        public String Uid;
        public String Ip;
        public String Http;
        public String Ftp;
        public String ShowIp;
        public String OSName;
        public String UserName;
        public String ShowState;
        public String DeviceName;
    }

    /**
     * The native getDevices searches for up to msSearchTimeout milliseconds and returns how many
     * entries getDevice can then read. Reading stops at the first empty map, so the list can be
     * shorter than the count. A count of zero or less gives an empty list.
     */
    public static ArrayList<PhonediskDevice> GetDevices(int msSearchTimeout) {
        ArrayList<PhonediskDevice> devices = new ArrayList<>();

        int count = getDevices(msSearchTimeout);
        for (int i=0; i<count; i++) {
            HashMap dv = getDevice(i);
            if (dv.isEmpty()) {
                break;
            }
            PhonediskDevice device = new PhonediskDevice();

            // compareTo returning 0 means an exact match, so "1" gives true and "0", "true" or ""
            // give false. A missing key gives null, and the call then throws NullPointerException,
            // which ends the whole GetDevices call.
            device.IsPdDevice = 0==((String)dv.get("IsPdDevice")).compareTo("1");
            device.IsNative = 0==((String)dv.get("IsNative")).compareTo("1");
            device.IsSelect = 0==((String)dv.get("IsSelect")).compareTo("1");
            device.IsReach = 0==((String)dv.get("IsReach")).compareTo("1");
            device.IsHttp = 0==((String)dv.get("IsHttp")).compareTo("1");
            device.IsFtp = 0==((String)dv.get("IsFtp")).compareTo("1");

            // parseInt throws NumberFormatException for both a non-numeric string and null. Either
            // way OSType stays at its default 0 and the device is still added.
            try {
                device.OSType = Integer.parseInt((String) dv.get("OSType"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The strings are taken as they are, so a missing key leaves the field null.
            device.Uid = (String)dv.get("Uid");
            device.Ip = (String)dv.get("Ip");
            device.Http = (String)dv.get("Http");
            device.Ftp = (String)dv.get("Ftp");
            device.ShowIp = (String)dv.get("ShowIp");
            device.OSName = (String)dv.get("OSName");
            device.UserName = (String)dv.get("UserName");
            device.ShowState = (String)dv.get("ShowState");
            device.DeviceName = (String)dv.get("DeviceName");

            devices.add(device);
        }
        return devices;
    }

    /**
     * Builds on App.activity, so it needs a live activity and the UI thread. The button's listener
     * is empty, so pressing it only closes the dialog through the builder's default dismissal.
     */
    public static void ShowDialog(String Message,String Title){
        AlertDialog.Builder builder = new AlertDialog.Builder(App.activity);
        builder.setTitle(Title).setMessage(Message);
        builder.setPositiveButton("确  认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
    /**
     * Returns true only if startActivity did not throw. Any exception, such as
     * ActivityNotFoundException when no app handles the URI, is swallowed and gives false.
     */
    public static boolean OpenURL(String addr){
        boolean bOpenUrl = false;
        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(addr);
            intent.setData(content_url);
            App.activity.startActivity(intent);
            bOpenUrl = true;
        }
        catch(Exception e){
        }
        return bOpenUrl;
    }
    public static String GetHomeDirectory(){
        return FileUtil.getExternalStorageDirectory().getAbsolutePath();
    }

    // 支持服务器网络类型
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_WIFI   = ConnectivityManager.TYPE_WIFI;
    /**
     * GetNetworkType returns this when there is no usable active network. -1 lies outside the
     * ConnectivityManager values above (TYPE_MOBILE 0, TYPE_WIFI 1).
     */
    public static final int TYPE_NONE   = -1;

    public static final String ACTION_UPNP_UPDATE = "com.gardatro.phonedisk.upnp.update";

    /**
     * Walks interfaces and their addresses in the order the platform lists them and returns the
     * first IPv4 address that is not loopback. Every address it examines is logged through the
     * native Print, including skipped ones. Returns "" if nothing matches or a SocketException
     * occurs.
     */
    public static String GetLocalIP(){
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Print("GetLocalIP address:" + inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Lists launcher activities and keeps those whose APK path begins with "/data/app". Icons are
     * cached as PNGs under GetAppPath()/data/cache/apps. Each app's name, package, APK path, icon
     * path, size and modified time are returned as a JSON array string. A package with several
     * launcher activities appears once for each.
     */
    public static String GetAppList(){
        //查询所有已经安装的应用程序
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pManager = App.getAppContext().getPackageManager();
        List<ResolveInfo> list = pManager.queryIntentActivities(mainIntent,0);

        String appsAbsPath = GetAppPath();
        File appsPath = new File(appsAbsPath,"data/cache/apps");
        if (!appsPath.exists()){
            FileUtil.mkdir(appsPath,App.getAppContext());
        }

        String appsPathName = appsPath.getAbsolutePath();

        JSONArray apps = new JSONArray();
        try {
            // Declared outside the loop, but each iteration reassigns it. The catch resets it to
            // "", so a package that cannot be looked up fails the prefix test and is skipped.
            String appPath = "";
            for (int i=0; i<list.size(); i++) {
                ResolveInfo r = list.get(i);

                String packageName = r.activityInfo.packageName;

                try {
                    ApplicationInfo info = pManager.getApplicationInfo(packageName, 0);
                    appPath = info.sourceDir;
                } catch (PackageManager.NameNotFoundException e) {
                    appPath = "";
                    e.printStackTrace();
                }

                // indexOf(...) == 0 is a prefix test.
                if (appPath.indexOf("/data/app") == 0)
                {
                    File appFile = new File(appPath);

                    // 去掉 "/data/app/" 前缀和 "/base.apk" 后缀，生成图标文件名
                    String iconName = appPath.substring(10);
                    // 10 is the length of "/data/app/". Example:
                    // "/data/app/com.example.app-1/base.apk" becomes "com.example.app-1/base.apk",
                    // n is 17, so it is cut to "com.example.app-1". After the replacements the
                    // file is "com_example_app-1.png".
                    int n = iconName.indexOf("/base.apk");
                    if (n > 0){
                        iconName = iconName.substring(0,n);
                    }
                    iconName = iconName.replace('/','_').replace('.','_');
                    File pathIcon = new File(appsPathName,iconName + ".png");
                    String iconFile = pathIcon.getAbsolutePath();
                    // An icon is drawn only when its file is missing, so a cached PNG is reused as
                    // long as the install directory name stays the same.
                    if (!pathIcon.exists()){
                        DrawableToFile(r.loadIcon(pManager),iconFile, Bitmap.CompressFormat.PNG);
                    }
                    CharSequence appName = r.loadLabel(pManager);
                    JSONObject appDescriber = new JSONObject();
                    appDescriber.put("appName",appName);
                    appDescriber.put("packageName", packageName);
                    appDescriber.put("appPath", appPath);
                    appDescriber.put("iconPath",iconFile);
                    // File.length and lastModified return 0 when the APK cannot be read, so such
                    // an app is still listed, with size and mtime 0.
                    appDescriber.put("size",appFile.length());
                    appDescriber.put("mtime",appFile.lastModified());

                    apps.put(appDescriber);
                }
            }
        } catch (JSONException e) {
            // A JSONException from put ends the loop. The apps added before it are still returned.
            e.printStackTrace();
        }

        return apps.toString();
    }
    public static String GetPackageName(){
        return App.getAppContext().getPackageName();
    }
    /**
     * Saves the text in ClipboardTextSet, writes it to the system clipboard (which also updates
     * ClipboardText), then shows a toast.
     */
    public static void SetClipboard(String copyText) {
        ClipboardTextSet = copyText;
        SetRealClipboard(copyText);
        App.Toast(R.string.clipboardNew);
    }
    /**
     * Refreshes ClipboardText from the system clipboard. If the clipboard is empty,
     * GetRealClipboard leaves the cache alone, so this returns the last known text rather than "".
     */
    public static String GetClipboard() {
        GetRealClipboard();
        return ClipboardText;
    }
    /**
     * Shared cache of the most recent clipboard text, written by both GetRealClipboard and
     * SetRealClipboard.
     */
    public static String ClipboardText="";
    public static String ClipboardTextSet="";

    public static String GetRealClipboard() {
        ClipboardManager cm = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // 获取剪贴板的剪贴数据集
        ClipData clipData = cm.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {     // 获取数据第一项
            ClipData.Item item = clipData.getItemAt(0);
            // coerceToText turns non-text items, such as a URI, into text, so any first item gives
            // a string.
            String str = String.valueOf(item.coerceToText(App.getAppContext()));
            ClipboardText = str;
            return str;
        }
        return "";
    }
    public static void SetRealClipboard(String copyText) {
        // The cache is set before the system clipboard is written, so GetClipboard returns this
        // text even if the clipboard is later found empty.
        ClipboardText = copyText;
        ClipboardManager cm = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
        ClipData clipData = ClipData.newPlainText(null, copyText);
        // 把数据集设置（复制）到剪贴板
        cm.setPrimaryClip(clipData);
    }
    public static native void ClearCache();

    /**
     * Swallows InterruptedException. The sleep can end early, the thread's interrupted status is
     * cleared, and the caller cannot tell either happened.
     */
    public static void SleepIgnoreInterrupt(long milliTime) {
        try {
            Thread.sleep(milliTime);
        } catch (InterruptedException e) {
        }
    }

    public static native void Print(String text);

    static public native String GetVisitHttpAddr();
    static public native String GetVisitHttpAddrQRcodePath();
    static public native String GetVisitFtpAddr();
    static public native String GetVisitPath();

    static public native String GetHttpIp();
    static public native void SetEnableHttp(boolean enable);
    static public native boolean GetEnableHttp();
    static public native boolean SetHttpIp(String Ip);
    static public native boolean SetHttpPort(int port);
    static public native int GetHttpPort();
    static public native void StartHttp();
    static public native void StopHttp();
    static public native boolean IsHttpRunning();
    static public native String MakeQRCodePath(String Content,int size);

    static public native boolean SetFtpIp(String Ip);
    static public native boolean SetFtpPort(int port);
    static public native String GetFtpIp();
    static public native int GetFtpPort();
    static public native boolean SetPhonediskPath(String path);
    static public native String GetPhonediskPath();
    static public native boolean SetTrashPath(String path);
    static public native String GetTrashPath();
    static public native boolean SetVisitPath(String path);
    static public native void SetAppsPath(String path);
    static public native String GetAppsPath();
    static public native String GetAppPath();

    static public native boolean GetConfigBoolParam(int itemCfg);
    static public native void SetConfigBoolParam(int itemCfg,boolean value,boolean toServ);

    static public native void SetEnableFtp(boolean enable);
    static public native void SetFtpUserName(String userName);
    static public native String GetFtpUserName();
    static public native void SetFtpPassword(String Password);
    static public native String GetFtpPassword();
    static public native boolean GetEnableFtp();

    static public native void StartFtp();
    static public native void StopFtp();
    static public native boolean IsFtpRunning();
    static public native void MaskMainRunning(boolean run);

    static public native void NativeSetContext(Context context);

    static public native boolean UDPSearch();
    static public native boolean UpnpMSearch();
    static public native void SearchDevice();
    static public native String Run();

    static public native  void SetVerifyCode(String code);
    static public native  String GetVerifyCode();
    static public native  String GetWebsite();

    public static native String GetImageIconPath(String path, int template);     // 获取图标路径
    public static native void ConfigSave(boolean toServer);                         // 保存配置文件
    public static native boolean ConfigLoad(String jsonCfg);                        // 加载配置文件
    public static native HashMap getDevice(int index);                              // 获取特定索引的device
    public static native int getDevices(int msSearchTimeout);                       // 搜索设备，获取数组总长度

    public static native void OpenRemoteCallback(int remote32IP, boolean ok);
    public static native void OpenRemote(String addr, boolean ok);
    public static native boolean ResponseDevice(int remote32IP, int mask, int xor); // 响应客户端

    public static native String MsgPropertyParam2();
    public static native long MsgPropertyParam1();
    public static native int  MsgPropertyMsgType();
    public static native boolean PopMsg();  //true 有数据 false 队列无数据

    /**
     * ANDROID_ID can be null, and null is turned into "" so callers always get a string.
     */
    public static String GetAndroidID() {
        String android_id = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id==null){
            android_id = "";
        }
        return android_id;
    }
    public static String GetDeviceUUid() {
        return GetAndroidID();
    }

    public static String GetSystemModel() {
        return android.os.Build.MODEL;
    }
    public static String GetSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    /**
     * Returns getType of the active network only when it reports itself available. Types other
     * than mobile and Wi-Fi are passed through unchanged, and no network gives TYPE_NONE.
     */
    public static int GetNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        return  info!=null && info.isAvailable() ? info.getType() : TYPE_NONE;
    }
    public static String GetManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * A null drawable writes nothing. An existing file is deleted and recreated empty before
     * drawing. Quality 100 only matters for lossy formats; PNG ignores it. An IOException is
     * logged and can leave the empty file behind.
     */
    public static void DrawableToFile (Drawable drawable, String iconfile,Bitmap.CompressFormat flag) {
        if (drawable == null) {
            return;
        }
        try {
            File file = new File(iconfile);
            if (file.exists()){
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // Any drawable, adaptive and vector icons too, is drawn at its own size.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(flag, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * appName is passed as a package name to getLaunchIntentForPackage. If the package has no
     * launch intent, a toast is shown instead.
     */
    public static void OpenOtherApp(Context context,String appName) {
        Intent x=context.getPackageManager().getLaunchIntentForPackage(appName);
        if (x!=null) {
            context.startActivity(x);
        }else {
            App.Toast(appName+"没安装");
        }
    }
    /**
     * Starts ACTION_GET_CONTENT with startActivity, not for a result, so any file the user picks
     * is never returned here. A failure to start only shows a toast.
     */
    public static void OpenFileExplorer(Context context) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            context.startActivity(intent);
        }catch (Exception e){
            App.Toast("没有正确打开文件管理器");
        }
    }

    public static String IpToString(int ip, String separator ) {
        // Any non-zero value is formatted, each byte as 0-255. Zero returns null.
        if (ip!=0) {
            StringBuffer address = new StringBuffer();
            address.append(ByteOfInt(ip, 0) & 0xFF).append(separator);
            address.append(ByteOfInt(ip, 1) & 0xFF).append(separator);
            address.append(ByteOfInt(ip, 2) & 0xFF).append(separator);
            address.append(ByteOfInt(ip, 3) & 0xFF);
            Log.d(TAG,"ipToString returning: " + address.toString());
            return address.toString();
        }
        return null;
    }

    /**
     * Shifts right by 8 * index and keeps the low 8 bits. Only index 0 to 3 pick distinct bytes;
     * Java masks int shift distances to 5 bits, so index 4 shifts by 0 and returns byte 0 again.
     */
    public static byte ByteOfInt(int addr, int index){
        return (byte)(addr >> 8 * index);
    }

    /**
     * Uses the same low-byte-first order as IpToString. getByAddress throws UnknownHostException
     * only for an illegal array length, which the fixed 4-byte array rules out.
     */
    public static InetAddress IntToInet(int address)
    {
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = ByteOfInt(address,k);
        InetAddress inetAddr = null;
        try{
            inetAddr = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            return null;
        }
        return inetAddr;
    }

    /**
     * Formats times as 14 digits (year, month, day, hour, minute, second) with no separators.
     * Locale.US keeps the digits ASCII, and UTC makes the result independent of the device time
     * zone. Each call returns a new instance, since SimpleDateFormat cannot safely be shared
     * between threads.
     */
    private static SimpleDateFormat CreateSimpleDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

}
