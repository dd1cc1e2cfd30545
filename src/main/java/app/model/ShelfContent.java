/*
 * Holds one page of book summaries as a raw list that starts null; setList and setItems both
 * replace that same list.
 */
package app.model;

import java.util.ArrayList;

public class ShelfContent implements AdapterCallback {

	/** 開始索引 */
	private Integer startIndex = null;

	/** 終端索引 */
	private Integer endIndex = null;

	/** 書籍概要情報コレクション */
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
