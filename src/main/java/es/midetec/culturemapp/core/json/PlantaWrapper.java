/*
 * Gson envelope whose data array is read as a list of Obra; fromJSON parses JSON text, and
 * toString writes this wrapper back out.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.Obra;

import java.util.List;

public final class PlantaWrapper {

	public List<Obra> data;

    public PlantaWrapper() {
    }

    public static PlantaWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, PlantaWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
