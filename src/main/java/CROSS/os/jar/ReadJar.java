/*
 * Copies resources found on the class path into files on disk, and looks up those resources. Every
 * lookup goes through getURLConnectionFor, which tries several class loaders in turn. getAsBIS
 * opens the stream and copyToPath writes it out. The five-argument unJarToPath first checks
 * whether the file on disk is already current and skips the copy if it is;
 * unJarToPathWithShutdownOption wraps that in a retry loop that ends other processes between
 * attempts. The extraction and check methods are static synchronized, so they take turns on the
 * class lock, and each "2" variant turns an IOException into a logged false.
 */
package CROSS.os.jar;

import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.classloaders.ClassLoaderResolver;
import CROSS.global.classloaders.ClassLoading;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import com.simontuffs.onejar.JarClassLoader;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.zip.CRC32;

import org.apache.logging.log4j.Logger;

public final class ReadJar
{
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Used only when the copy is skipped for an EXE destination, to decide its ".local" companion
	 * file: FORCE_SIDE_BY_SIDE_OFF deletes it, FORCE_SIDE_BY_SIDE always signals side-by-side
	 * loading, and DEFAULT signals only when a matching ".local" resource exists and otherwise
	 * deletes the file.
	 */
	public enum Parms
	{
		DEFAULT,
		FORCE_SIDE_BY_SIDE,
		FORCE_SIDE_BY_SIDE_OFF
	}

	/**
	 * Same as the three-argument unJarToPath, but an IOException is logged and reported as false.
	 */
	public static synchronized boolean unJarToPath2(String jarName, String filename, String toPath)
	{
		try
		{
			return unJarToPath(jarName, filename, toPath);
		}
		catch (IOException e)
		{
			LOGGER.warn("", e);
		}
		return false;
	}

	/**
	 * Always performs the copy through copyToPath, with no freshness check.
	 */
	public static synchronized boolean unJarToPath(String jarName, String filename, String toPath) throws IOException
	{
		return copyToPath(filename, toPath);
	}

	public static synchronized boolean unJarToPath2(String jarName, String resourcePathAndNameInJar, String toPath, String reference_point_filename, ReadJar.Parms parms)
	{
		try
		{
			return unJarToPath(jarName, resourcePathAndNameInJar, toPath, reference_point_filename, parms);
		}
		catch (IOException e)
		{
			LOGGER.warn("", e);
		}
		return false;
	}

	/**
	 * Simply checks whether a resource of this name exists in jars.
	 */
	public static synchronized boolean isInJars(String resourcePathAndNameInJar)
	{
		try
		{
			// A non-null connection is enough here; the resource is never read, and any exception
			// counts as absent.
			URLConnection urlc = getURLConnectionFor(resourcePathAndNameInJar);
			if (urlc == null)
				return false;

			return true;
		}
		catch (Throwable e)
		{
			LOGGER.warn("Could not bypass unJar operation due to this exception.", e);
		}
		return false;
	}


	//Skips unpacking if the destination file is newer than the reference file and matches the resource in length and CRC32;
	//otherwise unpacks the resource from the classpath.
	public static synchronized boolean unJarToPath(String jarName, String resourcePathAndNameInJar, String toPath, String reference_point_filename, ReadJar.Parms parms) throws IOException
	{
		try
		{
			// Without a reference file there are no dates to compare, so the method falls through
			// to a full copy.
			if (reference_point_filename != null)
			{
				//compare dates, then length and CRC32 of resource and filesystem file; a zero-size file is unpacked again
				File dest = new File(toPath), ref = new File(reference_point_filename);
				if ((File.safeExists(dest, false)) && (File.safeExists(ref, false)))
				{
					long destLM = File.lastModified(dest);
					// The destination needs a nonzero modification time strictly later than the
					// reference's: dest at 2000 ms with ref at 1000 ms passes, but equal times do
					// not.
					if ((destLM != 0) && (new Date(destLM).compareTo(new Date(File.lastModified(ref))) > 0))//pass !=0 and compare
					{//filesystem file at new date compare OK so far (compare: ref older than dest)
						long destLen = File.length(dest);
						if (destLen != 0)
						{//and of course not zero-size
							//get src-rsc CRC/length:
							URLConnection urlc = getURLConnectionFor(resourcePathAndNameInJar);
							InputStream is = ReadJar.getAsBIS(urlc);
							if (is != null)
							{
								byte[] b = new byte[4096];
								int len = 0, srcLen = 0;
								CRC32 srcCrc = new CRC32();
								// Reads the whole resource once in 4 KB blocks, summing its length
								// and CRC32; the stream is closed before the comparison.
								while ((len = is.read(b, 0, b.length)) != -1)
								{
									srcLen += len;
									srcCrc.update(b, 0, len);
								}//<-- CRC32 update
								is = Streams.close(is);

								// Only an exact match of both length and CRC32 skips the copy; a
								// mismatch, a null stream or any exception falls through to the
								// copy below.
								if ((destLen == srcLen) && (dest.GetCRC32ofFileData() == srcCrc.getValue()))
								{
									LOGGER.info("SKIPPED unJar operation (current file already in-place) for: " + toPath);
									if (dest.getName().toUpperCase().endsWith(".EXE"))
									{//adjust indicator per settings:
										// The companion name is the destination path plus
										// ".local"; it is made writable before any delete.
										File fnLocal = new File(toPath + ".local");
										fnLocal.setReadable(true);
										if (parms.compareTo(ReadJar.Parms.FORCE_SIDE_BY_SIDE_OFF) == 0)
										{
											if (fnLocal.safeExists(false))
											{
												fnLocal.setWritable(true);
												fnLocal.safeDelete();
											}
										}
										else
										{
											if ((!isInJars(resourcePathAndNameInJar + ".local")) && (parms.compareTo(ReadJar.Parms.FORCE_SIDE_BY_SIDE) != 0))
											{
												if (fnLocal.safeExists(false))
												{
													fnLocal.setWritable(true);
													fnLocal.safeDelete();
												}
											}
											else
											{
												Os.signalSideBySideDllLoading(toPath);
											}
										}
									}

									return true;
								}
							}
						}//if (destLen != 0)
					}
				}
			}//if (reference_point_filename != null)
		}
		catch (Throwable e)
		{
			// Errors during the check are logged and never fatal; they only force a fresh copy.
			LOGGER.warn("Could not bypass unJar operation due to this exception.", e);
		}

		LOGGER.debug("REQUIRED unJar operation for: {}", toPath);
		return unJarToPath(jarName, resourcePathAndNameInJar, toPath);
	}


	/**
	 * Copies the resource to toFilename, replacing any existing file, and returns true only when
	 * the whole copy completes. A missing resource raises an IOException, but the method's own
	 * catch logs it, so that case also yields false.
	 */
	@Deprecated
	@SuppressWarnings("resource")
	private static synchronized boolean copyToPath(String filename, String toFilename) throws IOException
	{
		URLConnection urlc = null;
		InputStream is = null;
		RandomAccessFile fOut = null;
		BufferedOutputStream bos = null;
		FileOutputStream out = null;
		File fNewFile = new File(toFilename);
		try
		{
			//copy the classpath resource to the destination file
			urlc = ReadJar.getURLConnectionFor(filename);
			if (urlc != null)
				is = ReadJar.getAsBIS(urlc);
			if (is == null)
			{
				LOGGER.warn("Failed to unjar '{}'!--{}", filename, Strings.shortStackTrace(10));
				throw new IOException("Could not find '" + filename + "' in classpath!");
			}
			byte[] b = new byte[16 * 1024];//16K block mover;
			int dataLen = 0;

			//remove any previous file:
			File.safeMakeDirs(fNewFile.getParentFile());
			// Parent directories are created and the old file is deleted before any writing.
			File.safeDelete(fNewFile);
			boolean bIsToBeLocal = false;
			if (fNewFile.getName().toUpperCase().endsWith(".EXE"))
			{
				// For an EXE target, a ".local" resource beside it in the jars decides whether
				// side-by-side loading is signalled after the copy; without one, any existing
				// .local file is removed.
				bIsToBeLocal = isInJars(filename + ".local");
				if (!bIsToBeLocal)
				{//no matching ".local" resource in jars: drop any existing ".local" file
					File fnLocal = new File(fNewFile + ".local");
					fnLocal.setWritable(true);
					fnLocal.safeDelete();
				}
			}

			// The RandomAccessFile in "rwd" mode is used only to sync its file descriptor after
			// the buffered stream has been flushed.
			fOut = new RandomAccessFile(fNewFile, "rwd");
			out = new FileOutputStream(fNewFile);
			bos = new BufferedOutputStream(out);

			while (true)
			{
				dataLen = is.read(b, 0, b.length);
				LOGGER.debug("ReadJar: dataLen==" + dataLen, 4);
				// A read of 0 or -1 bytes ends the copy.
				if (dataLen < 1)
					break;
				bos.write(b, 0, dataLen);
			}
			bos.flush();
			if ((fNewFile.getName().toUpperCase().endsWith(".EXE")) && (bIsToBeLocal))
				Os.signalSideBySideDllLoading(fNewFile.getPath());
			fOut.getFD().sync();

			return true;
		}
		catch (IOException e)
		{
			LOGGER.warn("", e);
		}
		catch (Throwable e)
		{
			LOGGER.warn("", e);
		}
		finally
		{
			bos = Streams.close(bos);
			out = Streams.close(out);
			fOut = Streams.close(fOut);
			is = Streams.close(is);
			// Runs on success and failure alike: whenever a connection was obtained, the file's
			// modification time is set to the resource's, and on non-Windows systems the
			// permissions are set afterwards.
			if (urlc != null)
				fNewFile.setLastModified(urlc.getLastModified());

			if (!Os.isWindows())
				fNewFile.setPosixPerms("rw-rw----");//read/write for owner and group; others get nothing
		}
		return false;
	}


	/**
	 * get InputStream from its URLConnection.
	 */
	public static InputStream getResourceAsStream(URLConnection urlc)
	{
		// A null connection gives null; exceptions while opening the stream are logged and also
		// give null.
		if (urlc == null)
			return null;

		try
		{
			return ReadJar.getAsBIS(urlc);
		}
		catch (Throwable e)
		{
			LOGGER.warn("", e);
		}

		return null;
	}


	/**
	 * get InputStream for a classpath resource, or null if no such resource could be found.
	 */
	@SuppressWarnings("resource")
	public static InputStream getResourceAsStream(String name)
	{
		URLConnection urlc = getURLConnectionFor(name);

		return getResourceAsStream(urlc);
	}


	public static URLConnection getURLConnectionFor(String filename)
	{
        // Tries four sources in order: the resolver's loader, the jar class loader from
        // ClassLoading, the system class loader, then JarClassLoader's system resource. It stops
        // at the first non-null URL, and each miss is logged, the last at warn level.
        URL url = ClassLoaderResolver.getClassLoader().getResource(filename);
        if (url == null)
            LOGGER.debug("url returned as null from .getResource() when extracting  '" + filename + "' --retrieved using ClassLoaderResolver.getClassLoader().getResource(filename)");
        if (url == null)
        {
            //try to obtain from the CROSS jar:
            ClassLoader cl = ClassLoading.getJarClassLoader();
            url = cl.getResource(filename);
            if (url == null)
                LOGGER.debug("url returned as null from .getResource() when extracting  '" + filename + "' --retrieved using ClassLoading.getJarClassLoader().getResource(filename)");
        }
        if (url == null)
        {
            //try to obtain from the system class loader:
            url = ClassLoader.getSystemResource(filename);
            if (url == null)
                LOGGER.debug("url returned as null from .getResource() when extracting  '" + filename + "' --retrieved using ClassLoader.getSystemResource(filename)");
        }
        if (url == null)
        {
            url = JarClassLoader.getSystemResource(filename);
            if (url == null)
                LOGGER.warn("url returned as null from .getResource() when extracting  '" + filename + "' --retrieved using JarClassLoader.getSystemResource(filename)");
        }

        // The found URL's connection is returned; if it can't be opened, the failure is logged and
        // null is returned, as it is when no URL was found.
        if (url != null)
        {
			try
			{
				return url.openConnection();//throws IOException
			}
			catch (Throwable e)
			{
				LOGGER.warn("", e);
			}
        }
        return null;
	}


	/**
	 * Returns the connection's input stream, or null for a null connection; an IOException from
	 * getInputStream reaches the caller.
	 */
	private static InputStream getAsBIS(URLConnection urlc) throws IOException
	{
		if (urlc == null)
			return null;

		InputStream is = null;
		if (urlc != null)
		{
			is = urlc.getInputStream();//throws IOException

			if (is == null)
			{
				LOGGER.warn("File not found in Classpath of jars!  '" + urlc.getURL().getFile() + "'");
				return null;
			}

			return is;
		}
		else
			LOGGER.warn("urlc returned as null from .getResource().getURLConnection() when extracting  '" + urlc.getURL().getFile() + "'");
		return null;
	}


	/**
	 * unpack the src resource to dest, retrying every 500ms and terminating processes that may hold the file.
	 *
	 * @return true if unpacked successfully; if src is not in jars, whether dest already exists
	 */
	public static boolean unJarToPathWithShutdownOption2(String src, String dest, boolean bExitProgramOnSuccess, IElevateCaller iElevateCaller, ReadJar.Parms parms)
	{
		try
		{
			return unJarToPathWithShutdownOption(src, dest, bExitProgramOnSuccess, iElevateCaller, parms);
		}
		catch (IOException e)
		{
			LOGGER.warn("", e);
		}
		return false;
	}

	public static boolean unJarToPathWithShutdownOption(String src, String dest, boolean bExitProgramOnSuccess, IElevateCaller iElevateCaller, ReadJar.Parms parms) throws IOException
	{
		int i = 0;
		LOGGER.debug("debug--{}", Strings.shortStackTrace(10));

		// When src is absent from the jars nothing is copied, and the result only reports whether
		// dest already exists.
		if (!isInJars(src))
			return File.safeExists(dest, false);

		do
		{
			// Each attempt checks freshness against the running program's own file, so the copy is
			// skipped when dest is newer than it and matches the resource.
			if (unJarToPath("", src, dest, App0.getMyExePathAndFileName(), parms))
			{//success
							LOGGER.debug("UNJAR SUCCESS!--{}", Strings.shortStackTrace(10));
				return true;
			}

			LOGGER.debug("debug--{}", Strings.shortStackTrace(10));
			// The counter is tested before it is incremented, so the first four failures (i from 0
			// to 3) end other instances of the library, sparing this instance's elevator. The
			// fifth and later failures kill processes named after the destination file, elevating
			// if needed.
			if (i++ > 3)
			{
				LOGGER.debug("debug--{}", Strings.shortStackTrace(10));
				Os.taskkill_ElevateIfNeeded((new File(dest)).getName(), iElevateCaller, true);
			}
			else
			{
					LOGGER.debug("debug--{}", Strings.shortStackTrace(10));
					App0.terminateCROSSLibraryInstancesExcludingMyElevator(App0.getMyInstanceID());
			}

			// Each failed attempt waits 500 ms. If that wait call returns true, the loop ends with
			// false, first exiting the application with code 0 when bExitProgramOnSuccess is set;
			// otherwise it retries with no limit. The class lock is free during the wait, because
			// this method is not synchronized.
			LOGGER.debug("debug--{}", Strings.shortStackTrace(10));
			//wait before retrying
			if (Threading.mesleep(500, false, true))
			{
					LOGGER.debug("debug--{}", Strings.shortStackTrace(10));
				if (bExitProgramOnSuccess)
					App0.getApp().exit(0);
				return false;
			}
		}
		while (true);
	}
}//~class
