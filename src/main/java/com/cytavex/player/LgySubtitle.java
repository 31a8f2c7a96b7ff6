package com.cytavex.player;

/**
 * One subtitle cue shown by the player engine.
 */
public class LgySubtitle
{
    private final int id;
    private final String text;

    public LgySubtitle(int id, String text)
    {
        this.id = id;
        this.text = text;
    }

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }
}
