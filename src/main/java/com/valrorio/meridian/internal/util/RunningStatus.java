package com.valrorio.meridian.internal.util;

/**
 * The state of one stage of a load: not started, running, then done, cancelled or failed.
 */
public class RunningStatus {

    public enum State {
        NOT_STARTED,
        RUNNING,
        DONE,
        CANCELLED,
        ERROR
    }

    public State state;
    public Throwable error;

    public RunningStatus() {
        this(false);
    }

    /**
     * A status made as started is already running.
     */
    public RunningStatus(boolean started) {
        state = started ? State.RUNNING : State.NOT_STARTED;
    }

    public void start() {
        state = State.RUNNING;
    }

    public void finish() {
        state = State.DONE;
    }

    public void cancel() {
        state = State.CANCELLED;
    }

    public void error(Throwable error) {
        this.error = error;
        state = State.ERROR;
    }

    public boolean isStarted() {
        return state != State.NOT_STARTED;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }

    public boolean isDone() {
        return state == State.DONE;
    }
}
