package com.gardatro.phonedisk.engine;

import java.util.HashMap;

/** Placeholder for the engine stand-in's device discovery (replaced by the discovery helper's version). */
final class Discovery {
    static boolean udpSearch() { return false; }
    static boolean upnpMSearch() { return false; }
    static void searchDevice() {}
    static int getDevices(int msSearchTimeout) { return 0; }
    static HashMap getDevice(int index) { return new HashMap(); }
    static boolean responseDevice(int remote32IP, int mask, int xor) { return false; }
    static void openRemote(String addr, boolean ok) {}
    static void openRemoteCallback(int state, boolean ok) {}
    static void reset() {}
}
