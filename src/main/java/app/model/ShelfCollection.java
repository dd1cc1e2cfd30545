package app.model;

import java.util.ArrayList;

/**
 * Shelf listing data. The sort order defaults to the string "3"; title, cover URL and every list
 * start null until set.
 */
public class ShelfCollection {
    private String deviceId;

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

	private ArrayList tagList = null;

	/** コレクション情報 */
	private ArrayList seriesList = null;

	/** 出版社URLコレクション */
	private ArrayList genreList = null;

	/** 関連URLコレクション */
	private ArrayList relatedList = null;

	public ArrayList getSeriesList() {
		return seriesList;
	}

	/**
	 * Getters return the stored list itself, not a copy, so edits through it change this
	 * collection.
	 */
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

	/**
	 * Setters keep the caller's list reference, so later changes by the caller are visible here.
	 */
	public void setBookList(ArrayList bookList) {
		this.bookList = bookList;
	}

	public void setAuthorList(ArrayList authorList) {
		this.authorList = authorList;
	}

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

    // As cloud data (StoreApiClient.getCloudData/syncCloudData): rev_no in title, last_update_date in coverUrl; the shelf data: item order in bookList, settings in sortOrder, dates in seriesList, labels in authorList, items in tagList, options in genreList.

    public void setRevNo(String value) {
        this.title = value;
    }

    public void setLastUpdateDate(String value) {
        this.coverUrl = value;
    }

    public ArrayList getItemOrder() {
        return this.bookList;
    }

    public void setItemOrder(ArrayList value) {
        this.bookList = value;
    }

    public String getSettings() {
        return this.sortOrder;
    }

    public void setSettings(String value) {
        this.sortOrder = value;
    }

    public ArrayList getDateEntries() {
        return this.seriesList;
    }

    public void setDateEntries(ArrayList value) {
        this.seriesList = value;
    }

    public ArrayList getLabels() {
        return this.authorList;
    }

    public void setLabels(ArrayList value) {
        this.authorList = value;
    }

    public ArrayList getItems() {
        return this.tagList;
    }

    public void setItems(ArrayList value) {
        this.tagList = value;
    }

    public ArrayList getOptions() {
        return this.genreList;
    }

    public void setOptions(ArrayList value) {
        this.genreList = value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
