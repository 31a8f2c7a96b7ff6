/*
 * Keeps the device-security state for the SDK: an encrypted preference store and a map of
 * system-file fingerprints, both loaded when the singleton is built, after which a daemon thread
 * saves them, re-reads the fingerprints and records the cpuinfo timestamp. Fingerprints are posted
 * to the server on a timer derived from the send frequency, or 2 s after connectivity returns.
 * Each response writes policy keys (root/TV allowed, frequency, mandatory, tolerance, blocked)
 * into prefs, and the is* getters prefer those keys over the agent's defaults. A separate request
 * stores the server's RSA public key, which buildKeyExchangePayload uses to encrypt a locally
 * generated secret key and IV. Root detection runs on a worker thread whose result is cached for
 * 10 s under a shared lock; registered listeners hear about fingerprint validity through
 * onActiveChanged and about the public key through onReadyChanged.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.FileObserver;
import android.os.SystemClock;

import com.cytavex.hss.data.FingerKey;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives request results through HSSRequestListener, told apart by the stored request ids, and
 * connectivity changes through ConnectionChangeListener; initialize must run before getInstance
 * returns anything but null.
 */
class SecurityManager implements HSSRequestListener, ConnectionChangeReceiver.ConnectionChangeListener
{
    /**
     * Set once by initialize and null until then.
     */
    private static SecurityManager	instance;
    
    /**
     * Holds every persisted key used here (policy overrides, send timestamps, retries, key
     * material); loadPreferences assigns it on each path it completes, falling back to an empty
     * PrefFile when reading fails.
     */
    private PrefFile		    	prefs = null;
    private Context					context = null;
    
    /**
     * Both flags are set at the end of loadPreferences, right after the background save thread
     * starts, so they can report "ready" while that thread is still saving and collecting.
     */
    private boolean					initialized = false;
    private boolean                 preferencesLoading = true;
    
    /**
     * Guarded by synchronized(this) so only one fingerprint post is in flight; each completion
     * path (success, parse failure, error, post exception) clears it.
     */
    private boolean					fingerprintPending = false;
    /**
     * Matched against the id passed to onRequestSuccess/onRequestError; publicKeyRequestId is
     * reset to -1 when its response arrives, and -1 means no key request is outstanding.
     */
    private int						fingerprintRequestId = -1;
    private int						publicKeyRequestId = -1;
    
    private HSSAgent			    agent = null;
    /**
     * At most one pending send: every reschedule cancels the previous Timer before creating a new
     * one.
     */
    private Timer                   timer = null;
    private FileWatcher             fileWatcher = null;

    /**
     * Makes the root report and EVENT_ROOTED fire at most once per instance, whichever path
     * detects root first.
     */
    private boolean                 rootDetected = false;
    
    /**
     * Keyed by FingerKey.getKey() and persisted as a serialized HashMap in "HSSFingerprints";
     * collectFingerprints swaps in a fresh map on each run.
     */
    private HashMap<String, FingerKey> fingerprints = new HashMap<>();
    
    /**
     * Used as a set, so adding the same listener twice keeps one entry; notifiers copy the values
     * first, so a listener can remove itself during a callback.
     */
    private HashMap<PlaybackStateListener, PlaybackStateListener>		listeners = new HashMap<>();

    /**
     * Root-check cache: cachedRootResult counts as fresh for 10 s after rootCheckTime (0 until the
     * first check ends), rootCheckThread is non-null while a check runs, and rootCallbacks holds
     * callers waiting for it; all of these are read and written under lock.
     */
    private boolean                 cachedRootResult = false;
    private long                    rootCheckTime = 0;
    private Thread                  rootCheckThread = null;
    private ArrayList<ParameterRunnable> rootCallbacks;
    private Object                  lock = new Object();

    /**
     * Loads preferences synchronously, so building the singleton performs file reads and starts
     * the background thread and the file watcher.
     */
    private SecurityManager(Context context, HSSAgent agent)
    {
        this.context = context.getApplicationContext();
        this.agent = agent;
        loadPreferences();
    }

    static SecurityManager getInstance()
    {
        return instance;
    }
    
    /**
     * Reads the main preference file, then its backup, then falls back to empty prefs, loads the
     * saved fingerprints, and then hands saving and collecting to a daemon thread.
     */
    private void loadPreferences()
    {
        long time = System.nanoTime();

        preferencesLoading = true;

        // load preferences
        try
        {
            // If CryptoManager.getInstance() returns null this call throws, and the outer catch
            // below reports an uninitialized crypto manager.
            if(CryptoManager.getInstance().fileExists("HSSSecurityPreferences"))
            {
                try {
                    // read main file, fall back to backup
                    byte[] content = CryptoManager.getInstance().readFile("HSSSecurityPreferences", false);
                    // A null or empty main file counts as unreadable, so control falls into the
                    // catch and the backup copy (second argument true) is tried.
                    if (content == null || content.length == 0)
                        throw new Exception("try backup exception");
                    
                    prefs = new PrefFile(content);
                } catch (Exception e1) {
                    try {
                        byte[] content = CryptoManager.getInstance().readFile("HSSSecurityPreferences", true);
                        prefs  = new PrefFile(content);
                    } catch (Exception e2) {
                        // Both copies failed: start from empty prefs and report through both
                        // reportSecurityEvent and the agent's event handler.
                        e2.printStackTrace();
                        prefs = new PrefFile();

                        reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Security preference file corrupted !");

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("details", "Security preference file corrupted !");
                        agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);
                    }
                }
            }
            else
            {
                // initialize preferences
                prefs = new PrefFile();
            }
        }
        catch(Exception e)
        {
            prefs = new PrefFile();

            reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Crypto Manager was not initialized properly");

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("details", "Crypto Manager was not initialized properly");
            agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);
        }
        
        try
        {
            // Any failure to read or deserialize is ignored and leaves the map unchanged;
            // collectFingerprints then treats the next reading as changed.
            if (CryptoManager.getInstance().fileExists("HSSFingerprints"))
            {
                byte[] content = CryptoManager.getInstance().readFile("HSSFingerprints", false);
                fingerprints = (HashMap<String, FingerKey>) new ObjectInputStream(new ByteArrayInputStream(content)).readObject();
            }
        }
        catch(Exception e)
        {
        }
        
        long timePrefs = System.nanoTime();
        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 25,000,000 ns logs as 25 ms.
        HSSLog.debug("HSSSecurityManager", "time to load preferences: " + (timePrefs - time) / 1000000 + "ms");
        
        // initialize status of the check on private key files
        if(!prefs.contains("check_fp_sent"))
        {
            // Runs only while prefs lacks check_fp_sent: when neither private-key file exists,
            // fp_last_sent_success is dropped, and without it collectFingerprints will neither
            // send nor schedule a send.
            if(CryptoManager.getInstance() != null && !(CryptoManager.getInstance().fileExists("priv.dat") || CryptoManager.getInstance().fileExists("priv.encr")))
                prefs.remove("fp_last_sent_success");
            
            prefs.setBoolean("check_fp_sent", true);
        }
        
        // save prefs in background (if necessary) and unlock module !
        Thread saveThread = new Thread()
        {
            @Override
            public void run()
            {
                // save preferences
                savePreferences();

                // check fingerprints
                collectFingerprints();

                // check creation date change on cpuinfo file
                checkCpuInfo(false);
            }
        };
        saveThread.setDaemon(true);
        saveThread.start();

        initialized = true;
        preferencesLoading = false;

        // Watches /system/xbin for created, moved-in, attribute-changed and modified entries, with
        // this manager passed to the watcher.
        fileWatcher = new FileWatcher(this, "/system/xbin", FileObserver.CREATE|FileObserver.MOVED_TO|FileObserver.ATTRIB|FileObserver.MODIFY);
        fileWatcher.startWatching();

        long timeWatcher = System.nanoTime();
        HSSLog.debug("HSSSecurityManager", "time to create file observer: " + (timeWatcher - timePrefs) / 1000000 + "ms");

        // From here on, connectivity changes reach onConnectionChanged, which may send
        // fingerprints early.
        ConnectionChangeReceiver.getInstance().addListener(this);
    }
    
    // save preferences
	private void savePreferences()
	{
        // commit preferences file
        try
        {
            // nothing is saved while preferences are missing or empty
            if (prefs == null || prefs.getData().length == 0)
                return;

            // A false result from writeFile is reported as a security event, while an exception is
            // only printed.
            if (!CryptoManager.getInstance().writeFile(prefs.getData(), "HSSSecurityPreferences"))
            {
                HSSLog.error("HSSSecurityManager", "could not save preferences");

                reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Could not save security preferences");

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("details", "Could not save security preferences");
                agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        ByteArrayOutputStream bos = null;
        ObjectOutputStream os = null;
        
        try
        {
            // Because the early return above leaves the whole method, fingerprints are not written
            // while prefs is empty.
            if (fingerprints != null)
            {
                bos = new ByteArrayOutputStream();
                os =new ObjectOutputStream(bos);
                os.writeObject(fingerprints);
                CryptoManager.getInstance().writeFile(bos.toByteArray(), "HSSFingerprints");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Streams are closed in finally so a failed writeObject or writeFile still releases
            // them.
            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
	}

	// schedule next fingerprint send
	private void scheduleFingerprintSend()
	{
        // Cancelling the old Timer drops its pending send, so only the latest schedule fires.
        if(timer != null)
        {
            timer.cancel();
        }

        timer = new Timer();

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                sendFingerprints();
            }
        }, Math.max(2000L, (SecurityManager.this.getFrequency() * 1000L) - (HSSClockManager.getInstance().getTime() - prefs.getLong("fp_last_sent", 0L))));
    }

    /**
     * Only the first call creates the instance; later calls are ignored whatever context or agent
     * they pass.
     */
    static void initialize(Context context, HSSAgent agent)
    {
        if(instance != null)
            return;
        instance = new SecurityManager(context, agent);
    }
    
    /**
     * Returns the Base64-decoded "secretKey" entry, which buildKeyExchangePayload creates; when
     * prefs or the key is missing it reports a security event and returns null, and a decode
     * failure also returns null.
     */
    byte[] getSecretKey()
    {
        if (prefs == null)
        {
            HSSLog.error("HSSSecurityManager", "don't have private key parameters (preferences missing)");

            reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Missing data");

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("details", "Missing data");
            agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);

            return null;
        }
        else if (!prefs.contains("secretKey"))
        {
            HSSLog.error("HSSSecurityManager", "don't have private key parameters (key missing)");

            reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Missing data");

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("details", "Missing data");
            agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);

            return null;
        }

        try
        {
			return Base64.decode(prefs.getValueString("secretKey").getBytes());
        } catch (IOException e) {
			e.printStackTrace();
		}

        return null;
    }
    
    /**
     * Builds a FingerKey from the path, the CUtils.nMS result and the file length; a missing or
     * unreadable file, or any exception, gives null, so that file is simply left out.
     */
    private FingerKey readFingerprint(String filename)
    {
        try
        {
            final File file = new File(filename);
            
            if(file.exists() && file.canRead())
            {
                String checksum = CUtils.nMS(filename);

                FingerKey keyFp = new FingerKey(filename, checksum, file.length());

                return keyFp;
            }
        }
        catch(Exception ex)
        {

        }

        return null;
    }

    /**
     * In seconds (callers multiply by 1000); a server value in prefs wins over the agent default,
     * and the 86400 fallback is unused because contains is checked first; 0 or less stops
     * scheduling.
     */
    public int getFrequency()
    {
        return prefs.contains("fp_frequency") ? prefs.getInt("fp_frequency", 86400) : this.agent.getFingerprintFrequency();
    }
    
    /**
     * This class only ever sets fp_blocked to true, when a server status other than "ok" arrives.
     */
    public boolean isBlocked()
    {
        return prefs.getBoolean("fp_blocked", false);
    }

    boolean isInitialized()
    {
		return initialized;
	}

    boolean isPreferencesLoading()
    {
        return preferencesLoading;
    }

	/**
	 * A server-provided value in prefs wins; otherwise the agent's configured default applies.
	 */
	public boolean isRootAllowed()
    {
        return prefs.contains("fp_root_allowed") ? prefs.getBoolean("fp_root_allowed", false) : this.agent.isRootAllowed();
    }

    /**
     * Same precedence as isRootAllowed: server value first, agent default otherwise.
     */
    public boolean isTvAllowed()
    {
        return prefs.contains("fp_tv_allowed") ? prefs.getBoolean("fp_tv_allowed", false) : this.agent.isTvAllowed();
    }
    
    /**
     * Posts the fingerprint payload and returns at once; the outcome arrives in onRequestSuccess
     * or onRequestError, matched by fingerprintRequestId.
     */
    public void sendFingerprints()
    {
        if (HSSConnectionManager.getInstance().isConnected() == false)
            return;

        synchronized (this)
        {
            // Check and set happen inside one synchronized block, so two threads cannot both start
            // a post.
            if (fingerprintPending)
                return;
            fingerprintPending = true;
        }
        
        try
        {
            // Registering again on each send keeps this manager among the request manager's
            // listeners.
            HSSRequestManager.instance.addListener(this);
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> urlParams = new HashMap<>();
            
            urlParams.put("e", "hss");
            urlParams.put("m", "securityheartbeat");
            
            fingerprintRequestId = HSSRequestManager.instance.postRequest(
                "fingerprint",
                "hss-lite/device",
                buildFingerprintPayload().getBytes(),
                urlParams,
                params,
                null
            );
        }
        catch(Exception ex)
        {
            // remove lock on fingerprint send
            synchronized(this)
            {
                // A failed post clears the lock and tells listeners they are inactive, but
                // schedules no retry.
                fingerprintPending = false;
            }

            ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

            for(PlaybackStateListener listener : toNotify)
            {
                listener.onActiveChanged(false);
            }
        }
    }

    public boolean shouldSendFingerprints()
    {
        // Due when the frequency is positive and either more than frequency×1000 ms have passed
        // since fp_last_sent (e.g. 3600 s means over 3,600,000 ms) or fp_changed is set.
        return (getFrequency() > 0) && ((HSSClockManager.getInstance().getTime() - prefs.getLong("fp_last_sent", 0L)) > getFrequency() * 1000L || prefs.getBoolean("fp_changed", false));
    }
    
    /**
     * Sends the agent's own defaults, not the server overrides stored in prefs, plus one JSON
     * entry per fingerprint in HashMap iteration order; a JSONException leaves whatever was added
     * before it.
     */
    private String buildFingerprintPayload()
    {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("root_allowed", this.agent.isRootAllowed() ? 1 : 0);
            jsonData.put("tv_allowed", this.agent.isTvAllowed() ? 1 : 0);
            jsonData.put("frequency", this.agent.getFingerprintFrequency());
            jsonData.put("mandatory", this.agent.isFingerprintMandatory() ? 1 : 0);
            jsonData.put("tolerance", this.agent.getFingerprintTolerance());

            // add fingerprints
            JSONArray tableau = new JSONArray();
            for (FingerKey o : fingerprints.values()) {
                tableau.put(o.toJSON());
            }
            jsonData.put("fingerprints", tableau);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }

    @Override
    public void onConnectionChanged(int mode)
    {
        // when connected, check frequency in memory to avoid flood
        if(mode != 0 && shouldSendFingerprints())
        {
            if(timer != null)
            {
                timer.cancel();
            }

            timer = new Timer();

            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    sendFingerprints();
                }
            }, 2000L);
        }
    }

	@Override
	public void onRequestSuccess(int requestId, byte[] data, String paramString)
	{
		// Responses are routed by request id; an id matching neither request is ignored.
		if(requestId == fingerprintRequestId)
        {
            try
            {
                // Each policy field is optional: isNull skips fields that are absent or JSON null,
                // and the stored values then override the agent defaults.
                JSONObject jsonFingerprint = new JSONObject(new String(data));

                // check root
                if(!jsonFingerprint.isNull("root_allowed"))
                {
                    boolean rootAllowed = (jsonFingerprint.optInt("root_allowed") != 0);
                    prefs.setBoolean("fp_root_allowed", rootAllowed);
                }

                // check tv
                if(!jsonFingerprint.isNull("tv_allowed"))
                {
                    boolean tvAllowed = (jsonFingerprint.optInt("tv_allowed") != 0);
                    prefs.setBoolean("fp_tv_allowed", tvAllowed);
                }

                // check frequency
                if(!jsonFingerprint.isNull("frequency"))
                {
                    // The 864000 fallback applies only when the field is present but not numeric.
                    int frequency = jsonFingerprint.optInt("frequency", 864000);
                    prefs.setInt("fp_frequency", frequency);
                }

                // check mandatory
                if(!jsonFingerprint.isNull("mandatory"))
                {
                    boolean fpMandatory = (jsonFingerprint.optInt("mandatory") != 0);
                    prefs.setBoolean("fp_mandatory", fpMandatory);
                }

                // check tolerance
                if(!jsonFingerprint.isNull("tolerance"))
                {
                    int tolerance = jsonFingerprint.optInt("tolerance");
                    prefs.setInt("fp_tolerance", tolerance);
                }

                // set blocked ?
                if (!jsonFingerprint.isNull("status"))
                {
                    String status = jsonFingerprint.optString("status", "ko");

                    // Any status other than "ok", compared case-insensitively, blocks: the flag is
                    // persisted, and the library is blocked now or, if HSSLibraryManager has no
                    // instance yet, through blockPending.
                    if (!status.toLowerCase().equals("ok"))
                    {
                        // blocked by the server
                        prefs.setBoolean("fp_blocked", true);

                        if (HSSLibraryManager.getInstance() != null) {
                            HSSLibraryManager.getInstance().block();
                        } else {
                            HSSLibraryManager.blockPending = true;
                        }
                    }
                }

                // fp_last_sent records this attempt and drives the next schedule, while
                // fp_last_sent_success, used by isFingerprintValid, advances only when a status
                // came back.
                prefs.setLong("fp_last_sent", HSSClockManager.getInstance().getTime());
                prefs.setBoolean("fp_changed", false);

                // set last time fingerprint was successfully sent
                if (!jsonFingerprint.isNull("status"))
                    prefs.setLong("fp_last_sent_success", HSSClockManager.getInstance().getTime());

                // get tolerance after check server data
                int retries = (isBlocked() ? 0 : prefs.contains("fp_tolerance") ? prefs.getInt("fp_tolerance", 0) : this.agent.getFingerprintTolerance());
                // The retry budget is reset to the tolerance (server value, else the agent's), or
                // 0 when blocked; with a tolerance of 3, onRequestError can extend validity
                // through three failed sends.
                prefs.setInt("fp_retries", retries);

                // Saved before the reschedule and before the lock is released, so the next send
                // sees the new timestamps.
                savePreferences();

                if (getFrequency() > 0)
                    scheduleFingerprintSend();

                // remove lock on fingerprint send
                synchronized (this) {
                    fingerprintPending = false;
                }

                ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

                for(PlaybackStateListener listener : toNotify) {
                    // notify active changed
                    listener.onActiveChanged(isFingerprintValid());
                }
            } catch (Exception e) {
                // unable to parse server response

                // retry later
                prefs.setLong("fp_last_sent", HSSClockManager.getInstance().getTime());
                // A response that cannot be parsed still counts as an attempt: fp_last_sent moves,
                // so the retry waits a full period, while fp_last_sent_success stays put and
                // validity can lapse.
                prefs.setBoolean("fp_changed", false);
                savePreferences();

                if (getFrequency() > 0)
                    scheduleFingerprintSend();

                // remove lock on fingerprint send
                synchronized (this) {
                    fingerprintPending = false;
                }

                HSSLog.error("HSSSecurityManager", "error sending fingerprints, valid? " + isFingerprintValid() + ", should resend? " + shouldSendFingerprints() + ", changed=" + prefs.getBoolean("fp_changed", false));

                ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

                for(PlaybackStateListener listener : toNotify) {
                    // notify active changed
                    listener.onActiveChanged(isFingerprintValid());
                }
            }
        }
        else if(requestId == publicKeyRequestId)
        {
            // Cleared first so requestPublicKey can issue a new request even if handling below
            // fails.
            publicKeyRequestId = -1;

            // received public key
            try
            {
                String certificate = new String(data);
                // The body is expected as a status line followed by the key; fewer than two lines,
                // or a first line other than "ok", means not ready.
                String[] cert = certificate.split("\n");

                if(cert != null && cert.length >= 2)
                {
                    if(!cert[0].equalsIgnoreCase("ok"))
                    {
                        // controlled error detected
                        ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

                        for(PlaybackStateListener listener : toNotify) {
                            listener.onReadyChanged(false);
                        }
                    }
                    else
                    {
                        // store the server public key
                        String publicKey = certificate.substring(3);

                        // The key is everything after the first three characters ("ok" and the
                        // newline); it is stored before being checked, and the catch below removes
                        // it if the check throws.
                        storeServerKey(publicKey);

                        // Building the payload also generates the secret key and IV if they are
                        // missing, so a usable key can be confirmed only once this returns
                        // non-null.
                        if(buildKeyExchangePayload() == null)
                        {
                            throw new InvalidParameterException("wrong format for public key");
                        }

                        ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

                        for(PlaybackStateListener listener : toNotify) {
                            listener.onReadyChanged(true);
                        }
                    }
                }
                else
                {
                    ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

                    for(PlaybackStateListener listener : toNotify) {
                        listener.onReadyChanged(false);
                    }
                }
            }
            catch(Exception e)
            {
                // Removing the stored key keeps a key that failed the check from being used by a
                // later buildKeyExchangePayload.
                storeServerKey(null);
                ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

                for(PlaybackStateListener listener : toNotify) {
                    listener.onReadyChanged(false);
                }
            }
        }
	}

	/**
	 * Logs the event, then forwards it to the agent's handler, ignoring any exception the handler
	 * throws; the direct onEvent calls elsewhere have no such guard.
	 */
	protected void reportSecurityEvent(int eventCode, String details)
	{
        HSSLog.warn("HSSSecurityManager", "Security event : " + eventCode + ", details : " + details);

        try
        {
            agent.eventHandler.onSecurityEvent(new SecurityEvent(eventCode), details);
        } catch (Exception ex) {
        }
	}

    @Override
	public void onRequestError(int requestId, HSSError error)
	{
		// A failed send consumes one retry: while retries remain, fp_last_sent_success is
		// refreshed as if the send had succeeded, so with retries 2 the first two failures keep
		// the fingerprint valid and the third does not.
		if(requestId == fingerprintRequestId)
        {
            int retries = prefs.getInt("fp_retries", 0);

            // fp_last_sent is updated on every failure so the next attempt waits a full period
            // instead of retrying at once.
            prefs.setLong("fp_last_sent", HSSClockManager.getInstance().getTime());

            // decrement retries ?
            if (retries > 0)
            {
                retries--;
                prefs.setInt("fp_retries", retries);

                // update last time on success
                prefs.setLong("fp_last_sent_success", HSSClockManager.getInstance().getTime());
            }
            prefs.setBoolean("fp_changed", false);
            savePreferences();

            // remove lock on fingerprint send
            synchronized (this) {
                fingerprintPending = false;
            }

            if (getFrequency() > 0)
                scheduleFingerprintSend();

            ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

            for(PlaybackStateListener listener : toNotify) {
                // notify active changed
                listener.onActiveChanged(isFingerprintValid());
            }
        }
        else if(requestId == publicKeyRequestId)
        {
            // A failed key request leaves the stored key as it was and tells listeners they are
            // not ready.
            publicKeyRequestId = -1;

            ArrayList<PlaybackStateListener> toNotify = new ArrayList<PlaybackStateListener>(listeners.values());

            for(PlaybackStateListener listener : toNotify) {
                listener.onReadyChanged(false);
            }
        }
	}

    public void addListener(PlaybackStateListener listener)
    {
        listeners.put(listener, listener);
    }

    /**
     * A null key removes the stored one; either way prefs are saved immediately.
     */
    void storeServerKey(String pubkey)
    {
        if(pubkey == null)
        {
            prefs.remove("servPubKey");
        }
        else
        {
            prefs.setString("servPubKey", pubkey);
        }
        savePreferences();
    }

    /**
     * Stores /proc/cpuinfo's last-modified time when it is newer than the saved one or when
     * forced; File.lastModified returns 0 when the time cannot be read, so only a forced call
     * stores that.
     */
    void checkCpuInfo(boolean forcedCpuInfo)
    {
        // store the last modification time of /proc/cpuinfo
        File fProcCpuInfo = new File("/proc/cpuinfo");

        // /proc/cpuinfo may be missing on some systems
        if (fProcCpuInfo.exists()) {
            long actualTimeStamp = fProcCpuInfo.lastModified();
            long previousTimeStamp = prefs.getLong("timestamp", 0L);

            if (actualTimeStamp > previousTimeStamp || forcedCpuInfo) {
                // Save timestamp in prefs
                prefs.setLong("timestamp", actualTimeStamp);
                savePreferences();
            }
        }
    }

    public boolean isFingerprintValid()
    {
        // The window is frequency×mandatory×1000 ms, with mandatory being 1 or 0 (server value
        // first, then the agent's): for 86400 s and mandatory it is 86,400,000 ms, and for
        // non-mandatory it is 0.
        final long fingerprintFrequencyInMillis = getFrequency() * (prefs.contains("fp_mandatory") ? (prefs.getBoolean("fp_mandatory", false) ? 1 : 0) : this.agent.isFingerprintMandatory() ? 1 : 0) * 1000L;
        long millisFromLastSuccessFPSend = HSSClockManager.getInstance().getTime() - prefs.getLong("fp_last_sent_success", 0L);

        // Since && binds tighter than ||, a frequency of 0 or less is valid even when blocked;
        // otherwise the result is valid when not blocked and either the window is 0 or the last
        // success is within it, e.g. 90,000,000 ms against a window of 86,400,000 ms is invalid.
        return (getFrequency() <= 0 || (fingerprintFrequencyInMillis == 0 || millisFromLastSuccessFPSend <= fingerprintFrequencyInMillis) && !isBlocked());
    }

    /**
     * Returns true when playback may go on: a false synchronous result returns true at once, a
     * true one runs the blocking handling here and returns isRootAllowed, and the callback repeats
     * the same handling when the result arrives, so blocking can run twice while rootDetected
     * keeps the report single.
     */
    public boolean checkRoot(final ParameterRunnable cb)
    {
        // check root

        if ((isPhoneRooted(new ParameterRunnable() {
            @Override
            public void run(Object value) {
                // A cached or blocking result runs this callback inside isPhoneRooted, before
                // checkRoot continues; an asynchronous one runs on the worker thread while it
                // holds lock.
                boolean isRooted = ((Boolean)value).booleanValue();

                if (isRooted)
                {
                    if (!SecurityManager.this.isRootAllowed()) {
                        if (HSSLibraryManager.getInstance() != null) {
                            HSSLibraryManager.getInstance().block();
                        } else {
                            HSSLibraryManager.blockPending = true;
                        }

                        // clean protected downloads
                        try
                        {
                            // Failures while deleting are swallowed, so some protected downloads
                            // may remain if one deletion throws.
                            for (HSSDownload download : HSSDownloadManager.getInstance().getDownloads())
                            {
                                if (download.isProtected())
                                {
                                    HSSDownloadManager.getInstance().deleteDownload(download.getId());
                                }
                            }
                        }
                        catch(Exception ex)
                        {

                        }
                    }

                    HSSLog.debug("HSSSecurityManager", "rooted phone detected, asynchronously");

                    if (!rootDetected)
                    {
                        rootDetected = true;

                        // notify stats
                        if (CryptoManager.getInstance() != null && CryptoManager.getInstance().fileExists("rooted_found") == false ) {
                            CryptoManager.getInstance().writeFile(new byte[3], "rooted_found");

                            final HashMap<String, String> params = new HashMap<String, String>();
                            params.put("e", "hsssdk");
                            params.put("m", "rooted");
                            HSSStatsManager.instance.logEvent(1, params);
                        }

                        reportSecurityEvent(SecurityEvent.ROOTED, "The phone is rooted !");
                        SecurityManager.this.agent.eventHandler.onEvent(HSSAgent.EVENT_ROOTED, null);
                    }
                }

                if(cb != null)
                {
                    // The callback receives true only when root was found and is not allowed,
                    // meaning the caller must stop.
                    cb.run(isRooted && !SecurityManager.this.isRootAllowed());
                }
            }
        }))==false)
        {
            return true;
        }

        if (!isRootAllowed()) {
            if (HSSLibraryManager.getInstance() != null) {
                HSSLibraryManager.getInstance().block();
            } else {
                HSSLibraryManager.blockPending = true;
            }

            // clean protected downloads
            try
            {
                for (HSSDownload download : HSSDownloadManager.getInstance().getDownloads())
                {
                    if (download.isProtected())
                    {
                        HSSDownloadManager.getInstance().deleteDownload(download.getId());
                    }
                }
            }
            catch(Exception ex)
            {

            }
        }

        HSSLog.debug("HSSSecurityManager", "rooted phone detected");

        if (!rootDetected)
        {
            rootDetected = true;

            // notify stats
            if (CryptoManager.getInstance() != null && CryptoManager.getInstance().fileExists("rooted_found") == false ) {
                CryptoManager.getInstance().writeFile(new byte[3], "rooted_found");

                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("e", "hsssdk");
                params.put("m", "rooted");
                HSSStatsManager.instance.logEvent(1, params);
            }

            reportSecurityEvent(SecurityEvent.ROOTED, "The phone is rooted !");
            this.agent.eventHandler.onEvent(HSSAgent.EVENT_ROOTED, null);
        }

        return isRootAllowed();
    }

    /**
     * Reads a fixed list of eleven system files, compares the readings with the previous map,
     * marks fp_changed on any difference, then sends or schedules a send.
     */
    void collectFingerprints()
    {
        HashMap<String, FingerKey> newFingerprints = new HashMap<String,FingerKey>();

        FingerKey key;
        // build fingerprints
        key = readFingerprint("/system/framework/framework.jar");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/lib/libsurfaceflinger.so");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/lib/libcrypto.so");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/lib/libmedia.so");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/lib/libmedia_jni.so");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/lib/libmediaplayerservice.so");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/bin/linker");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/bin/netd");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/bin/toolbox");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/bin/screenshot");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }

        key = readFingerprint("/system/bin/screencap");
        if(key != null)
        {
            newFingerprints.put(key.getKey(), key);
        }
        
        // without previous fingerprints the new ones are always saved
        boolean hasChanged = true;
        
        // A different count marks the change directly, and hasChanged stays true so the new map is
        // saved.
        if(fingerprints != null)
        {
            if(fingerprints.size() != newFingerprints.size())
            {
                prefs.setBoolean("fp_changed", true);
            }
            else
            {
                hasChanged = false;

                // check for differences
                for(String fp : newFingerprints.keySet())
                {
                    FingerKey keyLoad = fingerprints.get(fp);
                    FingerKey keyNew = newFingerprints.get(fp);
                    // A reading differs when its key is new, its value differs ignoring case, or
                    // its size differs; one difference is enough, so the loop stops there.
                    if(keyLoad == null || !keyLoad.getValue().toUpperCase().equals(keyNew.getValue().toUpperCase()) || (keyLoad.getSize() != keyNew.getSize()) )
                    {
                        hasChanged = true;
                        prefs.setBoolean("fp_changed", true);
                        break;
                    }
                }
            }
        }
        
        // The new readings replace the old ones even when nothing changed, so the next payload
        // always reflects this run.
        fingerprints = newFingerprints;

        if(hasChanged)
        {
            savePreferences();
        }

        // send fingerprints (if ok to send)
        if (prefs.contains("fp_last_sent_success"))
        {
            // Without a fp_last_sent_success entry, neither a send nor a timer starts here;
            // onConnectionChanged can still send later.
            if (shouldSendFingerprints())
            {
                sendFingerprints();
            }
            else
            {
                if (getFrequency() > 0)
                    scheduleFingerprintSend();
            }
        }
    }

    public void removeListener(PlaybackStateListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns cachedRootResult as it stands on return, which can be stale (false before any check
     * has finished) when the check runs asynchronously; the callback, if given, receives the fresh
     * result.
     */
    public boolean isPhoneRooted(ParameterRunnable callback)
    {
        HSSLog.debug("HSSSecurityManager", "isPhoneRooted");

        synchronized(lock)
        {
            // The cache lasts 10,000 ms: a check finished at elapsed time 5,000 serves a call at
            // 14,000, since 9,000 ≤ 10,000.
            if((rootCheckTime != 0) && (SystemClock.elapsedRealtime() - rootCheckTime) <= 10000L)
            {
                HSSLog.debug("HSSSecurityManager", "isPhoneRooted - send cached result");
                // cached result available
                if(callback != null)
                {
                    callback.run(cachedRootResult);
                }
            }
            else if(rootCheckThread == null)
            {
                HSSLog.debug("HSSSecurityManager", "isPhoneRooted - no thread yet");

                // create thread to check (is long to run)
                rootCheckThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        long time = SystemClock.elapsedRealtime();

                        // Root counts as found if either RootDetector or CUtils.nCR reports it.
                        boolean sync = RootDetector.isDeviceRooted(context) || CUtils.nCR();

                        // Results, timestamp, queued callbacks and the thread reference are
                        // updated under lock, and notifyAll wakes a caller blocked in the branch
                        // below.
                        synchronized (lock) {
                            cachedRootResult = sync;

                            HSSLog.debug("HSSSecurityManager", "time to check root: " + (SystemClock.elapsedRealtime() - time) + "ms");
                            rootCheckTime = SystemClock.elapsedRealtime();

                            if(rootCallbacks != null)
                            {
                                for (ParameterRunnable runnable: rootCallbacks)
                                {
                                    runnable.run(cachedRootResult);
                                }
                                rootCallbacks.clear();
                            }

                            rootCheckThread = null;
                            lock.notifyAll();
                        }
                    }
                };

                rootCheckThread.setDaemon(true);

                // Asynchronous mode is used only when there is a callback and an earlier result
                // exists, so the value returned meanwhile is that earlier result.
                if(callback != null && rootCheckTime != 0)
                {
                    HSSLog.debug("HSSSecurityManager", "start root check thread");

                    // asynchronous mode
                    rootCallbacks = new ArrayList<ParameterRunnable>();
                    rootCallbacks.add(callback);
                    try
                    {
                        rootCheckThread.start();
                    }
                    catch(OutOfMemoryError e)
                    {
                        // thread could not start: answer with the last known result
                        for(ParameterRunnable runnable: rootCallbacks)
                        {
                            // If the thread cannot start, waiting callbacks are answered at once
                            // with the last cached value.
                            runnable.run(cachedRootResult);
                        }
                        rootCallbacks.clear();
                    }
                }
                else
                {
                    HSSLog.debug("HSSSecurityManager", "blocking root check");

                    // no async result available, must block !
                    rootCheckThread.start();

                    try {
                        // wait releases lock so the worker can enter its synchronized block; if
                        // interrupted, the cached value, possibly from before this check, is
                        // returned.
                        lock.wait();
                    } catch (InterruptedException e) {
                    }

                    if(callback != null)
                    {
                        callback.run(cachedRootResult);
                    }
                }
            }
            else
            {
                // A check is already running: the callback joins the queue the worker drains, and
                // the current cached value is returned at once.
                HSSLog.debug("HSSSecurityManager", "isPhoneRooted - add callback");

                // add callback
                if(callback != null)
                {
                    if(rootCallbacks == null)
                    {
                        rootCallbacks = new ArrayList<ParameterRunnable>();
                    }
                    rootCallbacks.add(callback);
                }
            }

            return cachedRootResult;
        }
    }

    void requestPublicKey()
    {
        // Only one key request at a time: a non-negative id means one is still outstanding.
        if(publicKeyRequestId >= 0)
            return;

        // request public key
        HSSRequestManager.instance.addListener(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("m", "get-credential");
        params.put("e", "hss");
        // The session id is added only when the agent has one.
        if(this.agent.getSessionId()!=null) {
            params.put("s", this.agent.getSessionId());
        }
        // The response comes back through onRequestSuccess or onRequestError under
        // publicKeyRequestId.
        publicKeyRequestId = HSSRequestManager.instance.sendRequest("public_key", "hss-lite/device", null, params, null, null, 0);
    }
    
    /**
     * Mirrors getSecretKey for the "initVector" entry: reports and returns null when prefs or the
     * entry is missing, and returns null on a decode failure.
     */
    byte[] getInitVector()
    {
        if (prefs == null)
        {
            HSSLog.error("HSSSecurityManager", "don't have private key parameters (preferences missing)");

            reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Missing data");

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("details", "Missing data");
            agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);

            return null;
        }
        else if (!prefs.contains("initVector"))
        {
            HSSLog.error("HSSSecurityManager", "don't have private key parameters (iv missing)");

            reportSecurityEvent(SecurityEvent.SECURITY_DATA, "Missing data");

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("details", "Missing data");
            agent.eventHandler.onEvent(HSSAgent.EVENT_SECURITY_DATA, params);

            return null;
        }

        try
        {
            return Base64.decode(prefs.getValueString("initVector").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the RSA-encrypted secret key and IV as "<key>…</key>\n<IV>…</IV>\n" text, or null
     * when prefs or the server key is missing or any step fails.
     */
    String buildKeyExchangePayload()
    {
        if(prefs == null)
            return null;

        // If either value is missing, both are regenerated together (32 random bytes of key, 16 of
        // IV) and saved, replacing the one that existed.
        if(!(prefs.contains("secretKey") && prefs.contains("initVector")))
        {
            // generate keys
            prefs.setString("secretKey", Base64.encode(Generator.randomBytes(32)));
            prefs.setString("initVector", Base64.encode(Generator.randomBytes(16)));

            savePreferences();
        }

        if(!prefs.contains("servPubKey"))
        {
            HSSLog.error("HSSSecurityManager", "can't get private key (public server key missing)");
            return null;
        }

        String publicCert = prefs.getValueString("servPubKey");

        try
        {
            // decode the X.509 encoded public key
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(publicCert.getBytes()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey myPublicKey = keyFactory.generatePublic(publicKeySpec);

            // get our key vectors
            byte[] secret = Base64.decode(prefs.getValueString("secretKey").getBytes());
            byte[] init = Base64.decode(prefs.getValueString("initVector").getBytes());

            // encrypt
            String keyEncr = Base64.encode(CryptoManager.getInstance().encrypt(secret, myPublicKey));
            String ivEncr = Base64.encode(CryptoManager.getInstance().encrypt(init, myPublicKey));

            StringBuffer payload = new StringBuffer();
            // A null encrypted value is rejected by throwing, which the catch below turns into a
            // null return.
            if(keyEncr == null || ivEncr ==  null)
            {
                throw new InvalidParameterException("wrong server certificate");
            }
            else
            {
                payload.append("<key>");
                payload.append(keyEncr);
                payload.append("</key>\n");

                payload.append("<IV>");
                payload.append(ivEncr);
                payload.append("</IV>\n");
            }

            return payload.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
