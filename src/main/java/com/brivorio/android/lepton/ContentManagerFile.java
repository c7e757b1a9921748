/*
 * Carries the state of one content file: its name, expected MD5 and live segment, download flags,
 * HTTP result, retry count and a running digest. It can also remove the file's copies from the app
 * directory.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.File;
import java.security.MessageDigest;

public class ContentManagerFile {

    private static String TAG = "Lepton";
    public String filename;
    public String md5;
    public String liveSegment;
    public int priority;
    public boolean loading;
    public boolean loaded;
    public boolean error;
    public boolean highPriority;
    public boolean interrupted;
    public String exception;
    public String httpStatusLine;
    public int httpStatusCode;
    public byte[] httpResponse;
    public int fileLength;
    public int retryCount;
    public MessageDigest digest;
    public String actualMD5;
    public boolean inconsistentMD5 = false;
    public int fileLengthFromManifest;
    
    public ContentManagerFile(String filename, String md5, String liveSegment) {
        this.filename = filename;
        // md5 stays null when none is given.
        if (md5 != null)
            this.md5 = md5;
        this.liveSegment = liveSegment;
        priority = 0;
        loaded = false;
        loading = false;
        error = false;
        highPriority = false;
        httpStatusCode = 0;
        retryCount = 0;
        interrupted = false;
    }
    
    /**
     * Delegates to LiveSegments using this file's segment name.
     */
    public boolean isBlacklisted() {
        return LiveSegments.isSegmentBlacklisted(liveSegment);
    }
    
    public void interrupt() {
        interrupted = true;
    }
    
    /**
     * Removes the file stored under its plain name and the one named from filename and md5 in
     * ContentManagerQS.APP_DIR; a missing file simply goes undeleted.
     */
    public void delete() {
        File file = new File(ContentManagerQS.APP_DIR, filename);
        Log.w(TAG, "File " + file.getAbsolutePath() + " deleted");
        file.delete();
        file = new File(ContentManagerQS.APP_DIR, ContentManagerQS.md5name(filename, md5));
        Log.w(TAG, "File " + file.getAbsolutePath() + " deleted");
        file.delete();
    }
    
}
