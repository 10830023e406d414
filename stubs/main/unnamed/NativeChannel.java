// Stand-in for Flutter's MethodChannel: a name, the handler that answers the Dart side's
// calls, and invokeMethod towards Dart. With no Dart side here, each call sent to Dart is
// kept in `sent`, where the console prints it and a test reads it.
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeChannel {
    public interface MethodCallHandler {
        void onMethodCall(ChannelCall call, ChannelResult result);
    }

    public final String name;
    public MethodCallHandler handler;
    public final List<ChannelCall> sent = new CopyOnWriteArrayList<>();

    /**
     * Flutter's MethodChannel also takes a BinaryMessenger and a codec; this one has neither, so
     * arguments are never encoded.
     */
    public NativeChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        sent.add(new ChannelCall(method, arguments));
    }
}
