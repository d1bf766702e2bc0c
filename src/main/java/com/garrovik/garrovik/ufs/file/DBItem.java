/*
 * Holds one database row for a media item or folder in a DBItemSchema, whose subclass the
 * constructor picks from the item type. Setters for the name, date added, UUID, database id, order
 * id and parent id keep per-column change flags in the schema, so later code can tell which values
 * moved. setName also records the previous name and feeds a renamed relative path through
 * setRelativePath, which records the previous path; lockLastName freezes both recorded values
 * across several changes. A LinkedFileMap keeps at most one LinkedFile per LinkedFileType.
 */
package com.garrovik.garrovik.ufs.file;

import com.garrovik.garrovik.ufs.location.LinkedFile;
import com.garrovik.garrovik.ufs.location.LinkedFileMap;
import com.garrovik.garrovik.ufs.location.LinkedFileType;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.RelativePath;

public abstract class DBItem extends AbstractFile {

    // Static const
    public static final long ABSOLUTE_ROOT_ID = 0L;
    /**
     * isValidItemId accepts any id above this value, so ABSOLUTE_ROOT_ID (0) counts as valid.
     */
    public static final long INVALID_DB_ITEM_ID = -1L;

    //-------------------------------------------------
    // Nested classes
    //-------------------------------------------------

    public enum DBItemType {
        /**
         * Chooses which schema subclass the constructor creates and what isFolder reports.
         */
        Folder,
        Media
    }

    // Nested class
    public static class DBItemSchema {

        /**
         * Defaults: no valid id yet (-1), parent is the absolute root (0), and both order ids are
         * -1.
         */
        public long id = DBItem.INVALID_DB_ITEM_ID;
        public String path = null;
        public String dateAdded = null;
        public String dateDeleted = null;
        public long parentId = DBItem.ABSOLUTE_ROOT_ID;
        public int orderId = -1;
        public int orderIdFromRearrange = -1;
        public String name = null;
        public String UUID = null;
        public String databaseId = null;
        /**
         * Change flags: setters set them on a real change, and the equal-value branch of the name,
         * date-added, UUID and database-id setters clears its own flag; orderIdChanged and
         * parentIdChanged are never cleared here.
         */
        public boolean UUIDChanged = false;
        public boolean databaseIdChanged = false;
        public boolean parentIdChanged = false;
        public boolean dateAddedChanged = false;
        public boolean orderIdChanged = false;
        public boolean nameChanged = false;

        /**
         * Copies only the fields declared in DBItemSchema, flags included; fields a subclass adds
         * are not copied by this method.
         */
        public void copyTo(DBItemSchema toDbItemSchema) {
            toDbItemSchema.id = id;
            toDbItemSchema.UUID = UUID;
            toDbItemSchema.databaseId = databaseId;
            toDbItemSchema.parentId = parentId;
            toDbItemSchema.name = name;
            toDbItemSchema.path = path;
            toDbItemSchema.dateAdded = dateAdded;
            toDbItemSchema.dateDeleted = dateDeleted;
            toDbItemSchema.orderId = orderId;
            toDbItemSchema.orderIdFromRearrange = orderIdFromRearrange;

            toDbItemSchema.UUIDChanged = UUIDChanged;
            toDbItemSchema.databaseIdChanged = databaseIdChanged;
            toDbItemSchema.parentIdChanged = parentIdChanged;
            toDbItemSchema.dateAddedChanged = dateAddedChanged;
            toDbItemSchema.orderIdChanged = orderIdChanged;
            toDbItemSchema.nameChanged = nameChanged;
        }

    }

    //-------------------------------------------------
    // Members
    //-------------------------------------------------

    protected DBItemType itemType;
    /**
     * Its runtime type follows itemType: MediaItemSchema for Media, MediaFolderSchema otherwise.
     */
    public DBItemSchema dbItemSchema;
    private String lastName; // Name held before the last 'setName()' call
    /**
     * While true, setName and setRelativePath leave lastName and lastRelativePath unchanged.
     */
    private boolean lastNameLocked;
    protected RelativePath relativePath;
    protected RelativePath lastRelativePath;
    public boolean searchRecordExactMatch = false;
    /**
     * Maps each LinkedFileType to at most one LinkedFile; read and written by the setLinkedFile
     * overloads and the getters below.
     */
    protected LinkedFileMap fileMap;

    //-------------------------------------------------
    // Constructors
    //-------------------------------------------------

    public DBItem(DBItemType itemType) {
        this.itemType = itemType;
        // Media gets MediaItemSchema; Folder, and also a null type, fall to MediaFolderSchema.
        if (itemType == DBItemType.Media) {
            this.dbItemSchema = new MediaItem.MediaItemSchema();
        }
        else {
            this.dbItemSchema = new MediaFolder.MediaFolderSchema();
        }
        lastName = null;
        lastNameLocked = false;
        relativePath = null;
        lastRelativePath = null;
        fileMap = new LinkedFileMap();
    }

    //-------------------------------------------------
    // Copy helpers
    //-------------------------------------------------

    protected void copyToExceptSchema(DBItem to) {
        // Leaves to.dbItemSchema untouched; the RelativePath references are assigned, so both
        // items share the same path objects.
        to.itemType = this.itemType;
        to.relativePath = this.relativePath;
        to.lastName = this.lastName;
        to.lastNameLocked = this.lastNameLocked;
        to.lastRelativePath = this.lastRelativePath;
        this.copyLinkedFilesTo(to);
    }

    public void copyLinkedFilesTo(DBItem to) {
        fileMap.copyTo(to.fileMap);
    }

    //-------------------------------------------------
    // Public interface
    //-------------------------------------------------

    public boolean isFolder() {
        return itemType == DBItemType.Folder;
    }

    public long getId() {
        return dbItemSchema.id;
    }

    public long getParentId() {
        return dbItemSchema.parentId;
    }

    public String getName() {
        return dbItemSchema.name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean wasRenamed() {
        // Example: name "a", then setName("b") stores lastName "a", so this returns true. If the
        // name was null before the first setName, lastName stays null and this returns false.
        return ((this.lastName != null) && !this.lastName.equals(this.dbItemSchema.name));
    }

    public String getDisplayName() {
        return dbItemSchema.name;
    }

    public boolean isDirectory() {

        return this.isFolder();
    }

    public boolean hasValidId() {
        // Same test as isValidItemId(getId()): any id from 0 upward, root included.
        return getId() >= 0L;
    }

    ////////////////////////////////////////////////
    // public setters
    ////////////////////////////////////////////////

    public void setId(long id) {
        // Sets no change flag, unlike most other setters.
        this.dbItemSchema.id = id;
    }

    public int getOrderId() {
        return this.dbItemSchema.orderId;
    }

    public void setOrderId(int orderId) {
        // The flag is raised only when the value really differs, and stays raised afterward.
        if (this.dbItemSchema.orderId != orderId) {
            this.dbItemSchema.orderId = orderId;
            this.dbItemSchema.orderIdChanged = true;
        }
    }

    /**
     * No equality check: passing the current path again still moves it into lastRelativePath when
     * unlocked.
     */
    public void setRelativePath(RelativePath relativePath) {
        // Only assign last path if not locked
        if (!this.lastNameLocked) {
            this.lastRelativePath = this.relativePath;
        }
        this.relativePath = relativePath;
    }

    public RelativePath getRelativePath() {
        return this.relativePath;
    }

    public void setName(String name) {
        // A non-null equal name only clears nameChanged and keeps the recorded lastName; a null
        // name always takes the change branch, even when the current name is already null.
        if ((name != null) && name.equals(this.dbItemSchema.name)) {
            this.dbItemSchema.nameChanged = false;
        }
        else {
            // Example: unlocked, name "a", setName("b") gives lastName "a", name "b", nameChanged
            // true; calling setName("b") again then clears nameChanged but keeps lastName "a".
            if (!this.lastNameLocked) {
                this.lastName = this.dbItemSchema.name;
            }
            this.dbItemSchema.name = name;
            this.dbItemSchema.nameChanged = true;
            if (this.relativePath != null) {
                // Builds the new path from getCopy() renamed to the new name; setRelativePath then
                // saves the current path as lastRelativePath unless locked.
                this.setRelativePath(this.relativePath.getCopy().rename(name));
            }
        }
    }

    public void setParentId(long parentId) {
        // Example: parent 0 to 5 raises parentIdChanged; parent -1 to 5 assigns 5 without raising
        // it, since -1 fails isValidItemId.
        if (this.dbItemSchema.parentId != parentId) {
            // Only flag a change when the previous parent id was valid
            if (DBItem.isValidItemId(this.dbItemSchema.parentId)) {
                this.dbItemSchema.parentIdChanged = true;
            }
            this.dbItemSchema.parentId = parentId;
        }
    }

    public String getPath() {
        return this.dbItemSchema.path;
    }

    /**
     * Sets no change flag.
     */
    public void setPath(String path) {
        this.dbItemSchema.path = path;
    }

    public String getDateAdded() {
        return dbItemSchema.dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        // Same pattern as setName: an equal non-null value clears the flag, anything else, null
        // included, assigns and raises it.
        if ((dateAdded != null) && dateAdded.equals(this.dbItemSchema.dateAdded)) {
            this.dbItemSchema.dateAddedChanged = false;
        }
        else {
            this.dbItemSchema.dateAdded = dateAdded;
            this.dbItemSchema.dateAddedChanged = true;
        }
    }

    public String getDateDeleted() {
        return dbItemSchema.dateDeleted;
    }

    /**
     * Sets no change flag.
     */
    public void setDateDeleted(String dateDeleted) {
        this.dbItemSchema.dateDeleted = dateDeleted;
    }

    public int getOrderIdFromRearrange() {
        return dbItemSchema.orderIdFromRearrange;
    }
    public void setOrderIdFromRearrange(int orderIdFromRearrange) {
        this.dbItemSchema.orderIdFromRearrange = orderIdFromRearrange;
    }

    /**
     * Makes the rearrange order match the current orderId, for example after orderId was set to 4
     * both read 4.
     */
    public void setOrderIdFromRearrangeToOrderId() {
        this.dbItemSchema.orderIdFromRearrange = this.dbItemSchema.orderId;
    }

    public String getUUID() {
        return dbItemSchema.UUID;
    }

    public void setUUID(String stringUUID) {
        // A null argument is always treated as a change, even when the stored UUID is null.
        if ((stringUUID != null) && stringUUID.equals(this.dbItemSchema.UUID)) {
            this.dbItemSchema.UUIDChanged = false;
        }
        else {
            this.dbItemSchema.UUID = stringUUID;
            this.dbItemSchema.UUIDChanged = true;
        }
    }

    public String getDatabaseId() {
        return dbItemSchema.databaseId;
    }

    public void setDatabaseId(String databaseId) {
        // A null argument is always treated as a change, even when the stored database id is null.
        if ((databaseId != null) && databaseId.equals(this.dbItemSchema.databaseId)) {
            this.dbItemSchema.databaseIdChanged = false;
        }
        else {
            this.dbItemSchema.databaseId = databaseId;
            this.dbItemSchema.databaseIdChanged = true;
        }
    }

    /**
     * Adds, replaces the file of, or (when linkedFile is null) removes the linked file of the given type.
     * @param linkedFileType
     * @param linkedFile
     */
    public void setLinkedFile(LinkedFileType linkedFileType, LinkedFile linkedFile) {
        // With no entry and a null argument nothing happens. With an entry, the existing
        // LinkedFile object is kept and only its file swapped, so other holders of that object see
        // the new file.
        LinkedFile copiedFile = fileMap.get(linkedFileType);
        if ((copiedFile == null) && (linkedFile != null)) {
            fileMap.put(linkedFileType, linkedFile);
        }
        else if (copiedFile != null) {
            if (linkedFile == null) {
                fileMap.remove(linkedFileType);
            }
            else {
                copiedFile.setFile(linkedFile.getFile());
            }
        }
    }

    /**
     * Adds a linked file of the given type or replaces the file of the existing one.
     * @param linkedFileType
     * @param storedFile
     */
    public void setLinkedFile(LinkedFileType linkedFileType, StoredFile storedFile) {
        // A null storedFile does not remove the entry: it creates a LinkedFile around null or
        // clears the existing one's file. A literal null second argument matches both overloads,
        // so it needs a cast.
        LinkedFile copiedFile = fileMap.get(linkedFileType);
        if (copiedFile == null) {
            fileMap.put(linkedFileType, new LinkedFile(storedFile));
        }
        else {
            copiedFile.setFile(storedFile);
        }
    }

    public LinkedFile getLinkedFile(LinkedFileType linkedFileType) {
        // Returns the stored LinkedFile itself, or null when the type has no entry.
        LinkedFile copiedFile = fileMap.get(linkedFileType);
        return copiedFile;
    }

    public StoredFile getLinkedStoredFile(LinkedFileType linkedFileType) {
        LinkedFile copiedFile = fileMap.get(linkedFileType);
        if (copiedFile == null) {
            return null;
        }
        return copiedFile.getFile();
    }

    public boolean hasValidLinkedFile(LinkedFileType linkedFileType) {
        LinkedFile copiedFile = fileMap.get(linkedFileType);
        if (copiedFile == null) {
            return false;
        }
        else {
            // True only when an entry exists, it holds a file, and that file's last action
            // succeeded.
            return (copiedFile.getFile() != null) && copiedFile.getFile().isSuccess();
        }
    }

    // Keeps lastName and lastRelativePath from changing while locked
    public void lockLastName() {
        this.lastNameLocked = true;
    }

    /**
     * Unlocking does not restore anything; later setName and setRelativePath calls simply record
     * previous values again.
     */
    public void unlockLastName() {
        this.lastNameLocked = false;
    }

    /**
     * These getters read the flags set by the setters above.
     */
    public boolean UUIDChanged() {
        return this.dbItemSchema.UUIDChanged;
    }

    public boolean databaseIdChanged() {
        return this.dbItemSchema.databaseIdChanged;
    }

    public boolean parentIdChanged() {
        return this.dbItemSchema.parentIdChanged;
    }

    public boolean orderIdChanged() {
        return this.dbItemSchema.orderIdChanged;
    }

    public boolean nameChanged() {
        return this.dbItemSchema.nameChanged;
    }

    public boolean dateAddedChanged() { return this.dbItemSchema.dateAddedChanged; }

    //-------------------------------------------------
    // Static methods
    //-------------------------------------------------

    public static boolean isValidItemId(long id) {
        // Example: 0 and 5 are valid, -1 and -2 are not.
        return id > INVALID_DB_ITEM_ID;
    }

}
