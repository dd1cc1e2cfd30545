/*
 * Holds one queued download: its ids, title, target file name, URL, source format, shelf category,
 * status kind, an extra string and a download kind. The shorter constructor leaves the kind at
 * DEFAULT. Both constructors overwrite the SHELF default for the category, even with null, and
 * priority is the only field a setter can change.
 */
package app.shelf;

import app.model.DownloadEntry;

public class DownloadItem {
	private String url;
	private String bookId;
	private String title;
	private String fileName;
	private int priority;
	/**
	 * Package-private, so classes in app.shelf can read it directly as well as through getFormat.
	 */
	DownloadManager.DownloadSource format;
	private DownloadManager.ShelfCategory shelfType = DownloadManager.ShelfCategory.SHELF;
	private DownloadEntry.DownloadStatus kind;
	private String extra;
	private DownloadManager.DownloadKind mode = DownloadManager.DownloadKind.DEFAULT;

	public DownloadItem(String bookId, String title, String fileName, String url, DownloadManager.DownloadSource format,
			DownloadManager.ShelfCategory shelfType, int priority, DownloadEntry.DownloadStatus kind, String extra) {
		this.bookId = bookId;
		this.title = title;
		this.fileName = fileName;
		this.url = url;
		this.format = format;
		this.shelfType = shelfType;
		this.priority = priority;
		this.kind = kind;
		this.extra = extra;
	}


	public DownloadItem(String bookId, String title, String fileName, String url, DownloadManager.DownloadSource format,
			DownloadManager.ShelfCategory shelfType, int priority, DownloadEntry.DownloadStatus kind, String extra,
			DownloadManager.DownloadKind mode) {
		this.bookId = bookId;
		this.title = title;
		this.fileName = fileName;
		this.url = url;
		this.format = format;
		this.shelfType = shelfType;
		this.priority = priority;
		this.kind = kind;
		this.extra = extra;
		this.mode = mode;
	}

	public String getBookId() {
		return bookId;
	}

	public String getUrl() {
		return url;
	}

	public DownloadManager.ShelfCategory getShelfType() {
		return shelfType;
	}

	public DownloadManager.DownloadKind getMode() {
		return mode;
	}

	public DownloadManager.DownloadSource getFormat() {
		return format;
	}

	public String getExtra() {
		return extra;
	}

	public int getPriority() {
		return priority;
	}

	public DownloadEntry.DownloadStatus getKind() {
		return kind;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * getTitleName and getTitle return the same field, as do getShelfType and getCategory.
	 */
	public String getTitleName() {
		return title;
	}

	public DownloadManager.ShelfCategory getCategory() {
		return shelfType;
	}

	public String getTitle() {
		return title;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
