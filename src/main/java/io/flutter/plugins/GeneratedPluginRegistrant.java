/*
 * Adds one instance of each listed Flutter plugin to the engine's plugin registry, in the order
 * written.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the pub plugins of this app with the engine, as Flutter's tool generates it for an app.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Static use only.
     */
    private GeneratedPluginRegistrant() {
    }

    /**
     * Creates and adds eight plugin instances with no checks. Calling it twice on one engine hands
     * the registry a second instance of each.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.drasanex.iot.matter.sdk.DrasanexIotMatterSdkPlugin());
        flutterEngine.getPlugins().add(new com.drasanex.custom_permission_handler.custom_permission_handler.CustomPermissionHandlerPlugin());
        flutterEngine.getPlugins().add(new com.drasanex.drasanex_alexa_account_linking.DrasanexAlexaAccountLinkingPlugin());
        flutterEngine.getPlugins().add(new com.drasanex.haier.DrasanexIotLibraryHaierPlugin());
        flutterEngine.getPlugins().add(new com.drasanex.midea.v1.DrasanexIotLibraryMideaPlugin());
        flutterEngine.getPlugins().add(new com.example.flutter_aliyun_oss.FlutterAliyunOssPlugin());
        flutterEngine.getPlugins().add(new com.tk.sdk_int.SdkIntPlugin());
        flutterEngine.getPlugins().add(new com.drasanex.iot.qrscan.QrscanPlugin());
    }
}
