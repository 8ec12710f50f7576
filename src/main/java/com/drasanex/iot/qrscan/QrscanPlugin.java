/*
 * Connects a Flutter method channel to a native scan screen. Each supported method name stores the
 * caller's reply in mResult and starts QrScanActivity with a fixed set of boolean flags and a
 * platform number as intent extras. The activity binding supplies the host activity and registers
 * a result listener. When the scan activity returns with this plugin's request code, the listener
 * completes the stored reply with the scanned string or a SCAN_CANCELLED error. Only one reply is
 * pending at a time, and a call that arrives with no attached activity fails with NO_ACTIVITY.
 */
package com.drasanex.iot.qrscan;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;

public class QrscanPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Dart code must open a channel with exactly this name for its calls to reach onMethodCall.
     */
    private static final String CHANNEL = "drasanex.iot.qrscan/ecdh";
    /**
     * Keys under which showBarcodeView writes each of its flags into the launch intent.
     */
    public static final String IS_YEE_USER_SHARE_HOUSE = "IS_YEE_USER_SHARE_HOUSE";
    public static final String IS_YEE_ENGINEER = "IS_YEE_ENGINEER";
    public static final String IS_YEE_ENGINEER_COUPON = "IS_YEE_ENGINEER_COUPON";
    public static final String IS_YEE_GATEEWAY_OP = "IS_YEE_GATEEWAY_OP";
    public static final String IS_YEE_FULL_SCREEN_SCAN = "IS_YEE_FULL_SCREEN_SCAN";
    public static final String IS_YEE_BLE_MESH_SCAN = "IS_YEE_BLE_MESH_SCAN";
    public static final String IS_YEE_ENGINEER_BARCODE = "IS_YEE_ENGINEER_BARCODE";
    public static final String IS_YEE_SCAN_FOR_OAUTH = "IS_YEE_SCAN_FOR_OAUTH";
    /**
     * Key for the platform number, one of the PLATFORM_ values below or whatever Dart passes as
     * "platform".
     */
    public static final String App_PLATFORM_TYPE = "App_PLATFORM_TYPE";
    public static final int PLATFORM_PRO = 1;
    public static final int PLATFORM_ENGINNER = 2;
    public static final int PLATFORM_SMART_LICT = 3;

    private MethodChannel channel;
    /**
     * The result listener claims only results carrying this code and returns false for any other,
     * so other listeners on the same activity still get theirs.
     */
    private static final int REQUEST_QR_SCAN_CODE = 100;
    /**
     * Extra key holding the scanned text in the returned intent, read by the result listener.
     */
    public static final String RESULT_STRING = "result_string";
    public static final String RESULT_FINISH_AND_JUMP_FLUTTER = "result_jump_to_flutter";
    public static final String ERROR_RESULT_VERIFY_BY_PHOTOGRAPHY = "error_result_jump_to_photography";
    /**
     * Held weakly so the plugin does not keep the activity alive; set to null on detach, which
     * showBarcodeView treats as no activity.
     */
    private WeakReference<Activity> activity;
    private ActivityPluginBinding activityBinding;
    @Nullable
    private MethodChannel.Result mResult = null;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Calls from Dart on this channel are delivered to onMethodCall from this point until
        // onDetachedFromEngine clears the handler.
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }

        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = new WeakReference<>(binding.getActivity());
        this.activityBinding = binding;
        // Registers the listener that turns the scan activity's result into the channel reply.
        binding.addActivityResultListener(activityResultListener);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            // Removes the listener from the old binding so a later reattach does not leave two
            // listeners registered.
            activityBinding.removeActivityResultListener(activityResultListener);
        }
        activityBinding = null;
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is treated as a full detach;
        // onReattachedToActivityForConfigChanges then runs the normal attach again.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // A scan still waiting (such as after a double tap) is answered before a new call takes
        // its place, so its Dart future does not hang.
        if (mResult != null) {
            mResult.error("SCAN_CANCELLED", "Scan was cancelled or failed by the user.", null);
            mResult = null;
        }
        // Each case stores the reply before calling showBarcodeView, because showBarcodeView
        // reports a missing activity through mResult.
        switch (call.method) {
            case "qrscan":
                mResult = result;
                showBarcodeView(false, false, false, false, false, false, false, true, PLATFORM_PRO);
                break;
            case "engineer_qrscan": {
                // The platform comes from the Dart call, unlike the fixed values used by the other
                // cases.
                int platform = call.argument("platform");
                mResult = result;
                showBarcodeView(false, true, false, false, false, false, false, true, platform);
            }
            break;
            case "yee_oauth_scan_check":
                mResult = result;
                showBarcodeView(false, true, false, false, false, false, true, false, PLATFORM_SMART_LICT);
                break;
            case "gateway_qrscan":
                mResult = result;
                showBarcodeView(true, false, false, false, false, false, false, false, PLATFORM_PRO);
                break;
            case "engineer_gateway_qrscan":
                mResult = result;
                showBarcodeView(true, true, false, false, false, false, false, false, PLATFORM_ENGINNER);
                break;
            case "engineer_barcode_qrscan":
                mResult = result;
                showBarcodeView(false, true, false, true, false, true, false, false, PLATFORM_ENGINNER);
                break;
            case "engineer_coupan_qrscan":
                mResult = result;
                showBarcodeView(false, true, false, true, false, false, false, false, PLATFORM_ENGINNER);
                break;
            case "user_share_house_qrscan": {
                int platform = call.argument("platform");
                // Whether the scan runs in engineer mode is also chosen by the Dart caller here.
                boolean isEnginner = call.argument("isEnginner");
                mResult = result;
                showBarcodeView(false, isEnginner, true, false, false, false, false, false, platform);
            }
            break;
            case "full_screen_custom_qrcode_qrscan": {
                int platform = call.argument("platform");
                mResult = result;
                // The engineer flag is derived from the platform: for example, platform 2 gives
                // true and platform 1 (PLATFORM_PRO) gives false.
                showBarcodeView(false, platform != PLATFORM_PRO, false, false, true, false, false, false, platform);
            }
            break;
            default:
                // Unknown methods are answered at once; mResult stays null because any earlier
                // pending reply was already cleared above.
                result.notImplemented();
                break;
        }
    }

    private void showBarcodeView(boolean isGatewayOp, boolean isYeeEngineer, boolean isUserShareHouse, boolean isEngineerCoupon,
                                 boolean isFullScreenScan, boolean isNeedBarcode, boolean isScanForAuth, boolean isBleMeshScan, int platform) {
        Activity activity = null;
        if (this.activity != null) {
            activity = this.activity.get();
        }

        // Without a live activity no scan can start, so the stored reply fails immediately instead
        // of waiting for a result that will never come.
        if (activity == null) {
            if (mResult != null) {
                mResult.error("NO_ACTIVITY", "Plugin is not attached to an activity.", null);
                mResult = null;
            }
            return;
        }
        Intent intent = new Intent(activity, QrScanActivity.class);
        intent.putExtra(IS_YEE_GATEEWAY_OP, isGatewayOp);
        intent.putExtra(IS_YEE_ENGINEER, isYeeEngineer);
        intent.putExtra(IS_YEE_USER_SHARE_HOUSE, isUserShareHouse);
        intent.putExtra(IS_YEE_ENGINEER_COUPON, isEngineerCoupon);
        intent.putExtra(IS_YEE_FULL_SCREEN_SCAN, isFullScreenScan);
        intent.putExtra(IS_YEE_ENGINEER_BARCODE, isNeedBarcode);
        intent.putExtra(IS_YEE_SCAN_FOR_OAUTH, isScanForAuth);
        intent.putExtra(IS_YEE_BLE_MESH_SCAN, isBleMeshScan);
        intent.putExtra(App_PLATFORM_TYPE, platform);
        // The outcome arrives later in activityResultListener through the binding, tagged with
        // REQUEST_QR_SCAN_CODE.
        activity.startActivityForResult(intent, REQUEST_QR_SCAN_CODE);
    }


    private final PluginRegistry.ActivityResultListener activityResultListener = new PluginRegistry.ActivityResultListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            Log.d("FlutterPlugin", "requestCode:" + requestCode);
            Log.d("FlutterPlugin", "resultCode:" + resultCode);
            Log.d("FlutterPlugin", "data:" + data);
            if (requestCode == REQUEST_QR_SCAN_CODE) {
                // A result with no pending reply, such as one that was already answered by a newer
                // call, is still claimed but answers nothing.
                if (mResult != null) {
                    // Success needs both RESULT_OK and an intent; the reply value is the
                    // RESULT_STRING extra, which getStringExtra returns as null if it is absent.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Log.d("FlutterPlugin", "data:" + data.getStringExtra(RESULT_STRING));
                        mResult.success(data.getStringExtra(RESULT_STRING));
                    } else {
                        mResult.error("SCAN_CANCELLED", "Scan was cancelled or failed by the user.", null);
                    }
                    mResult = null;
                }
                // Returning true marks this result as handled by this plugin.
                return true;
            }
            return false;
        }
    };
}
