/*
 * Shows a camera scan screen whose texts, icons and decode setup are chosen from the launching
 * intent's extras, and returns an accepted scan text to the caller under the key result_string.
 * onCreate reads the extras into the temp flags and places the torch and back button from the
 * screen size. It then checks the camera permission, and a grant leads to initCapture. Decoded
 * text, including text found in a gallery image, goes through onResultCallback, which applies the
 * checks for the current mode: MAC-style device codes, dali codes or Base64 share payloads. An
 * accepted result finishes with RESULT_OK; a rejected one shows the failure state and scanning
 * goes on.
 */
package com.drasanex.iot.qrscan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.DecodeHintType;
import com.drasanex.iot.qrscan.camera.FrontLightMode;
import com.drasanex.iot.qrscan.util.CodeUtils;
import com.drasanex.iot.qrscan.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class QrScanActivity extends CaptureActivity {

    private static final String TAG = "QrScanActivity";

    private Vibrator vibrator;

    /**
     * Latch set once a result is accepted, so any further results that continuous scanning
     * delivers before finish() takes effect return at once.
     */
    private boolean isScanSuccess = false;

    private ImageView imgScanStatus;

    private ImageView backBtn;

    private LinearLayout llBottomInfo;

    private TextView tvScanStatusHint;

    private TextView tvScanSubHint;

    private TextView tvJumpFlutterPage;

    private TableRow trForYeeDevice;

    // Temp Flag, default is false
    private boolean tempIsUserShareHouse = false;
    private boolean tempIsCoupon = false;

    private boolean tempIsFullScreenScan = false;

    private boolean tempIsBarcode = false;

    /**
     * Static, so one value is shared by all instances; onCreate reassigns it whenever the activity
     * is started with an intent.
     */
    private static boolean tempIsYeeOAuthScan = false;

    private final int PERMISSION_REQUEST_CODE_CAMERA = 100;

    private final int PERMISSION_REQUEST_CODE_GALLERY = 101;

    private static final int REQUEST_IMAGE = 1001;

    /**
     * Pixel size of the default display, read once in onCreate and used only for the layout math
     * there.
     */
    private int screenWidth;
    private int screenHeight;

    private static final String DALI_DEVICE_QR_PREFIX = "dali";

    private boolean hasNoPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_DENIED;
    }

    private void checkCameraPermission() {
        if (hasNoPermission(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
        } else {
            // You can use the API that requires the permission.
            initCapture();
        }
    }

    private void checkGalleryPermission() {
        List<String> permissionsList = new ArrayList<>();
        // From API 33 (TIRAMISU) on, only READ_MEDIA_IMAGES is asked for. On older releases both
        // storage permissions are requested together if either one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasNoPermission(Manifest.permission.READ_MEDIA_IMAGES)) {
                permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (hasNoPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || hasNoPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[0]), PERMISSION_REQUEST_CODE_GALLERY);
        } else {
            startPhotograph();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            // A denied or empty result leaves the camera unstarted; nothing else reacts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCapture();
            }
            return;
        }
        if (requestCode == PERMISSION_REQUEST_CODE_GALLERY) {
            // Only the first entry is checked, so on older releases the gallery opens when
            // READ_EXTERNAL_STORAGE, the first permission requested, is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotograph();
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        llBottomInfo = findViewById(R.id.ll_bottom_info);
        imgScanStatus = findViewById(R.id.img_scan_status);
        backBtn = findViewById(R.id.close);
        tvScanStatusHint = findViewById(R.id.tv_scan_hint);
        tvScanSubHint = findViewById(R.id.tv_scan_sub_hint);
        tvJumpFlutterPage = findViewById(R.id.jumpToFlutterDiscoveryPage);
        trForYeeDevice = findViewById(R.id.tr_for_yee_device);
        Intent intent = getIntent();
        if (intent != null) {
            boolean isGatewayOp = intent.getBooleanExtra("IS_YEE_GATEEWAY_OP", false);
            boolean isBleMeshScan = intent.getBooleanExtra("IS_YEE_BLE_MESH_SCAN", false);
            // A missing or unknown platform type falls back to the default styling in case PLATFORM_PRO.
            int platformType = intent.getIntExtra("App_PLATFORM_TYPE", QrscanPlugin.PLATFORM_PRO);
            switch (platformType) {
                case QrscanPlugin.PLATFORM_SMART_LICT:
                    imgScanStatus.setImageResource(R.drawable.ic_qrcode_logo_purple);
                    tvJumpFlutterPage.setBackgroundResource(R.drawable.btn_smartlict_bg_to_discovery_devices);
                    tvJumpFlutterPage.setTextColor(Color.parseColor("#FF4B2FBE"));
                    break;
                case QrscanPlugin.PLATFORM_ENGINNER:
                    imgScanStatus.setImageResource(R.drawable.ic_qrcode_logo_engineer);
                    tvJumpFlutterPage.setBackgroundResource(R.drawable.btn_engineer_bg_to_discovery_devices);
                    tvJumpFlutterPage.setTextColor(Color.parseColor("#FF333333"));
                    break;
                case QrscanPlugin.PLATFORM_PRO:
                default:
                    imgScanStatus.setImageResource(R.drawable.ic_qrcode_logo);
                    tvJumpFlutterPage.setBackgroundResource(R.drawable.btn_bg_to_discovery_devices);
                    tvJumpFlutterPage.setTextColor(Color.parseColor("#E6FFFFFF"));
                    break;
            }

            // Shown by default, then hidden by any of these: BLE mesh scan on SmartLict, gateway
            // operation, coupon, barcode or full-screen mode.
            trForYeeDevice.setVisibility(View.VISIBLE);


            if (isBleMeshScan) {
                if (platformType == QrscanPlugin.PLATFORM_SMART_LICT) {
                    trForYeeDevice.setVisibility(View.GONE);
                }
            }

            if (isGatewayOp) {
                trForYeeDevice.setVisibility(View.GONE);
            }
            // Flags are read in this order and each one overwrites hint texts set before it. For
            // example, coupon plus barcode ends up showing the barcode titles.
            tempIsCoupon = intent.getBooleanExtra("IS_YEE_ENGINEER_COUPON", false);
            if (tempIsCoupon) {
                tvScanStatusHint.setText(R.string.qrcode_title_coupon);
                tvScanSubHint.setText(R.string.tips_scan_code_coupon);
                // Yee device entry for bottom
                trForYeeDevice.setVisibility(View.GONE);
            }

            tempIsBarcode = intent.getBooleanExtra("IS_YEE_ENGINEER_BARCODE", false);
            if (tempIsBarcode) {
                tvScanStatusHint.setText(R.string.qrcode_title_barcode);
                tvScanSubHint.setText(R.string.tips_scan_code_barcode);
                imgScanStatus.setImageResource(R.drawable.ic_barcode);
                imgScanStatus.setColorFilter(Color.parseColor("#2D8DFF"));
                // Yee device entry for bottom
                trForYeeDevice.setVisibility(View.GONE);
            }

            tempIsFullScreenScan = intent.getBooleanExtra("IS_YEE_FULL_SCREEN_SCAN", false);
            if (tempIsFullScreenScan) {
                tvScanStatusHint.setText(R.string.qrcode_title_screen_scan);
                tvScanSubHint.setText(R.string.tips_scan_code_screen_scan);
                trForYeeDevice.setVisibility(View.GONE);
            }

            // In OAuth and share-house modes the bottom button gets the photography text, and its
            // click handler opens the gallery instead of returning the jump marker.
            tempIsYeeOAuthScan = intent.getBooleanExtra("IS_YEE_SCAN_FOR_OAUTH", false);
            if (tempIsYeeOAuthScan) {
                tvScanStatusHint.setText(R.string.qrcode_title_dali_gateway_scan);
                tvScanSubHint.setText(R.string.tips_scan_code_dali_gateway_scan);
                tvJumpFlutterPage.setText(R.string.event_to_system_photography_hint);
            }

            tempIsUserShareHouse = intent.getBooleanExtra("IS_YEE_USER_SHARE_HOUSE", false);
            if (tempIsUserShareHouse) {
                tvScanStatusHint.setText(R.string.qrcode_share_house_title);
                if (platformType == QrscanPlugin.PLATFORM_SMART_LICT) {
                    tvScanSubHint.setText(R.string.tips_share_project_scan_code);
                } else {
                    tvScanSubHint.setText(R.string.tips_share_house_scan_code);
                }
                tvJumpFlutterPage.setText(R.string.event_to_system_photography_hint);
            }
        }
        // get device screen width and height
        WindowManager wm = this.getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        // Compares the height in dp with the 16:9 threshold; taller screens use a larger ratio and
        // a lower back-button margin.
        boolean isTallScreen = CodeUtils.px2dip(this, screenHeight) > ViewfinderView.SCREEN_16_9_H;
        float ratio = isTallScreen ? 0.625f : 0.5f;

        // The bottom info panel always takes the lower half of the screen.
        llBottomInfo.getLayoutParams().height = screenHeight / 2;
        RelativeLayout.LayoutParams layoutParams;

        layoutParams = (RelativeLayout.LayoutParams) findViewById(getIvTorchId()).getLayoutParams();
        // The 0.525 factor matches framingRectRatio in initCapture. The torch sits at ratio of the
        // way from the framing-rect size down to half the screen, lifted by its own height plus
        // 10dp. For example, with width 1080, height 2340 and ratio 0.625: (1170 − 567) × 0.625 +
        // 567 = 943.875, which truncates to 943 before the subtractions.
        layoutParams.topMargin = (int) ((screenHeight / 2 - screenWidth * 0.525f)
                * ratio + screenWidth * 0.525f) - layoutParams.height - CodeUtils.dip2px(this, 10.0f);


        layoutParams = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
        layoutParams.topMargin = CodeUtils.dip2px(this,
                isTallScreen ? 29.0f : 15.0f);

        // Must run after tempIsBarcode has been read, because initCapture uses that flag whether
        // it is called here or from the permission callback.
        checkCameraPermission();
        tvJumpFlutterPage.setOnClickListener(v -> {
            // In normal modes the click sends the result_jump_to_flutter marker through
            // onResultCallback, which finishes with that marker as the result.
            if (!tempIsUserShareHouse && !tempIsYeeOAuthScan) onResultCallback("result_jump_to_flutter");
            else checkGalleryPermission();
        });
        backBtn.setOnClickListener(v -> finish());
    }

    /**
     * Init scan parameter
     */
    private void initCapture() {
        // Sets QR-only decoding within a 0.525 framing rect, with the scanner's own beep and
        // vibration turned off. This activity vibrates itself in onResultCallback.
        getCaptureHelper().playBeep(false)
                .vibrate(false)
                .supportVerticalCode(false)
                .decodeFormats(DecodeFormatManager.QR_CODE_FORMATS)
                .frontLightMode(FrontLightMode.AUTO)
                .tooDarkLux(45f)
                .brightEnoughLux(100f)
                // 二维码识别
                .continuousScan(true)
                .supportLuminanceInvert(true)
                .framingRectRatio(0.525f)
                .decodeHint(DecodeHintType.TRY_HARDER, Boolean.TRUE)
                // 二维码识别全屏
                .fullScreenScan(false);
        // Runs after the QR settings above, also when the camera permission is granted later.
        if (tempIsBarcode) {
            // Barcode mode replaces the QR formats with one-dimensional formats and decodes over
            // the whole preview.
            getCaptureHelper().decodeFormats(DecodeFormatManager.ONE_D_FORMATS)
                    // 二维码识别全屏
                    .fullScreenScan(true);
        }
    }

    @Override
    public boolean onResultCallback(String result) {
        if (isScanSuccess) return true;

        // Coupon and barcode modes accept any text without format checks.
        if (tempIsCoupon || tempIsBarcode) {
            isScanSuccess = true;
            tvScanStatusHint.setText(R.string.qrcode_title_success);
            imgScanStatus.setImageResource(R.drawable.ic_scan_success);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            finishActivity(result);
            return true;
        }
        if (result.equals("result_jump_to_flutter")) {
            finishActivity(result);
            return super.onResultCallback(result);
        }
        Log.d("onResultCallback", "requestCode:" + result + " tempIsFullScreenScan:" + tempIsFullScreenScan + " tempIsUserShareHouse:" + tempIsUserShareHouse + " tempIsYeeOAuthScan:" + tempIsYeeOAuthScan);
        // Plain mode needs a MAC-style or dali code. Full-screen and OAuth modes need that code in
        // the ampersand form. Share-house mode accepts only a Base64 share payload, and OAuth mode
        // accepts either kind.
        if ((checkQrScanResult(result, tempIsFullScreenScan || tempIsYeeOAuthScan)
                && !tempIsUserShareHouse)
                || ((tempIsYeeOAuthScan || tempIsUserShareHouse ) && checkShareQrScanResult(result))) {
            isScanSuccess = true;
            tvScanStatusHint.setText(R.string.qrcode_title_success);
            imgScanStatus.setImageResource(R.drawable.ic_scan_success);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            finishActivity(result);
            return true;
        } else {
            // A rejection leaves isScanSuccess false and the activity open, so the next decoded
            // frame can still succeed.
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            tvScanStatusHint.setText(R.string.qrcode_title_failed);
            imgScanStatus.setImageResource(R.drawable.ic_scan_failure);
            return true;
        }
    }

    /**
     * 处理扫描结果
     *
     * @param result
     */
    public void finishActivity(String result) {
        // Both accepted scans and the jump marker leave through here with RESULT_OK and the text
        // under result_string.
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result_string", result);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    public static String encode(String msg) {
        // getBytes and new String use the platform default charset; Base64.DEFAULT output contains
        // line breaks.
        final byte[] encode = Base64.encode(msg.getBytes(), Base64.DEFAULT);
        return new String(encode);
    }

    public static String decode(String msg) {
        final byte[] decode = Base64.decode(msg, Base64.DEFAULT);
        return new String(decode);
    }

    /**
     * Each pattern accepts only upper-case, colon-separated six-octet text. The first needs a
     * fixed three-octet prefix; the second needs a fixed prefix whose fourth octet starts with 8.
     * Callers upper-case the text before matching.
     */
    private static final String YEE_DEVICE_MAC_PATTERN = "^F8:24:41(:[A-F0-9]{2}){3}$";
    private static final String BLE_MESH_PATTERN = "^C4:CC:37:8[A-F0-9](:[A-F0-9]{2}){2}$";


    public static boolean checkDaliQrScanResult(String result) {
        if (result == null) return false;
        String decodeSrt = result.trim();
        try {
            if (decodeSrt.contains("&")) {
                // Splits the untrimmed text. "dali&abc" gives head "dali" and returns true.
                // "dali&" splits to a single element, because trailing empty strings are dropped,
                // and returns false. The comparison is case-sensitive.
                String[] list = result.split("&");
                if (list != null && list.length > 1) {
                    final String head = list[0];
                    return DALI_DEVICE_QR_PREFIX.equals(head);
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * True whenever the trimmed text contains an ampersand.
     */
    public static boolean checkAndSpecialStrResult(String str) {
        if (str == null) return false;
        String decodeSrt = str.trim();
        try {
            if (decodeSrt.contains("&")) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    public static boolean checkQrScanResult(String result, boolean isFullScreenScan) {
        Log.d("checkQrScanResult", "requestCode:"+result + " needCheckFormat:"+isFullScreenScan);
        if (result == null) return false;
        // In full-screen form the text must contain an ampersand, so a bare "aabbccddeeff" is
        // rejected here.
        if (isFullScreenScan && !checkAndSpecialStrResult(result)) return false;
        if (checkDaliQrScanResult(result)) return true;
        String str = result;
        if (isFullScreenScan && checkAndSpecialStrResult(result)) {
            // Only the second segment is checked. For example, "x&aabbccddeeff&y" checks
            // "aabbccddeeff", and any further segments are ignored.
            String[] parts = result.split("&");
            if (parts != null && parts.length > 1) {
                str = parts[1];
            }
        }
        String decodeSrt = str.trim();
        // Seventeen characters with a colon are passed on unchanged, and the regex alone decides.
        if (decodeSrt.length() == 17 && decodeSrt.contains(":")) {
            // already in MAC form
        } else if (decodeSrt.length() == 12 && !decodeSrt.contains(":")) {
            // insert ':' between every two characters
            StringBuilder tempStr = new StringBuilder();
            // Five colon-terminated pairs, then the last pair. For example, "aabbccddeeff" becomes
            // "aa:bb:cc:dd:ee:ff", which is then upper-cased for matching.
            for (int i = 0; i < 10; i += 2) {
                tempStr.append(decodeSrt.substring(i, i + 2)).append(":");
            }
            tempStr.append(decodeSrt.substring(10, 12));
            decodeSrt = tempStr.toString();
        } else {
            // Any other length becomes empty, which neither pattern matches.
            decodeSrt = "";
        }
        return Pattern.matches(YEE_DEVICE_MAC_PATTERN, decodeSrt.toUpperCase())
                || Pattern.matches(BLE_MESH_PATTERN, decodeSrt.toUpperCase());
    }

    public static boolean checkShareQrScanResult(String result) {
        if (result == null) return false;
        String decodeSrt = result.trim();
        try {
            // Text that is not valid Base64 throws here and ends in false. Otherwise the decoded
            // text only needs to contain the three key names as substrings; it is not parsed.
            decodeSrt = decode(decodeSrt);
            if (decodeSrt.contains("createTime") && decodeSrt.contains("expiredTime") && decodeSrt.contains("shareId")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void startPhotograph() {
        // The picked image comes back to onActivityResult under REQUEST_IMAGE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives null data, which is skipped.
        if (requestCode == REQUEST_IMAGE && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // The Uri is turned into a file path for CodeUtils, and its callbacks feed
                    // onResultCallback, so gallery images face the same checks as camera frames.
                    // Exceptions are only printed.
                    CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(this, uri), new CodeUtils.AnalyzeCallback() {
                        @Override
                        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(200);
                            onResultCallback(result);
                        }

                        @Override
                        public void onAnalyzeFailed() {
                            // The marker text is passed through onResultCallback like any scanned
                            // text.
                            onResultCallback("error_result_jump_to_photography");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        Intent intent = getIntent();
        // The IS_YEE_ENGINEER extra selects the engineer layout; a missing intent or extra gives
        // the user layout.
        if (intent != null && intent.getBooleanExtra("IS_YEE_ENGINEER", false)) {
            return R.layout.activity_engineer;
        }
        return R.layout.activity_user;
    }
}
