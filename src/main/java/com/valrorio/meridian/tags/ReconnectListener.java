/*
 * Logs a debug message when the socket reconnects; the event arguments are ignored and no state
 * changes.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

public class ReconnectListener implements Emitter.Listener {
    public final TagStream stream;

    public ReconnectListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        TagStream.getLogger().d("Reconnected");
    }
}
