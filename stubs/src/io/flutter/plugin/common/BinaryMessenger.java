// Stand-in for the Flutter embedding's BinaryMessenger. It keeps the native handlers by channel name and holds the
// Dart side's half: the host (console or test) calls methods, answers native->Dart calls and receives events here.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side: answers native->Dart method calls and receives event-channel events. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);

        void onEvent(String channel, Object event);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    private DartSide dartSide = new DartSide() {
        @Override public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
            result.notImplemented();
        }

        @Override public void onEvent(String channel, Object event) {
        }
    };

    synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streams.remove(channel);
        } else {
            streams.put(channel, handler);
        }
    }

    void invokeDart(String channel, MethodCall call, MethodChannel.Result callback) {
        dartSide.onMethodCall(channel, call, once(callback));
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Dart calls a method on a channel; the reply arrives on {@code reply}, as Flutter would deliver it. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        MethodChannel.Result result = once(reply);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, StandardCodec.encode(arguments)), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart listens on an event channel; returns false when no stream handler is set. */
    public boolean listenFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streams.get(channel);
        }
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, event -> dartSide.onEvent(channel, StandardCodec.encode(event)));
        return true;
    }

    /** Dart cancels its subscription to an event channel. */
    public void cancelFromDart(String channel) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streams.get(channel);
        }
        if (handler != null) {
            handler.onCancel(null);
        }
    }

    private static MethodChannel.Result once(MethodChannel.Result target) {
        return new MethodChannel.Result() {
            private boolean done;

            private synchronized void submit() {
                if (done) {
                    throw new IllegalStateException("Reply already submitted");
                }
                done = true;
            }

            @Override public void success(Object result) {
                submit();
                if (target != null) target.success(StandardCodec.encode(result));
            }

            @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
                submit();
                if (target != null) target.error(errorCode, errorMessage, StandardCodec.encode(errorDetails));
            }

            @Override public void notImplemented() {
                submit();
                if (target != null) target.notImplemented();
            }
        };
    }
}
