/*
 * Keeps a saved queue of HSSDownload objects and moves at most one at a time on a Worker thread,
 * which schedule picks as the first WAITING download in list order that has no error. Commands
 * (add, pause, resume, delete, network policy) change the list or a download's state, save the
 * index and call schedule. The worker reports through changeState, changeStatus, changeError and
 * reportProgress, which update the download at once and post the listener calls to the main
 * thread. When a worker ends, workerDone empties the slot and posts another schedule, so the queue
 * moves on one download at a time. Connectivity callbacks send a running transfer back to WAITING
 * and restart the queue when an allowed network returns.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.license.WidevineLicenseServer;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Downloads files to app storage for offline playback, one at a time in the order they were
 * added, through the HTTP client of RequestManager's settings. A download that stops (pause,
 * lost network) resumes from the bytes it has. Downloads and their application extras are kept
 * across restarts. Protected content gets its offline licence when the transfer ends.
 * Listeners are called on the main thread.
 */
public class HSSDownloadManager implements ConnectionChangeReceiver.ConnectionChangeListener
{
    private static final String TAG = "HSSDownloadManager";

    /** Network policies for setNetworkPolicy: Wi-Fi only, or any network. */
    public static final int NETWORK_WIFI_ONLY = 1;
    public static final int NETWORK_ANY = 8;

    /**
     * Minimum gap between progress reports during a transfer, and between the index saves made
     * with them, so small reads do not post a listener call and rewrite the index for every
     * buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 500L;
    /**
     * System id compared with the 16 bytes that follow a pssh box's version and flags in
     * isWidevine.
     */
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    private static HSSDownloadManager instance;

    private final Context context;
    private final File dir;
    /**
     * Serialized list of all downloads, rewritten through a temporary file by save and read once
     * by load in the constructor.
     */
    private final File indexFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is queue order. The list is guarded by its own monitor, while the worker
     * slot is guarded by the manager's monitor (synchronized methods and blocks on this).
     */
    private final ArrayList<HSSDownload> downloads = new ArrayList<HSSDownload>();
    private final ArrayList<HSSDownloadListener> listeners = new ArrayList<HSSDownloadListener>();
    /**
     * Starts as NETWORK_ANY every time the manager is built, because only the downloads are
     * written to the index file.
     */
    private int networkPolicy = NETWORK_ANY;
    /**
     * The single running transfer, or null; schedule starts a new one only while this is null, and
     * workerDone clears it.
     */
    private Worker worker;

    private HSSDownloadManager(Context context)
    {
        this.context = context.getApplicationContext();
        this.dir = new File(this.context.getFilesDir(), "hss_downloads");
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            HSSLog.error(TAG, "could not create " + dir);
        }
        this.indexFile = new File(dir, "downloads.dat");
        // The index is loaded before anything can call schedule, so downloads cut while RUNNING
        // come back as WAITING. Nothing starts until a command, a connection change or
        // restartQueue calls schedule.
        load();
        ConnectionChangeReceiver.getInstance().addListener(this);
    }

    static synchronized HSSDownloadManager initialize(Context context)
    {
        if (instance == null)
        {
            instance = new HSSDownloadManager(context);
        }
        return instance;
    }

    public static HSSDownloadManager getInstance()
    {
        return instance;
    }

    // ---- listeners

    public void addListener(HSSDownloadListener listener)
    {
        synchronized (listeners)
        {
            // Null and duplicate listeners are ignored, so each listener gets each report once.
            if (listener != null && !listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(HSSDownloadListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    private List<HSSDownloadListener> listenerCopy()
    {
        synchronized (listeners)
        {
            // The copy is taken under the lock so listener calls run without holding it, and a
            // listener may add or remove listeners from inside its callback.
            return new ArrayList<HSSDownloadListener>(listeners);
        }
    }

    // ---- queries

    /** @return all downloads, oldest first */
    public List<HSSDownload> getDownloads()
    {
        synchronized (downloads)
        {
            // The returned list is a snapshot: its items are the live HSSDownload objects, but
            // later adds and deletes do not change it.
            return new ArrayList<HSSDownload>(downloads);
        }
    }

    /** @return the download with this id, or null */
    public HSSDownload getDownload(long id)
    {
        synchronized (downloads)
        {
            // Linear scan; ids are unique because addDownload always assigns one above the current
            // highest.
            for (HSSDownload download : downloads)
            {
                if (download.getId() == id)
                {
                    return download;
                }
            }
        }
        return null;
    }

    /** @return whether the download exists and has bytes on disk */
    public boolean hasLocalFile(long id)
    {
        HSSDownload download = getDownload(id);
        // A zero-length file counts as no local file, and File.length returns 0 for a file that
        // does not exist, so a deleted file gives false too.
        return download != null && download.getLocalPath() != null && new File(download.getLocalPath()).length() > 0;
    }

    // ---- commands

    /**
     * Adds a download of a URL.
     *
     * @param paused add it paused (it starts with resumeDownload)
     * @return the new download's id
     */
    public long addDownload(String url, boolean paused)
    {
        HSSDownload download;
        synchronized (downloads)
        {
            // The new id is one more than the highest existing id, starting at 1: with ids 1, 4
            // and 2 present the new one is 5. Once the highest download is deleted, its id can be
            // given to the next add.
            long id = 1;
            for (HSSDownload d : downloads)
            {
                id = Math.max(id, d.getId() + 1);
            }
            download = new HSSDownload(id, url, this);
            // The file name is the id plus the URL's extension: id 5 with a path ending in
            // /movie.mkv?x=1 gives 5.mkv in the downloads folder.
            download.setLocalPath(new File(dir, id + extensionOf(url)).getPath());
            download.setState(paused ? HSSDownloadState.PAUSED : HSSDownloadState.WAITING);
            downloads.add(download);
        }
        HSSLog.info(TAG, "download " + download.getId() + " added: " + url);
        // Saved before scheduling, so the new entry is on disk even if the process ends soon after
        // the transfer starts.
        save();
        schedule();
        return download.getId();
    }

    /** Cancels a download and deletes its file. */
    public void deleteDownload(long id)
    {
        HSSDownload download = getDownload(id);
        if (download == null)
        {
            return;
        }
        // Locking on the manager keeps schedule and workerDone from swapping the worker between
        // this check and the cancel.
        synchronized (this)
        {
            if (worker != null && worker.download == download)
            {
                // With STOP_DELETE, stopped() reports nothing, because the download leaves the
                // list right below.
                worker.cancel(Worker.STOP_DELETE);
            }
        }
        synchronized (downloads)
        {
            downloads.remove(download);
        }
        if (download.getLocalPath() != null)
        {
            new File(download.getLocalPath()).delete();
        }
        if (download.isProtected())
        {
            // Removes the pssh entry saved with savePssh when the offline licence was obtained,
            // keyed by the same pssh box.
            WidevineOfflineManager.removePssh(download.getPssh(), null);
        }
        HSSLog.info(TAG, "download " + id + " deleted");
        save();
        schedule();
    }

    /** Pauses a download that is not finished. */
    public void pauseDownload(long id)
    {
        HSSDownload download = getDownload(id);
        // Finished and already paused downloads are left alone; a WAITING one is paused whether or
        // not it carries an error.
        if (download == null || download.getState() == HSSDownloadState.DONE || download.getState() == HSSDownloadState.PAUSED)
        {
            return;
        }
        boolean running;
        synchronized (this)
        {
            running = worker != null && worker.download == download;
            if (running)
            {
                // A running download is not marked PAUSED here. The worker sees STOP_PAUSE, stops,
                // sets PAUSED itself in stopped(), and workerDone then saves the index.
                worker.cancel(Worker.STOP_PAUSE);
            }
        }
        if (!running)
        {
            changeState(download, HSSDownloadState.PAUSED);
            save();
        }
    }

    /** Resumes a paused download, or retries one that stopped on an error. */
    public void resumeDownload(long id)
    {
        HSSDownload download = getDownload(id);
        // A finished download cannot be resumed. One that ended DONE with an HTTP, storage or
        // licence error is retried, because its error is set.
        if (download == null || download.getStatus() == HSSDownloadStatus.STATUS_FINISHED)
        {
            return;
        }
        HSSDownloadState state = download.getState();
        if (state == HSSDownloadState.PAUSED || download.getError() != null)
        {
            // Clearing the error is required, because schedule skips WAITING downloads that still
            // carry one.
            changeError(download, null);
            changeState(download, HSSDownloadState.WAITING);
            save();
        }
        // Called even when nothing changed, so a resume also starts an idle queue.
        schedule();
    }

    /** Sets which networks downloads may use: NETWORK_WIFI_ONLY or NETWORK_ANY. */
    public void setNetworkPolicy(int policy)
    {
        // Any int is accepted; only NETWORK_WIFI_ONLY restricts the network, and every other value
        // acts like NETWORK_ANY.
        networkPolicy = policy;
        HSSLog.debug(TAG, "network policy " + policy);
        if (!networkAllowed())
        {
            synchronized (this)
            {
                if (worker != null)
                {
                    // The current transfer goes back to WAITING, keeping its bytes, and resumes
                    // once the policy allows it.
                    worker.cancel(Worker.STOP_WAIT);
                }
            }
        }
        schedule();
    }

    /**
     * Restarts the queue after a delay (ms): downloads waiting after a network error are tried
     * again.
     */
    public void restartQueue(int delayMs)
    {
        // Runs on the main thread after the delay; a negative delay counts as zero.
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                for (HSSDownload download : getDownloads())
                {
                    HSSDownloadError error = download.getError();
                    // Only network errors on waiting downloads are cleared. HTTP, storage and
                    // licence errors leave the download DONE, and only resumeDownload retries it.
                    if (download.getState() == HSSDownloadState.WAITING && error != null && error.type == HSSDownloadError.TYPE_NETWORK)
                    {
                        changeError(download, null);
                    }
                }
                schedule();
            }
        }, Math.max(0, delayMs));
    }

    @Override
    public void onConnectionChanged(int mode)
    {
        // Losing the network, or moving to mobile data under NETWORK_WIFI_ONLY, sends the running
        // transfer back to WAITING with no error, so it resumes by itself later.
        if (mode == HSSConnectionManager.MODE_NONE || !networkAllowed())
        {
            synchronized (this)
            {
                if (worker != null)
                {
                    worker.cancel(Worker.STOP_WAIT);
                }
            }
            return;
        }
        // Any allowed connection clears the network errors of waiting downloads straight away and
        // restarts the queue.
        restartQueue(0);
    }

    private boolean networkAllowed()
    {
        HSSConnectionManager cm = HSSConnectionManager.getInstance();
        if (cm == null)
        {
            // Without a connection manager the network is taken as usable.
            return true;
        }
        int mode = cm.getConnectionMode();
        if (mode == HSSConnectionManager.MODE_NONE)
        {
            return false;
        }
        // NETWORK_WIFI_ONLY on mobile data gives false; NETWORK_ANY on mobile data gives true.
        return networkPolicy != NETWORK_WIFI_ONLY || mode == HSSConnectionManager.MODE_WIFI;
    }

    /** Starts the next waiting download when none is running and the network allows it. */
    private synchronized void schedule()
    {
        // Synchronized on the manager, the same lock the commands take around the worker, so two
        // callers cannot both start a worker.
        if (worker != null || !networkAllowed())
        {
            return;
        }
        for (HSSDownload download : getDownloads())
        {
            // The first match in list order starts, so downloads run in the order they were added.
            // Paused, done and waiting-with-error downloads are skipped.
            if (download.getState() == HSSDownloadState.WAITING && download.getError() == null)
            {
                worker = new Worker(download);
                worker.start();
                return;
            }
        }
    }

    /**
     * Called from the worker's finally block, whichever way run ends.
     */
    private synchronized void workerDone(Worker done)
    {
        // The slot is cleared only if it still holds this worker.
        if (worker == done)
        {
            worker = null;
        }
        save();
        // Posted rather than called, so the next transfer is scheduled on the main thread after
        // the listener reports the ending worker already posted.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                schedule();
            }
        });
    }

    // ---- reports

    private void changeState(final HSSDownload download, final HSSDownloadState state)
    {
        // An unchanged value posts nothing, so listeners get one call for each real change.
        if (download.getState() == state)
        {
            return;
        }
        // The value is set now on the calling thread, but listeners hear of it later on the main
        // thread. By then the download may have moved on, so the callback gets the state as it was
        // at the change.
        download.setState(state);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (HSSDownloadListener listener : listenerCopy())
                {
                    listener.onStateChanged(download, state);
                }
            }
        });
    }

    private void changeStatus(final HSSDownload download, final HSSDownloadStatus status)
    {
        if (download.getStatus() == status)
        {
            return;
        }
        download.setStatus(status);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (HSSDownloadListener listener : listenerCopy())
                {
                    listener.onStatusChanged(download, status);
                }
            }
        });
    }

    private void changeError(final HSSDownload download, final HSSDownloadError error)
    {
        // Clearing an error that is not set does nothing. Setting an error always reports, even
        // when it equals the current one.
        if (download.getError() == null && error == null)
        {
            return;
        }
        download.setError(error);
        if (error != null)
        {
            HSSLog.warn(TAG, "download " + download.getId() + " error " + error);
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (HSSDownloadListener listener : listenerCopy())
                {
                    listener.onErrorChanged(download, error);
                }
            }
        });
    }

    private void reportProgress(final HSSDownload download)
    {
        // Values are read now on the calling thread and passed as they are, because the download
        // keeps changing before the main thread runs the report.
        final long done = download.getDownloadedBytes();
        final long total = download.getSize();
        final double percent = download.getPercentComplete();
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (HSSDownloadListener listener : listenerCopy())
                {
                    listener.onProgressChanged(download, done, total, percent);
                }
            }
        });
    }

    // ---- storage

    /** Writes the downloads and their extras to the index file. */
    void save()
    {
        // The copy is taken under the list lock so serialization does not block commands.
        ArrayList<HSSDownload> copy;
        synchronized (downloads)
        {
            copy = new ArrayList<HSSDownload>(downloads);
        }
        // Saves from the worker and from commands share the temporary file, so they run one at a
        // time.
        synchronized (indexFile)
        {
            // Writes to a temporary file and renames it over the index, so a failure mid-write
            // leaves the previous index in place.
            File tmp = new File(indexFile.getPath() + ".tmp");
            ObjectOutputStream out = null;
            try
            {
                out = new ObjectOutputStream(new FileOutputStream(tmp));
                // Writes the whole list with each download's application extra. An extra that
                // holds an object that cannot be serialized makes the save fail, and the failure
                // is logged.
                out.writeObject(copy);
                out.close();
                out = null;
                if (!tmp.renameTo(indexFile))
                {
                    // If renaming over an existing file fails, the old index is deleted and the
                    // rename is tried once more.
                    indexFile.delete();
                    tmp.renameTo(indexFile);
                }
            }
            catch (Exception e)
            {
                HSSLog.error(TAG, "could not save downloads: " + e);
                // The partial temporary file is removed; the old index stays.
                tmp.delete();
            }
            finally
            {
                closeQuietly(out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void load()
    {
        // No index file means an empty queue, as on a first start.
        if (!indexFile.isFile())
        {
            return;
        }
        ObjectInputStream in = null;
        try
        {
            in = new ObjectInputStream(new FileInputStream(indexFile));
            // A damaged or unreadable index is logged and the queue starts empty; the file stays
            // until the next save replaces it.
            List<HSSDownload> stored = (List<HSSDownload>) in.readObject();
            for (HSSDownload download : stored)
            {
                // Restores the transient link to the manager, so setter calls on loaded downloads
                // save again.
                download.attach(this);
                // a transfer cut by the end of the process goes back to the queue
                if (download.getState() == HSSDownloadState.RUNNING)
                {
                    download.setState(HSSDownloadState.WAITING);
                }
                downloads.add(download);
            }
            HSSLog.info(TAG, downloads.size() + " downloads loaded");
        }
        catch (Exception e)
        {
            HSSLog.error(TAG, "could not load downloads: " + e);
        }
        finally
        {
            closeQuietly(in);
        }
    }

    private static String extensionOf(String url)
    {
        String path = url;
        // The query string is dropped first, so it can neither hide nor supply the extension.
        int query = path.indexOf('?');
        if (query >= 0)
        {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so a dot in a host or folder name is ignored,
        // and the extension, dot included, may be at most 6 characters. A path ending video.webm
        // gives .webm; paths ending /stream or file.longext1 fall back to .mp4.
        if (dot > slash && path.length() - dot <= 6)
        {
            return path.substring(dot);
        }
        return ".mp4";
    }

    private static void closeQuietly(java.io.Closeable c)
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

    // ---- transfer

    private final class Worker extends Thread
    {
        /**
         * Why cancel was called; STOP_NONE means the transfer ends on its own.
         */
        static final int STOP_NONE = 0;
        static final int STOP_PAUSE = 1;
        static final int STOP_DELETE = 2;
        static final int STOP_WAIT = 3;

        final HSSDownload download;
        /**
         * Written by cancel on other threads and read by the transfer loop; a later cancel
         * replaces an earlier reason.
         */
        private volatile int stopReason = STOP_NONE;
        /**
         * The request in flight, kept so cancel can abort a blocked connect or read from another
         * thread.
         */
        private volatile HttpGet request;

        Worker(HSSDownload download)
        {
            super("HSSDownload-" + download.getId());
            setDaemon(true);
            this.download = download;
        }

        void cancel(int reason)
        {
            stopReason = reason;
            HttpGet current = request;
            if (current != null)
            {
                // Aborting makes the blocked execute or read throw an IOException. The transfer
                // code treats that as a stop rather than an error, because stopReason is already
                // set.
                current.abort();
            }
        }

        @Override
        public void run()
        {
            try
            {
                transfer();
            }
            catch (Throwable e)
            {
                HSSLog.error(TAG, "download " + download.getId() + " failed: " + e);
                // Any other throwable becomes a network error, so the download returns to WAITING
                // with that error and waits for restartQueue or resumeDownload.
                stopped(new HSSDownloadError(HSSDownloadError.TYPE_NETWORK, String.valueOf(e.getMessage())));
            }
            finally
            {
                workerDone(this);
            }
        }

        private void transfer() throws IOException
        {
            RequestManager requestManager = RequestManager.getInstance();
            if (requestManager == null)
            {
                throw new IOException("RequestManager not initialized");
            }
            RequestSettingsHandler settings = requestManager.getSettings();

            // Clears any error left by an earlier attempt.
            changeError(download, null);
            changeState(download, HSSDownloadState.RUNNING);
            // Only a new download reports RETRIEVING_INFOS; a resumed one keeps its status.
            if (download.getStatus() == HSSDownloadStatus.STATUS_INIT)
            {
                changeStatus(download, HSSDownloadStatus.STATUS_RETRIEVING_INFOS);
            }

            File file = new File(download.getLocalPath());
            // Unless the request settings ask to resume, the partial file is removed and the
            // transfer starts again from byte 0.
            if (settings.getFilePolicies() != RequestFilePolicies.RESUME && file.exists())
            {
                file.delete();
            }
            long existing = file.isFile() ? file.length() : 0;

            HttpGet get = new HttpGet(download.getUrl());
            if (existing > 0)
            {
                // Asks only for the missing tail: with 1,000 bytes on disk the header is
                // bytes=1000-.
                get.setHeader("Range", "bytes=" + existing + "-");
            }
            if (settings.getUserAgent() != null)
            {
                get.setHeader("User-Agent", settings.getUserAgent());
            }
            request = get;
            // A cancel that came before the request was stored could not abort it, so it is
            // checked here before connecting.
            if (stopReason != STOP_NONE)
            {
                stopped(null);
                return;
            }

            HttpResponse response;
            try
            {
                response = settings.getHttpClient().execute(get);
            }
            catch (IOException e)
            {
                stopped(new HSSDownloadError(HSSDownloadError.TYPE_NETWORK, e.getClass().getSimpleName() + ": " + e.getMessage()));
                return;
            }
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            // A 416 answer to a range request means the range starts at or past the end of the
            // file, which is taken as the file already being complete.
            if (code == 416 && existing > 0)
            {
                // the file on disk is already complete
                consume(entity);
                download.setSize(existing);
                download.setDownloadedBytes(existing);
                finish(file);
                return;
            }
            // Any other code is final: the download ends DONE with an HTTP error holding the code,
            // and only resumeDownload retries it.
            if (code != 200 && code != 206)
            {
                consume(entity);
                HSSLog.error(TAG, "download " + download.getId() + ": HTTP " + code);
                changeError(download, new HSSDownloadError(HSSDownloadError.TYPE_HTTP, String.valueOf(code)));
                changeState(download, HSSDownloadState.DONE);
                return;
            }
            // A 200 answer to a range request resends the whole file, so the file is overwritten
            // and counting restarts at 0; only a 206 with bytes on disk appends.
            boolean append = code == 206 && existing > 0;
            if (!append)
            {
                existing = 0;
            }
            long length = entity != null ? entity.getContentLength() : -1;
            // Total is the bytes kept plus the body length, or 0 when unknown: 1,000 kept and a
            // 9,000-byte body give 10,000. Content-Range overrides it with the figure after the
            // last slash, so bytes 1000-9999/10000 gives 10000; an unparsable figure such as *
            // keeps the earlier value.
            long total = length >= 0 ? existing + length : 0;
            Header range = response.getFirstHeader("Content-Range");
            if (range != null)
            {
                int slash = range.getValue().lastIndexOf('/');
                try
                {
                    total = Long.parseLong(range.getValue().substring(slash + 1).trim());
                }
                catch (Exception e)
                {
                }
            }
            download.setSize(total);
            download.setDownloadedBytes(existing);
            changeStatus(download, HSSDownloadStatus.STATUS_DOWNLOADING);
            reportProgress(download);

            InputStream in = entity != null ? entity.getContent() : null;
            OutputStream out;
            try
            {
                out = new FileOutputStream(file, append);
            }
            catch (IOException e)
            {
                closeQuietly(in);
                changeError(download, new HSSDownloadError(HSSDownloadError.TYPE_STORAGE, e.getMessage()));
                changeState(download, HSSDownloadState.DONE);
                return;
            }
            long received = existing;
            long lastReport = 0;
            try
            {
                // The buffer is at least 4 KB, or larger if the settings ask for it.
                byte[] buffer = new byte[Math.max(4096, settings.getBufferSize())];
                int read;
                while (in != null && (read = in.read(buffer)) != -1)
                {
                    // Checked after each read, so a pause, delete or wait stops within one buffer.
                    // The bytes just read are not written, and a resume fetches them again.
                    if (stopReason != STOP_NONE)
                    {
                        break;
                    }
                    try
                    {
                        out.write(buffer, 0, read);
                    }
                    catch (IOException e)
                    {
                        download.setDownloadedBytes(received);
                        changeError(download, new HSSDownloadError(HSSDownloadError.TYPE_STORAGE, e.getMessage()));
                        changeState(download, HSSDownloadState.DONE);
                        return;
                    }
                    received += read;
                    download.setDownloadedBytes(received);
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer always reports; after that there
                    // is at most one report and index save every 500 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS)
                    {
                        lastReport = now;
                        reportProgress(download);
                        save();
                    }
                }
            }
            catch (IOException e)
            {
                download.setDownloadedBytes(received);
                // An IOException caused by cancel's abort is not reported as an error; the stop is
                // handled after the finally block.
                if (stopReason == STOP_NONE)
                {
                    stopped(new HSSDownloadError(HSSDownloadError.TYPE_NETWORK, e.getClass().getSimpleName() + ": " + e.getMessage()));
                    return;
                }
            }
            finally
            {
                closeQuietly(out);
                closeQuietly(in);
                // Cleared so a cancel that arrives now has no request left to abort.
                request = null;
            }

            if (stopReason != STOP_NONE)
            {
                // Drops the connection, because the body was not read to its end.
                get.abort();
                stopped(null);
                return;
            }
            reportProgress(download);
            // A body that ends early, such as 6,000 of 10,000 bytes, is a network error: the
            // download goes back to WAITING and next time resumes from 6,000. When the total is
            // unknown, any end of stream counts as complete.
            if (total > 0 && received < total)
            {
                stopped(new HSSDownloadError(HSSDownloadError.TYPE_NETWORK, "connection closed at " + received + "/" + total));
                return;
            }
            // The size becomes the bytes actually received, which also sets it when the total was
            // unknown.
            download.setSize(received);
            finish(file);
        }

        /** The transfer stopped before the end: paused, deleted, waiting for a network, or failed. */
        private void stopped(HSSDownloadError error)
        {
            // The stop reason decides the outcome, and the error is ignored for every stop asked
            // for by a command.
            switch (stopReason)
            {
                case STOP_DELETE:
                    // The download has already left the list, so nothing is reported.
                    return;
                case STOP_PAUSE:
                    changeState(download, HSSDownloadState.PAUSED);
                    return;
                case STOP_WAIT:
                    changeState(download, HSSDownloadState.WAITING);
                    return;
                default:
                    // When bytes are already counted but the status never left RETRIEVING_INFOS,
                    // the status moves to DOWNLOADING to match the progress.
                    if (download.getStatus() == HSSDownloadStatus.STATUS_RETRIEVING_INFOS && download.getDownloadedBytes() > 0)
                    {
                        changeStatus(download, HSSDownloadStatus.STATUS_DOWNLOADING);
                    }
                    changeError(download, error);
                    // The failed download goes back to WAITING with the error set, and schedule
                    // skips it until restartQueue (network errors only) or resumeDownload clears
                    // the error.
                    changeState(download, HSSDownloadState.WAITING);
            }
        }

        private void consume(HttpEntity entity)
        {
            if (entity != null)
            {
                try
                {
                    InputStream in = entity.getContent();
                    if (in != null)
                    {
                        // Closing the content stream releases the response so its connection is
                        // not left holding an unread body.
                        in.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        /** All bytes are on disk: checks for protection, gets the offline licence, done. */
        private void finish(File file)
        {
            changeStatus(download, HSSDownloadStatus.STATUS_FINISHING);
            // The file is scanned once complete; a file with no Widevine pssh in its moov box
            // gives null and is treated as clear content.
            byte[] pssh = findWidevinePssh(file);
            download.setProtected(pssh);
            // With retrieveLicenseLater set, protected content finishes without a licence and its
            // rights stay as they were.
            if (pssh != null && !download.isRetrieveLicenseLater())
            {
                String problem = acquireOfflineLicense(pssh);
                if (problem != null)
                {
                    changeError(download, new HSSDownloadError(HSSDownloadError.TYPE_LICENSE, problem));
                    // The file stays on disk, but the download ends DONE with a licence error and
                    // its status stays FINISHING rather than FINISHED.
                    changeState(download, HSSDownloadState.DONE);
                    return;
                }
            }
            changeStatus(download, HSSDownloadStatus.STATUS_FINISHED);
            changeState(download, HSSDownloadState.DONE);
            HSSLog.info(TAG, "download " + download.getId() + " finished, " + download.getSize() + " bytes"
                    + (pssh != null ? ", protected" : ""));
        }

        /**
         * Gets and stores the offline licence of protected content.
         *
         * @return null when done, else what went wrong
         */
        private String acquireOfflineLicense(byte[] pssh)
        {
            if (download.getWidevineLicenseUrl() == null)
            {
                // The licence URL must be set before the transfer ends; otherwise the download
                // ends with this licence error.
                return "no licence server";
            }
            MediaDrm drm = null;
            byte[] session = null;
            try
            {
                drm = WidevineDrmHelper.getInstance().createMediaDrm();
                if (drm == null)
                {
                    return "Widevine not supported";
                }
                session = drm.openSession();
                HashMap<String, String> params = new HashMap<String, String>();
                if (download.getWidevineCustomData() != null)
                {
                    // The same map goes into the key request's optional parameters and to the
                    // licence server.
                    params.put("customdata", download.getWidevineCustomData());
                }
                // KEY_TYPE_OFFLINE asks for a licence that can be stored; provideKeyResponse then
                // returns the key set id that is saved with the pssh box.
                MediaDrm.KeyRequest keyRequest = drm.getKeyRequest(session, pssh, "video/mp4", MediaDrm.KEY_TYPE_OFFLINE, params);
                byte[] response = WidevineLicenseServer.requestLicense(download.getWidevineLicenseUrl(), params, keyRequest.getData());
                byte[] keySetId = drm.provideKeyResponse(session, response);
                long now = HSSClockManager.getInstance().getTime();
                long end = 0;
                try
                {
                    HashMap<String, String> status = drm.queryKeyStatus(session);
                    // The remaining duration is in seconds: 3,600 gives end = now + 3,600,000 ms.
                    // A missing, unparsable, zero or negative value leaves end at 0, which
                    // Rights.isValid treats as no end.
                    long remaining = Long.parseLong(status.get("LicenseDurationRemaining"));
                    end = remaining > 0 ? now + remaining * 1000L : 0;
                }
                catch (Exception e)
                {
                }
                // Start and end use the SDK's server-corrected clock, the same clock
                // Rights.isValid reads.
                WidevineOfflineManager.savePssh(pssh, keySetId, now, end);
                download.setRights(new HSSDownload.Rights(now, end));
                return null;
            }
            catch (Exception e)
            {
                HSSLog.error(TAG, "offline licence of download " + download.getId() + " refused: " + e.getMessage());
                // The exception message becomes the licence error's text; a null message becomes
                // the string "null".
                return String.valueOf(e.getMessage());
            }
            finally
            {
                if (drm != null)
                {
                    if (session != null)
                    {
                        try
                        {
                            drm.closeSession(session);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // The MediaDrm goes back to the helper on every path once it has been created,
                    // failures included.
                    WidevineDrmHelper.getInstance().releaseMediaDrm(drm);
                }
            }
        }
    }

    /**
     * Looks for a Widevine 'pssh' box in the 'moov' box of an MP4 file.
     *
     * @return the whole pssh box, or null when the file carries none
     */
    static byte[] findWidevinePssh(File file)
    {
        // Walks the top-level boxes by their size fields, seeking past box bodies instead of
        // reading them.
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(file, "r");
            long length = raf.length();
            long pos = 0;
            while (pos + 8 <= length)
            {
                raf.seek(pos);
                // The 32-bit size is read as unsigned.
                long size = raf.readInt() & 0xffffffffL;
                int type = raf.readInt();
                int header = 8;
                // A size of 1 means a 64-bit size follows the type and the header is 16 bytes; a
                // size of 0 means the box runs to the end of the file.
                if (size == 1)
                {
                    size = raf.readLong();
                    header = 16;
                }
                else if (size == 0)
                {
                    size = length - pos;
                }
                // A size smaller than its own header would not move the scan forward, so the scan
                // stops with null.
                if (size < header)
                {
                    return null;
                }
                if (type == 0x6d6f6f76) // moov
                {
                    // Only the direct children of moov are checked, each with a plain 32-bit size.
                    long child = pos + header;
                    long end = Math.min(length, pos + size);
                    while (child + 8 <= end)
                    {
                        raf.seek(child);
                        long childSize = raf.readInt() & 0xffffffffL;
                        int childType = raf.readInt();
                        // A child with a size under 8, or one running past the end of moov, ends
                        // the search.
                        if (childSize < 8 || child + childSize > end)
                        {
                            break;
                        }
                        // pssh boxes larger than 1 MB are skipped rather than read into memory.
                        if (childType == 0x70737368 && childSize <= 1 << 20) // pssh
                        {
                            byte[] box = new byte[(int) childSize];
                            raf.seek(child);
                            raf.readFully(box);
                            // version/flags (4), then the 16-byte system id
                            if (box.length >= 28 && isWidevine(Arrays.copyOfRange(box, 12, 28)))
                            {
                                return box;
                            }
                        }
                        child += childSize;
                    }
                    // Only the first moov box is searched; with no Widevine pssh there the result
                    // is null, whatever boxes follow.
                    return null;
                }
                // A 24-byte box at position 0 moves pos to 24, where the next box header is read.
                pos += size;
            }
        }
        catch (IOException e)
        {
            // A file that cannot be read gives null, the same as clear content.
            HSSLog.debug(TAG, "cannot scan " + file + ": " + e.getMessage());
        }
        finally
        {
            closeQuietly(raf);
        }
        return null;
    }

    private static boolean isWidevine(byte[] systemId)
    {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(systemId);
        // Compares the 16 bytes as two big-endian longs with the UUID's halves (ByteBuffer is
        // big-endian by default); the second long is read only when the first matches.
        return b.getLong() == WIDEVINE.getMostSignificantBits() && b.getLong() == WIDEVINE.getLeastSignificantBits();
    }
}
