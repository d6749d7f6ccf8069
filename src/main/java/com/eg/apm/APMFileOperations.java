/*
 * Wraps file-system, ZIP and GZIP work in methods that catch and log their own failures through
 * APMUtils.btmLogger instead of throwing, so callers learn of trouble only from the log or a null
 * return. zipDirectory first fills the shared filesListInDir list by a recursive walk in
 * populateFilesList, then streams each listed file into one archive. unZip walks the archive
 * entries, checks each one with isInsideDirectory and hands file entries to extractFile. dos2unix
 * and unix2dos read a text file into lines with readFileContentForEOLConverion and rewrite it
 * through doEOLConversion with the chosen line ending. Dump files are named from a key, a random
 * UUID and the current millisecond time under the agent's DumpData folder.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.jtm.BTMConstants;
import com.egurkha.util.EgUtilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class APMFileOperations {

	/**
	 * Holds the absolute paths gathered by populateFilesList. It is instance state, so
	 * zipDirectory clears it before each walk, and one instance must not run two zips at once.
	 */
	List<String> filesListInDir = new ArrayList<String>();
	/**
	 * Chunk size used only by extractFile; the other copy loops allocate their own 1024-byte
	 * buffers.
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Tag placed first in every log line of this class; it is protected, so a subclass may replace
	 * it.
	 */
	protected String loggerDispStr = "[APMFileOperations]";

	// Create the Directory
	public void createDirectory(String dirName) {
		try {
			File theDir = new File(dirName);

			// if the directory does not exist, create it
			if (!theDir.exists()) {
				try {
					// mkdir makes only the final path element, so for a/b/c the directory a/b must
					// already exist; unZip uses mkdirs for that reason.
					theDir.mkdir();
					APMUtils.btmLogger.debug("{} Directory created:  {} [ {} ] ", loggerDispStr, theDir.getName(),
							dirName);

				} catch (SecurityException e) {
					APMUtils.btmLogger.error("{} Exception while creating folder :{}  [{} ] {}", loggerDispStr,
							theDir.getName(), dirName, e);
				}

			}
		} catch (Exception e) {
			// new File(null) throws NullPointerException, which lands here, so a null name is
			// logged rather than thrown.
			APMUtils.btmLogger.error("{} File name is empty when creating directory {}", loggerDispStr,
					e.getMessage());
		}
	}

	public void deleteDirectory(String dirName) {

		try {

			File theDir = new File(dirName);
			try {

				if (theDir.exists()) {

					// FileUtils.deleteDirectory removes the directory together with everything
					// under it.
					FileUtils.deleteDirectory(theDir);

				}
				// Logged also when the directory did not exist and nothing was removed.
				APMUtils.btmLogger.debug("{} Directory deleted : {} [ {} ] ", loggerDispStr, theDir.getName(), dirName);

			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Unable to delete folder : {} [ {} ] {}", loggerDispStr, theDir.getName(),
						dirName, e);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} File name is empty {}", loggerDispStr, e.getMessage());
		}
	}

	public void deleteDirectoryContents(String dirName) {

		try {
			File theDir = new File(dirName);

			// if the directory exists, empty it
			try {
				if (theDir.exists()) {

					// cleanDirectory removes everything inside but keeps the directory itself, so
					// later writes into it need no recreate step.
					FileUtils.cleanDirectory(theDir);

					APMUtils.btmLogger.debug("{} Directory contents deleted : {} [ {} ] ", loggerDispStr,
							theDir.getName(), dirName);

				}
			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Unable to delete folder : {} [ {} ] {}", loggerDispStr, theDir.getName(),
						dirName, e);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} File name is empty {}", loggerDispStr, e.getMessage());
		}

	}

	// Create the File
	public void createFile(String fileName) {

		try {

			File file = new File(fileName);

			// if the file does not exist, create it
			if (!file.exists()) {

				try {

					// createNewFile does not make missing parent directories; a missing parent
					// raises an IOException that is logged below.
					file.createNewFile();
					APMUtils.btmLogger.debug("{} Config File created: {} [ {} ] ", loggerDispStr, file.getName(),
							fileName);
				} catch (Exception e) {
					APMUtils.btmLogger.error("{} Exception while creating file : {} [{}] {}", loggerDispStr,
							file.getName(), fileName, e);
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} File name is empty .{}", loggerDispStr, e.getMessage());
		}

	}

	public void deleteFile(String fileName) {

		try {
			File file = new File(fileName);
			try {

				if (file.exists()) {

					// File.delete does not remove a non-empty directory, and its boolean result is
					// not checked.
					file.delete();

				}
				APMUtils.btmLogger.debug("{} File deleted :{} [ {} ] ", loggerDispStr, file.getName(), fileName);

			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while deleting file : {}  [ {} ] {}", loggerDispStr,
						file.getName(), fileName, e);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} File name is empty .{}", loggerDispStr, e);
		}
	}

	/**
	 * Returns true only when the path exists; a null name or any failure while checking gives
	 * false.
	 */
	public boolean isExists(String fileName) {

		try {
			File file = new File(fileName);
			try {
				if (file.exists()) {
					return true;
				}
			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while checking file : {} [{}] {}", loggerDispStr, file.getName(),
						fileName, e);
				return false;
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} File name is empty . {} ", loggerDispStr, e);
			return false;
		}
		return false;
	}

	public void copyDirectory(File src, File dest) {

		try {
			// FileUtils.copyDirectory copies the whole tree, creating dest when it is missing and
			// merging into it when it exists.
			FileUtils.copyDirectory(src, dest);
			APMUtils.btmLogger.debug("{} Folder copied!! to - {}", loggerDispStr, dest);
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception in [copyDirectory] {}:", loggerDispStr, e);
		}
	}

	public void copyFile(File src, File dest) {

		try {
			// FileUtils.copyFile creates the destination's parent directories when they are
			// missing.
			FileUtils.copyFile(src, dest);
			APMUtils.btmLogger.debug("{} File copied!! to - {}", loggerDispStr, dest);
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception in [copyFile] :{}  {}", loggerDispStr, dest, e);
		}

	}

	public void zipDirectory(File dirObj, String ziputFile) {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			// Cleared so that paths from an earlier call do not end up in this archive.
			filesListInDir.clear();
			populateFilesList(dirObj);
			fos = new FileOutputStream(ziputFile);
			zos = new ZipOutputStream(fos);
			for (String filePath : filesListInDir) {
				APMUtils.btmLogger.debug("{} Zipping  {} ", loggerDispStr, filePath);
				// The entry name is the path relative to dirObj: for dirObj /data/APM and file
				// /data/APM/conf/a.props, the base length plus one for the separator is cut,
				// leaving conf/a.props. Only regular files are listed, so empty subdirectories
				// produce no entries.
				ZipEntry ze = new ZipEntry(
						filePath.substring(dirObj.getAbsolutePath().length() + 1, filePath.length()));
				zos.putNextEntry(ze);
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(filePath);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					zos.closeEntry();
				} catch (Exception e) {
					APMUtils.btmLogger.error("{} Exception in [zipDirectory]:{} {}", loggerDispStr, ziputFile, e);
				} finally {
					if (fis != null) {
						fis.close();
					}
				}

			}
			APMUtils.btmLogger.info("{} APM files Zipped into ::  {}", loggerDispStr, ziputFile);
		} catch (IOException e) {
			APMUtils.btmLogger.error("{} Exception in [zipDirectory]:{} {}", loggerDispStr, ziputFile, e);
		} finally {
			try {
				if (zos != null) {
					// Closing zos writes the archive's central directory and closes fos as well,
					// so the later fos.close has no further effect.
					zos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Unable to close streams [zipDirectory]: {} {}", loggerDispStr,
						ziputFile, e);
			}
		}

	}

	/**
	 * Anything that is not a regular file is walked as a directory. listFiles returns null for an
	 * unreadable directory; the for loop then throws, and the catch logs it, skipping that
	 * directory while the caller's loop continues with its siblings.
	 */
	private void populateFilesList(File dirObj) {
		try {
			File[] files = dirObj.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					filesListInDir.add(file.getAbsolutePath());
				} else {
					populateFilesList(file);
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} unable to add files for Zipping operation {}", loggerDispStr, e);
		}
	}

	private void zipSingleFile(File src, String ziputFile) {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		try {

			try {
				fos = new FileOutputStream(ziputFile);
				zos = new ZipOutputStream(fos);
				// The entry is named by the file's base name only, so the archive holds e.g.
				// config.props with no folder part.
				ZipEntry ze = new ZipEntry(src.getName());
				zos.putNextEntry(ze);
				fis = new FileInputStream(src);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				APMUtils.btmLogger.debug("{}  {} is zipped to {}", loggerDispStr, src.getCanonicalPath(), ziputFile);
			} catch (IOException e) {
				APMUtils.btmLogger.error("{} Exception in [zipSingleFile]: {} ", loggerDispStr, e);
			} finally {
				zos.closeEntry();
				zos.close();
				fis.close();
				fos.close();
			}
		} catch (IOException e) {
			APMUtils.btmLogger.error("{} Unable to close streams [zipSingleFile]: {}", loggerDispStr, e);
		}

	}

	public void unZip(String zipFilePath, String destDirectory) throws IOException {

		ZipInputStream zipIn = null;
		try {
			File destDir = new File(destDirectory);
			if (!destDir.exists()) {
				// mkdirs creates every missing level of the destination path.
				destDir.mkdirs();
			}
			// The canonical form resolves ".." and symbolic links, so isInsideDirectory compares
			// fully resolved paths.
			String destBasePath = new File(destDirectory + File.separator).getCanonicalPath();
			zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry entry = zipIn.getNextEntry();
			// iterates through the entries in zip file
			while (entry != null) {
				String filePath = destDirectory + File.separator + entry.getName();
				// An entry such as ../x resolves outside the destination and throws. The catch
				// below logs it and ends the loop, so later entries are skipped while those
				// already extracted stay on disk.
				if (!isInsideDirectory(destBasePath, new File(filePath))) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				if (!entry.isDirectory()) {
					// if the entry is a file, extracts it
					extractFile(zipIn, filePath);
				} else {
					// else creates a new directory
					File files = new File(filePath);
					// Directory entries get mkdir here; file entries create their own parents in
					// extractFile, so entry order inside the archive does not matter.
					files.mkdir();
				}
				// closeEntry skips any unread bytes of the current entry before the next entry is
				// read.
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}

		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception in UnZip operation: {}", loggerDispStr, e);
		} finally {
			if (zipIn != null) {
				zipIn.close();
			}
		}
	}

	/**
	 * The separator is appended before the prefix test, so with base /opt/dest the path
	 * /opt/dest2/x is rejected, while /opt/dest/x and /opt/dest itself pass.
	 */
	private boolean isInsideDirectory(String basePath, File target) throws IOException {
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Extracts a zip entry (file entry)
	 * 
	 * @param zipIn
	 * @param filePath
	 */

	private void extractFile(ZipInputStream zipIn, String filePath) {
		BufferedOutputStream bos = null;
		try {
			// Parent folders are created first; filePath always contains a separator, so
			// getParentFile is not null here.
			new File(filePath).getParentFile().mkdirs();
			bos = new BufferedOutputStream(new FileOutputStream(filePath));
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			// read returns -1 at the end of the current entry, not of the whole archive, so one
			// entry is copied per call.
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception in extractFile : {}", loggerDispStr, e);
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Unable to close stream in extractFile : {}", loggerDispStr, e);
			}
		}

	}

	/**
	 * Encodes the text with the platform default charset and returns the GZIP bytes, or null if
	 * anything fails. The initial buffer size is only a capacity hint.
	 */
	public byte[] compress(String srcTxt) {
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzipper = null;
		byte[] compressed = null;
		try {
			baos = new ByteArrayOutputStream(srcTxt.length());
			gzipper = new GZIPOutputStream(baos);
			gzipper.write(srcTxt.getBytes());
			// finish writes the GZIP trailer; without it, toByteArray would return a stream with
			// no end marker.
			gzipper.finish();
			compressed = baos.toByteArray();
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception in GZip compress: {} ", loggerDispStr, e);
		} finally {
			try {
				if (gzipper != null) {
					gzipper.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Unable to close stream  : {}", loggerDispStr, e);
			}
		}
		return compressed;
	}

	/**
	 * Returns all decompressed bytes of a GZIP file, or null when opening or reading fails;
	 * failures are logged at debug level only.
	 */
	public byte[] readGzipFile(String path) {
		byte[] buf = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPInputStream txZip = null;
		try {
			txZip = new GZIPInputStream(new FileInputStream(path));

			byte[] buff = new byte[1024];
			int length = txZip.read(buff);
			while (length != -1) {
				baos.write(buff, 0, length);
				length = txZip.read(buff);
			}
			baos.flush();
			buf = baos.toByteArray();
		} catch (Exception e) {
			APMUtils.btmLogger.debug("Error while reading the data {}", e);
		} finally {
			try {
				txZip.close();
			} catch (Exception x) {
				APMUtils.btmLogger.debug("Error while reading the data {}", x);
			}

		}
		return buf;
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks; returns null if the file cannot be
	 * opened or read.
	 */
	public byte[] readFile(String path) {
		byte[] buf = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			byte[] buff = new byte[1024];
			int length = fis.read(buff);
			while (length != -1) {
				baos.write(buff, 0, length);
				length = fis.read(buff);
			}
			baos.flush();
			buf = baos.toByteArray();
		} catch (Exception e) {
			APMUtils.btmLogger.debug("Error while reading the data {}", e);
		} finally {
			try {
				fis.close();
			} catch (Exception x) {
				APMUtils.btmLogger.debug("Error while reading the data {}", x);
			}
		}
		return buf;
	}

	/**
	 * Same as the String overload, but takes a File.
	 */
	public byte[] readFile(File file) {
		byte[] buf = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buff = new byte[1024];
			int length = fis.read(buff);
			while (length != -1) {
				baos.write(buff, 0, length);
				length = fis.read(buff);
			}
			baos.flush();
			buf = baos.toByteArray();
		} catch (Exception e) {
			APMUtils.btmLogger.debug("Error while reading the data {}", e);
		} finally {
			try {
				fis.close();
			} catch (Exception x) {
				APMUtils.btmLogger.debug("Error while reading the data {}", x);
			}
		}
		return buf;
	}

	/**
	 * Lines are appended without separators, so "a\nb" comes back as "ab". A bad header fails
	 * inside the GZIPInputStream constructor before the builder exists, giving null; a failure
	 * after that returns the text read so far.
	 */
	public String decompress(byte[] compressedbArray) {
		ByteArrayInputStream bais = null;
		GZIPInputStream gzipStream = null;
		BufferedReader reader = null;
		StringBuilder unzipped = null;
		try {
			bais = new ByteArrayInputStream(compressedbArray);
			gzipStream = new GZIPInputStream(bais);
			// Decodes as UTF-8, while compress(String) encodes with the platform default charset,
			// so non-ASCII text round-trips only where the two match.
			reader = new BufferedReader(new InputStreamReader(gzipStream, "UTF-8"));
			String line = null;
			unzipped = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				unzipped.append(line);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception in GZip decompress: {}", loggerDispStr, e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (gzipStream != null) {
					gzipStream.close();
				}
				if (bais != null) {
					bais.close();
				}
			} catch (Exception e) {
				APMUtils.btmLogger.debug("Unable to close streams while  decompress {}", e);
			}
		}

		return unzipped == null ? null : unzipped.toString();
	}

	/**
	 * Streams a source file into a GZIP file at zipFilePath; it is package-private.
	 */
	void compress(String sourceFilePath, String zipFilePath) {
		GZIPOutputStream gzipOs = null;
		FileInputStream fis = null;
		byte[] buf = new byte[1024];
		try {
			gzipOs = new GZIPOutputStream(new FileOutputStream(zipFilePath));
			fis = new FileInputStream(sourceFilePath);
			int length;
			// FileInputStream.read returns -1 at the end and never 0 for a non-empty buffer, so
			// the > 0 test ends the loop only at the end of the file.
			while ((length = fis.read(buf)) > 0) {
				gzipOs.write(buf, 0, length);
			}
		} catch (IOException e) {
			APMUtils.btmLogger.error("{} Exception in GZip compress: {}", loggerDispStr, e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (gzipOs != null) {
					// finish writes the trailer before close; close would also finish, so the
					// output is complete either way.
					gzipOs.finish();
					gzipOs.close();
				}

			} catch (IOException e) {
				APMUtils.btmLogger.debug("{} Unable to close streams while compress {}", loggerDispStr, e);
			}
		}
	}

	/**
	 * Compresses the whole array in memory, then writes the result to the file in one call.
	 */
	void compress(String zipFilePath, byte[] uncompressedBytes) {
		GZIPOutputStream gzipOs = null;
		FileOutputStream fos = null;
		byte[] buf = new byte[1024];
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(uncompressedBytes.length);
			gzipOs = new GZIPOutputStream(baos);
			gzipOs.write(uncompressedBytes);
			// finish must come before toByteArray so that the array holds the full stream with its
			// trailer.
			gzipOs.finish();
			fos = new FileOutputStream(zipFilePath);
			fos.write(baos.toByteArray());
		} catch (IOException e) {
			APMUtils.btmLogger.error("{} Exception in GZip compress : {} ", loggerDispStr, e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (gzipOs != null) {
					gzipOs.finish();
					gzipOs.close();
				}
			} catch (IOException e) {
				APMUtils.btmLogger.debug("Unable to close streams while compress {}", e);
			}
		}
	}

	/**
	 * Inflates a GZIP file into a plain file at unzipFilePath, overwriting any file already there.
	 */
	void decompress(String gzpFilePath, String unzipFilePath) {
		byte[] buf = new byte[1024];
		GZIPInputStream gzipStream = null;
		FileOutputStream fos = null;
		try {
			gzipStream = new GZIPInputStream(new FileInputStream(gzpFilePath));
			fos = new FileOutputStream(unzipFilePath);

			int length;
			while ((length = gzipStream.read(buf)) > 0) {
				fos.write(buf, 0, length);
			}

		} catch (IOException e) {
			APMUtils.btmLogger.error("{} Exception in GZip decompress: {}", loggerDispStr, e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (gzipStream != null) {
					gzipStream.close();
				}
			} catch (IOException e) {
				APMUtils.btmLogger.debug("Unable to close streams while decompress {} ", e);
			}
		}
	}

	/**
	 * Inflates GZIP bytes held in memory into the file at gunzipFilePath.
	 */
	public void decompress(byte[] compressedBytes, String gunzipFilePath) {
		byte[] buf = new byte[1024];
		GZIPInputStream gzipStream = null;
		FileOutputStream fos = null;
		try {
			ByteArrayInputStream baos = new ByteArrayInputStream(compressedBytes);
			gzipStream = new GZIPInputStream(baos);
			fos = new FileOutputStream(gunzipFilePath);
			int len;
			while ((len = gzipStream.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
		} catch (IOException e) {
			APMUtils.btmLogger.error("{}  Exception in GZip decompress: {}", loggerDispStr, e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (gzipStream != null) {
					gzipStream.close();
				}
			} catch (IOException e) {
				APMUtils.btmLogger.debug("Unable to close streams while decompress {} ", e);
			}
		}

	}

	/**
	 * Writes data with the platform default charset to apmKey_uuid_millis.gz under DumpData, which
	 * must already exist. dumpFile is set before writing, so the path is returned even when the
	 * write fails.
	 */
	public String writeFile(String apmKey, String data) {

		String dirPath = EgInstallInfo.getInstallDir() + "/agent/DumpData/";
		FileOutputStream fos = null;
		String dumpFile = null;
		try {
			String extention = ".gz";
			// The UUID keeps names unique when two calls share the same key and millisecond.
			String timestamp = String.valueOf(System.currentTimeMillis());
			String randString = UUID.randomUUID().toString();

			String fileName = apmKey + "_" + randString + "_" + timestamp;

			dumpFile = dirPath + BTMConstants.fileSeperator + fileName + extention;

			File myFoo = new File(dumpFile);

			if (!myFoo.exists()) {
				myFoo.createNewFile();
			}
			fos = new FileOutputStream(myFoo);
			fos.write(data.getBytes());
			fos.flush();
			fos.close();
			APMUtils.btmLogger.debug(" File write done successfully");

		} catch (IOException x) {
			APMUtils.btmLogger.debug("Error while write the data {} ", x);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				APMUtils.btmLogger.debug("Error while write the data {} ", e);
			}
		}
		return dumpFile;
	}

	public String GZipAndWriteFile(String apmKey, String data) {

		// Same naming as writeFile, but the directory is created first and the bytes go through
		// compress(String, byte[]).
		String dirPath = EgInstallInfo.getInstallDir() + "/agent/DumpData/";
		String dumpFile = null;
		try {
			String extention = ".gz";
			String timestamp = String.valueOf(System.currentTimeMillis());
			String randString = UUID.randomUUID().toString();

			String fileName = apmKey + "_" + randString + "_" + timestamp;
			createDirectory(dirPath);
			// The name gets the extension and then a second ".gz", so it ends in ".gz.gz".
			dumpFile = dirPath + BTMConstants.fileSeperator + fileName + extention + ".gz";

			// compress logs its own IOException, so dumpFile is returned here even if nothing was
			// written.
			compress(dumpFile, data.getBytes());

			APMUtils.btmLogger.debug(" File write done successfully");

		} catch (Exception x) {
			APMUtils.btmLogger.debug("Error while write the data {} ", x);
		}

		return dumpFile;

	}

	// This method will do the Dos To Unix conversion.
	public void dos2unix(String txtFilePath) {

		try {
			// Rewrites each line ending as "\n". The debug line is logged whether or not the file
			// was converted.
			if (textLineEOLConversion(txtFilePath, "\n")) {

			}
			APMUtils.btmLogger.debug("{} Dos2Unix conversion done to {}", loggerDispStr, txtFilePath);
		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} {} - Unable to do doc2unix. {}", loggerDispStr, txtFilePath, e.getMessage());
		}
	}

	// This method will do the unix to dos conversion.
	public void unix2dos(String txtFilePath) {

		try {
			// Rewrites each line ending as "\r\n"; the debug line appears only when
			// textLineEOLConversion returns true.
			if (textLineEOLConversion(txtFilePath, "\r\n")) {
				APMUtils.btmLogger.debug("{} Unix2Doc conversion done to {}", loggerDispStr, txtFilePath);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} {} - Unable to do unix2doc. {}", loggerDispStr, txtFilePath, e.getMessage());
		}
	}

	// This method will set the execution permission for .sh file
	public void setExecutionPermissionForShFile(String shFilePath) {
		try {
			// chmod runs only on non-Windows systems; on Windows the method does nothing.
			if (!(EgInstallInfo.isWindows)) {
				ArrayList<String> commandOutputLines = EgUtilities.createInstance()
						.getCommandOutputLines("chmod 755 " + shFilePath);
				// Empty output counts as success; null or any output line, such as an error
				// message, is logged as a warning.
				if (commandOutputLines != null && commandOutputLines.size() == 0) {
					// Success
					APMUtils.btmLogger.debug("{} chmod 755 Execution permission added to {}", loggerDispStr,
							shFilePath);
				} else {
					APMUtils.btmLogger.warn(
							"{} Problem occuured while adding chmod 755 execution permission to {}, CommandOutputLines : {} ",
							loggerDispStr, shFilePath, commandOutputLines);
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.warn(
					"{} {} - Unable to do chmod 755 execution permission setting. EgInstallInfo.isWindows - {} . {}",
					loggerDispStr, shFilePath, EgInstallInfo.isWindows, e.getMessage());
		}

	}

	// Reads the file and rewrites its lines ending with the given EOL string
	private boolean textLineEOLConversion(String txtFilePath, String eolString) {

		// Returns false when the file is missing or has no lines, so an empty file is left as it
		// is.
		boolean status = false;

		if (!(new File(txtFilePath).exists())) {
			APMUtils.btmLogger.warn("{} {} - File not found ", loggerDispStr, txtFilePath);
			return false;
		}

		// The whole file is read into memory before it is reopened for writing, because the write
		// truncates it.
		ArrayList list = readFileContentForEOLConverion(txtFilePath);

		if (list != null && list.size() > 0) {
			status = doEOLConversion(txtFilePath, list, eolString);
		}

		return status;

	}

	// This method will write the EOL string into the file
	private boolean doEOLConversion(String txtFilePath, ArrayList list, String eolString) {
		if (list == null && list.size() <= 0) {
			return false;
		}
		PrintWriter out = null;
		try {
			// The false flag truncates the file, and the text is written as UTF-8.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(txtFilePath, false), "UTF-8"));

			for (int index = 0; index < list.size(); index++) {
				// Every line, the last one included, gets the ending, so "a\r\nb" becomes "a\nb\n"
				// for dos2unix.
				out.write(list.get(index) + eolString);
			}
		} catch (UnsupportedEncodingException ex) {
			APMUtils.btmLogger.warn("{} {} Unable to close stream. {}", loggerDispStr, txtFilePath, ex.getMessage());
		} catch (FileNotFoundException ex) {
			APMUtils.btmLogger.warn("{} {} File not found. {}", loggerDispStr, txtFilePath, ex.getMessage());
		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} {} Unable to do EOL converion. {}", loggerDispStr, txtFilePath, e.getMessage());
		} finally {
			out.close();
		}

		return true;

	}

	/**
	 * readLine strips "\n", "\r\n" and a lone "\r" alike, so lines come back without their endings
	 * whatever style the file used, which lets both conversions share this reader.
	 */
	private ArrayList readFileContentForEOLConverion(String txtFilePath) {
		String thisLine = "";
		BufferedReader br = null;

		ArrayList dataList = new ArrayList();
		try {
			// open the file for reading
			br = new BufferedReader(new FileReader(new File(txtFilePath)));
		} catch (IOException ex) {
			APMUtils.btmLogger.warn("{} {} Cannot open file {}", loggerDispStr, txtFilePath, ex.getMessage());

		}
		try {
			while ((thisLine = br.readLine()) != null) {
				dataList.add(thisLine);
			}
		} catch (IOException e) {
			APMUtils.btmLogger.warn("{} {} Unable to read a file. {}", loggerDispStr, txtFilePath, e.getMessage());
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				APMUtils.btmLogger.warn("{} {} Unable to close stream. {}", loggerDispStr, txtFilePath, e.getMessage());
			}

		}

		return dataList;
	}

	/**
	 * Manual run with fixed local paths: it clears a target folder, copies a folder and a file
	 * into it, then zips the result.
	 */
	public static void main(String[] args) throws IOException {
		APMFileOperations obje = new APMFileOperations();
		File FileObj = new File("C:/eGurkha/agent/APM props");
		File FileObj2 = new File("C:/eGurkha/lib/btm/APM props");

		// The target is deleted first because copyDirectory merges into an existing folder, which
		// would keep stale files.
		obje.deleteDirectory("C:/eGurkha/lib/btm/APM props");
		obje.deleteFile("C:/eGurkha/lib/btm/SampleTomcat_1_9090/APM.zip");
		obje.copyDirectory(FileObj, FileObj2);
		File File4 = new File("C:/eGurkha/lib/btm/SampleTomcat_1_9090/config.props");
		File File3 = new File("C:/eGurkha/lib/btm/APM props/config.props");
		obje.copyFile(File4, File3);
		obje.zipDirectory(FileObj2, "C:/eGurkha/lib/btm/SampleTomcat_1_9090/APM.zip");
	}

}
