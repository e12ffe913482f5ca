// Stand-in for the Flutter engine's DartExecutor: keeps one method-call handler per channel name,
// and invokeMethod is the Dart side's way in. Arguments and answers pass as Java objects, with no codec.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call from the Dart side and returns what the handler answered through its Result. */
    public Object invokeMethod(String channel, String method, Map<String, Object> arguments) {
        Object[] answer = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result -> answer[0] = result);
        return answer[0];
    }
}
