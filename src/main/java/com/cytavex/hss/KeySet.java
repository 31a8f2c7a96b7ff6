package com.cytavex.hss;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents a set of keys with an optional validity period.
 * 
 */
class KeySet {
    private int version;
    private long timeOffset;
    private long startTime;
    private long endTime;
    private byte[] keyData;

    /**
     * Parse a keyset from a data buffer
     * 
     * @param buffer The buffer
     * @return The parsed keyset or null if buffer is null
     * @throws IOException if there's a parsing problem
     */
    public static KeySet parse(byte[] buffer, boolean oldVersion) throws IOException {
        // Layout, all big-endian: an int version (absent when oldVersion is true, which implies
        // version 0). Version 1 then has three longs (offset, start, end) and version 0 has one
        // long (end). All remaining bytes are key data. For example, version 1 with 40 key bytes
        // is 4 + 24 + 40 = 68 bytes.
        if (buffer == null)
            return null;

        ByteBuffer in = ByteBuffer.wrap(buffer);
        in.order(ByteOrder.BIG_ENDIAN);
        try {
            int version = 0;
            if (!oldVersion)
                version = in.getInt();

            KeySet result = new KeySet();
            result.version = version;
            // Parse version 1 format
            if (version == 1) {
                result.timeOffset = in.getLong();
                result.startTime = in.getLong();
                result.endTime = in.getLong();
            }
            // Parse version 0 format
            else if (version == 0) {
                result.startTime = 0;
                result.endTime = in.getLong();
            }
            else {
                throw new UnsupportedOperationException("Not implemented for version " + version);
            }

            // Parse keys data and set in key set
            byte[] keyData = new byte[in.remaining()];
            in.get(keyData);
            result.keyData = keyData;
            return result;

        } catch (Exception e) {
            // A truncated buffer or an unknown version both reach the caller as IOException.
            throw new IOException("Failed to load keyset", e);
        }

    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public byte[] getKeyData() {
        return this.keyData;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Check if the keyset is still valid according to current time
     * 
     * @return whether or not the keyset is valid
     */
    public boolean isValid() {
        // Check the clock offset only if it was stored (version > 0)
        if (version > 0) {
            // Reject the keyset if the clock offset grew more than one minute beyond the stored one
            long serverTime = HSSClockManager.t().n() - System.currentTimeMillis();
            
            // A smaller offset is never rejected. For example, a stored offset of 5000 and a
            // current offset of 70000 give 70000 > 65000, so the keyset is invalid.
            if(serverTime > timeOffset + 60000L)
                return false;
        }
                

        // Check if the keyset is valid given the startTime & endTime
        final long currentTime = System.currentTimeMillis();
        // A bound of zero or less means no limit on that side. The end bound is exclusive and the
        // start bound is inclusive.
        if ((startTime <= 0 || startTime <= currentTime) && (endTime <= 0 || endTime > currentTime))
            return true;
        else
            return false;
    }

    public byte[] serialize() throws IOException {
        try {
            // 7 * 4 = 28 bytes is exactly one int and three longs (4 + 24).
            ByteBuffer b = ByteBuffer.allocate(keyData.length + 7 * 4);
            b.order(ByteOrder.BIG_ENDIAN);

            // Write data in format version 1
            b.putInt(1);
            // The current clock offset is written, not the parsed timeOffset, so re-serializing
            // resets the baseline used by isValid.
            b.putLong(HSSClockManager.t().n() - System.currentTimeMillis());
            b.putLong(startTime);
            b.putLong(endTime);
            b.put(keyData);
            return b.array();

        } catch (Exception e) {
            throw new IOException("Failed to serialize keyset", e);
        }
    }

}
