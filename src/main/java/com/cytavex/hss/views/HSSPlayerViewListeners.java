package com.cytavex.hss.views;

import com.cytavex.hss.data.HSSPlaylistItem;

/**
 * Listeners of HSSPlayerView.
 */
public class HSSPlayerViewListeners
{
    /** The user asked to close the player (close button). */
    public interface OnCloseEventListener
    {
        void onClose();
    }

    /** The view opens a playlist item. */
    public interface OnOpenItemListener
    {
        void onOpenItem(HSSPlaylistItem item);
    }
}
