/*
 * Presents a file cache whose lookups always return null and whose store and clear calls do
 * nothing, so callers always reload their data.
 */
package com.brivorio.android.lepton;

import java.util.Hashtable;

// This is VR version: no caching

public class VR_FileCache {
    private static String TAG = "Lepton";
    private static String MODEL = "";
    private static Hashtable<String,byte[]> cache = new Hashtable<String, byte[]>(100);

    public static byte[] get(String filename)
    {
        return null;
    }
    public static void put(String filename, byte[] data)
    {

    }

    public static void clear()  {
    }
}
