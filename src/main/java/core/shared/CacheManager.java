package core.shared;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes the oldest cached files under the static root once the cache exceeds its byte limit or
 * free disk space drops below the minimum.
 */
public class CacheManager 
{
	private static volatile Cleaner sCurrentCleaner = null;
	private static final Logger sLogger = LogManager.getLogger("CacheManager");
	
	private static final int ITERATION_LIMIT = 420000000;  // limit on iterations for such things as deleting items and iterating stuff on the cache
	private static final long MINIMUM_CACHE_LIMIT = 1000000000L; // there should always be at least a 1000 mb allowed for the cleaner to work with
	private static final long MINIMUM_SPACE_REQUIRED = 1000000000L; // we should always have at least a full gigabyte of space available, if its below 1gb free the cleaner should be run regardless of schedule
	private static final Duration MINIMUM_CACHE_AGE_LIMIT = Duration.ofMinutes(3); // minimum age that CacheManager is allowed to set cached files to, prevents inadvertent deletion of files as they are downloading
	private static final Duration RUN_INTERVAL = Duration.ofSeconds(30);  // frequency of CacheManager runs in the maintenance thread
	private static final Duration INVOCATION_DELAY = Duration.ofMinutes(1);  // minimum time CacheManager must wait before running again unless space required is less than MINIMUM_SPACE_REQUIRED
	private static final Duration BASE_PROTECTED_TIME = Duration.ofMinutes(3); // if an items age is less than this amount, the CacheManager is not allowed to delete it

	/**
	 * Membership is by File comparison, which compares path strings and does not resolve them, so
	 * only listed paths in exactly the mapped form are recognised.
	 */
	private static Set<File> sProtectedSet = new TreeSet<File>();
	
	private static Duration sLastInvocation = Duration.ofMillis(new Date().getTime());	// store the last time CacheManager was run successfully

	/**
	 * Negative values pass through unchanged so the -1 "unlimited" sentinel survives. Decimal
	 * units: 2000 MB becomes 2,000,000,000 bytes.
	 */
	private static long megabytesToBytes(long value)
	{
		if(value < 0)
			return value;
		
		return value * 1000 * 1000;
	}
	
	/**
	 * Truncates toward zero, so 1,999,999 bytes reports as 1 MB. Negative values pass through
	 * unchanged.
	 */
	private static long bytesToMegabytes(long value)
	{
		if(value < 0)
			return value;
		
		return value / (1000 * 1000);
	}

	public synchronized static void initialize()
	{
		sProtectedSet.add(new File(Util.mapToStaticLocation("Preloaded"))); // these files are created by other processes we don't control
		sProtectedSet.add(new File(Util.mapToStaticLocation("WEB-INF"))); // this has our classes and such, bad to delete
		sProtectedSet.add(new File(Util.mapToStaticLocation("Thumbs"))); // this is where we cache thumbnails, don't really want to remove them unnecessarily
		
		ScheduledCleanupTask cleanupTimedTask = new ScheduledCleanupTask();
		// Runs one check on the calling thread before the repeating schedule starts. That check
		// only queues a cleaner and does not delete anything itself.
		cleanupTimedTask.run();
		ServerConfig.addRepeatedTask(cleanupTimedTask, RUN_INTERVAL.toMillis());
	}

	public synchronized static void terminate() { sLogger.info("terminating CacheManager"); }
	public static boolean isCached(File toCheck) { return toCheck.exists(); }

	/**
	 * A fresh modification time sorts the file later in the deletion order and can place it inside
	 * the protected window.
	 */
	public static boolean touchIfExists(File fileToTouch)
	{
		if(!fileToTouch.exists())
			return false;
		
		try
		{
			FileUtils.touch(fileToTouch);
			return true;
		}
		catch(Exception t)
		{
			sLogger.error(t);
		}
		
		return false;
	}

	public synchronized static void runCleanup()
	{
		// if there is a cleaner already running, we exit out of here immediately - we're using the cleaner as a singleton
		if(sCurrentCleaner != null)  
		{
			return;
		}

		// grab the config specified limits and clamp them to the minimums
		Duration maxAge = ServerConfig.getMaxCacheAge();
		// A max age of -1 minutes means no age limit and is not clamped.
		if(maxAge.toMinutes() != -1 && maxAge.compareTo(MINIMUM_CACHE_AGE_LIMIT) < 0)
		{ 
			maxAge = MINIMUM_CACHE_AGE_LIMIT; // attempting to cache items for less than MINIMUM_CACHE_AGE_LIMIT
		}
		
		long maxCachedBytes = megabytesToBytes(ServerConfig.getMaxCachedMB());
		// -1 means no size limit and is not clamped.
		if(maxCachedBytes != -1 && maxCachedBytes < MINIMUM_CACHE_LIMIT)
		{ 
			maxCachedBytes = MINIMUM_CACHE_LIMIT; // attempt to limit maximum cache size to less than MINIMUM_CACHE_LIMIT
		}
		 
		File rootDir = new File(Util.mapToStaticLocation(""));
		long usableSpace = rootDir.getUsableSpace();
		
		Duration currentTime = Duration.ofMillis(new Date().getTime());
		
		// Normally, the cleaner wont be invoked again until INVOCATION_DELAY has elapsed
		boolean allowNormalClean = currentTime.compareTo(sLastInvocation.plus(INVOCATION_DELAY)) >= 0;
		boolean minimumSpaceNotAvailable = usableSpace < MINIMUM_SPACE_REQUIRED;
		
		if(maxCachedBytes == -1 && !minimumSpaceNotAvailable)
		{
			sLogger.info("Max cache size set to -1 (infinite), skipping cache cleanup.");
		}
		else if(allowNormalClean || minimumSpaceNotAvailable)
		{
			// Set when the cleaner is queued, not when it finishes, so the one-minute delay counts
			// from scheduling.
			sLastInvocation = currentTime;
			
			Duration protectedTime = BASE_PROTECTED_TIME;
			if(minimumSpaceNotAvailable)
			{
				sLogger.info("Performing quick clean, disk space has fallen below acceptable minimums: " + bytesToMegabytes(usableSpace));
				protectedTime = Duration.ofMinutes(1);
			}
			// when we're out of space, we want to force the cleaner to run so we've got a lower extra 'protected' time
			
			sCurrentCleaner = new Cleaner(rootDir, maxAge, protectedTime, maxCachedBytes, usableSpace);
			ServerConfig.addToLowPriorityQueue(sCurrentCleaner);
		}
	}
	
	static class ScheduledCleanupTask implements Runnable 
    {
        public void run()
        {
            runCleanup();
        }
    }
	
	// classes to handle sorting the files by their modification date - we're going to delete the older items first
	static class Pair implements Comparable<Object>
	{
		public Pair(File file)
		{
			f = file;
			t = file.lastModified();
		}
		
		public long t;
		public File f;
		
		public int compareTo(Object o)
		{
			long u = ((Pair)o).t; 
			return t < u ? -1 : t == u ? 0 : 1;
		}
		
		public boolean equals(Object o)
		{
			if( o == null || !Pair.class.isInstance(o) )
				return false;
			
			return this.compareTo(o) == 0 && ((Pair)o).f.toString().equals(f.toString());
		}
		
		public int hashCode()
		{
			return Objects.hash(t, f.toString());
		}
	}
	
	static class Cleaner implements IOFileFilter, Runnable
	{
		final Duration mInitialTime = Duration.ofMillis(new Date().getTime());

		long mMaxCacheSize;
		Duration mMaxItemAge;
		Duration mProtectedTime;
		File mRootDir;
		long mRootDirSize = 0;
		long mRemoveTarget = 0;
		long mBytesSwept = 0;
		boolean mHasMaxAge = false;

		Cleaner(File rootDir, Duration maxAge, Duration protectedTime, long maxCachedBytes, long usableSpace)
		{
			mRootDir = rootDir;
			mMaxItemAge = maxAge;
			mProtectedTime = protectedTime;
			mMaxCacheSize = maxCachedBytes;
			
			if(mMaxItemAge.toMinutes() > -1)
				mHasMaxAge = true;
			
			// With no size limit or low disk space, the limit becomes free space minus 1 GB.
			// Example: 400 MB free gives a limit of -600 MB, so the target exceeds the whole cache
			// size and only the protected window stops deletion.
			if(maxCachedBytes == -1 || usableSpace < MINIMUM_SPACE_REQUIRED)
				mMaxCacheSize = usableSpace - MINIMUM_SPACE_REQUIRED;
		}

		/**
		 * Used as both file and directory filter by listFiles. It adds up sizes as a side effect,
		 * so each Cleaner must list only once. Rejecting a protected directory prunes its whole
		 * subtree.
		 */
		public boolean accept(File file) // IOFileFilter
		{
			mRootDirSize += file.length();

			if(file.isDirectory())
			{
				if(sProtectedSet.contains(file))
				{
					if(!ServerConfig.shouldSecureLogs()) {
						sLogger.debug("protected " + file.toString());
					}
					return false;
				}
			
				return true;
			}

			return true;
		}

		public boolean accept(File file, String s) // IOFileFilter
		{
			if(sProtectedSet.contains(file)) {
				sLogger.info("rejecting " + (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : file.toString()));
			}
			sLogger.info("accepting " + (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : file.toString()));
			return true;
		}
		
		private void deleteFile(File file)
		{
			// Read before deleting, because the length is gone afterwards. Only successful deletes
			// count toward mBytesSwept.
			long size = file.length();
			
			try {
				if(file.delete()) {
					sLogger.info(String.format("Deleted [%d] %s", file.lastModified(), (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : file.toString())));
					mBytesSwept += size;
				}
			}
			catch(Exception t) {
				sLogger.error("Failed to delete the file "+ (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : file.toString()) + " - " + t.getMessage());
			}
		}
		
		private File[] getSortedList()
		{
			File [] files;

			try
			{
				// not sorted yet, sort it
				Collection<File> fList = FileUtils.listFiles(mRootDir, this, this);
				files = fList.toArray(new File[fList.size()]);
				
				int numFiles = files.length;
				Pair [] pairs = new Pair[numFiles];
				for(int i = 0; i < numFiles; i++)
				{
					pairs[i] = new Pair(files[i]);
				}
				
				// sorting pairs instead of files directly, pairs hold the individual file modification times and keep the sort more stable
				Arrays.sort(pairs);
				
				for(int i = 0; i < numFiles; i++)
				{
					files[i] = pairs[i].f;
				}			
				
				return files;
			}
			catch (Exception t)
			{
				sLogger.error("Failed to list the cache: " + t.getMessage());
				files = new File[0];
			}
			
			return files; // return empty file list if we've encountered an error
		}
		
		public void run()
		{
			try
			{
				sLogger.info(String.format("Starting CacheManager with limit of %dMB and max age of %d minutes", bytesToMegabytes(mMaxCacheSize), mMaxItemAge.toMinutes()));
				
				File [] files = getSortedList();
				// Must follow getSortedList, which computes mRootDirSize. A target of exactly zero
				// still proceeds.
				mRemoveTarget = mRootDirSize - mMaxCacheSize;
								
				if(mRemoveTarget < 0) // if we don't need to remove anything, return early
				{
					sLogger.info(String.format("Skipping cleanup, cache size %dMB below limit of %dMB", bytesToMegabytes(mRootDirSize), bytesToMegabytes(mMaxCacheSize)));
					return;
				}
				
				sLogger.info(String.format("Running cleanup, usable space %d MB, space to free = %d MB", bytesToMegabytes(mRootDirSize), bytesToMegabytes(mRemoveTarget)));
				
				for(int i = 0; i < ITERATION_LIMIT && i < files.length; i++)
				{
					File currentFile = files[i];					
					if(currentFile == null)
						continue;

					Duration lastModified = Duration.ofMillis(currentFile.lastModified());
					
					// Files are sorted oldest first, so once one falls inside the protected window
					// every later one does too.
					if(lastModified.compareTo(mInitialTime.minus(mProtectedTime)) >= 0)
					{
						sLogger.info("Protected time reached, stopping cleaning.");
						return; // we've hit the 'protected' time span
					}

					String [] fList = currentFile.list();

					// Empty directories are deleted whether or not the byte target is met.
					if (currentFile.isDirectory() && fList != null && fList.length <= 0) 
					{
						deleteFile(currentFile);
						continue;
					}
					
					// Temporary files are skipped, never deleted, and do not stop the loop.
					if(currentFile.getName().endsWith(".tmp")) 
					{
						continue;
					}
					
					// Once the target is exceeded, deletion continues only for files older than
					// the max age. The first newer file ends the run.
					if(mBytesSwept > mRemoveTarget) 
					{
						if(mHasMaxAge)
						{
							if(lastModified.compareTo(mInitialTime.minus(mMaxItemAge)) > 0)
							{
								sLogger.info("Remove target max age and target reached, ending cache cleaning.");
								return;
							}
						}
						else
						{
							// no max age was set, end cache cleaning
							sLogger.info("Remove target reached and max age set to infinite, ending cache cleaning.");
							return;
						}
					}
					
					// The file may already be gone.
					if(currentFile.exists())
					{
						File parent = currentFile.getParentFile();
						deleteFile(currentFile);
	
						if(parent != null)
						{
							String [] pList = parent.list();
	
							if(pList != null && pList.length <= 0)
							{
								deleteFile(parent);
	
								File parentOfParent = parent.getParentFile();
	
								// Only a grandparent whose path contains "/Mod/" is removed, and
								// only when it is empty.
								if(parentOfParent != null && parentOfParent.getPath().contains("/Mod/") && parentOfParent.list().length <= 0)
								{
									deleteFile(parentOfParent);
								}
							}
						}
					}
				}
			}
			catch (Exception t) 
			{
				sLogger.error("Error while running CacheManager: " + t.getMessage());
			}
			finally
			{
				if(mBytesSwept > 0) {
					sLogger.info(String.format("Cleaned %d MB from cache", bytesToMegabytes(mBytesSwept)));
				}
				
				// Cleared only by the cleaner that was registered.
				if(this == sCurrentCleaner)
				{
					sCurrentCleaner = null; // reset the current cleaner
				}
				
				sLogger.info("Exited CacheManager");
			}
		}
	}
}
