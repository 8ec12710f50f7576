/*
 * Exercises the QR scan screen as Dart opens it: each call on the channel makes MainActivity start
 * QrScanActivity for a result, Scan builds that screen from the started intent, and Scan.close
 * hands the screen's result back to MainActivity so the pending channel reply settles. The tests
 * cover each mode's layout and cancel path, camera frames decoded on a background thread (hence
 * until), a camera permission granted after the screen opens, gallery images, and the static code
 * checkers. Codes, frames and PNGs come from CameraHostSide helpers, and setUp gives each test a
 * new host.
 */
package com.drasanex.iot.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drasanex.drasanex_iot.CameraHostSide.code;
import static com.drasanex.drasanex_iot.CameraHostSide.frame;
import static com.drasanex.drasanex_iot.CameraHostSide.png;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.drasanex.drasanex_iot.FlutterHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class QrscanTest {
    private static final String CHANNEL = "drasanex.iot.qrscan/ecdh";
    /**
     * A share payload: Base64 of JSON holding createTime, expiredTime and shareId, the three
     * fields checkShareQrScanResult wants; without shareId the check fails.
     */
    private static final String SHARE = Base64.getEncoder().encodeToString(
            "{\"createTime\":1,\"expiredTime\":2,\"shareId\":\"s1\"}".getBytes(StandardCharsets.UTF_8));

    private FlutterHost host;

    /** A scan opened from Dart: its pending reply, the intent MainActivity started, and the screen. */
    private final class Scan {
        /**
         * Stays pending until close() delivers the screen's result.
         */
        final FlutterHost.Reply reply;
        /**
         * Kept so the result can be matched back to the request that started the screen.
         */
        final Intent request;
        final ActivityController<QrScanActivity> controller;
        final QrScanActivity activity;

        Scan(String method, Object args) {
            // The call makes MainActivity start the scan screen for a result, which Robolectric
            // records rather than launching.
            reply = host.call(CHANNEL, method, args);
            ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(QrScanActivity.class.getName(), started.intent.getComponent().getClassName());
            request = started.intent;
            // setup() takes the screen through create, start and resume with the request's extras.
            controller = Robolectric.buildActivity(QrScanActivity.class, request).setup();
            activity = controller.get();
        }

        String text(int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        /** The screen closes: MainActivity gets its result, as Android hands it back. */
        FlutterHost.Reply close() {
            ShadowActivity screen = shadowOf(activity);
            shadowOf(host.activity).receiveResult(request, screen.getResultCode(), screen.getResultIntent());
            // Idling runs MainActivity's result handling, which completes the reply.
            host.idle();
            return reply;
        }

        /** The window system makes the preview surface; returns the camera the helper opened. */
        Camera surface() {
            SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
            SurfaceHolder holder = surfaceView.getHolder();
            // Robolectric makes no real surface, so each callback the screen registered gets
            // surfaceCreated by hand; that is when the capture helper opens the camera.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // The camera is read from the helper's private field so tests can feed it preview
            // frames.
            return ReflectionHelpers.getField(activity.getCaptureHelper(), "camera");
        }
    }

    @Before
    public void setUp() {
        host = FlutterHost.start();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void grant(String... permissions) {
        // Granting before the screen opens lets it go on without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper until the condition holds (decoding runs on its own thread). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; idling the main looper each round runs
        // what the decoding thread posted back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within those rounds.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void nineMethodsOpenTheirModeAndClosingCancels() {
        // method, args, engineer layout, title, hint, button, device row shown, button text colour
        Object[][] modes = {
                {"qrscan", null, false, R.string.qrcode_title, R.string.tips_scan_code, R.string.jump_to_discovery_page, true, 0xE6FFFFFF},
                {"engineer_qrscan", Map.of("platform", 3), true, R.string.qrcode_title, R.string.tips_scan_code, R.string.jump_to_discovery_page, false, 0xFF4B2FBE},
                {"yee_oauth_scan_check", null, true, R.string.qrcode_title_dali_gateway_scan, R.string.tips_scan_code_dali_gateway_scan, R.string.event_to_system_photography_hint, true, 0xFF4B2FBE},
                {"gateway_qrscan", null, false, R.string.qrcode_title, R.string.tips_scan_code, R.string.jump_to_discovery_page, false, 0xE6FFFFFF},
                {"engineer_gateway_qrscan", null, true, R.string.qrcode_title, R.string.tips_scan_code, R.string.jump_to_discovery_page, false, 0xFF333333},
                {"engineer_barcode_qrscan", null, true, R.string.qrcode_title_barcode, R.string.tips_scan_code_barcode, R.string.jump_to_discovery_page, false, 0xFF333333},
                {"engineer_coupan_qrscan", null, true, R.string.qrcode_title_coupon, R.string.tips_scan_code_coupon, R.string.jump_to_discovery_page, false, 0xFF333333},
                {"user_share_house_qrscan", Map.of("platform", 3, "isEnginner", false), false, R.string.qrcode_share_house_title, R.string.tips_share_project_scan_code, R.string.event_to_system_photography_hint, true, 0xFF4B2FBE},
                {"full_screen_custom_qrcode_qrscan", Map.of("platform", 2), true, R.string.qrcode_title_screen_scan, R.string.tips_scan_code_screen_scan, R.string.jump_to_discovery_page, false, 0xFF333333},
        };
        for (Object[] mode : modes) {
            // Each mode gets a new screen; the previous one was closed and its reply settled at
            // the end of the last round.
            Scan scan = new Scan((String) mode[0], mode[1]);
            String name = (String) mode[0];
            // Engineer layouts show the hint in 0xFF333333, the others in opaque white.
            assertEquals(name, (boolean) mode[2] ? 0xFF333333 : 0xFFFFFFFF,
                    ((TextView) scan.activity.findViewById(R.id.tv_scan_hint)).getCurrentTextColor());
            assertEquals(name, str((int) mode[3]), scan.text(R.id.tv_scan_hint));
            assertEquals(name, str((int) mode[4]), scan.text(R.id.tv_scan_sub_hint));
            assertEquals(name, str((int) mode[5]), scan.text(R.id.jumpToFlutterDiscoveryPage));
            assertEquals(name, (boolean) mode[6], scan.activity.findViewById(R.id.tr_for_yee_device).getVisibility() == View.VISIBLE);
            assertEquals(name, (int) mode[7], ((TextView) scan.activity.findViewById(R.id.jumpToFlutterDiscoveryPage)).getCurrentTextColor());
            // The close button finishes the screen with a result Dart receives as the
            // SCAN_CANCELLED error.
            scan.activity.findViewById(R.id.close).performClick();
            assertTrue(name, scan.activity.isFinishing());
            assertEquals(name, "error SCAN_CANCELLED: Scan was cancelled or failed by the user.", scan.close().toString());
        }
    }

    @Test
    public void cameraFrameWithDeviceCodeReachesDart() throws Exception {
        // Granted up front, so the camera can open as soon as the surface exists.
        grant(Manifest.permission.CAMERA);
        Scan scan = new Scan("qrscan", null);
        Camera camera = scan.surface();
        TextView hint = scan.activity.findViewById(R.id.tv_scan_hint);
        // A code that is no device MAC is rejected and the camera keeps scanning.
        shadowOf(camera).invokePreviewCallback(frame(scan.activity, code("hello", BarcodeFormat.QR_CODE, 200, 200)));
        // Decoding runs on its own thread, so the failed title shows only after polling; the
        // screen stays open for the next frame.
        until(() -> hint.getText().toString().equals(str(R.string.qrcode_title_failed)));
        assertFalse(scan.activity.isFinishing());
        // A colon-form MAC in the accepted range ends the scan with that text as the result.
        shadowOf(camera).invokePreviewCallback(frame(scan.activity, code("F8:24:41:0A:1B:2C", BarcodeFormat.QR_CODE, 200, 200)));
        until(scan.activity::isFinishing);
        assertEquals("success F8:24:41:0A:1B:2C", scan.close().toString());
    }

    @Test
    public void barcodeModeReadsOneDCodesWhenCameraIsGrantedLater() throws Exception {
        // Nothing is granted here, so the screen asks for the camera itself as it opens.
        Scan scan = new Scan("engineer_barcode_qrscan", null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission dialog pauses the screen; the grant comes back before it resumes.
        scan.controller.pause();
        // answerPermissions delivers the grant to the screen's permission callback while it is
        // paused.
        FlutterHost.answerPermissions(scan.activity, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        scan.controller.resume();
        Camera camera = scan.surface();
        // A 300x60 CODE_128 code, a one-dimensional format, is read in barcode mode and returned
        // as is.
        shadowOf(camera).invokePreviewCallback(frame(scan.activity, code("SN-20481", BarcodeFormat.CODE_128, 300, 60)));
        until(scan.activity::isFinishing);
        assertEquals("success SN-20481", scan.close().toString());
    }

    @Test
    public void galleryImageIsDecodedAndChecked() throws Exception {
        // Image access is granted so the bottom button can open the picker without asking.
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // In this mode the bottom button starts a GET_CONTENT pick instead of replying to Dart.
        Scan scan = new Scan("user_share_house_qrscan", Map.of("platform", 1, "isEnginner", false));
        scan.activity.findViewById(R.id.jumpToFlutterDiscoveryPage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // An image with no code in it: the screen says so and stays.
        shadowOf(scan.activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(png("blank.png", new BitMatrix(200, 200))));
        // The blank 200x200 matrix holds no code; the failed title is checked without polling, so
        // gallery decoding finishes within receiveResult.
        assertEquals(str(R.string.qrcode_title_failed), scan.text(R.id.tv_scan_hint));
        assertFalse(scan.activity.isFinishing());
        // A picker's content: Uri with no file path behind it.
        Uri picked = Uri.parse("content://media/picker/0/image/7");
        // The resolver serves the PNG's bytes for a Uri with no file behind it, so the screen has
        // to read the image through the content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new FileInputStream(png("share.png", code(SHARE, BarcodeFormat.QR_CODE, 300, 300)).getPath()));
        shadowOf(scan.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A valid share payload finishes the screen at once, and Dart gets the payload text.
        assertTrue(scan.activity.isFinishing());
        assertEquals("success " + SHARE, scan.close().toString());
    }

    @Test
    public void deviceAndShareCodeRules() {
        // Device MACs: colon or bare form, any case, in the Yee or BLE-mesh ranges; dali&... codes.
        assertTrue(QrScanActivity.checkQrScanResult("F8:24:41:0A:1B:2C", false));
        assertTrue(QrScanActivity.checkQrScanResult("f824410a1b2c", false));
        assertTrue(QrScanActivity.checkQrScanResult("C4:CC:37:8F:00:01", false));
        // The same prefix with fourth byte 9F fails, as does F8:24:42, so the first three bytes
        // alone don't decide.
        assertFalse(QrScanActivity.checkQrScanResult("C4:CC:37:9F:00:01", false));
        assertFalse(QrScanActivity.checkQrScanResult("F8:24:42:0A:1B:2C", false));
        // Eleven hex digits are too few for the bare form.
        assertFalse(QrScanActivity.checkQrScanResult("F824410A1B2", false));
        assertTrue(QrScanActivity.checkQrScanResult("dali&GW01", false));
        // A dali& code needs something after the ampersand.
        assertFalse(QrScanActivity.checkQrScanResult("dali&", false));
        // Full-screen and OAuth scans want name&MAC.
        assertFalse(QrScanActivity.checkQrScanResult("F824410A1B2C", true));
        assertTrue(QrScanActivity.checkQrScanResult("gw&F824410A1B2C", true));
        assertFalse(QrScanActivity.checkQrScanResult("gw&AABBCCDDEEFF", true));
        // Share payloads: Base64 text holding createTime, expiredTime and shareId.
        assertTrue(QrScanActivity.checkShareQrScanResult(SHARE));
        assertFalse(QrScanActivity.checkShareQrScanResult(Base64.getEncoder().encodeToString(
                "{\"createTime\":1,\"expiredTime\":2}".getBytes(StandardCharsets.UTF_8))));
        // Text that isn't Base64 yields false rather than an exception.
        assertFalse(QrScanActivity.checkShareQrScanResult("not base64!"));
    }

    @Test
    public void eachModeAcceptsItsOwnCodes() {
        // Each row: method, arguments, scanned text, and whether the screen accepts it. The same
        // MAC fails in share-house mode with isEnginner true, OAuth checks take a share payload or
        // name&MAC but not a bare MAC, and coupon mode takes any text.
        Object[][] cases = {
                {"user_share_house_qrscan", Map.of("platform", 1, "isEnginner", true), "F8:24:41:0A:1B:2C", false},
                {"yee_oauth_scan_check", null, SHARE, true},
                {"yee_oauth_scan_check", null, "gw&F824410A1B2C", true},
                {"yee_oauth_scan_check", null, "F824410A1B2C", false},
                {"full_screen_custom_qrcode_qrscan", Map.of("platform", 1), "gw&C4CC378F0001", true},
                {"engineer_coupan_qrscan", null, "COUPON-7", true},
                {"gateway_qrscan", null, "dali&GW01", true},
        };
        for (Object[] c : cases) {
            Scan scan = new Scan((String) c[0], c[1]);
            // The text goes straight to onResultCallback, as if a decoder had produced it, with no
            // camera involved.
            scan.activity.onResultCallback((String) c[2]);
            assertEquals(c[0] + " " + c[2], c[3], scan.activity.isFinishing());
            // Closing afterwards settles rejected scans as cancelled; an accepted scan keeps its
            // success result.
            scan.activity.findViewById(R.id.close).performClick();
            assertEquals(c[0] + " " + c[2], (boolean) c[3] ? "success " + c[2]
                    : "error SCAN_CANCELLED: Scan was cancelled or failed by the user.", scan.close().toString());
        }
        // Outside the gallery modes the bottom button hands Dart its jump marker.
        Scan scan = new Scan("engineer_qrscan", Map.of("platform", 2));
        scan.activity.findViewById(R.id.jumpToFlutterDiscoveryPage).performClick();
        // The marker result_jump_to_flutter arrives as a successful result.
        assertEquals("success result_jump_to_flutter", scan.close().toString());
    }
}
