// Stand-in for the Flutter engine's BinaryMessenger: where a channel registers its handler.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
