// Stand-in for the MQTT broker mqtt.broker.example:1883: an embedded Moquette 0.17 on 127.0.0.1:1883.
// Clients log in with their cloud account (e-mail and password; anonymous is allowed). Messages the
// app publishes and messages the in-process parties publish (hubs, automation) reach both the MQTT
// subscribers and the in-process listeners (hubs, cloud log, automation event rules).
package host;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

final class Broker {
    interface Listener {
        void onMessage(String topic, String payload);
    }

    private final Server server = new Server();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The two leading topic levels the app uses ("/a/b"), learned from its subscriptions and commands. */
    volatile String prefix;

    void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("port", "1883");
        p.setProperty("host", "127.0.0.1");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("websocket_port", "disabled");
        IAuthenticator auth = (clientId, user, password) ->
                Servers.cloud.checkPassword(user, password == null ? "" : new String(password, StandardCharsets.UTF_8));
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "host";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                learn(msg.getTopicFilter());
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
                msg.getPayload().release();
                learn(msg.getTopicName());
                deliver(msg.getTopicName(), payload);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }), null, auth, null);
    }

    /** Every connected client loses its connection (a client set to reconnect comes back by itself). */
    void dropClients() {
        for (io.moquette.broker.ClientDescriptor c : server.listConnectedClients()) server.disconnectClient(c.getClientID());
    }

    void stop() {
        server.stopServer();
    }

    private void learn(String topic) {
        String[] s = topic.split("/");
        if (s.length > 4 && s[0].isEmpty() && (s[4].equals("zigbee") || s[4].equals("ir"))) prefix = "/" + s[1] + "/" + s[2];
    }

    /** Publishes from inside this machine (a hub, the automation service). */
    void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "host");
        deliver(topic, payload);
    }

    private void deliver(String topic, String payload) {
        for (Listener l : listeners) {
            try {
                l.onMessage(topic, payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
