/*
 * Message type codes carried in the msgType extra of App's broadcasts. Start and the four HTTP/FTP
 * start and stop codes are handled by App alone, and every other code is also forwarded to
 * MainActivity.
 */
package com.gardatro.phonedisk;

public class EPhonediskMsg {
    public static final int EPhonediskStart = 1;
    public static final int EPhonediskHttpStart = 2;
    public static final int EPhonediskHttpStop = 3;
    public static final int EPhonediskCreateFile = 4;
    public static final int EPhonediskRemoveFile = 5;
    public static final int EPhonediskFtpStart = 6;
    public static final int EPhonediskFtpStop = 7;
    public static final int EPhonediskUdpStart = 8;
    public static final int EPhonediskUdpStop = 9;
    public static final int EPhonediskUpnpUpdate = 10;
    /**
     * Its param1 packs sendId, taskCnt and a kind in base-1000 groups; App answers only kind 2.
     */
    public static final int EPhonediskUDPMsg = 11;
    public static final int EPhonediskReachUpdate = 12;
    public static final int EPhonediskReachSend = 13;
    public static final int EPhonediskReceive = 14;
    public static final int EPhonediskReceiveUpdate = 15;
}
