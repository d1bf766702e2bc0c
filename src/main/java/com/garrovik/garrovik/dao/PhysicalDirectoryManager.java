/*
 * Keeps media folders in the database in step with real directories, and moves media files between
 * those directories. Create makes folder directories and can split slash-separated names into
 * nested group folders. Rename renames a folder's directory, or builds a new one, and then walks
 * the subtree through RenamePathAfterParentRename to rewrite child folder and media item paths.
 * TransferMediaItem moves, copies, duplicates or renames one file. Most operations branch three
 * ways: SAF when Saf.SafEnabled, File paths plus document files on Android 11 and above, and plain
 * File renames below that. The shared state is currentFolderAccess, which SelectFolderOfId fills
 * in and which CreateFileInCurrentFolder and the SAF rename read, so a folder has to be selected
 * before those calls.
 */
package com.garrovik.garrovik.dao;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.helper.CSVUtils;
import com.garrovik.garrovik.helper.Const;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.MediaTypeHelper;
import com.garrovik.garrovik.importer.ThumbnailInfo;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * One shared instance serves every caller, so one caller's folder selection replaces another's in
 * currentFolderAccess.
 */
public class PhysicalDirectoryManager {

    public static final PhysicalDirectoryManager Instance = new PhysicalDirectoryManager();
    /**
     * Holds the folder most recently chosen through SelectFolderOfId. It stays null until the
     * first selection; after that the same object is reused and its fields are overwritten.
     */
    private FolderAccess currentFolderAccess = null;
    /**
     * Running count that is never reset. Rename saves its value before moving items and compares
     * it afterwards, so only the difference has meaning.
     */
    private int failedMediaItemTransfers = 0;

    private PhysicalDirectoryManager() {
        //Don't allow multiple instances.
    }

    /**
     * The context is ignored; every call returns the same Instance.
     */
    public static PhysicalDirectoryManager GetInstance(Context _Context) {
        return Instance;
    }

    /**
     * When SLASH_BASED_FOLDERS_ENABLED is on and the cleaned name contains '/', each segment
     * becomes a nested folder. For "a/b/c", "a" and "b" are created or reused as group folders,
     * and "c" is created under "b" with the given emoji and group flag. The method returns "a",
     * and "c" is attached to it in askedToBeCreatedButUltimatelyCreatedAnotherFolder. For "a/b/",
     * split drops the trailing empty entry, so only "a" and "b" are made, both as group folders,
     * and the emoji is not used.
     */
    public MediaFolder Create(Context _Context, String name, String emoji, boolean IsGroupFolder, long parentId)
    {
        String processedName = name;

        if(AppPreferences.GetInstance(_Context).GetBool("SLASH_BASED_FOLDERS_ENABLED", false))
        {
            processedName = Utils.GetCleanPathFromFolderNameContainingSlashes(name);

            if(processedName.contains("/"))
            {
                boolean lastSlashIsntAtTheEndOfString = !processedName.endsWith("/");
                String[] names = processedName.split("/");

                // A name made only of slashes splits into an empty array and falls through to the
                // single-folder Create, where FilterOut turns each '/' into '_'.
                if(names.length > 0)
                {
                    MediaFolder result = null;

                    for(int i = 0, length = names.length; i < length; i++)
                    {
                        // When the name does not end in '/', the last segment is left out of this
                        // loop and created afterwards with the caller's emoji and group flag.
                        if(lastSlashIsntAtTheEndOfString)
                        {
                            if(i == length - 1)
                                break;
                        }

                        // Looks up a folder of that name under the current parent. An existing
                        // group folder is reused and marked; a missing folder or a simple folder
                        // leads to a new group folder, and uniqueAllowedFolderName gives it a
                        // suffix if the name is taken.
                        MediaFolder tempFolder = MediaDataSource.getInstance(_Context).GetFolderReal(names[i], true, parentId);

                        if(null == tempFolder || tempFolder.isSimpleFolder())
                            tempFolder = Create(_Context, names[i], "", true, parentId, false, null, null);
                        else
                            tempFolder.askedToBeCreatedButItWasAlreadyExisting = true;

                        // If a segment cannot be created, the chain stops there. If the first
                        // segment failed, result stays null and the method returns null.
                        if(tempFolder == null)
                        {
                            break;
                        }

                        // Only the top-most segment is returned, however deep the chain goes.
                        if(i == 0)
                        {
                            result = tempFolder;
                        }

                        // Moves the parent forward so the next segment nests inside this one.
                        parentId = tempFolder.getId();
                    }

                    if(null == result)
                    {
                        return null;
                    }
                    else if(lastSlashIsntAtTheEndOfString)
                    {
                        // Only this last folder gets dateModifiedIsNow true and so its metadata
                        // JSON. The intermediate segments were created with false.
                        result.askedToBeCreatedButUltimatelyCreatedAnotherFolder = Create(_Context, names[names.length - 1], emoji, IsGroupFolder, parentId, true, null, null);
                    }

                    return result;
                }
            }
        }

        // Without slash handling, or without a '/' in the name, exactly one folder is created.
        return Create(_Context, processedName, emoji, IsGroupFolder, parentId, true, null, null);
    }

    /**
     * Reuses a directory that already exists on disk. The emoji is empty and dateModifiedIsNow is
     * false, so no metadata JSON is written; the int parentId widens to long.
     */
    public MediaFolder CreateWhenRestoring(Context _Context, String name, boolean IsGroupFolder, int parentId, DocumentFile savedDocumentFile, File savedFile)
    {
        return Create(_Context, name, "", IsGroupFolder, parentId, false, savedDocumentFile, savedFile);
    }

    /**
     * Resolves or creates the folder's directory, inserts the database row and selects the new
     * folder. A saved DocumentFile or File is used as it is, and its last-modified time becomes
     * the date added. Otherwise a unique name is found under the parent and the directory is found
     * or created from the parent's tree path. If the directory cannot be confirmed, the failure is
     * reported and null is returned with no database row.
     */
    public MediaFolder Create(Context _Context, String name, String emoji, boolean IsGroupFolder, long parentId, boolean dateModifiedIsNow, DocumentFile savedDocumentFile, File savedFile)
    {
        // Assigned once on every path. It stays null when a saved directory is passed in and is
        // read only for the failure message.
        final String dirPath;

        File dirFile = null;
        DocumentFile dirDocumentFile = null;
        Uri dirUri = null;
        boolean result = false;
        String displayName = "";

        // Set only when restoring, so newly created folders pass null to setDateAdded.
        String dateModified = null;

        if(Saf.SafEnabled(_Context))
        {
            if(savedDocumentFile != null)
            {
                dirPath = null;
                dateModified = Utils.GetFileLastModifiedDateAsStringWithDefaultDateFormatExtended(_Context, savedDocumentFile.getUri());
                dirDocumentFile = savedDocumentFile;
            }
            else
            {
                MediaFolder medFolder = MediaFolder.getFromDBById(_Context, parentId);

                // The null argument means no folder is being renamed, so any existing folder with
                // this name under the parent forces a numbered variant.
                displayName = uniqueAllowedFolderName(_Context, name, parentId, null);

                // The parent's tree path is joined directly with the display name to form the
                // slash path handed to the directory lookup.
                dirPath = medFolder.getSlashBasedTreePathFromTreeRoot(_Context) + displayName;

                // The true flag asks the lookup to create missing directories. A null result
                // leaves result false and leads to the failure return.
                dirDocumentFile = Saf.GetInstance(_Context).FindDirTreePathFromRoot(_Context, dirPath, true);
            }

            if(dirDocumentFile != null)
            {
                //turn double-encoded slashes back into single-encoded ones
                dirUri = Uri.parse(dirDocumentFile.getUri().toString().replace("%252F","%2F"));

                // The stored real name is taken from the document on disk rather than from the
                // requested name, so both stay the same.
                displayName = dirDocumentFile.getName();

                result = true;
            }
        }
        else
        {
            if(savedFile != null)
            {
                dirPath = null;

                // Makes sure the saved directory exists before its modification date is read.
                Path.CreateDirectoryFileIfNotExisting(_Context, savedFile);

                dateModified = Utils.GetFileLastModifiedDateAsStringWithDefaultDateFormatExtended(_Context, Uri.parse(savedFile.getAbsolutePath()));

                dirFile = savedFile;
            }
            else
            {
                MediaFolder medFolder = MediaFolder.getFromDBById(_Context, parentId);

                displayName = uniqueAllowedFolderName(_Context, name, parentId, null);

                dirPath = medFolder.getSlashBasedTreePathFromTreeRoot(_Context) + displayName;

                dirFile = Path.GetDirectoryFileWithName(_Context, dirPath);
            }

            dirUri = Uri.parse(dirFile.getAbsolutePath());

            displayName = dirFile.getName();
            // In File mode, success is just whether the directory exists after the lookup.
            result = dirFile.exists();
        }



        if(result == false) //NOT created
        {
            GAT.SendExceptionEvent(new Exception("Failed creating folder directory: Saf.SafEnabled()=" + Saf.SafEnabled(_Context) + ", fullFolderPath=" + (dirPath == null ? "(null)" : dirPath)));

            return null;
        }

        final MediaFolder mediaFolder = new MediaFolder();

        mediaFolder.setRealName(displayName);
        // name holds the decoded form of the on-disk realName for display.
        mediaFolder.setName(decodeRealName(displayName));
        mediaFolder.setEmoji( (emoji == null ? "" : emoji) );
        if(IsGroupFolder)
            mediaFolder.setIsFolderGroup();
        mediaFolder.setParentId(parentId);
        mediaFolder.setPath(dirUri.toString());
        mediaFolder.setDateAdded(dateModified);

        // createFolder returns the stored folder with its id, which the next steps need.
        final MediaFolder createdMediaFolder = MediaDataSource.getInstance(_Context).createFolder(mediaFolder);

        // Selecting with create set to true makes the new folder current, so later
        // CreateFileInCurrentFolder calls write into it.
        SelectFolderOfId(_Context, createdMediaFolder.getId(), true);

        // Only user-created folders write their metadata JSON now; restored folders and
        // intermediate slash segments skip it.
        if(dateModifiedIsNow)
        {
            createdMediaFolder.saveMetadataToJsonFile(_Context);
        }

        return createdMediaFolder;
    }

    /**
     * Returns null for null. Otherwise it runs EncodeSpecialCharactersIfPresent and then
     * URI-decodes, giving the display form of an on-disk name.
     */
    public String decodeRealName(String realName)
    {
        return (realName != null ? Utils.WrapperForUriDecode(Utils.EncodeSpecialCharactersIfPresent(realName)) : null);
    }

    /**
     * Reads the last segment of the folder's stored path, URI-decoded under SAF because document
     * URIs encode it. If that differs from realName, both name and realName are set to it and
     * saved. It returns the on-disk name, or null when the context, folder or path is null.
     */
    public String CheckNameDiscrepancyOfFolder(Context _Context, MediaFolder mediaFolder)
    {
        String filename = null;

        if(mediaFolder != null && mediaFolder.getPath() != null && _Context != null)
        {
            if(Saf.SafEnabled(_Context))
            {
                filename = Utils.WrapperForUriDecode(Path.GetFilenameFromPathSaf(mediaFolder.getPath()));
            }
            else
            {
                filename = Path.GetFilenameFromPath(mediaFolder.getPath());
            }

            if(filename != null && !filename.equals(mediaFolder.getRealName()))
            {
                mediaFolder.setName(filename);
                mediaFolder.setRealName(filename);
                mediaFolder.updateInDB(_Context);
            }
        }

        return filename;
    }

    /**
     * Renames each direct child to its current name and parent. Each such Rename syncs the child's
     * name with disk, and its equal-name exit calls back here, so the sync goes down the whole
     * subtree.
     */
    private void CheckNameDiscrepanciesOfSubFoldersIfAny(Context _Context, MediaFolder folderToBeChecked)
    {
        if(_Context != null && folderToBeChecked != null)
        {
            List<MediaFolder> subFolders = MediaDataSource.getInstance(_Context).getDirectChildFolders(folderToBeChecked.getId());

            if(subFolders.size() > 0)
            {
                for(MediaFolder subfolder : subFolders)
                {
                    Rename(_Context, subfolder.getId(), subfolder.getName(), subfolder.getEmoji(), subfolder.getParentId());
                }
            }
        }
    }

    /**
     * Renaming to "<name> (copy)" first turns a case-only change such as "Photos" to "photos" into
     * two renames between names that differ in more than case.
     */
    private MediaFolder RenameToTemporaryName(Context _Context, Long folderToBeRenamedId, String nameToBeRenamedTo, String emoji, long newParentId)
    {
        return Rename(_Context, folderToBeRenamedId, nameToBeRenamedTo + " (copy)", emoji, newParentId);
    }

    /**
     * Changes a folder's emoji and name and may move it under newParentId, keeping disk and
     * database in step. The emoji is saved on its own, so a null name updates only the emoji. It
     * returns the folder, which may be a new object after a temporary rename, with the outcome in
     * renameSuccess. It returns null when the id is not in the database.
     */
    public MediaFolder Rename(Context _Context, Long folderToBeRenamedId, String nameToBeRenamedTo, String emoji, long newParentId)
    {
        MediaFolder folderToBeRenamed = MediaDataSource.getInstance(_Context).getFolderById(folderToBeRenamedId);

        if(_Context != null && folderToBeRenamed != null)
        {
            if(null != emoji && !emoji.equals(folderToBeRenamed.getEmoji()) )
            {
                folderToBeRenamed.setEmoji(emoji);
                folderToBeRenamed.updateInDB(_Context);
            }

            folderToBeRenamed.renameSuccess = false;

            if(nameToBeRenamedTo != null)
            {
                // Syncs the database with the directory's actual name first, so the checks below
                // compare against what is on disk.
                String nameToBeRenamedFrom = CheckNameDiscrepancyOfFolder(_Context, folderToBeRenamed);

                // Same name as on disk: no directory work is done, but subfolder names are still
                // synced before returning.
                if(nameToBeRenamedTo.equals(nameToBeRenamedFrom))
                {
                    folderToBeRenamed.renameSuccess = true;

                    CheckNameDiscrepanciesOfSubFoldersIfAny(_Context, folderToBeRenamed);

                    return folderToBeRenamed;
                }

                // Case-only change: the directory is first renamed to "<old> (copy)", and that
                // name becomes the source for the real rename.
                if(nameToBeRenamedTo.equalsIgnoreCase(nameToBeRenamedFrom))
                {
                    folderToBeRenamed = RenameToTemporaryName(_Context, folderToBeRenamedId, nameToBeRenamedFrom, emoji, newParentId);
                    nameToBeRenamedFrom = folderToBeRenamed.getRealName();
                }

                // Passing the folder itself lets it keep its own name without a suffix, unless
                // filtering changed the requested name.
                String uniquableName = uniqueAllowedFolderName(_Context, nameToBeRenamedTo, newParentId, folderToBeRenamed);

                // Filtering, truncating or suffixing can bring the target back to the current
                // name, in which case nothing on disk has to change.
                if(uniquableName.equals(nameToBeRenamedFrom))
                {
                    folderToBeRenamed.renameSuccess = true;

                    CheckNameDiscrepanciesOfSubFoldersIfAny(_Context, folderToBeRenamed);

                    return folderToBeRenamed;
                }

                // Repeats the case-only check for the normalized name, which can differ from the
                // one tested above.
                if(uniquableName.equalsIgnoreCase(nameToBeRenamedFrom))
                {
                    folderToBeRenamed = RenameToTemporaryName(_Context, folderToBeRenamedId, nameToBeRenamedFrom, emoji, newParentId);
                    nameToBeRenamedFrom = folderToBeRenamed.getRealName();
                }

                String newPath = null;
                String oldPath = null;
                String oldDirectoryNameReplaceRegex = null;
                //true when the content was moved into a newly created directory instead of renaming in place
                boolean newDirectoryCreated = false;

                // Reset because a temporary rename above may have set it to true for the
                // intermediate step.
                folderToBeRenamed.renameSuccess = false;

                boolean safEnabled = Saf.SafEnabled(_Context);

                // Computed before any path changes, so it points at the CSV in the old location,
                // which is copied to the new location later.
                final Uri mediaCSVUriOld = CSVUtils.GetUriOfMediaCSVFileForFolder(_Context, folderToBeRenamed, false);
                DocumentFile documentAnyway = null;

                if(safEnabled)
                {
                    DocumentFile parentDocumentFile = null;
                    // Below Android 11 the SAF directory is renamed in place. From Android 11 on,
                    // a new directory is created and its contents are moved by
                    // RenamePathAfterParentRename.
                    boolean lessThanAndroid11 = (Build.VERSION.SDK_INT < Build.VERSION_CODES.R);

                    newDirectoryCreated = !lessThanAndroid11;

                    // Selecting the folder fills currentFolderAccess.documentFile with its
                    // directory, from which the parent directory is taken.
                    SelectFolderOfId(_Context, folderToBeRenamedId);

                    if(currentFolderAccess != null && currentFolderAccess.documentFile != null)
                    {
                        parentDocumentFile = currentFolderAccess.documentFile.getParentFile();

                        if(parentDocumentFile != null)
                        {
                            // Keeps a handle on the old directory so it can be deleted once its
                            // contents have been moved into a new directory.
                            documentAnyway = parentDocumentFile.findFile(nameToBeRenamedFrom);

                            String tempNameToBeRenamedTo = uniquableName;

                            int counter = 2;
                            boolean renameSucceeded = false;

                            // A name can be used if nothing has it, or if the entry that has it
                            // can be deleted. Otherwise the next try is "name (2)", then "(3)",
                            // and so on while the counter stays below 1000. For example, an
                            // undeletable "Trips" leads to a try of "Trips (2)".
                            do
                            {
                                DocumentFile targetDirDocumentFile = parentDocumentFile.findFile(tempNameToBeRenamedTo);

                                boolean destinationDoesNotYetExist = (targetDirDocumentFile == null);

                                if(destinationDoesNotYetExist)
                                {
                                    renameSucceeded = true;
                                }
                                else
                                {
                                    renameSucceeded = FileHelper.TryDeleteByDocumentFile(_Context, targetDirDocumentFile);
                                }

                                if(!renameSucceeded)
                                {
                                    tempNameToBeRenamedTo = uniquableName + " (" + counter + ")";
                                }
                            }
                            while(!renameSucceeded && ++counter < 1000);

                            if(renameSucceeded)
                            {
                                if(lessThanAndroid11)
                                {
                                    // Only below Android 11 is the document renamed in place. On
                                    // newer versions renameSucceeded stays true and the else
                                    // branch creates the directory.
                                    renameSucceeded = currentFolderAccess.documentFile.renameTo(tempNameToBeRenamedTo);
                                }

                                if(lessThanAndroid11 && renameSucceeded)
                                {
                                    // After renameTo the document's URI changes, so the stored URI
                                    // and the folder path are refreshed from it.
                                    currentFolderAccess.documentUri = currentFolderAccess.documentFile.getUri();
                                    newPath = currentFolderAccess.documentUri.toString();
                                    folderToBeRenamed.setPath(newPath);
                                    folderToBeRenamed.renameSuccess = true;
                                }
                                else //Android 11+ or failed in-place rename: create the target directory instead
                                {
                                    // Creates an empty directory under the chosen name. Its
                                    // content is filled in later by RenamePathAfterParentRename,
                                    // and the old directory is removed at the end.
                                    DocumentFile newDir = Saf.GetInstance(_Context).createDirectory(_Context, parentDocumentFile, tempNameToBeRenamedTo);
                                    if(newDir != null)
                                    {
                                        newPath = newDir.getUri().toString();
                                        folderToBeRenamed.setPath(newPath);
                                        folderToBeRenamed.renameSuccess = true;
                                    }

                                    // Set even when createDirectory returned null. In that case
                                    // renameSuccess stays false and none of the follow-up work
                                    // runs.
                                    newDirectoryCreated = true;
                                }
                            }
                        }
                    }
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    Exception exp;

                    try
                    {
                        oldPath = folderToBeRenamed.getRealName();
                        // Despite its name, this holds the new parent's tree path, which is used
                        // as the prefix for the target directory.
                        oldDirectoryNameReplaceRegex = MediaFolder.getFromDBById(_Context, newParentId).getSlashBasedTreePathFromTreeRoot(_Context);
                        // The old directory is reached through the folder's stored home document.
                        // It is deleted at the end only if every item moved.
                        documentAnyway = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(_Context, folderToBeRenamed);

                        if(documentAnyway != null && documentAnyway.exists())
                        {
                            MediaFolder parent = null;
                            // A parent id of 0 leaves parent null when the parent document is
                            // looked up.
                            if(newParentId != 0)
                            {
                                parent = MediaDataSource.getInstance(_Context).getFolderById(newParentId);
                            }

                            DocumentFile parentDocumentFile = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(_Context, parent);

                            int counter = 2;
                            String tempNameToBeRenamedTo = uniquableName;
                            File targetDirFile;
                            boolean renameSucceeded = false;

                            do
                            {
                                // A missing target directory is created with LocalMkDirs. An
                                // existing one is reused when no parent document is available, and
                                // otherwise it must be deletable through its document. If it
                                // cannot be used, the next numbered variant is tried.
                                targetDirFile = Path.GetDirectoryFileWithName(_Context, oldDirectoryNameReplaceRegex + tempNameToBeRenamedTo, false);

                                if(targetDirFile != null)
                                {
                                    boolean destinationDoesNotYetExist = false;
                                    boolean destinationFolderExists = targetDirFile.exists();

                                    if(!destinationFolderExists)
                                    {
                                        destinationDoesNotYetExist = true;
                                        Utils.LocalMkDirs(targetDirFile);
                                    }
                                    else
                                    {
                                        if(parentDocumentFile == null)
                                        {
                                            destinationDoesNotYetExist = true;
                                        }
                                        else
                                        {
                                            DocumentFile targetDirDocumentFile = parentDocumentFile.findFile(tempNameToBeRenamedTo);
                                            destinationDoesNotYetExist = FileHelper.TryDeleteByDocumentFile(_Context, targetDirDocumentFile, false);
                                        }
                                    }

                                    if(destinationFolderExists && !destinationDoesNotYetExist)
                                    {
                                        tempNameToBeRenamedTo = uniquableName + " (" + counter + ")";
                                    }
                                    else
                                    {
                                        renameSucceeded = true;
                                    }
                                }
                            }
                            while(targetDirFile != null && !renameSucceeded && ++counter < 1000);

                            if(renameSucceeded)
                            {
                                // Only the path changes here; the items are moved into the new
                                // directory later by RenamePathAfterParentRename.
                                newPath = targetDirFile.getAbsolutePath();
                                folderToBeRenamed.setPath(newPath);
                                folderToBeRenamed.renameSuccess = true;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        exp = e;

                        GAT.SendExceptionEvent(exp);
                    }

                    // This branch always counts as a new directory, even after an exception, so
                    // the follow-up step moves the files.
                    newDirectoryCreated = true;
                }
                else //renaming for File
                {
                    Exception exp;
                    File targetDirFile;

                    try
                    {
                        oldPath = folderToBeRenamed.getRealName();
                        oldDirectoryNameReplaceRegex = folderToBeRenamed.getParent(_Context).getSlashBasedTreePathFromTreeRoot(_Context);
                        // The old directory is rebuilt from the folder's parent tree path plus its
                        // current real name. Nothing happens if that directory does not exist.
                        File dirFile = Path.GetDirectoryFileWithName(_Context, oldDirectoryNameReplaceRegex + oldPath, false);

                        if(dirFile != null && dirFile.exists())
                        {
                            boolean renameSucceeded = false;
                            int counter = 2;
                            targetDirFile = Path.GetDirectoryFileWithName(_Context, oldDirectoryNameReplaceRegex + uniquableName, false);

                            // A missing target is created first and the folder is then renamed
                            // onto the new empty directory. An existing target is used only when
                            // it has no children. Otherwise the method tries to delete the target
                            // in two steps and renames again. If that fails too, it moves on to
                            // "name (2)", "name (3)" and so on.
                            while(targetDirFile != null && !renameSucceeded && counter < 1000)
                            {
                                boolean destinationFolderExists = targetDirFile.exists();
                                boolean destinationDoesNotYetExist = false;

                                if(!destinationFolderExists)
                                {
                                    destinationDoesNotYetExist = true;

                                    destinationFolderExists = Utils.LocalMkDirs(targetDirFile);
                                }
                                else
                                {
                                    File[] children = targetDirFile.listFiles();

                                    destinationDoesNotYetExist = children == null || children.length == 0;
                                }

                                if(destinationFolderExists && destinationDoesNotYetExist)
                                {
                                    renameSucceeded = dirFile.renameTo(targetDirFile);
                                }

                                if(!renameSucceeded)
                                {
                                    destinationDoesNotYetExist = FileHelper.TryDeleteByFile(_Context, targetDirFile, false);

                                    if(destinationDoesNotYetExist)
                                    {
                                        destinationDoesNotYetExist = FileHelper.TryDeleteByFile(_Context, targetDirFile);
                                    }

                                    if(destinationDoesNotYetExist)
                                    {
                                        renameSucceeded = dirFile.renameTo(targetDirFile);
                                    }

                                    if(!renameSucceeded)
                                    {
                                        targetDirFile = Path.GetDirectoryFileWithName(_Context, oldDirectoryNameReplaceRegex + uniquableName + " (" + counter + ")", false);
                                        counter++;
                                    }
                                }
                            }

                            if(renameSucceeded)
                            {
                                // The path is stored without the content-provider prefix. In this
                                // branch newDirectoryCreated stays false, so child paths are only
                                // rewritten, not copied.
                                newPath = Utils.PathWithoutFileContentProvider(targetDirFile.getAbsolutePath());
                                folderToBeRenamed.setPath(newPath);
                                folderToBeRenamed.renameSuccess = true;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        exp = e;

                        GAT.SendExceptionEvent(exp);
                    }
                }

                // Everything below runs only after the directory rename or creation worked, and
                // any exception is reported instead of thrown.
                if(folderToBeRenamed.renameSuccess)
                {
                    try
                    {
                        //let's use the real folder name now (table folder.name + table folder.realName)
                        String newNameToBeRenamedFrom = CheckNameDiscrepancyOfFolder(_Context, folderToBeRenamed);

                        folderToBeRenamed.setName(newNameToBeRenamedFrom);
                        folderToBeRenamed.setRealName(newNameToBeRenamedFrom);
                        folderToBeRenamed.updateInDB(_Context);

                        // Saves the failure counter so any item that fails to transfer during the
                        // subtree walk, including nested calls, can be detected.
                        final int failuresBefore = failedMediaItemTransfers;
                        RenamePathAfterParentRename(_Context, folderToBeRenamed, safEnabled, newDirectoryCreated);
                        // If any item stayed behind, the old directory is kept so that item's file
                        // is not deleted with it.
                        final boolean keepOldDirectory = failedMediaItemTransfers != failuresBefore;

                        if(newDirectoryCreated)
                        {
                            // A new directory starts empty, so the folder's metadata JSON is
                            // written into it again.
                            folderToBeRenamed.saveMetadataToJsonFile(_Context);
                        }

                        final Uri mediaCSVUriNew;

                        // Only simple folders get their media CSV carried over: it is copied from
                        // the old URI to the new one, or, if either URI is missing, rebuilt in the
                        // background from the database.
                        if(newDirectoryCreated && folderToBeRenamed.isSimpleFolder())
                        {
                            mediaCSVUriNew = CSVUtils.GetUriOfMediaCSVFileForFolder(_Context, folderToBeRenamed, true);

                            if(mediaCSVUriOld != null && mediaCSVUriNew != null)
                            {
                                FileHelper.CopyByUri(_Context, mediaCSVUriOld, mediaCSVUriNew);
                            }
                            else
                            {
                                // The runnable works on a fresh copy of the folder from the
                                // database rather than on the object this method keeps changing.
                                MediaFolder folderToBeRenamedCopyForListener = MediaDataSource.getInstance(_Context).getFolderById(folderToBeRenamedId);

                                Utils.StartRunnable(
                                        () ->
                                        {
                                            CSVUtils.SaveListOfMediaItemsMetaToFolderMediaCSVFile(_Context, folderToBeRenamedCopyForListener, null, true);
                                        }
                                );
                            }
                        }

                        // The old directory is removed only after everything above has run and
                        // every media item reached its new location. An
                        // in-place SAF rename below Android 11 leaves newDirectoryCreated false,
                        // so the renamed directory is kept.
                        if(safEnabled)
                        {
                            if(newDirectoryCreated && documentAnyway != null && !keepOldDirectory)
                            {
                                FileHelper.TryDeleteByDocumentFile(_Context, documentAnyway);
                            }
                        }
                        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        {
                            // These values are set only if the try block got as far as computing
                            // them, so the old directory is deleted only when it was actually
                            // found.
                            if(oldDirectoryNameReplaceRegex != null && oldPath != null && documentAnyway != null && !keepOldDirectory)
                            {
                                FileHelper.TryDeleteByDocumentFile(_Context, documentAnyway);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
        }

        return folderToBeRenamed;
    }

    /**
     * Walks the subtree below a folder that was renamed or moved and updates the child paths. Each
     * child folder is first synced with Rename, then given a path under the parent's new path, and
     * then visited recursively. Media items are handled in the else branch, that is, only for
     * folders with no child folders. On the SAF and Android 11+ paths a failed item move keeps the
     * old path and increases failedMediaItemTransfers.
     */
    void RenamePathAfterParentRename(Context _Context, MediaFolder parentFolder, boolean safEnabled, boolean newDirectoryCreated)
    {
        List<MediaFolder> children = MediaDataSource.getInstance(_Context).getDirectChildFolders(parentFolder.getId());

        if(children.size() > 0)
        {
            for(MediaFolder child : children)
            {
                // The child's name usually equals its on-disk name, so this Rename typically takes
                // its early exit and syncs names down the subtree. The path rewrite below does the
                // relocation.
                Rename(_Context, child.getId(), child.getName(), child.getEmoji(), child.getParentId());

                if(safEnabled)
                {
                    // Builds the child's document URI from the parent's URI, an encoded separator
                    // and the encoded real name. For example, a parent ending in "%2FTrips" and a
                    // child "Rome" give "...%2FTrips%2FRome".
                    child.setPath(Utils.PathWithoutFileContentProvider(parentFolder.getPath() + "%2F" + Uri.encode(child.getRealName())));

                    child.updateInDB(_Context);
                    if(newDirectoryCreated)
                    {
                        // When the parent was recreated, the child's directory has to be created
                        // inside the new tree (the lookup uses create set to true) and its
                        // metadata JSON written there.
                        final String pathToBeCreated = Utils.DecodeSpecialCharactersIfPresent(parentFolder.getSlashBasedTreePathFromTreeRoot(_Context)) + child.getRealName();
                        Saf.GetInstance(_Context).FindDirTreePathFromRoot(_Context, pathToBeCreated, true);

                        child.saveMetadataToJsonFile(_Context);
                    }
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    // Uses the child's directory if it already exists under its parent's tree
                    // path. Otherwise the path is built from the parent's stored path and the
                    // directory is created.
                    File dirToBeRenamed = Path.GetDirectoryFileWithName(_Context, child.getParent(_Context).getSlashBasedTreePathFromTreeRoot(_Context) + child.getRealName());
                    String newPath;

                    if(dirToBeRenamed.exists())
                    {
                        Uri currentDirPath = Uri.parse(dirToBeRenamed.getAbsolutePath());

                        newPath = currentDirPath.toString();
                    }
                    else
                    {
                        newPath = parentFolder.getPath() + "/" + child.getRealName();

                        Utils.LocalMkDirs(new File(newPath));
                    }

                    child.setPath(Utils.PathWithoutFileContentProvider(newPath));
                    child.updateInDB(_Context);
                    child.saveMetadataToJsonFile(_Context);
                }
                else //File
                {
                    // Below Android 11 the whole directory was already moved by File.renameTo, so
                    // only the stored path string changes.
                    child.setPath(Utils.PathWithoutFileContentProvider(parentFolder.getPath() + "/" + child.getRealName()));
                    child.updateInDB(_Context);
                }

                //call recursive so the "children of children" can be renamed as well
                RenamePathAfterParentRename(_Context, child, safEnabled, newDirectoryCreated);
            }
        }
        else
        {
            // Only folders without child folders reach this branch. Each item's path is moved
            // under the parent's new path.
            List<MediaItem> mediaItems = parentFolder.getAllMediaItems(_Context);

            for(MediaItem mediaItem : mediaItems)
            {
                String pathParent = mediaItem.getPath();
                String newPath;

                if(safEnabled)
                {
                    String filename = Path.GetFilenameFromPathSaf(pathParent);

                    // The new item URI is the folder URI, an encoded separator and the item's file
                    // name. Without a new directory, which is the in-place SAF rename, the file
                    // already sits in the renamed directory, so only this string changes.
                    newPath = Utils.PathWithoutFileContentProvider(parentFolder.getPath() + "%2F" + filename);

                    if(newDirectoryCreated)
                    {
                        try
                        {
                            final String pathToBeCreated = Utils.DecodeSpecialCharactersIfPresent(parentFolder.getSlashBasedTreePathFromTreeRoot(_Context));
                            final DocumentFile dirToBeCreated = Saf.GetInstance(_Context).FindDirTreePathFromRoot(_Context, pathToBeCreated, true);

                            // An empty target file is created first if it is missing, so the copy
                            // below has a document to write into.
                            if(dirToBeCreated != null && dirToBeCreated.findFile(Utils.WrapperForUriDecode(filename)) == null)
                            {
                                dirToBeCreated.createFile(mediaItem.getMimeType(), Utils.WrapperForUriDecode(filename));
                            }

                            final Uri oldZero = Uri.parse(Utils.PathWithoutFileContentProvider(pathParent));

                            final Uri zero = Uri.parse(newPath);

                            // The source is deleted only after the copy succeeds. On failure the
                            // item keeps its old path and the failure is counted, which stops
                            // Rename from deleting the old directory.
                            if(FileHelper.CopyByUri(_Context, oldZero, zero, true, true))
                            {
                                FileHelper.TryDeleteByPath(_Context, pathParent);
                            }
                            else
                            {
                                newPath = mediaItem.getPath();
                                failedMediaItemTransfers++;
                            }
                        }
                        catch(IOException e)
                        {
                            GAT.SendExceptionEvent(e);
                            newPath = mediaItem.getPath();
                            failedMediaItemTransfers++;
                        }
                    }
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    // A match on Const.garrovikDirInternal marks a content-provider style path.
                    // Filename parsing and the prefix of the folder path differ for that form.
                    int indexGarrovikDir = pathParent.lastIndexOf(Const.garrovikDirInternal);

                    final String filename;
                    final String parentFolderPath;

                    //isFileContentProviderPath
                    if(indexGarrovikDir != -1)
                    {
                        filename = Path.GetFilenameFromPathSaf(pathParent);
                        parentFolderPath = Utils.PathWithFileContentProviderIfNone(parentFolder.getPath());
                    }
                    else
                    {
                        filename = Path.GetFilenameFromPath(pathParent);
                        parentFolderPath = Utils.PathWithoutFileContentProvider(parentFolder.getPath());
                    }

                    // Items missing from disk skip the move, but their path is still rewritten so
                    // the row follows the folder.
                    if(mediaItem.existsInFileSystem(_Context))
                    {
                        pathParent = Utils.PathWithoutFileContentProvider(mediaItem.getPath());

                        boolean unDecodablePartFoundInGivenPath = false;
                        String existingParentFolderPath = parentFolderPath;

                        // Encodes special characters and then decodes. If raw special characters
                        // remain, the encoded form is used and the flag is set, so the File object
                        // later gets the decoded path.
                        existingParentFolderPath = Utils.WrapperForUriDecode(Utils.EncodeSpecialCharactersIfPresent(existingParentFolderPath));

                        if(Utils.ContainsUnEncodedSpecialCharacters(existingParentFolderPath))
                        {
                            unDecodablePartFoundInGivenPath = true;
                            existingParentFolderPath = Utils.EncodeSpecialCharactersIfPresent(existingParentFolderPath);
                        }

                        String encodedFilename = Utils.WrapperForUriDecode(Utils.EncodeSpecialCharactersIfPresent(filename));
                        String originalFullNewPath;

                        if(Utils.ContainsUnEncodedSpecialCharacters(encodedFilename))
                        {
                            encodedFilename = Utils.EncodeSpecialCharactersIfPresent(encodedFilename);
                            unDecodablePartFoundInGivenPath = true;
                        }

                        originalFullNewPath = newPath = existingParentFolderPath + "/" + encodedFilename;

                        // If another item already has this path in the database, the last segment
                        // is replaced with a name from UniqueFilenameInFolder.
                        if(MediaDataSource.getInstance(_Context).getMediaByPath(_Context, newPath) != null)
                        {
                            newPath = originalFullNewPath.replace("/" + Path.GetFilenameFromUri(_Context, Uri.parse(Utils.PathWithoutFileContentProvider(newPath))), "/" + UniqueFilenameInFolder(_Context, newPath, parentFolder.getId(), unDecodablePartFoundInGivenPath));
                        }

                        // Content-provider paths are copied and the source deleted afterwards;
                        // plain paths are moved with File.renameTo on decoded paths.
                        if(indexGarrovikDir != -1)
                        {
                            try
                            {
                                final Uri one = Uri.parse(pathParent);
                                final Uri two = Uri.parse(newPath);

                                if(FileHelper.CopyByUri(_Context, one, two, true, true))
                                {
                                    FileHelper.TryDeleteByPath(_Context, pathParent);
                                }
                                else
                                {
                                    newPath = mediaItem.getPath();
                                    failedMediaItemTransfers++;
                                }
                            }
                            catch(IOException e)
                            {
                                GAT.SendExceptionEvent(e);
                                newPath = mediaItem.getPath();
                                failedMediaItemTransfers++;
                            }
                        }
                        else
                        {
                            pathParent = Utils.WrapperForUriDecode(pathParent);

                            final java.io.File fileSource = new java.io.File(pathParent);

                            java.io.File fileDestination;

                            if(!unDecodablePartFoundInGivenPath)
                            {
                                fileDestination = new java.io.File(newPath);
                            }
                            else
                            {
                                fileDestination = new java.io.File(Utils.DecodeSpecialCharactersIfPresent(newPath));
                            }

                            if(!fileSource.renameTo(fileDestination))
                            {
                                newPath = mediaItem.getPath();
                                failedMediaItemTransfers++;
                            }
                        }
                    }
                    else
                    {
                        // No file to move, so the path is only rewritten under the folder's new
                        // location.
                        newPath = parentFolderPath + "/" + filename;
                    }
                }
                else
                {
                    String filename = Path.GetFilenameFromPath(pathParent);
                    // Below Android 11 the files already moved with their directory, so the new
                    // path is built as a string with the content-provider prefix added if missing.
                    newPath = Utils.PathWithFileContentProviderIfNone(Utils.EncodeSpecialCharactersIfPresent(parentFolder.getPath()) + "/" + filename);
                }

                mediaItem.setPath(newPath);

                // Only the path column is written, which leaves the item's other stored fields
                // alone.
                mediaItem.updateInDB(_Context, "path");
            }
        }
    }

    /**
     * Each Uri carries a media item id as text. For example, Uri "42" means item 42. Entries that
     * are null, non-numeric or unknown are skipped, and an error is reported for non-numeric ones.
     * The loop sits between the start and end notifications of a mass update, and afterwards the
     * list of every item that was found, whether or not its transfer worked, is passed on for
     * metadata tracking. The return value counts the successful transfers.
     */
    public int TransferMediaItems(Context _Context, ArrayList<Uri> mediaItemsUriIds, long newFolderId, TransferAction action)
    {
        int transferCount = 0;

        if(_Context != null && mediaItemsUriIds != null)
        {
            MediaDataSource.NotifyAboutStartOfMassUpdateOfMediaItems();

            List<MediaItem> mediaItemsAffected = new ArrayList<>();
            MediaItem mediaItem;

            for(Uri uri : mediaItemsUriIds)
            {
                if(uri == null)
                {
                    continue;
                }

                long mediaItemId = -1;

                try
                {
                    // A parse failure leaves the id at -1, so the check below skips this entry.
                    mediaItemId = Long.parseLong(uri.toString());
                }
                catch(Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }

                if(mediaItemId > -1)
                {
                    if((mediaItem = MediaDataSource.getInstance(_Context).getMediaById(mediaItemId)) != null)
                    {
                        mediaItemsAffected.add(mediaItem);

                        if(TransferMediaItem(_Context, mediaItem, newFolderId, action) != null)
                        {
                            transferCount++;
                        }
                    }
                }
            }

            MediaDataSource.NotifyAboutEndOfMassUpdateOfMediaItems();

            MediaDataSource.trackMediaListMetadataChangesAfterMassUpdateOfMediaItems(_Context, null, mediaItemsAffected, true);
        }

        return transferCount;
    }

    /**
     * The new name travels to TransferMediaItem in the item's field and stays set afterwards. The
     * target folder is the item's own folder, so the rename stays within it.
     */
    public boolean RenameMediaItem(Context _Context, MediaItem mediaItem, String renameTo)
    {
        mediaItem.newNameForActionRename = renameTo;

        return (TransferMediaItem(_Context, mediaItem, mediaItem.getFolderID(), TransferAction.Rename) == null ? false : true);
    }

    /**
     * Checks the request, builds the destination path for the active storage mode, does the file
     * operation, then updates the item's metadata and database row. Moves and renames update the
     * existing row; copies and duplicates insert a row built from this same object. It returns the
     * changed item on success and null otherwise, including when the file is not on disk.
     */
    public MediaItem TransferMediaItem(Context _Context, MediaItem mediaItem, long newFolderId, TransferAction action)
    {
        if(_Context == null || mediaItem == null || !(action.isMove() || action.isRename() || action.isCopy() || action.isDuplicate()))
        {
            return null;
        }

        String renameTo = mediaItem.newNameForActionRename;
        boolean renameCanBePerformed = false;

        // A rename is accepted only with a non-empty name and only inside the item's current
        // folder.
        if(action.isRename() && renameTo != null && !renameTo.isEmpty() && mediaItem.getFolderID() == newFolderId)
        {
            renameTo = FilterOut(renameTo);

            if(renameTo != null && !renameTo.isEmpty())
            {
                final String pathOld = mediaItem.getPath();
                String filenameOld = "";
                String filenameOldExtPart = "";

                if(pathOld != null)
                {
                    filenameOld = Path.GetFilenameFromPath(Utils.WrapperForUriDecode(pathOld));
                    filenameOldExtPart = Path.GetFilenameWithoutExtensionFromPath(filenameOld);
                }

                String filenameOldExtension = Path.GetExtensionFromFilename(filenameOld);
                String filenameNewExtension = Path.GetExtensionFromFilename(renameTo);

                // A requested extension that matches the old one, ignoring case, is removed,
                // because every branch adds the old extension back later. For old "beach.jpg" and
                // request "sunset.JPG" the base becomes "sunset"; a request of "sunset.png" keeps
                // "sunset.png" as the base.
                if(filenameOldExtension.equalsIgnoreCase(filenameNewExtension))
                {
                    renameTo = Path.GetFilenameWithoutExtensionFromPath(renameTo);
                }

                // The comparison ignores case, so a rename that changes only letter case counts as
                // no change and is refused.
                boolean nothingChanged = (renameTo.equalsIgnoreCase(filenameOldExtPart) || renameTo.equalsIgnoreCase(filenameOld) ||
                                          renameTo.equalsIgnoreCase(Utils.WrapperForUriDecode(filenameOldExtPart)) || renameTo.equalsIgnoreCase(Utils.WrapperForUriDecode(filenameOld)));

                if(!nothingChanged)
                {
                    renameCanBePerformed = true;
                }
            }
        }

        // A refused rename returns null before touching the disk or the database.
        if(action.isRename() && !renameCanBePerformed)
        {
            return null;
        }

        boolean success = false;

        final PhysicalDirectoryManager instance = GetInstance(_Context);

        // Makes the destination folder current, creating its directory if needed. The SAF rename
        // below looks up the old file in currentFolderAccess.documentFile, which for a rename is
        // the item's own folder.
        instance.SelectFolderOfId(_Context, newFolderId, true);

        MediaFolder folderNew = MediaDataSource.getInstance(_Context).getFolderById(newFolderId);

        String newPath = null;
        String path = folderNew.getPath();

        if(Saf.SafEnabled(_Context))
        {
            final String pathOld = mediaItem.getPath();

            if(pathOld != null)
            {
                String filenameOld = Path.GetFilenameFromPathSaf(pathOld);
                String renameToSpecialChars = Utils.EncodeSpecialCharactersIfPresent(renameTo);

                // Renames keep the old extension: the encoded new base plus the extension from the
                // old file name.
                newPath = path + "%2F" + (!action.isRename() ? filenameOld : (renameToSpecialChars + Path.GetExtensionFromFilename(filenameOld)));

                newPath = Utils.PathWithoutFileContentProvider(newPath);

                String mimeType = mediaItem.getMimeType();

                if(mediaItem.existsInFileSystem(_Context))
                {
                    Uri fileUri = null;

                    try
                    {
                        // Only the file name comes back, made unique in the destination through
                        // Saf.VerifyUniqueName.
                        String filenameTemp = UniqueFilenameInFolder(_Context, newPath, newFolderId, false);

                        final Uri pathOlderUri = Uri.parse(pathOld);

                        if(action.isRename())
                        {
                            try
                            {
                                // Tries an in-place rename of the document in the current folder
                                // first, which avoids copying the data.
                                DocumentFile filenameOldDocumentFile = currentFolderAccess.documentFile.findFile(Utils.WrapperForUriDecode(filenameOld));

                                if(filenameOldDocumentFile != null)
                                {
                                    success = filenameOldDocumentFile.renameTo(filenameTemp);

                                    if(success)
                                    {
                                        fileUri = filenameOldDocumentFile.getUri();
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                            }
                        }

                        //fall back to creating a new file and copying the content over
                        if(!success)
                        {
                            // If no in-place rename happened, a new file is created in the current
                            // folder and the data copied into it. The source is deleted only for
                            // move and rename, so copies and duplicates keep it.
                            fileUri = CreateFileInCurrentFolder(_Context, mimeType, filenameTemp);

                            success = FileHelper.CopyByUri(_Context, pathOlderUri, fileUri, true, true);

                            if(success && action.isMoveOrRename())
                            {
                                FileHelper.TryDeleteByUri(_Context, pathOlderUri);
                            }
                        }

                        // CreateFileInCurrentFolder returns null when it fails, which cancels a
                        // copy that reported success.
                        if(fileUri == null)
                        {
                            success = false;
                        }

                        if(success)
                        {
                            mediaItem.setPath(fileUri.toString());
                        }
                    }
                    catch(IOException e)
                    {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            final String pathOld = mediaItem.getPath();

            int indexGarrovikDir = pathOld.lastIndexOf(Const.garrovikDirInternal);
            String filename;
            final String fullFolderPath;

            // Paths containing Const.garrovikDirInternal are content-provider paths and use the
            // SAF-style file name parsing and a folder path with the prefix added.
            if(indexGarrovikDir != -1) //isFileContentProviderPath
            {
                if(!action.isRename())
                {
                    filename = Path.GetFilenameFromPathSaf(pathOld);
                }
                else
                {
                    filename = renameTo + Path.GetExtensionFromPathSaf(pathOld);
                }

                fullFolderPath = Utils.PathWithFileContentProviderIfNone(path);
            }
            else
            {
                if(!action.isRename())
                {
                    filename = Path.GetFilenameFromPath(pathOld);
                }
                else
                {
                    filename = renameTo + Path.GetExtensionFromPath(pathOld);
                }

                fullFolderPath = Utils.PathWithoutFileContentProvider(path);
            }

            if(mediaItem.existsInFileSystem(_Context))
            {
                String pathOldAdjusted = Utils.PathWithoutFileContentProvider(pathOld);

                boolean unDecodablePartFoundInGivenPath = false;
                String fullFolderPathAdjusted = fullFolderPath;

                // The folder path is normalized like the file name: encode and decode, then
                // re-encode and set the flag if raw special characters remain.
                fullFolderPathAdjusted = Utils.WrapperForUriDecode(Utils.EncodeSpecialCharactersIfPresent(fullFolderPathAdjusted));

                if(Utils.ContainsUnEncodedSpecialCharacters(fullFolderPathAdjusted))
                {
                    unDecodablePartFoundInGivenPath = true;
                    fullFolderPathAdjusted = Utils.EncodeSpecialCharactersIfPresent(fullFolderPathAdjusted);
                }

                // Names taken from existing paths are decoded; a rename name with raw special
                // characters is encoded and flagged instead.
                if(!action.isRename())
                {
                    filename = Utils.WrapperForUriDecode(filename);
                }
                else if(Utils.ContainsUnEncodedSpecialCharacters(filename))
                {
                    unDecodablePartFoundInGivenPath = true;
                    filename = Utils.EncodeSpecialCharactersIfPresent(filename);
                }

                newPath = fullFolderPathAdjusted + "/" + filename;

                // If the unique name still has raw special characters, its encoded form goes into
                // the path, and renameTo below gets the decoded form.
                final String filenameUniq = UniqueFilenameInFolder(_Context, newPath, newFolderId, unDecodablePartFoundInGivenPath);
                String filenameUniqOriginal = filenameUniq;
                boolean filenameUniqEncoded = false;

                if(Utils.ContainsUnEncodedSpecialCharacters(filenameUniq))
                {
                    unDecodablePartFoundInGivenPath = true;
                    filenameUniqEncoded = true;
                    filenameUniqOriginal = Utils.EncodeSpecialCharactersIfPresent(filenameUniq);
                }

                newPath = newPath.replace("/" + filename, "/" + filenameUniqOriginal);

                if(indexGarrovikDir != -1) //isFileContentProviderPath
                {
                    if(action.isRename())
                    {
                        DocumentFile filenameOldDocumentFile = null;

                        try
                        {
                            // The old file's document is looked up through the folder's stored
                            // home URI, so it can be renamed in place.
                            filenameOldDocumentFile = Utils.GetDocumentFileFromMediaFolderFromStoredHomeUri(_Context, folderNew, Utils.WrapperForUriDecode(Path.GetFilenameFromPathSaf(pathOldAdjusted)));

                            if(filenameOldDocumentFile != null)
                            {
                                String tempPath = newPath;

                                success = filenameOldDocumentFile.renameTo(filenameUniqEncoded ? Utils.DecodeSpecialCharactersIfPresent(filenameUniqOriginal) : filenameUniqOriginal);

                                if(success)
                                {
                                    tempPath = filenameOldDocumentFile.getUri().toString();
                                }

                                // newPath becomes the renamed document's URI only if the rename
                                // worked. Otherwise the computed path stays for the copy fallback.
                                newPath = tempPath;
                            }
                        }
                        catch(Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }

                    if(!success)
                    {
                        try
                        {
                            final Uri one = Uri.parse(pathOldAdjusted);
                            final Uri two = Uri.parse(newPath);

                            if((success = FileHelper.CopyByUri(_Context, one, two, true, true)))
                            {
                                if(action.isMoveOrRename())
                                {
                                    FileHelper.TryDeleteByPath(_Context, pathOldAdjusted);
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }

                    if(success)
                    {
                        mediaItem.setPath(newPath);
                    }
                }
                else
                {
                    pathOldAdjusted = Utils.WrapperForUriDecode(pathOldAdjusted);
                    // The File object gets the decoded path when an encoded part had to be kept.
                    // The stored path is encoded again on success.
                    String pathToBeCreated = (!unDecodablePartFoundInGivenPath ? newPath : Utils.DecodeSpecialCharactersIfPresent(newPath));

                    final java.io.File fileSource = new java.io.File(pathOldAdjusted);
                    final java.io.File fileDestination = new java.io.File(pathToBeCreated);

                    try
                    {
                        if(action.isMoveOrRename())
                        {
                            // Moves and renames use File.renameTo; copies and duplicates copy the
                            // data and keep the source.
                            success = fileSource.renameTo(fileDestination);
                        }
                        else
                        {
                            success = FileHelper.CopyFile(_Context, fileSource, fileDestination);
                        }
                    }
                    catch(Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }

                    if(success)
                    {
                        mediaItem.setPath(Utils.EncodeSpecialCharactersIfPresent(pathToBeCreated));
                    }
                }
            }
        }
        else if(mediaItem.existsInFileSystem(_Context))
        {
            String pathOldAdjusted = Utils.PathWithoutFileContentProvider(mediaItem.getPath());

            String initialPath = Utils.WrapperForUriDecode(pathOldAdjusted);

            String folderNewPath = folderNew.getParent(_Context).getSlashBasedTreePathFromTreeRoot(_Context);

            // "(.*)" is greedy, so everything from the marker segment up to the last '/' is
            // replaced and only the file name survives. The replacement is the fixed top segment
            // plus the destination folder's tree path, or just its real name at the root. For
            // example, "<marker>/Trips/Rome/a.jpg" moved into a root folder "Beach" becomes
            // "/<fixed>/Beach/a.jpg". quoteReplacement keeps any '$' or '\' in folder names from
            // being read as group references.
            folderNewPath = initialPath.replaceFirst("/Utiful/(.*)/", Matcher.quoteReplacement(GetReplaceToRegInternal(Utils.nullOrEmpty(folderNewPath) ? folderNew.getRealName() : folderNewPath + folderNew.getRealName())));

            boolean unDecodablePartFoundInGivenPath = false;

            if(Utils.ContainsUnEncodedSpecialCharacters(folderNewPath))
            {
                unDecodablePartFoundInGivenPath = true;
                folderNewPath = Utils.EncodeSpecialCharactersIfPresent(folderNewPath);
            }

            // The current last path segment, encoded. It is replaced below by the rename target
            // and then by the unique name.
            String filenameOldUri = Utils.EncodeSpecialCharactersIfPresent(Path.GetFilenameFromUri(_Context, Uri.parse(Utils.PathWithFileContentProviderIfNone(folderNewPath))));

            if(action.isRename())
            {
                // The old file's extension is added to the rename base before the last segment is
                // swapped.
                renameTo += Path.GetExtensionFromFilename(filenameOldUri);

                if(Utils.ContainsUnEncodedSpecialCharacters(renameTo))
                {
                    unDecodablePartFoundInGivenPath = true;
                    renameTo = Utils.EncodeSpecialCharactersIfPresent(renameTo);
                }

                folderNewPath = folderNewPath.replace("/" + filenameOldUri, "/" + renameTo);
                filenameOldUri = renameTo;
            }

            String filenameTemp = UniqueFilenameInFolder(_Context, folderNewPath, newFolderId, unDecodablePartFoundInGivenPath);

            folderNewPath = folderNewPath.replace("/" + filenameOldUri, "/" + filenameTemp);
            // The File is built from the decoded path when an encoded part had to be kept; the
            // stored path is encoded again on success.
            String folderNewPathAdjusted = unDecodablePartFoundInGivenPath ? Utils.DecodeSpecialCharactersIfPresent(folderNewPath) : folderNewPath;

            final File fileOld = new File(initialPath);
            final File fileNew = new File(folderNewPathAdjusted);

            try
            {
                if(action.isMoveOrRename())
                {
                    success = fileOld.renameTo(fileNew);
                }
                else
                {
                    success = FileHelper.CopyFile(_Context, fileOld, fileNew);
                }
            }
            catch(Exception e)
            {
                GAT.SendExceptionEvent(e);
            }

            if(success)
            {
                mediaItem.setPath(Utils.EncodeSpecialCharactersIfPresent(folderNewPathAdjusted));
            }
        }

        if(success)
        {
            // Missing dates are filled in: the import date from the date added, and the taken date
            // from the media or the file's modification time.
            if(Utils.nullOrEmpty(mediaItem.getDateImported()))
            {
                mediaItem.setDateImported(mediaItem.getDateAdded());
            }

            if(Utils.nullOrEmpty(mediaItem.getDateTaken()))
            {
                mediaItem.setDateTaken(Utils.GetMediaDateTakenOrFileLastModified(_Context, Uri.parse(mediaItem.getPath())));
            }

            if(!action.isRename())
            {
                // Any action other than rename reassigns the folder and stamps the date added with
                // the current time.
                mediaItem.setFolderID(newFolderId);
                mediaItem.setDateAdded(Utils.GetCurrentDateExtended());

                // Moves and copies reset the order to 0 and update the rearranged order;
                // duplicates instead record the id they were copied from.
                if(!action.isDuplicate())
                {
                    mediaItem.setOrderID(0);
                    mediaItem.setOrderIDFromRearrangeToOrderID();
                }
                else
                {
                    mediaItem.setCopiedFromId(mediaItem.getId());
                }

                if(action.isCopyOrDuplicate())
                {
                    // Copies and duplicates get their own thumbnail, and an empty path when none
                    // could be created.
                    String thumbPath = ThumbnailInfo.CreateDuplicateThumbnailAndReturnItsPath(_Context, mediaItem);

                    mediaItem.setThumbPath(thumbPath != null ? thumbPath : "");
                }
            }

            if(action.isMoveOrRename())
            {
                mediaItem.updateInDB(_Context);
            }
            else
            {
                // The same object goes to createMedia, so after a copy or duplicate the caller's
                // item carries the new path and folder, not the source's.
                MediaDataSource.getInstance(_Context).createMedia(_Context, mediaItem);
            }
        }

        return (success ? mediaItem : null);
    }

    /**
     * Builds a folder name that is allowed and free under the parent. null becomes empty,
     * FilterOut replaces forbidden characters, and the result is cut to 100 characters. Under SAF
     * a trailing dot gets " (2)" added, so "Notes." becomes "Notes. (2)". An empty result becomes
     * the localized unnamed label. If the name is taken, " (2)", " (3)" and so on are tried, so a
     * taken "Trips" becomes "Trips (2)".
     */
    public String uniqueAllowedFolderName(Context _Context, String folderName, long parentId, MediaFolder folderToBeRenamed)
    {
        String variantTemp = folderName;
        boolean nameNormalized = false;

        variantTemp = folderName != null ? folderName : "";
        variantTemp = FilterOut(variantTemp);

        if(variantTemp.length() > 100)
        {
            variantTemp = variantTemp.substring(0, 100);
        }

        if(Saf.SafEnabled(_Context))
        {
            //avoid folder names ending with a dot under SAF
            if(variantTemp.endsWith("."))
            {
                variantTemp += " (2)";
            }
        }

        if(variantTemp.isEmpty())
        {
            nameNormalized = true;
            variantTemp = _Context.getString(R.string.folder_name_unnamed);
        }
        else if(!variantTemp.equals(folderName))
        {
            // Any change by filtering or cutting marks the name as normalized. Then even the
            // folder being renamed counts as a conflict with its own name and gets a suffix.
            nameNormalized = true;
        }

        MediaFolder folder = MediaDataSource.getInstance(_Context).GetFolderReal(variantTemp, true, parentId);

        // A match on the folder being renamed is ignored unless the name was normalized, so a
        // folder can keep its own name.
        if(null != folder && null != folder.getName() && ( (folderToBeRenamed == null || folder.getId() != folderToBeRenamed.getId()) || nameNormalized) )
        {
            int counter = 2;
            String variantTempOriginal = variantTemp;

            //find a uniq name
            while(null != folder && null != folder.getName() && counter < 1000)
            {
                variantTemp = variantTempOriginal + " (" + counter + ")";

                folder = MediaDataSource.getInstance(_Context).GetFolderReal(variantTemp, true, parentId);

                counter++;
            }
        }

        return variantTemp;
    }

    /**
     * Returns only a file name, not a path, that is free in the destination folder. Under SAF the
     * name from the SAF path is filtered and checked with Saf.VerifyUniqueName against the
     * folder's tree path. Otherwise the part before the last separator, decoded if flagged, is
     * checked with Exporter.VerifyUniqueName. If a check throws, the error is reported and the
     * filtered name is kept. The result is always URI-decoded at the end.
     */
    public String UniqueFilenameInFolder(Context _Context, String filename, long folderId, boolean unDecodablePartFoundInGivenPath)
    {
        String filenameRealTemp;

        if(Saf.SafEnabled(_Context))
        {
            filenameRealTemp = FilterOut(Path.GetFilenameFromPathSaf(filename));

            try
            {
                String treePathDestination = MediaFolder.getFromDBById(_Context, folderId).getSlashBasedTreePathFromTreeRoot(_Context);

                filenameRealTemp = Saf.VerifyUniqueName(_Context, treePathDestination, filenameRealTemp);
            }
            catch(Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        else
        {
            filenameRealTemp = FilterOut(Path.GetFilenameFromPath(filename));

            try
            {
                // Without a separator in the input, no folder can be checked and the filtered name
                // is returned unchanged.
                int indexSlash = filename.lastIndexOf(File.separator);

                if(indexSlash >= 0)
                {
                    String folderPath = filename.substring(0, indexSlash);
                    folderPath = Utils.PathWithoutFileContentProvider(folderPath);

                    if(unDecodablePartFoundInGivenPath)
                    {
                        folderPath = Utils.WrapperForUriDecode(folderPath);
                    }

                    File verifiedName = Exporter.VerifyUniqueName(new File(folderPath), filenameRealTemp);

                    // An empty or null answer from the check keeps the filtered name.
                    if(verifiedName != null && !verifiedName.getName().isEmpty())
                    {
                        filenameRealTemp = verifiedName.getName();
                    }
                }
            }
            catch(Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        if(Utils.ContainsUnEncodedSpecialCharacters(filenameRealTemp))
        {
            filenameRealTemp = Uri.encode(filenameRealTemp);
        }

        filenameRealTemp = Utils.WrapperForUriDecode(filenameRealTemp);

        return filenameRealTemp;
    }

    /**
     * Trims the name, replaces ? : " * | / \ < > and a leading '.' with '_', and drops characters
     * below 32. For example, "?x:y" becomes "_x_y" and ".hidden" becomes "_hidden". null comes
     * back as null. A name with nothing to replace comes back only trimmed. It also filters file
     * names, so their leading dot is replaced too.
     */
    public String FilterOut(String folderName)
    {
        if(folderName == null)
        {
            return folderName;
        }

        folderName = folderName.trim();

        int length = folderName.length();

        if(length > 0)
        {
            char currentChar;
            String currentCharString;
            StringBuilder b = new StringBuilder();
            boolean wasAdjusted = false;

            for(int i = 0; i < length; i++)
            {
                currentChar = folderName.charAt(i);
                currentCharString = String.valueOf(currentChar);

                if((("?:\"*|/\\<>".contains(currentCharString)) || (i == 0 && ".".equals(currentCharString))))
                {
                    b.append('_');
                    wasAdjusted = true;
                }
                else if(currentChar < 32)
                {
                    //control characters are dropped
                    wasAdjusted = true;
                }
                else
                {
                    b.append(currentCharString);
                }
            }

            if(wasAdjusted)
            {
                folderName = b.toString();
            }
        }

        return folderName;
    }

    /**
     * Gives out the shared, changeable selection object itself; it is null before any folder was
     * selected.
     */
    public FolderAccess GetFolderAccess()
    {
        return currentFolderAccess;
    }

    public void SelectFolderOfId(Context _Context, long folderId)
    {
        SelectFolderOfId(_Context, folderId, false);
    }

    /**
     * Points currentFolderAccess at the given folder. With the flag set, a missing directory is
     * created. A null context or an unknown id returns at once and keeps the previous selection.
     * Fields of the storage mode that is not active are not cleared.
     */
    public void SelectFolderOfId(Context _Context, long folderId, boolean createIfNotFoundMainRootLocallyOrRootInExternalStorage)
    {
        if (_Context == null)
        {
            return;
        }

        MediaFolder currentMediaFolder = MediaDataSource.getInstance(_Context).getFolderById(folderId);

        if (currentMediaFolder == null)
        {
            return;
        }

        if(currentFolderAccess == null)
        {
            currentFolderAccess = new FolderAccess();
        }

        String rootPathFromTree = currentMediaFolder.getSlashBasedTreePathFromTreeRoot(_Context);

        // The internal path comes from the folder's tree path with creation turned off, and stays
        // null if that lookup finds nothing.
        currentFolderAccess.pathInternal = Path.GetDirectoryWithName(_Context, rootPathFromTree, false);

        if(currentFolderAccess.pathInternal != null)
        {
            currentFolderAccess.pathInternalUri = Uri.parse(currentFolderAccess.pathInternal);
        }
        else
        {
            currentFolderAccess.pathInternalUri = null;
        }

        String path = currentMediaFolder.getPath();

        if(path != null)
        {
            // The stored database path wins; the internal directory is used only when the folder
            // has no path.
            currentFolderAccess.path = path;
        }
        else
        {
            currentFolderAccess.path = currentFolderAccess.pathInternal;
        }

        currentFolderAccess.name = currentMediaFolder.getRealName();
        currentFolderAccess.uriPath = Uri.parse(currentFolderAccess.path);

        if(Saf.SafEnabled(_Context))
        {
            // Tries the decoded tree path first and then the raw one, so directories named in
            // either form are found.
            currentFolderAccess.documentFile = Saf.GetInstance(_Context).FindDirTreePathFromRoot(_Context, Utils.DecodeSpecialCharactersIfPresent(rootPathFromTree), createIfNotFoundMainRootLocallyOrRootInExternalStorage);

            if(currentFolderAccess.documentFile == null)
            {
                currentFolderAccess.documentFile = Saf.GetInstance(_Context).FindDirTreePathFromRoot(_Context, rootPathFromTree, createIfNotFoundMainRootLocallyOrRootInExternalStorage);
            }

            if(currentFolderAccess.documentFile != null)
            {
                currentFolderAccess.documentUri = currentFolderAccess.documentFile.getUri();
            }

            // Refreshed on each SAF selection; CreateFileInThumbnailsDir depends on it.
            currentFolderAccess.documentThumbnailsFile = Saf.GetInstance(_Context).GetThumbnailDocumentFile();

            currentFolderAccess.isSaf = true;
        }
        else
        {
            // The File is built from the decoded path and created only when the caller asked for
            // it.
            currentFolderAccess.file = new File(Utils.DecodeSpecialCharactersIfPresent(currentFolderAccess.path));

            if(!currentFolderAccess.file.exists() && createIfNotFoundMainRootLocallyOrRootInExternalStorage)
            {
                Utils.LocalMkDirs(currentFolderAccess.file);
            }

            currentFolderAccess.isSaf = false;
        }
    }

    /**
     * Creates a file in the currently selected folder and returns its URI, or null. A name without
     * a dot gets an extension from the MIME type, and the name is filtered. An existing file of
     * that name is reused and its URI returned, not replaced by a new file. Failures are reported
     * rather than thrown.
     */
    public Uri CreateFileInCurrentFolder(Context _Context, String mimeType, String fileName) throws IOException
    {
        Uri uri = null;

        if(_Context != null && currentFolderAccess != null && fileName != null)
        {
            String filename = fileName;

            // The extension is looked up before null MIME types are replaced below, so a null type
            // reaches GetMediaFileExtensionFromMime as it is.
            if(!filename.contains("."))
            {
                filename += MediaTypeHelper.GetMediaFileExtensionFromMime(mimeType);
            }

            filename = FilterOut(filename);

            DocumentFile parentDocumentFile = currentFolderAccess.documentFile;
            String parentDocumentPath = currentFolderAccess.path;

            if(mimeType == null)
            {
                // createFile needs a MIME type, so a placeholder is used when none is given.
                mimeType = "unknown/mime";
            }

            if(Saf.SafEnabled(_Context))
            {
                if(parentDocumentFile != null)
                {
                    boolean success = false;
                    DocumentFile documentFile = parentDocumentFile.findFile(filename);

                    if(documentFile == null)
                    {
                        try
                        {
                            documentFile = parentDocumentFile.createFile(mimeType, filename);

                            success = (documentFile != null);
                        }
                        catch(Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                    else
                    {
                        success = true;
                    }

                    if(success)
                    {
                        uri = documentFile.getUri();
                    }
                    else
                    {
                        GAT.SendExceptionEvent(new Exception(String.format("Could not create file %s with mime type %s in parent %s", filename, mimeType, parentDocumentFile)));
                    }
                }
                else
                {
                    GAT.SendExceptionEvent(new Exception(String.format("Parent directory %s does not exist.", parentDocumentFile)));
                }
            }
            else
            {
                if(parentDocumentPath != null)
                {
                    // Only the last segment of the name is kept, so the file ends up directly in
                    // the selected folder.
                    String justTheFilename = Path.GetFilenameFromPath(filename);

                    if(justTheFilename != null)
                    {
                        File newFile = new File(parentDocumentPath, justTheFilename);

                        File directoryForRealFile = newFile.getParentFile();

                        // The parent directory must exist or be created before the empty file is
                        // created.
                        boolean success = directoryForRealFile == null ? false : directoryForRealFile.exists() || Utils.LocalMkDirs(directoryForRealFile);

                        if(success)
                        {
                            success = newFile.exists();

                            if(!success)
                            {
                                try
                                {
                                    success = newFile.createNewFile();
                                }
                                catch(Exception e)
                                {
                                    GAT.SendExceptionEvent(e);
                                }
                            }

                            if(success)
                            {
                                uri = Uri.fromFile(newFile);
                            }
                            else
                            {
                                GAT.SendExceptionEvent(new Exception(String.format("Could not create file %s with mime type %s in parent %s", filename, mimeType, directoryForRealFile)));
                            }
                        }
                        else
                        {
                            GAT.SendExceptionEvent(new Exception(String.format("Parent directory %s does not exist.", directoryForRealFile)));
                        }
                    }
                }
            }
        }



        return uri;
    }

    /**
     * Creates a thumbnail file and returns its URI. Under SAF this relies on a previous SAF
     * selection that set documentThumbnailsFile. If createFile fails, a URI is still built by
     * appending an encoded separator and the name to the thumbnails directory URI. In File mode an
     * IOException is ignored and null is returned.
     */
    public Uri CreateFileInThumbnailsDir(Context _Context, String fileName)
    {
        Uri resultUri = null;

        if(Saf.SafEnabled(_Context))
        {
            DocumentFile file = currentFolderAccess.documentThumbnailsFile.createFile("image/jpeg", fileName);

            if(file != null && file.exists())
            {
                resultUri = file.getUri();
            }
            else
            {
                resultUri = Uri.parse(currentFolderAccess.documentThumbnailsFile.getUri() + "%2F" + fileName);
            }
        }
        else
        {
            File thumbFile = Path.GetDirectoryFileThumbnailWithName(_Context, fileName);
            boolean result = thumbFile.exists();

            if(!result)
            {
                try
                {
                    result = thumbFile.createNewFile();
                }
                catch(IOException e)
                {
                }
            }

            if(result)
            {
                resultUri = Uri.fromFile(thumbFile);
            }
        }

        return resultUri;
    }

    /**
     * Plain holder filled in by SelectFolderOfId. isSaf says whether the document fields or file
     * is the one set for the current selection.
     */
    public static class FolderAccess
    {
        public String name;
        public String path;
        public Uri pathInternalUri;
        public Uri uriPath;
        public String pathInternal;
        public Uri documentUri;
        public DocumentFile documentFile;
        public DocumentFile documentThumbnailsFile;
        public File file;
        public boolean isSaf;
    }

    /**
     * Puts the given path between the fixed top-level directory segment and a trailing slash, so
     * "Trips/Rome" gives "/<segment>/Trips/Rome/". TransferMediaItem uses it as a regex
     * replacement after quoting it.
     */
    public String GetReplaceToRegInternal(String replaceTo)
    {
        return String.format("/%s/%s/", "Garrovik", replaceTo);
    }
}
