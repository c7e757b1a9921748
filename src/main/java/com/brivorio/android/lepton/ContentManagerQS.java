/*
 * Keeps a local copy of the content listed in a remote manifest. It runs as an Android Service
 * whose controller thread (run) reads the local manifest, compares the server's Last-Modified
 * header with the saved value, and downloads whatever is missing. Required files (those with no
 * live segment) are fetched first and live-segment files second, each pass by a group of
 * DownloadWorker threads that scan the shared manifestArray queue, which the priority methods
 * reorder. Files live under APP_DIR, a Root0..Root9 folder in the app's files directory, and an
 * empty md5-named sibling marks each completed download. Most counters and flags are static and
 * shared through thisContentManager, so setContext must run before any file access and a manifest
 * must be parsed before workers start.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Acts both as the Service the system starts and as the Runnable for the controller thread. The
 * first constructed instance becomes thisContentManager, but onStartCommand reassigns it to the
 * running service.
 */
public class ContentManagerQS extends Service implements Runnable
{
    private static String TAG                           = "LeptonCM";

    /**
     * Names starting with $$$ are bookkeeping files kept in APP_DIR. eraseUnusedAndModified and
     * eraseAll skip any file whose name starts with $$$, so these files survive content cleanup.
     */
    private static String LEPTON_VERSION_FILE           = "$$$version.txt";
    /**
     * Holds the manifest's Last-Modified header value as saved by writeSystemFiles.
     * isUpdateAvailable compares it byte for byte with the server's current header.
     */
    private static String LAST_MODIFIED_FILE            = "$$$last_modified.txt";
    /**
     * Records which manifest variant was chosen, so selectManifestFile reuses that name instead of
     * probing the server again.
     */
    private static String MANIFEST_NAME_FILE            = "$$$manifest_name.txt";
    /**
     * Receives BASE_URL from run() and saveBASE_URL.
     */
    public static String LEPTONQA_URL_FILE              = "$$$leptonqa.txt";
    public static String RETRO_COMPRESSION_FILE         = "$$$retro.txt";
    public static String LOCAL_STORAGE_FILE             = "$$$localStorage.txt";

    /**
     * Name of the manifest in use, both as the remote path under BASE_URL and as the local file
     * name in APP_DIR. selectManifestFile and loadRemoteManifest may replace it with one of the
     * variants below.
     */
    public static String MANIFEST                       = "manifest.txt";
    /**
     * Default variant; loadRemoteManifest and selectManifestFile fall back to it when a variant
     * cannot be downloaded.
     */
    public static String MANIFEST_PRIMARY               = "manifest.txt";

    /**
     * Token and portal persisted by saveAuth so that restoreAuth can reload them when setContext
     * runs.
     */
    private static String AUTH_TOKEN_FILE               = "$$$authToken.txt";
    private static String AUTH_PORTAL_FILE              = "$$$authPortal.txt";
    
	/**
	 * Texture-format and phone-specific manifest variants. selectManifestFile keeps one only after
	 * a probe download of it succeeds.
	 */
	public static final String MANIFEST_KTX = "manifest.ktx.txt";	
	public static final String MANIFEST_DDS = "manifest.dds.txt";		
	public static final String MANIFEST_PHONE_KTX = "manifest.phone.ktx.txt";
	public static final String MANIFEST_PHONE_DDS = "manifest.phone.dds.txt";	
	public static final String MANIFEST_PHONE = "manifest.phone.txt";	

    /**
     * Server root. Relative paths passed to loadURL and getLastModified are requested as BASE_URL
     * + '/' + path, and run() waits in a loop while this is null.
     */
    public static String        BASE_URL;
    /**
     * Compared with BASE_URL to decide whether 'secure' manifest lines apply and whether run()
     * recomputes ACTUAL_MD5.
     */
    public static String        BASE_CLOUD_URL;
    /**
     * After setCurrentDir, APP_DIR is BASE_DIR plus the active RootN directory. All content reads
     * and writes resolve against it.
     */
    public static String        APP_DIR;
    public static String        BASE_DIR;
    public static String        ROOT_DIR;

    /**
     * Counters are recomputed by isUpdateComplete from manifestArray, then incremented by workers
     * as whole files finish.
     */
    public static volatile long liveSegmentsLoaded      = 0;
    public static volatile long liveSegmentsCount       = 0;
    public static volatile long requiredLoaded          = 0;
    public static volatile long requiredCount           = 0;

    /**
     * Byte totals for required files. write adds every streamed chunk to requiredLoadedBytes,
     * live-segment files included, so it can grow past the required total.
     */
    public static volatile long requiredLoadedBytes     = 0;
    public static volatile long requiredCountBytes      = 0;
    
    /**
     * Progress for the instart progress bar. getInstartBytes resets and seeds these values, and
     * write adds each chunk to instartLoadedBytes.
     */
    public static volatile long instartLoadedBytes      = 0;
    public static volatile long instartTotalBytes       = 0;
    public static volatile float  instartPercent         = 0;

    private static final String DOWNLOAD_MESSAGE_1      = "       Please wait while we update";
    private static final String DOWNLOAD_MESSAGE_0      = "       Please wait while we install";
	/**
	 * Text used by showDialog; setDownloadMessage picks one of the two strings above.
	 */
	public static String DOWNLOAD_MESSAGE;
	public static int BUTTON_PRESSED;

    /**
     * Time of the last setHighPriority call. downloadSuspended pauses instart downloads during the
     * following second.
     */
    private static double       lastLoadResourceTime;

    private static Context      context;

    /**
     * Shared instance used by the static methods. fileExists, fileExistsAndComplete and
     * loadManifestBytes dereference it, so it must be set before they are called.
     */
    public static ContentManagerQS thisContentManager        = null;
    private static AlertDialog  alertDialog;
    public static Thread thisContentManagerThread;	
    /**
     * Ordered download queue. Workers scan it from the front, and the priority methods move
     * entries to index 0. Code that reorders entries or claims them for download locks this
     * Vector.
     */
    private Vector<ContentManagerFile> manifestArray        = null;
    /**
     * Lookup by manifest filename (the plain name, without the md5 prefix). loadManifest rebuilds
     * it together with manifestArray.
     */
    public Hashtable<String,ContentManagerFile> manifestHashtable = null;
    /**
     * Raw manifest text. loadManifest rewrites backslashes to slashes in place, and
     * writeSystemFiles saves the result as the local manifest.
     */
    public byte[] manifestBytes                      = null;
    /**
     * Directories that already have a geometry_raw.bin or geometry.bin entry during the current
     * manifest parse.
     */
    private HashSet<String> geometryBins;

    /**
     * Number of download threads. The workers array has one slot per thread, and startExtraWorker
     * reuses a slot once its worker has ended.
     */
    private static final int    WORKERS_COUNT               = 4;
    private static DownloadWorker[] workers                 = new DownloadWorker[WORKERS_COUNT];
    /**
     * Set by liveCheck. When it is still set at the end of updateLiveSegments, a
     * hasLiveUpdates(false) event script is executed.
     */
    private static boolean      LIVE_CHECK;
    /**
     * While true, live-segment workers idle in one-second waits, unless the app is in instart
     * mode, is downloading required files or is running in the background.
     */
    private static boolean      LIVE_SEGMENTS_STOPPED       = false;
    public Connectivity         connectivity;
    private Accessibility       accessibility;
    private State               currentState                = State.INITIAL;
    /**
     * Handshake between downloading threads and the controller. waitForConnectionRestored
     * increments CONNECTION_LOST and blocks until CONNECTION_RESTORED is positive, then takes one
     * unit. waitForWorkersToComplete releases all waiters at once by copying the lost count into
     * CONNECTION_RESTORED once access returns.
     */
    private static int          CONNECTION_LOST             = 0;
    private static int          CONNECTION_RESTORED         = 0;
    /**
     * askedAboutCellular keeps the cellular prompt from appearing twice in one pass.
     * CELLULAR_ALLOWED records the answer, and update clears both flags at the end of the pass.
     */
    private boolean             askedAboutCellular          = false;
    private boolean             CELLULAR_ALLOWED            = false;

    /**
     * Set by initiateUpdate and forced for QA and VR runs. It makes run() fetch a fresh remote
     * manifest and update even when the state is ALL_DOWNLOADED.
     */
    private static boolean      USER_INITIATED_UPDATE       = false;
    /**
     * When true, run() allows cellular downloads, writeSystemFiles keeps the current root instead
     * of swapping it, and update calls liveCheck after the live pass.
     */
    public static boolean       UPDATE_INITIATED_BY_LIVERESTORE = false;

    /**
     * Parent group of all worker threads. waitForWorkersToComplete polls its activeCount to learn
     * when a pass has finished.
     */
    private ThreadGroup         threadGroup                 = new ThreadGroup("workers");

    /**
     * Cooperative stop flag, checked by the controller thread, by workers and by the wait loops.
     * stopThreads sets it, joins the threads and then clears it.
     */
    public static boolean       STOP_THREADS                = false;

    /**
     * Report text built by checkForErrors from at most seven failed files.
     */
    public static String        ERROR_MAIL_TEXT             = "";
    public static String        CONNECT_MESSAGE             = "Please connect to Internet to complete the installation";

    /**
     * Base timeout in milliseconds for loadURL. In viewer or instart mode the connect timeout is a
     * fifth of it (6 s) and the read timeout equals it. Otherwise the connect timeout equals it
     * and the read timeout is six times it.
     */
    public static int           CONNECTION_TIMEOUT          = 30000; //30 seconds

    /**
     * Time of the last incremental check, in Lepton.getTime units. It is compared against the
     * configured minutes times 60 to throttle checkForIncrementalUpdate.
     */
    private static double       lastCheckForIncrementalUpdateTime = 0;

    /**
     * Plain manifest filenames. fileExists looks names up here in viewer and instart modes, where
     * files are not stored under md5 names.
     */
    private static HashSet<String> filesExist                      = null;

    /**
     * When set, loadURL gives up on the first exception and stores it in the file entry instead of
     * retrying or waiting. write then drives the instart bar instead of the progress dialog.
     */
    public static boolean       LIVE_RESTORE_SINGLE_FILE    = false;
    
    private static SingleClientConnManager singleClientConnManager = null;
    
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /**
     * In-memory file cache used by the viewer branch of loadFileBytes. setContext creates it in
     * viewer mode and update creates it in instart mode, each time with argument 64.
     */
    public static ViewerCache viewerCache;

    /**
     * Ensures that loadIndexHtml(true) loads index.html at most once. It is reset whenever an
     * instance is constructed.
     */
    private static boolean indexHtmlLoaded = false;
    
    /**
     * Lifecycle of the controller. INITIAL lasts until a local manifest shows the required files
     * present. DOWNLOADING_REQUIRED and DOWNLOADING_LIVESEGMENTS cover the two worker passes, and
     * the state becomes ALL_DOWNLOADED after the live pass.
     */
    public enum State
    {
        INITIAL,
        REQUIRED_DOWNLOADED,
        ALL_DOWNLOADED,
        DOWNLOADING_REQUIRED,
        DOWNLOADING_LIVESEGMENTS,
        UPDATE_AVAILABLE
    }

    /**
     * Set by checkConnectivity from the active network type. WiMAX counts as Wi-Fi, and every
     * other connected type counts as cellular.
     */
    public enum Connectivity
    {
        NO_CONNECTIVITY,
        WI_FI_CONNECTIVITY,
        CELLULAR_CONNECTIVITY
    }

    /**
     * Derived by checkAccessibility from connectivity and the cellular permission. A cellular link
     * the user declined counts as no access.
     */
    private enum Accessibility
    {
        NO_INTERNET_ACCESS,
        HAS_INTERNET_ACCESS
    }

    /**
     * Android creates services through this no-argument constructor. It also starts the controller
     * thread unless viewer mode is on.
     */
    public ContentManagerQS()
    {
        startContentManagerQS(true);
    }

    public ContentManagerQS(boolean startContentManagerThread)
    {
        startContentManagerQS(startContentManagerThread);
    }

    /**
     * Registers the first instance as thisContentManager. For that instance only, it starts run()
     * on a new thread unless viewer mode is on or the caller passed false.
     */
    public void startContentManagerQS(boolean startContentManagerThread)
    {
        Log.w(TAG, "ContentManagerQS created");
        indexHtmlLoaded = false;

        if (thisContentManager == null)
        {
            thisContentManager              = this;
            
            if (!Lepton.LEPTON_VIEWER && startContentManagerThread)
            {
                thisContentManagerThread	= new Thread(this);
                thisContentManagerThread.start();
            }
        }
    }

    /**
     * Must be called before any file access. It derives BASE_DIR from the app's private files
     * directory, selects or creates the RootN folder that becomes APP_DIR, and reloads the saved
     * auth values. In viewer mode it also creates the cache once.
     */
    public static void setContext(Context context)
    {
        ContentManagerQS.context = context;
        // Both start as BASE_DIR so that, on first run, setCurrentDir can move the files already
        // there into a new root.
        APP_DIR = BASE_DIR = context.getFilesDir().getAbsolutePath();
        Log.w(TAG, "BASE_DIR=" + BASE_DIR);
        setCurrentDir();
        Log.w(TAG, "APP_DIR=" + APP_DIR);

        if (Lepton.LEPTON_VIEWER)
            if (viewerCache == null)
                viewerCache = new ViewerCache(64);

        // Runs after setCurrentDir because loadFileBytes resolves the auth files against APP_DIR.
        restoreAuth();
    }

    /**
     * Persists BASE_URL to LEPTONQA_URL_FILE and reads it back only to log the stored value. Any
     * I/O error is printed and swallowed.
     */
    public static void saveBASE_URL()
    {
        try
        {
            //¯¯Save current URL
            write(LEPTONQA_URL_FILE, BASE_URL.getBytes());
            Log.d(TAG, "URL saved: " + BASE_URL);

            byte[] bytes = loadFileBytes(LEPTONQA_URL_FILE);

            Log.d(TAG, "Old URL from LEPTONQA_URL_FILE=" + (bytes != null));

            if (bytes != null)
            {
                String url = new String(bytes);
                Log.d(TAG, "BASE_URL saved into LEPTONQA_URL_FILE=" + url);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the token and portal as bytes in the platform default charset, and restoreAuth
     * decodes them the same way. Failures are only printed.
     */
    public static void saveAuth()
    { 
        try
        {
            //¯¯Save AUTH_TOKEN
            write(AUTH_TOKEN_FILE, UI.AUTH_TOKEN.getBytes());
            Log.d(TAG, "AUTH_TOKEN saved");

            //¯¯Save AUTH_PORTAL
            write(AUTH_PORTAL_FILE, UI.AUTH_PORTAL.getBytes());
            Log.d(TAG, "AUTH_PORTAL saved: " + UI.AUTH_PORTAL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A missing file leaves its value unchanged, because loadFileBytes catches the error and
     * returns null.
     */
    public static void restoreAuth()
    {
        try
        {
            //¯¯Restore AUTH_TOKEN
            byte[] bytes = loadFileBytes(AUTH_TOKEN_FILE);

            if (bytes != null)
            {
               UI.AUTH_TOKEN = new String(bytes);
               Log.d(TAG, "AUTH_TOKEN rstored");
            }

            //¯¯Restore AUTH_PORTAL
            bytes = loadFileBytes(AUTH_PORTAL_FILE);

            if (bytes != null)
            {
               UI.AUTH_PORTAL = new String(bytes);
               Log.d(TAG, "AUTH_PORTAL rstored: " + UI.AUTH_PORTAL);
            }
       }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Picks the lowest-numbered existing folder from Root0 to Root9 under BASE_DIR as ROOT_DIR.
     * When none exists, Root0 is created and everything already in BASE_DIR is moved into it.
     */
    public static void setCurrentDir()
    {
        ROOT_DIR                            = null;

        for (int j = 0; j < 10; j++)
        {
            String dirName                  = "Root" + j;

            if (new File(BASE_DIR, dirName).exists())
            {
                ROOT_DIR = dirName;
                break;
            }
        }

        if (ROOT_DIR == null)
        {
            //¯¯First time creation
            Log.e(TAG, "Root dir not found");
            ROOT_DIR = "Root0";
            APP_DIR = BASE_DIR + File.separator + ROOT_DIR;
            Log.e(TAG, "new APP_DIR=" + APP_DIR);
            new File(APP_DIR).mkdir();
            copyContentsToNewRoot();
        }

        // Recomputed in every case so that APP_DIR matches the chosen ROOT_DIR.
        APP_DIR = BASE_DIR + File.separator + ROOT_DIR;
    }

    /**
     * Moves each entry of BASE_DIR into APP_DIR by renaming it, so files present before any root
     * existed end up under Root0. The results of renameTo are ignored.
     */
    private static void copyContentsToNewRoot()
    {
        File       dir                      = new File(BASE_DIR);
        File[]     list                     = dir.listFiles();

        for (int j = 0; j < list.length ; j++)
        {
            File file                       = list[j];
            File newPath                    = new File(APP_DIR, file.getName());

            file.renameTo(newPath);
            Log.e(TAG, file.getName() + " moved to " + newPath.getAbsolutePath());
        }
    }

    /**
     * Renames the active root folder to the next index modulo 10 and points APP_DIR at it.
     * ROOT_DIR keeps the old name until setCurrentDir runs again.
     */
    public static void swapCurrentDir()
    {
        setCurrentDir();
        // The index is the last character of ROOT_DIR, which is a single digit for Root0..Root9.
        // For example, Root3 gives 3 and the new root is Root4, while Root9 wraps to Root0.
        int i                               = Integer.parseInt(ROOT_DIR.substring(ROOT_DIR.length() - 1));

        i                                   = (i+1)%10;

        String newRoot                      = "Root" + i;

        Log.w(TAG, "SWAP ROOT " + APP_DIR);
        new File(APP_DIR).renameTo(new File(BASE_DIR, newRoot));   
        
        APP_DIR = BASE_DIR + File.separator + newRoot;
        Log.w(TAG, "SWAP ROOT swapped to " + APP_DIR);
    }

    /**
     * In normal mode this checks the disk under APP_DIR. In viewer or instart mode, a name without
     * '*' is looked up in the manifest name set, and the manifest is loaded on first use. A name
     * containing '*', the md5-name form, is reported present without any check.
     */
    public static boolean fileExists(String filename)
    {
        boolean result;

        if (!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE)
        {
            File file                       = new File(APP_DIR, filename);

            result                          = file.exists();
        }
        else
        if (filename.indexOf("*") == -1)
        {
            //¯¯In Lepton Viewer we do not use md5 file names
            if (thisContentManager.manifestBytes == null)
            {
                Log.d(TAG, "LeptonViewer loadManifestForLeptonViewer");
                loadManifestForLeptonViewer();               
            }

            // While the manifest name set is empty, .gif files are reported present.
            if (filesExist.size() == 0 && filename.toLowerCase().endsWith(".gif"))
                result                      = true;
            else
            {
                String urlPlusFile          = filename;

                // When the page was loaded from a subfolder of BASE_URL, that subfolder is put
                // before the name. For example, BASE_URL 'h/a', DOCUMENT_BASE_URI 'h/a/sub' and
                // name 'x.png' give the key 'sub/x.png'.
                if (UI.DOCUMENT_BASE_URI != null && !UI.DOCUMENT_BASE_URI.equals(BASE_URL))
                    urlPlusFile             = UI.DOCUMENT_BASE_URI.substring(BASE_URL.length() + 1) + File.separator + filename;

                result                      = filesExist.contains(urlPlusFile);
            }
        }
        else
            result                          = true;

        return result;
    }

    /**
     * Answers from the manifest entry's loaded flag, not from the disk. It returns false when no
     * manifest is loaded or the name is not in it.
     */
    public static boolean fileExistsAndComplete(String filename)
    {
        boolean                             result = false;
        ContentManagerFile                 cmfile;

        if (thisContentManager.manifestHashtable != null)
        {
            cmfile                          = thisContentManager.manifestHashtable.get(filename);

            if (cmfile != null)
                result                      = cmfile.loaded;
        }

        return result;
    }
    
    /**
     * Builds filesExist from the parsed manifest entries. In viewer mode it first picks the
     * primary, KTX or DDS manifest from the texture flags and always fetches it from the server.
     * Otherwise it fetches only when no manifest has been parsed yet.
     */
    private static void loadManifestForLeptonViewer()
    {
        if (Lepton.LEPTON_VIEWER)
        {
            MANIFEST                        = MANIFEST_PRIMARY;

            if (!Lepton.FORCE_USE_PRIMARY_MANIFEST)
            {
                if (Lepton.USE_COMPRESSED_TEXTURES)
                {
                    if (Lepton.USE_ETC_COMPRESSION)
                    {
                        MANIFEST            = MANIFEST_KTX;
                        
                        Log.w(TAG, "Using ETC1 compression");
                        
                    }
                    else
                    {
                        Log.w(TAG, "Using DXT compression");
                        
                        MANIFEST=MANIFEST_DDS;
                    }
                }
            }

            thisContentManager.loadRemoteManifest();
        }
        
        if (thisContentManager.manifestArray == null)
            thisContentManager.loadRemoteManifest();

        ContentManagerFile cmfile;

        filesExist                          = new HashSet<String>(3000);

        for (int j = 0; j < thisContentManager.manifestArray.size(); j++)
        {
            cmfile                          = thisContentManager.manifestArray.elementAt(j);
            filesExist.add(cmfile.filename);
        }
    }

    public static boolean isDownloading()
    {
        return thisContentManager != null && 
               thisContentManager.currentState == State.DOWNLOADING_LIVESEGMENTS;
    }

    public static boolean isAllDownloaded()
    {
        return thisContentManager != null &&
               thisContentManager.currentState == State.ALL_DOWNLOADED;
    }

    public static boolean isInitializing()
    {
        return thisContentManager != null &&
               thisContentManager.currentState == State.INITIAL;
    }

    /**
     * Reflects the last checkAccessibility result; it does not refresh it.
     */
    public static boolean isWaitingForInternet()
    {
        return thisContentManager != null &&
               thisContentManager.accessibility == Accessibility.NO_INTERNET_ACCESS;
    }

    /**
     * Returns false without hashing when ACTUAL_MD5 is off or no md5 is given, so unchecked data
     * counts as consistent. Otherwise it compares the lowercase hex MD5 of data with md5
     * lowercased. If the MD5 algorithm is unavailable, the data counts as inconsistent.
     */
    public static boolean isMD5Inconsistent(byte[] data, String md5)
    {
        boolean result                      = true;

        if (Lepton.ACTUAL_MD5 && md5 != null)
        {
            String actualMD5;

            try
            {
                MessageDigest md            = MessageDigest.getInstance("MD5");
                actualMD5                   = digestString(md.digest(data));
            }
            catch (Exception e)
            {
                System.err.println(e);
                return true;
            }

            if (!actualMD5.equals(md5.toLowerCase()))
                System.err.println("actual md5=" + actualMD5 + " md5=" + md5);

            result                          = !actualMD5.equals(md5.toLowerCase());
        }           
        else
            result                          = false;

        return result;
    }

    /**
     * Hex-encodes each byte as two lowercase digits, padding values below 16 with a zero. For
     * example, bytes 0x0A and 0xFF give '0aff'.
     */
    public static String digestString(byte[] digest)
    {
        StringBuffer sb                     = new StringBuffer(32);

        for (int j = 0; j < digest.length; j++ )
        {
            // The mask keeps the value in 0..255, so negative bytes do not sign-extend into long
            // 'ffffff..' strings.
            int i                           = digest[j] & 0xff;

            String hex                      = Integer.toHexString(i);

            if (hex.length() == 1)
                sb.append("0");

            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.w(TAG, "Service created");
        super.onCreate();
    }

    /**
     * Only the first start command takes effect, guarded by Lepton.SERVICE_STARTED. It adopts this
     * instance as thisContentManager, starts the controller thread if BASE_URL is already known,
     * and samples connectivity. START_NOT_STICKY tells the system not to recreate the service
     * after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "* ContentManager onStartCommand     *");
        Log.d(TAG, "*************************************");

        if (Lepton.SERVICE_STARTED)
            Log.d(TAG, "*********** IGNORED ************");
        else
        {
            Lepton.SERVICE_STARTED = true;
            thisContentManager              = this;

            if (BASE_URL != null)
                startThread();

            checkConnectivity();
        }

        return START_NOT_STICKY;
    }

    /**
     * Affects only workers in the live-segment pass. The required pass, instart mode and
     * background running ignore it.
     */
    public static void liveSegmentsPause()
    {
        Log.d(TAG, "**** Downloading of live segments paused");
        LIVE_SEGMENTS_STOPPED           = true;
    }

    public static void liveSegmentsResume()
    {
        Log.d(TAG, "**** Downloading of live segments resumed");
        LIVE_SEGMENTS_STOPPED           = false;
    }

    /**
     * Clears the stop flag and the cellular-asked flag, then starts run() only when no controller
     * thread is recorded. Repeated calls while one is running therefore start nothing new.
     */
    public void startThread()
    {
        STOP_THREADS                    = false;
        askedAboutCellular              = false;
        Log.e(TAG, "startThread thisContentManagerThread=" + thisContentManagerThread);
        if (thisContentManagerThread == null)
        {
            thisContentManagerThread        = new Thread(this);
            thisContentManagerThread.start();
        }
    }

    /**
     * Sets STOP_THREADS, waits for every worker thread and the controller thread to exit, then
     * clears the flag so a later startThread can begin again. An interrupt while joining skips the
     * remaining joins.
     */
    public static void stopThreads()
    {
        STOP_THREADS                        = true;

        try
        {
            for (int j = 0; j < WORKERS_COUNT; j++)
            {
                if (workers[j] != null)
                    workers[j].thread.join();
            }

            if (thisContentManagerThread != null)
            {
                Log.d(TAG, "thisContentManagerThread.join()");
                thisContentManagerThread.join();
            }
        }
        catch (InterruptedException ie)
        {
        }

        Log.e(TAG, "***** ALL THREADS STOPPED *****");

        STOP_THREADS                        = false;
        thisContentManagerThread            = null;
    }

    /**
     * Rounds loaded required bytes over total required bytes to the nearest percent. For example,
     * 3 of 8 MB gives 37.5 + 0.5, which the cast truncates to 38. When both values are 0, the
     * float division gives NaN and the cast gives 0.
     */
    public static int getTotalPercent()
    {
        return (int)(100.f * requiredLoadedBytes / requiredCountBytes + 0.5f);
    }

    /**
     * Uses the install wording while no required file has been counted as loaded, and the update
     * wording otherwise.
     */
    private void setDownloadMessage()
    {
        if (requiredLoaded == 0)
            DOWNLOAD_MESSAGE                = DOWNLOAD_MESSAGE_0;
        else
            DOWNLOAD_MESSAGE                = DOWNLOAD_MESSAGE_1;
    }

    /**
     * Same effect as liveSegmentsPause, without the log line.
     */
    public synchronized void liveStop()
    {
        LIVE_SEGMENTS_STOPPED           = true;
    }

    /**
     * Marks that a live check was requested, so the end of updateLiveSegments fires its event, and
     * then delegates to LiveSegments.liveCheck.
     */
    public synchronized void liveCheck()
    {
        LIVE_CHECK                      = true;
        LiveSegments.liveCheck();
    }

    /**
     * Fetches MANIFEST from BASE_URL with the default five attempts. On failure it shows a data
     * error through TerminalError and returns null, so callers can fall back.
     */
    public static byte[] loadManifestBytes()
    {
        byte[] manifestBytes             = thisContentManager.loadURL(MANIFEST);

        if (manifestBytes == null)
        {
            Log.e(TAG, "***** Can't load manifest " + MANIFEST + " from " + BASE_URL + "/" + MANIFEST);
            TerminalError.show("Can't load manifest file: " + MANIFEST, "Data Error", true);
            return null;
        }

        Log.d(TAG, "***** Remote manifest loaded: " + MANIFEST);
        Log.d(TAG, new String(manifestBytes));

        return manifestBytes;
    }

    /**
     * Forces the next selectManifestFile to probe the variants again instead of reusing the saved
     * name.
     */
    public static void deleteManifestNameFile()
    {
        File f                              = new File(APP_DIR, MANIFEST_NAME_FILE);
        f.delete();
    }

    /**
     * Chooses MANIFEST. A name saved in MANIFEST_NAME_FILE wins. Otherwise the choice starts from
     * the texture-compression flags, switches to a phone-specific file on phones when one
     * downloads, and any non-primary choice is confirmed by a single download attempt, falling
     * back to the primary manifest on failure. Nothing happens while BASE_URL is null and no name
     * is saved.
     */
    public static void selectManifestFile()
    {
        byte[] manifestNameBytes            = loadFileBytes(MANIFEST_NAME_FILE);

        if (manifestNameBytes != null)
        {
            MANIFEST                        = new String(manifestNameBytes);
            Log.w(TAG, "Using manifest: " + MANIFEST);
        }
        else
        if (BASE_URL != null)
        {
                Log.w(TAG, "selectManifestFile() " + Lepton.USE_COMPRESSED_TEXTURES + " " + Lepton.USE_ETC_COMPRESSION);

                MANIFEST                            = MANIFEST_PRIMARY;
                if (!Lepton.FORCE_USE_PRIMARY_MANIFEST)
                {

	                if (Lepton.USE_COMPRESSED_TEXTURES)
	                {

	                    if (Lepton.USE_ETC_COMPRESSION)
	                    {
	                        MANIFEST                = MANIFEST_KTX;
	                        
	                        Log.w(TAG, "Using ETC1 compression");
	                        
	                    }
	                    else
	                    {
	                        Log.w(TAG, "Using DXT compression");
	                        
	                        MANIFEST=MANIFEST_DDS;
	                    }
	
	                }           
                
	                // Cellular is allowed temporarily so the probe downloads do not block waiting
	                // for Wi-Fi. The saved value is restored at the end.
	                boolean _CELLULAR_ALLOWED=thisContentManager.CELLULAR_ALLOWED;
	                thisContentManager.CELLULAR_ALLOWED=true;
	                // Reports missing connectivity before probing, since every probe needs the
	                // network.
	                thisContentManager.terminateIfNoConnectivity();
	                // Each probe makes one attempt. For example, on a phone using ETC textures,
	                // MANIFEST changes from manifest.ktx.txt to manifest.phone.ktx.txt only if
	                // that file downloads.
	                if (Lepton.isAndroidPhone())
	                {
	                	if (MANIFEST.equals(MANIFEST_KTX))
	                	{
	                		byte[] res=thisContentManager.loadURL(MANIFEST_PHONE_KTX, 1);
	                		if (res==null)
	                		{
	                			Log.w(TAG, "Special phone KTX manifest is not available");
	                		}
	                		else
	                		{
	                			MANIFEST=MANIFEST_PHONE_KTX;
	                			Log.w(TAG, "Load phone manifest " + MANIFEST);
	                		}
	                	}
	                	else
	                	if (MANIFEST.equals(MANIFEST_DDS))
	                	{
	                		byte[] res=thisContentManager.loadURL(MANIFEST_PHONE_DDS, 1);
	                		if (res==null)
	                		{
	                			Log.w(TAG, "Special phone DDS manifest is not available");
	                		}
	                		else
	                		{
	                			MANIFEST=MANIFEST_PHONE_DDS;
	                			Log.w(TAG, "Load phone manifest " + MANIFEST);
	                		}
	                	}
	                	else
	                	if (MANIFEST.equals(MANIFEST_PRIMARY))
	                	{
	                		byte[] res=thisContentManager.loadURL(MANIFEST_PHONE, 1);
	                		if (res==null)
	                		{
	                			Log.w(TAG, "Special phone manifest is not available");
	                		}
	                		else
	                		{
	                			MANIFEST=MANIFEST_PHONE;
	                			Log.w(TAG, "Load phone manifest " + MANIFEST);
	                		}
	                	}
	                }
                	if (MANIFEST.equals(MANIFEST_PHONE))
                	{
                		byte[] res=thisContentManager.loadURL(MANIFEST_PHONE, 1);
                		if (res==null)
                		{
                			Log.w(TAG, "Special phone manifest is not available");
                		}
                		else
                		{
                			MANIFEST=MANIFEST_PHONE;
                			Log.w(TAG, "Load phone manifest " + MANIFEST);
                		}
                		
                	}
                	// Final one-attempt check of whichever variant is selected; on failure the
                	// primary manifest is used. The primary itself is not probed here, because
                	// loadRemoteManifest fetches it later anyway.
                	if (!MANIFEST.equals(MANIFEST_PRIMARY))
                	{
                		byte[] res=thisContentManager.loadURL(MANIFEST, 1);
                		if (res==null)
                		{
                			Log.w(TAG, "Special manifest " + MANIFEST + " is not available");
	                		MANIFEST                        = MANIFEST_PRIMARY;
                		}
                	}
	                thisContentManager.CELLULAR_ALLOWED=_CELLULAR_ALLOWED;
                }
        }
    }

    /**
     * Clears the flag so that a later live pass does not fire the hasLiveUpdates event.
     */
    public synchronized void resetLiveCheck()
    {
        LIVE_CHECK                      = false;
    }

    /**
     * During the live pass, moves every pending file of the named segment to the front of
     * manifestArray and flags it high priority, clearing the flag on all other entries. It then
     * restarts all workers so they rescan from index 0.
     */
    public synchronized void livePriority(String liveSegment)
    {
        ContentManagerFile cmfile;

        if (thisContentManager.currentState == State.DOWNLOADING_LIVESEGMENTS)
        {
            int count                       = 0;

            synchronized (thisContentManager.manifestArray)
            {
                for (int j = 0; j < thisContentManager.manifestArray.size(); j++)
                {
                    cmfile                      = thisContentManager.manifestArray.elementAt(j);
                    cmfile.highPriority         = false;

                    if (!cmfile.loaded && !cmfile.loading && !cmfile.isBlacklisted() && !cmfile.interrupted &&
                        cmfile.liveSegment.equals(liveSegment))
                    {
                        // Removing index j and inserting at 0 shifts the earlier entries up by
                        // one, so index j+1 still holds the next unvisited entry. For example,
                        // [a,b,c] with b matching becomes [b,a,c], and the scan continues at c.
                        thisContentManager.manifestArray.remove(cmfile);
                        thisContentManager.manifestArray.add(0, cmfile);
                        Log.w(TAG, "Move forward " + cmfile.filename);
                        cmfile.highPriority = true;
                        count++;
                    }
                }

                // The live-pass state implies that startWorkers has filled every slot.
                for (int j = 0; j < WORKERS_COUNT; j++)
                    workers[j].restart();
            }

            Log.w(TAG, "livePriority(" + liveSegment + ") " + count + " files affected"); 
        }
    }

    /**
     * Moves one pending file to the front and restarts the workers, unless the file is loaded, in
     * progress, blacklisted, interrupted or already high priority. It also stamps
     * lastLoadResourceTime, which makes downloadSuspended pause instart downloads for the next
     * second.
     */
    public void setHighPriority(String filename)
    {
        ContentManagerFile cmfile;

        if (thisContentManager.manifestHashtable != null)
        {
            synchronized (thisContentManager.manifestArray)
            {
                cmfile                      = thisContentManager.manifestHashtable.get(filename);                    

                if (cmfile != null)
                {
                    if (!cmfile.loaded && !cmfile.loading && !cmfile.isBlacklisted() && !cmfile.interrupted && !cmfile.highPriority)
                    {
                        thisContentManager.manifestArray.remove(cmfile);
                        thisContentManager.manifestArray.add(0, cmfile);
                        Log.w(TAG, "***** Set High priority: Move forward " + cmfile.filename);
                        cmfile.highPriority = true;

                        if (workers != null)
                        {
                            for (int j = 0; j < WORKERS_COUNT; j++)
                            {
                                if (workers[j] != null)
                                    workers[j].restart();
                            }
                        }

                        lastLoadResourceTime  = Lepton.getTime();
                    }
                }
            }
        }
    }

    /**
     * Does the same as setHighPriority for every pending file whose name starts with dir, and
     * restarts the workers even when nothing moved. It is a plain prefix test, so dir 'models/car'
     * also matches 'models/carpet.bin'.
     */
    public void setHighPriorityDir(String dir)
    {
        ContentManagerFile cmfile;

        if (thisContentManager.manifestArray != null)
        {
            Log.w(TAG, "***** Set High priority to dir " + dir);

            synchronized (thisContentManager.manifestArray)
            {
                for (int j = 0; j < thisContentManager.manifestArray.size(); j++)
                {
                    cmfile                      = thisContentManager.manifestArray.elementAt(j);                    

                    if (!cmfile.loaded && !cmfile.loading && !cmfile.isBlacklisted() && !cmfile.interrupted && cmfile.filename.startsWith(dir))
                    {
                        thisContentManager.manifestArray.remove(cmfile);
                        thisContentManager.manifestArray.add(0, cmfile);
                        Log.w(TAG, "***** Set High priority: Move forward " + cmfile.filename);
                        cmfile.highPriority = true;
                    }
                }

                if (workers != null)
                {
                    for (int j = 0; j < WORKERS_COUNT; j++)
                    {
                        if (workers[j] != null)
                        {
                            workers[j].restart();
                            Log.w(TAG, "***** Set High priority restart worker");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when downloading over cellular should go ahead. Estimates of 5 MB or less go
     * ahead without asking. Above that, the dialog's answer is returned, and callers treat true as
     * permission.
     */
    private boolean showCellularDialogAndWait()
    {
        if (manifestBytes == null)
            loadRemoteManifest();

        float mbs                           = mbsToDownload();

        Log.d(TAG, "MBs to download: " + mbs + " MBs");

        if (mbs > 5)
            return TerminalError.showDialogAndWait("Cellular Connectivity",
                    "We need to download " + mbs + "MB of data.\nWould you like to wait until you have a" +
                    " WiFi connection?",
                    "Download Later", "Download Now");

        return true;
    }

    /**
     * With no access while content is incomplete (initial state, required pass or instart mode),
     * it either flags the VR renderer to wait or shows the connect message. With access over a
     * cellular link that is not yet approved, it asks the user. A refusal stops the service,
     * terminates the activity and exits the process.
     */
    public void terminateIfNoConnectivity()
    {
        checkAccessibility(false);
        
        if (accessibility == Accessibility.NO_INTERNET_ACCESS)
        {
            if (currentState == State.INITIAL || currentState == State.DOWNLOADING_REQUIRED || Lepton.INSTART_MODE)
            {
            	if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)
            	{
            		LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = true;
            	}
            	else
            	{
            		TerminalError.hideProgressDialog();
            		TerminalError.show(CONNECT_MESSAGE);
            	}
            }
            else
                LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
        }
        else
        {
            if (connectivity == Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)
            {
                boolean cont = showCellularDialogAndWait();

                if (cont)
                    CELLULAR_ALLOWED = true;
                else
                {
                    stopSelf();
                    Lepton.activity.terminate();
                    System.exit(1);
                }
            }
            LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
        }
    }

    /**
     * Estimates the megabytes still to fetch for files that are not loaded and whose segment
     * status is not -1, the status loadManifest gives optional segments. With KEEP_GZIPPED, .ktx
     * sizes count half, geometry_raw .bin files a quarter and other .bin files nothing. Without
     * it, .bin files count only when they are geometry_raw.
     */
    private float mbsToDownload()
    {
        ContentManagerFile cmfile;
        float result                        = 0;

        for (int j = 0; j < manifestArray.size(); j++)
        {
            cmfile                          = manifestArray.elementAt(j);
            if (!cmfile.loaded &&
                (cmfile.liveSegment == null || LiveSegments.getSegmentStatus(cmfile.liveSegment) != -1))
            {
                if (Lepton.KEEP_GZIPPED)
                {
                    if (cmfile.filename.endsWith(".ktx"))
                    {
                         result                         += (float)cmfile.fileLengthFromManifest * 0.5f;
                    }
                    else
                    if (cmfile.filename.endsWith(".bin"))
                    {
                         if (cmfile.filename.contains("geometry_raw"))
                        	 result                         += (float)cmfile.fileLengthFromManifest * 0.25f;
               		
                    }
                    else
                    	result                         += cmfile.fileLengthFromManifest;
                }
                else
                if (!cmfile.filename.endsWith(".bin") || cmfile.filename.contains("geometry_raw"))
                     result                         += cmfile.fileLengthFromManifest;
            }
        }

        // Truncates to tenths. For example, 12,345,678 bytes is 11.77 MB; times 10 is 117.7, the
        // cast gives 117, and the result is 11.7.
        Log.d(TAG, "***** MBs to download estimate is " + (int)(result / 1024 / 1024 * 10) / 10.f + " MB");

        return (int)(result / 1024 / 1024 * 10) / 10.f;
    }

    /**
     * Controller thread body; nothing runs when the app was started by a custom URL. A user,
     * live-restore or QA update waits for compressions, reloads the remote manifest and updates
     * unconditionally. Otherwise it derives the state from the local manifest, loads index.html
     * early if everything is present, waits for BASE_URL, checks for updates and downloads what is
     * missing. It then reports errors, stops the service and starts retroactive compression.
     */
    public void run()
    {
        double t0                           = Lepton.getTime();
        if (!Lepton.hasBeenStartedByCustomURL)
        {     
            Log.e(TAG, "***** ContentManagerQS thread started for " + BASE_URL);

            //¯¯First run of QA application
            if (USER_INITIATED_UPDATE || UPDATE_INITIATED_BY_LIVERESTORE||Lepton.hasBeenStartedByCustomURL_QA)
            {
                // Against a non-cloud server, ACTUAL_MD5 follows whether Lepton.QAMessage()
                // contains a slash.
                if (!BASE_URL.equals(BASE_CLOUD_URL))
                    Lepton.ACTUAL_MD5           = (Lepton.QAMessage().indexOf("/") != -1);

                Log.e(TAG, "Lepton.ACTUAL_MD5=" + Lepton.ACTUAL_MD5);

                Log.w(TAG, "USER_INITIATED_UPDATE");
                
                if (UPDATE_INITIATED_BY_LIVERESTORE)
                	CELLULAR_ALLOWED=true;

                // Each stage first checks STOP_THREADS, so stopThreads can end the thread between
                // stages.
                if (!STOP_THREADS)
                {
	                waitForSupportedCompressions();
	
	                if (!STOP_THREADS)
	                {
	                    loadRemoteManifest();
	
	                    if (!STOP_THREADS)
	                    {
	                        update();
	
	                        if (!STOP_THREADS)
	                        {
	                            
	                            // Cleared before stopSelf so that a later startThread can launch a
	                            // new controller.
	                            thisContentManagerThread=null;
	                            checkForErrors();
	                            Log.e(TAG, "***** ContentManagerQS thread ended");
	                            thisContentManager.stopSelf();
	                            Log.e(TAG, "***** ContentManagerQS Service stopped indexHtmlLoaded=" + indexHtmlLoaded);
	        
	                            UPDATE_INITIATED_BY_LIVERESTORE = false;
	                            USER_INITIATED_UPDATE           = false;
	
	                            //¯¯Load index.html in case of stop called before loading index.html
	                            if (!indexHtmlLoaded)
	                                loadIndexHtml(true);
	                        }
	                    }
	                }
                }
            }
            else
            {
                boolean localManifestLoaded     = false;

                if (currentState == State.INITIAL)
                {
                    // Returns false only on a timeout outside VR-only mode or on a stop request.
                    // The service then stops without downloading.
                    boolean res                 = waitForSupportedCompressions();

                    if (!res)
                    {
                        thisContentManager.stopSelf();
                        thisContentManagerThread=null;
                        Log.d(TAG, "***** ContentManager service stopped");
                        return;
                    }

                    localManifestLoaded         = determineInitialState();
                }

                // Covers the case where the state was not INITIAL, so determineInitialState did
                // not read the local manifest.
                if (!localManifestLoaded && fileExists(MANIFEST))
                {
                    //¯¯Determine remaining files to download
                    loadLocalManifest();
                    localManifestLoaded         = true;
                }

                Log.d(TAG, "Local manifest loaded " + requiredLoaded + "/" + requiredCount + " " + liveSegmentsLoaded + "/" + liveSegmentsCount + " currentState=" + currentState);

                // With no local content, connection problems are reported before going further.
                if (!localManifestLoaded)
                {
                    terminateIfNoConnectivity();
                }
                
                // Complete content is shown right away, then there is a 2000 ms wait before the
                // update check below.
                if (currentState == State.ALL_DOWNLOADED && !Lepton.hasBeenStartedByCustomURL && !UPDATE_INITIATED_BY_LIVERESTORE)
                {
                	if (!VR_Activity.VR_ONLY_MODE)
	                    loadIndexHtml(true);
	
	                waitms(2000);
                }

                if (BASE_URL == null)
                {
                    // With the required files present, the page is shown while waiting for the
                    // server root to be set.
                    if (currentState == State.REQUIRED_DOWNLOADED && !VR_Activity.VR_ONLY_MODE)
                        Lepton.ui.load("index.html");

                    while (BASE_URL == null)
                    {
                        waitms(100);

                        if (STOP_THREADS)
                            return;
                    }
                }
                else
                {
                    // Failures to save BASE_URL are printed and ignored.
                    try
                    {
                        //¯¯Save current URL
                        write(LEPTONQA_URL_FILE, BASE_URL.getBytes());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Skipped when everything is installed, except in instart mode, so a complete
                // install gets no cellular prompt or connect error at this point.
                if (currentState != State.ALL_DOWNLOADED || Lepton.INSTART_MODE)
                    terminateIfNoConnectivity();
                
                // A fully installed app only gets the updateAvailable event. QA builds, custom-URL
                // QA starts and VR starts are forced into an immediate update, as are partial
                // installs. A user-initiated update reloads the remote manifest first.
                if (isUpdateAvailable())
                {
                	Log.e(TAG, "****** isUpdateAvailable() currentState=" + currentState + " USER_INITIATED_UPDATE=" + USER_INITIATED_UPDATE);
                	
                	if (Lepton.isLeptonQA() || Lepton.hasBeenStartedByCustomURL_QA)
                    	USER_INITIATED_UPDATE           = true;
                	
                	if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)
                	{
                		USER_INITIATED_UPDATE       = true;
                		LeptonRenderer.WAITING_FOR_UPDATE_VR = true;
                	}

                    if (currentState == State.ALL_DOWNLOADED && !USER_INITIATED_UPDATE)
                        postUpdateAvailable();
                    else
	                    {
	                    	if (USER_INITIATED_UPDATE) loadRemoteManifest();
	                    	update();
	                    }
                
                    USER_INITIATED_UPDATE           = false;
                    Lepton.hasBeenStartedByCustomURL_QA = false;
                }
                else
                {
                    // The server is unchanged, but an incomplete install still fetches the remote
                    // manifest and finishes any missing files.
                    if (currentState != State.ALL_DOWNLOADED)
                    {
                        loadRemoteManifest();

                        if (!isUpdateComplete())
                            update();
                    }
                }

                checkForErrors();
                
                thisContentManagerThread=null;

                Log.e(TAG, "***** ContentManagerQS thread ended time=" + (Lepton.getTime()-t0));

                thisContentManager.stopSelf();

                Log.e(TAG, "***** ContentManagerQS Service stopped");
                UPDATE_INITIATED_BY_LIVERESTORE = false;
                LeptonRenderer.WAITING_FOR_UPDATE_VR = false;

                //¯¯Do retroactive compression after process is complete
                RetroactiveCompression.compressAll();

                
                if (Lepton.VR_ENABLED && Lepton.DAYDREAM_DEVICE)
                {
                	Lepton.ALLOW_DAYDREAM_DEVICE = true;
                }
                
                // Shows index.html here if no earlier step loaded it.
                if (!indexHtmlLoaded)
                    loadIndexHtml(true);
            }
        }
    }

    /**
     * Applies only to a fully installed non-QA app with no controller thread running, or to a VR
     * start. When throttling is on it runs at most once per
     * CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES, and then starts a thread that checks the
     * server's Last-Modified header. For example, with N = 10, a call 300 s after the last check
     * does nothing.
     */
    public void checkForIncrementalUpdate()
    {
        Log.w(TAG, "checkForIncrementalUpdate " + thisContentManager.currentState);

        if (!Lepton.isLeptonQA() &&
            thisContentManager.currentState == State.ALL_DOWNLOADED && 
           (thisContentManagerThread == null || (VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR)))
        {
            double currentTime              = Lepton.getTime();

            if (!Lepton.DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN ||
                currentTime - lastCheckForIncrementalUpdateTime >= (Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES * 60.0f))
            {
                lastCheckForIncrementalUpdateTime = currentTime;
                checkConnectivity();

                // connectivity is the fresh sample taken by checkConnectivity just above.
                if (connectivity != Connectivity.NO_CONNECTIVITY)
                {
                    Thread t = new CheckForIncrementalUpdate();
                    t.start();
                }
            }
        }
    }

    /**
     * Runs isUpdateAvailable, which makes a network request, on its own thread. In a VR start an
     * update begins at once; otherwise only the event is fired.
     */
    static class CheckForIncrementalUpdate extends Thread
    {
        public void run()
        {
        	if (!Lepton.LEPTON_VIEWER)
        	{
	            Log.w(TAG, "CheckForIncrementalUpdate");
	            thisContentManager.checkAccessibility(false);
	
	            if (thisContentManager.accessibility != Accessibility.NO_INTERNET_ACCESS)
	            {
	                if (thisContentManager.isUpdateAvailable())
	                {
	                    if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)
	                    {
	                            Log.w(TAG, "CheckForIncrementalUpdate initiated auto-update in VR");
	                            initiateUpdate();
	                    }
	                    else
	                    thisContentManager.postUpdateAvailable();
	                }
	            }
        	}
        }
    }

    /**
     * Ignored while a controller thread is running. Otherwise it marks the run as user-initiated,
     * so run() refetches the manifest and updates.
     */
    public static void initiateUpdate()
    {
        if (thisContentManagerThread == null)
        {
            USER_INITIATED_UPDATE=true;
        	thisContentManager.startThread();
        }
    }

    private void postUpdateAvailable()
    {
        UI.fireEvent("updateAvailable");
    }     

    /**
     * In production builds, collects up to seven entries with a download error or MD5 mismatch
     * into ERROR_MAIL_TEXT. Each entry gets its status code, exception text and, for non-200
     * results, up to 1000 bytes of the saved response body. One error dialog follows if any were
     * found. Entries beyond the first seven keep their error flags.
     */
    private void checkForErrors()
    {
        ContentManagerFile cmfile;

        if (manifestArray != null && Lepton.PRODUCTION)
        {
            Log.d(TAG, "Check for errors ACTUAL_MD5=" + Lepton.ACTUAL_MD5);

            int errorCount                  = 0;

            ERROR_MAIL_TEXT                 = "Android application " + Lepton.APP_NAME + "\n\n";

            for (int j = 0; j < manifestArray.size(); j++)
            {
                cmfile                      = manifestArray.elementAt(j);

                if ((cmfile.error || cmfile.inconsistentMD5) && errorCount < 7)
                {
                        if (errorCount < 7)
                        {
                            ERROR_MAIL_TEXT         += "File Name: " + BASE_URL + "/" + cmfile.filename + 
                                                       "\n";
                            ERROR_MAIL_TEXT         += "HTTP Status Code: " + cmfile.httpStatusCode + "\n";

                            if (cmfile.exception != null)
                                ERROR_MAIL_TEXT     += "Java Exception: " + cmfile.exception + 
                                                       "\n";
                            if (cmfile.inconsistentMD5)
                            {
                                 ERROR_MAIL_TEXT     += "Actual MD5 is inconsistent with MD5 in manifest\n\n";
                                 Log.e(TAG, "Incorrect MD5 of " + cmfile.filename);
                            }
                            else
                            {
                                byte[] r            = null;

                                // Worker downloads write the response body to the file's plain
                                // name whatever the status, so a failed response is read back from
                                // there.
                                if (cmfile.httpStatusCode != 200)
                                    r               = loadFileBytes(cmfile.filename);

                                if (r == null)
                                    ERROR_MAIL_TEXT     += "HTTP Response: No Response\n\n";
                                else
                                {
                                    // For example, a 4,000-byte body is cut to its first 1,000
                                    // bytes, while a 300-byte body is used whole.
                                    int len             = 1000;

                                    if (r.length < len)
                                        len             = r.length;

                                    String res          = new String(r, 0, len);

                                    ERROR_MAIL_TEXT     += "HTTP Response:\n+" + res +
                                                           "\n\n";
                                }
                            }
                        }

                        cmfile.error            = false;
                        errorCount++;
                }
            }

            if (errorCount > 0)
            {
                TerminalError.show2("A serious error occurred connecting to the content servers.");
            }
        }
    }


    /**
     * Saves into APP_DIR the manifest, its name, the library version and the server's current
     * Last-Modified value. It then renames the root to the next index, unless this is a
     * live-restore update. Any exception, including one from a null Last-Modified value, is logged
     * and skips the remaining steps.
     */
    private void writeSystemFiles()
    {
        Log.d(TAG, "***** Re-write system files");

        try
        {
            //¯¯Write manifest
            write(MANIFEST, manifestBytes);
            //¯¯Write used manifest
            write(MANIFEST_NAME_FILE, MANIFEST.getBytes());
            //¯¯Write Lepton version
            write(LEPTON_VERSION_FILE, Version.VERSION.getBytes());
            //¯¯Save Last Modified
            byte[] lastModifiedBytes    = getLastModified(MANIFEST).getBytes();
            write(LAST_MODIFIED_FILE, lastModifiedBytes);

            if (UPDATE_INITIATED_BY_LIVERESTORE)
                setCurrentDir();
            else
                //¯¯Swap roots to switch to new contents
                swapCurrentDir();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception on saving manifest: " + e.getMessage());
        }
    }

    /**
     * With true, the page is loaded only if no earlier call loaded it; with false, it is loaded
     * regardless. Nothing happens in VR-only mode, and every load sets indexHtmlLoaded.
     */
    public static void loadIndexHtml(boolean markIndexHtmlLoaded)
    {
    	if (!markIndexHtmlLoaded || !indexHtmlLoaded)
    	{
    		if (!VR_Activity.VR_ONLY_MODE)
    		{
            	indexHtmlLoaded=true;
            	Lepton.ui.load("index.html");
    		}
    	}
    }

    /**
     * One download pass. It ensures a manifest, resolves the cellular permission, may enter
     * instart mode, fetches missing required files, saves the system files and swaps the root,
     * then fetches live-segment files. Instart mode is left at the end: caches are cleared and the
     * page or the VR page is reloaded.
     */
    private void update()
    {
        Log.d(TAG, "***** Update started");

        if (Lepton.INSTART_ENABLED)
            RetroactiveCompression.stop();

        if (manifestBytes == null)
            loadRemoteManifest();

        // A cellular refusal ends the pass before any download. askedAboutCellular is reset so the
        // next pass asks again.
        if (connectivity == Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED && !askedAboutCellular)
        {
            askAboutCellular();

            if (!CELLULAR_ALLOWED)
            {
                askedAboutCellular          = false;
                return;
            }
        }

        // With INSTART_ENABLED and anything missing, obsolete files are erased first and
        // index.html is shown before downloading, so the page is visible while files arrive.
        if (Lepton.INSTART_ENABLED && (requiredLoaded < requiredCount || liveSegmentsLoaded < liveSegmentsCount))
        {
            Log.d(TAG, "INSTART_MODE load index.html");
            Lepton.INSTART_MODE             = true;
            if (viewerCache == null)
            	viewerCache = new ViewerCache(64);
            eraseUnusedAndModified();
            
            if (!VR_Activity.VR_ONLY_MODE)
            {
	            loadIndexHtml(false);
	            Log.d(TAG, "INSTART_MODE load index.html done");
            }
            
            getInstartBytes();
            // Rebuilds filesExist, which fileExists uses in instart mode.
            loadManifestForLeptonViewer();

            waitms(1000);
            InstartProgressbar.show();
            waitms(100);
        }

        // Required files are missing. Outside instart mode, this part runs behind a progress
        // dialog.
        if (requiredLoaded < requiredCount)
        {
            setDownloadMessage();

            if (!Lepton.INSTART_MODE)
                TerminalError.showProgressDialog();

            updateRequired();

            // Skipped when the pass was stopped, so a stopped pass leaves the saved manifest and
            // root as they were.
            if (!STOP_THREADS)
                writeSystemFiles();

            if (!Lepton.INSTART_MODE)
            {
               
                TerminalError.hideProgressDialog();
            }

            // Outside instart mode, obsolete files are removed only after the new manifest has
            // been saved.
            if (!STOP_THREADS && !Lepton.INSTART_MODE)
                eraseUnusedAndModified();
        }
        else
        if (liveSegmentsLoaded < liveSegmentsCount)
            writeSystemFiles();

        Log.w(TAG, "UPDATE_INITIATED_BY_LIVERESTORE=" + UPDATE_INITIATED_BY_LIVERESTORE +
                   " ContentManagerQS.requiredLoadedBytes=" + requiredLoadedBytes + " requiredCount=" + requiredCount);

        // Outside instart mode and live restore, the page is shown as soon as the required files
        // are in place, before live segments download.
        if (!Lepton.INSTART_MODE && !UPDATE_INITIATED_BY_LIVERESTORE)
            loadIndexHtml(false);

        if (!STOP_THREADS)
        {
            updateLiveSegments();

            if (UPDATE_INITIATED_BY_LIVERESTORE)
            {
                liveCheck();
                UPDATE_INITIATED_BY_LIVERESTORE = false;
            }
        }

        // Cellular permission lasts for one pass only.
        CELLULAR_ALLOWED                    = false;
        askedAboutCellular                  = false;

        // Leaving instart mode. In the background the activity terminates; otherwise, outside VR,
        // a 'Ready' notice waits for OK. Then the 3D model and viewer cache are dropped, the web
        // view is marked for re-creation and the page is loaded again.
        if (Lepton.INSTART_MODE)
        {
            Lepton.INSTART_MODE             = false;

            InstartProgressbar.hide();

            if (!STOP_THREADS)
            {
                if (Lepton.RUNNING_IN_BACKGROUND)
                	Lepton.activity.terminate();
               	else
           		if(VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR)
           		{
               		TerminalError.showWarningAndWait("Ready", "Now Ready for Offline Use", "OK");
                }
            }

            if (Lepton.MODEL!=null) LeptonRenderer.unload3DModel();
            viewerCache.clear();
            Lepton.RECREATE_WEBVIEW=true;
            
            if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR){
            	Log.w(TAG, "Load vrindex.html");
            	LeptonVRImage.deleteAllVRImages();
            	UI.thisUI.load("vrindex.html");
            } else
            	loadIndexHtml(false);
        }

        Log.d(TAG, "***** Update ended");
    }

    /**
     * Starts workers that skip live-segment files and blocks until none of them is active.
     */
    private void updateRequired()
    {
        currentState                        = State.DOWNLOADING_REQUIRED;

        startWorkers(true);

        waitms(1000);

        waitForWorkersToComplete();

        Log.d(TAG, "updateRequired ended");
    }

    /**
     * Same as updateRequired for live-segment files. The state becomes ALL_DOWNLOADED afterward
     * even if some files failed.
     */
    private void updateLiveSegments()
    {
        currentState                        = State.DOWNLOADING_LIVESEGMENTS;

        startWorkers(false);
        
        waitms(1000);

        waitForWorkersToComplete();

        currentState                        = State.ALL_DOWNLOADED;
        
        if (LIVE_CHECK)
        {
        	String c = "lepton.fireEvent(\"hasLiveUpdates(false)\");";
        	Log.w(TAG, c);
        	UI.execute(c);
        }

        Log.d(TAG, "updateLiveSegments ended");
    }

    /**
     * Replaces every slot with a newly started worker. Earlier workers are not stopped here;
     * update starts a pass only after the previous pass has been waited for.
     */
    private void startWorkers(boolean downloadRequired)
    {
        for (int j = 0; j < WORKERS_COUNT; j++)
        {
            workers[j]                      = new DownloadWorker(threadGroup, downloadRequired);
        }
    }

    /**
     * Polls every 2 s until no thread in the worker group is alive, re-checking connectivity each
     * round during required or instart downloads. When a worker has reported a lost connection, it
     * prompts about cellular or prepares a message, then loops every second until access returns.
     * Finally it releases all blocked workers through CONNECTION_RESTORED.
     */
    private void waitForWorkersToComplete()
    {
        int msgCount                        = 0;
        String showMessage                  = null;

        do
        {
            waitms(2000);

            // Logs every fifth round, which is every 10 s.
            if (msgCount++ % 5 == 0)
                Log.w(TAG, "Waiting for " + threadGroup.activeCount() + " workers to complete CONNECTION_LOST=" + CONNECTION_LOST);

            if (currentState == ContentManagerQS.State.DOWNLOADING_REQUIRED || Lepton.INSTART_MODE)
            {
                terminateIfNoConnectivity();
            }

            if (CONNECTION_LOST > 0)
            {
                if (connectivity == Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)
                {
                    if (!askedAboutCellular)
                    {
                        askAboutCellular();
                        if (!CELLULAR_ALLOWED)
                            showMessage = "Please connect to Wi-Fi to complete the installation";
                    }
                }
                else
                {
                    Log.e(TAG, "*********************************************");
                    Log.e(TAG, "******** LOST CONNECTION DETECTED ***********");
                    Log.e(TAG, "*********************************************");

                    showMessage = "Please connect to Internet to complete the installation";
                }

                do
                {
                    if (STOP_THREADS)
                        return;

                    waitms(1000);

                    checkAccessibility(true);

                    // The message is shown only when there is no network at all, no 3D model is
                    // open and the app is in the foreground, and only once per outage.
                    if (showMessage != null && accessibility == Accessibility.NO_INTERNET_ACCESS &&
                        connectivity == Connectivity.NO_CONNECTIVITY && Lepton.MODEL == null &&
                        !Lepton.RUNNING_IN_BACKGROUND)
                    {
                        showInternetLostMessage(showMessage);
                        showMessage = null;
                    }
                }
                while (accessibility == Accessibility.NO_INTERNET_ACCESS ||
                ((connectivity == Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)));

                // For example, three workers blocked in waitForConnectionRestored have raised
                // CONNECTION_LOST to 3. RESTORED becomes 3, and each worker takes one unit as it
                // wakes.
                CONNECTION_RESTORED         = CONNECTION_LOST;
                CONNECTION_LOST             = 0;
                showMessage                 = null;
            }
        }
        while (threadGroup.activeCount() > 0);

        Log.d(TAG, "waitForWorkersToComplete ended");
    }

    /**
     * A true answer terminates the activity and stops the service. Otherwise the loop in
     * waitForWorkersToComplete keeps waiting.
     */
    private void showInternetLostMessage(String msg)
    {
        Log.e(TAG, "******** showInternetLostMessage() ***********");
        boolean answer = TerminalError.showDialogAndWait("Lost Internet Access", msg, "Download Later", "Exit");

        if (answer)
        {
            Lepton.activity.terminate();
            stopSelf();
        }
    }

    /**
     * Asks at most once until askedAboutCellular is reset, and not at all once stopping. Only a
     * positive answer changes CELLULAR_ALLOWED; a refusal leaves it false.
     */
    private void askAboutCellular()
    {
        Log.w(TAG, "askAboutCellular() called askedAboutCellular=" + askedAboutCellular);
        
        if (!STOP_THREADS && !askedAboutCellular)
        {
	        askedAboutCellular             = true;
	        Log.w(TAG, "askAboutCellular() called askedAboutCellular=" + askedAboutCellular);
	        boolean downloadNow             = showCellularDialogAndWait();
	        Log.w(TAG, "askAboutCellular() called downloadNow=" + downloadNow);
	
	        if (downloadNow)
	            CELLULAR_ALLOWED            = true;
        }
    }

    /**
     * Sleeps and ignores interrupts. Stopping relies on STOP_THREADS, not on Thread.interrupt.
     */
    public static void waitms(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ie)
        {
        }
    }

    /**
     * Polls every 500 ms until SUPPORTED_COMPRESSION_DETERMINED becomes true, then picks the
     * manifest. After 30 s it returns false, except in VR-only mode, where ETC textures are
     * assumed and the wait ends. It also returns false as soon as stopping is requested.
     */
    private boolean waitForSupportedCompressions()
    {
        boolean result                      = false;
        double t0=Lepton.getTime();
        for (int j = 0; !Lepton.SUPPORTED_COMPRESSION_DETERMINED; j++)
        {
            // Logs every 20 polls, which is about every 10 s.
            if (j % 20 == 0)
                Log.w(TAG, "waitForSupportedCompressions");
                
            if (STOP_THREADS)
                return result;

            waitms(500);
            
            if ((Lepton.getTime()-t0)>30)
            {
            	if (!VR_Activity.VR_ONLY_MODE)
            	{
            	  result                        = false;
            	  return result;
            	} else
            	{
            		//¯¯In VR only mode there is no feedback about supported compressions, so ETC (KTX) is selected
            		Lepton.USE_COMPRESSED_TEXTURES=true;
    				Lepton.USE_ETC_COMPRESSION=true;
    				Lepton.SUPPORTED_COMPRESSION_DETERMINED=true;
            	}
            }	
        }

        Log.d(TAG, "waitForSupportedCompressions ended");
        selectManifestFile();
        result                              = true;

        return result;
    }

    /**
     * Samples the active network through the system connectivity service, creating the manager
     * lazily. No active network, or one that is not connected, gives NO_CONNECTIVITY. Wi-Fi and
     * WiMAX give Wi-Fi, and every other type counts as cellular.
     */
    public void checkConnectivity()
    {
        if (Lepton.context == null)
           connectivity = Connectivity.NO_CONNECTIVITY;
        else
        {
            if (connectivityManager == null)
            {
               wifiManager = (WifiManager)Lepton.context.getSystemService(Context.WIFI_SERVICE);
               connectivityManager = (ConnectivityManager)Lepton.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null)
               connectivity = Connectivity.NO_CONNECTIVITY;
            else
            {
               boolean connected = networkInfo.isConnected();

               if (!connected)
                  connectivity = Connectivity.NO_CONNECTIVITY;
               else
               {
                  int type = networkInfo.getType();

                  if ( type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX)
                     connectivity = Connectivity.WI_FI_CONNECTIVITY;
                  else
                     connectivity = Connectivity.CELLULAR_CONNECTIVITY;
                  
                  // With SIMULATE_3G, a network whose description contains '5G' is reported as
                  // cellular, even if it was classed as Wi-Fi.
                  if (Lepton.SIMULATE_3G)
                  {
                	  boolean hsxa = networkInfo.toString().indexOf("5G") != -1;
                	  if (hsxa)
                        connectivity = Connectivity.CELLULAR_CONNECTIVITY;
                  }
               }
            }
        }
    }

    /**
     * Refreshes connectivity and then accessibility. An unapproved cellular link becomes
     * NO_INTERNET_ACCESS only when the caller allows asking and the user declines; without asking,
     * it counts as access.
     */
    private void checkAccessibility(boolean allowToAskAboutCellular)
    {
        checkConnectivity();

        if (connectivity == Connectivity.NO_CONNECTIVITY)
           accessibility = Accessibility.NO_INTERNET_ACCESS;
        else
        {
           if (connectivity == Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED && allowToAskAboutCellular)
           {
        	  Log.w(TAG, "Call askAboutCellular");
              askAboutCellular();

              if (!CELLULAR_ALLOWED)
              {
                  accessibility = Accessibility.NO_INTERNET_ACCESS;
                  return;
              }
           }

           accessibility                = Accessibility.HAS_INTERNET_ACCESS;
        }

        if (accessibility != Accessibility.HAS_INTERNET_ACCESS)
            Log.e(TAG, "Accessibility=" + accessibility);
    }

    /**
     * Reads the local manifest if present and sets the state. ALL_DOWNLOADED means every required
     * and live file is loaded, REQUIRED_DOWNLOADED means only the required ones are, and INITIAL
     * covers the rest. Returns whether a local manifest was parsed.
     */
    private boolean determineInitialState()
    {
        boolean loaded;
        boolean localManifestExists         = fileExists(MANIFEST);
        currentState                        = State.INITIAL;

        if (localManifestExists)
        {
            //¯¯Determine remaining files to download
            loadLocalManifest();

            if (isUpdateComplete())
                currentState                = State.ALL_DOWNLOADED;
            else
            if (requiredCount == requiredLoaded)
                currentState                = State.REQUIRED_DOWNLOADED;
            else
                currentState                = State.INITIAL;

            loaded                          = true;
        }
        else
            loaded                          = false;

        return loaded;
    }

    /**
     * Recounts the required files (no live segment), the non-blacklisted live files and their
     * loaded subsets, storing the counts in the shared progress fields. Returns true when nothing
     * is missing. When something is missing and free space is below the estimate plus 100 MB, it
     * shows a terminal error; for example, 250 MB to fetch needs 350 MB free.
     */
    private boolean isUpdateComplete()
    {
        boolean result;
        ContentManagerFile cmfile;

        liveSegmentsLoaded                  = 0;
        liveSegmentsCount                   = 0;
        requiredLoaded                      = 0;
        requiredCount                       = 0;
        requiredLoadedBytes                 = 0;
        requiredCountBytes                  = 0;

        if (manifestArray == null)
            result                          = false;
        else
        {
            for (int j = 0; j < manifestArray.size(); j++)
            {
                cmfile                      = manifestArray.elementAt(j);

                if (cmfile.liveSegment == null)
                {
                    requiredCount++;
                    requiredCountBytes      += cmfile.fileLengthFromManifest;

                    if (cmfile.loaded)
                    {
                        requiredLoaded++;
                        requiredLoadedBytes += cmfile.fileLengthFromManifest;
                    }
                }
                else
                if (!cmfile.isBlacklisted())
                {
                    liveSegmentsCount++;
                    if (cmfile.loaded)
                        liveSegmentsLoaded++;
                }
            }

            Log.w(TAG, "isUpdateComplete required=" + requiredLoaded + "/" + requiredCount +
                       " bytes=" + requiredLoadedBytes + "/" + requiredCountBytes + " live=" +
                       liveSegmentsLoaded + "/" + liveSegmentsCount);

            result                          = (requiredCount == requiredLoaded && liveSegmentsCount == liveSegmentsLoaded);

            if (!result)
            {
                float mbs                   = mbsToDownload();
                long freeSpace              = new File(APP_DIR).getUsableSpace();
                int margin                  = 100;

                Log.w(TAG, "MBs to download=" + mbs + " Free Space=" + (freeSpace / 1024 / 1024));

                // Compares in bytes: (100 + mbs) times 1024*1024 against getUsableSpace of the
                // root folder.
                if ((margin + mbs) * 1024 * 1024 > freeSpace)
                {
                    Log.w(TAG, "Not enough free space to complete: MBs to download=" + mbs + " Free Space=" + (freeSpace / 1024 / 1024));
                    TerminalError.show("Not enough free space to install/update. Please, free at least " + (int)(margin + mbs) + "MB and restart the app.", "Terminal Error", true);
               }
            }
        }

        return result;
    }

    /**
     * Sums the manifest sizes of all non-blacklisted files, required and live, as the instart
     * total, and the sizes of the files already loaded as the starting progress.
     */
    private void getInstartBytes()
    {
        ContentManagerFile cmfile;

        instartLoadedBytes                  = 0;
        instartTotalBytes                   = 0;
        instartPercent                      = 0;

        if (manifestArray != null)
        {
            for (int j = 0; j < manifestArray.size(); j++)
            {
                cmfile                      = manifestArray.elementAt(j);

                if (!cmfile.isBlacklisted())
                {
                    instartTotalBytes       += cmfile.fileLengthFromManifest;

                    if (cmfile.loaded)
                        instartLoadedBytes  += cmfile.fileLengthFromManifest;
                }
            }
           Log.w(TAG, "getInstartBytes " + instartLoadedBytes + "/" + instartTotalBytes + " bytes");
        } 
    }

    /**
     * With network access, returns true when SIMULATE_CONTENT_CHANGES is set, when there is no
     * local manifest, when no Last-Modified value was saved, or when the server's current
     * Last-Modified header for MANIFEST differs from the saved bytes. It returns false while
     * running in the background.
     */
    public boolean isUpdateAvailable()
    {
 
        boolean updateAvailable             = false;

        Log.e(TAG, "isUpdateAvailable() called");

        checkAccessibility(false);

        
        if (accessibility != Accessibility.NO_INTERNET_ACCESS)
        {
            if (Lepton.SIMULATE_CONTENT_CHANGES)
                updateAvailable             = true;
            else
            {
                if (!Lepton.RUNNING_IN_BACKGROUND)
                {
                    double t                    = Lepton.getTime();
                    String lastModified         = getLastModified(MANIFEST);
                    Log.e(TAG, "Manifest " + MANIFEST + " Last-Modified:" + lastModified + " time=" + (Lepton.getTime()-t));
                    
                    // A null header from the first request ends the check with no update.
                    if (lastModified != null)
                    	
                    if (currentState == State.ALL_DOWNLOADED && 
                        accessibility == Accessibility.NO_INTERNET_ACCESS)
                    {
                        //¯¯Leave local contents to view anyway
                    }
                    else
                    {
                        if (!fileExists(MANIFEST))
                        {
                            Log.e(TAG, "No local manifest: " + MANIFEST);
                            updateAvailable         = true;
                        }
                        else
                        {
                            byte[] lastModifiedBytes    = loadFileBytes(LAST_MODIFIED_FILE);
                            
                            Log.e(TAG, "LAST_MODIFIED_FILE:" + (lastModifiedBytes == null ? "no file" : new String(lastModifiedBytes)));

                            if (lastModifiedBytes == null)
                                updateAvailable         = true;
                            else
                            {
                                // The header is requested a second time and compared as raw bytes
                                // in the platform charset, so any textual change in the timestamp
                                // counts as an update. A null result with access shows an error
                                // and stops the service.
                                lastModified    = getLastModified(MANIFEST);

                                if (lastModified == null && accessibility == Accessibility.HAS_INTERNET_ACCESS)
                                {
                                    TerminalError.show("Can not download manifest file");
                                    stopSelf();
                                }
                                else
                                if (lastModified == null && accessibility == Accessibility.NO_INTERNET_ACCESS)
                                    //¯¯Leave this view anyway
                                    ;
                                else
                                    updateAvailable     = !eq(lastModified.getBytes(), lastModifiedBytes);
                            }
                        }
                    }
                }
            }
        }

        return updateAvailable;
    }

    /**
     * Parses the manifest saved in APP_DIR. Callers check fileExists(MANIFEST) first.
     */
    public void loadLocalManifest()
    {
        Log.w(TAG, "Load local manifest " + MANIFEST);
        manifestBytes                       = loadFileBytes(MANIFEST);
        Log.w(TAG, "Load local manifest " + MANIFEST + " manifestBytes=" + manifestBytes);
        loadManifest(true);
    }

    /**
     * Downloads and parses MANIFEST with cellular temporarily allowed, then restores the previous
     * permission. If the download fails while compressed textures are on, MANIFEST switches to the
     * primary name and is tried again. If that also fails, the previously parsed manifest stays in
     * place.
     */
    public void loadRemoteManifest()
    {
        Log.w(TAG, "Load remote manifest");
        boolean currentCellularAllowed	    = CELLULAR_ALLOWED;
        CELLULAR_ALLOWED                    = true;
        manifestBytes                       = loadManifestBytes();

        // The fallback is persisted only later, through MANIFEST_NAME_FILE in writeSystemFiles.
        if (manifestBytes == null && Lepton.USE_COMPRESSED_TEXTURES)
        {
            MANIFEST                        = MANIFEST_PRIMARY;
            manifestBytes                   = loadManifestBytes();
        }

        if (manifestBytes == null)
        {
            Log.e(TAG, "Can't load manifest.txt");
            CELLULAR_ALLOWED                    = currentCellularAllowed;
        }
        else
        {
            CELLULAR_ALLOWED                    = currentCellularAllowed;
        	loadManifest(false);
        }
    }

    /**
     * Parses manifestBytes line by line into manifestArray and manifestHashtable and registers
     * files with LiveSegments, all under the LiveSegments class lock. A 'secure' line flags later
     * optional segments as secure. A 'live <name>' or 'optional <name>' line opens the segment
     * that following files join. A line ending in '.' gives the previous file's size, and a line
     * ending in hex digits is '<path> <md5>'.
     */
    public void loadManifest(boolean loadingLocalManifest)
    {
        synchronized(LiveSegments.class)
        {
            Log.d(TAG, "loadManifest() started");
            long t0                     = Lepton.getTimeMicros();
    
            ContentManagerFile cmfile       = null;
            String md5                      = null;
            String liveSegment              = null;
            boolean secureSubLevel			= false;
    
            liveSegmentsLoaded              = 0;
            liveSegmentsCount               = 0;
    
            requiredLoaded                  = 0;
            requiredCount                   = 0;
    
            manifestArray                   = new Vector<ContentManagerFile>();
            manifestHashtable               = new Hashtable<String,ContentManagerFile>();
            geometryBins                    = new HashSet<String>();
            HashSet<String> liveSegmentsInManifest = new HashSet<String>();
            
            if (Lepton.SIMULATE_CONTENT_CHANGES)
                Lepton.SIMULATE_ERROR_ON_DOWNLOAD  = new Vector<String>();
    
            LiveSegments.clearFileTable();
            
            int				 start  		= 0;
            int		 		 manifestBytesLength = manifestBytes.length;
            
            // Backslashes are converted in the stored bytes themselves, so manifestBytes holds
            // forward slashes when writeSystemFiles saves it.
            for (int j = 0; j < manifestBytesLength; j++)
            {
            	if (manifestBytes[j] == '\\')
            		manifestBytes[j] = '/';
            	else 
            	if (manifestBytes[j] == '\n')
	            {
	            	String tmpLine = new String(manifestBytes, start, j-start);
	            	// A 'secure' line turns the flag on for the rest of the manifest and is not
	            	// stored as an entry.
	            	if (isSecure(tmpLine)){
	            		secureSubLevel = true;
	            		start = j + 1;
	            		continue;
	            	}
	            	int i;
	            	
	            	// i is the last space. It splits a segment line into keyword and name, and a
	            	// file line into path and md5. For example, 'live tower' gives segment
	            	// 'tower', and 'models/a.bin <md5>' gives path 'models/a.bin'.
	            	if ((i=tmpLine.lastIndexOf(" "))!=-1 && isLive(tmpLine))
	            	{
	            		if (Lepton.IGNORE_LIVE_SEGMENTS)
	            		{
	            			Log.e(TAG, "Live segment " + tmpLine + " ignored upon app's request");
	            		}
	            		else
	            		{
		            		// Closes the previous segment before the new one starts, unless its
		            		// status is -1. The last segment is closed after the loop.
		            		if (liveSegment!=null && LiveSegments.getSegmentStatus(liveSegment) != -1.0f)
		                        LiveSegments.updateSegmentStatus(liveSegment, false, false);
	            			
		            		liveSegment = tmpLine.substring(i+1);
		            		
		                    liveSegmentsInManifest.add(liveSegment);
					        // A new segment starts at status -1 when optional, 1 in viewer or
					        // instart mode, and 0 otherwise. Segments already known keep their
					        // status.
					        if (!LiveSegments.isSegmentDefined(liveSegment))
					        {
					            if (isOptional(tmpLine))
					            {
					            	Log.d(TAG, "Segment is optional " + liveSegment);
	                                LiveSegments.setSegmentStatus(liveSegment, -1.0f, false, false);
	                                if (secureSubLevel){
	                                	Log.d(TAG, "Secure segment in manifest: " + liveSegment);
	                                	LiveSegments.setSegmentSecure(liveSegment, true);
	                                }
					            }
					            else
					            if (Lepton.LEPTON_VIEWER  || Lepton.INSTART_MODE)
		                            LiveSegments.setSegmentStatus(liveSegment, 1.0f, false, false);
					            else
		                            LiveSegments.setSegmentStatus(liveSegment, 0.0f, false, false);
					        }
	            		}
	                }
	                else
                    if (tmpLine.endsWith(".") && cmfile!=null)
                    {
                    	// Size lines are parsed as float and truncated to int; for example,
                    	// '1048576.' gives 1048576. A file that is already loaded takes this value
                    	// as its current length.
                    	cmfile.fileLengthFromManifest = (int)Float.parseFloat(tmpLine);
                        if (cmfile.loaded)
                            cmfile.fileLength   = cmfile.fileLengthFromManifest;
                    } else
                    if (endsWithMD5(tmpLine))
                    {
                    	// Splitting at the last space keeps paths that contain spaces whole.
                    	String filename = tmpLine.substring(0, i);
	                	md5             = tmpLine.substring(i+1);

	                    cmfile=new ContentManagerFile(filename, md5, liveSegment);
	                    
	                    // Test-only simulation on remote manifests. It deletes about a fifth of
	                    // live-segment files from disk so they download again, and with
	                    // SIMULATE_ERRONEOUS_FILES it also lists each of them for a simulated
	                    // error.
	                    if (Lepton.SIMULATE_CONTENT_CHANGES && !loadingLocalManifest)
	                    {
	                        if (liveSegment != null)
	                        {
	                            Random r = new Random();
	                            float rand = r.nextFloat();
	    
	                            if (rand > .8f)
	                            {
	                               Log.w(TAG, "***** SIMULATE_CONTENT_CHANGES: Delete file " + md5name(filename, md5));
	                               new File(APP_DIR, md5name(filename, md5)).delete();
	    
	                               if (Lepton.SIMULATE_ERRONEOUS_FILES && rand > 0.8)
	                               {
	                                   Lepton.SIMULATE_ERROR_ON_DOWNLOAD.add(filename);
	                                   Log.w(TAG, "***** Simulate error on download for " + filename);
	                               }
	                            }
	                        }
	                    }
	                    
	                    // A file counts as loaded when its md5-named marker exists. loadURL
	                    // creates that empty marker after a successful download, so an md5 that
	                    // changes in a new manifest makes the file download again.
	                    cmfile.loaded=fileExists(md5name(filename, md5));
	                	
	                    boolean fileIgnored=false;
	
	                    // Keeps only geometry_raw.bin in a directory that also lists geometry.bin.
	                    // With 'm/geometry.bin' first, the later geometry_raw.bin removes it from
	                    // the queue and the table. In the opposite order, geometry.bin is ignored
	                    // on arrival, and so is any later .bin file in that directory.
	                    if (filename.endsWith(".bin"))
	                    {
	                        if (filename.endsWith("geometry_raw.bin"))
	                        {
	                            if (geometryBins.contains(path(filename)))
	                            {
	                                ContentManagerFile f;
	                                for (int _j = 0; _j < manifestArray.size(); _j++)
	                                {
	                                    f               = manifestArray.elementAt(_j);
	                                    if (f.filename.endsWith("geometry.bin") && path(f.filename).equals(path(filename)))
	                                    {
	                                        // Also unregisters the removed entry from the current
	                                        // segment in LiveSegments.
	                                        manifestArray.remove(_j);
	                                        manifestHashtable.remove(f.filename);
	                                        if (liveSegment!=null)
	                                            LiveSegments.removeFile(liveSegment, f.filename);
	                                        break;
	                                    }
	                                }
	                            }
	                            else
	                                geometryBins.add(path(filename));
	                        }
	                        else
	                        if (filename.endsWith("geometry.bin"))
	                        {
	                            if (geometryBins.contains(path(filename)))
	                                // means that geometry_raw.bin found above
	                                fileIgnored = true;
	                            else
	                                geometryBins.add(path(filename));
	                        }
	                        else
	                        if (!filename.endsWith("geometry_raw.bin") && 
	                             geometryBins.contains(path(filename)))
	                            fileIgnored = true;
	                    }
	            		
	                	// Setting cmfile to null keeps a following size line from applying to an
	                	// ignored file.
	                	if (fileIgnored)
	                		cmfile = null;
	                	else
	                	{
	                		if (liveSegment!=null) LiveSegments.addFile(liveSegment, cmfile);
	                		
	                		manifestArray.add(cmfile);
	                        manifestHashtable.put(cmfile.filename, cmfile);
	                	}
                		
                    } else
                    	cmfile = null;
                    
	            	start = j + 1;
	            }
            }
            
            // Closes the manifest's last segment with the final flag set.
            if (!Lepton.IGNORE_LIVE_SEGMENTS)
            {
	            if (liveSegment!=null && LiveSegments.getSegmentStatus(liveSegment) != -1.0f)
	               LiveSegments.updateSegmentStatus(liveSegment, false, true);
            }
            
            // Drops segments that no longer appear in the manifest.
            LiveSegments.cleanUp(liveSegmentsInManifest);
    
            // Recomputes all counters for the new file list.
            isUpdateComplete();
    
            Log.d(TAG, "loadManifest() ended time=" + (Lepton.getTimeMicros() - t0));
        }
    }

    /**
     * Directory part of a manifest path, empty for top-level files. For example, 'a/b/c.bin' gives
     * 'a/b'.
     */
    private String path(String filename)
    {
         int ind                            = filename.lastIndexOf(File.separator);
         return ind == -1 ? "" : filename.substring(0, ind);
    }

    public void printManifestArray()
    {
        ContentManagerFile cmfile;

        for (int j = 0; j < manifestArray.size(); j++)
        {
            cmfile                          = manifestArray.elementAt(j);
            Log.d(TAG, cmfile.filename + " " + cmfile.liveSegment + " ld=" + cmfile.loaded);
        }
    }

    /**
     * Returns 0 when the name is unknown or no manifest is loaded. loadURL and loadFileBytes read
     * 0 as 'size unknown'.
     */
    public int fileLengthFromManifest(String filename)
    {
        ContentManagerFile cmfile;
        int length                          = 0;

        if (manifestHashtable != null)
        {
            cmfile=manifestHashtable.get(filename);

            if (cmfile!=null)
                length=cmfile.fileLengthFromManifest;
        }

        return length;
    }

    /**
     * In-memory download with five attempts.
     */
    public byte[] loadURL(String url)
    {
        return loadURL(url, null, null, 5);
    }

    public byte[] loadURL(String url, int retries)
    {
        return loadURL(url, null, null, retries);
    }

    /**
     * Without a file entry; a non-null filename selects file mode.
     */
    public byte[] loadURL(String url, String filename, String md5, int retries)
    {
        return loadURL(url, filename, md5, retries, null, false);
    }

    /**
     * Requests BASE_URL/url, or the secure gateway. With filename null the body is returned in
     * memory; otherwise it is streamed to APP_DIR/filename through write and an md5 marker is
     * created on success. Timeouts while online use up attempts, lost connections wait for
     * restoration, and other errors stop after one attempt. In file mode the return value is null
     * and the outcome is recorded in cmfile.
     */
    public byte[] loadURL(String url, String filename, String md5, int retries, ContentManagerFile cmfile, boolean checkIfNeedToSuspendDownloading)
    {
    	boolean ok                          				= false;

        String exception                    				= null;
        
        byte[] buffer                       				= null;
        boolean exactBufferAllocated        				= false;
        
        byte[] data;
        data                                				= null;
        boolean secure   				    				= false;
        
        // Files of secure segments are requested through a gateway URL that carries the
        // URL-encoded auth token, the portal and the original path. If encoding fails, url is left
        // unchanged and secure stays false.
        if (cmfile != null && LiveSegments.isSegmentSecure(cmfile.liveSegment)){
           
			try {				
	        	url="https://content-gateway.example/secure?token="+URLEncoder.encode(UI.AUTH_TOKEN, "UTF-8")+"&portal="+URLEncoder.encode(UI.AUTH_PORTAL, "UTF-8")+"&url="+URLEncoder.encode(url, "UTF-8");

                secure=true;
			} catch (Exception e){
				Log.e(TAG, e.getMessage());
				e.printStackTrace(System.err);
			}
        	
        	Log.d(TAG, "***** Request secure file " + cmfile.filename);        	
        }
        
        // Memory mode sizes the buffer from the manifest when the length is known, and that buffer
        // never grows. Otherwise the buffer starts at 4 MB and grows by a factor of 1.414 whenever
        // it fills.
        if (filename==null)
        {
        	int len 	 = fileLengthFromManifest(url);
        	
        	if (len == 0)
        	{
                len		 		= 4*1024*1024;
                buffer        	= new byte[len];
        	} else
        	{
        		buffer        	= new byte[len];
            	exactBufferAllocated= true;
        	}
        }
        
        String encodedURL                   = null;
        
        try
        {
            encodedURL                      = url.replaceAll(" ", "%20");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        if (encodedURL == null)
        {
        }
        else
        {
        	if (!secure)
        	{
	            // In instart mode, a resource with no manifest entry is resolved against the
	            // page's base URI instead of BASE_URL. lepton.js and paths under the web view's
	            // folder still use BASE_URL.
	            if (Lepton.INSTART_MODE && UI.DOCUMENT_BASE_URI != null && cmfile == null && !encodedURL.endsWith("lepton.js") && !encodedURL.startsWith(UI.webView.getFolder()))
	            	url = UI.DOCUMENT_BASE_URI + "/" + encodedURL;
	            else
	            	url = BASE_URL + "/" + encodedURL;
        	}
              
            // Each iteration is one attempt. Paths that give up set retries to 0, and the continue
            // statements start another attempt without reaching that line.
            while (retries > 0)
            {
                checkConnectivity();
                
                // In instart mode a missing network shows the connect error. Otherwise this thread
                // blocks until waitForWorkersToComplete releases it.
                if (connectivity==Connectivity.NO_CONNECTIVITY)
                {
                	if (Lepton.INSTART_MODE)
                		terminateIfNoConnectivity();
                	else
	                	waitForConnectionRestored();
                }
                
                // An unapproved cellular link is handled like a lost connection.
                if (connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)
                {
                	waitForConnectionRestored();
                	
                }
                
                HttpGet httpGet             = new HttpGet(url);
                HttpParams httpParameters           = new BasicHttpParams();
                        
                if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
                {
                	HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT / 5);
                	HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
                }
                else
                {
                	HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
                	HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT * 6); //allow up to 3 minutes to download a file
                }
                HttpClient httpClient               = new DefaultHttpClient(httpParameters);

                HttpParams httpParams = httpClient.getParams();
                
                httpParams.setParameter("Connection", "Keep-Alive");
                httpParams.setParameter("Accept", "octet-stream");
                httpParams.setParameter("Accept-Encoding", "gzip"); 
                
                try
                {
                    HttpResponse httpResponse       = httpClient.execute(httpGet);

                    Header contentEncoding=httpResponse.getFirstHeader("Content-Encoding");
                    
                    if (cmfile!=null)
                    {
                    	cmfile.httpStatusLine       = httpResponse.getStatusLine().toString();
                    	cmfile.httpStatusCode       = httpResponse.getStatusLine().getStatusCode();
                    }
                    
                    // getContentLength is negative when the server sends no length.
                    long length                     = httpResponse.getEntity().getContentLength();
                    
                    InputStream instream            = httpResponse.getEntity().getContent();
                    InputStream ios					= null;
                    
                    // Gzip bodies are read through a decompressing stream. Plain bodies get a
                    // stream only in file mode or viewer/instart mode; otherwise they are read in
                    // one piece below, using the Content-Length.
                    if (contentEncoding==null || (!contentEncoding.getValue().equalsIgnoreCase("gzip")))
                    {
                    	if (filename != null || Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
                    		ios                             = new DataInputStream(instream);
                    }
                    else
                    	ios                             = new GZIPInputStream(instream);
                    
                    if (ios!=null)
                    {
                        int offset                      = 0;
                        int n                           = 1;
                        
                        if (buffer!=null)
                        {
                        	while (n > 0)
                        	{
                        		// For example, a full 4 MB buffer (4,194,304 bytes) is replaced by
                        		// one of about 5.93 million bytes, with the bytes read so far
                        		// copied over.
                        		if (buffer.length - offset <= 0 && !exactBufferAllocated)
                        		{
                        			System.out.println("**** Reallocate data buffer old length=" + buffer.length);
                        			byte dt[]         		= buffer;
                        			buffer                  = new byte[(int)(buffer.length * 1.414f)];
                        			System.arraycopy(dt, 0, buffer, 0, offset);
                        		}
                                                    
                        		if ((n=ios.read(buffer, offset, buffer.length - offset)) > 0)
                                {
                                    offset              += n;

                                    // Instart downloads pause between chunks while
                                    // downloadSuspended holds.
                                    while (Lepton.INSTART_MODE && checkIfNeedToSuspendDownloading && downloadSuspended())
                                    {
                                        Log.d(TAG, "Suspended in loadURL");
                                        waitms(1000);
                                    }
                                }
                                else
                                    break;
                        	}
                   
                            Log.w(TAG, filename + " " + offset + " bytes");                    
                            if (exactBufferAllocated) data = buffer; else
                            {
	                            data             		= new byte[offset];
	                            System.arraycopy(buffer, 0, data, 0, offset);
                            }

                            // Viewer and instart requests return here. Data whose size differs
                            // from the manifest costs one attempt and is requested again.
                            if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
                            {
                                ios.close();
                                int fileExpectedSize    = fileLengthFromManifest(url);
                                
                                // With an unknown expected size (0), the data is returned as it
                                // is.
                                if (fileExpectedSize!=0)
                                
                                if (data.length != fileExpectedSize)
                                {
                                    retries--;
                                    Log.w(TAG, "***** " + filename + " " + data.length + " bytes got. Expected size = " + fileExpectedSize);
                                    continue;
                                }

                                return data;
                            }

                            // ACTUAL_MD5 with an md5 is used only for worker downloads, which
                            // always pass cmfile.
                            if (Lepton.ACTUAL_MD5 && md5 != null)
                                cmfile.inconsistentMD5  = ContentManagerQS.isMD5Inconsistent(data, md5);                        	
                        }
                        else{
	                        // write hashes the stream while saving it, so the check compares
	                        // cmfile.actualMD5 instead of hashing again.
	                        int len                 = write(filename, null, ios, cmfile, checkIfNeedToSuspendDownloading);
	                        
                            if (Lepton.ACTUAL_MD5 && md5 != null)
                                cmfile.inconsistentMD5  = !cmfile.actualMD5.equals(md5);

                            Log.w(TAG, filename + " " + len + " -> " + length + " bytes");
	                        ok                      = true;
                        }
                        
                        
                        ios.close();
                    }
    				else
                        if (length > 0)
                    {
                        // A plain memory-mode body of known length, read whole.
                        DataInputStream dis         = new DataInputStream(instream);
                        data                        = new byte[(int)length];
                        dis.readFully(data);
                        dis.close();

                        if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
                            return data;
                        
                        if (Lepton.ACTUAL_MD5 && md5 != null)
                            cmfile.inconsistentMD5  = isMD5Inconsistent(data, md5);
                        
	                    if (filename!=null)
                        {
                            write(filename, data, null, null, checkIfNeedToSuspendDownloading);
                            Log.w(TAG, filename + " " + data.length + " bytes");
                            ok                      = true;
                        }
                    }
                }
                catch (ConnectTimeoutException cte)
                {
                    Log.e(TAG, "Timeout Exception on loading URL: " + (secure ? cmfile.filename : url) + " " + cte + " " + cte.getMessage());
                    exception               = cte.getMessage();

                    // A single-file restore records the error and gives up immediately.
                    if (LIVE_RESTORE_SINGLE_FILE)
                    {
                        cmfile.exception        = exception;
                    	return null;
                    }
                    
                    // A timeout while still online uses up an attempt. Without access the thread
                    // waits for restoration, and the attempt is not counted.
                    thisContentManager.checkAccessibility(false);

                    if (thisContentManager.accessibility == Accessibility.HAS_INTERNET_ACCESS)
                        retries--;
                    else
                        waitForConnectionRestored();

                    continue;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception on loading URL: " + (secure ? cmfile.filename : url) + " " + e.getMessage());
                    exception               = e.getMessage();
                    e.printStackTrace(System.out);

                    if (LIVE_RESTORE_SINGLE_FILE)
                    {
                        cmfile.exception        = exception;
                    	return null;
                    }
                    
                    // Socket timeouts and refused or failed connections wait for restoration and
                    // retry without using up an attempt. Any other exception ends the loop.
                    if (e instanceof SocketTimeoutException ||
                    	(e.getMessage()!=null && e.getMessage().indexOf("Connection")!=-1 && e.getMessage().indexOf("refused")!=-1) || 
                    	(e.getMessage()!=null && e.getMessage().indexOf("failed to connect")!=-1)
                    	)
                    {
                        waitForConnectionRestored();
                        continue;
                    }
                }

                // Reached after a completed attempt or an unrecoverable error, so no further
                // attempts are made.
                retries=0;
          }
          
          // A download with a file entry counts as successful only on HTTP 200, even when a body
          // was saved.
          if (cmfile!=null && cmfile.httpStatusCode != 200) ok=false;
          
          if (ok)
          {
                try
                {
                    //¯¯Special creation of blank file to ease to check existance
                    String blankFileName    = md5name(filename, md5);
        			// For example, 'models/a.bin' with md5 m gives the empty file
        			// 'models/m*a.bin', which loadManifest later checks for through fileExists.
        			byte[] empty = new byte[0];
                    write(blankFileName, empty);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
          }
          else
          if (cmfile != null)
               cmfile.exception                    = exception;
        }

        return data;
    }

    /**
     * Writes a whole array to a path relative to APP_DIR and creates missing parent folders. It
     * throws on any I/O error or on a path that resolves outside APP_DIR.
     */
    public static int write(String path, byte data[]) throws Exception
    {
    	return write(path, data, null, null, false);
    }
    
     /**
      * Saves either data or the whole of ios to APP_DIR/path. With cmfile, it hashes the bytes
      * into actualMD5, grows fileLength, reports segment progress every 1.5 MiB and deletes the
      * file when the download is interrupted. Each streamed chunk adds to requiredLoadedBytes and
      * advances either the progress dialog or the instart bar. Returns the on-disk size for
      * streams and data.length otherwise.
      */
     public static int write(String path, byte data[], InputStream ios, ContentManagerFile cmfile, boolean checkIfNeedToSuspendDownloading) throws Exception
     {
        // For example, 'a/b/c.ktx' splits into folder APP_DIR/a/b and name 'c.ktx', while a name
        // without '/' goes directly into APP_DIR.
        int index                           = path.lastIndexOf("/");
        String filename                     = path;
        String dir                          = APP_DIR;
        File file                           = null;
        FileOutputStream fos                = null;

        final int STEP                 	    = 1024 * 1024 * 3 / 2;
        int fileLengthTarget                = STEP;
        
        if (index == -1)
        {
        }
        else
        {
            filename                        = path.substring(index + 1);
            dir                             = APP_DIR + "/" + path.substring(0, index);
        }

        // Checked before any folder or file is created, so a path such as '../x' fails with an
        // IOException and nothing is written.
        if (!isInsideAppDir(new File(dir, filename)))
            throw new IOException("Path outside of content directory: " + path);

        if (index != -1)
            new File(dir).mkdirs();

        if (cmfile != null)
                                    cmfile.digest       = MessageDigest.getInstance("MD5");

        file                                = new File(dir, filename);
        file.setReadable(true, false);
        
        file.createNewFile();
        
        file.setReadable(true, false);

        
        fos                                 = new FileOutputStream(file);
        GZIPOutputStream gzipped			= null;
        
          // With KEEP_GZIPPED, .ktx and .bin files are stored gzip-compressed unless the name
          // contains '*', as md5-style names do. With USE_CTFC, .bin files are gzipped in every
          // case.
          if (Lepton.KEEP_GZIPPED)
          {
              String  filename_LC = filename.toLowerCase();
              if (filename_LC.endsWith(".ktx") || filename_LC.endsWith(".bin"))
              {
            	  if (filename_LC.indexOf("*")==-1)
            	  gzipped = new GZIPOutputStream(fos);
              }
          }

          if (Lepton.USE_CTFC)
          {
              String  filename_LC = filename.toLowerCase();
              if (filename_LC.endsWith(".bin"))
            	  gzipped = new GZIPOutputStream(fos);
          }
        
        if (ios != null)
        {
            int n;
            byte[] buffer                   = new byte[64 * 1024];

            while (true)
            {
                if (cmfile != null && cmfile.interrupted)
                {
                    Log.w(TAG, " File " + cmfile.filename + ". Downloading interrupted");
                    break;
                }

                n                           = ios.read(buffer, 0, buffer.length);

                if (n < 0)
                    break;
                
                if (gzipped!=null)
                	gzipped.write(buffer, 0, n);
                else
                    fos.write(buffer, 0, n);

                if (cmfile != null)
                    cmfile.fileLength       += n;

                // Counted for every streamed chunk, live-segment files included.
                requiredLoadedBytes         += n;

                if (!Lepton.INSTART_MODE && !LIVE_RESTORE_SINGLE_FILE && (VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR))
                    TerminalError.showProgress();
                else
                {
                    instartLoadedBytes      += n;
                    // For example, 30 MB loaded of 120 MB gives 25.0. The bar updates only when
                    // the percent rises by more than 0.1, or on chunks while it still reads 0.
                    float percent            = (float)instartLoadedBytes / instartTotalBytes * 100;

                    if ((instartTotalBytes > 0 && percent - instartPercent > 0.1) || instartPercent == 0)
                    {
                        instartPercent      = percent;
                        InstartProgressbar.set(instartPercent);
                    }

                    // In this branch, downloads that allow suspension also pause while
                    // downloadSuspended holds.
                    while (checkIfNeedToSuspendDownloading && downloadSuspended())
                    {
                        waitms(1000);
                    }
                }

                // The target steps by 1.5 MiB, so a 5 MiB file reports progress after passing 1.5,
                // 3 and 4.5 MiB, plus a final report on completion.
                if (cmfile != null && cmfile.fileLength > fileLengthTarget)
                {
                    fileLengthTarget        += STEP;
                    LiveSegments.updateSegmentStatus(cmfile.liveSegment, true, false);
                }

                if (cmfile != null)
                    cmfile.digest.update(buffer, 0, n);
            }
        }
        else
        {
        	fos.write(data);
        }
        

            // Closing the gzip stream writes the gzip trailer and also closes fos.
            if (gzipped!=null)
            {
            	gzipped.close();
            } 
            else fos.close();
        
         //using CTFC convertion to KTX
          
         if (Lepton.USE_CTFC && filename.toLowerCase().endsWith(".ktx") && filename.indexOf("*")==-1){
	        	// The saved .ktx is read back whole and replaced by its CTFC-compressed form;
	        	// names containing '*' are skipped.
	        	File dec = new File(dir, filename);
	        	FileInputStream fis=new FileInputStream(dec);
	        	DataInputStream dis=new DataInputStream(fis);
	        	byte[] dt=new byte[(int)dec.length()];
	        	dis.readFully(dt);
	        	dis.close();         	
	        	Log.d(TAG, "File "+filename+" exists="+dec.exists());
	        	Log.d(TAG, "dt.length="+dt.length);
	        	
	    		byte[] out=new CTFC().compress(dt);
	    		FileOutputStream fos_out = new FileOutputStream(dec);
	    		fos_out.write(out);
	    		fos_out.close();	    		
	    		Log.d(TAG, "***** File "+filename+" recompressed with CTFC length="+dt.length+" compressed="+out.length);
         }
         
         // An interrupted download is deleted. Otherwise the streamed hash becomes actualMD5 and
         // the segment is told the file is complete.
         if (cmfile != null)
         {
             if (cmfile.interrupted)
                 file.delete();
             else
             {
                 cmfile.actualMD5                    = digestString(cmfile.digest.digest());
                 LiveSegments.updateSegmentStatus(cmfile.liveSegment, true, true);
             }
         }
         
         
     	 // For gzip-stored files, the on-disk length is the compressed size, which can differ from
     	 // the number of bytes downloaded.
     	 return ios != null ? (int)file.length() : data.length;
     }

    /**
     * Resolves both paths canonically, removing '..' and following symbolic links, and requires
     * the target to lie strictly below APP_DIR. For example, APP_DIR/x passes, while APP_DIR
     * itself and APP_DIR/../y fail. The trailing separator stops a sibling such as Root01 from
     * matching Root0.
     */
    private static boolean isInsideAppDir(File file) throws IOException
    {
        String base                         = new File(APP_DIR).getCanonicalPath();
        String target                       = file.getCanonicalPath();

        return target.startsWith(base + File.separator);
    }

    /**
     * Registers one lost connection and polls each second until waitForWorkersToComplete publishes
     * a restoration, then consumes one unit.
     */
    private void waitForConnectionRestored()
    {
        CONNECTION_LOST++;

        Log.e(TAG, "********* CONNECTION_LOST=" + CONNECTION_LOST + " *******");

        while (CONNECTION_RESTORED == 0)
            waitms(1000);

        CONNECTION_RESTORED--;
    }

    /**
     * Puts the md5 and '*' in front of the file name, not the folder. For example, 'img/logo.png'
     * with md5 'abc' gives 'img/abc*logo.png', and 'top.txt' gives 'abc*top.txt'.
     */
    public static String md5name(String filename, String md5)
    {
        String md5name;
        int index                           = filename.lastIndexOf(File.separator);

        if (index == -1)
            md5name                         = md5 + "*" + filename;
        else
            md5name                         = filename.substring(0, index + 1) + md5 + "*" + filename.substring(index + 1);

        return md5name;
    }

    /**
     * Sends a full GET for BASE_URL/url, with a 3 s connect timeout and a 20 s read timeout, and
     * returns the Last-Modified header. It returns null when the header is missing or any error
     * occurs.
     */
    public static String getLastModified(String url)
    {
        String lastModified                 = null;
        String encodedURL                   = null;
        int slash                           = url.lastIndexOf("/");

        try
        {
            // Only spaces in the last path segment are encoded. For example, 'dir/my file.txt'
            // becomes 'dir/my%20file.txt'.
            encodedURL                      = url.substring(0, slash + 1) + url.substring(slash + 1).replaceAll(" ", "%20");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        if (encodedURL != null)
        {
            String fullURL                  = BASE_URL + "/" + encodedURL;
            HttpGet httpGet                 = new HttpGet(fullURL);
            HttpParams httpParameters       = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            HttpClient httpClient           = new DefaultHttpClient(httpParameters);

            HttpParams httpParams           = httpClient.getParams();

            httpParams.setParameter("Connection", "Keep-Alive");
            httpParams.setParameter("Cache-Control", "no-cache");

            try
            {
                HttpResponse httpResponse   = httpClient.execute(httpGet);
                Header header               = httpResponse.getFirstHeader("Last-Modified");

                if (header != null)
                   lastModified             = header.getValue();
            }
            catch (ConnectTimeoutException cte)
            {
                Log.e(TAG, "Timeout Exception on loading URL: " + fullURL + " " + cte + " " + cte.getMessage());
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception on loading URL: " + fullURL + " " + e.getMessage());
                e.printStackTrace();
            }
        }

        return lastModified;
    }

    /**
     * Builds a table keyed by each manifest entry's plain name and by its md5 marker name. It then
     * deletes every other file under APP_DIR and every folder left empty, keeping files named like
     * MANIFEST or starting with $$$.
     */
    public void eraseUnusedAndModified()
    {
        Log.d(TAG, "********************* eraseUnused ******************");

        Hashtable ht                        = new Hashtable();
        ContentManagerFile cmfile;

        for (int j = 0; j < manifestArray.size(); j++)
        {
            cmfile                          = manifestArray.elementAt(j);
            ht.put(cmfile.filename, cmfile.md5);
            ht.put(md5name(cmfile.filename, cmfile.md5), cmfile.filename);
        }

        eraseUnusedAndModified(new File(APP_DIR), ht);

        Log.d(TAG, "********************* END OF eraseUnused ******************");
    }

    private void eraseUnusedAndModified(File dir, Hashtable filesHashtable)
    {
        File file;
        File[] list                         = dir.listFiles();
        String filename;
        Vector deletedMD5                   = new Vector();

        for (int j = 0; j < list.length; j++)
        {
            file                            = list[j];

            if (file.isDirectory())
            {
                eraseUnusedAndModified(file, filesHashtable);

                if (file.listFiles().length == 0)
                {
                    Log.d(TAG, "DELETE DIR " + file.getPath());
                    file.delete();
                }
            }
            else
            if (!file.getName().equals(MANIFEST) && !file.getName().startsWith("$$$"))
            {
                // Path relative to APP_DIR, the same form as manifest names. For example,
                // APP_DIR/img/a.png gives 'img/a.png'.
                filename                    = file.getPath().substring(APP_DIR.length() + 1);
                if (filesHashtable.get(filename) == null)
                {
                    Log.d(TAG, "DELETE " + filename);
                    file.delete();

                    // Remembered so the second loop can find plain copies with the same bare name.
                    if (filename.contains("*"))
                    	deletedMD5.add(filename);
                }
            }
        }

        // The second loop compares bare file names within this folder only.
        if (Lepton.INSTART_ENABLED)
        {
            //¯¯Delete plain copies of files whose md5-named version has just been deleted
        	list = dir.listFiles();            
                       
            for (int j = 0; j < list.length; j++)
            {
                file = list[j];
                
                if (file.isDirectory())
                	continue;
                
                
                filename = file.getPath().substring(APP_DIR.length() + 1);
                
                
                if (!file.getName().equals(MANIFEST) && !file.getName().startsWith("$$$"))
                {
                    String filenameAst = filename.substring(filename.lastIndexOf(File.separator) + 1);
                    // Only plain names still listed in the manifest are checked; unlisted ones
                    // were already deleted by the first loop.
                    if (!filename.contains("*") && filesHashtable.get(filename) != null)
                    {
                        // For example, if 'img/old*a.png' was deleted above, fn is 'a.png', so the
                        // plain 'img/a.png' is deleted too.
                        for (int i = 0; i < deletedMD5.size(); i++)
                        {
                            String md5name = (String)deletedMD5.elementAt(i);
                            String fn = md5name.substring(md5name.indexOf("*") + 1);
                            
                            if (filenameAst.equals(fn))
                            {
                                Log.d(TAG, "DELETE modified " + filename);
                                file.delete();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips BASE_URL and the slash after it, so the URL must start with BASE_URL. For example,
     * BASE_URL 'h/app' and 'h/app/img/a.png' give 'img/a.png'.
     */
    public static String urlToFilename(String url)
    {
        return url.substring(BASE_URL.length() + 1);
    }

    /**
     * Opens APP_DIR/filename only when the manifest marks it loaded. Returns null for unknown,
     * incomplete or unreadable files.
     */
    public static FileInputStream getFileInputStream(String filename)
    {
        FileInputStream fis;

        try
        {
            if (fileExistsAndComplete(filename))
                fis                         = new FileInputStream(new File(APP_DIR, filename));
            else
                fis                         = null;
        }
        catch (Exception e)
        {
            fis                             = null;
        }

        return fis;
    }

    public static byte[] loadFileBytes(String filename)
    {
        return loadFileBytes(filename, false);
    }

    /**
     * With viewer false, reads APP_DIR/filename, un-gzipping files stored compressed, and returns
     * null on any error. With viewer true, it tries the cache, then the disk (rejecting a size
     * that differs from the manifest), then a 3-attempt download. For .ktx files with progressive
     * textures it prefers a low-resolution JPEG, and it caches only full-resolution results.
     */
    public static byte[] loadFileBytes(String filename, boolean viewer)
    {
        byte[] data=null;
        
        if (viewer)
        {
            data                            = viewerCache.get(filename);
            String from                     = "cache";
            
            if (data == null)
            {
                data                        = loadFileBytes(filename, false);
                from                             = "drive";
                
                if (data!=null){
	                // When the size differs from the manifest, the disk copy is ignored and the
	                // file is downloaded below.
	                if (data.length != thisContentManager.fileLengthFromManifest(filename))
	                {
	                    Log.e(TAG, "------------------------------ Tried to load incomplete file");
	                    data                    = null;
	                }
	            }
            }

            if (data == null)
            {
                boolean lores               = false;
                String url               = filename;
                boolean ktx                     = filename.endsWith(".ktx");

                if (Lepton.PROGRESSIVE_TEXTURES && Lepton.IS_PROGRESSIVE_UPDATE ==0 && ktx)
                {
                    // For example, 'tex/wall.ktx' becomes 'tex/wall.jpeg'.
                    url                  = filename.substring(0, url.length() - 4) + ".jpeg";
                    lores               = true;
               }

                data                        = thisContentManager.loadURL(url, 3);

               
                // The low-resolution copy is accepted only if bytes 6 to 9 spell JFIF, the
                // identifier in a JFIF JPEG header. Otherwise the .ktx itself is downloaded.
                if (lores && (data == null || data.length < 10 || data[6] != 'J' || data [7] != 'F' || data[8] != 'I' || data[9] != 'F'))
                {
                	Log.d(TAG,  "Lo-res JPEG not found: " + url);
                	url=filename;
                	data                        = thisContentManager.loadURL(url, 3);
                	lores=false;
                }
                
                // Low-resolution data is not cached, so a later call does not get it from the
                // cache.
                if (!lores)
                	viewerCache.put(filename, data);
                	
            }
            else
                Log.d(TAG, "**** Substitute from " + from + " " + filename);
        }
        else
        {
            File file                       = new File(APP_DIR, filename);

            if (Lepton.INSTART_MODE && file.length() > 16 * 1024 * 1024)
            {
                Log.d(TAG, "Ignore too long file " + filename + " for substitution in Instart Mode. Can cause OutOfMemory exception.");
                data = null;
            }
            else
            try
            {
            	data							= null;
            	
            	// If FileDecompressor already holds decompressed data for this file, that data is
            	// returned without reading the disk.
            	if (Lepton.KEEP_GZIPPED && Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE)
            	{
                    byte[] d = FileDecompressor.getData(filename);
            		if (d!=null)
            		{
            			data							= d;
            			return data;
            		}
            	}
            	
                FileInputStream fis         	= new FileInputStream(file);
                data                        	= new byte[(int)file.length()];

                // The first two bytes decide the format. A plain file then reads its remaining
                // bytes into data starting at offset 2.
                if (Lepton.KEEP_GZIPPED || Lepton.USE_CTFC)
            	{
                	Lepton.getTime();
                	fis.read(data, 0, 2);
                	
                	// 31 and -117 are the two gzip signature bytes 0x1f and 0x8b, written as
                	// signed Java bytes.
                	if (data[0] == 31 && data[1] == -117)
                	{
                		if (Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE)
                		{
                			FileDecompressor.decompressAll(filename);
                			
                			synchronized (FileDecompressor.TAG)
                			{
                				FileDecompressor.remove(filename);
                			}
                		}
                		
                		GZIPInputStream gzipped     = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
                		boolean exactLength         = true;
                		
                		// The manifest size is the uncompressed size and sizes the buffer exactly.
                		// An unknown size gets a 16 MB buffer that is copied down afterward.
                		int len 	 = thisContentManager.fileLengthFromManifest(filename);
                    	
                    	if (len == 0)
                    	{
                            len		 		= 16*1024*1024;
                            exactLength		= false;
                    	} 
                		
                    	byte[] buffer               = new byte[len];
                    	int n_read                  = 1;
                		int dataOffset				= 0;

            			while (n_read > 0)
            			{
            				n_read = gzipped.read(buffer, dataOffset, buffer.length - dataOffset);
            				if (n_read==0 && buffer.length-dataOffset==0) break;
            				
            				dataOffset+=n_read;
            			}

            			if (exactLength) data = buffer;
            			else
            			{
            				//¯¯The final read returns -1, so dataOffset + 1 is the decompressed length
            				data=new byte[dataOffset+1];
            				System.arraycopy(buffer, 0, data, 0, dataOffset+1);
            			}
                		
                		gzipped.close();
                	} else
                		fis.read(data, 2, (int)file.length()-2);
            	}
                else
                fis.read(data);
                
                fis.close();
            }
            catch (Exception e)
            {
            	String msg = e.getMessage();
                // Errors for missing files (ENOENT) are not logged.
                if (msg!=null && !msg.contains("ENOENT"))
                	Log.e(TAG, "Exception on loading file: " + msg);
            }
        }

        return data;
    }

    /**
     * Deletes all content under APP_DIR except the $$$ files and resets the counters and state, so
     * the next run finds no local manifest and starts from INITIAL.
     */
    public void eraseAll()
    {
        Log.d(TAG, "********************* eraseAll ******************");

        eraseAll(new File(APP_DIR));
        liveSegmentsLoaded              = 0;
        liveSegmentsCount               = 0;

        requiredLoaded                  = 0;
        requiredCount                   = 0;

        manifestArray                   = null;
        currentState                    = State.INITIAL;

        Log.d(TAG, "********************* END OF eraseAll ******************");
    }

    /**
     * Recurses depth-first so each folder is emptied before it is tested for removal. A $$$ file
     * in a subfolder keeps that folder.
     */
    private void eraseAll(File dir)
    {
        File file;
        File[] list                     = dir.listFiles();

        for (int j = 0; j < list.length; j++)
        {
            file                        = list[j];

            if (file.isDirectory())
            {
                eraseAll(file);

                if (file.listFiles().length == 0)
                {
                    Log.d(TAG, "DELETE DIR " + file.getPath());
                    file.delete();
                }
            }
            else
            if (!file.getName().startsWith("$$$"))
                file.delete();
        }
    }

    /**
     * Adds one live-segment worker in the first empty or ended slot when fewer than WORKERS_COUNT
     * threads are active.
     */
    public void startExtraWorker()
    {
        if (threadGroup.activeCount() < WORKERS_COUNT)
        {
            for (int j = 0; j < WORKERS_COUNT; j++)
            {
                if (workers[j] == null || workers[j].ended)
                {
                    workers[j]              = new DownloadWorker(threadGroup, false);
                    break;
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with DOWNLOAD_MESSAGE on the UI thread unless one is already
     * showing. In VR starts the message is only logged.
     */
    public static void showDialog()
    {

    	if (alertDialog == null || !alertDialog.isShowing())
        {
            if(Lepton.VR_ENABLED && VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)
            {
            	Log.e(TAG, "***** Intercepted dialog Message:" + DOWNLOAD_MESSAGE);
            }else 
            {
	            Lepton.activity.runOnUiThread(new Runnable()
	            {
	                public void run()
	                {
		            		AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
		                    builder.setTitle("").setMessage(DOWNLOAD_MESSAGE).setCancelable(false);
		                    alertDialog = builder.create();
		                    alertDialog.show();
	                }
	            });
            }
        }
    }

    /**
     * Dismissal happens on the UI thread.
     */
    public static void hideDialog()
    {
        if (alertDialog != null)
        {
            Lepton.activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Checked again on the UI thread, because an earlier queued dismissal may
                    // already have cleared the field.
                    if (alertDialog!= null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }
        
    }

    /**
     * True only in instart mode outside VR, and only while a model is loading, within 1 s of the
     * last setHighPriority call, or within 5 s of the start of a progressive texture update. For
     * example, a priority request at t=100.0 suspends downloads until t=101.0.
     */
    private static boolean downloadSuspended()
    {
    	double currentTime=Lepton.getTime();
    	return Lepton.INSTART_MODE && 
               (LeptonRenderer.MODEL_LOADING ||
                (currentTime - lastLoadResourceTime < 1) ||
                (currentTime - LeptonTexture.progressiveUpdateStartTime < 5)) &&
               VR_Activity.STARTED_FROM != VR_Activity.StartedFrom.VR;
    }

    /**
     * Both 'live ' and 'optional ' lines open a segment. The trailing space keeps a name such as
     * 'lively.png' from matching.
     */
    public static boolean isLive(String line)
    {
        return line != null && (line.startsWith("live ") || line.startsWith("optional "));
    }

    public static boolean isOptional(String line)
    {
        return line != null && line.startsWith("optional ");
    }

    /**
     * Honored only for the cloud server in non-QA builds, and the whole line must be 'secure',
     * ignoring case.
     */
    public static boolean isSecure(String line)
    {
        return !Lepton.isLeptonQA() && BASE_URL.equals(BASE_CLOUD_URL) &&
               line != null &&
               line.equalsIgnoreCase("secure");
    }
    
    /**
     * Treats a line as a file line when it is longer than 10 characters, is not a segment line,
     * and its last nine characters are hex digits or a carriage return. A line ending in a hex md5
     * passes, while a size line ending in '.' fails.
     */
    public static boolean endsWithMD5(String line)
    {
        boolean                             result;
        boolean                             stop;

        if (!line.startsWith("optional ") && !line.startsWith("live "))
        {
            String s                        = line.replace("\\", "/");
            int n                           = s.length();
            result                          = false;

            if (n > 10)
            {
                result                      = true;
                stop                        = false;

                // j runs from n-1 down to n-9, which covers nine characters, and stops at the
                // first non-hex one.
                for (int j = n - 1; !stop && j > n - 10; j--)
                {
                    char c                  = s.charAt(j);
                    if (c == '\r' || (c >= '0' && c <= '9') ||
                        (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
                    {
                    }
                    else
                    {
                        result              = false;
                        stop                = true;
                    }
                }
            }
        }
        else
            result                          = false;

        return result;
    }

    /**
     * Debug listing of everything under BASE_DIR, all roots included.
     */
    public static void printAllContent()
    {
        Log.d(TAG, "********************* LOCAL DIRECTORY ******************");
        printDir(new File(BASE_DIR), "", 0);
        Log.d(TAG, "********************* END OF LOCAL DIRECTORY ******************");
    }


    public static void printContent()
    {
        Log.d(TAG, "********************* LOCAL DIRECTORY ******************");
        printDir(new File(APP_DIR), ROOT_DIR, 0);
        Log.d(TAG, "********************* END OF LOCAL DIRECTORY ******************");
    }

    /**
     * Logs folders by their path from the start name and indents files by level spaces taken from
     * blanks, so level must not exceed the length of blanks.
     */
    private static void printDir(File dir, String dirName, int level)
    {
        File file;
        File[] list                     = dir.listFiles();

        for (int j = 0; j < list.length; j++)
        {
            file                        = list[j];

            if (file.isDirectory())
            {
                String currDirName      = dirName + "/" + file.getName();

                Log.d(TAG, currDirName);
                printDir(file, currDirName, level + 2);
            }
            else
                Log.d(TAG, blanks.substring(0, level) + file.getName() + " " + file.length() + " bytes");
        }
    }

    private static String blanks                = "                                                  ";
    
    /**
     * Byte-by-byte equality. It is false when either array is null or the lengths differ, so two
     * nulls are not equal.
     */
    public static boolean eq(byte[] a, byte[] b)
    {
        boolean result                  = false;

        if (a != null && b != null && a.length == b.length)
        {
            for (int j = 0; j < a.length; j++)
            {
                if (a[j] != b[j])
                    return result;
            }

            result                      = true;
        }

        return result;
    }

    /**
     * Fires the update-available event from a separate thread.
     */
    static class PostUpdateAvailable extends Thread
    {
        public void run()
        {
            Log.w(TAG, "PostUpdateAvailable");
            thisContentManager.postUpdateAvailable();
        }
    }
    
    /**
     * A low-priority thread in the shared group. It walks manifestArray from the front, claims
     * each pending file by setting loading under the array lock, downloads it with loadURL and
     * records the outcome. A restart request makes it rescan from index 0, which is how priority
     * changes take effect.
     */
    private static class DownloadWorker implements Runnable
    {
        /**
         * Volatile because the priority methods set it from other threads while the worker reads
         * it.
         */
        private volatile boolean restart    = false;
        private int j                       = 0;
        public  Thread thread;
        private boolean downloadRequired;
        /**
         * Read by startExtraWorker to find a reusable slot.
         */
        private boolean ended;

        /**
         * The thread starts from within the constructor.
         */
        DownloadWorker(ThreadGroup threadGroup, boolean downloadRequired)
        {
            this.downloadRequired   = downloadRequired;
            thread                  = new Thread(threadGroup, this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * Repeats the whole scan if restart was set after the scan reached the end.
         */
        public void run()
        {
            ended                   = false;
            Log.e(TAG, "Worker started ");
            do
            {
                restart             = false;
                download(thisContentManager.manifestArray);
            }
            while (restart);

            Log.e(TAG, "Worker ended ");
            ended                   = true;
        }

        public void restart()
        {
            restart                 = true;
        }

        /**
         * Required workers skip live-segment files. Both kinds skip files that are loaded, being
         * loaded, blacklisted or interrupted, and files still in error with retryCount of 3 or
         * more.
         */
        private void download(Vector<ContentManagerFile> manifestArray)
        {
            ContentManagerFile cmfile;

            for (int j = 0; j < manifestArray.size(); j++)
            {
                // A restart seen at any index sets j to 0, so this iteration handles the entry now
                // at the front, and the scan continues from index 1.
                if (restart)
                {
                    j               = 0;
                    restart         = false;
                }

                // Live-segment pause: waits while paused unless this is a required pass, instart
                // mode is on or the app runs in the background.
                while (!Lepton.INSTART_MODE && !downloadRequired && LIVE_SEGMENTS_STOPPED && !Lepton.RUNNING_IN_BACKGROUND)
                {
                    if (STOP_THREADS)
                        return;

                    waitms(1000);
                }

                if (STOP_THREADS)
                    return;

                while (downloadSuspended())
                {
                    Log.d(TAG, "Downloading suspended");
                    waitms(1000);
                }

                // Claiming under the lock keeps two workers from taking the same file. If a
                // restart arrived meanwhile, the entry is left for the rescan.
                synchronized (manifestArray)
                {
                    if (restart)
                        continue;

                    cmfile                  = manifestArray.elementAt(j);

                    if (cmfile.loaded || cmfile.loading || cmfile.isBlacklisted() || cmfile.interrupted ||
                        (cmfile.error && cmfile.retryCount >= 3) ||
                        (downloadRequired && cmfile.liveSegment!=null))
                        continue;

                    if (!restart)
                        cmfile.loading      = true;
                }

                // A file that keeps failing is tried four times: the first failure leaves
                // retryCount at 0, the next three raise it to 3, and then it is skipped.
                if (cmfile.error)
                    cmfile.retryCount++;

                if (!Lepton.PRODUCTION && Lepton.SIMULATE_ERROR_ON_DOWNLOAD != null)
                {
                    for (int k = 0; k < Lepton.SIMULATE_ERROR_ON_DOWNLOAD.size(); k++)
                    {
                        if (cmfile.filename.equals(Lepton.SIMULATE_ERROR_ON_DOWNLOAD.elementAt(k)))
                        {
                            Log.e(TAG, "***** SIMULATED_ERROR_ON_DOWNLOAD for file " + cmfile.filename);
                            cmfile.filename += ".sim";
                        }
                    }
                }

                // In instart mode, the worker quits instead of waiting when the last accessibility
                // check found no access.
                if (Lepton.INSTART_MODE && thisContentManager.accessibility != Accessibility.HAS_INTERNET_ACCESS)
                {
                    thisContentManager.terminateIfNoConnectivity();
                    Log.e(TAG, "***** Downloading thread ended due to no Internet access");
                    return;
                }
                
                // File mode with three attempts. Passing true lets instart pauses apply in the
                // middle of a file.
                thisContentManager.loadURL(cmfile.filename, cmfile.filename, cmfile.md5, 3, cmfile, true);

                if (STOP_THREADS)
                    return;

                // An interrupted download returns to pending without counting as an error.
                if (cmfile.interrupted)
                {
                    cmfile.loaded           = false;
                    cmfile.loading          = false;
                    cmfile.error            = false;
                }
                else
                if (cmfile.httpStatusCode == 200)
                {
                    // Success bumps the pass counter under the array lock, since several workers
                    // update it.
                    cmfile.loaded           = true;
                    cmfile.loading          = false;
                    cmfile.error            = false;
                    cmfile.retryCount       = 0;

                    synchronized (manifestArray)
                    {
                        if (downloadRequired)
                        {
                            requiredLoaded++;

                            if (!Lepton.INSTART_MODE)
                                TerminalError.showProgress();
                        }
                        else
                            liveSegmentsLoaded++;
                    }
                }
                else
                {
                    // Any other status marks an error, so the next attempt raises retryCount.
                    cmfile.loading          = false;
                    cmfile.error            = true;
                }
            }

            this.j++;
        }
    }
}
