/*
 * Holds every engine setting in static fields. configLoad first restores the defaults and then
 * overlays whatever JSON keys are present; configSave writes the settings back, with flags stored
 * under the keys "1" to "9", so flag 0 only ever has its default value. post adds a message to a
 * locked queue and then calls App.__OnPhonediskMsg. popMsg moves the head of that queue into a
 * per-thread slot, and msg reads that slot, giving an empty message before any pop. Icon and QR
 * files are named by hash, so a file that already exists is reused.
 */
package com.gardatro.phonedisk.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EEnableType;
import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.Phonedisk;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Map;

/**
 * A stand-in for the native library libphonedisk (engine state, JSON config, message queue,
 * thumbnails and QR codes); ShadowPhonedisk hands Phonedisk's natives to it under Robolectric.
 */
public final class Engine {
    static final String TAG = "Phonedisk";

    static String configPath, visitPath, phonediskPath, trashPath, appsPath, ftpUser, ftpPassword, verifyCode;
    static boolean enableHttp, enableFtp, running;
    static int httpPort, ftpPort;
    static final boolean[] flags = new boolean[10];
    static Context context;

    private static final ArrayDeque<Phonedisk.PhonediskMsg> queue = new ArrayDeque<>();
    private static final ThreadLocal<Phonedisk.PhonediskMsg> current = new ThreadLocal<>();

    static {
        reset();
    }

    /** Back to a fresh engine: defaults, no config file, empty queue, not started. */
    static synchronized void reset() {
        configPath = "";
        defaults();
        running = false;
        context = null;
        synchronized (queue) {
            queue.clear();
        }
    }

    private static void defaults() {
        visitPath = phonediskPath = trashPath = appsPath = verifyCode = "";
        ftpUser = "phonedisk";
        ftpPassword = "123456";
        enableHttp = enableFtp = false;
        httpPort = 8080;
        ftpPort = 2121;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
        flags[EEnableType.EEnableApps] = false;
        flags[EEnableType.EEnableFtpAnonymous] = false;
    }

    static boolean flag(int item) {
        return item >= 0 && item < flags.length && flags[item];
    }

    static void setFlag(int item, boolean value) {
        if (item >= 0 && item < flags.length) {
            flags[item] = value;
        }
    }

    /** No file yet: defaults and true; a file that can't be read or parsed: defaults and false. */
    static synchronized boolean configLoad(String path) {
        configPath = path;
        defaults();
        File f = new File(path);
        if (!f.exists()) {
            return true;
        }
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            visitPath = o.optString("visitPath", visitPath);
            phonediskPath = o.optString("phonediskPath", phonediskPath);
            trashPath = o.optString("trashPath", trashPath);
            appsPath = o.optString("appsPath", appsPath);
            enableHttp = o.optBoolean("enableHttp", enableHttp);
            enableFtp = o.optBoolean("enableFtp", enableFtp);
            httpPort = o.optInt("httpPort", httpPort);
            ftpPort = o.optInt("ftpPort", ftpPort);
            ftpUser = o.optString("ftpUser", ftpUser);
            ftpPassword = o.optString("ftpPassword", ftpPassword);
            verifyCode = o.optString("verifyCode", verifyCode);
            JSONObject fl = o.optJSONObject("flags");
            for (int i = 1; fl != null && i < flags.length; i++) {
                flags[i] = fl.optBoolean(String.valueOf(i), flags[i]);
            }
            return true;
        } catch (Exception e) {
            print("ConfigLoad " + path + ": " + e);
            defaults();
            return false;
        }
    }

    static synchronized void configSave() {
        if (configPath.isEmpty()) {
            return;
        }
        try {
            JSONObject fl = new JSONObject();
            for (int i = 1; i < flags.length; i++) {
                fl.put(String.valueOf(i), flags[i]);
            }
            JSONObject o = new JSONObject()
                    .put("visitPath", visitPath).put("phonediskPath", phonediskPath)
                    .put("trashPath", trashPath).put("appsPath", appsPath)
                    .put("enableHttp", enableHttp).put("enableFtp", enableFtp)
                    .put("httpPort", httpPort).put("ftpPort", ftpPort)
                    .put("ftpUser", ftpUser).put("ftpPassword", ftpPassword)
                    .put("verifyCode", verifyCode).put("flags", fl);
            Files.write(new File(configPath).toPath(), o.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            print("ConfigSave " + configPath + ": " + e);
        }
    }

    /** The engine's folder: the config file's. */
    static String appPath() {
        File f = configPath.isEmpty() ? App.getAppContext().getFilesDir() : new File(configPath).getParentFile();
        return f.getAbsolutePath();
    }

    /** Starts once; posts EPhonediskStart. */
    static String run() {
        synchronized (Engine.class) {
            if (running) {
                return "";
            }
            running = true;
        }
        post(EPhonediskMsg.EPhonediskStart, 0, "");
        return "";
    }

    /** Queues a message and, as the native side does, has App drain the queue. */
    public static void post(int msgType, long param1, String param2) {
        Phonedisk.PhonediskMsg m = new Phonedisk.PhonediskMsg();
        m.msgType = msgType;
        m.param1 = param1;
        m.param2 = param2;
        synchronized (queue) {
            queue.add(m);
        }
        App.__OnPhonediskMsg();
    }

    static boolean popMsg() {
        Phonedisk.PhonediskMsg m;
        synchronized (queue) {
            m = queue.poll();
        }
        if (m == null) {
            return false;
        }
        current.set(m);
        return true;
    }

    static Phonedisk.PhonediskMsg msg() {
        Phonedisk.PhonediskMsg m = current.get();
        return m != null ? m : new Phonedisk.PhonediskMsg();
    }

    static void print(String s) {
        Log.d(TAG, s);
    }

    static File cacheDir() {
        File d = new File(App.getAppContext().getCacheDir(), "phonedisk");
        d.mkdirs();
        return d;
    }

    static void clearCache() {
        File[] files = cacheDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /** A PNG no larger than size x size; the image itself when it can't be decoded. */
    static String imageIconPath(String path, int size) {
        File src = new File(path);
        File out = new File(cacheDir(), "icon_" + Integer.toHexString((path + size + src.lastModified()).hashCode()) + ".png");
        if (!out.exists()) {
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b == null || size <= 0) {
                return path;
            }
            int w = b.getWidth(), h = b.getHeight();
            int tw = w >= h ? size : Math.max(1, size * w / h), th = h >= w ? size : Math.max(1, size * h / w);
            if (!writePng(Bitmap.createScaledBitmap(b, tw, th, true), out)) {
                return path;
            }
        }
        return out.getAbsolutePath();
    }

    /** The QR code of content as a PNG in the cache; "" for empty content or on failure. */
    static String makeQRCodePath(String content, int size) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        File out = new File(cacheDir(), "qr_" + Integer.toHexString((content + size).hashCode()) + ".png");
        if (!out.exists()) {
            try {
                BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                        Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
                int w = m.getWidth(), h = m.getHeight();
                int[] px = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        px[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                if (!writePng(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), out)) {
                    return "";
                }
            } catch (Exception e) {
                print("MakeQRCodePath: " + e);
                return "";
            }
        }
        return out.getAbsolutePath();
    }

    private static boolean writePng(Bitmap b, File out) {
        try (OutputStream os = new FileOutputStream(out)) {
            return b.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            print("png " + out + ": " + e);
            out.delete();
            return false;
        }
    }
}
