package com.cytavex.tools.security.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device checks of the security manager. The SDK shipped these in a native library that is not
 * available; these are Java versions of the same checks.
 */
public final class CUtils
{
    /** su binaries and root-manager files outside the places RootDetector looks at. */
    private static final String[] ROOT_FILES = {
            "/sbin/su",
            "/system/sbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/vendor/bin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/cache/su",
            "/data/su",
            "/dev/su",
            "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon",
            "/sbin/.magisk",
            "/cache/.disable_magisk",
            "/data/adb/magisk",
    };

    private CUtils()
    {
    }

    /**
     * Extra root check: true when one of the known su or root-manager files exists.
     */
    public static boolean nCR()
    {
        for (String path : ROOT_FILES)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checksum of a file: SHA-256 of its content, lower-case hex.
     *
     * @throws IOException when the file cannot be read
     */
    public static String nMS(String path) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try
        {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        return toHex(digest.digest());
    }

    static String toHex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
