package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.helper.FolderMetadata;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.api.CreateFolderIF;
import com.garrovik.garrovik.ufs.api.CreateGroupIF;
import com.garrovik.garrovik.ufs.api.EditFolderIF;
import com.garrovik.garrovik.ufs.api.EditGroupIF;
import com.garrovik.garrovik.ufs.api.MediaFolderFilterIF;
import com.garrovik.garrovik.ufs.file.DBItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Two MediaFolders are equal when their ids are equal, whatever their names, types or colours.
 */
public class MediaFolder extends DBItem {
  /**
   * Transient fields: none of these are stored in MediaFolderSchema.
   */
  public boolean renameSuccess = false;
  public boolean askedToBeCreatedButItWasAlreadyExisting = false;
  public MediaFolder mediaFolderCreatedFromPathStartingWithThisGroup = null;
  private int tempIntAggregator;
  private boolean isDefaultPermittedRootOnDevice = false;

  public final static int FOLDER_TYPE_ALL = -1;
  public final static int FOLDER_TYPE_FOLDER_GROUP = 1;
  public final static int FOLDER_TYPE_SIMPLE_FOLDER = 0;

  /**
   * Field initializers run after super(...) returns, so this cast reads whatever DBItem left in
   * dbItemSchema. Both references then point at one object, so the parent's accessors and this
   * class see the same stored values.
   */
  private final MediaFolderSchema mediaFolderSchema = (MediaFolderSchema) super.dbItemSchema;

  /**
   * Any type other than 0 or 1, such as FOLDER_TYPE_ALL, sets no type here, so idStandard keeps
   * the int default 0 and the folder reads as a simple folder.
   */
  public MediaFolder(int type) {
    super(DBItemType.Folder);
    if (type == FOLDER_TYPE_SIMPLE_FOLDER) {
      setIsSimpleFolder();
    }
    else if (type == FOLDER_TYPE_FOLDER_GROUP) {
      setIsFolderGroup();
    }
    setDateAdded();
    // Clears the flags, so the type and date set during construction are not reported as edits.
    resetChangedFlags();
  }

  /**
   * Builds the one folder that isRoot() accepts: id 0, parent 0, group type.
   */
  public static MediaFolder constructAbsoluteRoot(Context context) {
    MediaFolder mediaFolder = new MediaFolder(MediaFolder.FOLDER_TYPE_FOLDER_GROUP);
    mediaFolder.setName("Garrovik");
    // Must come after setName, because setName overwrites displayName with a value derived from
    // the name.
    mediaFolder.setDisplayName(context.getString(R.string.root_folder_name));
    mediaFolder.setId(0);
    mediaFolder.setParentId(0);
    mediaFolder.resetChangedFlags();
    return mediaFolder;
  }

  /**
   * Copies only id, parent, name and display name; emoji, colours and dates of the source are not
   * carried over. The result starts as a group and switches to a simple folder only when the
   * source is one.
   */
  public static MediaFolder constructRelativeRoot(MediaFolder mediaFolder) {
    MediaFolder result = new MediaFolder(MediaFolder.FOLDER_TYPE_FOLDER_GROUP);
    result.setId(mediaFolder.getId());
    result.setParentId(mediaFolder.getParentId());
    result.setName(mediaFolder.getName());
    // Set after setName so the source's display name replaces the one setName derived.
    result.setDisplayName(mediaFolder.getDisplayName());
    if (mediaFolder.isSimpleFolder()) {
      result.setIsSimpleFolder();
    }
    result.resetChangedFlags();
    return result;
  }

  public static MediaFolder constructNewGroup(String name, long parentId) {
    MediaFolder result = new MediaFolder(FOLDER_TYPE_FOLDER_GROUP);
    result.setName(name);
    result.setParentId(parentId);
    result.setEmoji("");
    result.resetChangedFlags();
    return result;
  }

  /**
   * A null emoji is stored as "", so getFolderLabel never shows "null" for folders built here.
   */
  public static MediaFolder constructNewFolder(String name, long parentId, String emoji) {
    MediaFolder result = new MediaFolder(FOLDER_TYPE_SIMPLE_FOLDER);
    result.setName(name);
    result.setParentId(parentId);
    result.setEmoji(emoji == null ? "" : emoji);
    result.resetChangedFlags();
    return result;
  }

  protected static MediaFolder constructNewGroup(final CreateGroupIF createGroupIF) {
    MediaFolder result = new MediaFolder(FOLDER_TYPE_FOLDER_GROUP);
    result.setName(createGroupIF.getName());
    result.setParentId(createGroupIF.getParentId());
    result.setEmoji("");
    result.resetChangedFlags();
    return result;
  }

  protected static MediaFolder constructNewFolder(final CreateFolderIF createFolderIF) {
    MediaFolder result = new MediaFolder(FOLDER_TYPE_SIMPLE_FOLDER);
    result.setName(createFolderIF.getName());
    result.setParentId(createFolderIF.getParentId());
    result.setEmoji(createFolderIF.getEmoji());
    result.resetChangedFlags();
    return result;
  }

  /**
   * Edit variants set the id rather than the parent; the parent id is left as the constructor left
   * it. The emoji and colours are applied before resetChangedFlags, so they are not flagged as
   * changes.
   */
  protected static MediaFolder constructNewGroup(final EditGroupIF editGroupIF) {
    MediaFolder result = new MediaFolder(FOLDER_TYPE_FOLDER_GROUP);
    result.setName(editGroupIF.getName());
    result.setId(editGroupIF.getId());
    result.setEmoji("");
    result.setFillColor(editGroupIF.getFillColor());
    result.setFrameColor(editGroupIF.getFrameColor());
    result.resetChangedFlags();
    return result;
  }

  protected static MediaFolder constructNewFolder(final EditFolderIF editFolderIF) {
    MediaFolder result = new MediaFolder(FOLDER_TYPE_SIMPLE_FOLDER);
    result.setName(editFolderIF.getName());
    result.setId(editFolderIF.getId());
    result.setFillColor(editFolderIF.getFillColor());
    result.setFrameColor(editFolderIF.getFrameColor());
    result.setEmoji(editFolderIF.getEmoji());
    result.resetChangedFlags();
    return result;
  }

  /**
   * Starts as a simple folder, but the schema copy then overwrites idStandard, so the copy keeps
   * the source's type and changed flags. The group reference is shared, not cloned, and
   * isDefaultPermittedRootOnDevice is not copied, so it stays false on the copy.
   */
  public MediaFolder copy() {
    MediaFolder newMediaFolder = new MediaFolder(FOLDER_TYPE_SIMPLE_FOLDER);
    copyToExceptSchema(newMediaFolder);
    mediaFolderSchema.copyTo(newMediaFolder.mediaFolderSchema);
    newMediaFolder.renameSuccess = renameSuccess;
    newMediaFolder.askedToBeCreatedButItWasAlreadyExisting = askedToBeCreatedButItWasAlreadyExisting;
    newMediaFolder.mediaFolderCreatedFromPathStartingWithThisGroup = mediaFolderCreatedFromPathStartingWithThisGroup;
    newMediaFolder.tempIntAggregator = tempIntAggregator;
    return newMediaFolder;
  }

  public MediaFolder copyWithNewParentId(long newParentId) {
    MediaFolder result = this.copy();
    result.setParentId(newParentId);
    return result;
  }

  @Override
  public boolean equals(Object object) {
    if (object == null) {
      return false;
    }
    // The class check runs before the cast, so a subclass instance never equals a MediaFolder.
    if (getClass() != object.getClass()) {
      return false;
    }
    if (this == object) {
      return true;
    }
    final MediaFolder mediaFolder = (MediaFolder) object;
    // Objects.equals also covers the case where getId returns a boxed or null value.
    return Objects.equals(getId(), mediaFolder.getId());
  }

  /**
   * Returns "" for the root, for an empty date and on any failure. Parsing tries, in order: the
   * database pattern with milliseconds; that pattern again after Utils repairs the milliseconds
   * part, but only if the repair changed the string; otherwise the compact underscore pattern.
   */
  public String getDateAddedForDisplay() {
    String dateAdded = getDateAdded();
    if (isRoot() || dateAdded == null || dateAdded.isEmpty()) {
      return "";
    }
    try {
      SimpleDateFormat simpleDateFormatDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      Date date = simpleDateFormatDb.parse(dateAdded);
      return Utils.GetDisplayableDate(date);
    }
    catch (ParseException parseException) {
      String dateAddedFixed = Utils.fixMillisecondsInStringIfNeeded(dateAdded);
      // Identical text would fail the same parse again, so the compact pattern is tried instead.
      if (!dateAdded.equals(dateAddedFixed)) {
        try {
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
          Date date = simpleDateFormat.parse(dateAddedFixed);
          return Utils.GetDisplayableDate(date);
        }
        catch (Exception exception) {
          GAT.SendExceptionEvent(exception);
        }
      }
      else {
        try {
          SimpleDateFormat simpleDateFormatDb = new SimpleDateFormat("yyyyMMdd_HHmmss");
          Date dateDb = simpleDateFormatDb.parse(dateAdded);
          return Utils.GetDisplayableDate(dateDb);
        }
        catch (Exception exception) {
          GAT.SendExceptionEvent(exception);
        }
      }
    }
    catch (Exception exception) {
      GAT.SendExceptionEvent(exception);
    }
    return "";
  }

  /**
   * Passing null makes the overload below stamp the current time.
   */
  public void setDateAdded() {
    setDateAdded((String) null);
  }

  public void setDateAdded(final Context context, long dateAddedInMilliseconds) {
    setDateAdded(Utils.dateInMillisecondsToStringWithDefaultDateFormatExtended(context, dateAddedInMilliseconds));
  }

  @Override
  public void setDateAdded(String dateAdded) {
    // If no date is given, use the current time instead of leaving it empty
    if (dateAdded != null && !dateAdded.isEmpty()) {
      mediaFolderSchema.dateAdded = dateAdded;
    }
    else {
      String dateAddedNow = null;
      try {
        // Uses the same pattern that getDateAddedForDisplay tries first, so a stamped date parses
        // back.
        dateAddedNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        dateAddedNow = Utils.fixMillisecondsInStringIfNeeded(dateAddedNow);
      }
      catch (Exception exception) {
        GAT.SendExceptionEvent(exception);
      }
      if (dateAddedNow == null || dateAddedNow.isEmpty()) {
        // Fixed fallback constant so that dateAdded is never null or empty after this call.
        dateAddedNow = "1990-01-01 00:00:00.000";
      }
      mediaFolderSchema.dateAdded = dateAddedNow;
    }
  }

  public String getEmoji() {
    return mediaFolderSchema.emoji;
  }

  /**
   * Objects.equals treats two nulls as equal, so clearing an already-null emoji raises no flag.
   */
  public void setEmoji(String emoji) {
    if (Objects.equals(mediaFolderSchema.emoji, emoji)) {
      return;
    }
    mediaFolderSchema.emoji = emoji;
    mediaFolderSchema.emojiChanged = true;
  }

  /**
   * Every rename recomputes displayName, so a custom display name has to be set after setName.
   */
  @Override
  public void setName(String name) {
    super.setName(name);
    setDisplayNameBasedOnRealName();
  }

  @Override
  public String getDisplayName() {
    return mediaFolderSchema.displayName;
  }

  public void setDisplayName(String displayName) {
    mediaFolderSchema.displayName = displayName;
  }

  public void setDisplayNameBasedOnRealName() {
    // The display name is the real name passed through two Utils conversions; setDisplayName can
    // override it afterwards.
    mediaFolderSchema.displayName = Utils.WrapperForUriDecode(Utils.EncodeSpecialCharactersIfPresent(getName()));
  }

  public void setPrevFolderId(int prevFolderId) {
    mediaFolderSchema.prevFolderId = prevFolderId;
  }

  /**
   * Zero marks the root level and negative values fail the check, so only ids of 1 and above pass.
   */
  public boolean isParentIdValidAndNotRoot() { return getParentId() > 0; }

  public int getPrevFolderId() {
    return mediaFolderSchema.prevFolderId;
  }

  public int getNextFolderId() {
    return mediaFolderSchema.nextFolderId;
  }

  public int getFlagCanBeDeleted() { return mediaFolderSchema.flagCanBeDeleted; }
  public int getFlagToBeDeleted() { return mediaFolderSchema.flagToBeDeleted; }

  public void setFlagCanBeDeleted(int flagCanBeDeleted) {
    mediaFolderSchema.flagCanBeDeleted = flagCanBeDeleted;
  }

  public void setFlagToBeDeleted(int flagToBeDeleted) {
    mediaFolderSchema.flagToBeDeleted = flagToBeDeleted;
  }

  public int getIdStandard() { return mediaFolderSchema.idStandard; }

  /**
   * Type and idStandard are the same stored value: 0 means simple folder and 1 means group.
   */
  public int getType() { return getIdStandard(); }

  public boolean isSimpleFolder() { return getType() == FOLDER_TYPE_SIMPLE_FOLDER; }

  public boolean isFolderGroup() {
    return getType() == FOLDER_TYPE_FOLDER_GROUP;
  }

  public boolean isRoot() {
    // All three conditions are needed; a simple folder with id 0 and parent 0 is not root.
    return getId() == 0 && getParentId() == 0 && isFolderGroup();
  }

  /**
   * The literal is the receiver of equals, so a null name yields false instead of throwing.
   */
  public boolean isTrashBin() { return getParentId() == 0 && ".trashbin".equals(getName()); }

  public void setIdStandard(int value) { mediaFolderSchema.idStandard = value; }
  public void setType(int type) { setIdStandard(type); }

  public void setIsSimpleFolder() {
    setType(FOLDER_TYPE_SIMPLE_FOLDER);
  }

  public void setIsFolderGroup() {
    setType(FOLDER_TYPE_FOLDER_GROUP);
  }

  public void setNextFolderId(int nextFolderId) {
    mediaFolderSchema.nextFolderId = nextFolderId;
  }

  public String getIcon() { return mediaFolderSchema.icon; }

  public void setIcon(String icon) { mediaFolderSchema.icon = icon; }

  public String getFrameColor() { return mediaFolderSchema.folderFrameColor; }

  /**
   * Same rule as setEmoji: the flag is raised only on a real change, including null to a value.
   */
  public void setFrameColor(String color) {
    if(Objects.equals(mediaFolderSchema.folderFrameColor, color)){
      return;
    }
    mediaFolderSchema.folderFrameColor = color;
    mediaFolderSchema.folderFrameColorChanged = true;
  }

  public String getFillColor() { return mediaFolderSchema.folderFillColor; }

  public void setFillColor(String color) {
    if(Objects.equals(mediaFolderSchema.folderFillColor, color)){
      return;
    }
    mediaFolderSchema.folderFillColor = color;
    mediaFolderSchema.folderFillColorChanged = true;
  }

  /**
   * String concatenation turns a null emoji into the text "null"; an empty emoji gives a label
   * such as "Trips()".
   */
  public String getFolderLabel() { return this.getDisplayName() + "(" + this.getEmoji() + ")"; }

  /**
   * Returns null for a negative count. Exactly 1 uses the singular resource; 0 and counts of 2 or
   * more use the plural resource prefixed by the number. For example, 3 moved gives "3 " followed
   * by the formatted move text.
   */
  public String getMessageItemsTransferredToFolder(Context context, int numberOfItemsTransferred, TransferAction transferAction) {
    String folderName = getDisplayName();
    String messageItemsTransferredToFolder = null;
    if (numberOfItemsTransferred > -1) {
      if (numberOfItemsTransferred == 1) {
        if (transferAction.isCopy()) {
          messageItemsTransferredToFolder = String.format(context.getString(R.string.dialog_folder_copy_snackbar_1), folderName);
        }
        else {
          messageItemsTransferredToFolder = String.format(context.getString(R.string.dialog_folder_move_snackbar_1), folderName);
        }
      }
      else {
        if (transferAction.isCopy()) {
          messageItemsTransferredToFolder = numberOfItemsTransferred + " " + String.format(context.getString(R.string.dialog_folder_copy_snackbar_n), folderName);
        }
        else {
          messageItemsTransferredToFolder = numberOfItemsTransferred + " " + String.format(context.getString(R.string.dialog_folder_move_snackbar_n), folderName);
        }
      }
    }
    return messageItemsTransferredToFolder;
  }

  /**
   * Snapshot of the fields that identify and decorate the folder: UUID, database id, emoji, both
   * colours and order id.
   */
  public FolderMetadata getFolderMetadata() {
    FolderMetadata folderMetadata = new FolderMetadata();
    folderMetadata.setUUID(getUUID());
    folderMetadata.setDatabaseId(getDatabaseId());
    folderMetadata.setEmoji(getEmoji());
    folderMetadata.setFillColor(getFillColor());
    folderMetadata.setFrameColor(getFrameColor());
    folderMetadata.setOrderId(getOrderId());
    return folderMetadata;
  }

  /**
   * A null argument clears every field that getFolderMetadata exports and sets order id 0. Because
   * setEmoji and the colour setters flag real changes, applying metadata can make
   * appearanceChanged() true.
   */
  public void setFolderMetadata(FolderMetadata folderMetadata) {
    if (folderMetadata == null) {
      setUUID(null);
      setDatabaseId(null);
      setEmoji(null);
      setFillColor(null);
      setFrameColor(null);
      setOrderId(0);
      // Called after setOrderId on both paths, so it works with the order id just applied.
      setOrderIdFromRearrangeToOrderId();
      return;
    }
    setUUID(folderMetadata.getUUID());
    setDatabaseId(folderMetadata.getDatabaseId());
    setEmoji(folderMetadata.getEmoji());
    setFillColor(folderMetadata.getFillColor());
    setFrameColor(folderMetadata.getFrameColor());
    setOrderId(folderMetadata.getOrderId());
    setOrderIdFromRearrangeToOrderId();
  }

  /**
   * Same fields and null handling as setFolderMetadata, but read straight from another folder.
   */
  public void copyMetadataFrom(MediaFolder mediaFolder) {
    if (mediaFolder == null) {
      setUUID(null);
      setDatabaseId(null);
      setOrderId(0);
      setOrderIdFromRearrangeToOrderId();
      setEmoji(null);
      setFillColor(null);
      setFrameColor(null);
      return;
    }
    setUUID(mediaFolder.getUUID());
    setDatabaseId(mediaFolder.getDatabaseId());
    setOrderId(mediaFolder.getOrderId());
    setOrderIdFromRearrangeToOrderId();
    setEmoji(mediaFolder.getEmoji());
    setFillColor(mediaFolder.getFillColor());
    setFrameColor(mediaFolder.getFrameColor());
  }

  /**
   * Running integer total owned by the caller: set it, add to it, read it; copy() carries it over.
   */
  public int getTempIntAggregator() { return tempIntAggregator; }
  public void setTempIntAggregator(int tempIntAggregator) { this.tempIntAggregator = tempIntAggregator; }
  public void addToTempIntAggregator(int addTempIntAggregator) { this.tempIntAggregator += addTempIntAggregator; }

  public boolean isDefaultPermittedRootOnDevice() { return isDefaultPermittedRootOnDevice; }
  public void setIsDefaultPermittedRootOnDevice() { isDefaultPermittedRootOnDevice = true; }

  /**
   * The parent, order and name flags live in the inherited schema part; the other three are
   * specific to folders.
   */
  public void resetChangedFlags() {
    mediaFolderSchema.parentIdChanged = false;
    mediaFolderSchema.orderIdChanged = false;
    mediaFolderSchema.nameChanged = false;
    mediaFolderSchema.emojiChanged = false;
    mediaFolderSchema.folderFrameColorChanged = false;
    mediaFolderSchema.folderFillColorChanged = false;
  }

  public boolean emojiChanged() {
    return mediaFolderSchema.emojiChanged;
  }

  public boolean folderFrameColorChanged() {
    return mediaFolderSchema.folderFrameColorChanged;
  }

  public boolean folderFillColorChanged() {
    return mediaFolderSchema.folderFillColorChanged;
  }

  /**
   * True when the order changed or any of the three appearance flags is set; name and parent edits
   * do not count.
   */
  public boolean metadataChanged() {
    return orderIdChanged() || appearanceChanged();
  }

  public boolean appearanceChanged() {
    return emojiChanged() || folderFrameColorChanged() || folderFillColorChanged();
  }

  /**
   * Each only*Changed query is true when exactly its own flag of the six is set and every other
   * one is clear.
   */
  public boolean onlyOrderIdChanged() {
    return !parentIdChanged() && orderIdChanged() && !nameChanged() && !emojiChanged() && !folderFillColorChanged() && !folderFrameColorChanged();
  }

  public boolean onlyEmojiChanged() {
    return !parentIdChanged() && !orderIdChanged() && !nameChanged() && emojiChanged() && !folderFillColorChanged() && !folderFrameColorChanged();
  }

  public boolean onlyFolderFillColorChanged() {
    return !parentIdChanged() && !orderIdChanged() && !nameChanged() && !emojiChanged() && folderFillColorChanged() && !folderFrameColorChanged();
  }

  public boolean onlyFolderFrameColorChanged() {
    return !parentIdChanged() && !orderIdChanged() && !nameChanged() && !emojiChanged() && !folderFillColorChanged() && folderFrameColorChanged();
  }

  /**
   * True when at least two of emoji, fill and frame changed while parent and order did not; a
   * single appearance change is handled by the per-field queries. The name flag is not consulted,
   * so emoji plus fill plus a rename still gives true.
   */
  public boolean onlyAppearanceChanged() {
    if (parentIdChanged() || orderIdChanged()) {
      return false;
    }
    int number = 0;
    if (emojiChanged()) {
      number += 1;
    }
    if (folderFillColorChanged()) {
      number += 1;
    }
    if (folderFrameColorChanged()) {
      number += 1;
    }
    return number >= 2;
  }

  public boolean onlyNameChanged() {
    return !parentIdChanged() && !orderIdChanged() && nameChanged() && !emojiChanged() && !folderFillColorChanged() && !folderFrameColorChanged();
  }

  /**
   * A null or empty filter matches everything. Each enabled criterion must pass: softDeleted
   * requires a non-empty deletion date, and afterId requires an id strictly greater than the
   * filter's, so an id equal to afterId is excluded.
   */
  boolean matches(final MediaFolderFilterIF mediaFolderFilterIF) {
    if (mediaFolderFilterIF == null
        || mediaFolderFilterIF.isEmpty()) {
      return true;
    }
    if (mediaFolderFilterIF.softDeleted() && Utils.nullOrEmpty(getDateDeleted())) {
      return false;
    }
    if (mediaFolderFilterIF.afterId() && getId() <= mediaFolderFilterIF.getAfterId()) {
      return false;
    }
    return true;
  }

  /**
   * Stored folder fields on top of the common DBItem fields. The three appearance flags are
   * private but still reachable from the outer class, since it is a nested class.
   */
  public static class MediaFolderSchema extends DBItem.DBItemSchema {
    public int idStandard;
    public String emoji;
    public String displayName;
    public String icon;
    public String folderFrameColor;
    public String folderFillColor;
    public int prevFolderId;
    public int nextFolderId;
    public int flagCanBeDeleted;
    public int flagToBeDeleted;
    private boolean emojiChanged;
    private boolean folderFrameColorChanged;
    private boolean folderFillColorChanged;

    /**
     * super.copyTo copies the common fields first; then every folder field, including the changed
     * flags, is copied, so a copy reports the same pending edits.
     */
    protected void copyTo(MediaFolderSchema newMediaFolderSchema) {
      super.copyTo(newMediaFolderSchema);
      newMediaFolderSchema.idStandard = idStandard;
      newMediaFolderSchema.emoji = emoji;
      newMediaFolderSchema.displayName = displayName;
      newMediaFolderSchema.icon = icon;
      newMediaFolderSchema.folderFrameColor = folderFrameColor;
      newMediaFolderSchema.folderFillColor = folderFillColor;
      newMediaFolderSchema.prevFolderId = prevFolderId;
      newMediaFolderSchema.nextFolderId = nextFolderId;
      newMediaFolderSchema.flagCanBeDeleted = flagCanBeDeleted;
      newMediaFolderSchema.flagToBeDeleted = flagToBeDeleted;
      newMediaFolderSchema.emojiChanged = emojiChanged;
      newMediaFolderSchema.folderFrameColorChanged = folderFrameColorChanged;
      newMediaFolderSchema.folderFillColorChanged = folderFillColorChanged;
    }
  }
}
