/*
 * fromJSON uses Gson to fill the data list of Info from a JSON object's data array; toString
 * produces JSON the same way.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.Info;

import java.util.List;

public final class InfoWrapper {

	public List<Info> data;

    public InfoWrapper() {
    }

    public static InfoWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, InfoWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
