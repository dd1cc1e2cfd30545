/*
 * Mutable holder for one item's title, author, volume, download status, update and expiry times
 * and byte size, with no logic beyond its defaults.
 */
package app.model;

public class ContentState {

    private String title;
    private String author;
    private int volume;
    private DownloadEntry.DownloadStatus status;
    private long updateTime;
    /**
     * Boxed so it can hold null, which is its starting value; getExpireTime can return null, so
     * unbox the result only after a check.
     */
    private Long expireTime;
    private long sizeBytes;

    public ContentState() {
        title = "";
        author = "";
        volume = 0;
        status = DownloadEntry.DownloadStatus.STATUS_NORMAL;
        // updateTime and sizeBytes start at -1, which lets callers tell an unset value from a real
        // zero.
        updateTime = -1;
        expireTime = null;
        sizeBytes = -1;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public DownloadEntry.DownloadStatus getStatus() {
        return status;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setStatus(DownloadEntry.DownloadStatus status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
