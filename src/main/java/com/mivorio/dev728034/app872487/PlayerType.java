package com.mivorio.dev728034.app872487;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
