// Stand-in for the flutter module's Dart side (an engine's module, not rebuilt here): it answers
// the NavigationRouteApi channels by remembering the page asked for, and sends
// ChooseIconDelegate.chooseIcon as its icons page would.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public class FlutterModule {
    private static final String PREFIX = "dev.flutter.pigeon.flutter_module.";
    private final BinaryMessenger messenger;
    public final String entrypoint;
    public String route = "/";
    public Object routeArgument;

    FlutterModule(BinaryMessenger messenger, String entrypoint) {
        this.messenger = messenger;
        this.entrypoint = entrypoint;
        answer("NavigationRouteApi.navigateToIconsPage", "/icons");
        answer("NavigationRouteApi.navigateToCreditsPage", "/credits");
    }

    private void answer(String channel, String page) {
        new BasicMessageChannel<>(messenger, PREFIX + channel, new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    route = page;
                    routeArgument = message == null ? null : ((List<?>) message).get(0);
                    reply.reply(new ArrayList<>(Collections.singletonList(null)));
                });
    }

    /**
     * Sends the player's choice of launcher icon and hands on the reply: [null], or the error's
     * code, message and details.
     */
    public void chooseIcon(long iconIndex, BasicMessageChannel.Reply<Object> reply) {
        new BasicMessageChannel<>(messenger, PREFIX + "ChooseIconDelegate.chooseIcon", new StandardMessageCodec())
                .send(new ArrayList<>(Collections.singletonList(iconIndex)), reply);
    }

    /**
     * Asks the Java side for the product info, as the module's about page does.
     */
    public void getProductInfo(BasicMessageChannel.Reply<Object> reply) {
        new BasicMessageChannel<Object>(messenger, PREFIX + "ProductInfoApi.getProductInfo", new StandardMessageCodec() {
            @Override
            protected Object readValueOfType(byte type, java.nio.ByteBuffer buffer) {
                return type == (byte) 128 ? readValue(buffer) : super.readValueOfType(type, buffer);
            }
        }).send(null, reply);
    }
}
