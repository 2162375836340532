// Stand-in for the Flutter embedding (an engine, not rebuilt here). There is no Dart VM: the
// messenger delivers each message to the handler registered on its channel, on either side, and
// executing the entrypoint starts the flutter module's side (FlutterModule).
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<>();
    private FlutterModule module;

    private final BinaryMessenger binaryMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) {
                if (callback != null)
                    callback.reply(null);
                return;
            }
            if (message != null)
                message.rewind();
            handler.onMessage(message, reply -> {
                if (reply != null)
                    reply.rewind();
                if (callback != null)
                    callback.reply(reply);
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null)
                handlers.remove(channel);
            else
                handlers.put(channel, handler);
        }
    };

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        module = new FlutterModule(binaryMessenger, entrypoint.dartEntrypointFunctionName);
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /**
     * The running module's side, or null before the entrypoint is executed.
     */
    public FlutterModule getModule() {
        return module;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
