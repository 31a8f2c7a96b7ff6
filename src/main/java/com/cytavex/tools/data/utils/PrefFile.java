/*
 * Keeps typed preference values (boolean, int, long, string) in an insertion-ordered map and
 * converts them to a byte array and back. The byte constructor parses the whole buffer up front
 * and rejects bad magic, version, entry count or type tags. getData writes the same layout back,
 * so the two must change together. Getters return the caller's default when a key is missing or
 * holds another type, except that getLong also accepts ints. Accessors and getData synchronize on
 * the instance, so one object can be shared between threads.
 */
package com.cytavex.tools.data.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small typed key/value store kept as bytes (the caller stores the bytes). Format: magic
 * "HSSP", version, entry count, then per entry: key, type, value.
 */
public class PrefFile
{
    /**
     * First int of the encoded data; the byte constructor refuses any buffer that does not start
     * with it.
     */
    private static final int MAGIC = 0x48535350; // "HSSP"
    private static final int VERSION = 1;

    /**
     * Tag bytes written before each value. They are part of the stored layout, so renumbering one
     * makes existing data fail to load or load as the wrong type.
     */
    private static final byte TYPE_BOOLEAN = 1;
    private static final byte TYPE_INT = 2;
    private static final byte TYPE_LONG = 3;
    private static final byte TYPE_STRING = 4;

    /**
     * Insertion order decides the order getData writes entries in. Setting an existing key again
     * keeps its place but replaces both value and type.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public PrefFile()
    {
    }

    /**
     * Reads preferences written by {@link #getData()}.
     *
     * @throws IOException when the data is not a preference file or is truncated
     */
    public PrefFile(byte[] data) throws IOException
    {
        if (data == null)
        {
            throw new IOException("no preference data");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Any read past the end throws EOFException, an IOException. For example, a buffer shorter
        // than the four magic bytes fails here, so truncated data is rejected rather than partly
        // loaded.
        if (in.readInt() != MAGIC)
        {
            throw new IOException("not a preference file");
        }
        int version = in.readInt();
        if (version != VERSION)
        {
            throw new IOException("unknown preference file version " + version);
        }
        int count = in.readInt();
        if (count < 0)
        {
            throw new IOException("bad entry count");
        }
        // A key that appears twice is stored by the later entry, because put overwrites the
        // earlier value.
        for (int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            byte type = in.readByte();
            switch (type)
            {
                case TYPE_BOOLEAN:
                    values.put(key, in.readBoolean());
                    break;
                case TYPE_INT:
                    values.put(key, in.readInt());
                    break;
                case TYPE_LONG:
                    values.put(key, in.readLong());
                    break;
                case TYPE_STRING:
                    values.put(key, in.readUTF());
                    break;
                default:
                    throw new IOException("bad entry type " + type);
            }
        }
    }

    /**
     * @return the encoded preferences, or an empty array when there are none
     */
    public synchronized byte[] getData()
    {
        // An empty store yields zero bytes rather than a header with count 0.
        if (values.isEmpty())
        {
            return new byte[0];
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // Worked size for one entry set with setBoolean("a", true): 12 header bytes, plus 3
            // for the key (2-byte length and 1 byte), 1 type byte and 1 value byte, giving 17.
            out.writeInt(values.size());
            for (Map.Entry<String, Object> entry : values.entrySet())
            {
                // writeUTF accepts at most 65535 encoded bytes; a longer key or string makes it
                // throw UTFDataFormatException, which the catch below turns into
                // IllegalStateException.
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Boolean)
                {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                }
                else if (value instanceof Integer)
                {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                }
                else if (value instanceof Long)
                {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                }
                else
                {
                    // Any value that is not Boolean, Integer or Long is written as its
                    // String.valueOf text and reads back as a String.
                    out.writeByte(TYPE_STRING);
                    out.writeUTF(String.valueOf(value));
                }
            }
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // writing to memory does not fail
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean contains(String key)
    {
        return values.containsKey(key);
    }

    public synchronized void remove(String key)
    {
        values.remove(key);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = values.get(key);
        // A value of another type gives the default. For example, after setInt("x", 1),
        // getBoolean("x", false) returns false.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public synchronized void setBoolean(String key, boolean value)
    {
        values.put(key, value);
    }

    public synchronized int getInt(String key, int defaultValue)
    {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public synchronized void setInt(String key, int value)
    {
        values.put(key, value);
    }

    public synchronized long getLong(String key, long defaultValue)
    {
        Object value = values.get(key);
        if (value instanceof Long)
        {
            return (Long) value;
        }
        // Ints widen to long, so after setInt("n", 5), getLong("n", 0) returns 5. getInt on a
        // stored Long still returns the default.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public synchronized void setLong(String key, long value)
    {
        values.put(key, value);
    }

    public synchronized void setString(String key, String value)
    {
        values.put(key, value);
    }

    /**
     * @return the value as text, or null when the key is missing
     */
    public synchronized String getValueString(String key)
    {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
