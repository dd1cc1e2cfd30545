/*
 * Shelf entry identified by its integer id: equals and hashCode use only id, so two shelves with
 * the same id count as equal whatever their names, types or books. The other fields are plain
 * accessors; books starts as an empty list and subItems as null.
 */
package app.model;

import java.util.ArrayList;

public class Shelf implements AdapterCallback {

	/** 本棚Id */
	private int id = 0;

	/** タイトル情報 */
	private String title = "";

	/** 本棚タイプ */
	private ShelfType shelfType = ShelfType.SHELF_TYPE_NORMAL;

	/** 本棚名 */
	private String shelfName = "";

	/** 本棚スライダー位置 */
	private int position = 0;

	/** 書籍数 */
	private int count = 0;

	private int limit = 1;

	private int pageSize = 1;

	private int offset = 0;

	/** 書籍 */
	private ArrayList books = new ArrayList();

	/** サブ項目 */
	private ArrayList subItems = null;

	/** 本棚タイプ */
	public enum ShelfType {
		/** 通常本棚 */
		SHELF_TYPE_NORMAL,
		/** サンプル本棚 */
		SHELF_TYPE_SAMPLE,
		/** おすすめ本 */
		SHELF_TYPE_RECOMMEND,
		/** 未登録商品本棚 */
		SHELF_TYPE_KEEPBOX,
		/** ためとくフリー本棚 */
		SHELF_TYPE_FREEREADING
	}

	public ShelfType getShelfType() {
		return shelfType;
	}

	public ArrayList getBooks() {
		return books;
	}

	public int getCount() {
		return count;
	}

	public int getPosition() {
		return position;
	}

	public String getShelfName() {
		return shelfName;
	}

	/**
	 * For example two Shelf objects with id 3 and different titles are equal, so a HashSet keeps
	 * only one of them.
	 */
	public boolean equals(Object object) {

		if (object == null) {

			return false;
		}

		if (object == this) {

			return true;
		}

		// Objects that are not Shelf instances are never equal to a shelf.
		if (!(object instanceof Shelf)) {

			return false;
		}

		Shelf shelf = (Shelf) object;
		if (shelf.getId() == getId()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns id to match equals; changing id with setId while a shelf sits in a HashSet or as a
	 * HashMap key leaves it filed under the old hash.
	 */
	public int hashCode() {
		return getId();
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList getSubItems() {
		return subItems;
	}

	public int getLimit() {
		return limit;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public void setShelfType(ShelfType shelfType) {
		this.shelfType = shelfType;
	}

	/**
	 * Stores the list reference given; setBooks(null) makes getBooks return null.
	 */
	public void setBooks(ArrayList books) {
		this.books = books;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setShelfName(String shelfName) {
		this.shelfName = shelfName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubItems(ArrayList subItems) {
		this.subItems = subItems;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
