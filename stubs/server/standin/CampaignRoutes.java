// Stand-in for the campaigns part of the Meridian SDK's API server (which can't be had here), added
// to MeridianApiServer's routes. It lists an app's beacon campaigns from
// stubs/data/meridian/<app id>/campaigns.json and answers a device's trigger from the campaign and
// what it has already fired: a campaign fires for a device once per its cooldown (in seconds), an
// inactive campaign or a trigger in the wrong direction (enter/exit) never does. A reset forgets
// what has fired for the device, for one campaign or for all of the app's.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.MeridianApiServer.body;
import static standin.MeridianApiServer.text;

public class CampaignRoutes {

    /** When each campaign last fired for each device: "<app>/<campaign>/<device>" to millis. */
    public final Map<String, Long> fired = new ConcurrentHashMap<>();

    public CampaignRoutes(MeridianApiServer server) {
        server.route("GET", "/api/locations/([^/]+)/campaigns", this::campaigns);
        server.route("GET", "/api/locations/([^/]+)/campaigns/([^/]+)", this::campaign);
        server.route("POST", "/api/locations/([^/]+)/campaigns/([^/]+)/trigger", this::trigger);
        server.route("POST", "/api/locations/([^/]+)/campaigns/reset", this::reset);
        server.route("POST", "/api/locations/([^/]+)/campaigns/([^/]+)/reset", this::reset);
    }

    public void campaigns(HttpExchange exchange, String[] args) throws IOException {
        MeridianApiServer.page(exchange, args[0], MeridianApiServer.list(args[0], "campaigns.json"));
    }

    public void campaign(HttpExchange exchange, String[] args) throws IOException {
        JsonObject campaign = MeridianApiServer.find(MeridianApiServer.list(args[0], "campaigns.json"), args[1], "campaign");
        MeridianApiServer.send(exchange, 200, MeridianApiServer.withUrls(exchange, args[0], campaign), "application/json");
    }

    public void trigger(HttpExchange exchange, String[] args) throws IOException {
        JsonObject campaign = MeridianApiServer.find(MeridianApiServer.list(args[0], "campaigns.json"), args[1], "campaign");
        JsonObject request = body(exchange);
        String key = args[0] + "/" + args[1] + "/" + text(request, "device_id");
        String wanted = campaign.get("on_enter").getAsBoolean() ? "enter" : "exit";
        long now = System.currentTimeMillis();
        Long last = fired.get(key);
        long cooldown = campaign.get("cooldown").getAsLong() * 1000;

        JsonObject answer = new JsonObject();
        answer.addProperty("campaign", args[1]);
        answer.addProperty("trigger_id", text(request, "trigger_id"));
        if (!campaign.get("active").getAsBoolean()) {
            refuse(answer, "inactive");
        } else if (!wanted.equals(text(request, "trigger_state"))) {
            refuse(answer, "trigger state is not " + wanted);
        } else if (last != null && now - last < cooldown) {
            refuse(answer, "cooldown");
            answer.addProperty("retry_after", (last + cooldown - now + 999) / 1000);
        } else {
            fired.put(key, now);
            answer.addProperty("notify", true);
            answer.addProperty("title", campaign.get("name").getAsString());
            answer.addProperty("message", campaign.get("message").getAsString());
            // The campaign's user data, with what the app handed to an active campaign's trigger
            JsonObject userData = campaign.getAsJsonObject("user_data").deepCopy();
            if (request.has("user_data") && request.get("user_data").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("user_data").entrySet()) userData.add(entry.getKey(), entry.getValue());
            }
            answer.add("user_data", userData);
        }
        MeridianApiServer.send(exchange, 200, answer, "application/json");
    }

    public void reset(HttpExchange exchange, String[] args) throws IOException {
        MeridianApiServer.location(args[0]);
        String prefix = args[0] + "/" + (args.length > 1 ? args[1] + "/" : "");
        String device = "/" + text(body(exchange), "device_id");
        fired.keySet().removeIf(key -> key.startsWith(prefix) && key.endsWith(device));
        MeridianApiServer.send(exchange, 200, new JsonObject(), "application/json");
    }

    public static void refuse(JsonObject answer, String reason) {
        answer.addProperty("notify", false);
        answer.addProperty("reason", reason);
    }

}
