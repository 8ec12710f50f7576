// Stand-in for the Flutter embedding's FlutterApplication (the Flutter engine is a host program not served here).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
