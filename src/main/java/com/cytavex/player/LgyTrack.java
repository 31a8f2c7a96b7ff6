package com.cytavex.player;

import java.util.HashMap;
import java.util.Map;

/**
 * One track of the opened media, as the player engine reports it.
 */
public class LgyTrack
{
    public enum TrackType
    {
        TYPE_VIDEO,
        TYPE_AUDIO,
        TYPE_DATA,
        TYPE_SUBTITLE
    }

    private final TrackType type;
    private final int index;
    private final Map<String, String> metadata = new HashMap<String, String>();

    public LgyTrack(TrackType type, int index)
    {
        this.type = type;
        this.index = index;
    }

    public TrackType getType()
    {
        return type;
    }

    /**
     * @return the engine's index of the track, the one selectTrack takes
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @param key "language" or "name"
     * @return the value, or null when the track does not have it
     */
    public String getMetadata(String key)
    {
        return metadata.get(key);
    }

    public void setMetadata(String key, String value)
    {
        metadata.put(key, value);
    }
}
