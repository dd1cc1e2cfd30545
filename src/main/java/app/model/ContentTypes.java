/*
 * Wraps one untyped ArrayList, null until setItems; getItems returns that same list, not a copy.
 */
package app.model;

import java.util.ArrayList;

public class ContentTypes implements AdapterCallback {

    private ArrayList items;

    public ContentTypes() {
        items = null;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
