package jp.telbevo.reader.shelf;

import app.model.DownloadEntry;
import app.model.ItemDetails;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores the list of item details currently in memory. Also provides methods for
 * looking up, adding, and converting items, and a flag to track changes.
 */

public class ShelfItemStore {

    // アイテムの一時メモリリスト
    private CopyOnWriteArrayList items = new CopyOnWriteArrayList();
    /**
     * add and clear do not touch this flag; only setChanged updates it.
     */
    private boolean changed = false;

    /**
     * Instantiates a new Shelf item store.
     */
    public ShelfItemStore() {
    }

    public void addItem(ItemDetails items) {
        // CopyOnWriteArrayList copies its array on each add. Iteration in findItemById therefore
        // sees a snapshot and never throws ConcurrentModificationException.
        this.items.add(items);
    }

    public void addAll(ArrayList items) {
        // A null list throws NullPointerException.
        this.items.addAll(items);
    }

    public void clear() {
        this.items.clear();
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Converts an ItemDetails to a DownloadEntry.
     *
     * @param itemDetails item details object
     * @return DownloadEntry entry
     */
    public DownloadEntry toBookItem(ItemDetails itemDetails) {

        if (itemDetails == null) {
            return null;
        }

        // Only these eight fields are copied; every other field keeps its DownloadEntry default.
        DownloadEntry entry = new DownloadEntry();
        entry.setIdentifier(itemDetails.getIdentifier());
        entry.setTitle(itemDetails.getTitle());
        entry.setAuthor(itemDetails.getAuthor());
        entry.setSummary(itemDetails.getSummary());
        entry.setPublisher(itemDetails.getPublisher());
        entry.setCategory(itemDetails.getCategory());
        entry.setGenre(itemDetails.getGenre());
        entry.setPriority(itemDetails.getPriority());

        return entry;
    }

    /**
     * Searches the store of in-memory items for a matching item, and returns it if found, or null
     * if no matching item is in memory.
     *
     * @param itemDetailsId item details id
     * @return ItemDetails details or null
     */
    public ItemDetails findItemById(String itemDetailsId) {
        ItemDetails item = null;
        // A null or empty id returns null without scanning. With duplicate ids the first stored
        // item wins, and stored items need non-null identifiers.
        if (itemDetailsId != null && !itemDetailsId.equals("")) {
            for (ItemDetails itemDetails : (CopyOnWriteArrayList<ItemDetails>) items) {
                if (itemDetails.getIdentifier().equals(itemDetailsId)) {
                    item = itemDetails;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Whether the set of items (or order) has changed.
     *
     * @return boolean - true if changed
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Sets the flag to indicate the list of items has been modified.
     *
     * @param changed the change flag
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
