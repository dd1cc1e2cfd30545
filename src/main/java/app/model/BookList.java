/*
 * Wraps one raw item list that starts null; setList and setItems both replace that same list.
 */
package app.model;

import java.util.ArrayList;

public class BookList implements AdapterCallback {

	/** 項目コレクション */
	private ArrayList items = null;

        public ArrayList getItems() {
        return this.items;
    }

        public void setItems(ArrayList items) {
        this.items = items;
    }


    public void setList(java.util.ArrayList value) {
        this.items = value;
    }
}
