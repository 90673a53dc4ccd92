// A stand-in for the native engine's discovery (libphonedisk): the UDP search, the answers to it,
// the SSDP M-SEARCH, the device list and OpenRemote. Settings (system properties):
// phonedisk.search.address (default 127.0.0.1), phonedisk.search.port (UDP; default 0 = a free
// port, and the probe goes to this engine's own port), phonedisk.ssdp.port (default 1900).
package com.gardatro.phonedisk.engine;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EEnableType;
import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.Phonedisk;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

final class Discovery {
    private static final String PROBE = "PDSEARCH ";
    private static DatagramSocket socket;
    private static int taskCnt, sendId;
    private static final HashMap<Integer, SocketAddress> probers = new HashMap<>();
    private static final LinkedHashMap<String, HashMap<String, String>> devices = new LinkedHashMap<>();
    private static ArrayList<HashMap<String, String>> snapshot = new ArrayList<>();

    static boolean udpSearch() {
        return send(PROBE + taskCnt, Integer.getInteger("phonedisk.search.port", 0));
    }

    static boolean upnpMSearch() {
        return send("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n",
                Integer.getInteger("phonedisk.ssdp.port", 1900));
    }

    static synchronized void searchDevice() {
        taskCnt = (taskCnt + 1) % 1000;
        devices.clear();
    }

    static int getDevices(int msSearchTimeout) {
        Phonedisk.SleepIgnoreInterrupt(msSearchTimeout);
        synchronized (Discovery.class) {
            snapshot = new ArrayList<>(devices.values());
            return snapshot.size();
        }
    }

    static synchronized HashMap getDevice(int index) {
        return index < snapshot.size() ? new HashMap<>(snapshot.get(index)) : new HashMap<>();
    }

    // mask is the prober's sendId and xor its taskCnt, as App decodes them from EPhonediskUDPMsg.
    static boolean responseDevice(int remote32IP, int mask, int xor) {
        SocketAddress to;
        synchronized (Discovery.class) {
            to = probers.remove(mask);
        }
        if (to == null) return false;
        boolean http = Phonedisk.IsHttpRunning(), ftp = Phonedisk.IsFtpRunning();
        boolean reach = Phonedisk.GetConfigBoolParam(EEnableType.EEnableReach);
        String ip = Phonedisk.GetLocalIP();
        String state = (http ? "，浏览器开启" : "") + (ftp ? "，Ftp开启" : "") + (reach ? "，秒到开启" : "");
        HashMap<String, String> d = new HashMap<>();
        d.put("IsPdDevice", "1");
        d.put("IsSelect", "0");
        d.put("IsReach", reach ? "1" : "0");
        d.put("IsHttp", http ? "1" : "0");
        d.put("IsFtp", ftp ? "1" : "0");
        d.put("OSType", "10");
        d.put("Uid", Phonedisk.GetDeviceUUid());
        d.put("Ip", ip);
        d.put("ShowIp", ip);
        d.put("Http", http ? Phonedisk.GetVisitHttpAddr() : "");
        d.put("Ftp", ftp ? Phonedisk.GetVisitFtpAddr() : "");
        d.put("OSName", "Android " + Phonedisk.GetSystemVersion());
        d.put("UserName", Phonedisk.GetManufacturer());
        d.put("ShowState", state.isEmpty() ? "未开启" : state.substring(1));
        d.put("DeviceName", Phonedisk.GetSystemModel());
        return send(new JSONObject(d).toString(), to);
    }

    static void openRemote(String addr, boolean ok) {
        new Thread(() -> {
            int state = 0;
            try {
                String visit = URLEncoder.encode(Phonedisk.GetVisitHttpAddr(), "UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL(addr + (addr.contains("?") ? "&" : "?") + "addr=" + visit).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                state = c.getResponseCode() == 200 ? 1 : 0;
                c.disconnect();
            } catch (Exception e) {
            }
            App.OnPhonediskOpenRemote(state);
        }).start();
    }

    static void openRemoteCallback(int state, boolean ok) {
        Phonedisk.ShowDialog(state == 1 ? "已将访问地址发送到电脑" : "访问地址发送失败", "温馨提示");
    }

    static synchronized void reset() {
        if (socket != null) socket.close();
        socket = null;
        taskCnt = sendId = 0;
        probers.clear();
        devices.clear();
        snapshot = new ArrayList<>();
    }

    private static boolean send(String text, int port) {
        try {
            DatagramSocket s = socket();
            if (port == 0) port = s.getLocalPort();
            return send(text, new InetSocketAddress(System.getProperty("phonedisk.search.address", "127.0.0.1"), port));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean send(String text, SocketAddress to) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            socket().send(new DatagramPacket(b, b.length, to));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // One socket listens on the search port, sends the probes and gets the answers.
    private static synchronized DatagramSocket socket() throws Exception {
        if (socket == null) {
            final DatagramSocket s = new DatagramSocket(Integer.getInteger("phonedisk.search.port", 0));
            socket = s;
            Thread t = new Thread(() -> {
                byte[] buf = new byte[8192];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        heard(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), p);
                    } catch (Exception e) {
                    }
                }
            }, "phonedisk-discovery");
            t.setDaemon(true);
            t.start();
        }
        return socket;
    }

    private static void heard(String text, DatagramPacket p) throws Exception {
        HashMap<String, String> d = new HashMap<>();
        String key;
        if (text.startsWith(PROBE)) {
            int id;
            synchronized (Discovery.class) {
                id = sendId = sendId % 999 + 1;
                probers.put(id, p.getSocketAddress());
            }
            int task = Integer.parseInt(text.substring(PROBE.length()).trim());
            Engine.post(EPhonediskMsg.EPhonediskUDPMsg, id * 1000000L + task * 1000L + 2, "");
            return;
        } else if (text.startsWith("{")) {
            JSONObject o = new JSONObject(text);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                d.put(k, o.getString(k));
            }
            key = d.get("Uid");
            d.put("IsNative", key.equals(Phonedisk.GetDeviceUUid()) ? "1" : "0");
        } else if (text.startsWith("HTTP/1.1 200")) {
            String ip = p.getAddress().getHostAddress(), server = "dlna设备";
            for (String line : text.split("\r\n")) {
                int i = line.indexOf(':');
                if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase("SERVER")) server = line.substring(i + 1).trim();
            }
            key = "dlna " + p.getSocketAddress();
            for (String k : new String[]{"IsPdDevice", "IsNative", "IsSelect", "IsReach", "IsHttp", "IsFtp", "OSType"}) d.put(k, "0");
            for (String k : new String[]{"Http", "Ftp", "UserName"}) d.put(k, "");
            d.put("Uid", key);
            d.put("Ip", ip);
            d.put("ShowIp", ip);
            d.put("OSName", server);
            d.put("DeviceName", server);
            d.put("ShowState", "dlna设备");
        } else {
            return;
        }
        synchronized (Discovery.class) {
            devices.put(key, d);
        }
        Engine.post(EPhonediskMsg.EPhonediskUpnpUpdate, 0, "");
    }
}
