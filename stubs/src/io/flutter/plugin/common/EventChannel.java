// Stand-in for the Flutter embedding's EventChannel: the Dart side listens through the BinaryMessenger.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Only success exists here; Flutter's sink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }
}
