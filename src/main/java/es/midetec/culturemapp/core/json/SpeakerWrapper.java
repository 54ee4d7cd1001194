/*
 * Gson envelope mapping a JSON object's data array to a list of Speaker; fromJSON parses it, and
 * toString serializes the wrapper again.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.Speaker;

import java.util.List;

public final class SpeakerWrapper {

	public List<Speaker> data;

    public SpeakerWrapper() {
    }

    public static SpeakerWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, SpeakerWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
