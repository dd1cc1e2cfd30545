/*
 * Plain holder for one shelf item's display and download data: title, size, description, URL, four
 * Handlers and the ProgressBars that show it. Only setProgressRate and the progress-bar methods do
 * more than store a value.
 */
package jp.telbevo.reader.shelf;

import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;

import app.model.DownloadEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShelfItem {

	private String title = "";
	private long size = 0L;
	
	/**
	 * Kept within 5..100 by setProgressRate.
	 */
	private int progressRate = 5;
	/**
	 * Raw list of ProgressBar; null until the first bar is added, and null again after
	 * toggleProgressBar(null).
	 */
	private List progressBars = null;
	private Handler startHandler = null;
	private	Handler	cancelHandler = null;
	private	Handler	progressHandler = null;
	private	Handler	completeHandler = null;
	@SuppressWarnings("unused")
	private	Button button = null;

	private String url = null;
	private Integer lastStatus = null;
	private Long defaultOrder = DownloadEntry.DEFAULT_DATE;
	private Integer pendingStatus = null;
	private Long order = defaultOrder;
	private String description = "";

	public String getTitle() {
		return title;
	}

	public Handler getCompleteHandler() {
		return completeHandler;
	}

	public Handler getProgressHandler() {
		return progressHandler;
	}

	public String getUrl() {
		return url;
	}

	public List getProgressBars() {
		return progressBars;
	}

	public Handler getCancelHandler() {
		return cancelHandler;
	}

	public int getProgressRate() {
		return progressRate;
	}

	public Handler getStartHandler() {
		return startHandler;
	}

	public String getDescription() {
		return description;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Compares by identity, so only the same ProgressBar instance matches; a null list gives
	 * false.
	 */
	public boolean containsProgressBar(ProgressBar progressBar) {
		if (null != progressBars) {
			for (Object p : progressBars) {
				if (progressBar == (ProgressBar)p) {
					return true;
				}			
			}
		}
		return false;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCompleteHandler(Handler completeHandler) {
		this.completeHandler = completeHandler;
	}

	public void setProgressHandler(Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Null clears the whole list. Otherwise any entry for this same bar is removed and the bar is
	 * appended, so it appears once, at the end: with [a, b], passing b gives [a, b] and passing a
	 * gives [b, a].
	 */
	public void toggleProgressBar(ProgressBar progressBar) {
		if (null == progressBar) {
			progressBars = null;
			return;
		}
		if (null != progressBars) {
			for (Iterator iterator = progressBars.iterator(); iterator.hasNext();) {
				ProgressBar p = (ProgressBar) iterator.next(); 
				if (progressBar == p) {
					iterator.remove();
					break;
				}
			}
		} else {
			progressBars = new ArrayList<ProgressBar>();
		}
		progressBars.add(progressBar);
	}

	public void setCancelHandler(Handler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	/**
	 * Clamps to 5..100: 150 becomes 100, 2 becomes 5 and 50 stays 50.
	 */
	public void setProgressRate(int progressRate) {
		progressRate = (100 < progressRate) ? 100 : (progressRate < 5) ? 5 : progressRate;
		this.progressRate = progressRate;
	}

	public void setStartHandler(Handler startHandler) {
		this.startHandler = startHandler;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSize(long size) {
		this.size = size;
	}


}
