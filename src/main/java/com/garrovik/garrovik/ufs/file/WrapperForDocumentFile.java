package com.garrovik.garrovik.ufs.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.LimitedHashMap;
import com.garrovik.garrovik.ufs.location.RelativePath;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.ufs.storagedevice.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Wraps a Storage Access Framework DocumentFile. A static cache shared by all instances maps
 * folders to their files by name, so repeated child lookups skip provider queries.
 */
public class WrapperForDocumentFile extends WrapperForNativeFile<DocumentFile> {

	/**
	 * Maximum number of files of a single folder kept in the in-memory cache.
	 * A larger number caches more files of a folder, but uses more memory.
	 */
	private static final int MAX_DOCUMENT_FILE_FOLDERS_KEPT_IN_MEMORY_CACHE = 500;
	//maps a cached folder to its files by name
	private static final Map<DocumentFile, Map<String, DocumentFile>> inMemoryCacheMapFolderToFiles =
			Collections.synchronizedMap(new LimitedHashMap<>(2));

	public WrapperForDocumentFile(Storage storage, DocumentFile nativeFile) {
		super(storage, nativeFile);
	}

	public WrapperForDocumentFile(Storage storage, DocumentFile nativeFile, FileAction copyLastAction) {
		super(storage, nativeFile, copyLastAction);
	}

	@Override
	public boolean isDirectory() {
		if (!isNull()) {
			return nativeFile().isDirectory();
		}
		return false;
	}

	@Override
	public boolean exists() {
		if (!isNull()) {
			return nativeFile().exists();
		}
		return false;
	}

	@Override
	public String getName() {
		if (!isNull()) {
			return nativeFile().getName();
		}
		return null;
	}

	@Override
	public StoredFile getParent() {
		if (!isNull()) {
			// getParentFile() returns null at the top of a tree, which yields a wrapper around
			// null.
			return new WrapperForDocumentFile(storage, nativeFile().getParentFile());
		}
		return new WrapperForDocumentFile(storage, null);
	}

	@Override
	public Uri getUri() {
		if (!isNull()) {
			//undo the double encoding of '/' in the document uri
			String uri = nativeFile().getUri().toString().replace("%252F", "%2F");
			return Uri.parse(uri);
		}
		return null;
	}

	@Override
	public Uri getUriForStream() {
		return getUri();
	}

	@Override
	public long lastModified(Context context) {
		// A null context or a null file leaves the date at 0, so 0 is returned.
		boolean canAttemptToGetDate = (context != null & !isNull());
		long lastModifiedDate = 0;
		boolean isDateReadFromFile = false;
		try {
			if (canAttemptToGetDate && !isNull() && exists()) {
				lastModifiedDate = nativeFile().lastModified();
				isDateReadFromFile = true;
			}
		} catch (Exception e) {
			//do nothing, fall back to 0
		}

		// DocumentFile.lastModified() returns 0 when the provider gives no date. Only then is the
		// column queried. context is non-null here because isDateReadFromFile requires
		// canAttemptToGetDate.
		if (isDateReadFromFile && lastModifiedDate <= 0) {
			//the document did not report a date, so query it from the content resolver
			try {
				ContentResolver cr = context.getContentResolver();

				if (cr != null) {
					// getUriForStream() gives the uri with the slash encoding normalized.
					Cursor c = cr.query(getUriForStream(),
							new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED},
							null, null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							int idx = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
							if (idx >= 0) {
								lastModifiedDate = c.getLong(idx);
							}
						}
						try {
							c.close();
						} catch (Exception e) {
							GAT.SendExceptionEvent(e);
						}
					}
				}
			} catch (Exception e) {
				//do nothing
			}
		}

		if (lastModifiedDate > 0)
			//convert the date from local time to UTC
			lastModifiedDate = Utils.convertDateInMillisecondsFromLocalToUTC(lastModifiedDate);

		//cannot return a negative value as epoch milliseconds start Jan 1 1970, so use 0 as fallback.
		return Math.max(lastModifiedDate, 0);
	}

	@Override
	public void cacheListFiles() {
		DocumentFile nativeFolder = nativeFile();
		Map<String, DocumentFile> mapFilesInFolderInCache = inMemoryCacheMapFolderToFiles.get(nativeFolder);
		// A folder already in the cache is never listed again here. Later additions reach it only
		// through addChildFileToCacheIfApplicable.
		if (mapFilesInFolderInCache == null) {
			// At most 500 entries are kept. In a folder of 800 files, only the first 500 returned
			// by listFiles are cached, and lookups for the rest fall back to findFile. A duplicate
			// name keeps the later file.
			DocumentFile[] filesList = nativeFolder.listFiles();
			mapFilesInFolderInCache = new HashMap<>();
			int count = 0;
			for (DocumentFile fileInDirectory : filesList) {
				mapFilesInFolderInCache.put(fileInDirectory.getName(), fileInDirectory);

				//do not waste memory by keeping a huge number of files in cache
				if(++count >= MAX_DOCUMENT_FILE_FOLDERS_KEPT_IN_MEMORY_CACHE)
					break;
			}
			inMemoryCacheMapFolderToFiles.put(nativeFolder, mapFilesInFolderInCache);
		}
	}

	/**
	 * Only updates folders already in the cache and never starts a cache for a folder, so an
	 * uncached folder keeps being queried directly.
	 */
	private static void addChildFileToCacheIfApplicable(WrapperForDocumentFile folder, DocumentFile childFile) {
		if(!folder.isNull() && childFile != null) {
			DocumentFile nativeFolder = folder.nativeFile();
			Map<String, DocumentFile> mapFilesInFolderInCache = inMemoryCacheMapFolderToFiles.get(nativeFolder);
			if (mapFilesInFolderInCache != null) {
				mapFilesInFolderInCache.put(childFile.getName(), childFile);
			}
		}
	}

	private static void addChildFileToCacheIfApplicable(DocumentFile nativeFolder, DocumentFile childFile) {
		if(childFile != null) {
			Map<String, DocumentFile> mapFilesInFolderInCache = inMemoryCacheMapFolderToFiles.get(nativeFolder);
			if (mapFilesInFolderInCache != null) {
				mapFilesInFolderInCache.put(childFile.getName(), childFile);
			}
		}
	}

	/**
	 * Returns null on a null folder, a null name or a miss, so callers fall back to a direct
	 * findFile query.
	 */
	private static WrapperForDocumentFile findChildFileFromCache(WrapperForDocumentFile folder, String childFileName) {
		if(!folder.isNull() && childFileName != null) {
			DocumentFile nativeFolder = folder.nativeFile();
			Map<String, DocumentFile> mapFilesInFolderInCache = inMemoryCacheMapFolderToFiles.get(nativeFolder);
			if(mapFilesInFolderInCache != null) {
				DocumentFile childFile = mapFilesInFolderInCache.get(childFileName);
				if(childFile != null) {
					return new WrapperForDocumentFile(folder.storage(), childFile);
				}
			}
		}
		return null;
	}

	@Override
	public List<StoredFile> listFiles() {
		// A null document gives null, while an existing empty folder gives an empty list.
		if (isNull()) {
			return null;
		}

		DocumentFile[] filesList = nativeFile().listFiles();
		List<StoredFile> listOfNativeFiles = new ArrayList<>();

		for (DocumentFile file : filesList) {
			if (file != null) {
				listOfNativeFiles.add(new WrapperForDocumentFile(storage, file));
			}
		}

		return listOfNativeFiles;
	}

	@Override
	public List<StoredFile> listDirectories() {
		if (isNull()) {
			return null;
		}

		DocumentFile[] filesList = nativeFile().listFiles();
		List<StoredFile> listOfNativeFiles = new ArrayList<>();

		for (DocumentFile file : filesList) {
			if (file != null && file.isDirectory()) {
				listOfNativeFiles.add(new WrapperForDocumentFile(storage, file));
			}
		}

		return listOfNativeFiles;
	}

	@Override
	public List<StoredFile> listFilesWithoutDirectories() {
		if (isNull()) {
			return null;
		}

		DocumentFile[] filesList = nativeFile().listFiles();
		List<StoredFile> listOfNativeFiles = new ArrayList<>();

		for (DocumentFile file : filesList) {
			if (file != null && file.isFile()) {
				listOfNativeFiles.add(new WrapperForDocumentFile(storage, file));
			}
		}

		return listOfNativeFiles;
	}

	/**
	 * Finds the sub directory at the given relative path, without creating any directory.
	 *
	 * @param segmentsOfARelativePathToTraverseUpToDir relative path whose segments are traversed starting from this
	 *                                                 directory. The segment at the name index is the directory to find.
	 *                                                 If the path is the root, this directory itself is returned.
	 * @return wrapper of the directory corresponding to the value of the parameter <tt>segmentsOfARelativePathToTraverseUpToDir</tt>
	 */
	@Override
	public WrapperForDocumentFile findSubDirectory(RelativePath segmentsOfARelativePathToTraverseUpToDir) {
		//do not create directories, only find them
		if (segmentsOfARelativePathToTraverseUpToDir != null && segmentsOfARelativePathToTraverseUpToDir.isRoot()) {
			// The root path returns this wrapper unchanged, so its lastAction is not set to Find.
			return this;
		} else {
			return findOrCreateDirectory(segmentsOfARelativePathToTraverseUpToDir, FileActionType.Find);
		}
	}

	/**
	 * This method is almost same with <tt>findSubDirectory(RelativePath segmentsOfARelativePathToTraverseUpToDir)</tt>
	 * but creates the directories of the path that don't exist.
	 *
	 * @param segmentsOfARelativePathToTraverseUpToDir relative path whose segments are traversed starting from this
	 *                                                 directory. The segment at the name index is the directory to find.
	 * @return wrapper of the directory corresponding to the value of the parameter <tt>segmentsOfARelativePathToTraverseUpToDir</tt>
	 */
	@Override
	public WrapperForDocumentFile findSubDirectoryOrCreateItIfNotExisting(RelativePath segmentsOfARelativePathToTraverseUpToDir) {
		return findOrCreateDirectory(segmentsOfARelativePathToTraverseUpToDir, FileActionType.CreateIfTryingToFindAndNotYetExisting);
	}

	/**
	 * This method is almost same with <tt>findSubDirectoryOrCreateItIfNotExisting(RelativePath)</tt>, but if the
	 * directory already exists, a new directory with an indexed name is created next to it.
	 *
	 * @param segmentsOfARelativePathToTraverseUpToDir relative path whose segments are traversed starting from this
	 *                                                 directory. The segment at the name index is the directory to create.
	 * @return wrapper of the directory created for the value of the parameter
	 * <tt>segmentsOfARelativePathToTraverseUpToDir</tt>
	 */
	@Override
	public WrapperForDocumentFile createNewSubDirectory(RelativePath segmentsOfARelativePathToTraverseUpToDir) {
		return findOrCreateDirectory(segmentsOfARelativePathToTraverseUpToDir, FileActionType.CreateWithIndexedNameIfAlreadyExisting);
	}

	@Override
	public WrapperForDocumentFile createNewSubDirectoryOrReuseIfExisting(RelativePath segmentsOfARelativePathToTraverseUpToDir) {
		return findOrCreateDirectory(segmentsOfARelativePathToTraverseUpToDir, FileActionType.CreateButReuseIfAlreadyExisting);
	}

	private WrapperForDocumentFile findOrCreateDirectory(RelativePath segmentsOfARelativePathToTraverseUpToDir, FileActionType fileActionType) {
		FileAction lastAction = new FileAction();
		lastAction.type = fileActionType;

		DocumentFile nativeResultFolder = null;
		if (segmentsOfARelativePathToTraverseUpToDir != null && segmentsOfARelativePathToTraverseUpToDir.isValid()) {
			DocumentFile nativeParentFolder = nativeFile();

			if (nativeParentFolder != null) {
				int index = segmentsOfARelativePathToTraverseUpToDir.getArrayIndexOfName();
				if (index < 0) {
					//the path has no name segment, so it points to this directory itself
					nativeResultFolder = nativeParentFolder;
				} else {
					String dir = null;
					DocumentFile nativeSubdirectory = nativeParentFolder;
					boolean expectedSubDirExistedInTheExistingTree = true;
					int i = 0;
					// All segments are walked, including any after the name segment, and each
					// missing one may be created. Find and Delete never create, so for them the
					// first missing segment ends the walk.
					while (i < segmentsOfARelativePathToTraverseUpToDir.array().length) {
						dir = segmentsOfARelativePathToTraverseUpToDir.array()[i];
						DocumentFile actualNativeSubdirectory;

						boolean isDirectoryValid = (dir != null && !dir.isEmpty());
						if (isDirectoryValid) {
							actualNativeSubdirectory = findFile(nativeSubdirectory, dir);
							if (actualNativeSubdirectory == null) {
								// Only a miss at the name segment marks the result as newly
								// created. Intermediate directories that are created still count
								// as having existed.
								if (i == index) {
									//the expected directory did not exist before
									expectedSubDirExistedInTheExistingTree = false;
								}

								// Find never creates. Every create type creates missing segments
								// on the way.
								if (fileActionType == FileActionType.CreateIfTryingToFindAndNotYetExisting || fileActionType == FileActionType.CreateButReuseIfAlreadyExisting ||
										fileActionType == FileActionType.CreateWithIndexedNameIfAlreadyExisting) {
									//create a directory that doesn't exist
									try {
										actualNativeSubdirectory = createCaseSensitiveDirectory(nativeSubdirectory, dir);
									} catch (Exception e) {
										GAT.SendExceptionEvent(e);
									}
								}

								if (actualNativeSubdirectory == null) {
									//the directory could neither be found nor created, so stop traversing the path
									nativeParentFolder = nativeSubdirectory;
									nativeSubdirectory = null;
									break;
								}
							}
						} else {
							//empty segments are skipped
							actualNativeSubdirectory = nativeSubdirectory;
						}

						// Shift one level down. nativeParentFolder stays the parent of
						// nativeSubdirectory, and the indexed naming below creates siblings inside
						// that parent.
						i++;
						nativeParentFolder = nativeSubdirectory;
						nativeSubdirectory = actualNativeSubdirectory;
					}

					// After a break, i is the index of the segment that failed. So i >= index
					// means every segment before the name segment was resolved, and any failure
					// happened at or after it.
					if (i >= index) {
						if (nativeSubdirectory != null && nativeSubdirectory.exists()) {
							if (expectedSubDirExistedInTheExistingTree) {
								if (fileActionType == FileActionType.CreateWithIndexedNameIfAlreadyExisting) {
									//the directory already existed, so create a new one with a free indexed name
									String nameWithIndexNumberSuffix = segmentsOfARelativePathToTraverseUpToDir.array()[index];
									int idx = 1;
									// ++idx runs only while the current candidate exists.
									// Candidates are indexes 2 through 999, so at most 998 lookups
									// are made and the loop stops at idx 1000 without another
									// query.
									while (nativeSubdirectory != null && nativeSubdirectory.exists() && ++idx < 1000) {
										nameWithIndexNumberSuffix = buildIndexedName(segmentsOfARelativePathToTraverseUpToDir.array()[index], idx);
										nativeSubdirectory = findFile(nativeParentFolder, nameWithIndexNumberSuffix);
									}

									if (nativeSubdirectory != null && nativeSubdirectory.exists()) {
										GAT.SendExceptionEvent(new Exception("Reached limit of unique directory names."));
									} else {
										nativeResultFolder = createCaseSensitiveDirectory(nativeParentFolder, nameWithIndexNumberSuffix);
										if (nativeResultFolder != null) {
											lastAction.result.isSuccess = true;
											lastAction.result.isCreated = true;
											lastAction.result.desiredNameModified = true;
											lastAction.result.desiredNameIndexed = true;
										}
									}
								} else {
									lastAction.result.isSuccess = true;
									nativeResultFolder = nativeSubdirectory;
								}
							} else {
								//the expected directory has just been created
								lastAction.result.isSuccess = true;
								lastAction.result.isCreated = true;
								nativeResultFolder = nativeSubdirectory;
							}
						} else {
							if (fileActionType == FileActionType.Find) {
								GAT.SendExceptionEvent(new Exception(fileActionType.name() + ": Directory " + dir + " from path " +
										segmentsOfARelativePathToTraverseUpToDir + " doesn't exist in parent directory " + nativeParentFolder.getName() + "."));
							} else {
								GAT.SendExceptionEvent(new Exception(fileActionType.name() + ": Directory " + dir + " from path " +
										segmentsOfARelativePathToTraverseUpToDir + " " + (nativeSubdirectory == null ? "could not be created" :
										"doesn't exist") + " in parent directory " + nativeParentFolder.getName() + "."));
							}
							nativeResultFolder = nativeSubdirectory;
						}
					} else {
						//a directory before the expected one could neither be found nor created
						if (fileActionType == FileActionType.Find) {
							GAT.SendExceptionEvent(new Exception(fileActionType.name() + ": Directory " + dir + " from path " +
									segmentsOfARelativePathToTraverseUpToDir + " doesn't exist in parent directory " + nativeParentFolder.getName() + "."));
						} else {
							GAT.SendExceptionEvent(new Exception(fileActionType.name() + ": Directory " + dir + " from path " +
									segmentsOfARelativePathToTraverseUpToDir + " could not be created in parent directory " + nativeParentFolder.getName() + "."));
						}
						nativeResultFolder = nativeSubdirectory;
					}
				}
			} else {
				GAT.SendExceptionEvent(new Exception(fileActionType.name() + ": Detected null parent directory for relative path " + segmentsOfARelativePathToTraverseUpToDir + "."));
			}
		} else {
			GAT.SendExceptionEvent(new Exception(fileActionType.name() + ": Detected null relative path."));
		}
		// A wrapper is always returned, even around a null folder, and lastAction carries the
		// outcome. Callers check isNull() or lastAction.result, not null.
		return new WrapperForDocumentFile(storage, nativeResultFolder, lastAction);
	}

	@Override
	public WrapperForDocumentFile findChildFile(String fileName) {
		WrapperForDocumentFile fileFromCache = findChildFileFromCache(this, fileName);
		// A cache hit avoids the findFile provider query.
		return findCreateOrDeleteChildFile(fileName, FileActionType.Find, null, fileFromCache);
	}

	@Override
	public WrapperForDocumentFile findChildFileAndCreateItIfNotExisting(String fileName, String mimeType) {
		WrapperForDocumentFile fileFromCache = findChildFileFromCache(this, fileName);
		if(fileFromCache == null) {
			return findCreateOrDeleteChildFile(fileName, FileActionType.CreateIfTryingToFindAndNotYetExisting, mimeType);
		} else {
			return findCreateOrDeleteChildFile(fileName, FileActionType.CreateIfTryingToFindAndNotYetExisting, mimeType, fileFromCache);
		}
	}

	@Override
	public WrapperForDocumentFile deleteChildFile(String fileName) {
		return findCreateOrDeleteChildFile(fileName, FileActionType.Delete, null);
	}

	@Override
	public WrapperForDocumentFile createNewChildFile(String fileNameWithExtension, String mimeType) {
		if (isNull()) {
			return new WrapperForDocumentFile(storage, null);
		}

		// A null mimeType is passed as an empty string. lastAction is marked created only if the
		// new document exists.
		WrapperForDocumentFile wrappedChildFile = new WrapperForDocumentFile(storage, nativeFile().createFile(Objects.requireNonNullElse(mimeType, ""), fileNameWithExtension));
		wrappedChildFile.lastAction.type = FileActionType.CreateWithIndexedNameIfAlreadyExisting;
		wrappedChildFile.lastAction.result.isSuccess = wrappedChildFile.exists();
		wrappedChildFile.lastAction.result.isCreated = wrappedChildFile.lastAction.result.isSuccess;

		if(wrappedChildFile.lastAction.result.isSuccess) {
			addChildFileToCacheIfApplicable(this, wrappedChildFile.nativeFile());
		}

		return wrappedChildFile;
	}

	private WrapperForDocumentFile findCreateOrDeleteChildFile(String fileName, FileActionType fileActionType, String mimeType) {
		return findCreateOrDeleteChildFile(fileName, fileActionType, mimeType, null);
	}

	private WrapperForDocumentFile findCreateOrDeleteChildFile(String fileName, FileActionType fileActionType, String mimeType,
															   WrapperForDocumentFile fileFromCache) {
		if (isNull()) {
			return new WrapperForDocumentFile(storage, null);
		}

		final String finalFileName = fileName;
		// A cached wrapper is a fresh object built in findChildFileFromCache, so changing its
		// lastAction touches no other wrapper. Its exists() is still checked below, so a cached
		// entry whose document is gone leads to creation, not to a stale result.
		WrapperForDocumentFile wrappedFileWhoseActionWillBeUpdated = Objects.requireNonNullElseGet(fileFromCache,
				() -> new WrapperForDocumentFile(storage, findFile(nativeFile(), finalFileName)));
		wrappedFileWhoseActionWillBeUpdated.lastAction.type = fileActionType;
		wrappedFileWhoseActionWillBeUpdated.lastAction.result.isFound = wrappedFileWhoseActionWillBeUpdated.exists();

		if (fileActionType == FileActionType.Find) {
			wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess = wrappedFileWhoseActionWillBeUpdated.lastAction.result.isFound;
		} else if (fileActionType == FileActionType.CreateIfTryingToFindAndNotYetExisting || fileActionType == FileActionType.CreateWithIndexedNameIfAlreadyExisting) {
			if (!wrappedFileWhoseActionWillBeUpdated.lastAction.result.isFound) {
				//file doesn't exist, just create it and return it because the name is free
				wrappedFileWhoseActionWillBeUpdated = new WrapperForDocumentFile(storage,
						nativeFile().createFile(Objects.requireNonNullElse(mimeType, ""), fileName), wrappedFileWhoseActionWillBeUpdated.lastAction);
				wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess = wrappedFileWhoseActionWillBeUpdated.exists();
				wrappedFileWhoseActionWillBeUpdated.lastAction.result.isCreated = wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess;
			} else {
				if (fileActionType == FileActionType.CreateIfTryingToFindAndNotYetExisting) {
					//file does exist, just return it
					wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess = true;
				} else {
					//the original name is already in use, so try names with an index attached to the name,
					//keeping the extension after it
					String[] nameAndExtension = UFS.splitFileNameAndExtensionIncludingDot(fileName);

					int idx = 1;
					// The first indexed name tried uses 2, the last 999. If all 998 names are
					// taken, the result wraps null and keeps lastAction with the modified and
					// indexed flags set.
					while (wrappedFileWhoseActionWillBeUpdated.exists() && ++idx < 1000) {
						fileName = buildIndexedName(nameAndExtension[0], idx, nameAndExtension[1]);
						wrappedFileWhoseActionWillBeUpdated = new WrapperForDocumentFile(storage,
								findFile(nativeFile(), fileName));
						wrappedFileWhoseActionWillBeUpdated.lastAction.type = fileActionType;
					}

					wrappedFileWhoseActionWillBeUpdated.lastAction.result.desiredNameModified = true;
					wrappedFileWhoseActionWillBeUpdated.lastAction.result.desiredNameIndexed = true;

					if (!wrappedFileWhoseActionWillBeUpdated.exists()) { //this file with indexed name does not exist
						//create a file named with the index suffix appended
						wrappedFileWhoseActionWillBeUpdated = new WrapperForDocumentFile(storage,
								nativeFile().createFile(Objects.requireNonNullElse(mimeType, ""), fileName), wrappedFileWhoseActionWillBeUpdated.lastAction);
						wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess = wrappedFileWhoseActionWillBeUpdated.exists();
						wrappedFileWhoseActionWillBeUpdated.lastAction.result.isCreated = wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess;
					} else {
						//the index limit has been reached and the indexed file still exists, meaning that there is
						//a very large number of files having the same name
						buildIndexedNameReachedLimit(fileName);
						wrappedFileWhoseActionWillBeUpdated = new WrapperForDocumentFile(storage,
								null, wrappedFileWhoseActionWillBeUpdated.lastAction);
					}
				}
			}
		} else if (fileActionType == FileActionType.Delete) {
			// A successful delete counts as success. A missing file also counts as success, with
			// isFound left false.
			if (!wrappedFileWhoseActionWillBeUpdated.isNull() && wrappedFileWhoseActionWillBeUpdated.exists()) {
				wrappedFileWhoseActionWillBeUpdated.lastAction.result.isDeleted = wrappedFileWhoseActionWillBeUpdated.nativeFile().delete();
				wrappedFileWhoseActionWillBeUpdated.lastAction.result.isFound = true;
				//the purpose of this action has been accomplished if the file has been deleted
				wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess = wrappedFileWhoseActionWillBeUpdated.lastAction.result.isDeleted;
				Map<String, DocumentFile> mapFilesInFolderInCache = inMemoryCacheMapFolderToFiles.get(nativeFile());
				if (wrappedFileWhoseActionWillBeUpdated.lastAction.result.isDeleted && mapFilesInFolderInCache != null) {
					mapFilesInFolderInCache.remove(fileName);
				}
			} else {
				//the file does not exist anyway so the purpose of the delete action has been accomplished
				wrappedFileWhoseActionWillBeUpdated.lastAction.result.isSuccess = true;
			}
		}

		// Set again because the wrapper may have been replaced in the branches above.
		wrappedFileWhoseActionWillBeUpdated.lastAction.type = fileActionType;
		return wrappedFileWhoseActionWillBeUpdated;
	}

	/**
	 * A null parent, or a null or empty name, returns null without querying the provider.
	 */
	private DocumentFile findFile(DocumentFile parentDirectory, String fileName) {
		DocumentFile file = null;
		if (parentDirectory != null) {
			if (fileName != null && !fileName.isEmpty()) {
				file = parentDirectory.findFile(fileName);
			}
		}
		return file;
	}

	/**
	 * Metadata folders and files are ignored. A directory holding only such entries, or only
	 * subdirectories that are themselves empty by this rule, counts as empty. A null directory is
	 * not empty.
	 */
	private boolean isDirectoryConsideredEmpty(DocumentFile directory) {
		boolean isEmptyDirectory = false;
		if (directory != null) {
			isEmptyDirectory = true;
			DocumentFile[] list = directory.listFiles();
			for (DocumentFile file : list) {
				// Recursion stops at the first entry that makes the directory non-empty.
				if (!UFS.isFilenameReservedForMetadataFoldersOrMetadataFiles(file.getName())) {
					if (file.isDirectory()) {
						isEmptyDirectory = isDirectoryConsideredEmpty(file);
					} else {
						isEmptyDirectory = false;
					}
				}
				if (!isEmptyDirectory) {
					break;
				}
			}
		}
		return isEmptyDirectory;
	}

	public DocumentFile createCaseSensitiveDirectory(DocumentFile parentDirectory, String dirname)
	{
		DocumentFile documentFile = parentDirectory.createDirectory(dirname);

		/*
		On Android 11 (SDK 30) and newer, a directory created on removable storage is deleted
		and created again, so that it becomes case-sensitive.
		 */
		if ((documentFile != null) && storage.isRemovableLocalStorage() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
			// If the second createDirectory returns null, the method returns null and the first
			// directory has already been deleted.
			documentFile.delete();
			documentFile = parentDirectory.createDirectory(dirname);
		}

		return documentFile;
	}

	@Override
	public boolean delete() {
		if(!isNull())
			return nativeFile().delete();
		return false;
	}

	@Override
	public StoredFile createSelf() {
		// Returns this when the document already exists, has no existing parent, or could not be
		// created. A new wrapper is returned only around a document that was actually created.
		if(!isNull() && !exists()) {
			DocumentFile justCreatedFile = null;
			try {
				DocumentFile parentFile = nativeFile().getParentFile();
				if (parentFile != null && parentFile.exists()) {
					if(isDirectory()) {
						justCreatedFile = createCaseSensitiveDirectory(parentFile, getName());
					} else {
						justCreatedFile = parentFile.createFile("*/*", getName());
						// Only a created file is added to the parent's cache. Created directories
						// are not.
						addChildFileToCacheIfApplicable(parentFile, justCreatedFile);
					}
				}
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}

			if (justCreatedFile != null) {
				return new WrapperForDocumentFile(storage, justCreatedFile);
			}
		}

		return this;
	}
}
