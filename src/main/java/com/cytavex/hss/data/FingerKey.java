package com.cytavex.hss.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Fingerprint of one system file: its path, checksum and size. Stored by Java serialization.
 */
public class FingerKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String path;
    private final String checksum;
    private final long size;

    public FingerKey(String path, String checksum, long size)
    {
        this.path = path;
        this.checksum = checksum;
        this.size = size;
    }

    /** @return the file path */
    public String getKey()
    {
        return path;
    }

    /** @return the checksum, hex */
    public String getValue()
    {
        return checksum;
    }

    public long getSize()
    {
        return size;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("file", path);
        json.put("checksum", checksum);
        json.put("size", size);
        return json;
    }
}
