// Stand-in for the SDK's analytics collector (https://collector.analytics.vendor.example, setting
// meridian.analytics.url), which can't be had. It takes the Keen-protocol batch posts of the Keen
// client (POST /3.0/projects/<project>/events with {"<collection>": [event, ...]}), answers each
// event with its success, and keeps the events with the token they came with, to be read back.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsCollector {

    /**
     * The whole path must match, since handle uses matches(), and group 1 is the project:
     * "/3.0/projects/p1/events" gives project "p1", while "/3.0/projects/p1/events/x" or any other
     * path is answered with 404.
     */
    public static final Pattern EVENTS = Pattern.compile("/3\\.0/projects/([^/]+)/events");

    /** One event as it arrived. */
    public record Event(String project, String collection, String token, JsonObject body) {
    }

    public final HttpServer server;
    /**
     * Guarded by this object's lock: handle appends to it and events(collection) reads it, each
     * under that lock.
     */
    public final List<Event> events = new ArrayList<>();

    /**
     * Registering on "/" sends every path to handle, so unknown paths are answered there with 404
     * and not by the server's default.
     */
    public AnalyticsCollector(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    public static AnalyticsCollector start(int port) throws IOException {
        // Port 0 lets the system choose a free port, and url() reads back the port actually bound.
        // A backlog of 0 takes the system default.
        AnalyticsCollector collector = new AnalyticsCollector(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        collector.server.start();
        return collector;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Analytics collector stand-in on " + start(Integer.parseInt(args[0])).url());
    }

    /** The events received so far in the collection. */
    public synchronized List<Event> events(String collection) {
        // A new list is returned, so callers can keep it while later batches arrive.
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.collection().equals(collection)) found.add(event);
        }
        return found;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher matcher = EVENTS.matcher(exchange.getRequestURI().getPath());
            // A GET or any other method on a valid events path also gets 404, not 405.
            if (!matcher.matches() || !exchange.getRequestMethod().equals("POST")) {
                MeridianApiServer.error(exchange, 404, "No such resource: " + exchange.getRequestURI().getPath());
                return;
            }
            // The token is kept as sent, and is null when the request has no Authorization header.
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            // Events are gathered here and stored only after the whole batch parses, so a
            // malformed batch adds none of its events.
            List<Event> received = new ArrayList<>();
            JsonObject answer = new JsonObject();
            try {
                // Bad JSON, a body that is not an object, a collection that is not an array or an
                // event that is not an object each throws a RuntimeException and gets 400.
                JsonObject batch = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> collection : batch.entrySet()) {
                    JsonArray results = new JsonArray();
                    for (JsonElement event : collection.getValue().getAsJsonArray()) {
                        received.add(new Event(matcher.group(1), collection.getKey(), token, event.getAsJsonObject()));
                        JsonObject result = new JsonObject();
                        result.addProperty("success", true);
                        results.add(result);
                    }
                    // The answer mirrors the batch: {"views":[a,b]} is answered with
                    // {"views":[{"success":true},{"success":true}]}.
                    answer.add(collection.getKey(), results);
                }
            } catch (RuntimeException e) {
                MeridianApiServer.error(exchange, 400, "Not a batch of events: " + e.getMessage());
                return;
            }
            synchronized (this) {
                events.addAll(received);
            }
            MeridianApiServer.send(exchange, 200, answer, "application/json");
        } finally {
            // Closing in finally ends the exchange after the 404 and 400 returns and after any
            // exception.
            exchange.close();
        }
    }
}
