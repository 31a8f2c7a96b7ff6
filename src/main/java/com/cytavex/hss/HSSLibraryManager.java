package com.cytavex.hss;

/**
 * State of the SDK as a whole. Once blocked (rooted device without permission, or blocked by the
 * HSS server), every player stops and no playback starts again in this process. A block asked for
 * before the manager exists waits in blockPending.
 */
public class HSSLibraryManager
{
    static volatile boolean blockPending = false;

    private static HSSLibraryManager instance;

    private volatile boolean blocked = false;

    private HSSLibraryManager()
    {
    }

    static synchronized HSSLibraryManager initialize()
    {
        if (instance == null)
        {
            instance = new HSSLibraryManager();
            if (blockPending)
            {
                blockPending = false;
                instance.block();
            }
        }
        return instance;
    }

    /** @return the manager, or null before the agent is initialized */
    static HSSLibraryManager getInstance()
    {
        return instance;
    }

    void block()
    {
        blocked = true;
        HSSLog.warn("HSSLibraryManager", "library blocked");
        HSSPlayer.stopAll(HSSPlayer.ERROR_BLOCKED);
    }

    public boolean isBlocked()
    {
        return blocked;
    }
}
