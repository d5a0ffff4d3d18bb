/*
 * Declares STREAM as the one play mode a page can have.
 */
package com.mivorio.dev603083.app975210;

/**
 * How the pages play their tracks: streamed by the audio service.
 */
public enum PlayerType {
    STREAM
}
