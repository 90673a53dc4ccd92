/*
 * Robolectric tests of MainActivity's menu items. Each test clicks an item with clickMenuItem and
 * either inspects the intent or dialog it produced or builds the started activity with open.
 * ScanActivity results reach MainActivity through receiveResult. ZXing encodes a code into a
 * camera frame and decodes the clipboard screen's image, and a JDK HttpServer plays the PC that
 * receives a scanned command.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatro.phonedisk.gui.AboutActivity;
import com.gardatro.zxing.activity.ClipboardActivity;
import com.gardatro.zxing.activity.QrcodeActivity;
import com.gardatro.zxing.activity.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;

/** The menu's scan, command scan, clipboard, about and hotspot items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test with consent 1, so no privacy screen gets in the way.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        MainActivity._curFragId = -1;
        PdSettings.setPermission(1);
        // Camera is granted as well, so the scan items open ScanActivity unless a test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails early if the intent names another activity, then builds that activity from the intent.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanQrcodeShowsItsText() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_qrcode);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, request.intent).setup();
        ScanActivity scan = controller.get();
        // mCamera is private; reflection fetches the camera opened in onResume so a frame can be
        // pushed through its callback.
        Field field = ScanActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame: the luminance plane of a code in the middle, then grey chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Sets the whole buffer to 0x80 first; the loop below overwrites the luminance plane, the
        // first width*height bytes.
        Arrays.fill(frame, (byte) 0x80);
        // The code is size.height pixels square and encoded as UTF-8, so the non-ASCII text
        // survives.
        BitMatrix code = new QRCodeWriter().encode("扫一扫 https://127.0.0.1/", BarcodeFormat.QR_CODE,
                size.height, size.height, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // Centers the square horizontally. For a 640 by 480 preview, left is (640-480)/2 = 80, so
        // columns 80 to 559 carry the code, with dark modules set to 0 and all else to 255.
        int left = (size.width - size.height) / 2;
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x >= left && x - left < size.height && code.get(x - left, y) ? 0 : 255);
        // Calls onPreviewFrame with this frame; a single readable frame must finish ScanActivity
        // with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // Main receives the scanned text and must start QrcodeActivity with it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        QrcodeActivity shown = open(QrcodeActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("扫一扫 https://127.0.0.1/", text(shown, R.id.textview_result));
        // Pausing must release the camera through onPause.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void scanWithoutCameraPermissionRequestsItThenScans() {
        // With camera access denied, the menu item must ask for it instead of scanning.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.action_qrcode);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // The system's permission screen is the only activity started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A denial asks no more; a grant goes on to the QR scan.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every result here is PERMISSION_DENIED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A new int array holds zeros, which is PERMISSION_GRANTED, matching the grant made above.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan must be started with request code 200.
        assertEquals(200, scan.requestCode);
    }

    @Test
    public void scanCommandWithHttpStoppedOffersToStartIt() {
        // With HTTP stopped, the command scan starts nothing and shows a dialog instead.
        shadowOf(main).clickMenuItem(R.id.action_scan_cmd);
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming must ask PdService to start HTTP; idling first runs the work the click
        // queued.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PdService.ACTION_REQUEST_START_HTTP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void scannedCommandReceivesThePhonesAddress() throws Exception {
        // Port 0 yields a free port, and the socket is closed before StartHttp so the engine can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            Phonedisk.SetHttpPort(s.getLocalPort());
        }
        Phonedisk.StartHttp();
        // Capacity 1 because one request is expected; a second would make add throw on the
        // server's thread.
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        // A JDK HttpServer on loopback plays the PC, and its handler records each request's query.
        HttpServer pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pc.createContext("/", exchange -> {
            got.add(exchange.getRequestURI().getQuery());
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        pc.start();
        try {
            shadowOf(main).clickMenuItem(R.id.action_scan_cmd);
            IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());
            // The scanned command is a URL on that server, which the phone is expected to request.
            String scanned = "http://127.0.0.1:" + pc.getAddress().getPort() + "/open";
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", scanned));
            // The query must be addr= followed by the phone's HTTP address; waits up to 10 seconds
            // for it.
            assertEquals("addr=" + Phonedisk.GetVisitHttpAddr(), got.poll(10, TimeUnit.SECONDS));
            // The confirmation comes after a background request, so the looper is idled until a
            // dialog appears or about five seconds pass.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("已将访问地址发送到电脑", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            pc.stop(0);
        }
    }

    @Test
    public void clipboardShowsTextAndCodeOrHint() throws Exception {
        // Puts text on the clipboard for the clipboard screen to show.
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, "剪贴板的文字"));
        shadowOf(main).clickMenuItem(R.id.action_clipboard);
        ClipboardActivity clip = open(ClipboardActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("剪贴板的文字", text(clip, R.id.textview_clipboard));
        // The shown image must decode back to the clipboard text; ZXing reads it from the bitmap's
        // pixels.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) clip.findViewById(R.id.imageview_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("剪贴板的文字", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        // After the clip is cleared, the screen must show the hint and no image.
        cm.clearPrimaryClip();
        shadowOf(main).clickMenuItem(R.id.action_clipboard);
        clip = open(ClipboardActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.clipboard_empty), text(clip, R.id.textview_clipboard));
        assertNull(((ImageView) clip.findViewById(R.id.imageview_qrcode)).getDrawable());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("手机盘", text(about, R.id.about_name));
        // Only checks that the version text contains 1.0, so the label before it does not matter.
        assertTrue(text(about, R.id.about_version).contains("1.0"));
    }

    @Test
    public void hotspotOpensTetherSettings() {
        shadowOf(main).clickMenuItem(R.id.action_wifi);
        // The hotspot item must open the system tether settings screen.
        assertEquals("com.android.settings.Settings$TetherSettingsActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
