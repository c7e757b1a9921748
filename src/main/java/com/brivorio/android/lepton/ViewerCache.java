/*
 * Keeps a size-bounded on-disk cache of byte blobs under a cache directory. Two in-memory tables,
 * keyed by relative path, record each entry's last-access time and size. The constructor creates
 * the directory, indexes the files already there and starts one writer thread. After that, put
 * only queues a task: the writer thread saves the file, records it, then evicts
 * least-recently-used entries until the total is within the limit. Reads load a whole file or open
 * a stream, and refresh the entry's access time. Both tables must hold the same keys, because
 * eviction looks up a size for every timestamp key.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewerCache implements Runnable
{
	private static String TAG = "Lepton";
	/**
	 * Also serves as the membership test: get and getFileInputStream touch the disk only for keys
	 * present here.
	 */
	private Hashtable<String, Long> cacheContentsTimeStamps;
	private Hashtable<String, Integer> cacheContentsSize;
	private Vector<PutTask> putQueue;
	private int maxSize;
	private String CACHE_DIR_NAME = "Cache";
	private String CACHE_DIR;

	public ViewerCache(int sizeMB)
	{
		cacheContentsTimeStamps = new Hashtable<String, Long>(100);
		cacheContentsSize = new Hashtable<String, Integer>(100);
		putQueue = new Vector<PutTask>(32);
		
		// Limit is kept in bytes, so a 50 MB argument gives 52,428,800.
		maxSize = sizeMB * 1024 * 1024;
		CACHE_DIR = ContentManagerQS.BASE_DIR + File.separator + CACHE_DIR_NAME;
		File cache = new File(CACHE_DIR);
		if(!cache.exists())
			cache.mkdir();
		
		// Existing files are indexed before the writer thread starts, so the first eviction
		// already counts them.
		load();
		
		// One consumer thread per instance; it loops forever taking queued writes.
		new Thread(this).start();
	}

	/**
	 * Returns at once without writing; the task keeps a reference to the caller's array, so that
	 * array should not be changed after the call.
	 */
	public synchronized void put(String filename, byte[] data)
	{
		Log.d(TAG, "ViewerCache: initiate put " + filename);
		
		putQueue.add(new PutTask(filename, data));
		// Wakes the writer thread if it is blocked in waitForTask.
		notify();
	}
	
	/**
	 * Blocks the writer thread until the queue is non-empty; the loop re-checks after every
	 * wakeup, and interruptions are swallowed.
	 */
	public synchronized void waitForTask()
	{
		while(putQueue.isEmpty())
		{
    	  try
    	  {
    		  Log.d(TAG, "putQueue waiting");

    		  wait();
    	  }
    	  catch(Exception ex)
    	  {
    	  }
		}
	}
	
	public void run()
	{
		while(true)
		{
			waitForTask();
			// Dequeues outside the monitor, relying on Vector's own locking; with a single
			// consumer the queue cannot empty between the wait and this read, and tasks run in
			// arrival order.
			PutTask t = putQueue.firstElement();
			putQueue.remove(t);
			t.put();
		}
	}
	
	/**
	 * Synchronous variant of the queued write: it saves, records and evicts while holding the
	 * monitor.
	 */
	public synchronized void putOld(String filename, byte[] data)
	{
		int index = filename.lastIndexOf("/");
		if(index != -1)
		{
			String dir = CACHE_DIR + "/" + filename.substring(0, index);
			File dirs = new File(dir);
			if(!dirs.exists())
				dirs.mkdirs();
		}
		
		long t0 = Lepton.getTimeMicros();
		File file = new File(CACHE_DIR, filename);
		try
		{
			FileOutputStream fs = new FileOutputStream(file);
			fs.write(data);
			fs.close();
		}
		catch(java.io.IOException e)
		{
			System.err.println(e);
		}
		
		cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
		cacheContentsSize.put(filename, new Integer(data.length));
		Log.d(TAG, "ViewerCache: put " + filename + " of size " + data.length + " time to store = " + (Lepton.getTimeMicros() - t0) + " mcs");
		
		// Can also remove the entry just written if, after the older ones are gone, it alone
		// exceeds maxSize.
		eraseOldest();
	}
	
	/**
	 * Strips BASE_URL plus one separator character and any '#' fragment, then reads without
	 * deleting; for example, BASE_URL + "/img/a.png#top" becomes "img/a.png". Returns null when
	 * the argument is not longer than BASE_URL.
	 */
	public synchronized byte[] getURL(String filename)
	{
		int offset = ContentManagerQS.BASE_URL.length();
		byte[] b = null;
		if(offset < filename.length())
		{
	    	String s = filename.substring(offset + 1);
	    	int j = s.indexOf("#");
			if(j != -1)
				s = s.substring(0, j);
			b = get(s, false);
		}
		
		return b;
	}
	
	public synchronized byte[] get(String filename)
	{
		return get(filename, false);
	}
	
	/**
	 * Buffer size comes from the file's length on disk. With delete set, the file and both table
	 * entries are removed, so a second call misses; otherwise the access time is refreshed.
	 * Returns null on a miss or read error.
	 */
	public synchronized byte[] get(String filename, boolean delete)
	{
		byte[] b = null;
		if(cacheContentsTimeStamps.get(filename) != null)
		{
			try
			{
				File f = new File(CACHE_DIR, filename);
				FileInputStream fs = new FileInputStream(f);
				DataInputStream ds = new DataInputStream(fs);
				int length = (int) f.length();
				b = new byte[length];
				ds.readFully(b);
				ds.close();
				
				if(delete)
				{
					f.delete();
					cacheContentsTimeStamps.remove(filename);
					cacheContentsSize.remove(filename);
				}
				else
					cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
				
				Log.d(TAG, "ViewerCache: get " + filename + " of size " + length);
			}
			catch(java.io.IOException e)
			{
				System.err.println(e);
				b = null;
			}
		}
		return b;
	}

	/**
	 * The access time is refreshed before the file is opened. The caller owns and must close the
	 * returned stream; null on a miss or an open failure.
	 */
	public synchronized FileInputStream getFileInputStream(String filename)
	{
		FileInputStream fileStream = null;
		if(cacheContentsTimeStamps.get(filename) != null)
		{
			try
			{
				File f = new File(CACHE_DIR, filename);
				cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
				Log.d(TAG, "ViewerCache: getFileInputStream " + filename + " FOUND");

				fileStream = new FileInputStream(f);
			}
			catch(java.io.IOException e)
			{
			}
		}
		else
			Log.d(TAG, "ViewerCache: getFileInputStream " + filename + " NOT FOUND");
		
		return fileStream;
	}
	
	/**
	 * Each pass sums all sizes and finds the smallest timestamp; if the total exceeds maxSize,
	 * that entry's file and keys are removed and the pass repeats. Example: limit 10 MB, entries
	 * of 6 MB (time 1) and 5 MB (time 2) total 11 MB, so the 6 MB one is dropped and the next pass
	 * stops at 5 MB. Callers hold the monitor.
	 */
	private void eraseOldest()
	{
		String oldest = "";
		int currentSize = 0, size = 0, oldestSize = 0, erasedCount = 0;
		long minTime, t;
		
		do
		{
			currentSize = 0;
			oldestSize = 0;
			minTime = Long.MAX_VALUE;
			for(Enumeration<String> e = cacheContentsTimeStamps.keys(); e.hasMoreElements();)
			{
				String filename = e.nextElement();
				Long l = cacheContentsTimeStamps.get(filename);
				size = cacheContentsSize.get(filename).intValue();
				currentSize += size;
				if(l < minTime)
				{
					minTime = l;
					oldest = filename;
					oldestSize = size;
				}
			}
			
			if(currentSize > maxSize)
			{
				File f = new File(CACHE_DIR, oldest);
				f.delete();
				currentSize -= oldestSize;
				Object obj = cacheContentsTimeStamps.remove(oldest);
				cacheContentsSize.remove(oldest);
				if(obj != null)
					erasedCount++;
			}
		}
		while(currentSize > maxSize);
		
		if(erasedCount > 0)
			Log.d(TAG, "ViewerCache: " + erasedCount + " outdated entries erased currentSize=" + (currentSize / 1024 / 1024) + " MB");
	}

	public synchronized void load()
	{
		Log.d(TAG, "********************* LOAD CACHE ******************");
		load(new File(CACHE_DIR), "");
		Log.d(TAG, "********************* END OF LOAD CACHE ******************");
	}
	
	private void load(File dir, String dirName)
	{
		File list[] = dir.listFiles();
		for(int j = 0; j < list.length; j++)
		{
			File file = list[j];
			if(file.isDirectory())
			{
				String currDirName;
				if(dirName.equals(""))
					currDirName = file.getName();
				else
					currDirName = dirName + "/" + file.getName();
				load(file, currDirName);
			}
			else
			{
				// A root-level file gets a key with a leading separator (e.g. "/a.png"); a nested
				// file gets "img" + separator + "a.png".
				String path = dirName + File.separator + file.getName();
				Log.d(TAG, path + " " + file.length() + " bytes");
				// The file's modification time seeds its access time, so eviction order after a
				// restart follows modification order.
				cacheContentsTimeStamps.put(path, file.lastModified());
				cacheContentsSize.put(path, (int)file.length());
			}
		}
	}

	/**
	 * Deletes depth-first on disk, then empties both tables.
	 */
	public synchronized void clear()
	{
		Log.d(TAG, "********************* CLEAR CACHE ******************");
		clear(new File(CACHE_DIR), "");
		Log.d(TAG, "********************* END OF CLEAR CACHE ******************");
		cacheContentsTimeStamps.clear();
		cacheContentsSize.clear();
	}
	
	private void clear(File dir, String dirName)
	{
		File list[] = dir.listFiles();
		for(int j = 0; j < list.length; j++)
		{
			File file = list[j];
			if(file.isDirectory())
			{
				String currDirName;
				if(dirName.equals(""))
					currDirName = file.getName();
				else
					currDirName = dirName + "/" + file.getName();
				clear(file, currDirName);
				// A directory is deleted after its contents, since File.delete removes only empty
				// directories.
				file.delete();
			}
			else
			{
				String path = dirName + File.separator + file.getName();
				Log.d(TAG, "Delete " + path);
				file.delete();
			}
		}
	}
	
	class PutTask
	{
		String filename;
		byte[] data;
		
		public PutTask(String filename, byte[] data)
		{
			this.filename = filename;
			this.data = data;
		}
		
		/**
		 * Runs on the writer thread. The file write happens without holding the ViewerCache
		 * monitor, and the shared maps are updated and evicted while holding it.
		 */
		public void put()
		{
			// Creates the parent directories named by the part before the last '/' so the output
			// stream can be opened.
			int index = filename.lastIndexOf("/");
			if(index != -1)
			{
				String dir = CACHE_DIR + "/" + filename.substring(0, index);
				File dirs = new File(dir);
				if(!dirs.exists())
					dirs.mkdirs();
			}
			
			long t0 = Lepton.getTimeMicros();
			File file = new File(CACHE_DIR, filename);
			try
			{
				FileOutputStream fs = new FileOutputStream(file);
				fs.write(data);
				fs.close();
			}
			catch(java.io.IOException e)
			{
				System.err.println(e);
			}
			
			synchronized(ViewerCache.this)
			{
				cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
				cacheContentsSize.put(filename, new Integer(data.length));
				Log.d(TAG, "ViewerCache: put " + filename + " of size " + data.length + " time to store = " + (Lepton.getTimeMicros() - t0) + " mcs");
				
				// Eviction runs under the same lock as reads, so a read never sees a half-updated
				// table pair.
				eraseOldest();
			}
		}
	}
}
