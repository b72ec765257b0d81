/*
 * A single constant: STREAM is the only value this type can hold.
 */
package com.mivorio.dev905094.app1036756;

/**
 * How the screens play their tracks. STREAM: through AudioService, which plays assets, cached
 * files and stream urls with MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
