/*
 * Gson envelope for a JSON object's data array of Web entries, parsed by fromJSON and written back
 * by toString.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.Web;

import java.util.List;

public final class WebWrapper {

	public List<Web> data;

    public WebWrapper() {
    }

    public static WebWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, WebWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
