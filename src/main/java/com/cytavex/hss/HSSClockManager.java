package com.cytavex.hss;

/**
 * The SDK's clock: device time corrected by the offset to the HSS server's clock, learnt from
 * the Date header of its answers. Short names: t = getInstance, n = getTime.
 */
public class HSSClockManager
{
    /** Offsets closer than this to the current one are taken as the Date header's rounding. */
    private static final long MIN_CORRECTION_MS = 2000L;

    private static final HSSClockManager instance = new HSSClockManager();

    private volatile long offset = 0L;

    private HSSClockManager()
    {
    }

    public static HSSClockManager getInstance()
    {
        return instance;
    }

    public static HSSClockManager t()
    {
        return instance;
    }

    /** @return the corrected time, ms since the epoch */
    public long getTime()
    {
        return System.currentTimeMillis() + offset;
    }

    public long n()
    {
        return getTime();
    }

    /** Takes the server's time (ms since the epoch) as reference. */
    public void setServerTime(long serverTimeMs)
    {
        long newOffset = serverTimeMs - System.currentTimeMillis();
        if (Math.abs(newOffset - offset) >= MIN_CORRECTION_MS)
        {
            HSSLog.debug("HSSClockManager", "server clock offset " + newOffset + " ms");
            offset = newOffset;
        }
    }
}
