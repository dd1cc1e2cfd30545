package jp.telbevo.reader.shelf;

import app.exception.DatabaseException;
import app.shelf.BookShelfDao;

/**
 * The shelves whose books get no background work (volume sync before reading): the archive shelf
 * (the database's keep shelf). The database has no hidden or trash shelf, so their ids are -1.
 */
public class ShelfManager {
    private static final ShelfManager INSTANCE = new ShelfManager();

    public static ShelfManager getInstance() {
        return INSTANCE;
    }

    public int getHiddenShelfId() {
        return -1;
    }

    public int getTrashShelfId() {
        return -1;
    }

    public int getArchiveShelfId() {
        try {
            return BookShelfDao.getInstance().getShelfIdByAttribute(BookShelfDao.ATTR_KEEP);
        } catch (DatabaseException e) {
            return -1;
        }
    }
}
