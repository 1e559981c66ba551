// Stand-in for the Flutter engine (stubs/): plays the Dart side. Dart's calls go in through call();
// what the app invokes on its channels is kept, in order, in received. No codecs and no threads:
// everything runs on the caller's thread.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

  /** A message on a channel: the app's invokeMethod, or the app's answer to a call from Dart. */
  public static final class Message {
    public final String channel;
    /** The method invoked, or for an answer "success" or "notImplemented". */
    public final String method;
    /** The arguments, or the success value. */
    public final Object value;

    Message(String channel, String method, Object value) {
      this.channel = channel;
      this.method = method;
      this.value = value;
    }

    @Override
    public String toString() {
      return channel + " " + method + " " + value;
    }
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  /** What the app sent to Dart, in order. */
  public final List<Message> received = new ArrayList<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call) {
    received.add(new Message(channel, call.method, call.arguments));
  }

  /** Dart calls method on channel; returns the app's answer, or null when it gave none. */
  public Message call(String channel, String method, Object arguments) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      return new Message(channel, "notImplemented", null);
    }
    Message[] answer = new Message[1];
    handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        answer[0] = new Message(channel, "success", result);
      }

      @Override
      public void notImplemented() {
        answer[0] = new Message(channel, "notImplemented", null);
      }
    });
    return answer[0];
  }
}
