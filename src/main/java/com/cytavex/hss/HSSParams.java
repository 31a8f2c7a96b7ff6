package com.cytavex.hss;

/**
 * Options of the HSS SDK. {@link HSSAgent#getParams()} returns the agent's options.
 */
public class HSSParams
{
    /** When set, WidevineDrmHelper keeps and reuses one MediaDrm object. */
    public static boolean cacheMediaDrm = false;

    /** Widevine L3 policy: 0 = L1 only, 1 = L3 may be used when forced. */
    private int widevineL3Policy = 0;

    /**
     * @return the Widevine L3 policy (1 allows L3)
     */
    public int getWidevineL3Policy()
    {
        return widevineL3Policy;
    }
}
