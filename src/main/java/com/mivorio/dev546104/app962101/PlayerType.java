/*
 * A single constant, so the audio screens have one playback path.
 */
package com.mivorio.dev546104.app962101;

/**
 * How the audio screens play podcast episodes: streamed from the network.
 */
public enum PlayerType {
    STREAM
}
