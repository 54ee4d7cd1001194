// Stand-in for the problem-report part of the Meridian SDK's API server (which can't be had here),
// added to MeridianApiServer's routes. POST /api/reports takes a report (a JSON object with the
// user's comment, the device, the SDK's location data and its log) and keeps it, numbered in the
// order received; a body that is no JSON object gets a 400. GET /api/reports lists those received.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportRoutes {

    /** The reports received, oldest first. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();

    public ReportRoutes(MeridianApiServer server) {
        server.route("POST", "/api/reports", this::receive);
        server.route("GET", "/api/reports", this::list);
    }

    public void receive(HttpExchange exchange, String[] args) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.isJsonObject()) {
            MeridianApiServer.error(exchange, 400, "A report is a JSON object");
            return;
        }
        JsonObject report = body.getAsJsonObject();
        received.add(report);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", received.size());
        MeridianApiServer.send(exchange, 201, answer, "application/json");
    }

    public void list(HttpExchange exchange, String[] args) throws IOException {
        JsonArray reports = new JsonArray();
        for (JsonObject report : received) reports.add(report);
        MeridianApiServer.send(exchange, 200, reports, "application/json");
    }
}
