package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Receives a background task's result on the main thread. A task that found nothing calls
 * trackInfoError, which by default hands on a null result.
 */
public interface ICallback<T> {
    void handleResult(T result);

    /**
     * This passes null, so any handleResult that relies on this default must accept a null result.
     */
    default void trackInfoError() {
        handleResult(null);
    }

    default void onCancelled() {
    }
}
