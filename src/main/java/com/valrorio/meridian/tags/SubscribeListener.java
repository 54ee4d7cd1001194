/*
 * On successful authentication, marks the stream authenticated and emits a subscribe event for
 * every subscription not yet marked subscribed.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

public class SubscribeListener implements Emitter.Listener {
    public final TagStream stream;

    public SubscribeListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        TagStream.getAuthenticated(stream).set(true);

        for (TagStream.Subscription s : TagStream.getSubscriptions(stream)) {
            s.subscribe(TagStream.getSocket(stream));
        }
    }
}
