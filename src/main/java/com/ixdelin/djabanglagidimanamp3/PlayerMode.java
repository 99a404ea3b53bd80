/*
 * Lists the player's remote-audio mode, of which STREAM is the only value.
 */
package com.ixdelin.djabanglagidimanamp3;

/** How the player plays remote audio; the app only streams. */
public enum PlayerMode {
    STREAM
}
