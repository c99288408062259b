package com.tallezo.velrenor.contentmanager.website.logic;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.website.bean.FileEntryBean;
import com.tallezo.velrenor.exception.VelreNorException;

import configureTest.ZipUnpacker;

import gateway.ClassConf;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.upload.FormFile;

/**
 * FileLocator retrieves and manages various file components for the application. Sole roles include giving information
 * about various aspects of the folders and files within the application.
 * 
 */

public class FileLocator {

	protected static Log log = LogFactory.getLog(FileLocator.class);

	// first character may not be a dot; 2 to 255 characters in total
	private static final Pattern FOLDER_NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}-_][\\p{L}\\p{N}-_.]{1,254}");

	// should not start with a dot, should not end with a dot, and the string length should be between 1 and 255
	public static final Pattern FILE_NAME_PATTERN = Pattern
			.compile("^(?!\\.)(?!.*\\.$)[\\p{L}\\p{N}\\-_.]{1,255}");
	private static final Pattern ZIP_ENTRY_FILE_NAME_PATTERN = Pattern
			.compile("([\\p{L}\\p{N}-_][\\p{L}\\p{N}-_.]{1,254}/)*[\\p{L}\\p{N}-_][\\p{L}\\p{N}-_.]{1,254}");
	private static final Pattern ZIP_ENTRY_FOLDER_NAME_PATTERN = Pattern
			.compile("([\\p{L}\\p{N}-_][\\p{L}\\p{N}-_.]{1,254}/)+");

	/**
	 * Paths exchanged with callers always use "/"; each public method converts them to
	 * File.separator on entry and back on return.
	 */
	public static final String PATH_SEPARATOR = "/";

	private ClassConf classConf;

	public FileLocator(ClassConf classConf) {
		this.classConf = classConf;
	}

	public FileLocator() {
	}

	/**
	 * Checks if the specified string is an acceptable file name
	 * 
	 * @param value
	 *            the string to be checked
	 * @return true if and only if <code>value</code> is a file name
	 */
	public static boolean isAcceptableFileName(String value) {
		return FILE_NAME_PATTERN.matcher(value).matches();
	}

	/**
	 * Checks if the specified string is an acceptable folder name
	 * 
	 * @param value
	 *            the string to be checked
	 * @return true if and only if <code>value</code> is a folder name
	 */
	public static boolean isAcceptableFolderName(String value) {
		return FOLDER_NAME_PATTERN.matcher(value).matches();
	}

	/**
	 * Checks if the specified string is an acceptable file name for zip archive
	 * 
	 * @param value
	 *            the string to be checked
	 * @return true if and only if <code>value</code> is a valid file name for zip archive
	 */
	public static boolean isAcceptableZipEntryFileName(String value) {
		return ZIP_ENTRY_FILE_NAME_PATTERN.matcher(value).matches();
	}

	/**
	 * Checks if the specified string is an acceptable folder name for zip archive
	 * 
	 * @param value
	 *            the string to be checked
	 * @return true if and only if <code>value</code> is a folder name for zip archive
	 */
	public static boolean isAcceptableZipEntryFolderName(String value) {
		return ZIP_ENTRY_FOLDER_NAME_PATTERN.matcher(value).matches();
	}

	/**
	 * Checks validity of the folder of the supplied path
	 * 
	 * @param path
	 *            the path to be checked
	 * @return the corresponding <code>File</code> object for the <code>PublicHTML</code> folder
	 * @throws VelreNorException
	 *             if the supplied path contains an invalid path component, which does not exist under
	 *             <code>PublicHTML</code> folder
	 */
	public final File checkPath(String path) throws VelreNorException {
		File f = getRoot();
		// -- break into component parts
		StringTokenizer components = new StringTokenizer(path, File.separator);
		String comp;
		while (components.hasMoreTokens()) {
			comp = components.nextToken();
			if (!isAcceptableFolderName(comp)) {
				throw new VelreNorException("msg.FileLocator.CheckPath.UnacceptableFolderName", comp);
			}

			// Extend path by one component
			f = new File(f, comp);

			if (!f.isDirectory())
				throw new VelreNorException("msg.FileLocator.CheckPath.FolderDoesNotExist", comp);
		}
		return f;
	}

	/**
	 * Gets an {@link ArrayList} of all the files in the <code>PublicHTML</code> folder
	 * 
	 * @param rootFolder
	 *            a path to an entry in the <code>PublicHTML</code> folder
	 * @param targetFolder
	 *            a path to a folder in the <code>PublicHTML</code> folder
	 * @param entries
	 *            an array of file entries
	 * @return an array of the files under <code>targetFolder</code>
	 */
	public ArrayList<FileEntryBean> getFileTree(String rootFolder, String targetFolder, ArrayList<FileEntryBean> entries) {
		return getFileTree(replaceDelimiter(rootFolder, PATH_SEPARATOR, File.separator),
				replaceDelimiter(rootFolder, PATH_SEPARATOR, File.separator), new StringTokenizer(
						replaceDelimiter(targetFolder, PATH_SEPARATOR, File.separator), File.separator), entries, 0);
	}

	/**
	 * Gets an {@link ArrayList} of all the files in the <code>PublicHTML</code> folder, in which the actual work of
	 * populating the array occurs.
	 * 
	 * @param parentFolder
	 *            a path to an entry of the folder in the <code>PublicHTML</code> folder
	 * @param selectedPath
	 *            a path to the currently selected entry
	 * @param entries
	 *            an array of file entries
	 * @return an array of the files under <code>targetFolder</code>
	 */
	public ArrayList<FileEntryBean> getFileTree(String rootFolder, String parentFolder, StringTokenizer selectedPath,
			ArrayList<FileEntryBean> entries, int level) {
		// Increment level
		level++;

		// Are we at the target folder?
		final boolean target = !(selectedPath.hasMoreTokens());

		boolean empty = true;

		// At the target folder this is "", which never equals a listed folder name, so no further
		// descent happens.
		final String selectedComponent = (selectedPath.hasMoreTokens()) ? selectedPath.nextToken() : "";

		// Go through all files in the folder
		empty = getFileList(rootFolder, parentFolder, entries, level, target, empty);
		final int fileEntriesEnd = entries.size();

		// Go through all directories in the folder
		empty = getDirectoryList(parentFolder, selectedPath, entries, level, target, empty, selectedComponent);

		// Mark the last entry of a non-empty folder, or flag the last entry as an empty folder
		if (!empty) {
			// Files are added before sub-folders; getDirectoryList marks the last sub-folder, so
			// the last file is marked here only when no sub-folder was added.
			if (entries.size() == fileEntriesEnd)
				entries.get(entries.size() - 1).setIcon(1);
		} else {
			// When nothing was listed, the last entry is the folder entry whose recursion got us
			// here, so that entry is marked empty. At the top level the list may still be empty,
			// hence the guard.
			if (!entries.isEmpty())
				entries.get(entries.size() - 1).setEmptyFolder(true);
		}

		return entries;
	}

	/**
	 * Adds an entry for each acceptable sub-folder of <code>parentFolder</code>, descending into the selected one.
	 * 
	 * @return false if any folder entry was added, otherwise the passed <code>empty</code> value
	 */
	private boolean getDirectoryList(String parentFolder, StringTokenizer selectedPath,
			ArrayList<FileEntryBean> entries, int level, final boolean target, boolean empty,
			String selectedComponent) {
		String[] directoryList = new File(getRoot(), parentFolder).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (isAcceptableFolderName(name) && new File(dir, name).isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});
		// File.list() returns null when the folder is missing or cannot be read; treat that as an
		// empty folder.
		directoryList = (directoryList != null ? directoryList : new String[] {});
		List<String> sortedDirectoryList = Arrays.asList(directoryList);
		// Arrays.asList is backed by the array, so sorting works in place; natural String order
		// puts upper case before lower case.
		Collections.sort(sortedDirectoryList);
		int lastFolderIndex = -1;
		for (String directoryName : sortedDirectoryList) {
			lastFolderIndex = entries.size();
			// An empty parent gives "name" rather than a path with a leading separator.
			String currentFolder = (parentFolder + ((parentFolder.equals("")) ? "" : File.separator) + directoryName);
			if (directoryName.equals(selectedComponent)) {
				entries.add(new FileEntryBean(directoryName, parentFolder, currentFolder, true, level,
						0, true, !selectedPath.hasMoreTokens()));
				empty = false;
				// The same tokenizer is passed down, so each level consumes exactly one selected
				// path component.
				getFileTree(parentFolder, currentFolder, selectedPath, entries, level);
			} else {
				entries.add(new FileEntryBean(directoryName, parentFolder, currentFolder, true, level,
						0, false, target));
				empty = false;
			}
		}
		if (lastFolderIndex >= 0)
			entries.get(lastFolderIndex).setIcon(1);
		return empty;
	}

	/**
	 * Adds an entry for each file of <code>parentFolder</code> with an allowed extension.
	 * 
	 * @return false if any file entry was added, otherwise the passed <code>empty</code> value
	 */
	private boolean getFileList(String rootFolder, String parentFolder, ArrayList<FileEntryBean> entries, int level,
			final boolean target, boolean empty) {
		String[] fileList = new File(getRoot(), parentFolder).list(new FilenameFilter() {
			// The filter, and with it the configuration lookup, is created once per listing, not
			// once per file.
			FilenameFilter filter = getFilenameFilter();

			@Override
			public boolean accept(File dir, String name) {
				if (new File(dir, name).isFile() && filter.accept(dir, name)) {
					return true;
				} else {
					return false;
				}
			}
		});
		fileList = (fileList != null ? fileList : new String[] {});
		List<String> sortedFileList = Arrays.asList(fileList);
		Collections.sort(sortedFileList);
		for (String fileName : sortedFileList) {
			empty = false;
			entries.add(new FileEntryBean(fileName, rootFolder, parentFolder, false, level, 0,
					true, target));
		}
		return empty;
	}

	/**
	 * Returns a <code>FilenameFilter</code> which filters acceptable file extensions based on values of the
	 * <i>FILE_EXTENSIONS</i> property in VelreNor.conf
	 * 
	 * @return A <code>FilenameFilter</code> instance that determines whether a file is allowed to be uploaded.
	 */
	public FilenameFilter getFilenameFilter() {
		return new FilenameFilter() {

			// Example: "jpg, PNG ,gif" becomes {"jpg", "PNG", "gif"}. Only whitespace is removed
			// and case is kept, while names are lower-cased before lookup, so only lower-case
			// entries can ever match.
			private Set<String> allowedFileExtensions = new HashSet<String>(Arrays.asList(VelreNorSystemConfiguration
					.getProperty("FILE_EXTENSIONS").replaceAll("\\s+", "").split(",")));

			public boolean accept(File dir, String name) {
				// Accept only the file extensions specified in the configuration file
				return (allowedFileExtensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			}
		};
	}

	/**
	 * Retrieves the appropriate <code>File</code> object to where Student WebSite should be
	 * 
	 * @return a <code>File</code> instance to where student web site should be
	 */
	public File getRoot() {
		return classConf.getPublicHtmlDir();
	}

	/**
	 * Creates a new directory according to the specified name
	 * 
	 * @param parentFolderName
	 *            the name of the parent folder
	 * @param name
	 *            the new directory_name of the directory to be created
	 * @return the name of the created directory
	 * @throws VelreNorException
	 *             if the specified directory name already exists
	 */
	public String makeDirectory(String parentFolderName, String name) throws VelreNorException {
		// replace any delusive delimiters with the default one
		String parentFolder = replaceDelimiter(parentFolderName, PATH_SEPARATOR, File.separator);

		// The name is validated before checkPath so a bad name is reported even when the parent
		// path is also bad.
		if (!isAcceptableFolderName(name)) {
			throw new VelreNorException("msg.FileLocator.CheckPath.UnacceptableFolderName", name);
		}

		// Ensure that the folder does not already exist.
		File folder = new File(checkPath(parentFolder), name);
		if (folder.exists()) {
			throw new VelreNorException("msg.FileLocator.MakeDir.FolderAlreadyExists", name);
		} else {
			if (!folder.mkdir())
				throw new VelreNorException("msg.FileLocator.CheckPath.FolderDoesNotExist", name);
		}
		// Example: parent "docs" and name "img" return "docs/img".
		return replaceDelimiter(parentFolder + File.separator + name, File.separator, PATH_SEPARATOR);
	}

	/**
	 * Replace the 'from' delimiter to the 'to' delimiter in the path
	 * 
	 * @param path
	 *            the path that needs to be modified
	 * @param from
	 *            the delusive delimiter that needs to be replaced
	 * @param to
	 *            the delimiter
	 * @return the path whose delusive delimiter is replaced with the correct one
	 */
	public static String replaceDelimiter(String path, String from, String to) {
		// "from" sits inside a character class, so it must be one character; "to" is escaped so a
		// backslash separator is inserted literally. Example: "a/b" becomes "a\b" on Windows and
		// stays unchanged where File.separator is "/".
		return path.replaceAll("[\\" + from + "]", "\\" + to);
	}

	/**
	 * Deletes the specified folder
	 * 
	 * @param folderName
	 *            the name of the folder to be deleted
	 * @return the name of the parent directory
	 */
	public String deleteFolder(String folderName) throws VelreNorException {
		String folder = replaceDelimiter(folderName, PATH_SEPARATOR, File.separator);
		File target = new File(getRoot(), folder);

		// ensure the target exists and is a folder
		if (!target.isDirectory()) {
			throw new VelreNorException("msg.FileLocator.Delete.FolderNotSelected");
		}

		// Ensure that Public_HTML/Website folder is not been deleted
		ensureAppropriateFolderToDelete(target);
		recursivelyDelete(target);
		// Get the parent directory
		int ind = folder.lastIndexOf(File.separator);
		// Example: "a/b" returns "a", and a top-level "a" returns "".
		String parentFolder = ind == -1 ? "" : folder.substring(0, ind);
		return replaceDelimiter(parentFolder, File.separator, PATH_SEPARATOR);
	}

	/**
	 * Deletes the specified file
	 * 
	 * @param folderName
	 *            the name of the folder to be deleted
	 * @param fileName
	 *            the name of the file to be deleted
	 */
	public void deleteFile(String folderName, String fileName) throws VelreNorException {
		String folder = replaceDelimiter(folderName, PATH_SEPARATOR, File.separator);
		String file = replaceDelimiter(fileName, PATH_SEPARATOR, File.separator);
		File selected = new File(new File(getRoot(), folder), file);
		// The canonical path is checked against the root before anything is deleted.
		ensurePublicHtmlContains(selected);
		selected.delete();
	}

	/**
	 * Ensures the target is a sub-folder of the Public_HTML/Website folder rather than the root of Public_HTML
	 * 
	 * @param target
	 *            the folder we are trying to delete
	 * @throws VelreNorException if there is an IO error obtaining the canonical path, or if
	 *    the target folder is the root folder of the public_html/website folders.
	 */
	private void ensureAppropriateFolderToDelete(File target) throws VelreNorException {
		try {
			String realRoot = getRoot().getCanonicalPath();
			String realTarget = target.getCanonicalPath();
			// The trailing separator stops a sibling such as "/pubx" from passing as a child of
			// "/pub".
			String rootPrefix = realRoot.endsWith(File.separator) ? realRoot : realRoot + File.separator;

			if (!realTarget.equals(realRoot) && !realTarget.startsWith(rootPrefix)) {
				throw new VelreNorException("msg.FileLocator.Delete.NotWebSiteSubFolder", realTarget);
			} else if (realTarget.equals(realRoot)) {
				// The root itself passes the containment test above, so it is rejected separately
				// with its own message.
				throw new VelreNorException("msg.FileLocator.Delete.WebSiteFolder");
			}
		} catch (IOException ex) {
			throw new VelreNorException("msg.FileLocator.Delete.VerificationFailure");
		}
	}

	/**
	 * Recursively deletes a folder. Once it finishes deleting all files and sub-folders in the given folder, it
	 * deletes the folder itself.
	 * 
	 * @param folder
	 *            File handle of the folder to delete
	 */
	private void recursivelyDelete(File folder) {
		String[] contents = folder.list();
		for (int index = 0; index < contents.length; index++) {
			File item = new File(folder, contents[index]);
			// Children go first because File.delete() fails on a non-empty directory.
			if (item.isDirectory()) {
				recursivelyDelete(item);
			} else {
				item.delete();
				if (log.isDebugEnabled()) {
					log.debug("Deleting " + item);
				}
			}
		}
		folder.delete();
		if (log.isDebugEnabled()) {
			log.debug("Deleting " + folder);
		}
	}

	/**
	 * A locking mechanism that uses the canonical filepath of a file to provide mutual exclusion.
	 * 
	 * @param f
	 *            The file to be used to establish the lock
	 * @return An opaque string value that is related to the canonical path of f
	 * @throws VelreNorException
	 *             if there is an IO error getting the canonical path.
	 */
	public static synchronized String lock(File f) throws VelreNorException {
		try {
			// intern() makes equal canonical paths yield the same object, which is what lets
			// callers synchronize on the result.
			return f.getCanonicalPath().intern();
		} catch (IOException ex) {
			throw new VelreNorException("msg.FileLocator.Upload.UnableToLock", f.getAbsolutePath());
		}
	}

	/**
	 * Uploads a file from the user's local hard drive.
	 * 
	 * @param uploadFile
	 *            A <code>FormFile</code> object representing the uploaded file.
	 * @param saveFolderName
	 *            An existing folder under <code>FileLocator.getRoot()</code> in which the upload will be saved.
	 * @param saveFileName
	 *            The name of the saved file.
	 * @throws VelreNorException
	 *             if an exception or I/O error occurs reading or saving the file.
	 */
	public void uploadRegularFile(FormFile uploadFile, String saveFolderName, String saveFileName)
			throws VelreNorException {
		uploadRegularFile(uploadFile, saveFolderName, saveFileName, false);
	}

	/**
	 * Uploads a file from the user's local hard drive.
	 * 
	 * @param uploadFile
	 *            A <code>FormFile</code> object representing the uploaded file.
	 * @param saveFolderName
	 *            An existing folder under <code>FileLocator.getRoot()</code> in which the upload will be saved.
	 * @param saveFileName
	 *            The name of the saved file.
	 * @param pathChecked
	 *            A flag specifying true if the save path has already been checked, false otherwise. If the flag is
	 *            false, the path will be checked in this function.
	 * @throws VelreNorException
	 *             if an exception or I/O error occurs reading or saving the file.
	 */
	public void uploadRegularFile(FormFile uploadFile, String saveFolderName, String saveFileName, boolean pathChecked)
			throws VelreNorException {
		// Ensure the upload actually uploaded a file.
		if (uploadFile == null)
			throw new VelreNorException("msg.FileLocator.Upload.FileNotFound");

		String saveFolder = replaceDelimiter(saveFolderName, PATH_SEPARATOR, File.separator);

		String filename = saveFileName.trim();
		// Trimming happens first, so a name of only spaces gets the empty-name message rather than
		// the pattern message.
		if (filename.length() == 0) {
			throw new VelreNorException("msg.FileLocator.Upload.EmptyFileName");
		}

		if (!isAcceptableFileName(filename)) {
			throw new VelreNorException("msg.FileLocator.Upload.UnacceptableFileName");
		}

		// retrieve the correct save path based on the boolean value of pathChecked
		File target = new File((pathChecked ? new File(saveFolder) : checkPath(saveFolder)), filename);

		// Write the upload file to disk.
		FileOutputStream out = null; // Use a try-catch-finally in order to
		// close the output stream and prevent
		// a file handle leak -- it doesn't matter
		// how the method ends.

		try {
			byte[] fileData = uploadFile.getFileData();
			// use the canonical filepath and synchronized method for concurrency control
			synchronized (FileLocator.lock(target)) {
				out = new FileOutputStream(target);
				out.write(fileData);

				out.close(); // Close the file stream before leaving the lock.
				// Clearing the stream after a successful close keeps the finally block from
				// closing it a second time.
				out = null; // Assert guarantee flag
			}
		} catch (FileNotFoundException ex) {
			throw new VelreNorException("msg.FileLocator.Upload.FileNotFound");
		} catch (IOException ex) {
			throw new VelreNorException("msg.FileLocator.Upload.IOError");
		} finally { // guarantee that the file is closed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					throw new VelreNorException("msg.FileLocator.Upload.IOError");
				}
			}
		}
	}

	/**
	 * Uploads a zip archive file from the user's local hard drive.
	 * 
	 * @param uploadFile
	 *            A <code>FormFile</code> object representing the uploaded file.
	 * @param saveFolderName
	 *            An existing folder under <code>FileLocator.getRoot()</code> in which the upload will be saved.
	 * @throws VelreNorException
	 *             if an exception or I/O error occurs reading or saving the file.
	 */
	public void uploadZipArchive(FormFile uploadFile, String saveFolderName) throws VelreNorException {
		// Ensure the upload actually uploaded a file.
		if (uploadFile == null)
			throw new VelreNorException("msg.FileLocator.Upload.FileNotFound");

		String saveFolder = replaceDelimiter(saveFolderName, PATH_SEPARATOR, File.separator);
		File folder = checkPath(saveFolder); // must extract to existing folder

		try {
			byte[] fileData = uploadFile.getFileData();
			BufferedInputStream uploadStream = new BufferedInputStream(new ByteArrayInputStream(fileData));
			// An upload with no bytes is reported as an I/O error before any unpacking is tried.
			if (uploadStream.available() == 0)
				throw new VelreNorException("msg.FileLocator.Upload.IOError");

			ZipUnpacker zunpack = new ZipUnpacker(uploadStream);
			Enumeration<String> e = zunpack.getEntries();
			FilenameFilter filter = getFilenameFilter();
			while (e.hasMoreElements()) {
				String zfile = e.nextElement();
				// Only well-formed folder entries, and well-formed file entries with an allowed
				// extension, are extracted.
				if (!isAcceptableZipEntryFolderName(zfile)
						&& !(isAcceptableZipEntryFileName(zfile) && filter.accept(folder, zfile)))
					continue;
				File target = new File(folder, zfile);

				// verify that target is underneath PublicHTML.
				ensurePublicHtmlContains(target);
				zunpack.extractTo(target, zfile);
			}
		} catch (IOException e) {
			throw new VelreNorException("msg.FileLocator.Upload.IOError");
		}
	}

	/**
	 * Ensure that a particular file is underneath the root folder of PublicHTML to prevent folder aliases from confusing
	 * Java security checks
	 * 
	 * @param target
	 *            the file to check
	 * @throws VelreNorException
	 *             if the file is neither underneath nor equal to the PublicHTML root.
	 */
	private void ensurePublicHtmlContains(File target) throws VelreNorException {
		try {
			String realTarget = target.getCanonicalPath();
			String realRoot = getRoot().getCanonicalPath();

			if (realTarget.equals(realRoot))
				return;

			// Same trailing-separator rule as for deletes, so only real descendants match; the
			// root itself was already accepted above.
			realRoot = realRoot.endsWith(File.separator) ? realRoot : realRoot + File.separator;

			if (realTarget.startsWith(realRoot))
				return;
		} catch (Exception e) {
			// fall through to the security violation below
		}
		// Any exception while resolving paths, not just IOException, ends here and is reported as
		// a violation.
		throw new VelreNorException("msg.FileLocator.SecurityViolation");
	}

}
