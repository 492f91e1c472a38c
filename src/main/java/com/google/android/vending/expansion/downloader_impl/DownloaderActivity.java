/*
 * Gates the app's start-up: it reads build properties, then fetches a remote properties file and a
 * forced-upgrade XML, and may show an upgrade dialog. After that it makes sure the expansion (OBB)
 * file is present, using the downloader service when needed, validates it, optionally unpacks
 * asset bundles, and finally starts the launcher activity. Control passes asynchronously: onCreate
 * → checkDynamic → checkProperties → checkUpgrade → finishOnCreate → download UI or
 * validateXAPKZipFiles → unpackAssetBundles → startUnity. State is shared through the static
 * prefs, xAPKS and unpackTask, the upgrade lists that UpgradeXMLHandler fills, and a paused flag.
 * That flag decides whether unpacking listeners may touch the UI or launch the app.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.AUnityInstaller.FixedAndroidHandler;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.assetbundles.UnityUnpacker;
import com.nordanix.plugins.assetbundles.UnpackAssetBundlesTask;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the IDownloaderClient for the downloader service: the stub built in initializeDownloadUI
 * routes service messages back to onServiceConnected, onDownloadStateChanged and
 * onDownloadProgress on this instance.
 */
public class DownloaderActivity extends Activity implements
    IDownloaderClient {
    
    /**
     * Namespace for SharedPreference KEYs
     */
    private static final String SHAREDPREF_NAME = "aui";
    /**
     * Stores the server Last-Modified time of the last upgrade XML that was parsed, so an
     * unchanged file is not downloaded again; the default of -1 makes the first run always fetch.
     */
    private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";
    /**
     * The cached-* keys are prefixes joined with either a versionName or a versionCode, so one
     * obsolete entry in the XML can produce keys like cached-nag-41 and cached-nag-1.2 side by
     * side.
     */
    private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
    private static final String SHAREDPREF_CACHED_NAG = "cached-nag-";
    private static final String SHAREDPREF_CACHED_URL = "cached-url-";
    private static final String SHAREDPREF_CACHED_MSG = "cached-msg-";
    /**
     * Keyed only by versionCode, and not deleted when the cached-* entries are cleared, so a
     * "once" nag stays marked as shown across later XML downloads.
     */
    private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";
    /**
     * Holds the Last-Modified time of the properties file that was downloaded last; it is compared
     * with a fresh HEAD result to decide whether to download again.
     */
    private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
    
    /*
     * KEYs for build properties.
     */
    private static final String KEY_UNPACK_ASSET_BUNDLES = "UNPACK_ASSET_BUNDLES";
    /**
     * Build-property keys read through Helpers.GetProperty; a missing key returns null, and each
     * caller supplies its own default.
     */
    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
    public static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";
    private static final String KEY_OBB_ENABLED = "OBB_ENABLED";
    private static final String KEY_BUILD_TAG = "BUILD_TAG";
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";
    private static final String KEY_BUILD_TYPE = "BUILD_TYPE";
    
    /**
     * Keys inside the debug file; a non-empty value replaces the whole computed URL for the
     * properties or upgrade request.
     */
    private static final String DEBUG_KEY_PROPERTIES_URL = "PROPERTIES_URL";
    private static final String DEBUG_KEY_UPGRADE_URL = "UPGRADE_URL";
    
    /*
     * Any global flags.
     */
    private final boolean ifRemoveObsolete = "true".equals("true");
    /**
     * Static, so it keeps its value if the activity is created again in the same process; it
     * decides whether initializeDownloadUI creates a downloader stub.
     */
    private static boolean resourcesDownloaded = false;
    
    /**
     * Null unless the debug file supplies a non-empty value; checkProperties uses it only when it
     * is non-null.
     */
    private static String DEBUG_PROPERTIES_URL = null;
    private static String DEBUG_UPGRADE_URL = null;
    
    final private static float SMOOTHING_FACTOR = 0.005f;
    /**
     * Logged at start-up to identify the installer code running on the device.
     */
    private static final String VERSION = "3.8.3";
    private static final String TAG = "DownloaderActivity";

    /**
     * Filled only by finishOnCreate and only when OBB is enabled; expansionFilesDelivered and the
     * validation task iterate it, so they must run after it is set.
     */
    private static XAPKFile[] xAPKS;
    /**
     * Assigned in checkDynamic before any upgrade or properties logic runs; every cached upgrade
     * decision reads and writes through it.
     */
    private static SharedPreferences prefs;
    
    // Data for the XML upgrade check
    final private ArrayList<String> upgradeVersionCode = new ArrayList<String>();
    /**
     * These five lists run in parallel: index i in each list belongs to the same obsolete element.
     * UpgradeXMLHandler appends to all of them at once, so their sizes stay equal.
     */
    final private ArrayList<String> upgradeVersionName = new ArrayList<String>();
    final private ArrayList<String> upgradeURL = new ArrayList<String>();
    final private ArrayList<String> upgradeNag = new ArrayList<String>();
    final private ArrayList<String> upgradeMessage = new ArrayList<String>();

    // application specific UI elements
    private View mDashboard;
    /**
     * The panel that asks the user to approve a download over the mobile network; it is shown only
     * for the states that need cellular permission.
     */
    private View mCellMessage;
    
    /**
     * Container for standard view components inflated by this Activity.
     */    
    private ProgressBar mPB;
    /**
     * The view fields are null until inflateDownloadUI runs; UnpackingUIListener checks mPB for
     * null to decide whether it must inflate the layout itself.
     */
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private Button mWiFiSettingsButton;
    private Button mPauseButton;
    
    /**
     * Created only when the expansion files still need downloading; onResume, onStop and onDestroy
     * connect or disconnect it only when it is non-null.
     */
    private IStub mDownloaderClientStub;
    
    /**
     * Set when the service connects; the pause button ignores clicks until it is set.
     */
    private IDownloaderService mRemoteService;
    private boolean mCancelValidation;    
    /**
     * Tracks what the pause button currently offers: true means the button reads "resume", and the
     * next click asks the service to continue.
     */
    private boolean mStatePaused;
    /**
     * Starts at 0, so the first state reported by the service that differs from 0 updates the
     * status text.
     */
    private int mState;
    /**
     * True from creation until onResume; startUnpackingListeners reads it to decide whether new
     * listeners should start in the running state.
     */
    private boolean paused;

    /**
     * Spinner shown while the remote properties are fetched; finishOnCreate stops it and clears
     * the field.
     */
    private IndeterminateProgress indeterminateProgress;
    /**
     * Static, so a second instance of the activity reuses the same task and only resets its
     * listeners instead of starting a new one.
     */
    private static UnpackAssetBundlesTask unpackTask;
    /**
     * Listeners that receive the activity's own onPause and onResume, so unpacking events only
     * change the UI or launch the app while the activity is in the foreground.
     */
    private List<UnpackingListenerBase> unpackingListeners;
    
    
    
    /**
     * Updates the status text when the downloader state changes.
     */
    private void setState(int newState) {
        // Skips redundant work when the service repeats a state; onDownloadStateChanged reads
        // mState before calling this, so it can still tell whether the state changed.
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
        }
    }
    
    /**
     * Remembers the paused state and updates the pause button text.
     * @param paused
     */
    private void setButtonPausedState(boolean paused) {
        // Strings, ids and layouts are looked up by name in the running app's package at runtime,
        // so they must exist under these names in the host app's resources; a missing name gives
        // id 0.
        Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        mStatePaused = paused;
        // A paused download shows the "resume" label and a running one shows "pause", matching
        // what the next click will ask the service to do.
        int stringResourceID = paused ? res.getIdentifier("string/text_button_resume", null, packageName) :
                                        res.getIdentifier("string/text_button_pause", null, packageName);
        mPauseButton.setText(stringResourceID);

    }

    /**
     * This determines whether or not we need to start the service in order
     * to do the expansion file download. This does not mean that we are also
     * ready to validate or generate the necessary expansion files --
     * we may still need to do the download.
     * 
     * @return true if the resources don't need downloading and we are ready to
     * proceed to start unpacking, false if the resources must be downloaded first.
     */
    boolean expansionFilesDelivered() {
        // Stops at the first file that is missing or has an unexpected size. With the single entry
        // finishOnCreate builds, the result depends only on the main OBB.
        for (XAPKFile fileData : xAPKS) {
            if (!Helpers.doesFileExist(this, fileData.mFileName, fileData.mFileSize, false))
                return false;
        }
        return true;
    }
    
    /**
     * Looks at the dir to find any OBB files and removes them.
     * This is run on the GUI thread.
     */
    public void removeObsolete() {
        // Find and delete the OBBs.
        File storage = new File(Helpers.getSaveFilePath(this));
        // Removes every file ending in .obb in the downloader's save path, so a stale expansion
        // file of another size cannot remain next to the new download.
        if (storage != null && storage.exists()) {
            FilenameFilter obbFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The match is case-sensitive: a file named main.OBB would not be deleted.
                    return name.endsWith(".obb"); // Match ".obb"
                }                
            };
            File[] obbs = storage.listFiles(obbFilter);
            for (File obbtodelete : obbs) {
                obbtodelete.delete();
            }
        }        
    }

    /**
     * Checks in the background that each of the Expansion APK files exists with the
     * expected size, then either starts unpacking or shows the failure.
     */
    void validateXAPKZipFiles() {
        // Runs the same existence-and-size check as expansionFilesDelivered, but off the UI
        // thread, with the dashboard switched to a "verifying" display while it runs.
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            
            @Override
            protected void onPreExecute() {
                Resources res = getApplicationContext().getResources();
                String packageName = getPackageName();

                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(res.getIdentifier("string/text_verifying_download", null, packageName));
                // The pause button is reused as a cancel button during verification; its click
                // only sets mCancelValidation.
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCancelValidation = true;
                    }
                });
                mPauseButton.setText(res.getIdentifier("string/text_button_cancel_verify", null, packageName));
                
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Runs on the worker thread; with xAPKS of length one it returns the result for
                // the main OBB alone.
                for (XAPKFile xf : xAPKS) {
                    if (!Helpers.doesFileExist(DownloaderActivity.this, xf.mFileName, xf.mFileSize, false))
                        return false;
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Resources res = getApplicationContext().getResources();
                String packageName = getPackageName();

                // On success the flow continues to unpackAssetBundles, which either unpacks asset
                // bundles or starts the launcher activity directly.
                if (result) {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_complete", null, packageName));
                    mPauseButton.setText(android.R.string.ok);
                    unpackAssetBundles();
                    
                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_failed", null, packageName));
                    // On failure the button becomes "cancel", and its only action is to close the
                    // activity; nothing else moves the flow forward.
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }
        };

        // The argument is a placeholder; doInBackground ignores its parameters.
        validationTask.execute(new Object());
    }

    private void initializeDownloadUI() {
        Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        // When the files are already present, no stub is created: the layout is inflated only to
        // show validation progress, and the lifecycle connect and disconnect calls are skipped.
        if (!resourcesDownloaded) {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
        }
        inflateDownloadUI();
        // Sends a pause or continue request to the service and flips the button at once, without
        // waiting for the state callback; clicks before the service connects do nothing.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRemoteService != null) {
                    if (mStatePaused) {
                        mRemoteService.requestContinueDownload();
                    } else {
                        mRemoteService.requestPauseDownload();
                    }
                    setButtonPausedState(!mStatePaused);
                }                
            }
        });
        // Opens the system Wi-Fi settings so the user can connect and let a Wi-Fi-only download
        // resume.
        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloaderActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(res.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Lets the service download over the mobile network from now on, resumes
                        // the download and hides the approval panel.
                        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        mRemoteService.requestContinueDownload();
                        mCellMessage.setVisibility(View.GONE);
                    }
                });
    }
    
    /**
     * Must run before any code that touches mPB, mStatusText or the buttons; it replaces the
     * content view and rebinds every view field to the new layout.
     */
    private void inflateDownloadUI() {
        Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        /**
         * Locate all of our UI elements and remember them for later
         */
        setContentView(res.getIdentifier("layout/main", null, packageName));
        mPB = (ProgressBar) findViewById(res.getIdentifier("id/progressBar", null, packageName));
        mStatusText = (TextView) findViewById(res.getIdentifier("id/statusText", null, packageName));
        mProgressFraction = (TextView) findViewById(res.getIdentifier("id/progressAsFraction", null, packageName));
        mProgressPercent = (TextView) findViewById(res.getIdentifier("id/progressAsPercentage", null, packageName));
        mAverageSpeed = (TextView) findViewById(res.getIdentifier("id/progressAverageSpeed", null, packageName));
        mTimeRemaining = (TextView) findViewById(res.getIdentifier("id/progressTimeRemaining", null, packageName));
        mDashboard = findViewById(res.getIdentifier("id/downloaderDashboard", null, packageName));
        mCellMessage = findViewById(res.getIdentifier("id/approveCellular", null, packageName));
        mPauseButton = (Button) findViewById(res.getIdentifier("id/pauseButton", null, packageName));
        mWiFiSettingsButton = (Button) findViewById(res.getIdentifier("id/wifiSettingsButton", null, packageName));
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When launched into a task where it is not the root (for example from inside a running
        // game), it closes at once so the start-up flow does not run a second time.
        if (!isTaskRoot()) {
            Helpers.Log.d(TAG, "Started while in the gameplay - finishing");
            finish();
            return;
        }

        // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or other value
        // leaves the build treated as non-development.
        String val = Helpers.GetProperty(this, KEY_DEV_BUILD);
        Helpers.TRUE_DEBUG = val != null ? Boolean.parseBoolean(val) : false;
        // The debug file is read from the app's own folder on external storage, not from its shared root.
        Helpers.DEBUG = Helpers.TRUE_DEBUG || new File(getExternalFilesDir(null), ".gludebug").exists();

        // Runs after Helpers.DEBUG is set, because the logging level chosen depends on it.
        initLoggers();

        Helpers.Log.d(TAG, "AUnityInstaller Version: " + VERSION);
        
        // Any read or parse error is swallowed, which leaves both URL overrides null and the
        // default server URLs in use.
        if (Helpers.DEBUG) {
            // Read debug URL overrides from the debug file.
            try (FileInputStream in = new FileInputStream(new File(getExternalFilesDir(null), ".gludebug"))) {
                Properties props = new Properties();
                props.load(in);
                
                String value = props.getProperty(DEBUG_KEY_PROPERTIES_URL);
                if (value != null && !value.equals(""))
                    DEBUG_PROPERTIES_URL = value;
                
                value = props.getProperty(DEBUG_KEY_UPGRADE_URL);
                if (value != null && !value.equals(""))
                    DEBUG_UPGRADE_URL = value;
            } catch (Exception e) {
            	/* deliberately catch all exception here */
            }
        }

        // Created before the asynchronous chain starts, because onResume iterates this list right
        // after onCreate returns.
        this.unpackingListeners = new ArrayList<UnpackingListenerBase>();
        // Stays true until onResume; listeners added before then start paused.
        this.paused = true;


        // Starts the asynchronous chain and returns: properties, the upgrade check and the OBB
        // handling all finish after onCreate has returned.
        checkDynamic();
    }

    /**
     * Configures java.util.logging: in debug mode the root logger goes to FINE and per-logger
     * levels come from the debug file; otherwise all logging through the root is switched off.
     */
    private void initLoggers() {
        // Get the logger global "" which is the parent of all loggers
        Logger rootLogger = Logger.getLogger("");

        // Replace the platform's Android log handler with a fixed one.
        replaceAndroidHandler(rootLogger);

        if (Helpers.DEBUG) {
            // Set the lowest log level for the root logger
            rootLogger.setLevel(Level.FINE);

            //
            // Check the debug file for configuration properties.
            //
            File file = new File(getExternalFilesDir(null), ".gludebug");
            // DEBUG can be true from the build property alone, so the file may be absent; in that
            // case only the FINE root level applies.
            if (file.exists())
                loadLoggersFromProperties(file);
        }
        else {
            // Disable logging for the root logger
            rootLogger.setLevel(Level.OFF);
        }
    }

    /**
     * Each property named log.level.X sets the logger X; for example log.level.foo=FINEST sets
     * logger "foo" to FINEST. An unparsable level is logged and skipped without stopping the other
     * entries.
     */
    private void loadLoggersFromProperties(File file) {
        final String LOG_LEVEL_PREFIX = "log.level.";

        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);

            for(Map.Entry<Object,Object> entry : props.entrySet()) {
                // The cast holds because Properties.load only produces String keys and values.
                String loggerName = (String)entry.getKey();

                if (loggerName != null && loggerName.startsWith(LOG_LEVEL_PREFIX)) {
                    String logLevelString = (String)entry.getValue();
                    if (logLevelString != null) {
                        //
                        // Set the log level
                        //

                        String targetLoggerName = loggerName.substring(LOG_LEVEL_PREFIX.length());

                        try {
                            // Level.parse accepts a level name such as FINE or a numeric value;
                            // anything else throws IllegalArgumentException, which is caught
                            // below.
                            Level level = Level.parse(logLevelString);
                            Logger.getLogger(targetLoggerName).setLevel(level);
                        }
                        catch(IllegalArgumentException e) {
                            Helpers.Log.e(TAG, e.toString());
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            Helpers.Log.e(TAG, e.toString());
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    Helpers.Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * The platform handler class can't be referenced directly, so it is found by its class name.
     * It is replaced with FixedAndroidHandler, which keeps the same formatter, and only the first
     * match is swapped.
     */
    private static void replaceAndroidHandler(Logger logger) {
        Handler[] handlers = logger.getHandlers();
        if (handlers == null) return;

        for (Handler h : handlers) {
            if (h.getClass().getName().equals("com.android.internal.logging.AndroidHandler")) {
                Handler fixedHandler = new FixedAndroidHandler();
                fixedHandler.setFormatter(h.getFormatter());

                logger.removeHandler(h);
                logger.addHandler(fixedHandler);

                break;
            }
        }
    }

    /**
     * Common continuation after the properties and upgrade checks, reached from several dialog and
     * task callbacks. It removes the spinner and then either unpacks directly (OBB disabled) or
     * sets up the single main OBB entry and the download or validation path.
     */
    private void finishOnCreate() {
        if (indeterminateProgress != null) {
            indeterminateProgress.stop();
            indeterminateProgress = null;
        }

        String val = Helpers.GetProperty(this, KEY_OBB_ENABLED);
        // A missing OBB_ENABLED property means OBB is off, so a build without it goes straight to
        // unpacking from the APK.
        boolean obbEnabled = val != null ? Boolean.parseBoolean(val) : false;
        String mainFN = Helpers.GetProperty(this, KEY_OBB_MAIN_FN);
        if (mainFN == null)
            mainFN = "main.obb";
        String mainFSStr = Helpers.GetProperty(this, KEY_OBB_MAIN_FS);
        // The fallback size of "1" is parsed with Long.parseLong below; a non-numeric property
        // value makes that call throw.
        if (mainFSStr == null)
            mainFSStr = "1";
        
        // Without OBB there is nothing to download or validate, so xAPKS stays unset and the
        // download UI is never inflated here.
        if (!obbEnabled) {
            unpackAssetBundles();
            return;
        }
        
        xAPKS = new XAPKFile[1];
        xAPKS[0] = new XAPKFile(
                true, // main
                mainFN,
                Long.parseLong(mainFSStr));

        // Check if the Expansion resources were already downloaded
        resourcesDownloaded = expansionFilesDelivered();
        
        // Old OBB files are deleted before the service starts, so only the new download will be
        // present.
        if (!resourcesDownloaded) {
            if (ifRemoveObsolete)
                removeObsolete();
            
            try {
                // Build an Intent to start this activity from the Notification
                Intent intent = getIntent();
                // The download notification reopens this activity with the same action and
                // categories; NEW_TASK plus CLEAR_TOP brings back an existing instance instead of
                // stacking a new one.
                Intent notifierIntent = new Intent(this, getClass());
                notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifierIntent.setAction(intent.getAction());
                if (intent.getCategories() != null) {
                    for (String category : intent.getCategories())
                        notifierIntent.addCategory(category);
                }
                // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent that already
                // exists keeps its identity and has its extras replaced.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Start the download service (if required)
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, GDownloaderService.class);
    
                // If download has started, initialize UI
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // Download in progress: show the dashboard and connect the stub. Validation is
                    // then triggered later by STATE_COMPLETED in onDownloadStateChanged.
                    initializeDownloadUI();
                    if (mDownloaderClientStub != null)
                        mDownloaderClientStub.connect(this);
                    return;
                }
                
            } catch (PackageManager.NameNotFoundException e) {
                // If the package can't be found, the flow falls through to the validation path
                // below.
                Helpers.Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        // Reached when the files already exist or the service reports that no download is needed;
        // the UI is inflated first because the validation task writes to its views.
        initializeDownloadUI();
        validateXAPKZipFiles();
    }

    @Override
    protected void onResume() {
        // Cleared before the listeners resume so that startUnpackingListeners, if it runs later,
        // sees the activity as in the foreground.
        paused = false;
        // Pairs with the disconnect in onStop, so the service only sends updates while the
        // activity is visible.
        if (null != mDownloaderClientStub)
            mDownloaderClientStub.connect(this);

        // Replays resume to unpacking listeners, so progress or a finish that arrived while paused
        // is shown or acted on now.
        for(UnpackingListenerBase listener : unpackingListeners) {
            listener.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Set before the listeners pause, so anything that checks the flag afterwards treats the
        // activity as in the background.
        paused = true;

        for(UnpackingListenerBase listener : unpackingListeners) {
            listener.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub)
            mDownloaderClientStub.disconnect(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's Messenger in a proxy, then sends this client's Messenger so the
        // service can post state and progress back; this is only reached after the stub has
        // connected, so the stub exists.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    @Override
    public void onDownloadStateChanged(int newState) {
        // Computed before setState updates mState, so a repeated STATE_COMPLETED does not start a
        // second validation.
        boolean stateChanged = mState != newState;
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Maps each service state to three display choices: dashboard shown, cellular panel shown,
        // and whether the bar is indeterminate and the button is in its paused form.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                indeterminate = true;
                paused = false;
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                indeterminate = true;
                paused = false;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                indeterminate = false;
                paused = false;
                break;

            // Hard failures hide the dashboard; the status text set above carries the message.
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;

            // The download waits for the user: the cellular panel replaces the dashboard, and its
            // button grants permission and resumes.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
                paused = true;
                indeterminate = false;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                showDashboard = false;
                break;

            // Returns before the visibility updates below, leaving the dashboard to the validation
            // task, which sets its own text and button.
            case IDownloaderClient.STATE_COMPLETED:
                if (stateChanged)
                    validateXAPKZipFiles();
                return;
            // Any state not listed is shown as a paused, indeterminate download with the dashboard
            // visible.
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is changed only when it differs, which avoids needless layout passes on
        // frequent callbacks.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }
        
        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        mAverageSpeed.setText(getString(res.getIdentifier("string/kilobytes_per_second", null, packageName),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(res.getIdentifier("string/time_remaining", null, packageName),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        progress.mOverallTotal = progress.mOverallTotal;
        // Shifting right by 8 divides by 256 so byte counts fit the int ProgressBar range; for
        // example a 1 GiB total (1,073,741,824 bytes) gives a maximum of 4,194,304. Without it,
        // totals above 2^31-1 bytes would overflow the cast.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));

        // Uses the full long values, so 536,870,912 of 1,073,741,824 bytes shows 50%; a zero total
        // throws ArithmeticException, which is caught, leaving the previous text.
        try {
            mProgressPercent.setText(Long.toString(progress.mOverallProgress
                    * 100 / progress.mOverallTotal)
                    + "%");
        } catch (Exception e) {
            // Later we could divide by 0!
        }
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress, progress.mOverallTotal));
    }    


    @Override
    protected void onDestroy() {
        // Set on destroy so the flag reads as cancelled once the activity is gone; the stub is
        // disconnected and cleared so later lifecycle calls skip it.
        this.mCancelValidation = true;
        if(null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
            mDownloaderClientStub = null;
        }
        super.onDestroy();
    }

    // Dynamic Properties and Upgrade information
    private void checkDynamic() {
        /*
         * Fetch Dynamic Properties and Check for Upgrade
         */
        prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);

        // Opens the private preferences before the properties check, because both checkProperties
        // and checkUpgrade read prefs.
        checkProperties();
    }

    /**
     * Fetches the build's remote properties file and stores it as properties-<versionCode>.dat in
     * app-private storage when its server timestamp changed. Any outcome except an error continues
     * to checkUpgrade; an error goes straight to finishOnCreate.
     */
    private void checkProperties() {
        Helpers.Log.d(TAG, "checkProperties()");

        final String packageName = getPackageName();

        //
        // Obtain runtime info
        //

        final String versionCode;
        try {
            // If the version can't be read, the URL can't be built, so the properties step is
            // skipped and the upgrade check runs directly.
            versionCode = Integer.toString(getPackageManager().getPackageInfo(
                    packageName, 0).versionCode);
        } catch (Exception e) {
            Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
            checkUpgrade();
            return;
        }

        //
        // Determine build type
        //

        String buildType = Helpers.GetProperty(this, KEY_BUILD_TYPE);
        if (buildType == null) buildType = "google";

        //
        // Determine OBB mode
        //

        String mode;
        {
            // The URL path encodes whether the build uses an OBB: "split" when OBB_ENABLED is
            // true, "full" when it is false or missing.
            String val = Helpers.GetProperty(this, KEY_OBB_ENABLED);
            if (val != null)
                mode = Boolean.parseBoolean(val) ? "split" : "full";
            else
                mode = "full";
        }

        //
        // Form properties URL
        //

        String url = "http://services.example/DynamicProperties/" +
                packageName + "-" + buildType + "-" + mode + "/" + versionCode + "/properties" +
                (Helpers.TRUE_DEBUG ? "-debug" : "") + ".dat";
        
        // A debug override replaces the whole URL, including the package, mode, version and debug
        // suffix parts.
        if (DEBUG_PROPERTIES_URL != null)
            url = DEBUG_PROPERTIES_URL;
        
        Helpers.Log.d(TAG, "Using URL: " + url);

        // doInBackground runs on a worker thread and onPostExecute on the UI thread, so the failed
        // flag set on the worker is read after the background work has finished.
        new AsyncTask<String, Object, Integer>() {
            private boolean failed;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(String... aurl) {
                // The spinner's start posts the view addition to the UI thread through
                // runOnUiThread; finishOnCreate later stops it.
                indeterminateProgress = new IndeterminateProgress();
                indeterminateProgress.start();

                //
                // Fetch Dynamic Properties if changed
                //
                ExecutorService scheduler = null;
                try {
                    final URL url = new URL(aurl[0]);

                    // The HEAD request runs on its own executor so future.get can cap the wait at
                    // 5 seconds; a timeout throws TimeoutException, which the catch below turns
                    // into a failure.
                    scheduler = Executors.newSingleThreadExecutor();
                    Future<Long> future = scheduler.submit(getLastModifiedTimeTask(url));

                    long lastTime = future.get(5, TimeUnit.SECONDS);
                    // getLastModified returns 0 when the server sends no Last-Modified header.
                    // This returns -1 without setting failed, so onPostExecute still goes on to
                    // checkUpgrade.
                    if (lastTime == 0) {
                        Helpers.Log.d(TAG, "File not found");
                        return new Integer(-1);
                    }

                    Helpers.Log.d(TAG, "Server File: " + lastTime + ": " + new Date(lastTime));
                    Helpers.Log.d(TAG,
                            "Local File: " + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) +
                            ": " + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));

                    // The stored default of -1 never equals a real server time, so the first run
                    // always downloads; after that, only a changed timestamp triggers a download.
                    if (lastTime != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
                        Helpers.Log.d(TAG, "Downloading new properties file");
                        try (ReadableByteChannel channel = Channels.newChannel(url.openStream());
                                FileOutputStream stream = openFileOutput(
                                        "properties-" + versionCode + ".dat", Context.MODE_PRIVATE)) {
                            // Copies at most 1 << 24 = 16,777,216 bytes from the stream; the file
                            // name includes the versionCode, for example properties-42.dat for
                            // versionCode 42.
                            stream.getChannel().transferFrom(channel, 0, 1 << 24);
                        }
                        // The timestamp is saved only after the copy completes; if the download
                        // throws, the old value stays, and the next launch tries again.
                        if (lastTime > 0) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putLong(SHAREDPREF_LAST_PROP_UPDATE, lastTime);
                            edit.commit();
                        }
                        return new Integer(1);
                    } else {
                        Helpers.Log.d(TAG, "Timestamps match, using cached copy");
                        return new Integer(0);
                    }
                } catch (Exception e) {
                    // Only an exception sets failed, which tells onPostExecute to skip the upgrade
                    // check.
                    failed = true;
                    if (Helpers.DEBUG) {
                        e.printStackTrace();
                    }
                    return new Integer(-1);
                } finally {
                    if(scheduler != null) {
                        // shutdownNow interrupts a HEAD task that is still running after a
                        // timeout, so the worker thread doesn't hang on the connection.
                        scheduler.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer status) {
                int result = -1;
                if (status != null) {
                    result = status.intValue();
                }

                // On a network or parse error the upgrade check is skipped and start-up continues;
                // a result of -1 for "file not found" still goes through checkUpgrade.
                if (failed) {
                    Helpers.Log.d(TAG, "Skipping checkUpgrade() because of error");
                    finishOnCreate();
                } else {
                    checkUpgrade();
                }
            }
        }.execute(url);
    }

    /**
     * Decides whether this build is obsolete. A cached "enforce" entry blocks at once without
     * network; otherwise the upgrade XML is fetched when its timestamp changed, cached per
     * version, and a dialog is chosen from the nag kind. Each lookup tries the versionName key
     * first and falls back to the versionCode key.
     */
    private void checkUpgrade() {
        Helpers.Log.d(TAG, "checkUpgrade()" );

        final String packageName = getPackageName();
        final Resources res = getApplicationContext().getResources();

        final String versionCode;
        final String versionName;
        try {
            versionCode = Integer.toString(getPackageManager().getPackageInfo(
                    packageName, 0).versionCode);
            // Both values are needed because obsolete entries may name a build by versionName, by
            // versionCode, or by both.
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
            finishOnCreate();
            return;
        }

        Helpers.Log.d(TAG, "Current versionCode: " + versionCode);
        Helpers.Log.d(TAG, "Current versionName: " + versionName);

        // lookup previous result
        if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, "")).equals("enforce")
            && prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName,
                prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false)))
        {
            // An "enforce" result cached earlier takes effect without waiting for the network, so
            // the block still applies offline.
            Helpers.Log.d(TAG, "Enforcing Obsolete");

            // Both buttons end the activity; the positive one first opens the cached upgrade URL
            // in a browser.
            DialogInterface.OnClickListener saveExit = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {
                        Helpers.Log.d(TAG, "Launching URL: " + prefs.getString(SHAREDPREF_CACHED_URL + versionName,
                            prefs.getString(SHAREDPREF_CACHED_URL + versionCode, "http://m.example")));
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(prefs.getString(SHAREDPREF_CACHED_URL + versionName,
                                prefs.getString(SHAREDPREF_CACHED_URL + versionCode, "http://m.example"))));
                        startActivity(browse);
                        Helpers.Log.d(TAG, "Killing Game");
                        finish();
                    } else if (id == DialogInterface.BUTTON_NEGATIVE) {
                        Helpers.Log.d(TAG, "Killing Game");
                        finish();
                    }
                }
            };

            // Back or an outside tap also closes the activity, so the enforced block can't be
            // dismissed to reach the game.
            DialogInterface.OnCancelListener cancelExit = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                        Helpers.Log.d(TAG, "Killing Game");
                        finish();
                }
            };
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(res.getString(res.getIdentifier("string/upgrade_title", null, packageName)));
            alert.setOnCancelListener(cancelExit);
            // A message cached from the XML takes precedence; the upgrade_force string resource is
            // the fallback.
            alert.setMessage(prefs.getString(SHAREDPREF_CACHED_MSG + versionName,
                prefs.getString(SHAREDPREF_CACHED_MSG + versionCode,
                    res.getString(res.getIdentifier("string/upgrade_force", null, packageName)))));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)), saveExit);
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(res.getIdentifier("string/upgrade_button_exit", null, packageName)), saveExit);
            Helpers.Log.d(TAG, "Show Popup");
            alert.show();
        } else {
            // Without a cached enforce entry, the upgrade XML is checked; unlike the properties
            // URL, this one has no OBB mode part.
            String buildType = Helpers.GetProperty(this, KEY_BUILD_TYPE);
            if (buildType == null) buildType = "google";
            String url = "https://services.example/ForcedUpgrade/" +
                packageName + "-" + buildType + "/upgrade" + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".xml";

            if (DEBUG_UPGRADE_URL != null)
                url = DEBUG_UPGRADE_URL;
            
            Helpers.Log.d(TAG, "Using URL: " + url);

            // Captured so the dialog builder inside the anonymous task gets the activity; this
            // inside the task refers to the AsyncTask.
            final DownloaderActivity context = this;
            AsyncTask<String, Object, Integer> task = new AsyncTask<String, Object, Integer>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(String... aurl) {
                    ExecutorService scheduler = null;
                    try {
                        final URL url = new URL(aurl[0]);
                        Helpers.Log.d(TAG, "Checking modified time");
                        scheduler = Executors.newSingleThreadExecutor();
                        Future<Long> future = scheduler.submit(getLastModifiedTimeTask(url));

                        // Same 5-second cap as the properties check; a timeout or IO error reaches
                        // the catch and returns -1.
                        long lastTime = future.get(5, TimeUnit.SECONDS);
                        if (lastTime == 0) {
                            Helpers.Log.d(TAG, "File not found");
                            return new Integer(-1);
                        }

                        Helpers.Log.d(TAG, "Server File: " + lastTime + ": " + new Date(lastTime));
                        Helpers.Log.d(TAG, "Local File: " +
                            prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1) + ": " +
                            new Date(prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)));

                        // The XML is parsed only when the server timestamp differs from the stored
                        // one; otherwise the cached per-version entries from the last parse are
                        // used.
                        if (lastTime != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
                            Helpers.Log.d(TAG, "Downloading new upgrade file");

                            // SAX Code
                            SAXParserFactory saxPF = SAXParserFactory.newInstance();
                            // Namespace awareness makes the parser fill localName, which
                            // UpgradeXMLHandler matches; without it localName can be empty, and no
                            // obsolete element would be recorded.
                            saxPF.setNamespaceAware(true); // UpgradeXMLHandler matches the local name
                            SAXParser saxP = saxPF.newSAXParser();
                            XMLReader xmlR = saxP.getXMLReader();
                            // Keep external entities out of the downloaded document
                            try {
                                // Turns off resolution of external general and parameter entities;
                                // a parser that rejects these features is used as it is.
                                xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (SAXException e) {
                                // Parser does not support these features
                            }
                            UpgradeXMLHandler upgradeHandler = new UpgradeXMLHandler();
                            xmlR.setContentHandler(upgradeHandler);

                            // Parsing appends one entry per obsolete element to the five parallel
                            // lists.
                            try (InputStream in = url.openStream()) {
                                xmlR.parse(new InputSource(in));
                            }

                            SharedPreferences.Editor edit = prefs.edit();
                            // This edit is applied together with the cache rewrite at commit, so
                            // the stored timestamp and the cached entries change in one step.
                            if (lastTime > 0)
                                edit.putLong(SHAREDPREF_LAST_UPGR_CHECK, lastTime);
                            // Delete old entries
                            Map<String, ?> map = prefs.getAll();
                            // Every cached-* entry is removed first, so a version no longer listed
                            // in the new XML stops being treated as obsolete. Removals and puts
                            // are queued on the same editor, so a key removed and then written
                            // again below keeps its new value.
                            for (Map.Entry<String, ?> entry : map.entrySet()) {
                                Helpers.Log.d(TAG, entry.getKey() + "/" + entry.getValue());
                                if (entry.getKey().startsWith(SHAREDPREF_CACHED_VER) ||
                                    entry.getKey().startsWith(SHAREDPREF_CACHED_NAG) ||
                                    entry.getKey().startsWith(SHAREDPREF_CACHED_URL) ||
                                    entry.getKey().startsWith(SHAREDPREF_CACHED_MSG))
                                        edit.remove(entry.getKey());
                            }
                            // Each entry is stored under its versionName and its versionCode when
                            // present; for example versionCode="41" with nag="once" writes
                            // cached-ver-41=true and cached-nag-41=once.
                            for(int i=0; i < upgradeNag.size(); i++) {
                                Helpers.Log.d(TAG, "Obsolete -" +
                                    (upgradeVersionName.get(i) != null ? " VN:" +
                                        upgradeVersionName.get(i) : "") +
                                    (upgradeVersionCode.get(i) != null ? " VC:" +
                                        upgradeVersionCode.get(i) : ""));
                                if (upgradeVersionName.get(i) != null) {
                                    edit.putBoolean(SHAREDPREF_CACHED_VER +
                                        upgradeVersionName.get(i), true);
                                    edit.putString(SHAREDPREF_CACHED_NAG +
                                        upgradeVersionName.get(i), upgradeNag.get(i));
                                    edit.putString(SHAREDPREF_CACHED_URL +
                                        upgradeVersionName.get(i), upgradeURL.get(i));
                                    edit.putString(SHAREDPREF_CACHED_MSG +
                                        upgradeVersionName.get(i), upgradeMessage.get(i));
                                }
                                if (upgradeVersionCode.get(i) != null) {
                                    edit.putBoolean(SHAREDPREF_CACHED_VER +
                                        upgradeVersionCode.get(i), true);
                                    edit.putString(SHAREDPREF_CACHED_NAG +
                                        upgradeVersionCode.get(i), upgradeNag.get(i));
                                    edit.putString(SHAREDPREF_CACHED_URL +
                                        upgradeVersionCode.get(i), upgradeURL.get(i));
                                    edit.putString(SHAREDPREF_CACHED_MSG +
                                        upgradeVersionCode.get(i), upgradeMessage.get(i));
                                }
                            }
                            // commit writes synchronously, which is acceptable here because this
                            // runs on the worker thread.
                            edit.commit();
                            return new Integer(1);
                        } else {
                            Helpers.Log.d(TAG, "Timestamps match, using cached copy");
                            return new Integer(0);
                        }
                    } catch (Exception e) {
                        if (Helpers.DEBUG) {
                        	e.printStackTrace();
                        }
                        Helpers.Log.d(TAG, "Could Not Find Match");
                        return new Integer(-1);
                    } finally {
                        if(scheduler != null) {
                            scheduler.shutdownNow();
                        }
                    }
                }

                @Override
                protected void onPostExecute(Integer status) {
                    int result = -1;
                    if (status != null) {
                        result = status.intValue();
                    }

                    // Proceeds when the check failed (result -1) or this version has no obsolete
                    // entry. A network failure therefore lets the game start unless an enforce
                    // entry was already cached.
                    if (result == -1 || !prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName,
                        prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false)))
                    {
                        Helpers.Log.d(TAG, "Check Failed or Version Is Not Obsolete");
                        finishOnCreate();
                    } else if (result == 0 && prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName,
                                prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false)) &&
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                    prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, "")).equals("once") &&
                                prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + versionCode, false)) {
                        // Only reached with result 0, so a freshly downloaded XML (result 1) shows
                        // a "once" nag again even if it was shown before.
                        Helpers.Log.d(TAG, "Already Displayed Nag For This Version");
                            finishOnCreate();
                    } else {
                        Helpers.Log.d(TAG, "Version Is Obsolete - Display Popup");

                        // For "wififorce" the strength depends on Wi-Fi: connected means forced,
                        // otherwise the dialog behaves like "always".
                        boolean wifi = false;
                        if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, "")).equals("wififorce")) {
                            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            wifi = wifiInfo.isConnected();
                        }

                        // Marked as shown before the dialog appears, so a "once" nag counts as
                        // displayed even if the app is killed while it is open.
                        if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                    .equals("once")) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(SHAREDPREF_ONCE_SHOWN_VC + versionCode, true);
                            edit.commit();
                        }

                        // Copied into a final variable so the click and cancel listeners below can
                        // read it.
                        final boolean onWiFi = wifi;
                        DialogInterface.OnClickListener saveExit = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Opening the upgrade URL always ends the activity.
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    Helpers.Log.d(TAG, "Launching URL: " + prefs.getString(SHAREDPREF_CACHED_URL + versionName,
                                        prefs.getString(SHAREDPREF_CACHED_URL + versionCode, "http://m.example")));
                                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse(prefs.getString(SHAREDPREF_CACHED_URL + versionName,
                                            prefs.getString(SHAREDPREF_CACHED_URL + versionCode,
                                                "http://m.example"))));
                                    startActivity(browse);
                                    Helpers.Log.d(TAG, "Killing Game");
                                    finish();
                                } else if (id == DialogInterface.BUTTON_NEGATIVE) {
                                    // && binds tighter than ||, so only the wififorce clause
                                    // depends on Wi-Fi. force, enforce, or wififorce on Wi-Fi
                                    // close the app; any other kind dismisses the dialog and
                                    // continues start-up.
                                    if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                            prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                                .equals("force") ||
                                        prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                            prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                                .equals("enforce") ||
                                        prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                            prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                                .equals("wififorce") && onWiFi) {
                                        Helpers.Log.d(TAG, "Killing Game");
                                        finish();
                                    } else {
                                        dialog.dismiss();
                                        Helpers.Log.d(TAG, "Launch Game");
                                        finishOnCreate();
                                    }
                                }
                            }
                        };

                        // Back or an outside tap follows the same rule as the negative button, so
                        // a forcing nag can't be escaped by cancelling.
                        DialogInterface.OnCancelListener cancelExit = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                        prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                            .equals("force") ||
                                        prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                            prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                                .equals("enforce") ||
                                        prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                            prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                                .equals("wififorce") && onWiFi) {
                                    Helpers.Log.d(TAG, "Killing Game");
                                    finish();
                                } else {
                                    dialog.dismiss();
                                    Helpers.Log.d(TAG, "Launch Game");
                                    finishOnCreate();
                                }
                            }
                        };
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setOnCancelListener(cancelExit);
                        alert.setTitle(res.getString(res.getIdentifier("string/upgrade_title", null, packageName)));
                        // The nag kind picks the dialog text and the negative button: "once" and
                        // "always" (and wififorce off Wi-Fi) offer launching the game; force,
                        // enforce and wififorce on Wi-Fi offer only exit.
                        if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, "")).equals("once")) {
                            alert.setMessage(res.getString(res
                                    .getIdentifier("string/upgrade_once", null, packageName)));
                            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                    res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)),
                                    saveExit);
                            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    res.getString(res.getIdentifier("string/upgrade_button_launch", null, packageName)),
                                    saveExit);
                        } else if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, "")).equals("always") ||
                            (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                    .equals("wififorce") && !wifi)) {
                            alert.setMessage(res.getString(res.getIdentifier("string/upgrade_always", null, packageName)));
                            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                    res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)),
                                    saveExit);
                            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    res.getString(res.getIdentifier("string/upgrade_button_launch", null, packageName)),
                                    saveExit);
                        } else if (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                    prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                        .equals("force") ||
                                prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                    prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                        .equals("enforce") ||
                                (prefs.getString(SHAREDPREF_CACHED_NAG + versionName,
                                    prefs.getString(SHAREDPREF_CACHED_NAG + versionCode, ""))
                                        .equals("wififorce") && wifi)) {
                            alert.setMessage(res.getString(res
                                .getIdentifier("string/upgrade_force", null, packageName)));
                            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                    res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)),
                                    saveExit);
                            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    res.getString(res.getIdentifier("string/upgrade_button_exit", null, packageName)),
                                    saveExit);
                        }
                        // A non-empty message cached from the XML overrides the resource text
                        // chosen above; the buttons stay as they are.
                        if (!prefs.getString(SHAREDPREF_CACHED_MSG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_MSG + versionCode, "")).equals(""))
                        {
                            alert.setMessage(prefs.getString(SHAREDPREF_CACHED_MSG + versionName,
                                prefs.getString(SHAREDPREF_CACHED_MSG + versionCode, "")));
                        }
                        Helpers.Log.d(TAG, "Show Popup");
                        alert.show();
                    }
                }
            };
            task.execute(url);
        }
    }

    /**
     * Collects the attributes of each obsolete element; getValue returns null for a missing
     * attribute, so every list still grows by one and the indexes stay aligned.
     */
    public class UpgradeXMLHandler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if (localName.equals("obsolete")) {
                upgradeVersionCode.add(attributes.getValue("versionCode"));
                upgradeVersionName.add(attributes.getValue("versionName"));
                upgradeURL.add(attributes.getValue("upgradeURL"));
                upgradeNag.add(attributes.getValue("nag"));
                upgradeMessage.add(attributes.getValue("message"));
            }
        }
    }

    /**
     * Describes one expansion file by name and expected byte size; Helpers.doesFileExist checks
     * both values.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final String mFileName;
        public final long mFileSize;

        XAPKFile(boolean isMain, String fileName, long fileSize) {
            mIsMain = isMain;
            mFileName = fileName;
            mFileSize = fileSize;
        }
    }

    /**
     * Last step before launch. If the property enables unpacking, the asset-bundle source file and
     * cache directory are found and the shared task is run with three listeners; otherwise, or if
     * the file or directory is missing, the launcher activity starts directly.
     */
    private void unpackAssetBundles() {
        String val = Helpers.GetProperty(this, KEY_UNPACK_ASSET_BUNDLES);
        // parseBoolean(null) is false, so a build without the property skips unpacking.
        if(!Boolean.parseBoolean(val)) {
            Helpers.Log.d(TAG, "Asset bundle unpacking is disabled");
            startUnity();
            return;
        }

        File file;
        {
            String apk = getPackageCodePath();

            val = Helpers.GetProperty(this, KEY_OBB_ENABLED);
            boolean obbEnabled = val != null ? Boolean.parseBoolean(val) : false;
            // The same default name as finishOnCreate gives the expansion file
            String mainFN = Helpers.GetProperty(this, KEY_OBB_MAIN_FN);
            // With OBB enabled the bundles are read from the OBB under external storage at
            // Android/obb/<package>/<name>; otherwise they are read from the installed APK itself.
            String fileName = obbEnabled ? new File(Environment.getExternalStorageDirectory().toString() +
                    "/Android/obb/" + getPackageName()).getAbsolutePath() + "/" + (mainFN != null ? mainFN : "main.obb") : apk;

            file = new File(fileName);
            if (!file.exists()) {
                Helpers.Log.w(TAG, String.format("File %s is not found - skip unpacking", file));
                startUnity();
                return;
            }
        }

        // Cache path
        File cachePath = UnityUnpacker.cachePath(this);

        // Try to create cache path if it doesn't exist
        cachePath.mkdirs();
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory rather than by that return value.
        if (!cachePath.isDirectory()) {
            Helpers.Log.w(TAG, String.format("Failed to create cache directory: %s", cachePath.getAbsolutePath()));
            startUnity();
            return;
        }

        // A task left over from an earlier instance loses its old listeners, so callbacks no
        // longer reach a destroyed activity.
        if(unpackTask != null) {
            unpackTask.resetListeners();
        }
        else {
            unpackTask = new UnpackAssetBundlesTask(this);
        }

        PackageInfo pkgInfo;
        try {
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Helpers.Log.e(TAG, e.toString());
            return;
        }

        // Listeners are attached before run, so they receive the start event as well as progress.
        startUnpackingListeners();

        // The version name and build tag are passed to the task along with the file and cache
        // paths.
        unpackTask.setVersion(pkgInfo.versionName, Helpers.GetProperty(this, KEY_BUILD_TAG));
        unpackTask.setFilePath(file);
        unpackTask.setCachePath(cachePath);

        unpackTask.run();
    }

    /**
     * Registers three listeners, each on the task for events and in unpackingListeners for
     * lifecycle: the on-screen progress, the launcher trigger and the status-bar notification.
     */
    private void startUnpackingListeners() {
        UnpackingUIListener uiListener = new UnpackingUIListener();
        unpackTask.addListener(uiListener);
        unpackingListeners.add(uiListener);

        StartUnityListener startUnityListener = new StartUnityListener();
        unpackTask.addListener(startUnityListener);
        unpackingListeners.add(startUnityListener);

        Resources res = getResources();
        int appIconID = res.getIdentifier("app_icon", "drawable", getPackageName());
        // The notification id is the hash of the listener's class name, so it stays the same
        // across runs, and a new notification replaces the old one.
        UnpackingNotificationListener notificationListener =
                new UnpackingNotificationListener(
                        UnpackingNotificationListener.class.getName().hashCode(), appIconID);
        unpackTask.addListener(notificationListener);
        unpackingListeners.add(notificationListener);

        // If the activity is already resumed, onResume won't come again for these new listeners,
        // so they are marked running now.
        if(!paused) {
            for(UnpackingListenerBase listener : unpackingListeners) {
                listener.onResume();
            }
        }
    }

    /**
     * Finishes after starting the launcher, so Back does not return to this screen.
     */
    private void startUnity() {
        Intent launchIntent = new Intent(getApplicationContext(), UnityLauncherActivity.class);
        startActivity(launchIntent);
        Helpers.Log.d(TAG, "Start Unity");
        finish();
    }

    /**
     * A centred spinner laid over the window while the remote properties load; both start and stop
     * run their view changes on the UI thread.
     */
    private class IndeterminateProgress {
        private ProgressBar pb;

        public IndeterminateProgress() {
            pb = new ProgressBar(DownloaderActivity.this);
            pb.setIndeterminate(true);
        }

        public void start() {
            final LinearLayout ll = new LinearLayout(DownloaderActivity.this);
            ll.setGravity(Gravity.CENTER);
            ll.addView(pb);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // addContentView adds the spinner over the current content instead of
                    // replacing it, so it can be removed later without touching the layout.
                    getWindow().addContentView(ll, getWindow().getAttributes());
                }
            });

        }

        public void stop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner is detached only if it still has a parent, so calling stop more
                    // than once does nothing further.
                    ViewGroup parent = (ViewGroup)pb.getParent();
                    if (parent != null) parent.removeView(pb);
                    pb = null;
                }
            });
        }
    }

    /**
     * Looks up a string by name in the app's package; a missing name returns 0, which updateUI
     * treats as empty text.
     */
    private int getStringID(String name) {
        Resources res = getResources();
        String packageName = getPackageName();
        return res.getIdentifier(String.format("string/%s", name), null, packageName);
    }

    /**
     * Shared listener state: finished is set on success or error, and the listener then removes
     * itself from the task; running follows the activity's pause and resume.
     */
    private abstract class UnpackingListenerBase implements UnpackAssetBundlesTask.Listener {
        private boolean finished;
        private boolean running;

        @Override
        public void onStarted(Object sender, boolean needsUnpacking) {
        }

        @Override
        public void onFinished(Object sender) {
            finished = true;
            unpackTask.removeListener(this);
        }

        @Override
        public void onError(Object sender, int errorCode, String message) {
            finished = true;
            unpackTask.removeListener(this);
        }

        @Override
        public void onUpdateProgress(Object sender, URI fileName, long progressValue, long total) {
        }

        public void onPause() {
            running = false;
        }

        public void onResume() {
            running = true;
        }

        public boolean running() {
            return running;
        }

        public boolean finished() {
            return finished;
        }
    }

    /**
     * Shows unpacking progress in the download layout, but only once an actual progress event has
     * arrived and only while the activity is running; resume redraws the current state.
     */
    private class UnpackingUIListener extends UnpackingListenerBase {
        private final Logger log = Logger.getLogger(getClass().getName());

        /**
         * FLAG_UPDATE_ALL is -1, which has every bit set, so both flag tests in updateUI pass.
         */
        private static final int FLAG_UPDATE_PROGRESS = 1;
        private static final int FLAG_UPDATE_STATUS = 1 << 1;
        private static final int FLAG_UPDATE_ALL = -1;

        /**
         * Progress is scaled to a fixed range of 1,000,000 so that any total maps onto the
         * ProgressBar's int range.
         */
        private static final int MAX_PROGRESS = 1000000;

        private boolean uiInitialized;
        private boolean needsUnpacking;

        private int statusTextID;
        private int progress;

        public UnpackingUIListener() {
            statusTextID = getStringID("state_unpacking_resources");
        }

        @Override
        public void onFinished(Object sender) {
            log.finest("onFinished");
            super.onFinished(sender);
            onFinished();
        }

        @Override
        public void onError(Object sender, int errorCode, String message) {
            log.finest(String.format("onError(sender, %d, %s)", errorCode, message));
            super.onError(sender, errorCode, message);
            onFinished();
        }

        @Override
        public void onUpdateProgress(Object sender, URI fileName, long progressValue, long total) {
            log.finest(String.format("onUpdateProgress(sender, %s, %s, %s)", fileName, progressValue, total));
            // A progress event is the first sign that unpacking really happens; before it, the UI
            // is left untouched.
            needsUnpacking = true;
            updateUI(FLAG_UPDATE_STATUS);

            if(total > 0) {
                // The product is taken in long to avoid overflow; for example 3 of 8 files gives
                // 3,000,000/8 = 375,000, which updateUI shows as 37%.
                progress = (int)(((long)MAX_PROGRESS * progressValue) / total);
                updateUI(FLAG_UPDATE_PROGRESS);
            }
        }

        @Override
        public void onResume() {
            log.finest("onResume");
            // After pausing, the latest status and progress may not have been drawn, so both are
            // redrawn here.
            super.onResume();
            // restore the state
            updateUI(FLAG_UPDATE_ALL);
        }

        private void onFinished() {
            // The completion text is shown only if unpacking actually ran; a task with nothing to
            // unpack changes no UI.
            if(needsUnpacking) {
                statusTextID = getStringID("state_unpacking_resources_completed");
                updateUI(FLAG_UPDATE_STATUS);
            }
        }

        private void initUI() {
            if(!uiInitialized) {
                log.finest("init UI");
                // On the path without a download (OBB disabled), the layout was never inflated, so
                // it is inflated here on first use.
                if(mPB == null) {
                    log.finest("inflate UI");
                    inflateDownloadUI();
                }
                mPB.setMax(MAX_PROGRESS);
                // The download-only widgets are hidden or blanked, because unpacking has no pause
                // control, speed or time estimate.
                mPauseButton.setVisibility(View.GONE);
                mStatusText.setText("");
                mProgressPercent.setText("");
                mProgressFraction.setText("");
                mAverageSpeed.setText("");
                mTimeRemaining.setText("");

                TextView infoText = (TextView)findViewById(
                        getResources().getIdentifier("id/unpacking_asset_bundles_info_text",
                                                     null, getPackageName()));
                if(infoText != null) infoText.setText(getStringID("text_unpacking_resources_info"));

                uiInitialized = true;
            }
        }

        private void updateUI(int flags) {
            // While paused, events only update the fields; onResume later draws them with
            // FLAG_UPDATE_ALL.
            if(running() && needsUnpacking) {
                log.finest(String.format("updateUI(%d)", flags));
                initUI();

                if((flags & FLAG_UPDATE_PROGRESS) != 0) {
                    mPB.setProgress(progress);
                    // Integer division truncates, so 375,000 of 1,000,000 shows 37% and 999,999
                    // shows 99%.
                    mProgressPercent.setText(String.format("%d%%", progress * 100 / MAX_PROGRESS));
                }
                if((flags & FLAG_UPDATE_STATUS) != 0) {
                    if(statusTextID != 0) mStatusText.setText(statusTextID);
                    else mStatusText.setText("");
                }
            }
        }
    }

    /**
     * Shows unpacking progress as an ongoing status-bar notification, but only if the task reports
     * that unpacking is needed or sends progress.
     */
    private class UnpackingNotificationListener extends UnpackingListenerBase {
        private final int notificationID;

        private final NotificationManager notificationManager;
        private final NotificationCompat.Builder notificationBuilder;

        private boolean needsUnpacking;

        public UnpackingNotificationListener(int notificationID, int appIconID) {
            int titleID = getStringID("state_unpacking_resources");
            String title = getResources().getString(titleID);
            notificationManager =
                    (NotificationManager)DownloaderActivity.this.getSystemService(
                        NOTIFICATION_SERVICE);
            // Ongoing keeps the notification from being swiped away while unpacking runs;
            // onFinished clears the flag.
            notificationBuilder = new NotificationCompat.Builder(DownloaderActivity.this)
                    .setSmallIcon(appIconID)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setTicker(title);

            Intent intent = new Intent(DownloaderActivity.this, DownloaderActivity.class);
            // SINGLE_TOP reuses the activity when it is already at the top instead of creating
            // another instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            DownloaderActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            this.notificationID = notificationID;
        }

        @Override
        public void onStarted(Object sender, boolean needsUnpacking) {
            this.needsUnpacking = needsUnpacking;
            if(this.needsUnpacking) {
                updateNotification();
            }
        }

        @Override
        public void onFinished(Object sender) {
            super.onFinished(sender);
            onFinished();
        }

        @Override
        public void onError(Object sender, int errorCode, String message) {
            super.onError(sender, errorCode, message);
            onFinished();
        }

        @Override
        public void onUpdateProgress(Object sender, URI fileName, long progressValue, long total) {
            needsUnpacking = true;
            // The totals are cast to int, so the notification bar shows correct proportions only
            // for counts within the int range.
            notificationBuilder.setProgress((int)total, (int)progressValue, false);
            // For example 3 of 8 gives 300/8 = 37, shown as 37%; Locale.ENGLISH keeps the digits
            // in Western form.
            int percent = (int)(100 * progressValue / total);
            String percentStr = String.format(Locale.ENGLISH, "%d%%", percent);
            notificationBuilder.setContentInfo(percentStr);
            updateNotification();
        }

        @Override
        public void onResume() {
            super.onResume();
            // When the user comes back after unpacking has finished, the completion notification
            // is removed.
            if(finished()) notificationManager.cancel(notificationID);
        }

        private void updateNotification() {
            notificationManager.notify(notificationID, notificationBuilder.build());
        }

        /**
         * Converts the notification to a dismissible "completed" entry with the progress bar
         * removed.
         */
        private void onFinished() {
            if(needsUnpacking) {
                notificationBuilder.setOngoing(false);

                int titleID = getStringID("state_unpacking_resources_completed");
                String title = getResources().getString(titleID);

                notificationBuilder.setContentInfo("");
                notificationBuilder.setTicker(title);
                notificationBuilder.setContentText(title);
                notificationBuilder.setProgress(0, 0, false);

                updateNotification();
            }
        }
    }

    /**
     * Starts the launcher activity when the task finishes or fails, but only while the activity is
     * in the foreground. If the finish came while paused, onResume starts it, and startedUnity
     * stops a second launch.
     */
    private class StartUnityListener extends UnpackingListenerBase {
        private boolean startedUnity;

        @Override
        public void onFinished(Object sender) {
            super.onFinished(sender);
            onFinished();
        }

        @Override
        public void onError(Object sender, int errorCode, String message) {
            super.onError(sender, errorCode, message);
            onFinished();
        }

        private void onFinished() {
            if(running()) {
                startUnity();
                startedUnity = true;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Covers a finish that happened while paused: the launch was skipped then, so it
            // happens on return.
            if(finished() && !startedUnity) startUnity();
        }
    }

    /**
     * Builds a task that sends a HEAD request and returns the Last-Modified header in epoch
     * milliseconds, or 0 when the header is missing. IOExceptions surface through Future.get as
     * ExecutionException.
     */
    private Callable<Long> getLastModifiedTimeTask(final URL url) {
        return new Callable<Long>() {
			@Override
			public Long call() throws IOException {
				final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("HEAD");
				// Set a two second connect and read timeout.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				connection.connect();
				long lastModified = connection.getLastModified();
				connection.disconnect();
				return lastModified;
			}
        };
    }
}
