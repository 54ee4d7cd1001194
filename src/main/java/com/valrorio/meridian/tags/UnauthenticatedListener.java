/*
 * When the server rejects authentication, marks the stream unauthenticated and resets every
 * subscription, so each is sent again after a later successful authentication.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

public class UnauthenticatedListener implements Emitter.Listener {
    public final TagStream stream;

    public UnauthenticatedListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        TagStream.getLogger().d("unauthenticated");
        TagStream.getAuthenticated(stream).set(false);
        for (TagStream.Subscription s : TagStream.getSubscriptions(stream)) {
            s.reset();
        }
    }
}
