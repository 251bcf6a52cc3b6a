/*
 * One constant, STREAM; there is no other player type to choose.
 */
package com.mivorio.dev413647.app938445;

/**
 * How the pages play tracks: the app has one player, which streams them.
 */
public enum PlayerType {
    STREAM
}
