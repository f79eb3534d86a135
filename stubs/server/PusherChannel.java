// Stand-in for the Pusher service the app's backend publishes live updates through (not the real
// service): a Pusher-protocol websocket server on this machine, part of the stand-in server. It
// holds its subscriptions in memory and sends the events the server publishes.
package server;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Pusher protocol: connection_established on open, subscribe answered with
 * subscription_succeeded, ping with pong; events go to the connections subscribed to the channel
 * as {"event":..,"channel":..,"data":"<json string>"}.
 */
class PusherChannel extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    PusherChannel(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts listening and returns once the port is bound. */
    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("Pusher stand-in did not start");
        if (startError != null)
            throw startError;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(ConcurrentHashMap.<String>newKeySet());
        conn.send(message("pusher:connection_established", null,
                "{\"socket_id\":\"" + conn.hashCode() + ".1\",\"activity_timeout\":120}"));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String event = message.optString("event");
            JSONObject data = message.optJSONObject("data");
            if (data == null && message.has("data"))
                data = new JSONObject(message.getString("data"));
            Set<String> channels = conn.getAttachment();

            switch (event) {
                // Any channel is joined, with no auth check; Pusher refuses a private- or
                // presence- channel without an auth signature.
                case "pusher:subscribe":
                    channels.add(data.getString("channel"));
                    conn.send(message("pusher_internal:subscription_succeeded", data.getString("channel"), "{}"));
                    break;
                case "pusher:unsubscribe":
                    channels.remove(data.getString("channel"));
                    break;
                case "pusher:ping":
                    conn.send(message("pusher:pong", null, "{}"));
                    break;
                // Client events are dropped; Pusher relays them on private channels when client
                // events are enabled.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends the event to every connection subscribed to the channel. */
    void publish(String channel, String event, String jsonData) {
        String text = message(event, channel, jsonData);
        for (WebSocket conn : getConnections()) {
            Set<String> channels = conn.getAttachment();
            if (conn.isOpen() && channels != null && channels.contains(channel))
                conn.send(text);
        }
    }

    /** Whether a connection is subscribed to the channel. */
    boolean subscribed(String channel) {
        for (WebSocket conn : getConnections()) {
            Set<String> channels = conn.getAttachment();
            if (conn.isOpen() && channels != null && channels.contains(channel))
                return true;
        }
        return false;
    }

    private static String message(String event, String channel, String jsonData) {
        try {
            JSONObject message = new JSONObject();
            message.put("event", event);
            if (channel != null)
                message.put("channel", channel);
            // Pusher carries the payload as a JSON-encoded string.
            message.put("data", jsonData);
            return message.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Without a connection the error is the server's own, e.g. the port is taken.
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }
}
