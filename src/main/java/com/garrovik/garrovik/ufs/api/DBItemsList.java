/*
 * Turns database items or bare ids into a list of ExistingDBItemIF references that request objects
 * hand to the location API; each of the three constructors skips null entries.
 */
package com.garrovik.garrovik.ufs.api;

import com.garrovik.garrovik.ufs.file.DBItem;

import java.util.ArrayList;
import java.util.List;

public class DBItemsList  {
    private final ArrayList<ExistingDBItemIF> dbItems = new ArrayList<>();

    public DBItemsList(List<? extends DBItem> dbItemDetails) {
        for (DBItem dbItem : dbItemDetails) {
            if (dbItem != null) {
                this.dbItems.add(new ExistingDBItemIF(dbItem.getId(), dbItem.getParentId()));
            }
        }
    }

    public DBItemsList(DBItem... dbItemDetails) {
        for (DBItem dbItem : dbItemDetails) {
            if (dbItem != null) {
                this.dbItems.add(new ExistingDBItemIF(dbItem.getId(), dbItem.getParentId()));
            }
        }
    }

    /**
     * Id-only entries get parent id -1 through the one-argument ExistingDBItemIF constructor.
     */
    public DBItemsList(ArrayList<Long> dbItemIds) {
        for (final Long aLong : dbItemIds) {
            if (aLong != null) {
                this.dbItems.add(new ExistingDBItemIF(aLong));
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public ArrayList<ExistingDBItemIF> getDBItems() {
        return dbItems;
    }

}
