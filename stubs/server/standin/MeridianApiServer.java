// Stand-in for the Meridian SDK's API server (the map SDK's backend, which can't be had here).
// It serves the venue's maps, their images, their placemarks and its beacons from stubs/data/meridian/<app id>/,
// pages lists by the "page" parameter, and answers an unknown app, map or placemark with 404. It
// also hands out analytics access tokens (409 for an organization that the location is not of),
// and searches the placemarks by the text of their names.
// Routes are (method, path pattern, handler) in one list: later features add theirs with route().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor registers its own routes, then builds the report, campaign, directions and
 * sharing parts, which add theirs through route, and finally installs dispatch on "/". dispatch
 * tries the routes in list order, and the first whose method matches and whose pattern matches the
 * whole path gets its capture groups as args. A NotFound thrown anywhere becomes a 404 carrying
 * its message, any other runtime exception becomes a 500, and the exchange is closed in every
 * case. Handlers share the static helpers. location checks the app folder, list reads a JSON array
 * file (empty when the file is missing), and find looks an item up by id. withUrls copies an item
 * and adds the location and an image_url built from the Host header. page slices the items by
 * PAGE_SIZE and builds the next link, and send writes the bytes with a fixed length. Data files
 * are reread on every request.
 */
public class MeridianApiServer {

    public static final Path DATA = Paths.get("stubs/data/meridian");
    /** Items per page of a list; a test may make the pages smaller. */
    public static int PAGE_SIZE = 10;

    public interface Handler {
        void handle(HttpExchange exchange, String[] args) throws IOException;
    }

    /** An answer of 404 with the message. */
    public static class NotFound extends RuntimeException {
        public NotFound(String message) {
            super(message);
        }
    }

    public record Route(String method, Pattern path, Handler handler) {
    }

    public final HttpServer server;
    public final List<Route> routes = new ArrayList<>();
    public final MeridianSharing sharing;
    public final ReportRoutes reports;

    public MeridianApiServer(HttpServer server) throws IOException {
        this.server = server;
        route("GET", "/api/locations/([^/]+)/maps", this::maps);
        route("GET", "/api/locations/([^/]+)/maps/([^/]+)", this::map);
        route("GET", "/api/locations/([^/]+)/maps/([^/]+)/placemarks", this::mapPlacemarks);
        route("GET", "/api/locations/([^/]+)/placemarks/([^/]+)", this::placemark);
        route("GET", "/api/locations/([^/]+)/search", this::search);
        route("GET", "/api/locations/([^/]+)/images/([^/]+)", this::image);
        route("GET", "/api/locations/([^/]+)/beacons", this::beacons);
        reports = new ReportRoutes(this);
        route("GET", "/api/analytics/token", this::analyticsToken);
        new CampaignRoutes(this);
        new DirectionsRoutes(this);
        sharing = new MeridianSharing(this);
        server.createContext("/", this::dispatch);
    }

    /** Adds a route; the pattern's groups are the handler's arguments. */
    public void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    public static MeridianApiServer start(int port) throws IOException {
        MeridianApiServer standin = new MeridianApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        standin.server.start();
        return standin;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Meridian API stand-in on " + start(Integer.parseInt(args[0])).url());
    }

    public void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Route route : routes) {
                Matcher matcher = route.path().matcher(path);
                if (route.method().equals(exchange.getRequestMethod()) && matcher.matches()) {
                    String[] args = new String[matcher.groupCount()];
                    for (int i = 0; i < args.length; i++) args[i] = matcher.group(i + 1);
                    route.handler().handle(exchange, args);
                    return;
                }
            }
            throw new NotFound("No such resource: " + path);
        } catch (NotFound e) {
            error(exchange, 404, e.getMessage());
        } catch (RuntimeException e) {
            error(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    // Handlers //

    public void maps(HttpExchange exchange, String[] args) throws IOException {
        page(exchange, args[0], list(args[0], "maps.json"));
    }

    public void map(HttpExchange exchange, String[] args) throws IOException {
        send(exchange, 200, withUrls(exchange, args[0], find(list(args[0], "maps.json"), args[1], "map")), "application/json");
    }

    public void mapPlacemarks(HttpExchange exchange, String[] args) throws IOException {
        find(list(args[0], "maps.json"), args[1], "map");
        List<JsonObject> onMap = new ArrayList<>();
        for (JsonObject placemark : list(args[0], "placemarks.json")) {
            if (placemark.get("map").getAsString().equals(args[1])) onMap.add(placemark);
        }
        page(exchange, args[0], onMap);
    }

    public void placemark(HttpExchange exchange, String[] args) throws IOException {
        send(exchange, 200, withUrls(exchange, args[0], find(list(args[0], "placemarks.json"), args[1], "placemark")), "application/json");
    }

    /**
     * The app's placemarks whose name or type name holds the text "q", ignoring case; with "map",
     * only that map's, and with "x" and "y" too, nearest first to that point.
     */
    public void search(HttpExchange exchange, String[] args) throws IOException {
        String text = query(exchange, "q", "").toLowerCase(Locale.ROOT);
        String map = query(exchange, "map", null);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject placemark : list(args[0], "placemarks.json")) {
            String names = (placemark.get("name").getAsString() + "\n" + placemark.get("type_name").getAsString()).toLowerCase(Locale.ROOT);
            if (names.contains(text) && (map == null || map.equals(placemark.get("map").getAsString()))) found.add(placemark);
        }
        if (query(exchange, "x", null) != null) {
            double x = Double.parseDouble(query(exchange, "x", null)), y = Double.parseDouble(query(exchange, "y", null));
            found.sort(Comparator.comparingDouble(p -> Math.hypot(p.get("x").getAsDouble() - x, p.get("y").getAsDouble() - y)));
        }
        page(exchange, args[0], found);
    }

    public void image(HttpExchange exchange, String[] args) throws IOException {
        Path file = location(args[0]).resolve("images").resolve(args[1]);
        if (!Files.isRegularFile(file)) throw new NotFound("No such image: " + args[1]);
        send(exchange, 200, Files.readAllBytes(file), "image/png");
    }

    public void beacons(HttpExchange exchange, String[] args) throws IOException {
        page(exchange, args[0], list(args[0], "beacons.json"));
    }

    /**
     * An analytics access token for the location and/or organization asked. A location answers 409
     * when asked with an organization other than the one in its analytics.json.
     */
    public void analyticsToken(HttpExchange exchange, String[] args) throws IOException {
        String locationId = query(exchange, "location_id", null);
        String orgId = query(exchange, "org_id", null);
        if (locationId == null && orgId == null) {
            error(exchange, 400, "location_id or org_id is required");
            return;
        }
        if (locationId != null) {
            String owner = JsonParser.parseString(Files.readString(location(locationId).resolve("analytics.json"))).getAsJsonObject().get("org_id").getAsString();
            if (orgId != null && !orgId.equals(owner)) {
                error(exchange, 409, "Location " + locationId + " is not of organization " + orgId);
                return;
            }
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("location_id", locationId);
        claims.addProperty("org_id", orgId);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)));
        send(exchange, 200, answer, "application/json");
    }

    // Data //

    public static Path location(String appId) {
        Path folder = DATA.resolve(appId);
        if (!Files.isDirectory(folder)) throw new NotFound("No such location: " + appId);
        return folder;
    }

    /** The items of a data file of the app; none when the file is missing. */
    public static List<JsonObject> list(String appId, String fileName) throws IOException {
        Path file = location(appId).resolve(fileName);
        List<JsonObject> items = new ArrayList<>();
        if (Files.isRegularFile(file)) {
            for (JsonElement item : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) items.add(item.getAsJsonObject());
        }
        return items;
    }

    public static JsonObject find(List<JsonObject> items, String id, String what) {
        for (JsonObject item : items) {
            if (item.get("id").getAsString().equals(id)) return item;
        }
        throw new NotFound("No such " + what + ": " + id);
    }

    /** A copy with the app id and, for an item with an image file, the address of that image. */
    public static JsonObject withUrls(HttpExchange exchange, String appId, JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.addProperty("location", appId);
        if (copy.has("image")) {
            copy.addProperty("image_url", base(exchange) + "/api/locations/" + appId + "/images/" + copy.remove("image").getAsString());
        }
        return copy;
    }

    // Answers //

    public static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** The page asked by "page" (from 1) of the items, with the address of the next page (the same query) or null. */
    public static void page(HttpExchange exchange, String appId, List<JsonObject> items) throws IOException {
        String others = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery().replaceAll("(^|&)page=[^&]*", "").replaceFirst("^&", "");
        int page = Integer.parseInt(query(exchange, "page", "1"));
        int from = Math.min((page - 1) * PAGE_SIZE, items.size());
        int to = Math.min(from + PAGE_SIZE, items.size());
        JsonArray results = new JsonArray();
        for (JsonObject item : items.subList(from, to)) results.add(withUrls(exchange, appId, item));
        JsonObject answer = new JsonObject();
        answer.addProperty("count", items.size());
        answer.add("results", results);
        answer.add("next", to < items.size()
                ? new JsonPrimitive(base(exchange) + exchange.getRequestURI().getPath() + "?" + (others.isEmpty() ? "" : others + "&") + "page=" + (page + 1))
                : JsonNull.INSTANCE);
        send(exchange, 200, answer, "application/json");
    }

    public static String query(HttpExchange exchange, String name, String defaultValue) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return defaultValue;
    }

    public static JsonObject body(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    public static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    public static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        send(exchange, status, answer, "application/json");
    }

    public static void send(HttpExchange exchange, int status, Object body, String contentType) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
