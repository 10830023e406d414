// Stand-in for Flutter's MethodCall: a method name and its arguments, which for the calls
// that MainActivity answers are a map of named values.
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it is missing or the arguments are not a map. */
    public Object argument(String key) {
        // Flutter's MethodCall also reads JSONObject arguments and throws ClassCastException for
        // other non-null types; here both give null.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
