/*
 * Walks the app's content directory tree on a background thread and rewrites each .ktx or .bin
 * file (any letter case, no '*' in the name) as gzip in place. It skips files that already begin
 * with the gzip magic bytes and files shorter than two bytes. compressAll starts a run only when
 * KEEP_GZIPPED is set and the marker file is absent. run resets the static counters, recurses from
 * the app directory, logs the ratios and writes the marker only if stop was not called. stop sets
 * a shared static flag that is checked between files and before each rewrite.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class RetroactiveCompression implements Runnable
{
	private static String TAG = "Lepton";

	/**
	 * Original and gzipped byte totals for each extension, used for the ratios logged at the end;
	 * they are static, so run resets them.
	 */
	private static int compressedKTX, totalKTX;
	private static int compressedBIN, totalBIN;
	/**
	 * Holds a whole file; a file larger than this replaces it with one sized file length plus 1
	 * MiB, e.g. a 5 MiB file gets a 6 MiB buffer.
	 */
	private byte[] buffer = new byte[4*1024*1024];
	private static boolean stopped = false;

	private void compressDir(File dir, String dirName)
	{
		File[] list = dir.listFiles();

		for(int j=0; j<list.length && !stopped; j++)
		{
			File file = list[j];
			if(file.isDirectory())
			{
				String currDirName = dirName + "/" + file.getName();
				compressDir(file, currDirName);
				if(stopped)
					return;
			}
			else
			{
				String filename = file.getName().toLowerCase();
				if((filename.endsWith(".ktx") || filename.endsWith(".bin")) && !filename.contains("*"))
				{
					try
					{
						DataInputStream ds = new DataInputStream(new FileInputStream(file));
						ds.read(buffer, 0, 2);
						// GZIP_MAGIC is 0x8b1f stored low byte first, so a gzip file starts 0x1f,
						// 0x8b.
						if(buffer[0]==(byte)GZIPInputStream.GZIP_MAGIC && buffer[1]==(byte)(GZIPInputStream.GZIP_MAGIC>>>8))
						{
							ds.close();
							continue;
						}
						int filelength = (int)file.length();
						if(filelength<2)
						{
							ds.close();
							continue;
						}
						if(filelength>buffer.length)
						{
							// keep the two header bytes already read
							byte[] old = buffer;
							buffer = new byte[filelength+1024*1024];
							buffer[0]=old[0];
							buffer[1]=old[1];
							android.util.Log.d(TAG, "Reallocate compression buffer to "+(1024*1024+filelength));
						}
						// The header bytes are already in buffer[0..1], so only the remaining
						// filelength-2 bytes are read.
						ds.readFully(buffer, 2, filelength-2);
						ds.close();
						// Checked before the GZIP stream truncates the file, so stopping here
						// leaves the file unchanged.
						if(stopped)
							return;
						GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
						try
						{
							gz.write(buffer, 0, filelength);
							gz.close();
						}
						catch(IOException wex)
						{
							// The output file is already truncated, so the raw bytes still in
							// buffer are written back; rethrowing lets the outer catch log it and
							// continue with the next file.
							try { gz.close(); } catch(IOException cex) {}
							// restore the original content still held in buffer
							FileOutputStream fo = new FileOutputStream(file);
							try
							{
								fo.write(buffer, 0, filelength);
							}
							finally
							{
								fo.close();
							}
							throw wex;
						}
						android.util.Log.d(TAG, "Compressed "+dirName+File.separator+file.getName()+" new length="+file.length());
						if(filename.endsWith(".ktx"))
						{
							totalKTX += filelength;
							// file.length() now reports the gzipped size.
							compressedKTX += file.length();
						}
						if(filename.endsWith(".bin"))
						{
							totalBIN += filelength;
							compressedBIN += file.length();
						}
					}
					catch(IOException ex)
					{
						ex.printStackTrace(System.err);
					}
				}
			}
		}
	}

	@Override
	public void run()
	{
		stopped = false;
		compressedBIN = 0;
		totalBIN = 0;
		compressedKTX = 0;
		totalKTX = 0;
		compressDir(new File(ContentManagerQS.APP_DIR), ContentManagerQS.ROOT_DIR);
		android.util.Log.d(TAG, "Retroactive compression ended "+"KTX compression ratio="+((float)compressedKTX/(float)totalKTX)+" BIN compression ratio="+((float)compressedBIN/(float)totalBIN));
		// An interrupted walk writes no marker, so the next compressAll call starts again.
		if(!stopped)
			try
			{
				ContentManagerQS.write(ContentManagerQS.RETRO_COMPRESSION_FILE, "compressed".getBytes());
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.err);
			}
	}

	public static void compressAll()
	{
		if(Lepton.KEEP_GZIPPED)
		{
			// Only the marker's presence matters; its content is not read.
			byte[] b = ContentManagerQS.loadFileBytes(ContentManagerQS.RETRO_COMPRESSION_FILE);
			if(b==null)
				new Thread(new RetroactiveCompression()).start();
			else
				android.util.Log.d(TAG, "Retroactive compression skipped, nothing to do.");
		}
	}

	public static void stop()
	{
		stopped = true;
	}
}
