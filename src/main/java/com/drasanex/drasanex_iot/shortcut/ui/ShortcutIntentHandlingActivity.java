/*
 * Receives launcher shortcut intents, reads the node and shortcut extras, and dispatches them
 * without showing any UI of its own. Toggle and scene shortcuts call straight into the
 * ShortcutMethodCallHandlerImpl singleton. Dimmer shortcuts forward the same extras to
 * DimmerDialogActivity in a new task. The activity finishes on every path, so it only relays
 * between the launcher and the handler or dialog.
 */
package com.drasanex.drasanex_iot.shortcut.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;

public class ShortcutIntentHandlingActivity extends Activity {
    private static final String TAG = "ShortcutIntentHandlingActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainIntent = getIntent();
        Log.d(TAG, "ShortcutIntentHandlingActivity on create, action = " + mainIntent.getAction());

        String action = mainIntent.getAction();
        String nodeId = mainIntent.getStringExtra("com.drasanex.iot.shortcut.node_id");
        String nodeType = mainIntent.getStringExtra("com.drasanex.iot.shortcut.node_type");
        String nodeName = mainIntent.getStringExtra("com.drasanex.iot.shortcut.node_name");
        String shortcutType = mainIntent.getStringExtra("com.drasanex.iot.shortcut.type");
        String minCt = mainIntent.getStringExtra("com.drasanex.iot.shortcut.min_ct");
        String maxCt = mainIntent.getStringExtra("com.drasanex.iot.shortcut.max_ct");
        String deviceControlType = mainIntent.getStringExtra("com.drasanex.iot.shortcut.device_control_type");
        // Read with a default of true and copied into the dimmer intent, so an absent flag reaches
        // DimmerDialogActivity as true.
        Boolean isRGBSupportCt = mainIntent.getBooleanExtra("com.drasanex.iot.shortcut.device_rgb_support_ct",true);

        Log.d(TAG, "action = " + action + ", nodeId = " + nodeId + ", nodeType = " + nodeType + ", shortcutType = " + shortcutType + ", minCt = " + minCt + ", maxCt = " + maxCt + ", deviceControlType = " + deviceControlType + ", isRGBSupportCt = " + isRGBSupportCt);

        // An intent with no action has nothing to dispatch, so the activity closes at once.
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }

        if ("com.drasanex.iot.action.shortcut".equals(action)) {
            // Switching on a null String throws, so a matching action requires the type extra; an
            // unrecognized type falls through to finish() with no effect.
            switch (shortcutType) {
                case "com.drasanex.iot.action.toggle":
                    ShortcutMethodCallHandlerImpl.getInstance().toggle(nodeId, nodeType);
                    break;
                case "com.drasanex.iot.action.scene":
                    ShortcutMethodCallHandlerImpl.getInstance().setScene(nodeId);
                    break;
                case "com.drasanex.iot.action.dimmer":
                    Intent intent = new Intent(this, DimmerDialogActivity.class);
                    // NEW_TASK starts the dialog in its own task, and EXCLUDE_FROM_RECENTS keeps
                    // it out of the recent-apps list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtra("com.drasanex.iot.shortcut.node_id", nodeId);
                    intent.putExtra("com.drasanex.iot.shortcut.node_type", nodeType);
                    intent.putExtra("com.drasanex.iot.shortcut.node_name", nodeName);
                    intent.putExtra("com.drasanex.iot.shortcut.min_ct", minCt);
                    intent.putExtra("com.drasanex.iot.shortcut.max_ct", maxCt);
                    intent.putExtra("com.drasanex.iot.shortcut.device_control_type",deviceControlType);
                    intent.putExtra("com.drasanex.iot.shortcut.device_rgb_support_ct",isRGBSupportCt);
                    startActivity(intent);
                    break;
            }
        }
        // Reached for every non-empty action, including ones that are not the shortcut action.
        finish();

    }
}
