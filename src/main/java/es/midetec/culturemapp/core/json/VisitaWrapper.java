/*
 * Reads a JSON object whose data array holds Visita entries through Gson in fromJSON, and writes
 * it back out as JSON in toString.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.Visita;

import java.util.List;

public final class VisitaWrapper {

	public List<Visita> data;

    public VisitaWrapper() {
    }

    public static VisitaWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, VisitaWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
