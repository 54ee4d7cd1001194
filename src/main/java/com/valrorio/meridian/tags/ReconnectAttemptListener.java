/*
 * Logs a debug message on each socket reconnect attempt; the event arguments are ignored and no
 * state changes.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

public class ReconnectAttemptListener implements Emitter.Listener {
    public final TagStream stream;

    public ReconnectAttemptListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        TagStream.getLogger().d("Reconnect attempt");
    }
}
