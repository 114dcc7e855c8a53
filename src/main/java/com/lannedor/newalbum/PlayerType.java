/*
 * The only playback choice is STREAM, which is also the stored preference's default.
 */
package com.lannedor.newalbum;

/**
 * How tracks are played: streamed by the app's own AudioService.
 */
public enum PlayerType {
    STREAM
}
