package app.model;

import java.util.ArrayList;

/**
 * A list result of the store API (history, disposables ...).
 */
public class ItemList implements BookItem {
    private ArrayList list = null;

    public ArrayList getList() {
        return list;
    }

    public void setList(ArrayList list) {
        this.list = list;
    }
}
