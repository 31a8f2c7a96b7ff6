package com.cytavex.hss;

/**
 * Player states, in the engine's numbering (LgyPlayerBackend maps the engine's int by ordinal).
 * The order matters to the ads SDK: every state before OPEN is "not loaded yet" (an ERROR while
 * opening must reach it, so ERROR comes before OPEN), OPEN is loaded and not playing (also
 * paused), COMPLETED is after the end, and every state from PLAYING on counts as playing.
 */
public enum PlayerState
{
    UNINITIALIZED,
    INITIALIZED,
    ERROR,
    OPENING,
    OPEN,
    COMPLETED,
    PLAYING,
    BUFFERING,
    SEEKING
}
