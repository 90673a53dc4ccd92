/*
 * Drives the HTTP and FTP servers, controlled through Phonedisk, from a single foreground service.
 * The static start, stop and update helpers check the current server state first, and then either
 * broadcast ACTION_UPDATE directly or send a request action to the service. onStartCommand handles
 * that action: a start posts the notification, takes the wifi and wake locks and starts the
 * server, and a stop shuts the whole service down once neither server is left running. The static
 * isRunning flag is set in onCreate and cleared in onDestroy or just before stopSelf; updateAll
 * reads it from outside any instance. onDestroy releases the locks that the start paths took.
 */
package com.gardatro.phonedisk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.gardatro.phonedisk.gui.PdNotification;

import java.util.List;

public class PdService extends Service {

    private static final String TAG = PdService.class.getSimpleName();

    public static final String ACTION_STARTED = "com.gardatro.phonedisk.started";
    public static final String ACTION_STOPPED = "com.gardatro.phonedisk.stopped";
    public static final String ACTION_UPDATE = "com.gardatro.phonedisk.updated";
    public static final String ACTION_FAILED = "com.gardatro.phonedisk.failed";

    /**
     * Must equal this class's fully qualified name, because isServiceRunning compares it with the
     * class names of the running services; moving or renaming the class breaks that lookup.
     */
    public static final String SERVICE_NAME = "com.gardatro.phonedisk.PdService";

    /**
     * Request actions that the static helpers send and onStartCommand dispatches on.
     */
    public static final String ACTION_REQUEST_START_HTTP = "com.gardatro.phonedisk.start.http";
    public static final String ACTION_REQUEST_STOP_HTTP = "com.gardatro.phonedisk.stop.http";
    public static final String ACTION_REQUEST_START_FTP = "com.gardatro.phonedisk.start.ftp";
    public static final String ACTION_REQUEST_STOP_FTP = "com.gardatro.phonedisk.stop.ftp";
    public static final String ACTION_REQUEST_UPDATE = "com.gardatro.phonedisk.update.all";

    /**
     * True from onCreate until onDestroy, and also cleared right before each stopSelf; since it is
     * static, updateAll can check it without an instance.
     */
    private static boolean isRunning = false;


    /**
     * Both locks are created lazily by the first start and are not reference counted, so the
     * single release in onDestroy frees them however many times the two servers acquired them.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock;


    /**
     * Returns early when App.requestPermissions() reports true; otherwise an HTTP server that is
     * already up gets only an update broadcast, so listeners refresh without a second start
     * request.
     */
    public static void startHttp() {
        if (App.requestPermissions())
            return;
        final Context ctx = App.getAppContext();
        if (Phonedisk.IsHttpRunning()) {
            ctx.sendBroadcast(new Intent(ACTION_UPDATE));
        } else {
            // Send a request to start server
            Intent intent = new Intent(ctx, PdService.class);
            intent.setAction(ACTION_REQUEST_START_HTTP);
            // From API 26 on, a service launched this way has to call startForeground soon after
            // it starts; onStartCommand does this through showNotification on the paths that leave
            // a server running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    /**
     * Follows startHttp but has no permission check: the service is reached only while the HTTP
     * server is up, and otherwise a broadcast is enough for listeners to refresh.
     */
    public static void stopHttp() {
        final Context ctx = App.getAppContext();
        if (!Phonedisk.IsHttpRunning()) {
            ctx.sendBroadcast(new Intent(ACTION_UPDATE));
        } else {
            // Send a request to stop server
            Intent intent = new Intent(ctx, PdService.class);
            intent.setAction(ACTION_REQUEST_STOP_HTTP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    /**
     * Same flow as startHttp, for the FTP server; both servers share the one service instance.
     */
    public static void startFtp() {
        if (App.requestPermissions())
            return;
        final Context ctx = App.getAppContext();
        if (Phonedisk.IsFtpRunning()) {
            ctx.sendBroadcast(new Intent(ACTION_UPDATE));
        } else {
            // Send a request to start server
            Intent intent = new Intent(ctx, PdService.class);
            intent.setAction(ACTION_REQUEST_START_FTP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    public static void stopFtp() {
        final Context ctx = App.getAppContext();
        if (!Phonedisk.IsFtpRunning()) {
            ctx.sendBroadcast(new Intent(ACTION_UPDATE));
        } else {
            // Send a request to stop server
            Intent intent = new Intent(ctx, PdService.class);
            intent.setAction(ACTION_REQUEST_STOP_FTP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    /**
     * Decides by the isRunning flag rather than by server state, so when no service instance is
     * alive the broadcast goes out directly and no service is started just to refresh listeners.
     */
    public static void updateAll() {
        final Context ctx = App.getAppContext();
        if (!isRunning) {
            ctx.sendBroadcast(new Intent(ACTION_UPDATE));
        } else {
            // Send a request to update the service state
            Intent intent = new Intent(ctx, PdService.class);
            intent.setAction(ACTION_REQUEST_UPDATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    /**
     * Show a notification while this service is running.
     */
    private boolean showNotification() {
        Log.d(TAG, "[PdService]=======================>>[showNotification]");
        Notification note = PdNotification.setupNotification(getApplicationContext());
        // Calling startForeground again with the same id 7890 replaces the existing notification,
        // so the start, stop and update paths can call this repeatedly to refresh it.
        startForeground(7890, note);
        return true;
    }

    /**
     * Scans up to 1000 running services for an exact class-name match, and an empty or null name
     * returns false before the system is queried. From API 26 on, getRunningServices still returns
     * the caller's own services, which is enough for the check on SERVICE_NAME.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        if (TextUtils.isEmpty(className))
            return false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1000);
        for (int i = 0; i < serviceList.size(); i++) {
            Log.i("服务运行1：", serviceList.get(i).service.getClassName());
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.d(TAG, "[PdService]=====================>>[onStartCommand] called with action: " + (intent != null ? intent.getAction() : null));

        // A sticky service restarted by the system after being killed receives a null intent, and
        // the restart alarm from onTaskRemoved carries no action, so both cases end here without
        // starting anything.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;
        String action = intent.getAction();
        switch (action) {
            case ACTION_REQUEST_UPDATE:
                sendBroadcast(new Intent(ACTION_UPDATE));
                // The service is stopped only when both servers are down; isRunning is cleared
                // before stopSelf so that updateAll stops routing requests to an instance that is
                // shutting down.
                if (!Phonedisk.IsHttpRunning() && !Phonedisk.IsFtpRunning()) {
                    if (isServiceRunning(PdService.this, SERVICE_NAME)) {
                        if (isRunning) {
                            isRunning = false;
                            stopSelf();
                        }
                    } else Log.d(TAG, "onStartCommand service no run: ");
                    return START_NOT_STICKY;
                }
                // A server is still up, so the notification is posted again to keep the foreground
                // state that startForegroundService callers need.
                showNotification();
                return START_STICKY;
            case ACTION_REQUEST_START_HTTP:
                if (Phonedisk.IsHttpRunning()) {
                    sendBroadcast(new Intent(ACTION_UPDATE));
                    showNotification();
                } else {
                    // The notification is posted before the storage check and the locks, so the
                    // foreground call comes first; missing external storage only raises a warning,
                    // and the server still starts.
                    showNotification();
                    warnIfNoExternalStorage();
                    takeWifiLock(); // Keeps wifi on
                    takeWakeLock(); // Keeps cpu on
                    Phonedisk.StartHttp();
                }
                return START_STICKY;
            case ACTION_REQUEST_START_FTP:
                if (Phonedisk.IsFtpRunning()) {
                    sendBroadcast(new Intent(ACTION_UPDATE));
                    showNotification();
                } else {
                    showNotification();
                    warnIfNoExternalStorage();
                    takeWifiLock(); // Keeps wifi on
                    takeWakeLock(); // Keeps cpu on
                    Phonedisk.StartFtp();
                }
                return START_STICKY;
            case ACTION_REQUEST_STOP_HTTP:
                sendBroadcast(new Intent(ACTION_UPDATE));
                Phonedisk.StopHttp();
                // If FTP is still serving, the service has to stay in the foreground, so it
                // refreshes the notification instead of stopping itself.
                if (!Phonedisk.IsFtpRunning()) {
                    if (isServiceRunning(PdService.this, SERVICE_NAME)) {
                        if (isRunning) {
                            isRunning = false;
                            stopSelf();
                        }
                    } else Log.d(TAG, "onStartCommand service no run");
                    return START_NOT_STICKY;
                }
                showNotification();
                return START_STICKY;
            case ACTION_REQUEST_STOP_FTP:
                sendBroadcast(new Intent(ACTION_UPDATE));
                Phonedisk.StopFtp();
                // Mirrors the HTTP stop case: the service ends only if HTTP is not serving as
                // well.
                if (!Phonedisk.IsHttpRunning()) {
                    if (isServiceRunning(PdService.this, SERVICE_NAME)) {
                        if (isRunning) {
                            isRunning = false;
                            stopSelf();
                        }
                    } else Log.d(TAG, "onStartCommand service no run: ");
                    return START_NOT_STICKY;
                }
                showNotification();
                return START_STICKY;
            // Unknown actions leave the service as it is and ask the system to restart it if it is
            // killed.
            default:
                return START_STICKY;
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; any other state, such as read-only or removed, shows a toast, but
     * the caller still goes on to start the server.
     */
    private static void warnIfNoExternalStorage() {
        String storageState = Environment.getExternalStorageState();
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            Log.v(TAG, "Warning due to storage state " + storageState);
            App.Toast(R.string.storage_warning);
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may turn off; acquire is given no
     * timeout, so the lock is held until onDestroy releases it.
     */
    private void takeWakeLock() {
        if (wakeLock == null) {
            // Lazy initialization
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            Log.d(TAG, "maybeTakeWakeLock: Taking partial wake lock");
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * The wifi lock is also acquired with no timeout, so it is held until onDestroy, and a second
     * server start acquires it again without needing a second release.
     */
    private void takeWifiLock() {
        Log.d(TAG, "takeWifiLock: Taking wifi lock");
        if (wifiLock == null) {
            // Lazy initialization
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(TAG);
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "user has removed my activity, we got killed! restarting...");
        Context mContext = getApplicationContext();
        Intent restartService = new Intent(mContext, this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getService(mContext, 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mAlarmService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, mPendingIntent);
    }


    /**
     * If a server is still up, startHttp or startFtp only broadcasts ACTION_UPDATE; the locks are
     * released in any case, as no instance is left to release them later.
     */
    @Override
    public void onDestroy() {

        Log.i(TAG, "PdService onDestroy() Stopping server");
        if (Phonedisk.IsHttpRunning()) {
            startHttp();
        }
        else if (Phonedisk.IsFtpRunning()) {
            startFtp();
        }
        // Cleared here so that later updateAll calls broadcast directly rather than starting a
        // service just for an update.
        isRunning = false;
        Log.i(TAG, "PdService Closing listenSocket");
        // Passing true also removes the notification posted by showNotification.
        stopForeground(true);
        if (wifiLock != null) {
            Log.d(TAG, "onDestroy: Releasing wifi lock");
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null) {
            Log.d(TAG, "onDestroy: Releasing wake lock");
            wakeLock.release();
            wakeLock = null;
        }
        Log.d(TAG, "PdService.onDestroy() finished");
    }


}
