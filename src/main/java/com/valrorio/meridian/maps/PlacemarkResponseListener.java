package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;

public class PlacemarkResponseListener implements MeridianRequest.Listener<Placemark> {
    public final PlacemarkMarkerManager manager;

    /**
     * Creates a new PlacemarkResponseListener.  PlacemarkResponseListener is an implementation of {@link MeridianRequest.Listener}
     * and hands a single (Placemark) response to the PlacemarkMarkerManager as a list.
     *
     * @param manager the PlacemarkMarkerManager that receives the placemark.
     */
    public PlacemarkResponseListener(PlacemarkMarkerManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(Placemark response) {
        // A null response is passed on as a null list, not an empty one, so the manager ends the
        // request without starting a marker task.
        ArrayList<Placemark> list = null;
        if (response != null) {
            list = new ArrayList<Placemark>();
            list.add(response);
        }
        manager.onResponse(list);
    }
}
