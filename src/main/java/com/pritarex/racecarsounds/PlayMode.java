package com.pritarex.racecarsounds;

/**
 * How a remote track is played by default: streamed as it plays, or downloaded first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
