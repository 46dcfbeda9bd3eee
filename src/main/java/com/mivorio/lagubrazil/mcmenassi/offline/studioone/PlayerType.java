package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * How the player plays its tracks.
 */
public enum PlayerType {
    /**
     * Only streaming is defined, so every player is of this type.
     */
    STREAM
}
