/*
 * Receives the font downloader events that FontManager's callback stub forwards: start, progress
 * and failure per item, overall completion, and an information list.
 */
package app.shelf;

import java.util.List;

import app.model.ParcelableItem;
import jp.telbevo.reader.service.common.FailureReason;

public interface FontDownloadListener {
	public void onStarted(ParcelableItem item);
	
    public void onCompleted();
    
    public void onProgress(ParcelableItem item, long inProgress);
    
    public void onFailed(ParcelableItem item, FailureReason reason);

    public void information(List list);
}
