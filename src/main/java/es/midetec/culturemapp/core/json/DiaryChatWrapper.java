/*
 * Gson envelope for a JSON object whose data array holds DiaryChat entries; fromJSON parses such
 * text, and toString writes this object back as JSON.
 */
package es.midetec.culturemapp.core.json;

import com.google.gson.Gson;

import es.midetec.culturemapp.core.domain.DiaryChat;

import java.util.List;

public final class DiaryChatWrapper {

	public List<DiaryChat> data;

    public DiaryChatWrapper() {
    }

    public static DiaryChatWrapper fromJSON(String json) {
    	return new Gson().fromJson(json, DiaryChatWrapper.class);
    }
    
	public String toString() {
	        return new Gson().toJson(this);
	}

}
