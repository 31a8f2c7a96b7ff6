package com.cytavex.hss;

/**
 * Look of the subtitles the player draws into its subtitles container.
 */
public class HSSSubtitleStyle
{
    public int textColor = 0xFFFFFFFF;
    public int backgroundColor = 0x99000000;
    public float textSizeSp = 18f;
}
