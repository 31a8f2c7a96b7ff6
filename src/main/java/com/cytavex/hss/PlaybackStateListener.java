package com.cytavex.hss;

/**
 * Reports player activity and content readiness, each as the new boolean value.
 */
interface PlaybackStateListener
{
    /**
     * Indicate a change in player active state.
     *
     * @param active new player active state
     */
    void onActiveChanged(boolean active);

    /**
     * Indicate a change in content ready state.
     *
     * @param ready new content ready state
     */
    void onReadyChanged(boolean ready);
}
