/*
 * Builds a directions query URL from the builder's source, destination, transport type and reroute
 * flag, then parses the answer into a DirectionsResponse whose steps get map keys under the
 * request's app key.
 */
package com.valrorio.meridian.requests;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The routes of an app from a map point or a placemark to a placemark, or to the nearest
 * placemark of a type.
 */
public class DirectionsRequest extends MeridianJSONRequest<DirectionsResponse> {

    public static class Builder extends MeridianRequest.Builder<Builder, DirectionsResponse> {
        public EditorKey appKey;
        public DirectionsSource source;
        public DirectionsDestination destination;
        public TransportType transportType;
        public boolean reroute;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }

        public Builder setReroute(boolean reroute) {
            this.reroute = reroute;
            return this;
        }

        public DirectionsRequest build() {
            return new DirectionsRequest(this);
        }
    }

    public final EditorKey appKey;

    public DirectionsRequest(Builder builder) {
        super(url(builder), builder.listener, builder.errorListener);
        // The app key is kept for parse, because each RouteStep builds its map key from the app
        // key's id.
        appKey = builder.appKey;
    }

    public static String url(Builder builder) {
        // The app key, source and destination must be set before build(), because their fields are
        // read here without null checks.
        Uri.Builder url = Uri.parse(locationUrl(builder.appKey.getId()) + "/directions").buildUpon();
        DirectionsSource source = builder.source;
        // A placemark source sends only its id. Otherwise the map id and the point go as from_map,
        // from_x and from_y; for example, x 12.5 and y 40 give from_x=12.5&from_y=40.0.
        if (source.placemarkKey != null) {
            url.appendQueryParameter("from_placemark", source.placemarkKey.getId());
        } else {
            url.appendQueryParameter("from_map", source.mapKey.getId())
                    .appendQueryParameter("from_x", String.valueOf(source.x))
                    .appendQueryParameter("from_y", String.valueOf(source.y));
        }
        // A destination key takes precedence over its type, so only one of to_placemark and
        // to_type is sent.
        if (builder.destination.placemarkKey != null) {
            url.appendQueryParameter("to_placemark", builder.destination.placemarkKey.getId());
        } else {
            url.appendQueryParameter("to_type", builder.destination.placemarkType);
        }
        // The transport is the enum name in lower case, so WALKING gives transport=walking; the
        // parameter is left out when no transport is set.
        if (builder.transportType != null) url.appendQueryParameter("transport", builder.transportType.name().toLowerCase());
        // reroute is always sent and is false unless the builder set it, giving a URL such as
        // .../directions?from_placemark=P1&to_type=exit&transport=walking&reroute=false.
        return url.appendQueryParameter("reroute", String.valueOf(builder.reroute)).build().toString();
    }

    @Override
    protected DirectionsResponse parse(JSONObject json) throws JSONException {
        return DirectionsResponse.fromJSON(json, appKey);
    }
}
