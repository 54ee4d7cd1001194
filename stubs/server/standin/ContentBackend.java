/*
 * Stand-in for the museum's content backend (https://backend.example/, setting backend.url), which
 * can't be had. It answers the form POSTs of app.data.AggregatedDataService with {"data":[...]},
 * computed from the data files in stubs/data/backend/ and the request (command, room, visit,
 * speaker, page, language), and serves the photo and audio files those data name.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds a JDK HttpServer to the loopback address and sends every request through handle, which
 * closes the exchange whatever happens. A path under /media/ that names a regular file in the data
 * folder gets that file's bytes, whatever the method; any other POST has its URL-encoded body
 * parsed by parseForm and its command resolved by answer; anything else gets 404. answer rereads
 * the JSON arrays on each request, filters them by a form field with where or expands id_obras
 * lists with obrasOf, and returns null for a 400. The chosen items then pass through localize,
 * which recurses over arrays and objects, collapses language objects and prefixes media/ strings
 * with url(), before being wrapped under data.
 */
public final class ContentBackend {

    private static final Path DATA = Paths.get("stubs/data/backend");

    private final HttpServer server;

    private ContentBackend(HttpServer server) {
        this.server = server;
    }

    public static ContentBackend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContentBackend backend = new ContentBackend(server);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Content backend stand-in at " + start(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/") && Files.isRegularFile(DATA.resolve(path.substring(1)))) {
                reply(exchange, 200, Files.readAllBytes(DATA.resolve(path.substring(1))));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonArray data = answer(form);
                if (data == null) {
                    reply(exchange, 400, ("Comando desconocido o incompleto: " + form.get("command")).getBytes(StandardCharsets.UTF_8));
                } else {
                    JsonObject body = new JsonObject();
                    body.add("data", localize(data, form.get("idioma")));
                    reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The items for the command, or null for an unknown command or a missing parameter.
     */
    private JsonArray answer(Map<String, String> form) throws IOException {
        String command = String.valueOf(form.get("command"));
        switch (command) {
            case "getObras":
                return read("obras");
            case "getSalas":
                return read("salas");
            case "getVisitasGuiadas":
                return read("visitas");
            case "getInfo":
                return read("info");
            case "getGamePlacemarks":
                return read("juego");
            case "getMasVisitadas":
                JsonArray popular = new JsonArray();
                for (JsonElement obra : read("obras")) {
                    if (!MeridianApiServer.text(obra.getAsJsonObject(), "orden_mas_visitados").isEmpty()) {
                        popular.add(obra);
                    }
                }
                return popular;
            case "getObrasEnSala":
                return form.containsKey("salaID") ? where(read("obras"), "sala_id", form.get("salaID")) : null;
            case "getObrasEnVisita":
                return form.containsKey("visitaID") ? obrasOf(where(read("visitas"), "id", form.get("visitaID"))) : null;
            case "getSpeakerChats":
                return form.containsKey("speakerID") ? obrasOf(where(read("ponentes"), "id", form.get("speakerID"))) : null;
            case "getWeb":
                return form.containsKey("reference") ? where(read("webs"), "reference", form.get("reference")) : null;
            default:
                if (command.startsWith("getSpeakers_")) {
                    return read("ponentes");
                }
                if (command.matches("getAgenda_[ABC]")) {
                    return where(read("agenda"), "agenda", command.substring(command.length() - 1));
                }
                return null;
        }
    }

    private static JsonArray read(String name) throws IOException {
        return new Gson().fromJson(Files.readString(DATA.resolve(name + ".json")), JsonArray.class);
    }

    private static JsonArray where(JsonArray items, String field, String value) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            if (MeridianApiServer.text(item.getAsJsonObject(), field).equals(value)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The works whose ids the given items list under "id_obras", in that order.
     */
    private static JsonArray obrasOf(JsonArray owners) throws IOException {
        JsonArray obras = read("obras");
        JsonArray result = new JsonArray();
        for (JsonElement owner : owners) {
            for (JsonElement id : owner.getAsJsonObject().getAsJsonArray("id_obras")) {
                result.addAll(where(obras, "id", id.getAsString()));
            }
        }
        return result;
    }

    /**
     * Picks the asked language from each {"es":..,"en":..} value (Spanish when that language is
     * missing) and turns the data's media/ paths into this server's URLs.
     */
    private JsonElement localize(JsonElement value, String idioma) {
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) {
                result.add(localize(item, idioma));
            }
            return result;
        }
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            // Only the language values have an "es" key
            if (object.has("es")) {
                return localize(object.has(String.valueOf(idioma)) ? object.get(idioma) : object.get("es"), idioma);
            }
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                result.add(field.getKey(), localize(field.getValue(), idioma));
            }
            return result;
        }
        if (value.isJsonPrimitive() && value.getAsString().startsWith("media/")) {
            return new JsonPrimitive(url() + value.getAsString());
        }
        return value;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
