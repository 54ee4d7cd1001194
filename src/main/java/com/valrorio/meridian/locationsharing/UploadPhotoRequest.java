/*
 * Uploads the current user's photo as a multipart PUT through Volley. The Builder resolves the
 * endpoint from the shared LocationSharing user, the constructor prefixes the API base URL and
 * wraps the error listener in PhotoUploadErrorListener, and enqueue adds the request to the shared
 * queue. When Volley sends it, getBody reads the image from its URI, scales it so the longer side
 * is 500 pixels, JPEG-encodes it and wraps it in a multipart body, while getHeaders adds the
 * user's Authorization header. A successful response reaches the listener only as a completion
 * signal carrying null.
 */
package com.valrorio.meridian.locationsharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class UploadPhotoRequest extends Request {

    public static final MeridianLogger logger = MeridianLogger.forTag("UploadPhotoRequest").andFeature(MeridianLogger.Feature.LOCATION_SHARING);

    public String endpoint;
    public Context context;
    public Uri photoUri;
    public MeridianRequest.Listener<String> listener;
    public MeridianRequest.ErrorListener errorListener;
    /**
     * Replaced on each getBody call; getBodyContentType reads whichever builder getBody made last.
     */
    public MultipartBuilder multipart = new MultipartBuilder();

    public static class Builder {
        public Uri photoUri;
        public MeridianRequest.Listener<String> listener;
        public MeridianRequest.ErrorListener errorListener;
        public Context context;

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<String> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * A current user must be set in LocationSharing, otherwise getKey fails with a
         * NullPointerException. Example: key "abc" gives "/users/abc/image", and the full URL
         * becomes the API base plus "/api/sharing/users/abc/image".
         */
        public UploadPhotoRequest build() {
            String endpoint = "/users/$user_id/image";
            endpoint = endpoint.replace("$user_id", LocationSharing.shared().getCurrentUser().getKey());
            return new UploadPhotoRequest(context, endpoint, photoUri, listener, errorListener);
        }
    }

    public UploadPhotoRequest(Context context, String endpoint, Uri photoUri, MeridianRequest.Listener<String> listener, MeridianRequest.ErrorListener errorListener) {
        // Volley gets the wrapper, so a server response body is logged before the caller's error
        // listener runs.
        super(Request.Method.PUT, Meridian.getShared().getAPIBaseUri() + "/api/sharing" + endpoint, new PhotoUploadErrorListener(errorListener));
        this.context = context;
        this.endpoint = endpoint;
        this.photoUri = photoUri;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public Request enqueue() {
        Meridian.getShared().getRequestQueue().add(this);
        return this;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            return Response.success(json, getCacheEntry());
        } catch (UnsupportedEncodingException e) {
            logger.e("Error parsing response", e);
            return null;
        }
    }

    @Override
    public void deliverResponse(Object response) {
        // The parsed body is not passed on; the listener always receives null.
        if (listener != null) {
            listener.onResponse(null);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A fresh builder on every call means each call assembles its body from the start.
            multipart = new MultipartBuilder();
            multipart.begin();

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
            float maxDimension = 500;
            // Example: a 2000x1000 image gives scale 0.25 and becomes 500x250; a 250x100 image
            // gives scale 2 and becomes 500x200, so small images are enlarged.
            float scale = maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
            multipart.addPart("image_url", is, "image/jpg", true);
            multipart.finish();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            multipart.writeTo(bos);

            return bos.toByteArray();
        } catch (IOException e) {
            logger.e("Error reading image");
        }
        return null;
    }

    @Override
    public String getBodyContentType() {
        return multipart.getContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's base getHeaders returns an immutable empty map, so an empty result is swapped
        // for a HashMap before the put.
        Map<String, String> headers = super.getHeaders();

        if (headers == null
                || headers.isEmpty()) {
            headers = new HashMap<String, String>();
        }

        // The current user is read at send time, not when the request was built.
        headers.put("Authorization", SharingRequest.authorization(LocationSharing.shared().getCurrentUser()));

        return headers;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // Zero initial timeout, up to two retries and a backoff multiplier of 1.
        return new DefaultRetryPolicy(0, 2, 1.0F);
    }

    @Override
    public int getMethod() {
        return Request.Method.PUT;
    }

    public static MeridianLogger getLogger() {
        return logger;
    }
}
