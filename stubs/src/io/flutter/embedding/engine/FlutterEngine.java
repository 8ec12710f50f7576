// Stand-in for the Flutter embedding's FlutterEngine: a plugin registry and the messenger that plays the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), binaryMessenger);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
