/*
 * Fills byte arrays of the requested length from one shared SecureRandom; a count of 0 yields an
 * empty array, and a negative count throws.
 */
package com.cytavex.tools.security.utils;

import java.security.SecureRandom;

/**
 * Random material for keys and vectors.
 */
public final class Generator
{
    private static final SecureRandom random = new SecureRandom();

    private Generator()
    {
    }

    public static byte[] randomBytes(int count)
    {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
