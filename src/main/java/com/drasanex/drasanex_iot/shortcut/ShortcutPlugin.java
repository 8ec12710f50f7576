/*
 * Registers the shortcut method channel with a Flutter engine and keeps the shared
 * ShortcutMethodCallHandlerImpl's context, activity and channel in step with the engine and
 * activity lifecycles. On engine attach it creates the channel and wires the handler with the
 * application context and no activity. Activity callbacks then set or clear the activity,
 * including across configuration changes. On engine detach it unregisters the handler and clears
 * its channel, so the action methods fall back to direct HTTP.
 */
package com.drasanex.drasanex_iot.shortcut;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class ShortcutPlugin implements FlutterPlugin, ActivityAware {
    private ShortcutMethodCallHandlerImpl handler;

    private static final String CHANNEL_ID = "com.drasanex.drasanex_iot.short_cut";

    private MethodChannel channel;

    private void setupChannel(BinaryMessenger messenger, Context context, Activity activity) {
        channel = new MethodChannel(messenger, CHANNEL_ID);
        handler = ShortcutMethodCallHandlerImpl.getInstance();
        handler.setContext(context);
        handler.setActivity(activity);
        handler.setMethodChannel(channel);
        channel.setMethodCallHandler(handler);
    }

    /**
     * Requires setupChannel to have run, because handler is used without a null check; the
     * singleton keeps its context and activity afterwards.
     */
    private void teardownChannel() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        handler.setMethodChannel(null);
        handler = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        setupChannel(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext(), null);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        teardownChannel();
    }

    /**
     * Replaces the null activity given at engine attach, which addShortcut needs.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        handler.setActivity(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        handler.setActivity(null);
    }
}
