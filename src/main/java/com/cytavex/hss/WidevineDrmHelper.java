/*
 * Manages one process-wide helper around the platform MediaDrm API for the DRM scheme identified
 * by widevineUuid. The constructor creates a long-lived MediaDrm that answers property queries
 * such as security level and unique IDs. createMediaDrm builds separate, configured objects for
 * callers; these may be cached, and releaseMediaDrm then keeps the cached one open. forceL3 and
 * forceL1 change shared flags that affect both the long-lived object and any MediaDrm created
 * afterwards, and they clear the cache so the change takes effect. A persisted L3 fallback flag is
 * kept as a file through CryptoManager.
 */
package com.cytavex.hss;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cytavex.tools.security.CryptoManager;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
class WidevineDrmHelper {
    private final static String HSSDRM_TAG = "WidevineDrmHelper";
    private boolean supported = false;
    private boolean forceL3Security = false;

    public static WidevineDrmHelper instance;

    static UUID widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    private MediaDrm mediaDrm = null;

    /**
     * Set only by forceL3 and forceL1; isL3Enabled combines it with level1Active and the agent's
     * L3 policy.
     */
    private boolean l3Enabled;
    private Object drmLock = new Object();

    private boolean level1Active = false;

    private static Object instanceLock = new Object();

    /**
     * instanceLock ensures concurrent first calls build only one helper; the constructor's
     * MediaDrm creation runs inside that lock on the calling thread.
     */
    public static WidevineDrmHelper getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new WidevineDrmHelper();
            }
        }
        return instance;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    /**
     * Reused by createMediaDrm when HSSParams.cacheMediaDrm is set; forceL3 and forceL1 clear it
     * so a new object picks up the changed security level.
     */
    private MediaDrm cachedMediaDrm = null;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private WidevineDrmHelper() {

        // supported becomes true only on KITKAT or later, and it is cleared again if the MediaDrm
        // cannot be created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            supported = true;
        }

        if (supported) {

            // The runnable is invoked directly below, not posted, so creation happens
            // synchronously on the constructing thread; notifyAll wakes any thread waiting on this
            // helper's monitor once creation has finished or failed.
            Runnable createRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (WidevineDrmHelper.this) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                HSSLog.debug(HSSDRM_TAG, "creating MediaDRM object for widevine");
                                mediaDrm = new MediaDrm(widevineUuid);

                                HSSLog.debug(HSSDRM_TAG, "creating MediaDRM object for widevine - created");

                                // Recorded once at creation; forceL3 and forceL1 later overwrite
                                // it without re-reading the property.
                                level1Active = isSecurityLevel1();

                                HSSLog.debug(HSSDRM_TAG, "creating MediaDRM object for widevine - done");
                            } else {
                                supported = false;
                            }
                        } catch (Exception e) {
                            supported = false;
                        }

                        WidevineDrmHelper.this.notifyAll();
                    }
                }
            };

            Looper mainLooper = Looper.getMainLooper();
            mainLooper.myLooper();

            createRunnable.run();
        }

    }

    /**
     * The flag is persisted as the presence of the drmWidevineL3Fallback file; enabling writes it
     * only when absent, and disabling deletes it. drmLock keeps this consistent with
     * isL3FallbackSet.
     */
    void setL3Fallback(boolean enabled) {
        synchronized (drmLock) {
            if (enabled) {
                if (!isL3FallbackSet()) {
                    CryptoManager.getInstance().writeFile("1".getBytes(), "drmWidevineL3Fallback");
                }
            } else
                CryptoManager.getInstance().deleteFile("drmWidevineL3Fallback");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    boolean isSecurityLevel1() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                // Compares case-insensitively against "L1"; any failure, including a null mediaDrm
                // or a null property, returns false.
                return "L1".equals(mediaDrm.getPropertyString("securityLevel").toUpperCase());
            } catch (Exception e) {

            }
        }
        return false;
    }

    boolean isL3FallbackSet() {
        synchronized (drmLock) {
            return CryptoManager.getInstance().fileExists("drmWidevineL3Fallback");
        }
    }


    /**
     * forceL3Security becomes true whatever the argument, so every MediaDrm created afterwards is
     * asked for L3; the argument only sets l3Enabled.
     */
    void forceL3(boolean forceL3) {
        cachedMediaDrm = null;

        forceL3Security = true;
        l3Enabled = forceL3;
        level1Active = false;

        if (null != mediaDrm) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    HSSLog.debug(HSSDRM_TAG, "forcing Widevine L3");
                    mediaDrm.setPropertyString("securityLevel", "L3");
                }
            } catch (Exception e) {

            }
        }
    }

    boolean isL3Enabled() {
        // Example: after forceL3(true) with policy 1 this returns true; after forceL1 it returns
        // false because level1Active is true.
        if (!level1Active && HSSAgent.getParams().getWidevineL3Policy() == 1 && l3Enabled)
            return true;
        return false;

    }

    boolean isLevel1Active() {
        return level1Active;
    }

    public MediaDrm createMediaDrm() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                // A cached object is returned as it is, without reapplying the properties below.
                if (cachedMediaDrm != null)
                    return cachedMediaDrm;

                HSSLog.debug(HSSDRM_TAG, "creating new MediaDRM object for widevine, from main thread? "
                        + (Looper.myLooper() == Looper.getMainLooper()));

                MediaDrm result = new MediaDrm(widevineUuid);

                HSSLog.debug(HSSDRM_TAG, "creating new MediaDRM object for widevine - done");

                // Each property is set in its own try, so an unsupported one stops neither the
                // others nor the creation.
                try {
                    result.setPropertyString("sessionSharing", "enable");
                } catch (Exception e) {

                }

                try {
                    result.setPropertyString("privacyMode", "disable");
                } catch (Exception e) {

                }

                if (forceL3Security) {
                    try {
                        result.setPropertyString("securityLevel", "L3");
                    } catch (Exception e) {

                    }
                }

                if (HSSParams.cacheMediaDrm) {
                    cachedMediaDrm = result;
                }

                return result;
            } else {
                supported = false;
                return null;
            }
        } catch (Exception e) {
            // A failed construction marks the helper unsupported for all later isSupported calls
            // and returns null.
            supported = false;
        }

        return null;
    }

    public void forceL1() {
        cachedMediaDrm = null;

        forceL3Security = false;
        l3Enabled = false;
        level1Active = true;

        if (null != mediaDrm) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    HSSLog.debug(HSSDRM_TAG, "forcing Widevine L1");
                    mediaDrm.setPropertyString("securityLevel", "L1");
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Calls forceL3(false): later MediaDrm objects are still requested at L3, but isL3Enabled
     * returns false.
     */
    public void resetSecurityLevel() {
        forceL3(false);
    }

    public byte[] getDeviceUniqueId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return null;

        byte[] result = null;
        try {
            // Read from the long-lived object; null when that object was never created or the
            // property is unavailable.
            result = mediaDrm.getPropertyByteArray("deviceUniqueId");
        } catch (Exception e) {

        }
        return result;
    }

    public byte[] getProvisioningUniqueId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }
        byte[] result = null;
        try {
            result = mediaDrm.getPropertyByteArray("provisioningUniqueId");
        } catch (Exception e) {

        }
        return result;
    }


    public boolean isSupported() {
        return supported;
    }

    public void releaseMediaDrm(MediaDrm mediaDrm) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                HSSLog.debug(HSSDRM_TAG, "widevine: releasing MediaDrm");
                // The cached object is left open so later createMediaDrm calls can keep returning
                // it.
                if (mediaDrm == cachedMediaDrm) {
                    return;
                } else {
                    mediaDrm.release();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Null when construction failed or the platform is older than JELLY_BEAN_MR2.
     */
    public MediaDrm getMediaDrm() {
        return mediaDrm;
    }

}
