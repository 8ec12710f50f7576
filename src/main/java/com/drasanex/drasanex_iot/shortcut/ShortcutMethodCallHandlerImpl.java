/*
 * Bridges launcher shortcuts and device actions between Android and Flutter. A Dart call over the
 * method channel reaches onMethodCall, which builds a launcher shortcut whose intent targets
 * ShortcutIntentHandlingActivity and carries the node and light extras defined here. The action
 * methods toggle, setScene, setBright, setCt and setColor reach a device in one of two ways,
 * chosen by the shared channel field. When a channel is set they forward to Dart with a
 * "shortcut_" method, and when it is null they POST JSON straight to a device URL through
 * RequestPresenter. ShortcutPlugin fills the singleton's context, activity and channel, and init
 * must run before isMIUI or removeShortcut are used.
 */
package com.drasanex.drasanex_iot.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.drasanex.drasanex_iot.R;
import com.drasanex.drasanex_iot.retrofit.RequestPresenter;
import com.drasanex.drasanex_iot.retrofit.RetrofitService;
import com.drasanex.drasanex_iot.retrofit.impl.ResultListener;
import com.drasanex.drasanex_iot.shortcut.ui.ShortcutIntentHandlingActivity;
import com.drasanex.drasanex_iot.utils.UrlUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * One shared instance is both the channel's call handler and the holder of the context, activity
 * and channel set by ShortcutPlugin, so every caller of getInstance sees the same state.
 */
public class ShortcutMethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
    public static final String TAG = ShortcutMethodCallHandlerImpl.class.getSimpleName();
    private static ShortcutMethodCallHandlerImpl mInstance;
    /**
     * When null, before the plugin attaches or after it detaches from the engine, the action
     * methods send HTTP requests themselves; when set, they delegate to Dart.
     */
    private MethodChannel channel = null;
    /**
     * Host activity for new shortcuts in onMethodCall; it is null until ShortcutPlugin's
     * onAttachedToActivity sets it, and null again after the activity detaches.
     */
    private Activity activity;
    private Context context;
    /**
     * Action set on each launch intent built by addShortcut, on both the pinned and the legacy
     * path.
     */
    public static final String ACTION_DRASANEX_SHORTCUT = "com.drasanex.iot.action.shortcut";
    /**
     * Extra keys written by addShortcut; the same set goes on the pinned and the legacy launch
     * intent, so the target activity finds them on either API level.
     */
    public static final String EXTRA_SHORTCUT_NODE_ID = "com.drasanex.iot.shortcut.node_id";
    public static final String EXTRA_SHORTCUT_TYPE = "com.drasanex.iot.shortcut.type";
    public static final String EXTRA_SHORTCUT_NODE_TYPE = "com.drasanex.iot.shortcut.node_type";
    public static final String EXTRA_SHORTCUT_NODE_NAME = "com.drasanex.iot.shortcut.node_name";
    public static final String EXTRA_SHORTCUT_MIN_CT = "com.drasanex.iot.shortcut.min_ct";
    public static final String EXTRA_SHORTCUT_MAX_CT = "com.drasanex.iot.shortcut.max_ct";
    public static final String EXTRA_SHORTCUT_DEVICE_CONTROL_TYPE = "com.drasanex.iot.shortcut.device_control_type";
    public static final String EXTRA_SHORTCUT_RGB_DEVICE_SUPPORT_CT = "com.drasanex.iot.shortcut.device_rgb_support_ct";

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ShortcutMethodCallHandlerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ShortcutMethodCallHandlerImpl();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Passing null switches toggle, setScene, setBright, setCt and setColor to their direct HTTP
     * branch.
     */
    public void setMethodChannel(MethodChannel methodChannel) {
        this.channel = methodChannel;
    }

    /**
     * Broadcast actions for the pre-API-26 launcher protocol: adding uses this one, and removing
     * uses the MIUI or the generic uninstall action, as isMIUI decides.
     */
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    public static final String ACTION_REMOVE_SHORTCUT_MIUI = "com.miui.home.launcher.action.UNINSTALL_SHORTCUT";

    public static final String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * Null until init runs; afterwards it holds the system build.prop entries, which isMIUI reads.
     */
    public static Properties mBuildProperties;

    /**
     * Requires init to have run first. Only whether the key exists matters, not its value; if
     * build.prop could not be read the set is empty and this returns false.
     */
    public static boolean isMIUI() {
        String property = mBuildProperties.getProperty("ro.miui.ui.version.name", null);
        return property != null;
    }

    /**
     * Loads build.prop from the system root directory into a fresh Properties object. An
     * IOException is printed and leaves the set empty, so later MIUI checks report false. Calling
     * it again replaces the earlier set.
     */
    public static void init() {
        mBuildProperties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            mBuildProperties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs API 26, where ShortcutManager exists; reports whether the current launcher accepts pin
     * requests, the same check addShortcut makes before pinning.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean isShortcutSupported(Activity activity) {
        ShortcutManager systemService = activity.getSystemService(ShortcutManager.class);
        return systemService.isRequestPinShortcutSupported();
    }

    /**
     * On API 26+ this asks the launcher to pin a shortcut, showing a toast and returning when
     * pinning is unsupported. Below that it sends the legacy INSTALL_SHORTCUT broadcast. Both
     * paths attach the same extras to an intent for ShortcutIntentHandlingActivity. shortcutType
     * must be a ShortCutType constant.
     */
    public void addShortcut(Activity activity, String shortcutType, String nodeType, String nodeId, String nodeName, String minCt
            , String maxCt, String deviceControlType, Boolean isRGBSupportCt) {
        // API 26 and up pin through ShortcutManager; older versions fall back to the launcher
        // install broadcast in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            // On a launcher that cannot pin, the user only sees a toast; no exception or result
            // reaches the caller.
            if (!shortcutManager.isRequestPinShortcutSupported()) {
                // Pinning is not supported: tell the user.
                Toast.makeText(activity, R.string.toast_pin_shortcut_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            // Create request to pin a shortcut.
            final ShortcutInfo.Builder builder;
            // Shortcut ids are nodeId plus a type suffix, so one node can hold one shortcut of
            // each type; for example nodeId "42" with the toggle type gives id "42_toggle". Only
            // the toggle long label adds the on/off text.
            switch (shortcutType) {
                case ShortCutType.SHORTCUT_TYPE_TOGGLE:
                    builder = new ShortcutInfo.Builder(activity, nodeId + "_toggle");
                    builder
                            .setShortLabel(nodeName)
                            .setLongLabel(nodeName + "-" + activity.getString(R.string.common_text_switch_on_off))
                            .setIcon(Icon.createWithResource(activity, R.drawable.icon_shortcut_toggle));
                    break;
                case ShortCutType.SHORTCUT_TYPE_SCENE:
                    builder = new ShortcutInfo.Builder(activity, nodeId + "_scene");
                    builder
                            .setShortLabel(nodeName)
                            .setLongLabel(nodeName)
                            .setIcon(Icon.createWithResource(activity, R.drawable.icon_shortcut_scene));
                    break;
                case ShortCutType.SHORTCUT_TYPE_DIMMER:
                    builder = new ShortcutInfo.Builder(activity, nodeId + "_dimmer");
                    builder
                            .setShortLabel(nodeName)
                            .setLongLabel(nodeName)
                            .setIcon(Icon.createWithResource(activity, R.drawable.icon_shortcut_dimmer));
                    break;
                // An unrecognised type returns before any intent is built, so no pin request is
                // made and no toast is shown.
                default:
                    return;
            }
            // intent
            Intent shortcutIntent = new Intent(activity, ShortcutIntentHandlingActivity.class);
            shortcutIntent.setAction(ACTION_DRASANEX_SHORTCUT);
            // NO_HISTORY keeps the launched activity out of the back stack once the user leaves
            // it, and NEW_TASK with MULTIPLE_TASK starts it in a new task on each tap instead of
            // bringing an existing task forward.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_NODE_ID, nodeId);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_TYPE, shortcutType);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_NODE_TYPE, nodeType);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_NODE_NAME, nodeName);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_MIN_CT, minCt);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_MAX_CT, maxCt);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_DEVICE_CONTROL_TYPE, deviceControlType);
            shortcutIntent.putExtra(EXTRA_SHORTCUT_RGB_DEVICE_SUPPORT_CT, isRGBSupportCt);
            builder.setIntent(shortcutIntent);
            ShortcutInfo shortcutInfo = builder.build();
            // No callback is requested when the shortcut gets pinned.
            shortcutManager.requestPinShortcut(shortcutInfo, null);
        } else {
            //兼容android低版本
            Intent addShortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
            addShortcutIntent.putExtra("duplicate", false);
            // Legacy names differ from the pinned labels: toggle and dimmer append a localized
            // suffix to nodeName, scene uses nodeName alone, and no shortcut id is set.
            switch (shortcutType) {
                case ShortCutType.SHORTCUT_TYPE_TOGGLE:
                    addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nodeName + "-" +
                            activity.getString(R.string.common_text_switch_on_off));
                    addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon_shortcut_toggle));
                    break;
                case ShortCutType.SHORTCUT_TYPE_DIMMER:
                    addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nodeName + "-" +
                            activity.getString(R.string.common_text_bright));
                    addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon_shortcut_dimmer));
                    break;
                case ShortCutType.SHORTCUT_TYPE_SCENE:
                    addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nodeName);
                    addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon_shortcut_scene));
                    break;
                // Unlike the API 26 branch, an unknown type does not return here; the broadcast is
                // still sent, with no name or icon extra.
                default:
                    break;
            }
            //设置快捷方式
            Intent intent = new Intent(activity, ShortcutIntentHandlingActivity.class);
            intent.setAction(ACTION_DRASANEX_SHORTCUT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra(EXTRA_SHORTCUT_NODE_ID, nodeId);
            intent.putExtra(EXTRA_SHORTCUT_NODE_TYPE, nodeType);
            intent.putExtra(EXTRA_SHORTCUT_TYPE, shortcutType);
            intent.putExtra(EXTRA_SHORTCUT_NODE_NAME, nodeName);
            intent.putExtra(EXTRA_SHORTCUT_MIN_CT, minCt);
            intent.putExtra(EXTRA_SHORTCUT_MAX_CT, maxCt);
            intent.putExtra(EXTRA_SHORTCUT_DEVICE_CONTROL_TYPE, deviceControlType);
            intent.putExtra(EXTRA_SHORTCUT_RGB_DEVICE_SUPPORT_CT, isRGBSupportCt);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            // The launcher handles the broadcast on its own; sendBroadcast returns nothing, so
            // this code learns neither success nor failure.
            activity.sendBroadcast(addShortcutIntent);
        }

    }

    /**
     * Sends one uninstall broadcast per id and matches the launcher's shortcut by name, because
     * the id is put in EXTRA_SHORTCUT_NAME; an empty list sends nothing. It calls isMIUI for each
     * id, so init must have run first.
     */
    public static void removeShortcut(Activity activity, List<String> ids) {
        for (String id : ids) {
            Intent shortcut = null;
            // 兼容机型适配
            if (isMIUI()) {
                shortcut = new Intent(ACTION_REMOVE_SHORTCUT_MIUI);
            } else {
                shortcut = new Intent(ACTION_REMOVE_SHORTCUT);
            }
            // 名字
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, id);
            // The target given with the removal is an ACTION_MAIN intent to
            // ShortcutIntentHandlingActivity with no extras.
            Intent shortcutIntent = new Intent();
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.setClass(activity, ShortcutIntentHandlingActivity.class);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            activity.sendBroadcast(shortcut);
        }
    }

    public static void removeShortcut(Activity activity, String id, String nodeType) {
    }

    public static List<String> queryShortcut(Activity activity, String id, String nodeType) {
        return new ArrayList<>();
    }

    /**
     * Handles only "addShortcut"; any other method name is answered with notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "addShortcut":
                // Each argument is null if Dart did not send it, and the values are passed on
                // without checks.
                String nodeId = methodCall.argument("nodeId");
                String nodeType = methodCall.argument("nodeType");
                String nodeName = methodCall.argument("nodeName");
                String shortCutType = methodCall.argument("shortCutType");
                String minCt = methodCall.argument("minCt");
                String maxCt = methodCall.argument("maxCt");
                String deviceControlType = methodCall.argument("deviceControlType");
                Boolean isRGBSupportCt = methodCall.argument("isRGBSupportCt");
                Log.d(TAG, "nodeId = " + nodeId + ", nodeType = " + nodeType + ", nodeName = " + nodeName +
                        ", shortctuName = " + shortCutType + ", minCt = " + minCt +
                        ", maxCt = " + maxCt + ", deviceControlType = " + deviceControlType + ", isRGBSupportCt = " + isRGBSupportCt);
                // Uses the activity stored on the singleton by ShortcutPlugin, not one from the
                // call, so the plugin must already be attached to an activity.
                addShortcut(getInstance().activity, shortCutType, nodeType, nodeId, nodeName, minCt, maxCt, deviceControlType, isRGBSupportCt);
                // Replies success with null as soon as addShortcut returns, also when pinning was
                // unsupported or the type unknown, so the reply does not tell Dart whether a
                // shortcut was created.
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Toggles a device: it forwards "shortcut_toggle" to Dart when a channel is set, and otherwise
     * POSTs {"command":"toggle"} to the property URL built with key "p".
     */
    public void toggle(String nodeId, String nodeType) {
        RetrofitService.getInstance();
        Log.d(TAG, "toggle called!! nodeId = " + nodeId + ", nodeType = " + nodeType);
        Log.d(TAG, "context = " + context);
        String url = UrlUtils.getDevicePropertyUrl(nodeType, nodeId, "p");
        Log.d(TAG, "url = " + url);
        // The same channel check decides the route in setScene, setBright, setCt and setColor.
        if (channel == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "toggle");
            } catch (Exception exception) {
                // If building the JSON fails, the stack trace is printed and no request is sent.
                exception.printStackTrace();
                return;
            }
            Log.d(TAG, "toggle request body = " + jsonObject.toString());
            // The response is read as a String and only logged; a failure is logged with its code
            // and message, and nothing is reported back to the caller.
            RequestPresenter.post(UrlUtils.getDevicePropertyUrl(nodeType, nodeId, "p"), jsonObject.toString(), String.class, new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "response = " + response);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.d(TAG, "errorCode = " + errorCode + ", errorMessage = " + message);
                }
            });
        } else {
            // Dart receives a map holding only nodeId and nodeType; the callbacks below do nothing
            // with its reply.
            Map<String, Object> args = new HashMap<>();
            args.put("nodeId", nodeId);
            args.put("nodeType", nodeType);
            channel.invokeMethod("shortcut_toggle", args, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {

                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }
            });
        }

    }

    /**
     * Activates a scene by id: it POSTs a null body to the scene URL, or forwards
     * "shortcut_setScene" with nodeId alone. Unlike the other actions it logs Dart's error and
     * notImplemented replies.
     */
    public void setScene(String nodeId) {
        if (channel == null) {
            RequestPresenter.post(UrlUtils.getSetSceneUrl(nodeId), null, String.class, new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "response = " + response);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.d(TAG, "errorCode = " + errorCode + ", errorMessage = " + message);
                }
            });
        } else {
            Map<String, Object> args = new HashMap<>();
            args.put("nodeId", nodeId);
            channel.invokeMethod("shortcut_setScene", args, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {

                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    Log.d(TAG, "errorCode = " + errorCode + ", errorMsg = " + errorMessage + ", errorDerails = " + errorDetails);
                }

                @Override
                public void notImplemented() {
                    Log.d(TAG, "notImplemented");
                }
            });
        }

    }

    /**
     * Sets brightness. The HTTP branch POSTs {"command":"set","value":bright} to the property URL
     * with key "l", and the channel branch sends the value as a string; for example bright 80
     * gives body {"command":"set","value":80} or propertyValue "80". No range check is made here.
     */
    public void setBright(String nodeId, String nodeType, int bright) {
        Log.d(TAG, "setBright called!!!");
        if (channel == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "set");
                jsonObject.put("value", bright);
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
            Log.d(TAG, "setBright request body = " + jsonObject.toString());
            RequestPresenter.post(UrlUtils.getDevicePropertyUrl(nodeType, nodeId, "l"), jsonObject.toString(), String.class, new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "response = " + response);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.d(TAG, "errorCode = " + errorCode + ", errorMessage = " + message);
                }
            });
        } else {
            Map<String, Object> args = new HashMap<>();
            args.put("nodeId", nodeId);
            args.put("nodeType", nodeType);
            // propertyValue is sent as a decimal string, not an int, in setBright, setCt and
            // setColor alike.
            args.put("propertyValue", String.valueOf(bright));
            channel.invokeMethod("shortcut_setBright", args, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {

                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }
            });
        }

    }

    /**
     * Same flow as setBright, with property key "ct" and Dart method "shortcut_setCt"; ct is
     * passed on as given.
     */
    public void setCt(String nodeId, String nodeType, int ct) {
        Log.d(TAG, "setCt called!!!");
        if (channel == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "set");
                jsonObject.put("value", ct);
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
            Log.d(TAG, "setCt request body = " + jsonObject.toString());
            RequestPresenter.post(UrlUtils.getDevicePropertyUrl(nodeType, nodeId, "ct"), jsonObject.toString(), String.class, new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "response = " + response);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.d(TAG, "errorCode = " + errorCode + ", errorMessage = " + message);
                }
            });
        } else {
            Map<String, Object> args = new HashMap<>();
            args.put("nodeId", nodeId);
            args.put("nodeType", nodeType);
            args.put("propertyValue", String.valueOf(ct));
            channel.invokeMethod("shortcut_setCt", args, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {

                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }
            });
        }

    }

    /**
     * Same flow with key "c" and "shortcut_setColor". The int goes into the JSON as a signed
     * number and into propertyValue through String.valueOf; for example -1 becomes "-1".
     */
    public void setColor(String nodeId, String nodeType, int color) {
        Log.d(TAG, "setColor called!!!");
        if (channel == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "set");
                jsonObject.put("value", color);
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
            Log.d(TAG, "setColor request body = " + jsonObject.toString());
            RequestPresenter.post(UrlUtils.getDevicePropertyUrl(nodeType, nodeId, "c"), jsonObject.toString(), String.class, new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "response = " + response);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.d(TAG, "errorCode = " + errorCode + ", errorMessage = " + message);
                }
            });
        } else {
            Map<String, Object> args = new HashMap<>();
            args.put("nodeId", nodeId);
            args.put("nodeType", nodeType);
            args.put("propertyValue", String.valueOf(color));
            channel.invokeMethod("shortcut_setColor", args, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {

                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }
            });
        }

    }
}
