/*
 * Robolectric tests of the engine's web endpoints under /_phonedisk. Before each test the HTTP
 * server is started the way the app does it: a tap on the start button, then PdService built from
 * the recorded service intent, all on a port the OS reported free. request sends a raw HTTP
 * request to loopback and returns the status and body. One test checks the app list and the icon
 * files written for it, the other checks both directions of the clipboard; each ends by expecting
 * a 403 once its enable flag is turned off.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The engine's web app list and web clipboard through the app's helpers. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Port of the running HTTP server, chosen in startHttp and used by request.
     */
    private int port;

    @Before
    public void startHttp() throws Exception {
        PdSettings.setPermission(1);
        MainActivity._curFragId = -1;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (ServerSocket s = new ServerSocket(0)) {
            // The probe socket closes at once, so the port is free only until the engine binds it.
            port = s.getLocalPort();
        }
        Phonedisk.SetHttpPort(port);
        main.findViewById(R.id.button_http_start).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records startService, so the test builds PdService and runs its start
        // command itself; idling then runs the work it posted.
        Robolectric.buildService(PdService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phonedisk.IsHttpRunning());
    }

    /**
     * Returns an Integer status code and a String body. The body is read only on 200 and is empty
     * otherwise, because getInputStream throws on error statuses such as 403. A non-null body is
     * sent as UTF-8.
     */
    private Object[] request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        if (code == 200) {
            try (InputStream in = c.getInputStream()) {
                in.transferTo(got);
            }
        }
        // The code is boxed as an Integer, so assertEquals(200, got[0]) compares two Integers with
        // equals.
        return new Object[]{code, got.toString(StandardCharsets.UTF_8)};
    }

    @Test
    public void webListsInstalledAppsOnceRunPhonediskEnablesThem() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // For this sourceDir the test expects an icon name ending com_example_notes-1.png, which
        // is the apk's folder com.example.notes-1 with its dots as underscores.
        notes.applicationInfo.sourceDir = "/data/app/com.example.notes-1/base.apk";
        shadowOf(app.getPackageManager()).installPackage(notes);
        ComponentName launcher = new ComponentName(notes.packageName, notes.packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // The MAIN/LAUNCHER filter makes the package launchable, and the list below is expected to
        // hold exactly this one app.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // A launcher icon that is no bitmap, as adaptive and vector icons are.
        GradientDrawable icon = new GradientDrawable();
        // With a 48x48 size, the decoded PNG must be 48 pixels wide, so the icon is expected to be
        // drawn at the drawable's own size.
        icon.setSize(48, 48);
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(notes.packageName, icon);

        Object[] got = request("GET", "/_phonedisk/apps", null);
        assertEquals(200, got[0]);
        JSONArray apps = new JSONArray((String) got[1]);
        assertEquals(1, apps.length());
        assertEquals("com.example.notes", apps.getJSONObject(0).getString("packageName"));
        assertTrue(apps.getJSONObject(0).getString("iconPath").endsWith("com_example_notes-1.png"));
        assertEquals(48, BitmapFactory.decodeFile(apps.getJSONObject(0).getString("iconPath")).getWidth());

        Phonedisk.SetConfigBoolParam(EEnableType.EEnableApps, false, false);
        // With EEnableApps off, the same request must be refused with 403.
        assertEquals(403, request("GET", "/_phonedisk/apps", null)[0]);
    }

    @Test
    public void webClipboardGoesThroughThePhonesClipboard() throws Exception {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The POST body must land as the phone clipboard's first item.
        assertEquals(200, request("POST", "/_phonedisk/clipboard", "网页文字")[0]);
        assertEquals("网页文字", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Back in focus, MainActivity puts the web's text on the clipboard again, then follows it.
        cm.setPrimaryClip(ClipData.newPlainText(null, "别的"));
        main.onWindowFocusChanged(true);
        assertEquals("网页文字", cm.getPrimaryClip().getItemAt(0).getText().toString());
        cm.setPrimaryClip(ClipData.newPlainText(null, "手机文字"));
        main.onWindowFocusChanged(true);
        assertEquals("手机文字", Phonedisk.ClipboardText);
        // The GET body must equal the clipboard text that MainActivity adopted.
        assertEquals("手机文字", request("GET", "/_phonedisk/clipboard", null)[1]);

        Phonedisk.SetConfigBoolParam(EEnableType.EEnableClipboard, false, false);
        // With EEnableClipboard off, reading the clipboard must be refused with 403.
        assertEquals(403, request("GET", "/_phonedisk/clipboard", null)[0]);
    }
}
