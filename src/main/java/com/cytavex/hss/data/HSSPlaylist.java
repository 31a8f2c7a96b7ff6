package com.cytavex.hss.data;

import java.util.ArrayList;

/**
 * Items of a player view, played in order.
 */
public class HSSPlaylist
{
    /** Told when an item is added. */
    public interface Listener
    {
        void onItemAdded(HSSPlaylist playlist, HSSPlaylistItem item);
    }

    private final ArrayList<HSSPlaylistItem> items = new ArrayList<HSSPlaylistItem>();
    private Listener listener;

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /** @return the number of items */
    public int size()
    {
        return items.size();
    }

    /** Adds an item at the end. */
    public void add(HSSPlaylistItem item)
    {
        items.add(item);
        if (listener != null)
        {
            listener.onItemAdded(this, item);
        }
    }

    public HSSPlaylistItem get(int index)
    {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }
}
