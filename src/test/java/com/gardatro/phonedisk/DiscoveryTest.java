/*
 * Robolectric tests of device discovery, the reach tab's device and file pickers, and IP
 * formatting. Each UI test launches MainActivity with consent and storage access given. Engine
 * servers are started on ports just found free, and waitFor polls while background threads answer.
 * tearDown undoes the property, the running HTTP server and the selected device that tests change,
 * so the next test starts from the same state.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardatro.phonedisk.activity.DeviceActivity;
import com.gardatro.phonedisk.activity.FileActivity;
import com.gardatro.phonedisk.fragment.FragmentReach;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Consent 1 is set first, so MainActivity opens without the privacy screen.
     */
    private MainActivity launch() {
        PdSettings.setPermission(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // _curFragId is static; -1 resets any value left by an earlier activity.
        MainActivity._curFragId = -1;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Background sockets answer on their own threads; their messages reach the app on the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms, about five seconds. Each round idles the main looper,
        // and the final assert fails the test on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the index of the first row whose DeviceName equals name, or -1 if none matches.
     */
    private static int find(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Phonedisk.PhonediskDevice) list.getAdapter().getItem(i)).DeviceName)) return i;
        }
        return -1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        // Clears the SSDP port override so it cannot reach later tests.
        System.clearProperty("phonedisk.ssdp.port");
        if (Phonedisk.IsHttpRunning()) Phonedisk.StopHttp();
        FragmentReach.SetSelectDevice(null);
    }

    @Test
    public void deviceTabListsThisDeviceAndDlnaDevice() throws Exception {
        // A fake DLNA renderer bound to loopback on a port the system picks. The test expects
        // discovery to send its search to the port set below.
        DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        System.setProperty("phonedisk.ssdp.port", String.valueOf(ssdp.getLocalPort()));
        // Answers only the first datagram, and only if it is an M-SEARCH, then closes. The second
        // search later in this test therefore finds this phone alone.
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                ssdp.receive(p);
                if (new String(p.getData(), 0, p.getLength()).startsWith("M-SEARCH * HTTP/1.1")) {
                    // The SERVER header's value is what find later looks up as the device name;
                    // the reply goes back to the sender's address.
                    byte[] b = "HTTP/1.1 200 OK\r\nSERVER: TestOS/1.0 UPnP/1.0 Renderer/1.0\r\nST: ssdp:all\r\n\r\n".getBytes();
                    ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
            }
            ssdp.close();
        }).start();

        MainActivity main = launch();
        // Binding port 0 yields a free port. The socket closes before StartHttp, so the engine can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            Phonedisk.SetHttpPort(s.getLocalPort());
        }
        Phonedisk.StartHttp();
        waitFor(Phonedisk::IsHttpRunning);
        main.findViewById(R.id.device_tab_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.list_view);
        // Two rows are expected: the fake renderer and this phone.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        int dlna = find(list, "TestOS/1.0 UPnP/1.0 Renderer/1.0");
        // A DLNA row shows the responder's address and a DLNA label.
        assertEquals("127.0.0.1  dlna设备", text(list.getAdapter().getView(dlna, null, list), R.id.status));
        int self = find(list, Phonedisk.GetSystemModel());
        View row = list.getAdapter().getView(self, null, list);
        // This phone's row shows its local IP and that the browser and reach services are on.
        assertEquals(Phonedisk.GetLocalIP() + "  浏览器开启，秒到开启", text(row, R.id.status));

        // Tapping this phone opens a dialog summarizing the browser, reach and FTP. Its positive
        // button must open the HTTP address with ACTION_VIEW.
        list.performItemClick(row, self, self);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String http = Phonedisk.GetVisitHttpAddr();
        assertEquals("浏览器开启（" + http + "），秒到开启，Ftp未开启", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(http, view.getDataString());

        // With Ftp on and 秒到 off the browser is still offered.
        try (ServerSocket s = new ServerSocket(0)) {
            Phonedisk.SetFtpPort(s.getLocalPort());
        }
        Phonedisk.StartFtp();
        // With FTP now running and reach off, the next dialog must show all three states.
        Phonedisk.SetConfigBoolParam(EEnableType.EEnableReach, false, false);
        main.findViewById(R.id.button_search).performClick();
        // Waits until the refreshed list holds a single row that reports FTP.
        waitFor(() -> list.getAdapter().getCount() == 1 && ((Phonedisk.PhonediskDevice) list.getAdapter().getItem(0)).IsFtp);
        list.performItemClick(null, 0, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("浏览器开启（" + http + "），Ftp开启（" + Phonedisk.GetVisitFtpAddr() + "），秒到未开启",
                shadowOf(dialog).getMessage().toString());
        // The positive button still offers the browser even with reach off.
        assertEquals("浏览器访问", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void reachTabPicksDeviceAndFiles() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.reach_tab_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The device button starts DeviceActivity, which the test builds from the captured intent.
        Button device = main.findViewById(R.id.button_device);
        device.performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Reach is turned off for this phone, so picking it must be refused.
        Phonedisk.SetConfigBoolParam(EEnableType.EEnableReach, false, false);
        DeviceActivity da = Robolectric.buildActivity(DeviceActivity.class, pick).setup().get();
        ListView list = da.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("很抱歉，该设备未开启秒到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused pick leaves DeviceActivity open.
        assertFalse(da.isFinishing());

        Phonedisk.SetConfigBoolParam(EEnableType.EEnableReach, true, false);
        da.findViewById(R.id.button_search).performClick();
        // A fresh search must update the row to report reach as on.
        waitFor(() -> ((Phonedisk.PhonediskDevice) list.getAdapter().getItem(0)).IsReach);
        list.performItemClick(null, 0, 0);
        assertTrue(da.isFinishing());
        // Hands DeviceActivity's result to MainActivity as the framework would. Main must then
        // show the chosen device on the button and first in its list.
        shadowOf(main).receiveResult(pick, shadowOf(da).getResultCode(), shadowOf(da).getResultIntent());
        assertEquals(Phonedisk.GetSystemModel(), device.getText().toString());
        ListView found = main.findViewById(R.id.list_view);
        assertEquals(Phonedisk.GetSystemModel(), ((Phonedisk.PhonediskDevice) found.getAdapter().getItem(0)).DeviceName);

        // Files go into the folder the engine shares: a folder holding one file, a 300 by 200 PNG
        // and 45 text files, 47 entries in all.
        File shared = new File(Phonedisk.GetVisitPath());
        File dir = new File(shared, "a_dir");
        assertTrue(dir.mkdirs() && new File(dir, "inner.txt").createNewFile());
        try (FileOutputStream out = new FileOutputStream(new File(shared, "b.png"))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int i = 0; i < 45; i++) new File(shared, "c" + i + ".txt").createNewFile();
        main.findViewById(R.id.button_add_file).performClick();
        FileActivity fa = Robolectric.buildActivity(FileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Button path = fa.findViewById(R.id.button_path);
        assertEquals(shared.getCanonicalPath(), path.getText().toString());
        RecyclerView rv = fa.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter) rv.getAdapter();
        // The adapter must hold 40 of the 47 entries, with the folder at 0 and the image at 1.
        assertEquals(40, a.getItemCount());
        // Both holders use view type 0 and are bound by hand, so their views can be read directly.
        RecyclerView.ViewHolder folder = a.createViewHolder(rv, 0), image = a.createViewHolder(rv, 0);
        a.bindViewHolder(folder, 0);
        a.bindViewHolder(image, 1);
        assertEquals("a_dir", text(folder.itemView, R.id.text));
        assertEquals("b.png", text(image.itemView, R.id.text));
        Drawable shown = ((ImageView) image.itemView.findViewById(R.id.image)).getDrawable();
        // The shown image must have the size of the engine's 120 thumbnail, not the 300 by 200
        // original.
        Bitmap thumbnail = BitmapFactory.decodeFile(Phonedisk.GetImageIconPath(new File(shared, "b.png").getAbsolutePath(), 120));
        assertEquals(thumbnail.getWidth(), shown.getIntrinsicWidth());
        assertEquals(thumbnail.getHeight(), shown.getIntrinsicHeight());

        // A long press opens the folder: the path button shows it, and the list holds only
        // inner.txt.
        folder.itemView.performLongClick();
        assertEquals(dir.getCanonicalPath(), path.getText().toString());
        assertEquals(1, rv.getAdapter().getItemCount());
        // The path button opens a folder picker. Row 0 is ".." because a_dir has a parent, so the
        // tap moves up to the shared folder, and the positive button returns that path.
        path.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(picker).getView()).performItemClick(null, 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shared.getCanonicalPath(), path.getText().toString());
    }

    @Test
    public void ipToStringPrintsEveryOctetUnsigned() {
        // Octets are read from the low byte up: 0x0101A8C0 gives C0=192, A8=168, 01=1, 01=1, so
        // 192.168.1.1.
        assertEquals("192.168.1.1", Phonedisk.IpToString(0x0101A8C0, "."));
        // The top byte C8 is -56 as a signed byte but must print as 200; the separator is whatever
        // string is passed.
        assertEquals("192-168-1-200", Phonedisk.IpToString(0xC801A8C0, "-"));
        // Zero yields null, not 0.0.0.0.
        assertNull(Phonedisk.IpToString(0, "."));
    }
}
