// Stand-in for Flutter's MethodChannel.Result: the one reply to a channel call.
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
