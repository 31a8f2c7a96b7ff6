/*
 * Manages offline Widevine key sets in CryptoManager storage, keyed by the Base64 form of the
 * content's PSSH bytes, and also provides helpers for native library loading and SAX parser setup.
 * savePssh stores a KeySet with a validity window. loadPssh returns its key data only while it is
 * valid and removes it otherwise. removePssh deletes both the current "wdv_ks:" entry and the
 * legacy "wdv:" entry, and on Android 10 and later also removes the MediaDrm offline license.
 * findKeySet reads the current entry first and falls back to the legacy one.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;

import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;

import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

class WidevineOfflineManager
{
    public static SAXParserFactory createSecureSaxParserFactory()
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try
        {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // If the parser implementation rejects a feature, the exception is discarded and the
            // factory is returned with whatever features were applied before it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch(Exception e)
        {
        }

        return factory;
    }

    public static void loadSystemLibrary(String libname)
    {
        System.loadLibrary(libname);
    }

    public static void savePssh(byte[] pssh, byte[] keySetId, long start, long end)
    {
        try
        {
            CryptoManager cm = CryptoManager.getInstance();

            String id = Base64.encodeToString(pssh);

            try
            {
                // A stored key set that is still valid and ends later than the new one is kept.
                // For example, an existing end of 2000 against a new end of 1500 keeps the old
                // entry, while equal ends let the new one overwrite it.
                KeySet previous = findKeySet(id);
                
                if(previous != null && previous.isValid())
                {
                    if(previous.getEndTime() > end)
                    {
                        HSSLog.warn("WidevineOfflineManager", "savePssh: existing key with longer duration available (" + previous.getEndTime() + "), ignore this one: " + end);
                        return;
                    }
                }
            }
            catch(Exception e)
            {
            }

            // Lookup failures are ignored above, so an unreadable previous entry is simply
            // overwritten.
            KeySet keySet = new KeySet();

            keySet.setStartTime(start);
            keySet.setEndTime(end);
            keySet.setKeyData(keySetId);

            // Only the current-format key is written; a legacy "wdv:" entry for the same id stays
            // until removePssh deletes it.
            cm.saveData(keySet.serialize(), "wdv_ks:" + id);
            
            HSSLog.info("WidevineOfflineManager", "savePssh: saved keyset valid from " + start + " to " + end);
        }
        catch(Exception e)
        {
            HSSLog.error("WidevineOfflineManager", "savePssh: exception when trying to save pssh: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean loadLibraryFromAppDir(Context context, String libname)
    {
        {
            String libraryFileName = System.mapLibraryName(libname);

            final String dir = context.getApplicationInfo().nativeLibraryDir + "/";
            // Loads the library by absolute path from the app's native library directory.
            // System.load throws if loading fails, so reaching the return means the library
            // loaded.
            System.load(dir + libraryFileName);
        }

        return true;
    }

    public static byte[] loadPssh(byte[] pssh, MediaDrm drm)
    {
        try
        {
            // The storage key comes from the raw pssh bytes, so the same bytes must be passed here
            // as were given to savePssh.
            KeySet ks = findKeySet(Base64.encodeToString(pssh));

            if(ks == null)
            {
                return null;
            }

            HSSLog.info("WidevineOfflineManager", "loadPssh: found existing keyset valid from " + ks.getStartTime() + " to " + ks.getEndTime());

            if(!ks.isValid())
            {
                HSSLog.warn("WidevineOfflineManager", "loadPssh: existing keyset expired, remove it");
                // Expired entries are deleted before null is returned. This includes the MediaDrm
                // offline license when drm is non-null on Android 10 and later.
                removePssh(pssh, drm);
                return null;
            }

            return ks.getKeyData();
        }
        catch(Exception e)
        {
            HSSLog.error("WidevineOfflineManager", "loadPssh: an exception occurred: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    private static KeySet findKeySet(String id) throws IOException
    {
        CryptoManager cm = CryptoManager.getInstance();

        byte[] rawks = cm.loadData("wdv_ks:" + id, false);
        boolean legacy = false;
        
        // When there is no current-format entry, the id may still be stored under the older
        // prefix; the legacy flag tells KeySet.parse which layout it is reading.
        if(rawks == null)
        {
            legacy = true;
            rawks = cm.loadData("wdv:" + id, false);
        }

        return KeySet.parse(rawks, legacy);
    }

    public static void removePssh(byte[] pssh, MediaDrm drm)
    {
        try
        {
            CryptoManager cm = CryptoManager.getInstance();

            String id = Base64.encodeToString(pssh);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if(drm != null)
                {
                    try
                    {
                        KeySet ks = findKeySet(id);

                        if(ks != null)
                        {
                            // The license is removed before the stored entries are deleted,
                            // because findKeySet needs those entries to supply the key data.
                            drm.removeOfflineLicense(ks.getKeyData());
                        }
                    }
                    catch(Exception e)
                    {
                        HSSLog.error("WidevineOfflineManager", "removePssh: failed to remove offline license");
                    }
                }
            }

            // Both prefixes are deleted whichever one existed, and even if removing the license
            // failed.
            cm.deleteData("wdv_ks:" + id);
            //old, legacy
            cm.deleteData("wdv:" + id);
        }
        catch(Exception e)
        {
            HSSLog.error("WidevineOfflineManager", "removePssh: an exception occurred: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
