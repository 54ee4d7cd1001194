/*
 * On socket disconnect, marks the stream unauthenticated and resets every subscription, so the
 * next authenticate and subscribe cycle sends them all again.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

public class DisconnectListener implements Emitter.Listener {
    public final TagStream stream;

    public DisconnectListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        TagStream.getLogger().d("Disconnected");
        TagStream.getAuthenticated(stream).set(false);
        for (TagStream.Subscription subscription : TagStream.getSubscriptions(stream)) {
            subscription.reset();
        }
    }
}
