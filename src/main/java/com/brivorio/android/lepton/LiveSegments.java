/*
 * Tracks per-segment download status for live content in static tables shared by all callers. It
 * saves them as key/value line pairs in two files under ContentManagerQS.APP_DIR and mirrors each
 * change to the UI as lepton.liveSegmentStatus script. A status is a float string: -1 marks an
 * unknown or deleted segment, values from 0 up to below 1 a partial download, and 1 a complete
 * one. addFile registers each segment's files, updateSegmentStatus turns their loaded bytes into a
 * fraction, and liveDelete and liveRestore move segments to -1 and back. Restores are queued and
 * handled by one background thread after a 0.3 quiet period.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LiveSegments implements Runnable {
    private static final String TAG = "Lepton";

    /**
     * Maps a segment name to its manifest file names; only buildFiles writes it.
     */
    private static Hashtable<String, Vector<String>> fileTable = new Hashtable<String, Vector<String>>(100);   // segment->Vector<String>
    /**
     * Maps a segment name to the ContentManagerFile objects registered by addFile;
     * updateSegmentStatus, liveDelete and run read these lists.
     */
    private static Hashtable<String, Vector<ContentManagerFile>> cmfileTable = new Hashtable<String, Vector<ContentManagerFile>>(100); // segment->Vector<ContentManagerFile>
    /**
     * Values are Float.toString strings, parsed back with Float.parseFloat wherever a number is
     * needed.
     */
    private static Hashtable<String, String> liveSegmentsTable = new Hashtable<String, String>();    // segment->status
    private static Hashtable<String, String> secureSegmentsTable = new Hashtable<String, String>();  // segment => "true"
    /**
     * Time on Lepton.getTime()'s clock before which run keeps waiting; each liveRestore pushes it
     * forward.
     */
    private static double START_UPDATE_AT = 0;
    /**
     * Non-null while a restore thread is waiting or working, so liveRestore starts at most one;
     * run resets it to null when done.
     */
    private static Thread startUpdateThread = null;
    /**
     * Segments queued by liveRestore, handled together by one run and then cleared.
     */
    private static Vector<String> segmentsToRestore = new Vector<>();

    private static final String LIVE_SEGMENTS_FILE = "$$$livesegments.txt";
    private static final String SECURE_SEGMENTS_FILE = "$$$securesegments.txt";

    /**
     * Rewrites both files in full, with a key line followed by a value line per entry, which is
     * the format load reads back. If the first file fails, the error is printed and the second
     * file is not written.
     */
    public static synchronized void save() {
        ContentManagerQS.setCurrentDir();
        try {
            PrintWriter out;
            File file = new File(ContentManagerQS.APP_DIR, LIVE_SEGMENTS_FILE);
            out = new PrintWriter(file);
            for(String key : liveSegmentsTable.keySet()) {
                out.println(key);
                out.println(liveSegmentsTable.get(key));
            }
            out.close();

            file = new File(ContentManagerQS.APP_DIR, SECURE_SEGMENTS_FILE);
            out = new PrintWriter(file);
            for(String key : secureSegmentsTable.keySet()) {
                out.println(key);
                out.println(secureSegmentsTable.get(key));
            }
            out.close();

        } catch(IOException e) {
            System.err.println(e);
            e.printStackTrace(System.err);
        }
    }


    /**
     * A table is cleared only when its file exists, so a missing file keeps the entries already in
     * memory. An odd trailing key line, which has no value, ends reading.
     */
    public static synchronized void load() {
        ContentManagerQS.setCurrentDir();

        File file = new File(ContentManagerQS.APP_DIR, LIVE_SEGMENTS_FILE);
        if(file.exists()) {
            liveSegmentsTable.clear();
            try {
                BufferedReader in = new BufferedReader(new FileReader(file));
                String key, value;
                while(true) {
                    key = in.readLine();
                    if(key == null)
                        break;
                    value = in.readLine();
                    if(value == null)
                        break;
                    liveSegmentsTable.put(key, value);
                }
                in.close();
            } catch(IOException e) {
                System.err.println(e);
                e.printStackTrace(System.err);
            }
        }

        file = new File(ContentManagerQS.APP_DIR, SECURE_SEGMENTS_FILE);
        if(file.exists()) {
            secureSegmentsTable.clear();
            try {
                BufferedReader in = new BufferedReader(new FileReader(file));
                String key, value;
                while(true) {
                    key = in.readLine();
                    if(key == null)
                        break;
                    value = in.readLine();
                    if(value == null)
                        break;
                    secureSegmentsTable.put(key, value);
                }
                in.close();
            } catch(IOException e) {
                System.err.println(e);
                e.printStackTrace(System.err);
            }
        }
    }


    /**
     * Drops each live segment not named in inManifest. Each removal breaks out and starts a fresh
     * enumeration, and the loop ends after a pass with no removal, so three stale keys take four
     * passes.
     */
    public static synchronized void cleanUp(HashSet<String> inManifest) {
        boolean removed;
        do {
            removed = false;
            Enumeration<String> e = liveSegmentsTable.keys();
            while(e.hasMoreElements()) {
                String key = e.nextElement();
                if(!inManifest.contains(key)) {
                    liveSegmentsTable.remove(key);
                    Log.w(TAG, "Remove live segment " + key + " from the list");
                    removed = true;
                    break;
                }
            }
        } while(removed);
    }


    /**
     * Compares statuses as Float.toString strings, so setting 0.5 twice does nothing the second
     * time. Only a change updates the table and runs the UI script, then fires liveUpdate(segment)
     * and saves if asked. A null or empty name is ignored.
     */
    public static synchronized void setSegmentStatus(String segment, float status, boolean fireEvent, boolean save) {
        if(segment == null || segment.equals(""))
            return;

        String currentStatus = liveSegmentsTable.get(segment);
        if(currentStatus == null || !currentStatus.equals(Float.toString(status))) {
            liveSegmentsTable.put(segment, Float.toString(status));
            setSegmentStatusUI(segment, status);

            if(fireEvent)
                UI.fireEvent("liveUpdate(" + segment + ")");
            if(save) {
                save();
            }
        }
    }


    public static synchronized void setSegmentSecure(String segment, boolean secure) {
        if(secure)
            secureSegmentsTable.put(segment, "true");
        else
            secureSegmentsTable.remove(segment);
    }


    /**
     * Checks null first because Hashtable.containsKey throws NullPointerException on a null key.
     */
    public static boolean isSegmentSecure(String segment) {
        if(segment == null)
            return false;
        return secureSegmentsTable.containsKey(segment);
    }


    /**
     * Builds one statement such as lepton.liveSegmentStatus['seg']=0.5; and always executes it,
     * but logs it only while INSTART_ENABLED is off.
     */
    public static void setSegmentStatusUI(String segment, float status) {
        String c = "lepton.liveSegmentStatus['" + segment + "']=" + status + ";";
        if(!Lepton.INSTART_ENABLED)
            Log.w(TAG, c);
        UI.execute(c);
    }


    /**
     * Requires the segment to have files registered through addFile. The fraction is loaded bytes
     * over manifest bytes: sizes 300 and 700 with 300 and 200 loaded give 500 / 1000 = 0.5.
     * LEPTON_VIEWER or INSTART_MODE force 1.
     */
    public static synchronized void updateSegmentStatus(String segment, boolean fireEvent, boolean save) {
        if(segment == null || segment.equals(""))
            return;

        int j;
        float total = 0, loaded = 0;
        Vector<ContentManagerFile> cmfiles = cmfileTable.get(segment);
        for(j = 0; j < cmfiles.size(); j++) {
            ContentManagerFile cmfile = cmfiles.elementAt(j);
            total += cmfile.fileLengthFromManifest;
            loaded += cmfile.fileLength;
        }

        float percent = loaded / total;

        if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
            percent = 1;

        if(!Lepton.INSTART_ENABLED)
            Log.w(TAG, "liveSegmentStatus['" + segment + "']=" + percent);

        setSegmentStatus(segment, percent, fireEvent, save);
    }


    /**
     * Unknown segments read as -1, the same value that liveDelete stores.
     */
    public static synchronized float getSegmentStatus(String segment) {
        String v = liveSegmentsTable.get(segment);
        return (v == null) ? -1 : Float.parseFloat(v);
    }


    public static synchronized Vector<ContentManagerFile> getFileList(String segment) {
        return cmfileTable.get(segment);
    }


    public static synchronized boolean isSegmentDefined(String segment) {
        return liveSegmentsTable.get(segment) != null;
    }


    /**
     * True both for segments never recorded and for those set to -1. The comparison is exact
     * because -1 survives the Float.toString round trip.
     */
    public static synchronized boolean isSegmentBlacklisted(String segment) {
        if(segment == null)
            return false;
        return getSegmentStatus(segment) == -1;
    }


    public static synchronized void clearFileTable() {
        cmfileTable.clear();
    }


    /**
     * Creates the segment's list on first use. Nothing checks for duplicates, so the same file can
     * be added twice.
     */
    public static synchronized void addFile(String segment, ContentManagerFile cmfile) {
        Vector<ContentManagerFile> v = cmfileTable.get(segment);
        if(v == null) {
            v = new Vector<ContentManagerFile>();
            cmfileTable.put(segment, v);
        }
        v.add(cmfile);
    }


    /**
     * Removes only the first entry whose file name matches, and does nothing for an unknown
     * segment.
     */
    public static synchronized void removeFile(String segment, String filename) {
        Vector<ContentManagerFile> v = cmfileTable.get(segment);
        if(v == null) {
            return;
        }

        for(int j = 0; j < v.size(); j++) {
            ContentManagerFile cmfile = v.elementAt(j);
            if(cmfile.filename.equals(filename)) {
                v.remove(j);
                return;
            }
        }
    }


    /**
     * Sends every stored status to the UI in one script, then fires hasLiveUpdates(true) if any
     * status lies in [0, 1). For example, statuses 1, -1 and 0.4 give true because of the 0.4.
     */
    public static synchronized void liveCheck() {
        String command = "";
        boolean hasUpdates = false;

        Enumeration<String> e = liveSegmentsTable.keys();
        String name;
        float value;
        while(e.hasMoreElements()) {
            name = e.nextElement();
            value = Float.parseFloat(liveSegmentsTable.get(name));

            String c = "\nlepton.liveSegmentStatus['" + name + "']=" + value + ";";
            command += c;
            if(value >= 0 && value < 1)
                hasUpdates = true;
        }

        if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
            hasUpdates = false;

        command += "\n";
        command += "lepton.fireEvent(\"hasLiveUpdates(" + hasUpdates +")\");";
        UI.execute(command);
    }


    /**
     * Scans the manifest bytes line by line. A line with a space that ContentManagerQS.isLive
     * accepts starts a segment named by the text after its last space. Each later line accepted by
     * endsWithMD5 adds the text before its last space to that segment. Lines before the first live
     * segment are skipped, and a final line without a trailing newline is never read.
     */
    public static void buildFiles() {
        byte[] bytes = ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST);

        if(bytes != null) {
            int start = 0, len = bytes.length;
            Vector<String> files = null;
            String liveSegment = null;
            System.out.println("LiveSegment.buildFiles");
            for(int j = 0; j < len; j++) {
                if(bytes[j] == (byte)'\n') {
                    // Decodes the line with the platform default charset.
                    String s = new String(bytes, start, j - start);
                    int k = s.lastIndexOf(" ");
                    if(k != -1) {
                        if(ContentManagerQS.isLive(s)) {
                            liveSegment = s.substring(k + 1);  // segment name
                            files = new Vector<String>();
                            fileTable.put(liveSegment, files);
                            System.out.println(liveSegment);
                        }
                    }
                    if(files != null && liveSegment != null) {
                        if(ContentManagerQS.endsWithMD5(s)) {
                            String filename = s.substring(0, k);
                            files.add(filename);
                            System.out.println("   " + filename);
                        }
                    }
                    start = j + 1;
                }
            }
        }
    }


    /**
     * A segment already at -1 is left alone. Otherwise each of its files is interrupted if still
     * loading and then deleted, and the segment is set to -1 with an event and a save.
     */
    public static synchronized void liveDelete(String segment) {
        Log.d(TAG, "***** liveDelete(" + segment + ")");
        float status = getSegmentStatus(segment);

        if(status == -1)
            return;

        Vector<ContentManagerFile> list = getFileList(segment);
        for(int i = 0; i < list.size(); i++) {
            ContentManagerFile f = list.elementAt(i);
            if(f.loading) {
                f.interrupt();
            }
            f.delete();
            Log.d(TAG, "liveDelete(): delete " + f.filename);
        }
        setSegmentStatus(segment, -1, true, true);
    }


    public static synchronized void liveRestore(String segment) {
        Log.d(TAG, "***** liveRestore(" + segment + ")");

        // While a download is running, the request only starts an extra worker and is not queued.
        if(ContentManagerQS.isDownloading()) {
            ContentManagerQS.thisContentManager.startExtraWorker();
            return;
        }

        if(startUpdateThread == null) {
            startUpdateThread = new Thread(new LiveSegments());
            startUpdateThread.start();
        }

        segmentsToRestore.add(segment);
        // Each call moves the start time to 0.3 past now, so restores requested close together are
        // gathered into one run.
        START_UPDATE_AT = Lepton.getTime() + 0.3;
    }


    /**
     * Polls every 100 ms until START_UPDATE_AT has passed; an interrupt only ends one sleep early.
     */
    public void run() {
        while(true) {
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
            }
            if(Lepton.getTime() >= START_UPDATE_AT)
                break;
        }


        // Fetches the file directly only when one segment with exactly one file is queued. Any
        // other case marks each queued segment 0 and hands the work to
        // ContentManagerQS.initiateUpdate.
        boolean singleFileRestore = false;
        if(segmentsToRestore.size() == 1) {
            String segment = segmentsToRestore.firstElement();
            if(cmfileTable.get(segment).size() == 1) {
                singleFileRestore = true;
            }
        }

        if(singleFileRestore) {
            ContentManagerQS.thisContentManager.checkConnectivity();
            // With no connectivity, the queue and thread field are reset so a later liveRestore
            // can try again.
            if(ContentManagerQS.thisContentManager.connectivity == ContentManagerQS.Connectivity.NO_CONNECTIVITY) {
                TerminalError.showNonTerminal("No connectivity", "Please connect to Internet to download file");
                startUpdateThread = null;
                segmentsToRestore.clear();
                return;
            }

            String segment = segmentsToRestore.firstElement();
            setSegmentStatus(segment, 0, true, true);
            UI.fireEvent("updateInProgress(true)");

            ContentManagerFile cmfile = cmfileTable.get(segment).firstElement();

            Log.d(TAG, "cmfile to restore found " + cmfile.filename + " MD5=" + cmfile.md5);
            // Resets the progress counters to this one file's manifest size before the progress
            // bar is shown.
            ContentManagerQS.instartTotalBytes = cmfile.fileLengthFromManifest;
            ContentManagerQS.instartLoadedBytes = 0;
            cmfile.fileLength = 0;              // counted anew: the deleted copy no longer counts toward the status
            ContentManagerQS.instartPercent = 0;

            // The flag is set only around the loadURL call and cleared once it returns.
            ContentManagerQS.LIVE_RESTORE_SINGLE_FILE = true;
            InstartProgressbar.show();
            ContentManagerQS.thisContentManager.loadURL(cmfile.filename, cmfile.filename, cmfile.md5, 3, cmfile, false);
            InstartProgressbar.hide();
            UI.fireEvent("updateInProgress(false)");
            ContentManagerQS.LIVE_RESTORE_SINGLE_FILE = false;

            // A recorded exception on the file returns the segment to -1, so it reads as deleted
            // and can be restored again.
            if(cmfile.exception == null) {
                setSegmentStatus(segment, 1, true, true);
            } else {
                setSegmentStatus(segment, -1, true, true);
                TerminalError.showWarningAndWait("Error", "Network Error on File Downloading", "OK");
            }
        } else {
            for(int j = 0; j < segmentsToRestore.size(); j++) {
                setSegmentStatus(segmentsToRestore.elementAt(j), 0, true, true);
            }

            ContentManagerQS.UPDATE_INITIATED_BY_LIVERESTORE = true;
            ContentManagerQS.initiateUpdate();
        }

        // Clearing both lets the next liveRestore start a new thread with an empty queue.
        startUpdateThread = null;
        segmentsToRestore.clear();
    }
}
