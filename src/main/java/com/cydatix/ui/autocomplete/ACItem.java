/*
 * Holds a fixed id and display name for one autocomplete entry; hasId treats both a null id and an
 * empty string as having no id.
 */
package com.cydatix.ui.autocomplete;

public class ACItem {

    private final String mItemId;
    private final String mItemName;

    public ACItem(final String itemId, final String itemName) {
        mItemId = itemId;
        mItemName = itemName;
    }

    public String getId() {
        return mItemId;
    }

    public String getName() {
        return mItemName;
    }

    /**
     * Does this item contain an id?
     *
     * @return boolean
     */
    public boolean hasId(){
        return mItemId != null && !mItemId.isEmpty();
    }
}
