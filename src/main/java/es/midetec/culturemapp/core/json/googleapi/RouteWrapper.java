package es.midetec.culturemapp.core.json.googleapi;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.googleapi.Route;

import java.util.List;

/**
 * Clase para mapear los datos de una ruta de Google.
 */
public class RouteWrapper {
    public List<Route> routes;

    /**
     * Returns null when json is null or empty; a response without a routes key leaves routes null.
     */
    public static RouteWrapper fromJSON(String json) {
        return new Gson().fromJson(json, RouteWrapper.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
