/*
 * Mutable holder for one shelf book's title, subtitle, reading progress, page count and selection
 * flag. The no-argument constructor starts with an empty title and zeros, and the two-argument
 * constructor takes only the title and selection. Both of these leave the subtitle null, so
 * callers must allow for a null getSubtitle until setSubtitle or the five-argument constructor
 * supplies one.
 */
package jp.telbevo.reader.shelf;

public class ShelfBookItem {
	private String title;
	private int progress;
	private boolean selected;
	private int pageCount;
	private String subtitle;

	public ShelfBookItem() {
		title = new String();
		progress = 0;
		selected = false;
		pageCount = 0;		
	}

	public ShelfBookItem(String newTitle, boolean newSelected) {
		title = newTitle;
		progress = 0;
		selected = newSelected;
		pageCount = 0;		
	}

	public ShelfBookItem(String newTitle, boolean newSelected,
			int newProgress, String newSubtitle, int newPageCount) {
		title = newTitle;
		progress = newProgress;
		selected = newSelected;
		subtitle = newSubtitle;
		pageCount = newPageCount;
	}

	public String getTitle() {
		return title;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setTitle(String newTitle) {
		title = newTitle;
	}

	public void setPageCount(int newPageCount) {
		pageCount = newPageCount;
	}

	public void setSelected(boolean newFlag) {
		selected = newFlag;
	}

	public void setSubtitle(String newSubtitle) {
		subtitle = newSubtitle;
	}

	public void setProgress(int newProgress) {
		progress = newProgress;
	}
}
