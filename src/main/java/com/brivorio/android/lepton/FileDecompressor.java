package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses in parallel the files that are kept gzipped (Lepton.KEEP_GZIPPED), so that a model
 * load does not unpack its textures and meshes one after another. The first gzipped file that
 * ContentManagerQS.loadFileBytes meets starts decompressAll, which queues every other gzipped file
 * of that folder for worker threads; loadFileBytes then gets each one through getData. File names
 * are relative to ContentManagerQS.APP_DIR, as loadFileBytes takes them. TAG is the lock of all
 * the state.
 */
public class FileDecompressor
{
	public static final String TAG = "Lepton";

	/**
	 * Every file is in at most one of pending, inProgress and done, and all three change only
	 * under TAG. A file leaves all of them once getData has taken it, or when its worker failed.
	 */
	private static LinkedList<String> pending = new LinkedList<String>();        // queued, not started
	private static HashSet<String> inProgress = new HashSet<String>();
	static HashMap<String, byte[]> done = new HashMap<String, byte[]>();
	private static boolean started = false;
	private static int generation = 0;       // bumped by init, so workers of an earlier model stop

	/**
	 * Called when a model starts loading: drops whatever an earlier model left queued or unread.
	 */
	public static void init()
	{
		synchronized (TAG)
		{
			// Workers and waiting getData calls compare their copy of generation with this one.
			// The notifyAll below wakes the waiters of the earlier model, and they then get null.
			generation++;
			pending.clear();
			inProgress.clear();
			done.clear();
			started = false;
			TAG.notifyAll();
		}
	}

	/**
	 * Queues every gzipped file of the model folder that holds filename (Lepton.BASE_DIR, with its
	 * subfolders) except filename itself, and starts the workers. Only the first call after init does anything.
	 */
	public static void decompressAll(String filename)
	{
		synchronized (TAG)
		{
			if (started) return;
			started = true;
		}
		// the model's folder, or else the file's own folder
		int slash = filename.lastIndexOf('/');
		// e.g. "car/tex/body.gz" gives "car/tex/". A file at the root gives "", and listGzipped
		// does not walk the subfolders of "".
		String folder = slash < 0 ? "" : filename.substring(0, slash + 1);
		if (Lepton.BASE_DIR != null && filename.startsWith(Lepton.BASE_DIR + "/")) folder = Lepton.BASE_DIR + "/";
		ArrayList<String> files = new ArrayList<String>();
		listGzipped(new File(ContentManagerQS.APP_DIR, folder), folder, files);
		// The caller decompresses filename itself, so no worker takes it.
		files.remove(filename);
		int myGeneration;
		synchronized (TAG)
		{
			myGeneration = generation;
			pending.addAll(files);
		}
		Log.d(TAG, "FileDecompressor queues " + files.size() + " files of " + folder);
		// Cores minus one, at least one, and never more threads than files: 8 cores and 20 files
		// give 7 threads, no files give none.
		int threads = Math.min(files.size(), Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
		for (int j = 0; j < threads; j++)
		{
			final int g = myGeneration;
			Thread t = new Thread(new Runnable() { public void run() { work(g); } }, "FileDecompressor" + j);
			// Daemon threads do not keep the process alive at exit.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Takes filename out of the queue, because the caller decompresses it itself. Callers hold TAG.
	 */
	public static void remove(String filename)
	{
		synchronized (TAG)
		{
			pending.remove(filename);
		}
	}

	/**
	 * Returns the decompressed bytes of filename, waiting if a worker is on it now, and forgets
	 * them. Returns null if no worker has it (not queued, or not started yet: it is then taken out
	 * of the queue for the caller to read).
	 */
	public static byte[] getData(String filename)
	{
		synchronized (TAG)
		{
			int g = generation;
			// Only a file that a worker holds is waited for. A file still queued is taken out
			// below instead.
			while (inProgress.contains(filename) && g == generation)
			{
				try { TAG.wait(); } catch (InterruptedException e) { return null; }
			}
			pending.remove(filename);
			// This is also null when the worker failed, since it stores nothing then.
			return done.remove(filename);
		}
	}

	private static void work(int g)
	{
		while (true)
		{
			String filename;
			synchronized (TAG)
			{
				if (g != generation || pending.isEmpty()) return;
				filename = pending.removeFirst();
				// The file is marked in the same lock that dequeues it, so getData never finds it
				// in neither set while a worker is on it.
				inProgress.add(filename);
			}
			byte[] data = null;
			try
			{
				data = decompress(new File(ContentManagerQS.APP_DIR, filename));
			}
			catch (Exception e)
			{
				Log.e(TAG, "FileDecompressor failed on " + filename + ": " + e);
			}
			synchronized (TAG)
			{
				// init has cleared the sets, so the result for an earlier model is dropped.
				if (g != generation) return;
				inProgress.remove(filename);
				if (data != null) done.put(filename, data);
				// Every waiter wakes and checks its own file again.
				TAG.notifyAll();
			}
		}
	}

	private static byte[] decompress(File file) throws Exception
	{
		InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// The capacity guesses four times the gzipped size; the stream grows past it if
			// needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length() * 4);
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	private static void listGzipped(File dir, String prefix, ArrayList<String> files)
	{
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list)
		{
			if (f.isDirectory())
			{
				// the content root holds every model: only a model's folder is walked down
				if (prefix.length() > 0) listGzipped(f, prefix + f.getName() + "/", files);
			}
			else
			{
				try
				{
					FileInputStream fis = new FileInputStream(f);
					int b0 = fis.read(), b1 = fis.read();
					fis.close();
					// 31 and 0x8b are the two magic bytes that every gzip stream starts with.
					if (b0 == 31 && b1 == 0x8b) files.add(prefix + f.getName());
				}
				catch (Exception e)
				{
					Log.e(TAG, "FileDecompressor can't read " + f + ": " + e);
				}
			}
		}
	}
}
