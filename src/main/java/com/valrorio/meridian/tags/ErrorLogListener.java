/*
 * Logs a warning when the socket emits an error event, without reading the event's arguments.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

public class ErrorLogListener implements Emitter.Listener {
    public final TagStream stream;

    public ErrorLogListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        TagStream.getLogger().w("Error");
    }
}
