// Stand-in for the SDK's tag stream server (https://meridian-tags.example, setting meridian.tags.url),
// which can't be had: a socket.io 2 server (Engine.IO 3, as socket.io-client 1.0.2 speaks) on
// netty-socketio, engine path /streams/v1beta1/tracking/websocket, namespace /locations. A client
// authenticates with its location's editor token ("authenticated", else "unauthenticated"),
// subscribes to a map or to a tag's MAC and gets the matching assets ("assets"). move() and remove()
// change an asset and send "asset_update" or "asset_delete" to the clients subscribed to its map or
// MAC. The locations, their tokens and assets come from stubs/data/tags/<location id>.json.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class TagServer {

    public static final String PATH = "/streams/v1beta1/tracking/websocket";
    public static final ObjectMapper JSON = new ObjectMapper();

    public final SocketIOServer server;
    public final SocketIONamespace namespace;
    /** Each location's {"token": ..., "assets": [...]}, by location id. */
    public final Map<String, Map<String, Object>> locations = new HashMap<>();

    public TagServer(int port) throws IOException {
        for (File file : new File("stubs/data/tags").listFiles((dir, name) -> name.endsWith(".json"))) {
            locations.put(file.getName().replace(".json", ""), JSON.readValue(file, Map.class));
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext(PATH);
        // A restart binds the port again at once
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        namespace = server.addNamespace("/locations");
        namespace.addEventListener("authenticate", Map.class, (client, request, ack) -> authenticate(client, request));
        namespace.addEventListener("subscribe", Map.class, (client, request, ack) -> subscribe(client, request));
    }

    public static TagServer start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        TagServer tags = new TagServer(port);
        tags.server.start();
        return tags;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getConfiguration().getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Tag server stand-in on " + start(Integer.parseInt(args[0])).url());
    }

    /** The token is the editor token, or the one of the custom headers' authentication. */
    synchronized void authenticate(SocketIOClient client, Map<String, Object> request) {
        Map<String, Object> location = locations.get(request.get("locationID"));
        Object auth = request.get("authentication");
        Object token = auth instanceof Map ? ((Map<String, Object>) auth).get("token") : request.get("token");
        if (location != null && location.get("token").equals(token)) {
            client.set("location", request.get("locationID"));
            client.sendEvent("authenticated");
        } else {
            client.del("location");
            client.sendEvent("unauthenticated");
        }
    }

    /** Joins the client to the map's or the tag's room and sends it the assets there. */
    synchronized void subscribe(SocketIOClient client, Map<String, Object> request) {
        String locationId = client.get("location");
        if (locationId == null || !locationId.equals(request.get("locationID"))) {
            client.sendEvent("unauthenticated");
            return;
        }
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> asset : assets(locationId)) {
            if (request.containsKey("mapID") ? request.get("mapID").equals(mapId(asset))
                    : ((String) asset.get("mac")).equalsIgnoreCase((String) request.get("tagMac"))) {
                found.add(copy(asset));
            }
        }
        client.joinRoom(request.containsKey("mapID") ? mapRoom(locationId, request.get("mapID"))
                : tagRoom(locationId, (String) request.get("tagMac")));
        client.sendEvent("assets", found);
    }

    /** Moves the tag to a point of its map, seen now, and sends the asset to its subscribers. */
    public synchronized void move(String mac, double x, double y) {
        for (String locationId : locations.keySet()) {
            for (Map<String, Object> asset : assets(locationId)) {
                if (((String) asset.get("mac")).equalsIgnoreCase(mac)) {
                    Map<String, Object> fix = fix(asset);
                    ((Map<String, Object>) fix.get("location")).put("x", x);
                    ((Map<String, Object>) fix.get("location")).put("y", y);
                    fix.put("timestamp", System.currentTimeMillis() / 1000.0);
                    send(locationId, asset, "asset_update");
                }
            }
        }
    }

    /** Takes the tag away and tells its subscribers. */
    public synchronized void remove(String mac) {
        for (String locationId : locations.keySet()) {
            for (Map<String, Object> asset : new ArrayList<>(assets(locationId))) {
                if (((String) asset.get("mac")).equalsIgnoreCase(mac)) {
                    assets(locationId).remove(asset);
                    send(locationId, asset, "asset_delete");
                }
            }
        }
    }

    List<Map<String, Object>> assets(String locationId) {
        return (List<Map<String, Object>>) locations.get(locationId).get("assets");
    }

    /** The tag's current fix: its place on a map and when it was seen. */
    static Map<String, Object> fix(Map<String, Object> asset) {
        return (Map<String, Object>) ((Map<String, Object>) asset.get("calculations")).get("default");
    }

    static Object mapId(Map<String, Object> asset) {
        return ((Map<String, Object>) fix(asset).get("location")).get("map_id");
    }

    /** The rooms of the clients subscribed to a map and to a tag. */
    static String mapRoom(String locationId, Object mapId) {
        return "map:" + locationId + "/" + mapId;
    }

    static String tagRoom(String locationId, String mac) {
        return "tag:" + locationId + "/" + mac.toUpperCase();
    }

    /** Once to each client subscribed to the asset's map or to its MAC. */
    void send(String locationId, Map<String, Object> asset, String event) {
        Set<SocketIOClient> clients = new LinkedHashSet<>(namespace.getRoomOperations(mapRoom(locationId, mapId(asset))).getClients());
        clients.addAll(namespace.getRoomOperations(tagRoom(locationId, (String) asset.get("mac"))).getClients());
        for (SocketIOClient client : clients) {
            client.sendEvent(event, copy(asset));
        }
    }

    /** A copy, as the asset is now: a queued packet is encoded later. */
    static Object copy(Object value) {
        try {
            return JSON.readValue(JSON.writeValueAsBytes(value), Object.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
