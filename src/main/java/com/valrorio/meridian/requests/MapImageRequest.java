/*
 * Downloads a map's image with a Volley GET, writes the raw bytes of the answer to a file in the
 * cache folder, and hands that File to the listener through MeridianRequest's delivery. Delivery
 * is dropped after cancel. The Builder works out the file path from the MapInfo, so setMapInfo
 * must be called before build.
 */
package com.valrorio.meridian.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Downloads a map's image into the app's cache folder and hands on the file.
 */
public class MapImageRequest extends MeridianRequest<File> {

    public static class Builder extends MeridianRequest.Builder<Builder, File> {
        public MapInfo mapInfo;

        public Builder setMapInfo(MapInfo mapInfo) {
            this.mapInfo = mapInfo;
            return this;
        }

        public MapImageRequest build() {
            // The name is "mr_map_" plus the map key's id, so a later download of the same map
            // writes over the earlier file. A null mapInfo throws here.
            File file = new File(Meridian.getShared().context.getCacheDir(), "mr_map_" + mapInfo.getKey().getId());
            return new MapImageRequest(mapInfo.getImageURL(), file, listener, errorListener);
        }
    }

    public final File file;

    public MapImageRequest(String url, File file, Listener<File> listener, ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.file = file;
    }

    @Override
    protected Request<?> createRequest(String url) {
        return new Request<File>(Request.Method.GET, url, this::deliverError) {
            @Override
            protected Response<File> parseNetworkResponse(NetworkResponse response) {
                // If writing the file fails, the IOException becomes a Volley error response, so
                // it reaches deliverError and the error listener instead of the listener.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.data);
                } catch (IOException e) {
                    return Response.error(new VolleyError(e));
                }
                return Response.success(file, null);
            }

            @Override
            protected void deliverResponse(File response) {
                MapImageRequest.this.deliverResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // Every download carries the same editor-token and custom headers as the JSON
                // requests.
                return headers();
            }
        };
    }
}
