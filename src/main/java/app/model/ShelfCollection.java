/*
 * Holds one shelf collection (title, sort type, cover URL and several raw lists) and doubles as
 * the cloud-data result. setRevNo and setTitle, setLastUpdateDate and setCoverUrl, and
 * setDateEntries and setSeriesList each write one shared field. The later call of a pair wins, and
 * either getter of the pair returns it. The typed row lists and deviceId are separate fields that
 * start null, and each setter stores the list reference it is given.
 */
package app.model;

import java.util.ArrayList;

public class ShelfCollection {

	/** タイトル */
	private String title = null;

	/** ソート種別 */
	private String sortOrder = "3";

	/** 書籍画像URL */
	private String coverUrl = null;

	/** 書籍URLコレクション */
	private ArrayList bookList = null;

	/** 作者URLコレクション */
	private ArrayList authorList = null;

	/**
	 * Starts null like the other lists; getTagList returns null until setTagList runs.
	 */
	private ArrayList tagList = null;

	/** コレクション情報 */
	private ArrayList seriesList = null;

	/** 出版社URLコレクション */
	private ArrayList genreList = null;

	/** 関連URLコレクション */
	private ArrayList relatedList = null;

	/**
	 * Raw view of the field getDateEntries returns as ArrayList<String[]>; elements added through
	 * setSeriesList are not type-checked.
	 */
	public ArrayList getSeriesList() {
		return seriesList;
	}

	public ArrayList getBookList() {
		return bookList;
	}

	public ArrayList getAuthorList() {
		return authorList;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public ArrayList getTagList() {
		return tagList;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public ArrayList getGenreList() {
		return genreList;
	}

	public ArrayList getRelatedList() {
		return relatedList;
	}

	public String getTitle() {
		return title;
	}

	public void setSeriesList(ArrayList seriesList) {
		this.seriesList = seriesList;
	}

	public void setBookList(ArrayList bookList) {
		this.bookList = bookList;
	}

	public void setAuthorList(ArrayList authorList) {
		this.authorList = authorList;
	}

	/**
	 * Any string is stored; the "3" default is replaced.
	 */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setTagList(ArrayList tagList) {
		this.tagList = tagList;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setGenreList(ArrayList genreList) {
		this.genreList = genreList;
	}

	public void setRelatedList(ArrayList relatedList) {
		this.relatedList = relatedList;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Cloud data (shelf, bookmarks, markers): rows of values per section. */
	private ArrayList<String[]> items = null;
	private ArrayList<String[]> itemOrder = null;
	private ArrayList<String[]> settings = null;
	private ArrayList<String[]> labels = null;
	private ArrayList<String[]> options = null;
	/**
	 * deviceId starts null and is stored as given.
	 */
	private String deviceId = null;

	public ArrayList<String[]> getItems() {
		return items;
	}

	public void setItems(ArrayList<String[]> items) {
		this.items = items;
	}

	public ArrayList<String[]> getItemOrder() {
		return itemOrder;
	}

	public void setItemOrder(ArrayList<String[]> itemOrder) {
		this.itemOrder = itemOrder;
	}

	public ArrayList<String[]> getSettings() {
		return settings;
	}

	public void setSettings(ArrayList<String[]> settings) {
		this.settings = settings;
	}

	/** The dated entries are the series list (StoreService reads them with getSeriesList). */
	public ArrayList<String[]> getDateEntries() {
		// Unchecked conversion from the raw field: if setSeriesList stored elements other than
		// String[], a ClassCastException comes only when an element is read as String[].
		return seriesList;
	}

	public void setDateEntries(ArrayList<String[]> dateEntries) {
		this.seriesList = dateEntries;
	}

	public ArrayList<String[]> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<String[]> labels) {
		this.labels = labels;
	}

	public ArrayList<String[]> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<String[]> options) {
		this.options = options;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/** The cloud revision number is held as the title (StoreService reads it with getTitle). */
	public String getRevNo() {
		return title;
	}

	public void setRevNo(String revNo) {
		// Replaces the title, so a later setTitle overwrites the revision number.
		this.title = revNo;
	}

	/** The cloud last-update date is held as the cover URL (StoreService reads it with getCoverUrl). */
	public String getLastUpdateDate() {
		return coverUrl;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		// Replaces coverUrl, so a later setCoverUrl overwrites the date.
		this.coverUrl = lastUpdateDate;
	}

}
