// Stand-in for the Flutter engine (stubs/): carries method calls between the app and Dart, uncoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {

  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call);
}
