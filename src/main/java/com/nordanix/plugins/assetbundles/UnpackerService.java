/*
 * Runs as a queued background service that unpacks asset bundles into a cache directory and
 * reports its state over local broadcasts. Each request names a cache path and a source path, and
 * may carry a version and build tag that are checked against the cache first. A source ending in
 * ".unity3d" is one bundle; any other source is opened as a zip whose ".unity3d" entries are
 * bundles. Bundles whose fixup already validates are skipped, and the rest go to
 * AssetBundlesManager, which has this service registered as its progress listener for the request.
 * Receivers see started, then cumulative byte progress, then finished or failed.
 */
package com.nordanix.plugins.assetbundles;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnpackerService extends IntentService implements UnpackerProgressListener
{

    /**
     * Progress broadcasts carry the current file's URI text plus processed and total byte counts
     * under the keys below.
     */
    public static final String ACTION_UPDATE_PROGRESS = "com.nordanix.plugins.assetbundles.UPDATE_PROGRESS";
    /**
     * Status broadcasts put one of the STATUS_ values in ARG_STATUS, with ARG_NEEDS_UNPACKING on
     * start and ARG_ERROR plus ARG_MESSAGE on failure.
     */
    public static final String ACTION_STATUS_CHANGED = "com.nordanix.plugins.assetbundles.STATUS_CHANGED";

    public static final String ARG_STATUS = "status";
    public static final String ARG_NEEDS_UNPACKING = "needsunpacking";
    public static final String ARG_ERROR = "error";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_CURRENT_FILE = "uri";
    public static final String ARG_CURRENT_SIZE = "currentsize";
    public static final String ARG_TOTAL_SIZE = "totalsize";

    /**
     * Request extras: the file and cache paths are required, while version and build tag are
     * passed to the cache check as given, even when absent.
     */
    public static final String ARG_FILE_PATH = "path";
    public static final String ARG_CACHE_PATH = "cachepath";
    public static final String ARG_VERSION = "version";
    public static final String ARG_BUILD_TAG = "buildtag";

    public static final int STATUS_STARTED = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_FAILED = 2;

    public static final int ERROR_CODE_BAD_ARGUMENTS = 1;
    public static final int ERROR_CODE_EXCEPTION = 2;
    public static final int ERROR_CODE_CANT_START_SERVICE = 3;

    private Logger log;

    private LocalBroadcastManager broadcastManager;

    /**
     * Per-request progress state, assigned before each unpack call and read by
     * onAssetBundleUnpacked, so the current file and size must be set before the manager can
     * report that file finished.
     */
    private URI currentFile;
    private long totalSize;
    private long processedSize;
    private long currentFileSize;

    public UnpackerService()
    {
        super("UnpackerService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        log = Logger.getLogger(getClass().getName());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service: binding is refused by returning null.
        return null;
    }

    @Override
    public void onAssetBundleUnpacked(Object sender)
    {
        // Progress is cumulative, adding the size recorded before each unpack call; with queued
        // bundles of 100 and 300 bytes, updates report 100/400 and then 400/400.
        processedSize += currentFileSize;

        Intent intent = new Intent(ACTION_UPDATE_PROGRESS);
        intent.putExtra(ARG_CURRENT_FILE, currentFile.toString());
        intent.putExtra(ARG_CURRENT_SIZE, processedSize);
        intent.putExtra(ARG_TOTAL_SIZE, totalSize);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Fractional progress within a bundle is ignored, so only whole finished bundles move the
     * reported counts.
     */
    @Override
    public void onAssetBundleProgressUpdate(Object sender, float progress)
    {
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheDirPath = intent.getStringExtra(ARG_CACHE_PATH);
        String sourcePath = intent.getStringExtra(ARG_FILE_PATH);

        // The cache path is checked first, so a request missing both extras reports only that
        // error, and no started status precedes the failure.
        if (cacheDirPath == null)
        {
            error(ERROR_CODE_BAD_ARGUMENTS, String.format("%s must be not null", ARG_CACHE_PATH));
            return;
        }
        else if (sourcePath == null)
        {
            error(ERROR_CODE_BAD_ARGUMENTS, "filePath must be not null");
            return;
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Progress counts from zero for each request this instance handles.
        processedSize = 0;

        AssetBundlesManager assetBundles = null;
        try
        {
            assetBundles = new AssetBundlesManager(this, new File(cacheDirPath));
            if (Helpers.DEBUG)
            {
                assetBundles.dumpDB();
            }

            // Cache validation runs before any bundle is checked, so a failure here reaches the
            // outer catch and no started status is sent.
            assetBundles.validateCache(intent.getStringExtra(ARG_VERSION),
                    intent.getStringExtra(ARG_BUILD_TAG));

            long time = SystemClock.elapsedRealtime();

            File archive = new File(sourcePath);

            assetBundles.addProgressListener(this);
            try
            {
                // A single bundle's length is both the total and current size, so its finished
                // callback reports length/length.
                if (sourcePath.endsWith(".unity3d"))
                {
                    totalSize = archive.length();
                    currentFile = archive.toURI();
                    currentFileSize = totalSize;
                    // Started is broadcast even when the fixup already validates; finished then
                    // follows with no progress update.
                    boolean needsUnpacking = !assetBundles.validateFixup(currentFile);
                    start(needsUnpacking);
                    if (needsUnpacking)
                    {
                        assetBundles.unpack(archive);
                    }
                    finish();
                }
                else
                {
                    unpackAssetBundlesInJar(assetBundles, archive);
                }
            }
            catch ( BadDatabaseDataException e )
            {
                log.throwing(getClass().getName(), "onHandleIntent", e);
                error(ERROR_CODE_EXCEPTION, e.toString());
            }
            catch ( BadDataException e )
            {
                log.throwing(getClass().getName(), "onHandleIntent", e);
                error(ERROR_CODE_EXCEPTION, e.toString());
            }
            catch ( IOException e )
            {
                log.throwing(getClass().getName(), "onHandleIntent", e);
                error(ERROR_CODE_EXCEPTION, e.toString());
            }
            finally
            {
                assetBundles.removeProgressListener(this);
            }

            time = SystemClock.elapsedRealtime() - time;

            log.finest(String.format("Time: %d", time));
        }
        catch ( Exception e )
        {
            log.throwing(getClass().getName(), "onHandleIntent", e);
            error(ERROR_CODE_EXCEPTION, e.toString());
        }
        finally
        {
            // The manager is null only when its constructor threw; otherwise it is closed on every
            // outcome, and a close failure is only logged, with no further broadcast.
            if (assetBundles != null)
            {
                try
                {
                    assetBundles.close();
                }
                catch ( IOException e )
                {
                    log.throwing(getClass().getName(), "onHandleIntent", e);
                }
            }
        }
    }

    /**
     * Scans the zip once to queue ".unity3d" file entries that still need unpacking and sum their
     * sizes, broadcasts started, then unpacks each from the open zip. For dir/, a.unity3d (100
     * bytes, already valid), b.unity3d (300 bytes) and notes.txt, only b is queued: total 300,
     * started true, one update reporting 300/300.
     */
    private void unpackAssetBundlesInJar(AssetBundlesManager assetBundles, File file)
            throws IOException, BadDatabaseDataException, BadDataException
    {
        URI uri = file.toURI();

        ZipFile jar = new ZipFile(file);
        try
        {
            Enumeration<? extends ZipEntry> entries = jar.entries();

            List<ZipEntry> toUnpack = new ArrayList<ZipEntry>();
            List<URI> uris = new ArrayList<URI>();
            long totalSize = 0;

            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory())
                {
                    if (entry.getName().endsWith(".unity3d"))
                    {
                        // Names the entry inside the archive, e.g.
                        // jar:file:/data/x.obb!/b.unity3d; a name that isn't valid URI text throws
                        // URISyntaxException, and that entry is logged and left out.
                        String entryUri = String.format("jar:%s!/%s", uri.toString(), entry.getName());
                        try
                        {
                            URI zipUri = new URI(entryUri);
                            if (!assetBundles.validateFixup(zipUri))
                            {
                                toUnpack.add(entry);
                                uris.add(zipUri);
                                totalSize += entry.getSize();
                            }
                        }
                        catch ( URISyntaxException e )
                        {
                            log.throwing(getClass().getName(), "unpackAssetBundlesInJar", e);
                        }
                    }
                }
            }

            // An empty queue still broadcasts started with false and then finished.
            this.totalSize = totalSize;
            int count = toUnpack.size();

            start(count > 0);

            for (int i = 0; i < count; ++i)
            {
                ZipEntry entry = toUnpack.get(i);
                currentFile = uris.get(i);
                currentFileSize = entry.getSize();
                assetBundles.unpack(currentFile, jar.getInputStream(entry));
            }

            finish();
        }
        finally
        {
            // Closing in finally releases the zip even when an unpack throws; an IOException from
            // close reaches onHandleIntent's IOException handler.
            jar.close();
        }
    }

    /**
     * Local broadcasts reach only receivers registered within this app process.
     */
    private void start(boolean needsUnpacking)
    {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);
        intent.putExtra(ARG_STATUS, STATUS_STARTED);
        intent.putExtra(ARG_NEEDS_UNPACKING, needsUnpacking);
        broadcastManager.sendBroadcast(intent);
    }

    private void finish()
    {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);
        intent.putExtra(ARG_STATUS, STATUS_FINISHED);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Failure status carries an ERROR_CODE_ value and a message, which for caught exceptions is
     * their toString text.
     */
    private void error(int code, String message)
    {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);
        intent.putExtra(ARG_STATUS, STATUS_FAILED);
        intent.putExtra(ARG_ERROR, code);
        intent.putExtra(ARG_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
