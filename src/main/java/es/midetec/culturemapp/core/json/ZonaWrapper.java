/*
 * Gson envelope that reads a JSON object's data array into a list of Sala; toString turns the
 * wrapper back into JSON.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.Sala;

import java.util.List;

public final class ZonaWrapper {

	public List<Sala> data;

    public ZonaWrapper() {
    }

    public static ZonaWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, ZonaWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
