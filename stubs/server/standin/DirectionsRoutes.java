// Stand-in for the directions part of the Meridian SDK's API server (which can't be had here), added
// to MeridianApiServer's routes. It computes a walking route over stubs/data/meridian/<app id>/paths.json
// (the walkable points of each map, the ways between them and the links between floors): from a map
// point or a placemark to a placemark, or to the nearest placemark of a type, on one map or across
// maps. The steps say where to go on, turn, change floor or arrive, with the meters to the next
// step and their stretch of the path; an unknown source or destination, or no way there, answers 404.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor registers one GET route, and directions rereads placemarks, maps and paths.json
 * on each request. It resolves the source (a placemark, or a point on a known map) and the
 * candidate targets, then uses connect to build an undirected adjacency map: edges are weighted by
 * their length in meters on their map, and floor links by their own meters. Dijkstra runs from the
 * node nearest the source, picking the next node by a linear scan. The target whose nearest
 * reachable node gives the lowest total wins. The chain through previous is rebuilt, points less
 * than one map unit after the one before are dropped, and consecutive same-map stretches merge
 * into one step until a turn of 20 degrees or more or a floor change. turn, instructions and icon
 * share the 20, 60 and 135 degree thresholds. The route's duration is its distance divided by
 * WALKING_SPEED.
 */
public class DirectionsRoutes {

    /** Meters a second. */
    public static final double WALKING_SPEED = 1.4;

    /** A place of the route: a map and a point on it, with its node of the walking graph (0 for none). */
    public record Place(String map, double x, double y, int node) {
    }

    public DirectionsRoutes(MeridianApiServer server) {
        server.route("GET", "/api/locations/([^/]+)/directions", this::directions);
    }

    public void directions(HttpExchange exchange, String[] args) throws IOException {
        String app = args[0];
        List<JsonObject> placemarks = MeridianApiServer.list(app, "placemarks.json");
        Map<String, JsonObject> maps = new HashMap<>();
        for (JsonObject map : MeridianApiServer.list(app, "maps.json")) maps.put(map.get("id").getAsString(), map);
        JsonObject graph = JsonParser.parseString(Files.readString(MeridianApiServer.location(app).resolve("paths.json"))).getAsJsonObject();

        String fromPlacemark = MeridianApiServer.query(exchange, "from_placemark", null);
        Place from;
        if (fromPlacemark != null) {
            from = place(MeridianApiServer.find(placemarks, fromPlacemark, "placemark"));
        } else {
            String map = MeridianApiServer.query(exchange, "from_map", "");
            if (!maps.containsKey(map)) throw new MeridianApiServer.NotFound("No such map: " + map);
            from = new Place(map, Double.parseDouble(MeridianApiServer.query(exchange, "from_x", "0")), Double.parseDouble(MeridianApiServer.query(exchange, "from_y", "0")), 0);
        }
        String toPlacemark = MeridianApiServer.query(exchange, "to_placemark", null);
        String type = MeridianApiServer.query(exchange, "to_type", null);
        List<JsonObject> targets = new ArrayList<>();
        if (toPlacemark != null) {
            targets.add(MeridianApiServer.find(placemarks, toPlacemark, "placemark"));
        } else {
            for (JsonObject placemark : placemarks) {
                if (placemark.get("type").getAsString().equals(type)) targets.add(placemark);
            }
            if (targets.isEmpty()) throw new MeridianApiServer.NotFound("No placemark of type " + type);
        }

        // The graph, in meters; ways go both ways, and so do the links between floors
        Map<Integer, Place> nodes = new HashMap<>();
        for (JsonElement node : graph.getAsJsonArray("nodes")) {
            JsonObject n = node.getAsJsonObject();
            nodes.put(n.get("id").getAsInt(), new Place(n.get("map").getAsString(), n.get("x").getAsDouble(), n.get("y").getAsDouble(), n.get("id").getAsInt()));
        }
        Map<Integer, Map<Integer, Double>> ways = new HashMap<>();
        for (JsonElement edge : graph.getAsJsonArray("edges")) {
            Place a = nodes.get(edge.getAsJsonArray().get(0).getAsInt());
            Place b = nodes.get(edge.getAsJsonArray().get(1).getAsInt());
            connect(ways, a.node(), b.node(), meters(maps, a, b));
        }
        Map<Set<Integer>, JsonObject> links = new HashMap<>();
        for (JsonElement link : graph.getAsJsonArray("links")) {
            JsonObject l = link.getAsJsonObject();
            connect(ways, l.get("from").getAsInt(), l.get("to").getAsInt(), l.get("meters").getAsDouble());
            links.put(Set.of(l.get("from").getAsInt(), l.get("to").getAsInt()), l);
        }

        // Shortest ways from the graph's point nearest the source (Dijkstra)
        Place start = nearest(nodes, from);
        if (start == null) throw new MeridianApiServer.NotFound("No way on map " + from.map());
        Map<Integer, Double> distance = new HashMap<>();
        Map<Integer, Integer> previous = new HashMap<>();
        Set<Integer> done = new HashSet<>();
        distance.put(start.node(), meters(maps, from, start));
        while (true) {
            Integer next = null;
            for (Map.Entry<Integer, Double> entry : distance.entrySet()) {
                if (!done.contains(entry.getKey()) && (next == null || entry.getValue() < distance.get(next))) next = entry.getKey();
            }
            if (next == null) break;
            done.add(next);
            for (Map.Entry<Integer, Double> way : ways.getOrDefault(next, Map.of()).entrySet()) {
                double through = distance.get(next) + way.getValue();
                if (through < distance.getOrDefault(way.getKey(), Double.MAX_VALUE)) {
                    distance.put(way.getKey(), through);
                    previous.put(way.getKey(), next);
                }
            }
        }

        // The destination nearest by way
        JsonObject target = null;
        Place end = null;
        double best = Double.MAX_VALUE;
        for (JsonObject placemark : targets) {
            Place to = place(placemark);
            Place node = nearest(nodes, to);
            if (node == null || !distance.containsKey(node.node())) continue;
            double total = distance.get(node.node()) + meters(maps, node, to);
            if (total < best) {
                best = total;
                target = placemark;
                end = node;
            }
        }
        if (target == null) throw new MeridianApiServer.NotFound("No way from the source to the destination");

        List<Place> places = new ArrayList<>();
        places.add(from);
        List<Place> way = new ArrayList<>();
        for (Integer node = end.node(); node != null; node = previous.get(node)) way.add(0, nodes.get(node));
        places.addAll(way);
        places.add(place(target));
        for (int i = places.size() - 1; i > 0; i--) {
            Place a = places.get(i - 1), b = places.get(i);
            if (a.map().equals(b.map()) && Math.hypot(a.x() - b.x(), a.y() - b.y()) < 1) places.remove(i);
        }

        JsonArray steps = new JsonArray();
        JsonObject step = null;
        for (int i = 0; i + 1 < places.size(); i++) {
            Place a = places.get(i), b = places.get(i + 1);
            if (!a.map().equals(b.map())) {
                JsonObject link = links.get(Set.of(a.node(), b.node()));
                String verb = maps.get(b.map()).get("level").getAsInt() > maps.get(a.map()).get("level").getAsInt() ? "Suba" : "Baje";
                steps.add(step(a, verb + " por " + link.get("name").getAsString() + " a " + maps.get(b.map()).get("name").getAsString(), "DirectionArrowStraight", link.get("meters").getAsDouble()));
                step = null;
                continue;
            }
            double turn = step == null ? 0 : turn(places.get(i - 1), a, b);
            if (step == null || Math.abs(turn) >= 20) {
                step = step(a, instructions(turn), icon(turn), 0);
                steps.add(step);
            }
            step.addProperty("distance", step.get("distance").getAsDouble() + meters(maps, a, b));
            step.getAsJsonArray("points").add(b.x());
            step.getAsJsonArray("points").add(b.y());
        }
        steps.add(step(places.get(places.size() - 1), "Ha llegado a " + target.get("name").getAsString(), "DirectionsArrived", 0));

        JsonObject route = new JsonObject();
        route.addProperty("id", (fromPlacemark != null ? fromPlacemark : from.map() + "@" + from.x() + "," + from.y()) + ">" + target.get("id").getAsString());
        route.addProperty("distance", best);
        route.addProperty("duration", best / WALKING_SPEED);
        route.addProperty("start_node", way.get(0).node());
        route.addProperty("end_node", end.node());
        route.add("steps", steps);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.add("routes", routes);
        MeridianApiServer.send(exchange, 200, answer, "application/json");
    }

    public static Place place(JsonObject placemark) {
        return new Place(placemark.get("map").getAsString(), placemark.get("x").getAsDouble(), placemark.get("y").getAsDouble(), 0);
    }

    public static void connect(Map<Integer, Map<Integer, Double>> ways, int a, int b, double meters) {
        ways.computeIfAbsent(a, k -> new HashMap<>()).put(b, meters);
        ways.computeIfAbsent(b, k -> new HashMap<>()).put(a, meters);
    }

    /** The meters between two places of one map. */
    public static double meters(Map<String, JsonObject> maps, Place a, Place b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y()) / maps.get(a.map()).get("units_per_meter").getAsDouble();
    }

    /** The graph's node nearest a place, on its map. */
    public static Place nearest(Map<Integer, Place> nodes, Place place) {
        Place nearest = null;
        for (Place node : nodes.values()) {
            if (node.map().equals(place.map()) && (nearest == null
                    || Math.hypot(node.x() - place.x(), node.y() - place.y()) < Math.hypot(nearest.x() - place.x(), nearest.y() - place.y()))) {
                nearest = node;
            }
        }
        return nearest;
    }

    /** The degrees turned at b coming from a and going to c: positive to the right (y grows downwards). */
    public static double turn(Place a, Place b, Place c) {
        double degrees = Math.toDegrees(Math.atan2(c.y() - b.y(), c.x() - b.x()) - Math.atan2(b.y() - a.y(), b.x() - a.x()));
        return degrees > 180 ? degrees - 360 : degrees <= -180 ? degrees + 360 : degrees;
    }

    public static String instructions(double turn) {
        String side = turn > 0 ? "a la derecha" : "a la izquierda";
        double angle = Math.abs(turn);
        return angle < 20 ? "Siga recto" : angle < 60 ? "Gire ligeramente " + side : angle < 135 ? "Gire " + side : "Gire bruscamente " + side;
    }

    public static String icon(double turn) {
        String side = turn > 0 ? "Right" : "Left";
        double angle = Math.abs(turn);
        return angle < 20 ? "DirectionArrowStraight" : "DirectionArrow" + side + (angle < 60 ? "Soft" : angle < 135 ? "" : "Hard");
    }

    /** A step starting at the place, its stretch of the path starting there. */
    public static JsonObject step(Place place, String instructions, String icon, double meters) {
        JsonObject step = new JsonObject();
        step.addProperty("map", place.map());
        step.addProperty("instructions", instructions);
        step.addProperty("icon", icon);
        step.addProperty("distance", meters);
        JsonArray points = new JsonArray();
        points.add(place.x());
        points.add(place.y());
        step.add("points", points);
        return step;
    }
}
