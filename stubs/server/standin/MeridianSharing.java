// Stand-in for the location-sharing routes of the Meridian SDK's API server (/api/sharing/users/<key>/...).
// The users, their passwords, friends and shared locations start from stubs/data/meridian/sharing/users.json and
// are then kept in memory: a user's friends request with a map and a point stores that as the user's location,
// which the user's friends see in their own lists (in the same app); turning sharing off or logging out drops it;
// removing a friend ends the friendship on both sides; a photo upload keeps the image part of the multipart body
// and serves it at the user's image_url. Each route but the image's wants the user's Basic credentials (else 401).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.MeridianApiServer.body;
import static standin.MeridianApiServer.error;
import static standin.MeridianApiServer.query;
import static standin.MeridianApiServer.send;

public class MeridianSharing {

    public static final String USER = "/api/sharing/users/([^/]+)";

    /** A route's handler, given the user that the path names and the credentials prove. */
    public interface UserHandler {
        void handle(HttpExchange exchange, JsonObject user, String[] args) throws IOException;
    }

    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, byte[]> photos = new HashMap<>();

    public MeridianSharing(MeridianApiServer server) throws IOException {
        for (JsonElement user : JsonParser.parseString(Files.readString(MeridianApiServer.DATA.resolve("sharing/users.json"))).getAsJsonArray()) {
            users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
        }
        server.route("GET", USER + "/friends", signedIn(this::friends));
        server.route("DELETE", USER + "/friends/([^/]+)", signedIn(this::removeFriend));
        server.route("PUT", USER + "/location", signedIn(this::sharing));
        server.route("POST", USER + "/logout", signedIn(this::logout));
        server.route("PUT", USER + "/image", signedIn(this::uploadImage));
        server.route("GET", USER + "/image", this::image);
    }

    public JsonObject user(String key) {
        JsonObject user = users.get(key);
        if (user == null) throw new MeridianApiServer.NotFound("No such user: " + key);
        return user;
    }

    /** The handler, for a request whose Authorization is Basic base64("key:password") of the path's user. */
    public MeridianApiServer.Handler signedIn(UserHandler handler) {
        return (exchange, args) -> {
            JsonObject user = user(args[0]);
            String credentials = args[0] + ":" + user.get("password").getAsString();
            if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "Wrong credentials for " + args[0]);
                return;
            }
            handler.handle(exchange, user, args);
        };
    }

    // Handlers //

    /** The friends, each with its location in the app asked; with map_id, x and y, first the user's own location. */
    public void friends(HttpExchange exchange, JsonObject user, String[] args) throws IOException {
        String appId = query(exchange, "app_id", null);
        String mapId = query(exchange, "map_id", null);
        if (mapId != null) {
            JsonObject location = new JsonObject();
            location.addProperty("app_id", appId);
            location.addProperty("map_id", mapId);
            location.addProperty("x", Double.parseDouble(query(exchange, "x", null)));
            location.addProperty("y", Double.parseDouble(query(exchange, "y", null)));
            user.add("location", location);
        }
        JsonArray results = new JsonArray();
        for (JsonElement key : user.getAsJsonArray("friends")) {
            JsonObject friend = user(key.getAsString());
            JsonObject item = new JsonObject();
            item.add("id", friend.get("id"));
            item.add("full_name", friend.get("full_name"));
            item.add("image_url", friend.get("image_url"));
            JsonObject location = friend.getAsJsonObject("location");
            if (location != null && location.get("app_id").getAsString().equals(appId)) item.add("location", location);
            results.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        send(exchange, 200, answer, "application/json");
    }

    public void removeFriend(HttpExchange exchange, JsonObject user, String[] args) throws IOException {
        boolean removed = user.getAsJsonArray("friends").remove(new JsonPrimitive(args[1]));
        if (removed) user(args[1]).getAsJsonArray("friends").remove(new JsonPrimitive(args[0]));
        success(exchange, removed);
    }

    /** {"sharing": false} drops the user's location; sharing on waits for the next location. */
    public void sharing(HttpExchange exchange, JsonObject user, String[] args) throws IOException {
        JsonObject body = body(exchange);
        if (!body.get("sharing").getAsBoolean()) user.remove("location");
        success(exchange, true);
    }

    public void logout(HttpExchange exchange, JsonObject user, String[] args) throws IOException {
        user.remove("location");
        success(exchange, true);
    }

    /** Keeps the image of the multipart/form-data part "image_url" as the user's photo. */
    public void uploadImage(HttpExchange exchange, JsonObject user, String[] args) throws IOException {
        Matcher type = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!type.matches()) {
            error(exchange, 400, "Not multipart/form-data");
            return;
        }
        // Latin-1 keeps one char per byte, so the image's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("\r\n--" + type.group(1)))) {
            int start = part.indexOf("\r\n\r\n");
            String head = start < 0 ? "" : part.substring(0, start);
            if (head.contains("name=\"image_url\"") && head.contains("Content-Type: image/")) {
                photos.put(args[0], part.substring(start + 4).getBytes(StandardCharsets.ISO_8859_1));
                user.addProperty("image_url", MeridianApiServer.base(exchange) + "/api/sharing/users/" + args[0] + "/image");
                JsonObject answer = new JsonObject();
                answer.add("image_url", user.get("image_url"));
                send(exchange, 200, answer, "application/json");
                return;
            }
        }
        error(exchange, 400, "No image part \"image_url\"");
    }

    public void image(HttpExchange exchange, String[] args) throws IOException {
        user(args[0]);
        if (!photos.containsKey(args[0])) throw new MeridianApiServer.NotFound("No photo of " + args[0]);
        send(exchange, 200, photos.get(args[0]), "image/jpeg");
    }

    public static void success(HttpExchange exchange, boolean success) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        send(exchange, 200, answer, "application/json");
    }
}
