/*
 * Each @Implementation forwards to one engine class. The Start methods post a start or a stop
 * message depending on whether the server came up, while the Stop methods post only when a server
 * was running. reset stops both servers before clearing Discovery and Engine state.
 */
package com.gardatro.phonedisk.engine;

import android.content.Context;

import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.Phonedisk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * A stand-in for the native library libphonedisk under Robolectric: Phonedisk's natives that the
 * Java calls, handed to Engine, HttpEngine, FtpEngine and Discovery (named in robolectric.properties).
 */
@Implements(Phonedisk.class)
public class ShadowPhonedisk {

    public static void reset() {
        HttpEngine.stop();
        FtpEngine.stop();
        Discovery.reset();
        Engine.reset();
    }

    @Implementation
    public static void ClearCache() { Engine.clearCache(); }

    @Implementation
    public static void Print(String text) { Engine.print(text); }

    @Implementation
    public static String GetVisitHttpAddr() { return HttpEngine.visitAddr(); }

    @Implementation
    public static String GetVisitHttpAddrQRcodePath() { return Engine.makeQRCodePath(HttpEngine.visitAddr(), 400); }

    @Implementation
    public static String GetVisitFtpAddr() { return FtpEngine.visitAddr(); }

    @Implementation
    public static String GetVisitPath() { return Engine.visitPath; }

    @Implementation
    public static void SetEnableHttp(boolean enable) { Engine.enableHttp = enable; }

    @Implementation
    public static boolean GetEnableHttp() { return Engine.enableHttp; }

    @Implementation
    public static boolean SetHttpPort(int port) {
        Engine.httpPort = port;
        return true;
    }

    @Implementation
    public static int GetHttpPort() { return Engine.httpPort; }

    @Implementation
    public static void StartHttp() {
        boolean ok = HttpEngine.start();
        Engine.post(ok ? EPhonediskMsg.EPhonediskHttpStart : EPhonediskMsg.EPhonediskHttpStop, 0, "");
    }

    @Implementation
    public static void StopHttp() {
        if (HttpEngine.stop()) {
            Engine.post(EPhonediskMsg.EPhonediskHttpStop, 0, "");
        }
    }

    @Implementation
    public static boolean IsHttpRunning() { return HttpEngine.isRunning(); }

    @Implementation
    public static String MakeQRCodePath(String Content, int size) { return Engine.makeQRCodePath(Content, size); }

    @Implementation
    public static boolean SetFtpPort(int port) {
        Engine.ftpPort = port;
        return true;
    }

    @Implementation
    public static int GetFtpPort() { return Engine.ftpPort; }

    @Implementation
    public static boolean SetPhonediskPath(String path) {
        Engine.phonediskPath = path;
        return true;
    }

    @Implementation
    public static boolean SetTrashPath(String path) {
        Engine.trashPath = path;
        return true;
    }

    @Implementation
    public static boolean SetVisitPath(String path) {
        Engine.visitPath = path;
        return true;
    }

    @Implementation
    public static void SetAppsPath(String path) { Engine.appsPath = path; }

    @Implementation
    public static String GetAppPath() { return Engine.appPath(); }

    @Implementation
    public static boolean GetConfigBoolParam(int itemCfg) { return Engine.flag(itemCfg); }

    @Implementation
    public static void SetConfigBoolParam(int itemCfg, boolean value, boolean toServ) { Engine.setFlag(itemCfg, value); }

    @Implementation
    public static void SetEnableFtp(boolean enable) { Engine.enableFtp = enable; }

    @Implementation
    public static void SetFtpUserName(String userName) { Engine.ftpUser = userName; }

    @Implementation
    public static String GetFtpUserName() { return Engine.ftpUser; }

    @Implementation
    public static void SetFtpPassword(String Password) { Engine.ftpPassword = Password; }

    @Implementation
    public static String GetFtpPassword() { return Engine.ftpPassword; }

    @Implementation
    public static boolean GetEnableFtp() { return Engine.enableFtp; }

    @Implementation
    public static void StartFtp() {
        boolean ok = FtpEngine.start();
        Engine.post(ok ? EPhonediskMsg.EPhonediskFtpStart : EPhonediskMsg.EPhonediskFtpStop, 0, "");
    }

    @Implementation
    public static void StopFtp() {
        if (FtpEngine.stop()) {
            Engine.post(EPhonediskMsg.EPhonediskFtpStop, 0, "");
        }
    }

    @Implementation
    public static boolean IsFtpRunning() { return FtpEngine.isRunning(); }

    @Implementation
    public static void NativeSetContext(Context context) { Engine.context = context; }

    @Implementation
    public static boolean UDPSearch() { return Discovery.udpSearch(); }

    @Implementation
    public static boolean UpnpMSearch() { return Discovery.upnpMSearch(); }

    @Implementation
    public static void SearchDevice() { Discovery.searchDevice(); }

    @Implementation
    public static String Run() { return Engine.run(); }

    @Implementation
    public static void SetVerifyCode(String code) { Engine.verifyCode = code; }

    @Implementation
    public static String GetVerifyCode() { return Engine.verifyCode; }

    @Implementation
    public static String GetImageIconPath(String path, int template) { return Engine.imageIconPath(path, template); }

    @Implementation
    public static void ConfigSave(boolean toServer) { Engine.configSave(); }

    @Implementation
    public static boolean ConfigLoad(String jsonCfg) { return Engine.configLoad(jsonCfg); }

    @Implementation
    public static HashMap getDevice(int index) { return Discovery.getDevice(index); }

    @Implementation
    public static int getDevices(int msSearchTimeout) { return Discovery.getDevices(msSearchTimeout); }

    @Implementation
    public static void OpenRemoteCallback(int remote32IP, boolean ok) { Discovery.openRemoteCallback(remote32IP, ok); }

    @Implementation
    public static void OpenRemote(String addr, boolean ok) { Discovery.openRemote(addr, ok); }

    @Implementation
    public static boolean ResponseDevice(int remote32IP, int mask, int xor) { return Discovery.responseDevice(remote32IP, mask, xor); }

    @Implementation
    public static String MsgPropertyParam2() { return Engine.msg().param2; }

    @Implementation
    public static long MsgPropertyParam1() { return Engine.msg().param1; }

    @Implementation
    public static int MsgPropertyMsgType() { return Engine.msg().msgType; }

    @Implementation
    public static boolean PopMsg() { return Engine.popMsg(); }
}
