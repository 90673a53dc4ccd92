/*
 * Robolectric tests that run the real HTTP and FTP servers against a storage root seeded with
 * a.txt, using ports reported free by the OS. Buttons are tapped on MainActivity's current page.
 * Because Robolectric only records startService, click plays the host: it builds PdService for
 * each recorded intent and runs its start command, and after that the page swaps between
 * FragmentIdle and FragmentRun. HttpURLConnection and the Commons Net FTPClient reach the servers
 * on loopback. Other tests drive the folder picker's AlertDialog, the service's wake lock and a
 * connectivity broadcast.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatro.phonedisk.fragment.FragmentIdle;
import com.gardatro.phonedisk.fragment.FragmentRun;
import com.gardatro.phonedisk.utils.FileUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** HTTP and FTP sharing, the shared folder's picker, network changes. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Application app;
    private MainActivity activity;
    /**
     * The directory FileUtil reports as external storage; it is created and seeded with a.txt
     * before every test.
     */
    private File root;

    @Before
    public void launch() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PdSettings.setPermission(1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static, so building a new activity does not reset it; each test resets it before
        // MainActivity is built.
        MainActivity._curFragId = -1;
        root = FileUtil.getExternalStorageDirectory();
        root.mkdirs();
        // The HTTP and FTP tests fetch this file and expect exactly "hello".
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ports are set before any server starts; each one was free when freePort closed its probe
        // socket.
        Phonedisk.SetHttpPort(freePort());
        Phonedisk.SetFtpPort(freePort());
    }

    @Test
    public void httpSharesTheFolderUntilStopped() throws IOException {
        click(R.id.button_http_start);
        assertTrue(page() instanceof FragmentRun);
        String addr = Phonedisk.GetVisitHttpAddr();
        // The HTTP label only has to contain the address, while the FTP test below expects the
        // label to equal it.
        assertTrue(text(R.id.textview_http).contains(addr));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview_qrcode).getVisibility());

        // The root URL is expected to list the shared folder, so a.txt must appear there, and the
        // file's URL must return its content.
        String local = "http://127.0.0.1:" + Phonedisk.GetHttpPort() + "/";
        assertTrue(get(local).contains("a.txt"));
        assertEquals("hello", get(local + "a.txt"));

        click(R.id.button_http_stop);
        assertTrue(page() instanceof FragmentIdle);
        assertFalse(Phonedisk.IsHttpRunning());
    }

    @Test
    public void ftpLogsInWithTheSettingsUntilStopped() throws IOException {
        click(R.id.button_ftp_start);
        assertTrue(page() instanceof FragmentRun);
        assertEquals(Phonedisk.GetVisitFtpAddr(), text(R.id.textview_http));

        FTPClient c = new FTPClient();
        c.connect("127.0.0.1", Phonedisk.GetFtpPort());
        assertTrue(c.login(Phonedisk.GetFtpUserName(), Phonedisk.GetFtpPassword()));
        // Passive mode makes the client open each data connection to the server instead of waiting
        // for one; listNames and retrieveFile both need a data connection.
        c.enterLocalPassiveMode();
        assertTrue(Arrays.asList(c.listNames()).contains("a.txt"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(c.retrieveFile("a.txt", out));
        assertEquals("hello", out.toString("UTF-8"));
        c.disconnect();

        // A wrong password is refused, and so is anonymous login until the anonymous flag is
        // switched on while the server is still running.
        assertFalse(ftpLogin(Phonedisk.GetFtpUserName(), "wrong"));
        assertFalse(ftpLogin("anonymous", "guest@"));
        Phonedisk.SetConfigBoolParam(EEnableType.EEnableFtpAnonymous, true, false);
        assertTrue(ftpLogin("anonymous", "guest@"));

        click(R.id.button_ftp_stop);
        assertTrue(page() instanceof FragmentIdle);
    }

    @Test
    public void pickerRefusesAFolderItCantWriteAndSavesAGoodOne() throws Exception {
        File gone = new File(root, "gone"), good = new File(root, "good");
        gone.mkdir();
        good.mkdir();

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainActivity.class);
        // Makes ActivityManager report MainActivity as the top task while the picker's result is
        // handled.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // Tests may run as root, whom permission bits don't stop: a folder removed once chosen can't be written.
        pick("gone", () -> gone.delete());
        assertEquals(app.getString(R.string.notice_cant_read_write), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the visit path at the storage root, where it started.
        assertEquals(root.getAbsolutePath(), Phonedisk.GetVisitPath());

        pick("good", () -> { });
        assertEquals(good.getAbsolutePath(), Phonedisk.GetVisitPath());
        assertEquals(good.getAbsolutePath(), text(R.id.button_path));
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "config").toPath()), StandardCharsets.UTF_8);
        // The saved choice must appear on the path button and in the visitPath field of the JSON
        // config file.
        assertEquals(good.getAbsolutePath(), new JSONObject(config).getString("visitPath"));

        // The Run page's picker redraws the page with the new folder.
        File run = new File(good, "run");
        run.mkdir();
        click(R.id.button_http_start);
        // The picker is expected to open in the current visit folder, good, so run is listed at
        // the top level.
        pick("run", () -> { });
        assertEquals(run.getAbsolutePath(), text(R.id.button_path));
        // Stops the server this test started.
        click(R.id.button_http_stop);
    }

    @Test
    public void serviceDestroyedWhileHttpRunsReleasesItsWakeLock() {
        ServiceController<PdService> service = Robolectric.buildService(PdService.class,
                new Intent(PdService.ACTION_REQUEST_START_HTTP)).create().startCommand(0, 1);
        assertTrue(Phonedisk.IsHttpRunning());
        // getLatestWakeLock is the most recently created lock; it must be held while HTTP runs and
        // be released once the service is destroyed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void networkChangeWhileHttpRunsRefreshesTheService() {
        click(R.id.button_http_start);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only queued, so the looper is idled to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // click drained every earlier service intent, so the next recorded one must come from the
        // broadcast's handling.
        assertEquals(PdService.ACTION_REQUEST_UPDATE, shadowOf(app).getNextStartedService().getAction());
    }

    /** Taps a button of the shown page, then does the host's part for the services it starts. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(PdService.class, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the path button's picker, moves into folder name, runs then and taps 选择. */
    private void pick(String name, Runnable then) {
        activity.findViewById(R.id.button_path).performClick();
        // The dialog that the path button just opened must be the latest one, or the lookups below
        // act on the wrong list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals against the name, so they are expected to be plain
            // strings; every match is clicked, with a null view.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // then runs after the folder is chosen but before it is confirmed, which is how the "gone"
        // case deletes its folder in that gap.
        then.run();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the toast and the redraw caused by the confirm take place before the
        // caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object page() {
        // The fragment currently in the page container, either FragmentIdle or FragmentRun.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getInputStream throws on an error status, so a failed request fails the test instead
            // of returning a page.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static boolean ftpLogin(String user, String password) throws IOException {
        FTPClient c = new FTPClient();
        c.connect("127.0.0.1", Phonedisk.GetFtpPort());
        try {
            // The connection is always closed, and only the login's result is returned.
            return c.login(user, password);
        } finally {
            c.disconnect();
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket closes at once and only the number is
        // kept, which is free only until something else binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
