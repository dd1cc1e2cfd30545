package app.model;

/**
 * A list of books from the store API (disposables, history).
 */
public class ItemList implements AdapterCallback {
    private java.util.ArrayList list;

    public java.util.ArrayList getList() {
        return list;
    }

    public void setList(java.util.ArrayList list) {
        this.list = list;
    }
}
