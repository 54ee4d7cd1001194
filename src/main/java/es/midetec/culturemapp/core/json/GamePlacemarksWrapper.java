/*
 * Gson envelope whose data field holds a list of GamePlacemarks; fromJSON reads a JSON object with
 * that field, and toString serializes it back to JSON.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.riabilbao.core.domain.GamePlacemarks;

import java.util.List;

public final class GamePlacemarksWrapper {

	public List<GamePlacemarks> data;

    public GamePlacemarksWrapper() {
    }

    public static GamePlacemarksWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, GamePlacemarksWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
