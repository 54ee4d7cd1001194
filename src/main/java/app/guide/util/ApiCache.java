package app.guide.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Respuestas del modo mock (App.isMockMode), guardadas en res/raw/api_cache.json bajo la clave de la
 * peticion sin la direccion del servidor, por ejemplo "&command=getSalas&eventID=...&idioma=es&id=...".
 */
public final class ApiCache {

    private static JsonObject responses;

    /**
     * Cuerpo guardado para la clave, o "" si no hay ninguno.
     */
    public static synchronized String getResponse(String key) {
        if (responses == null) {
            try (Reader reader = new InputStreamReader(App.getComponent(Context.class).getResources()
                    .openRawResource(R.raw.api_cache), StandardCharsets.UTF_8)) {
                responses = new Gson().fromJson(reader, JsonObject.class);
            } catch (IOException e) {
                return "";
            }
        }
        String query = key.substring(key.indexOf('?') + 1);
        return responses.has(query) ? responses.get(query).toString() : "";
    }
}
