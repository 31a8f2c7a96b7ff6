package com.cytavex.tools.security;

import android.content.Context;

import com.cytavex.hss.HSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Storage of the SDK's security files and data entries, in the app's private files directory
 * ("hss"). Each stored file starts with the SHA-256 digest of its content, so a damaged file reads
 * as missing instead of as wrong data; writeFile keeps a backup copy that readFile can fall back
 * to. Also encrypts with a server's RSA public key.
 */
public class CryptoManager
{
    private static final String TAG = "CryptoManager";
    private static final String BACKUP_SUFFIX = ".bak";
    private static final int DIGEST_LENGTH = 32;

    private static CryptoManager instance;

    private final File dir;

    private CryptoManager(Context context)
    {
        dir = new File(context.getApplicationContext().getFilesDir(), "hss");
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            HSSLog.error(TAG, "could not create " + dir);
        }
    }

    public static synchronized void initialize(Context context)
    {
        if (instance == null)
        {
            instance = new CryptoManager(context);
        }
    }

    public static CryptoManager getInstance()
    {
        return instance;
    }

    public boolean fileExists(String name)
    {
        return new File(dir, name).isFile();
    }

    /**
     * @param backup read the backup copy instead of the main file
     * @return the content, or null when the file is missing or damaged
     */
    public synchronized byte[] readFile(String name, boolean backup)
    {
        return read(new File(dir, backup ? name + BACKUP_SUFFIX : name));
    }

    /**
     * Writes the file and its backup copy.
     *
     * @return false when the main file could not be written
     */
    public synchronized boolean writeFile(byte[] data, String name)
    {
        boolean ok = write(new File(dir, name), data);
        if (ok)
        {
            write(new File(dir, name + BACKUP_SUFFIX), data);
        }
        return ok;
    }

    /** Deletes the file and its backup copy. */
    public synchronized boolean deleteFile(String name)
    {
        boolean main = new File(dir, name).delete();
        new File(dir, name + BACKUP_SUFFIX).delete();
        return main;
    }

    /** Stores a data entry under a key (any text). */
    public synchronized void saveData(byte[] data, String key) throws IOException
    {
        if (!write(dataFile(key), data))
        {
            throw new IOException("could not save data entry");
        }
    }

    /**
     * @param backup unused for data entries, which have no backup copy
     * @return the entry, or null when there is none
     */
    public synchronized byte[] loadData(String key, boolean backup)
    {
        return read(dataFile(key));
    }

    public synchronized void deleteData(String key)
    {
        dataFile(key).delete();
    }

    /**
     * Encrypts with an RSA public key (PKCS#1 v1.5 padding).
     *
     * @return the cipher text, or null when the key cannot encrypt this data
     */
    public byte[] encrypt(byte[] data, PublicKey key)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            HSSLog.error(TAG, "RSA encryption failed: " + e.getMessage());
            return null;
        }
    }

    private File dataFile(String key)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder("data_");
            for (byte b : digest)
            {
                name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return new File(dir, name.toString());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File file)
    {
        if (!file.isFile())
        {
            return null;
        }
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            byte[] content = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < content.length && (read = in.read(content, offset, content.length - offset)) > 0)
            {
                offset += read;
            }
            if (offset != content.length || content.length < DIGEST_LENGTH)
            {
                HSSLog.warn(TAG, "truncated file " + file.getName());
                return null;
            }
            byte[] digest = Arrays.copyOfRange(content, 0, DIGEST_LENGTH);
            byte[] data = Arrays.copyOfRange(content, DIGEST_LENGTH, content.length);
            if (!MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(data)))
            {
                HSSLog.warn(TAG, "damaged file " + file.getName());
                return null;
            }
            return data;
        }
        catch (Exception e)
        {
            HSSLog.warn(TAG, "could not read " + file.getName() + ": " + e.getMessage());
            return null;
        }
        finally
        {
            close(in);
        }
    }

    private static boolean write(File file, byte[] data)
    {
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(tmp);
            out.write(MessageDigest.getInstance("SHA-256").digest(data));
            out.write(data);
            out.close();
            out = null;
            if (!tmp.renameTo(file))
            {
                file.delete();
                if (!tmp.renameTo(file))
                {
                    throw new IOException("rename failed");
                }
            }
            return true;
        }
        catch (Exception e)
        {
            HSSLog.error(TAG, "could not write " + file.getName() + ": " + e.getMessage());
            tmp.delete();
            return false;
        }
        finally
        {
            close(out);
        }
    }

    private static void close(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
