/*
 * Models one node of a folder tree. Its fields live in a nested schema object, records are stored
 * through MediaDataSource, and physical directories are handled through PhysicalDirectoryManager,
 * Saf, Path and FileHelper. A node is either a simple folder holding media items or a group
 * holding other folders; id 0 with parent 0 on a group marks the root, which is built in memory
 * and which update and delete calls refuse. Tree and aggregate queries on a group walk the stored
 * child lists recursively and combine results from every descendant simple folder. Copy and move
 * build an empty duplicate under the target parent and fill it recursively, and a move then
 * deletes the source bottom-up. Emoji and colors are mirrored into a _meta.json file inside the
 * folder, with separate branches for SAF storage, Android 11+ internal storage and older internal
 * storage.
 */
package com.garrovik.garrovik.models;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.dao.MediaDataSource;
import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.helper.CSVUtils;
import com.garrovik.garrovik.helper.FolderMetadata;
import com.garrovik.garrovik.helper.FolderSummaryForDisplay;
import com.garrovik.garrovik.helper.JSONUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.utils.GAT;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class MediaFolder
{
    /**
     * Outcome flags exposed to callers; apart from these initial values, nothing in this class
     * reads or writes them.
     */
    public boolean renameSuccess = false;
    public boolean askedToBeCreatedButItWasAlreadyExisting = false;
    public MediaFolder askedToBeCreatedButUltimatelyCreatedAnotherFolder = null;

    /**
     * Stored in schema.idStandard; because an int field defaults to 0, a schema that was never
     * given a type counts as a simple folder.
     */
    public final static int FOLDER_TYPE_SIMPLE_FOLDER = 0; //can only contain MediaItems
    public final static int FOLDER_TYPE_FOLDER_GROUP = 1; //can only contain other MediaFolders

    /**
     * Holds every persistent value of the folder; all getters and setters below read or write this
     * object directly, so the class keeps no other state besides the public outcome flags.
     */
    MediaFolderSchema mediaFolderSchema = new MediaFolderSchema();

    public MediaFolder()
    {
        // A folder built without arguments is simple and is stamped with the current time as its
        // added date.
        setIsSimpleFolder();
        setDateAdded();
    }

    /**
     * Any value other than the two type constants leaves idStandard at its default 0, so new
     * MediaFolder(5) behaves as a simple folder.
     */
    public MediaFolder(int folderType)
    {
        if (folderType == MediaFolder.FOLDER_TYPE_SIMPLE_FOLDER)
        {
            setIsSimpleFolder();
        }
        else if (folderType == MediaFolder.FOLDER_TYPE_FOLDER_GROUP)
        {
            setIsFolderGroup();
        }
        setDateAdded();
    }

    /**
     * Builds the bare root: a group with id 0 and parent 0, which is exactly the combination
     * isRoot() tests for, with no name, real name or path.
     */
    private static MediaFolder root()
    {
        MediaFolder root = new MediaFolder(MediaFolder.FOLDER_TYPE_FOLDER_GROUP);
        root.mediaFolderSchema.id = 0;
        root.mediaFolderSchema.parentFolderId = 0;
        return root;
    }

    /**
     * Adds the localized name and a real name of "." to the bare root, then picks its path by
     * storage mode: the SAF tree root URI when SAF is on, the Android 11+ internal tree URI, or
     * the absolute path of the public Pictures app directory on older versions. Any exception is
     * reported and the root is returned without a path; a null context gives the fixed name
     * "Folders" and also no path.
     */
    public static MediaFolder root(Context context)
    {
        MediaFolder root = root();

        if (context != null)
        {
            root.setName(context.getString(R.string.root_folder_name));
            root.setRealName(".");
            try {
                if (Saf.SafEnabled(context)){
                    DocumentFile rootInSaf = Saf.GetInstance(context).GetRootFolder();
                    if (rootInSaf != null)
                    {
                        root.setPath(rootInSaf.getUri().toString());
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    //internal storage, Android 11+
                    DocumentFile rootInInteraltorage = Path.GetDirectoryInternalDocumentFileForAPI30PlusAsTreeUri(context);
                    if (rootInInteraltorage != null)
                    {
                        root.setPath(rootInInteraltorage.getUri().toString());
                    }
                }
                else
                {
                    //internal storage, Android 10-
                    File directory = Path.GetAppRootInPublicDirectoryPictures();
                    if (directory != null)
                    {
                        root.setPath(directory.getAbsolutePath());
                    }

                }
            }
            catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
        else
        {
            root.setName("Folders");
            root.setRealName(".");
        }

        return root;
    }

    /**
     * Negative ids yield null and id 0 yields a freshly built root rather than a database row,
     * because the root is never stored; every other id is looked up in MediaDataSource.
     */
    public static MediaFolder getFromDBById(Context context, long folderId)
    {
        if (folderId < 0) return null;
        if (folderId == 0) return MediaFolder.root(context);

        return MediaDataSource.getInstance(context).getFolderById(folderId);
    }

    public static int countAllFolders(Context context)
    {
        return MediaDataSource.getInstance(context).countAllFolders();
    }

    /**
     * Two folders are equal when real name, parent id and path all match; the id is not compared,
     * so two stored rows with the same name, parent and path count as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        //it returns true if the real names, parent ids and paths are the same.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaFolder that = (MediaFolder) o;
        return Objects.equals(getRealName(), that.getRealName()) &&
                Objects.equals(getParentId(), that.getParentId()) &&
                Objects.equals(getPath(), that.getPath());
    }

    public String getDateAdded()
    {
        return mediaFolderSchema.dateAdded;
    }

    /**
     * Tries the main timestamp format first; on a parse failure it either repairs a value whose
     * millisecond part is the literal text "SSS" or falls back to the compact yyyyMMdd_HHmmss
     * form, and returns an empty string for the root, a missing date or an unparseable one.
     */
    public String getDateAddedForDisplay(Context context) {
        String dateString = getDateAdded();

        if (isRoot()) return "";
        if (dateString == null || dateString.isEmpty()) return "";
        String returnString = "";
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date date = df.parse(dateString);
            returnString = Utils.GetDisplayableDate(date);

        } catch (ParseException ex) {

            // A value such as "...:07.SSS" is rewritten to "...:07.000", parsed again, and the
            // repaired string is written back to the database so the repair is done only once per
            // folder.
            if (dateString.endsWith(".SSS"))
            {
                try
                {
                    GAT.SendExceptionEvent(new Exception("Date ends with .SSS, replacing with .000"));
                    dateString = dateString.replace(".SSS", ".000");

                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Date date = df.parse(dateString);
                    returnString = Utils.GetDisplayableDate(date);

                    setDateAdded(dateString);
                    updateInDB(context);
                }
                catch(Exception ex2){
                    GAT.SendExceptionEvent(ex2);
                }
            }
            else
            {
                try
                {
                    //fall back to the alternative date format
                    DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = df.parse(dateString);
                    returnString = Utils.GetDisplayableDate(date);
                }
                catch(Exception ex2){
                    GAT.SendExceptionEvent(ex2);

                }
            }

        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
        return returnString;
    }

    /**
     * Resets the added date to the current time through the null branch of setDateAdded(String).
     */
    public void setDateAdded()
    {
        setDateAdded(null);
    }

    /**
     * A null or empty argument means "now"; the formatted time is checked for a literal ".SSS"
     * suffix, and if formatting throws or yields nothing a fixed fallback timestamp is stored so
     * dateAdded is never null after this call.
     */
    public void setDateAdded(String dateString)
    {
        if (dateString == null || dateString.isEmpty())
        {
            dateString = null;
            try
            {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                dateString = df.format(new Date()); //current time

                if (dateString.endsWith(".SSS"))
                {
                    GAT.SendExceptionEvent(new Exception("Date ends with .SSS, replacing with .000"));
                    dateString = dateString.replace(".SSS", ".000");
                }
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }
            //another check, because the try-catch above may produce dateString being not null but empty
            if (dateString == null || dateString.isEmpty())
            {
                dateString = "1990-01-01 00:00:00.000";
            }
        }

        mediaFolderSchema.dateAdded = dateString;
    }

    public void setDateDeleted(String dateString)
    {
        mediaFolderSchema.dateDeleted = dateString;
    }


    public String getEmoji()
    {
        return mediaFolderSchema.emoji;
    }

    public void setEmoji(String emoji)
    {
        mediaFolderSchema.emoji = emoji;
    }

    public String getRealName()
    {
        return mediaFolderSchema.realName;
    }

    public void setRealName(String realName)
    {
        mediaFolderSchema.realName = realName;
    }

    public String getPath()
    {
        return mediaFolderSchema.path;
    }

    /**
     * Turns the stored path string into a URI and lets Utils extract a readable form; a null path
     * gives an empty string instead of parsing.
     */
    public String getPathForDisplay(Context context)
    {
        String pathTmp = getPath();
        String path = "";
        if (pathTmp != null)
        {
            path = Utils.ExtractPathFromUriForDetails(context, Uri.parse(pathTmp));
        }
        return path;
    }

    public void setPath(String path)
    {
        mediaFolderSchema.path = path;
    }

    /**
     * Builds the path by recursing up the parent chain and appending each real name with a
     * trailing slash; the root contributes nothing. Example: folder B whose parent A sits directly
     * under the root gives "A/" from A and then "A/B/". A null context or the root itself returns
     * "".
     */
    public String getSlashBasedTreePathFromTreeRoot(Context context) {
        if (context == null || isRoot()) return "";
        StringBuilder builder = new StringBuilder();
        // Recursion stops at a parent id of 0 or below, and a folder listed as its own parent is
        // not recursed into, which would otherwise loop without end.
        if (isParentIdValidAndNotRoot() && getId() != getParentId())
        //a folder whose parent id equals its own id is not recursed into
        {
            try {
                MediaFolder mediaFolder = getParent(context);
                String folderPath = mediaFolder.getSlashBasedTreePathFromTreeRoot(context);
                builder.append(folderPath);
            }
            catch(Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }

        }
        builder.append(getRealName());
        builder.append("/");
        return builder.toString();
    }

    /**
     * Drops the trailing slash, so "A/B/" becomes "A/B"; an empty result for the root, and any
     * single-character result, is left unchanged.
     */
    public String getSlashBasedTreePathFromRootWithoutEndingSlash(Context context)
    {
        String path = getSlashBasedTreePathFromTreeRoot(context);
        if (path != null && path.length() > 1)
        {
            path = path.substring(0, path.length()-1);
        }
        return path;
    }

    /**
     * Traced example: "A/B/" becomes "A  ➜  B  ➜  ", cutting at the last arrow leaves "A  ➜  B  ",
     * and the root name is then prepended with another divider. This method calls
     * context.getString unconditionally, so it requires a non-null context even though the
     * tree-path call tolerates null.
     */
    public String getSlashBasedTreePathFromRootForSearchResult(Context context)
    {
        String path = getSlashBasedTreePathFromTreeRoot(context);
        String arrowPathDivider = "  ➜  ";
        path = path.replace("/", arrowPathDivider);

        //Keep only parent folder instead of the entire tree path.
        int arrowIndex = path.lastIndexOf("➜");
        if (arrowIndex >= 0) {
            path = path.substring(0, arrowIndex);
        }

        //Prepend the display name of the root folder.
        path = context.getString(R.string.root_folder_name) + arrowPathDivider + path;

        return path;
    }

    /**
     * Splits the slash path into node names, so "A/B" gives ["A", "B"]; for the root the path is
     * "" and Java's split returns a one-element array holding an empty string.
     */
    public String[] getTreeNodeNamesFromRoot(Context context)
    {
        String slashPath = getSlashBasedTreePathFromRootWithoutEndingSlash(context);
        return slashPath.split("/");
    }

    public String getName()
    {
        return mediaFolderSchema.name;
    }

    public void setName(String name)
    {
        mediaFolderSchema.name = name;
    }

    public void setPrevFolderId(int prevFolderId)
    {
        mediaFolderSchema.prevFolderId = prevFolderId;
    }

    public long getParentId()
    {
        return mediaFolderSchema.parentFolderId;
    }

    /**
     * True only for parent ids above 0, so both folders directly under the root (parent 0) and
     * negative ids count as having no real parent.
     */
    public boolean isParentIdValidAndNotRoot()
    {
        return (getParentId() > 0);
    }

    public void setParentId(long parentId)
    {
        mediaFolderSchema.parentFolderId = parentId;
    }

    /**
     * Goes through getFromDBById, so a parent id of 0 yields a built root object and a negative id
     * yields null.
     */
    public MediaFolder getParent(Context context)
    {
        return MediaFolder.getFromDBById(context, getParentId());
    }

    public int getOrderId()
    {
        return mediaFolderSchema.orderId;
    }

    public void setOrderId(int orderId)
    {
        mediaFolderSchema.orderId = orderId;
    }

    public int getFlagCanBeDeleted()
    {
        return mediaFolderSchema.flagCanBeDeleted;
    }

    public int getFlagToBeDeleted()
    {
        return mediaFolderSchema.flagToBeDeleted;
    }

    public void setFlagCanBeDeleted(int canBeDeleted)
    {
        mediaFolderSchema.flagCanBeDeleted = canBeDeleted;
    }

    public void setFlagToBeDeleted(int toBeDeleted)
    {
        mediaFolderSchema.flagToBeDeleted = toBeDeleted;
    }

    public int getIdStandard()
    {
        return mediaFolderSchema.idStandard;
    }

    public boolean isSimpleFolder() { return (getIdStandard() == FOLDER_TYPE_SIMPLE_FOLDER); }

    public boolean isFolderGroup() { return (getIdStandard() == FOLDER_TYPE_FOLDER_GROUP); }

    /**
     * Both conditions are needed: a new simple folder also has id 0 and parent 0 until it is
     * stored, and it must not be mistaken for the root.
     */
    public boolean isRoot() {
        return isFolderGroup() && (getId() == 0 && getParentId() == 0);
    }

    public void setIdStandard(int idStandard)
    {
        mediaFolderSchema.idStandard = idStandard;
    }

    public void setIsSimpleFolder() { setIdStandard(FOLDER_TYPE_SIMPLE_FOLDER); }

    public void setIsFolderGroup() { setIdStandard(FOLDER_TYPE_FOLDER_GROUP); }

    public void setNextFolderId(int nextFolderId)
    {
        mediaFolderSchema.nextFolderId = nextFolderId;
    }

    public String getIcon()
    {
        return mediaFolderSchema.icon;
    }

    public void setIcon(String icon)
    {
        mediaFolderSchema.icon = icon;
    }

    public String getFrameColor()
    {
        return mediaFolderSchema.folderFrameColor;
    }

    public void setFrameColor(String folderFrameColor)
    {
        mediaFolderSchema.folderFrameColor = folderFrameColor;
    }

    public String getFillColor()
    {
        return mediaFolderSchema.folderFillColor;
    }

    public void setFillColor(String folderFillColor)
    {
        mediaFolderSchema.folderFillColor = folderFillColor;
    }

    public long getId()
    {
        return mediaFolderSchema.id;
    }

    public void setId(long id)
    {
        mediaFolderSchema.id = id;
    }

    /**
     * Plain concatenation, so a folder without an emoji is labelled with the text "null" inside
     * the parentheses.
     */
    public String getFolderLabel()
    {
        return getName() + "(" + getEmoji() + ")";
    }

    public int getOrderIdFromRearrange()
    {
        return mediaFolderSchema.orderIdFromRearrange;
    }

    public void setOrderIdFromRearrange(int orderIdFromRearrange)
    {
        mediaFolderSchema.orderIdFromRearrange = orderIdFromRearrange;
    }

    /**
     * Seeds the rearrange order with the current persisted order, so a rearrange that never moves
     * this folder keeps its position.
     */
    public void setOrderIdFromRearrangeToOrderId()
    {
        //initial reset of orderIdFromRearrange
        mediaFolderSchema.orderIdFromRearrange = mediaFolderSchema.orderId;
    }


    /**
     * Returns false for the root without touching the database, since the root has no stored row;
     * otherwise returns the data source's result.
     */
    public boolean updateInDB(Context context)
    {
        if (isRoot()) return false;
        return MediaDataSource.getInstance(context).updateFolder(this);
    }

    private boolean deleteFromDB(Context context)
    {
        if (isRoot()) return false;
        return MediaDataSource.getInstance(context).deleteFolderById(getId());
    }

    /**
     * With deleteFromDBOnly the item rows are removed but their files remain; otherwise
     * MediaItem.delete is used. For a group this covers items from every descendant simple folder
     * via getAllMediaItems.
     */
    private void deleteAllMediaItems(Context context, boolean deleteFromDBOnly)
    {
        List<MediaItem> mediaItems = getAllMediaItems(context);
        for (MediaItem mediaItem : mediaItems)
        {
            if (deleteFromDBOnly)
            {
                mediaItem.deleteFromDB(context);
            }
            else
            {
                mediaItem.delete(context);
            }
        }
    }

    /**
     * Failures from the file-system delete are reported and swallowed, so the database delete that
     * follows in delete() still runs.
     */
    private void deleteFromFileSystem(Context context)
    {
        if (isRoot()) return;
        try
        {
            FileHelper.TryDeleteFolderFromFileSystem(context, this);
        }
        catch (Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }

    public void delete(Context context)
    {
        delete(context, false);
    }

    public void deleteFromDBOnly(Context context)
    {
        delete(context, true);
    }

    /**
     * A simple folder removes its items, then its directory unless only database rows are to go,
     * then its own row. A group removes its whole subtree, and if the data source returns no child
     * list nothing is deleted at all, not even this folder.
     */
    private void delete(Context context, boolean deleteFromDBOnly)
    {
        if (isSimpleFolder())
        {
            // Delete all media items
            deleteAllMediaItems(context, deleteFromDBOnly);

            // Delete the folder from the file system
            if (!deleteFromDBOnly)
            {
                deleteFromFileSystem(context);
            }

            // Delete the folder from the DB
            deleteFromDB(context);
        }
        else
        {
            // Fetch all child folders, then delete them together with this folder, last one first
            List<MediaFolder> childFolders = this.getAllChildFolders(context);
            if (childFolders != null)
            {
                // getAllChildFolders returns each child followed by its descendants; adding this
                // folder at index 0 and then walking backward from the end deletes every folder
                // only after everything listed behind it. Example: [this, A, A1, B] is processed
                // as B, A1, A, this, so children go before parents.
                ListIterator<MediaFolder> iterator = childFolders.listIterator();
                iterator.add(this);

                while (iterator.hasNext())
                {
                    iterator.next();
                }

                while (iterator.hasPrevious())
                {
                    MediaFolder childFolder = iterator.previous();
                    if (childFolder != null)
                    {
                        // Groups hold no items, so only simple folders in the subtree need their
                        // items removed before the folder itself.
                        if (childFolder.isSimpleFolder())
                        {
                            // Delete all media items
                            childFolder.deleteAllMediaItems(context, deleteFromDBOnly);
                        }

                        // Delete the folder from the file system
                        if (!deleteFromDBOnly)
                        {
                            childFolder.deleteFromFileSystem(context);
                        }

                        // Delete the folder from the DB
                        childFolder.deleteFromDB(context);
                    }
                }
            }
        }
    }

    /**
     * Creates a new folder with the same name, emoji and type under parentId, then copies the
     * added date and both colors and saves them both to the database and to the new folder's
     * _meta.json. The root cannot be duplicated, and a failed Create yields null.
     */
    private MediaFolder createEmptyDuplicate(Context context, long parentId)
    {
        if (isRoot()) return null;

        MediaFolder duplicate = PhysicalDirectoryManager.GetInstance(context).Create(context, this.getName(), this.getEmoji(), this.isFolderGroup(), parentId, false, null, null);

        if (duplicate != null)
        {
            duplicate.setDateAdded(this.getDateAdded());
            duplicate.setFrameColor(this.getFrameColor());
            duplicate.setFillColor(this.getFillColor());
            duplicate.updateInDB(context);
            duplicate.saveMetadataToJsonFile(context);
        }

        return duplicate;
    }

    /**
     * Only simple folders have a media CSV file; for groups this does nothing.
     */
    private void copyMediaCSVFileTo(Context context, MediaFolder destinationFolder)
    {
        if (this.isSimpleFolder())
        {
            CSVUtils.CopyFolderMediaCSVFileFromTo(context, this, destinationFolder);
        }
    }

    /**
     * Only Move and Copy actions are accepted. The mass-update start notice is always paired with
     * an end notice, including on the early failure return. When one item fails to transfer, the
     * method stops and returns false: items already handled stay in the destination and the CSV
     * file is not copied.
     */
    private boolean transferAllMediaItemsTo(Context context, MediaFolder destinationFolder, TransferAction transferAction)
    {
        if (!transferAction.isMove() && !transferAction.isCopy()) return false;

        final List<MediaItem> mediaItems = getAllMediaItems(context);

        if (mediaItems != null)
        {
            // Listing items from the database happens before the mass-update notice, so the list
            // is fixed before any transfer changes the folder.
            MediaDataSource.NotifyAboutStartOfMassUpdateOfMediaItems();

            //Reverse the media item list before transferring the items.
            Collections.reverse(mediaItems);

            for (MediaItem mediaItem : mediaItems)
            {
                if (mediaItem == null) continue;
                if (PhysicalDirectoryManager.GetInstance(context).TransferMediaItem(context, mediaItem, destinationFolder.getId(), transferAction) == null)
                {
                    MediaDataSource.NotifyAboutEndOfMassUpdateOfMediaItems();
                    return false;
                }
            }

            MediaDataSource.NotifyAboutEndOfMassUpdateOfMediaItems();
        }

        this.copyMediaCSVFileTo(context, destinationFolder);

        return true;
    }

    /**
     * Works depth-first: the duplicate is created under parentId, then either this folder's items
     * or each direct subfolder are transferred into the duplicate's id. The source is deleted only
     * after everything succeeded, so a failure partway leaves the source intact and a partly
     * filled duplicate behind.
     */
    private boolean transferTo(Context context, long parentId, TransferAction transferAction)
    {
        if (isRoot()) return false;
        if (!transferAction.isMove() && !transferAction.isCopy()) return false;

        MediaFolder duplicate = createEmptyDuplicate(context, parentId);
        if (duplicate == null) return false;

        if (isSimpleFolder())
        {
            // Transfer all media items from this folder to the destination
            if (!transferAllMediaItemsTo(context, duplicate, transferAction)) return false;
        }
        else
        {
            // Recursively transfer all subfolders
            List<MediaFolder> subfolders = getDirectChildFolders(context);
            if (subfolders != null && subfolders.size() > 0)
            {
                for (MediaFolder subfolder : subfolders)
                {
                    if (subfolder == null) continue;
                    // Each subfolder recurses with the duplicate's id as its parent; on a move
                    // each subfolder deletes itself once its own transfer succeeds, before this
                    // folder's final delete.
                    if (!subfolder.transferTo(context, duplicate.getId(), transferAction))
                    {
                        return false;
                    }
                }
            }
        }

        if (transferAction.isMove())
        {
            // Delete current folder
            delete(context);
        }

        return true;
    }

    public boolean copyTo(Context context, long parentId)
    {
        return transferTo(context, parentId, TransferAction.Copy);
    }

    public boolean moveTo(Context context, long parentId)
    {
        return transferTo(context, parentId, TransferAction.Move);
    }

    /**
     * Uses up to three checks in order: the folder's own location, a location rebuilt from the
     * tree of real names (non-SAF only), and finally whether any of its media items exists. Later
     * checks that succeed are reported, because the earlier ones should normally have been enough.
     * A null context, or a folder with no usable path, gives false.
     */
    public boolean existsInFileSystem(Context context)
    {
        boolean exists = false;

        if (context == null)
        {
            return false;
        }

        if (isRoot())
        {
            //root exists
            exists = true;
        }
        else
        {
            boolean safEnabled = Saf.SafEnabled(context);

            // Find path of the current folder
            String folderPath = null;

            // With SAF the folder is located by its slash-separated chain of real names from the
            // tree root; otherwise the stored absolute path is used.
            if (safEnabled)
            {
                folderPath = getSlashBasedTreePathFromTreeRoot(context);
            }
            else
            {
                folderPath = getPath();
            }

            if (!Utils.nullOrEmpty(folderPath))
            {
                //The decoding should not be done before the search,
                //It makes difference whether the database has the encoded or the decoded version
                //of the name (for non-ASCII names).
                String decodedFolderPath = Utils.DecodeSpecialCharactersIfPresent(folderPath);
                String folderPathFor2ndCheck = null;

                // Check folder existence
                if (safEnabled)
                {
                    // Return document file handle of the parentally connected folders
                    DocumentFile documentFile = Saf.GetInstance(context).FindDirTreePathFromRoot(context, folderPath, false);
                    // The path is tried as stored first and only then in decoded form, because the
                    // database may hold either version of a non-ASCII name.
                    if (documentFile == null)
                    {
                        documentFile = Saf.GetInstance(context).FindDirTreePathFromRoot(context, decodedFolderPath, false);
                    }

                    if (documentFile != null)
                    {
                        if (documentFile.exists())
                        {
                            exists = true;
                        }
                    }
                }
                else
                {
                    // Without SAF only the decoded path is checked as a file; if it is missing,
                    // the directory is looked up again from the tree of real names.
                    File safFile = new File(decodedFolderPath);

                    if (safFile.exists())
                    {
                        exists = true;
                    }
                    else
                    {
                        // Return the directory of the parentally connected folders
                        folderPathFor2ndCheck = getSlashBasedTreePathFromRootWithoutEndingSlash(context);
                        File file = Path.GetDirectoryFileWithName(context, folderPathFor2ndCheck, false);

                        if (file != null)
                        {
                            if (file.exists())
                            {
                                exists = true;
                            }
                        }

                        if (exists) {
                            Exception ex = new Exception(
                                    "1st check whether folder exists in file system reported false but 2nd check reported true. " +
                                            "folderPath: " + folderPath +
                                            ", decodedPath (1st check): " + decodedFolderPath +
                                            ", folderPathFor2ndCheck (basis for 2nd check): " + folderPathFor2ndCheck +
                                            ", file.getPath (2nd check): " + file.getPath()
                            );
                            GAT.SendExceptionEvent(ex);

                            // Update directory DB on the fly
                            setPath(Uri.parse(file.getAbsolutePath()).toString());
                            updateInDB(context);
                        }
                    }
                }

                // Last resort: one existing media item is enough to treat the folder as present,
                // and the loop stops at the first one found.
                if (!exists)
                {
                    // Check by the MediaItems
                    List<MediaItem> mediaItems = getAllMediaItems(context);
                    if (mediaItems != null)
                    {
                        for (MediaItem mediaItem : mediaItems)
                        {
                            if (mediaItem.existsInFileSystem(context))
                            {
                                exists = true;

                                Exception ex = new Exception(
                                        "1st " + (safEnabled ? "" : "and 2nd ")
                                                + "check whether folder exists in file system reported false but 3rd check reported true. " +
                                                "folderPath: " + folderPath +
                                                ", decodedPath (1st check): " + decodedFolderPath +
                                                (safEnabled ? "" : (", folderPathFor2ndCheck (basis for 2nd check): " + folderPathFor2ndCheck)) +
                                                ", existingMediaPath (3rd check): " + mediaItem.getPath()
                                );
                                GAT.SendExceptionEvent(ex);

                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                GAT.SendExceptionEvent(new Exception("Null or empty folder path detected on " + (safEnabled ? "external" : "internal") + " storage."));
                return false;
            }
        }

        return exists;
    }

    /**
     * A simple folder reads its items straight from the database; a group concatenates the items
     * of every descendant simple folder in the order getAllChildFolders lists them, and returns an
     * empty list when there are no children or the child list is null.
     */
    public List<MediaItem> getAllMediaItems(Context context)
    {
        if (isSimpleFolder())
        {
            return MediaDataSource.getInstance(context).getAllMediaItemsInFolder(this.getId());
        }
        else
        {
            List<MediaItem> result = new ArrayList<>();
            List<MediaFolder> mediaFolders = getAllChildFolders(context);
            if (mediaFolders != null)
            {
                for (MediaFolder mediaFolder : mediaFolders)
                {
                    if (mediaFolder == null) continue;
                    if (mediaFolder.isSimpleFolder())
                    {
                        List<MediaItem> tmpRes = mediaFolder.getAllMediaItems(context);
                        result.addAll(tmpRes);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Same traversal as getAllMediaItems, but only ids are fetched, and for each descendant simple
     * folder the id query is issued directly instead of recursing through getIdsOfAllMediaItems.
     */
    public List<Long> getIdsOfAllMediaItems(Context context)
    {
        if (isSimpleFolder())
        {
            return MediaDataSource.getInstance(context).getIdsOfAllMediaItemsInFolder(this.getId());
        }
        else
        {
            List<Long> result = new ArrayList<>();
            List<MediaFolder> mediaFolders = getAllChildFolders(context);
            if (mediaFolders != null)
            {
                for (MediaFolder mediaFolder : mediaFolders)
                {
                    if (mediaFolder == null) continue;
                    if (mediaFolder.isSimpleFolder())
                    {
                        List<Long> tmpRes = MediaDataSource.getInstance(context).getIdsOfAllMediaItemsInFolder(mediaFolder.getId());
                        result.addAll(tmpRes);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Passes -1 as the filter; the data source decides what a filter value selects.
     */
    public int countAllMediaItems(Context context)
    {
        return countAllMediaItems(context, -1);
    }

    /**
     * A group returns the sum of per-folder counts over all descendant simple folders; groups
     * themselves add nothing, so an empty group counts 0.
     */
    public int countAllMediaItems(Context context, int filter)
    {
        if (isSimpleFolder())
        {
            return MediaDataSource.getInstance(context).countAllMediaItemsInFolder(this.getId(), filter);
        }
        else
        {
            int result = 0;
            List<MediaFolder> mediaFolders = getAllChildFolders(context);
            if (mediaFolders != null)
            {
                for (MediaFolder mediaFolder : mediaFolders)
                {
                    if (mediaFolder == null) continue;
                    if (mediaFolder.isSimpleFolder())
                    {
                        int tmpRes = MediaDataSource.getInstance(context).countAllMediaItemsInFolder(mediaFolder.getId(), filter); //can be 0
                        result += tmpRes;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Sums stored item sizes: directly for a simple folder, or over every descendant simple folder
     * for a group.
     */
    public long size(Context context)
    {
        long size = 0;
        if (isSimpleFolder())
        {
            size += MediaDataSource.getInstance(context).sumSizeOfAllMediaItemsInFolder(this.getId());
        }
        else
        {
            List<MediaFolder> mediaFolders = getAllChildFolders(context);
            if (mediaFolders != null)
            {
                for (MediaFolder mediaFolder : mediaFolders)
                {
                    if (mediaFolder == null) continue;
                    if (mediaFolder.isSimpleFolder())
                    {
                        size += MediaDataSource.getInstance(context).sumSizeOfAllMediaItemsInFolder(mediaFolder.getId()); //can be 0
                    }
                }
            }
        }
        return size;
    }

    /**
     * Only groups have child folders; a simple folder yields null rather than an empty list, so
     * callers must check for null.
     */
    public List<MediaFolder> getDirectChildFolders(Context context)
    {
        if (isSimpleFolder()) return null;
        return MediaDataSource.getInstance(context).getDirectChildFolders(getId());
    }

    /**
     * Returns all descendants in pre-order: null entries from the database are removed, and right
     * after each child its full subtree, obtained recursively, is inserted. ListIterator.add
     * places the inserted folders behind the cursor, so the loop does not visit them again and
     * each subtree is fetched only once.
     */
    public List<MediaFolder> getAllChildFolders(Context context)
    {
        if (isSimpleFolder()) return null;

        List<MediaFolder> mediaFolders = MediaDataSource.getInstance(context).getDirectChildFolders(this.getId());
        if (mediaFolders == null) return null;

        ListIterator<MediaFolder> iterator = mediaFolders.listIterator();
        while (iterator.hasNext())
        {
            MediaFolder item = iterator.next();
            if (item == null)
            {
                iterator.remove();
                continue;
            }

            List<MediaFolder> lowerLevelMediaFolders = item.getAllChildFolders(context);
            if (lowerLevelMediaFolders != null)
            {
                for (MediaFolder mediaFolder : lowerLevelMediaFolders)
                {
                    if (mediaFolder == null) continue;
                    iterator.add(mediaFolder);
                }
            }
        }

        return mediaFolders;
    }

    /**
     * Keeps only group entries: simple folders and nulls among the direct children are removed,
     * and right after each kept group its direct children that are groups are inserted.
     * ListIterator.add puts them behind the cursor, so the loop does not visit them.
     */
    public List<MediaFolder> getAllSubGroups(Context context)
    {
        if (isSimpleFolder()) return null;

        List<MediaFolder> mediaFolders = MediaDataSource.getInstance(context).getDirectChildFolders(this.getId());
        if (mediaFolders == null) return null;

        ListIterator<MediaFolder> iterator = mediaFolders.listIterator();
        while (iterator.hasNext())
        {
            MediaFolder subGroup = iterator.next();
            if (subGroup != null && !subGroup.isSimpleFolder())
            {
                List<MediaFolder> lowerLevelSubGroups = subGroup.getDirectChildFolders(context);
                if (lowerLevelSubGroups != null)
                {
                    for (MediaFolder mediaFolder : lowerLevelSubGroups)
                    {
                        if (mediaFolder == null) continue;
                        if (mediaFolder.isFolderGroup())
                        {
                            iterator.add(mediaFolder);
                        }
                    }
                }
            }
            else
            {
                iterator.remove();
            }
        }

        return mediaFolders;
    }

    /**
     * Lists this folder followed by all its descendants; the root is left out of its own list, and
     * a simple folder yields a list holding only itself.
     */
    public List<MediaFolder> getOwnSubTree(Context context)
    {
        List<MediaFolder> subFolders = new ArrayList<>();

        if (!isRoot())
        {
            subFolders.add(this);
        }

        List<MediaFolder> lowerLevelMediaFolders = this.getAllChildFolders(context);

        if (lowerLevelMediaFolders != null)
        {
            subFolders.addAll(lowerLevelMediaFolders);
        }

        return subFolders;
    }

    /**
     * A negative count yields null. A count of 1 uses the singular copy or move text. Any other
     * count, including 0, is put in front of the plural text, so 3 becomes "3 " followed by the
     * formatted string. The folder name is filled into the format in every case.
     */
    public String getMessageItemsTransferredToFolder(Context context, int items, TransferAction transferAction)
    {
        String name = this.getName();
        String message = null;
        if (items > -1)
        {
            if (items == 1)
            {
                message = (transferAction.isCopy() ? String.format(context.getString(R.string.dialog_folder_copy_snackbar_1), name) : String.format(context.getString(R.string.dialog_folder_move_snackbar_1), name));
            }
            else
            {
                message = items + " " + (transferAction.isCopy() ? String.format(context.getString(R.string.dialog_folder_copy_snackbar_n), name) : String.format(context.getString(R.string.dialog_folder_move_snackbar_n), name));
            }
        }
        return message;
    }

    /**
     * Gathers the three decoration values that are written to _meta.json; name, path and ids are
     * not part of it.
     */
    public FolderMetadata getFolderMetadata()
    {
        FolderMetadata folderMetadata = new FolderMetadata();
        folderMetadata.setEmoji(this.getEmoji());
        folderMetadata.setFillColor(this.getFillColor());
        folderMetadata.setFrameColor(this.getFrameColor());
        return folderMetadata;
    }

    /**
     * A null metadata object clears emoji and both colors rather than leaving them unchanged.
     */
    public void setFolderMetadata(FolderMetadata folderMetadata)
    {
        if (folderMetadata == null)
        {
            this.setEmoji(null);
            this.setFillColor(null);
            this.setFrameColor(null);
            return;
        }

        this.setEmoji(folderMetadata.getEmoji());
        this.setFillColor(folderMetadata.getFillColor());
        this.setFrameColor(folderMetadata.getFrameColor());
    }

    public void saveMetadataToJsonFile(Context context)
    {
        saveMetadataToJsonFile(context, true);
    }

    public void saveMetadataToJsonFileOnlyIfNotYetExisting(Context context)
    {
        saveMetadataToJsonFile(context, false);
    }

    /**
     * With overwrite false an existing _meta.json is left as is; otherwise it is created when
     * missing and then filled with the current metadata. Existence is checked again after creating
     * the file, so a failed create is reported rather than written to. Any exception is reported
     * and not rethrown.
     */
    private void saveMetadataToJsonFile(Context context, boolean overwrite)
    {
        if (context == null) return;

        // This runs before any file is touched, so even an attempt that fails later goes through
        // it.
        Utils.InvalidateRequestToResetStorageChange(context);

        try
        {
            if (Saf.SafEnabled(context))
            {
                if (PhysicalDirectoryManager.GetInstance(context).GetFolderAccess() != null && PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile != null)
                {
                    // The SAF branch relies on shared state in PhysicalDirectoryManager: this
                    // folder must be selected first so that its current document file is this
                    // folder's directory before _meta.json is looked up or created there.
                    PhysicalDirectoryManager.GetInstance(context).SelectFolderOfId(context, getId());
                    DocumentFile jsonFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.findFile("_meta.json");
                    boolean createJsonFile = jsonFile == null || !jsonFile.exists();

                    if (createJsonFile || overwrite){
                        if (createJsonFile){
                            // An empty MIME type is passed, and the document is created under the
                            // exact name _meta.json.
                            jsonFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.createFile("", "_meta.json");

                            createJsonFile = jsonFile == null || !jsonFile.exists();
                        }

                        if (!createJsonFile){
                            JSONUtils.WriteFolderMetadataToJson(context, jsonFile, this.getFolderMetadata());
                        }
                        else{
                            GAT.SendExceptionEvent(new Exception(ERROR_NOT_ABLE_TO_CREATE_JSON_ON_ + "SAF storage"));
                        }
                    }
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                //Android 11+
                try {
                    // On Android 11+ internal storage the folder's document file is resolved from
                    // the stored home directory URI; if it cannot be resolved, nothing is written
                    // and nothing is reported.
                    DocumentFile currentDirectoryAccessDocumentFile = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(context, this);
                    if (currentDirectoryAccessDocumentFile != null){
                        DocumentFile jsonFile = currentDirectoryAccessDocumentFile.findFile("_meta.json");
                        boolean createJsonFile = jsonFile == null || !jsonFile.exists();

                        if (createJsonFile || overwrite){
                            if (createJsonFile){
                                jsonFile = currentDirectoryAccessDocumentFile.createFile("", "_meta.json");

                                createJsonFile = jsonFile == null || !jsonFile.exists();
                            }
                            if (!createJsonFile){
                                JSONUtils.WriteFolderMetadataToJson(context, jsonFile, this.getFolderMetadata());
                                }
                                else{
                                GAT.SendExceptionEvent(new Exception(ERROR_NOT_ABLE_TO_CREATE_JSON_ON_ + "Android 11+ internal storage"));
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
            }
            else
            {
                //Android 10-
                File jsonFile = new File(this.getPath(), "_meta.json");

                boolean createJsonFile = !jsonFile.exists();

                if (createJsonFile || overwrite){
                    if (createJsonFile){
                        try {
                            jsonFile.createNewFile();
                        }
                        catch (Exception ex){
                            GAT.SendExceptionEvent(ex);
                        }

                        createJsonFile = !jsonFile.exists();
                    }

                    if (!createJsonFile){
                        JSONUtils.WriteFolderMetadataToJson(context, jsonFile, this.getFolderMetadata());
                    }
                    else{
                        GAT.SendExceptionEvent(new Exception(ERROR_NOT_ABLE_TO_CREATE_JSON_ON_ + "Android 10- internal storage"));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * A failed read is reported and leaves the metadata null, which then clears emoji and colors
     * on this object through setFolderMetadata.
     */
    public void readMetadataFromJsonFile(Context context)
    {
        FolderMetadata folderMetadata = null;
        try
        {
            folderMetadata = JSONUtils.ReadFolderMetadataFromJson(context, this);
        } catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
        setFolderMetadata(folderMetadata);
    }

    public FolderSummaryForDisplay getFolderSummaryForDisplay(Context context)
    {
        return new FolderSummaryForDisplay(context, this);
    }

    /**
     * Prefix for the create-failure reports; each storage branch appends its own storage
     * description.
     */
    public static final String ERROR_NOT_ABLE_TO_CREATE_JSON_ON_ = "Not able to create JSON file on ";

    /**
     * Plain field holder mirroring a stored folder record; it has no logic, and every rule about
     * its values is enforced by MediaFolder.
     */
    public static class MediaFolderSchema {
        public String name;
        public String realName;
        public String emoji;
        public String icon;
        public String path;
        public String dateAdded;
        public String dateDeleted;

        public long id;
        /**
         * Set only through setPrevFolderId and setNextFolderId; nothing in this class reads them.
         */
        public int prevFolderId;
        public int nextFolderId;
        /**
         * 0 means the folder sits directly under the root; the root itself also has 0 here.
         */
        public long parentFolderId;

        public int orderId;
        public int orderIdFromRearrange;
        public int idStandard;  //indicate type of the MediaFolder: FOLDER_TYPE_SIMPLE_FOLDER (0) / FOLDER_TYPE_FOLDER_GROUP (1)
        public int flagCanBeDeleted;
        public int flagToBeDeleted;

        public String folderFrameColor;
        public String folderFillColor;
    }
}
