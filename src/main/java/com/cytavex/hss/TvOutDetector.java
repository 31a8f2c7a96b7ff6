/*
 * Detects whether video is being sent to an external TV or HDMI display. The constructor probes
 * once for one of several mechanisms, and later queries ask that mechanism on demand. detectDevice
 * tries classes looked up by name through reflection, system properties read through a reflective
 * SystemProperties.get, and a sysfs switch file. It records the outcome as a numeric deviceType
 * and, for class-based probes, a reflective class and instance. isTvOutputOn and isTvOutputGoing
 * branch on that stored deviceType, and every failure along the way is swallowed and reads as no
 * output.
 */
package com.cytavex.hss;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class TvOutDetector implements ServiceConnection {

    /**
     * Detection result: -1 when no probe matched, otherwise the code of the last probe in
     * detectDevice that succeeded; every query method branches on it.
     */
    private int deviceType = -1;
    /**
     * Set only by the three reflection probes (codes 0, 6, 4); property and file probes leave
     * these as an earlier probe set them, possibly null.
     */
    private Class deviceClass = null;
    private Object deviceInstance = null;
    
    private static TvOutDetector instance;
    
    private TvOutDetector(Context context) {
        detectDevice();
    }

    /**
     * Creates the shared detector on the first call and runs detection then; the context passed on
     * later calls has no effect, and detection is not repeated.
     */
    public static TvOutDetector getInstance(Context context) {
        if (instance == null)
            instance = new TvOutDetector(context);
        return instance;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * Runs every probe in sequence without stopping at the first match, so a later success
     * overwrites deviceType. For example, a device where the code-0 class loads and
     * sys.HdmiAttached is non-empty ends with deviceType 2. Each probe signals failure by
     * throwing, and the empty catch moves on to the next.
     */
    private void detectDevice() {
        try {
            deviceClass = Class.forName("android.hardware.TvOut");
            deviceInstance = deviceClass.newInstance();
            deviceType = 0;
            HSSLog.debug("TvOutUtils", "device type samsung");
        } catch (Exception e) {
        }
        try {
            deviceClass = Class.forName("android.hardware.TvoutSystem");
            deviceInstance = deviceClass.newInstance();
            deviceType = 6;
            HSSLog.debug("TvOutUtils", "device type samsung10");
        } catch (Exception e) {
        }
        try {
            deviceClass = Class.forName("android.media.HDMINative");
            deviceInstance = deviceClass.newInstance();
            deviceType = 4;
            HSSLog.debug("TvOutUtils", "device type LG");
        } catch (Exception e) {
        }
        try {
            
            // SystemProperties.get(String) is reached by reflection; a null or empty value means
            // the property is absent, and that is turned into an exception so the catch skips this
            // probe.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", Class.forName("java.lang.String"));
            String hdmiState = (String)getMethod.invoke(null, "service.hdmi.changestate");
            if ( (hdmiState == null) || (hdmiState.length() == 0) ){
                throw new Exception("not sony ericsson");
            }
            deviceType = 1;
            HSSLog.debug("TvOutUtils", "device type sony");
        } catch (Exception e) {
        }
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", Class.forName("java.lang.String"));
            String hdmiState = (String)getMethod.invoke(null, "sys.HdmiAttached");
            if ( (hdmiState == null) || (hdmiState.length() == 0) ){
                throw new Exception("not motorola");
            }
            deviceType = 2;
            HSSLog.debug("TvOutUtils", "device type motorola");
        } catch (Exception e) {
        }
        try {
            // Matches on the file merely existing; its contents are read later, in isTvOutputOn.
            File xoomTvOut = new File("/sys/class/switch/hdmi/state");
            if (!xoomTvOut.exists()) {
                throw new Exception("");
            }
            deviceType = 5;
            HSSLog.debug("TvOutUtils", "device type xoom");
        } catch (Exception e) {
        }
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", Class.forName("java.lang.String"));
            String hdmiState = (String)getMethod.invoke(null, "archos.tvOutState");
            if ( (hdmiState == null) || (hdmiState.length() == 0) ){
                throw new Exception("not archos");
            }
            deviceType = 3;
            HSSLog.debug("TvOutUtils", "device type archos");
        } catch (Exception e) {
        }
    }

    /**
     * Asks the mechanism chosen at detection whether output is active: reflective calls for codes
     * 0, 6 and 4, system property values for 1, 2 and 3, and sysfs file contents for 2 and 5. Any
     * exception, or deviceType -1, yields false.
     */
    public boolean isTvOutputOn() {    
        boolean ret = false;
        
        try {
            
            if (deviceType == 0) {
                Method m = deviceClass.getMethod("isHdmiEnabled");
                ret = (Boolean)m.invoke(deviceInstance);
            } else if (deviceType == 6) {
                Method m = deviceClass.getMethod("TvoutGetStatus");
                ret = (Boolean)m.invoke(deviceInstance);
            } else if (deviceType == 4) {
                Method m = deviceClass.getMethod("nativeIsHdmiEnabled");
                // This reflective method returns an Integer rather than a Boolean, so any non-zero
                // value means enabled.
                ret = ((Integer)m.invoke(deviceInstance)!=0);
            } else if (deviceType == 2) {
                // motorola
                try
                {
                    // Code 2 checks two sources and reports true if either one does: the property
                    // trimmed equal to "1", or the extdock switch file starting with '1'.
                    Class systemProperties = Class.forName("android.os.SystemProperties");
                    
                    java.lang.reflect.Method getMethod = systemProperties.getMethod("get", Class.forName("java.lang.String"));
                    
                    Object[] params = new Object[1];
                    params[0] = "sys.HdmiAttached";
                    String hdmi = (String)getMethod.invoke(null, params);
                    
                    if (hdmi != null && hdmi.trim().equals("1")) ret = true;
                } catch (Exception e) {}
           
                try {
                    File hdmiFile = new File("/sys/class/switch/extdock/state");
                    if(hdmiFile.exists()) {
                         FileReader mFileReader = null;
                         try{
                             mFileReader = new FileReader(hdmiFile);
                             // Reads up to 64 characters but inspects only the first, so a file
                             // containing "1\n" counts as on and "0" counts as off.
                             char[] buf = new char[64];
                             if(mFileReader.read(buf, 0, buf.length) > 0) {
                                 if(buf[0] == '1')
                                     ret = true;
                             }
                             mFileReader.close();
                         }catch (Exception e) {
                         }
                         finally {
                              // Closes the reader when an exception skipped the close above;
                              // errors from closing are ignored.
                              if(mFileReader!=null)
                              {
                                 try{ mFileReader.close(); }catch (Exception e) {}
                                    mFileReader = null;
                              }
                         }
                    }
                } catch (Exception e){}
            } else if (deviceType == 5) {
               try {
                    File hdmiFile = new File("/sys/class/switch/hdmi/state");
                    if(hdmiFile.exists()) {
                         FileReader mFileReader = null;
                         try{
                             mFileReader = new FileReader(hdmiFile);
                             char[] buf = new char[64];
                             if(mFileReader.read(buf, 0, buf.length) > 0) {
                                 if(buf[0] == '1')
                                     ret = true;
                             }
                             mFileReader.close();
                         }catch (Exception e) {
                         }
                         finally {
                              if(mFileReader!=null)
                              {
                                 try{ mFileReader.close(); }catch (Exception e) {}
                                    mFileReader = null;
                              }
                         }
                    }
                } catch (Exception e){}
            } else if (deviceType == 1) {
                Class systemProperties = Class.forName("android.os.SystemProperties");
                Method getMethod = systemProperties.getMethod("get", Class.forName("java.lang.String"));
                String hdmiState = (String)getMethod.invoke(null, "service.hdmi.changestate");
                // Compared after trimming, so whitespace around the property value is tolerated.
                if (hdmiState != null && hdmiState.trim().equals("HDMI_IN_USE")) ret = true;
            } else if (deviceType == 3) {
                Class systemProperties = Class.forName("android.os.SystemProperties");
                Method getMethod = systemProperties.getMethod("get", Class.forName("java.lang.String"));
                String hdmiState = (String)getMethod.invoke(null, "archos.tvOutState");
                if (hdmiState != null && hdmiState.trim().equals("connected")) ret = true;
            }    
        } catch (Exception e) {            
        }    
        return ret;
    } 
    
    /**
     * True when TV output is both enabled and cabled (code 0 only), or when isTvOutputOn is true
     * and an HDMI cable is deemed connected. Example: deviceType 1 with service.hdmi.changestate
     * "HDMI_IN_USE" gives hdmion true and hdmicon true, so the result is true.
     */
    public boolean isTvOutputGoing() {              
        boolean tvon = false;
        boolean tvcon = false;
        boolean hdmion, hdmicon;
        
        // The analogue TV-out checks exist only for code 0 and need a live instance; otherwise
        // tvon and tvcon stay false.
        if (deviceInstance != null) {
            try {
                if (deviceType == 0) {
                    Method method_tvon = deviceClass.getMethod("isEnabled");
                    tvon = (Boolean)method_tvon.invoke(deviceInstance);
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }            
        }
        if (deviceInstance != null) {
            try {
                if (deviceType == 0) {
                    Method method_tvcon = deviceClass.getMethod("isTvoutCableConnected");
                    tvcon = (Boolean)method_tvcon.invoke(deviceInstance);
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        
        hdmion = isTvOutputOn();
            
        try {
            if (deviceType == 0) {
                Method method_hdmicon = deviceClass.getMethod("isHdmiCableConnected");
                hdmicon = (Boolean)method_hdmicon.invoke(deviceInstance);
            }                
            else if (deviceType == 6) {
                Method method_hdmicon = deviceClass.getMethod("TvoutGetCableStatus");
                hdmicon = (Boolean)method_hdmicon.invoke(deviceInstance);
            } else if (deviceType == 4) {
                Method method_hdmicon = deviceClass.getMethod("nativeCheckCableConnection");
                hdmicon = ((Integer)method_hdmicon.invoke(deviceInstance)!=0);   
            } else {
                // Property- and file-based types have no separate cable query, so the cable is
                // assumed connected and the result rests on hdmion alone; deviceType -1 gives
                // false.
                hdmicon =  (deviceType == 2 || deviceType == 1 || deviceType == 5 || deviceType == 3);
            }                            
            
        } catch (SecurityException e) {
            // A failed reflective cable query counts as no cable, which makes the HDMI path false.
            hdmicon = false;
        } catch (NoSuchMethodException e) {            
            hdmicon = false;
        } catch (IllegalArgumentException e) {
            hdmicon = false;
        } catch (IllegalAccessException e) {
            hdmicon = false;
        } catch (InvocationTargetException e) {
            hdmicon = false;            
        }
        
        HSSLog.debug("TvOutUtils", "isTVOutputGoing: tvon=" + tvon + ", tvcon=" + tvcon + ", hdmion=" + hdmion + ", hdmicon=" + hdmicon);           
        
        if (tvon && tvcon) return true;
        if (hdmion && hdmicon) return true;
        return false;
     }

}
