package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.DirectionsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * <p>Calculates a route between a source and destination point.</p>
 */
public class Directions {
    public static final MeridianLogger logger = MeridianLogger.forTag("Directions").andFeature(MeridianLogger.Feature.DIRECTIONS);

    /**
     * Start fires before the request is sent. Canceled fires only from cancel(), and only when a
     * request was pending.
     */
    public interface DirectionsRequestListener {
        void onDirectionsRequestCanceled();
        void onDirectionsRequestComplete(DirectionsResponse directionsResponse);
        void onDirectionsRequestError(Throwable throwable);
        void onDirectionsRequestStart();
    }

    public EditorKey appKey;
    public DirectionsSource source;
    public DirectionsDestination destination;
    public TransportType transportType;
    public boolean rerouteEnabled = false;
    public DirectionsRequestListener listener;
    /**
     * Non-null exactly while a calculation is pending. isCalculating() reads only this field, and
     * cancel() clears it.
     */
    public DirectionsRequest request;

    public Directions(EditorKey appKey, DirectionsSource source, DirectionsDestination destination, TransportType transportType, boolean rerouteEnabled, DirectionsRequestListener listener) {
        this.appKey = appKey;
        this.source = source;
        this.destination = destination;
        this.transportType = transportType;
        this.listener = listener;
        this.rerouteEnabled = rerouteEnabled;
    }

    public static MeridianLogger getLogger() {
        return logger;
    }

    public static DirectionsRequestListener getListener(Directions directions) {
        return directions.listener;
    }

    /**
     * Returns its argument so the call can be used as an expression.
     */
    public static DirectionsRequest setRequest(Directions directions, DirectionsRequest request) {
        directions.request = request;
        return request;
    }

    public static EditorKey getAppKey(Directions directions) {
        return directions.appKey;
    }

    public static DirectionsSource getSource(Directions directions) {
        return directions.source;
    }

    public static DirectionsDestination getDestination(Directions directions) {
        return directions.destination;
    }

    public static TransportType getTransportType(Directions directions) {
        return directions.transportType;
    }

    /**
     * Calculate the directions request.
     */
    public void calculate() {
        logger.d("Calculating directions");
        // A second call while one is pending is reported through onDirectionsRequestError rather
        // than thrown. The pending request is left running.
        if (isCalculating()) {
            listener.onDirectionsRequestError(new Exception("Directions calculation already in progress."));
            return;
        }
        // The listener hears start before the request is built and sent.
        listener.onDirectionsRequestStart();
        // The forwarders route the response and the error back to this instance.
        request = new DirectionsRequest.Builder()
                .setAppKey(appKey)
                .setSource(source)
                .setDestination(destination)
                .setTransportType(transportType)
                .setReroute(rerouteEnabled)
                .setListener(new DirectionsRequestForwarder(this))
                .setErrorListener(new DirectionsErrorForwarder(this))
                .build();
        request.sendRequest();
    }

    /**
     * Cancel a directions request before it has completed.
     */
    public void cancel() {
        // A local copy is used, so the request cancelled is the one that was pending when this
        // call began.
        MeridianRequest request = this.request;
        if (request != null) {
            request.cancel();
            // Cleared so isCalculating() turns false and a new calculate() is accepted. Calling
            // cancel() with nothing pending does nothing and fires no callback.
            this.request = null;
            listener.onDirectionsRequestCanceled();
        }
    }

    /**
     * Gets the destination passed into the directions calculation
     * @return Directions request destination.
     */
    public DirectionsDestination getDestination() {
        return destination;
    }

    /**
     * Check whether or not the directions request is still alive, and processing.
     * @return True if a directions is being calculated, False if not.
     */
    public boolean isCalculating() {
        return request != null;
    }

    public static class Builder {
        public EditorKey appKey;
        public DirectionsSource source;
        public DirectionsDestination destination;
        /**
         * WALKING unless setTransportType is called.
         */
        public TransportType transportType = TransportType.WALKING;
        public boolean rerouteEnabled = false;
        public DirectionsRequestListener listener;

        public Builder() {
        }

        /**
         * Build from an existing directions request,
         * @param d - the existing request to use for setting the values
         */
        public Builder(Directions d) {
            setAppKey(d.appKey);
            setSource(d.source);
            setDestination(d.destination);
            setTransportType(d.transportType);
            setListener(d.listener);
            setReroute(d.rerouteEnabled);
        }

        /**
         * Only appKey, source and destination are checked. Listener and transport type may still
         * be null here.
         */
        public Directions build() {
            if (appKey == null) {
                throw new UnsupportedOperationException("Must call Builder.setApp().");
            }
            if (source == null) {
                throw new UnsupportedOperationException("Must call Builder.setSource().");
            }
            if (destination == null) {
                throw new UnsupportedOperationException("Must call Builder.setDestination().");
            }
            return new Directions(appKey, source, destination, transportType, rerouteEnabled, listener);
        }

        /**
         * Set the application key to pass into the directions calculation.
         * @param appKey - application key to use.
         * @return Builder
         */
        public Builder setAppKey(EditorKey appKey) {
            // Setters reject null at once with IllegalArgumentException. build() reports values
            // never set with UnsupportedOperationException.
            if (appKey == null) {
                throw new IllegalArgumentException("appKey parameter must not be null.");
            }
            this.appKey = appKey;
            return this;
        }

        /**
         *  Set the destination to pass into the directions calculation.
         * @param destination - directions destination.
         * @return Builder
         */
        public Builder setDestination(DirectionsDestination destination) {
            if (destination == null) {
                throw new IllegalArgumentException("destination parameter must not be null.");
            }
            this.destination = destination;
            return this;
        }

        /**
         * REQUIRED. Passes the DirectionsRequestListener object in order to receive callback events for the
         * request.
         * @param listener - DirectionsRequestListener object
         * @return Builder
         */
        public Builder setListener(DirectionsRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setReroute(boolean enabled) {
            this.rerouteEnabled = enabled;
            return this;
        }

        /**
         * Set the source to pass into the directions calculation.
         * @param source - directions source.
         * @return Builder
         */
        public Builder setSource(DirectionsSource source) {
            if (source == null) {
                throw new IllegalArgumentException("source parameter must not be null.");
            }
            this.source = source;
            return this;
        }

        /**
         * Set the transport type to pass into the directions calculation. Defaults to WALKING.
         * @param transportType - directions transport type.
         * @return Builder
         */
        public Builder setTransportType(TransportType transportType) {
            // Unlike the other setters, null is accepted.
            this.transportType = transportType;
            return this;
        }
    }
}
