package app.model;

/**
 * Book text details on top of BookEntry (the prime free book of the home shelf). Every field starts null, and each setter stores its
 * argument unchanged, including null.
 */
public class BookMetadata extends BookEntry implements AdapterCallback {
	private String volumeCount;
	private String campaignEnd;
	private String startAt;
	private String endAt;

	/** 書籍名 */
	private String bookTitle = null;

	/** 著者 */
	private String bookAuthor = null;

	/** 出版社 */
	private String bookPublisher = null;

	/** 説明文 */
	private String bookDescription = null;

	/** 値段 */
	private String bookPrice = null;

	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}

	public void setBookDescription(String bookDescription) {
		this.bookDescription = bookDescription;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	/**
	 * Returns null until setBookAuthor is called.
	 */
	public String getBookAuthor() {
		return bookAuthor;
	}

	public String getBookPublisher() {
		return bookPublisher;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public void setBookPublisher(String bookPublisher) {
		this.bookPublisher = bookPublisher;
	}

	// Store API fields of the prime free book (StoreApiClient.parsePrimeFreeBook): the title shows from bookPublisher, the author from BookEntry.subFolder, the caption from bookAuthor, the cover from BookEntry.sourceId.

	public void setTitleName(String value) {
		this.bookPublisher = value;
	}

	public void setCaption(String value) {
		this.bookAuthor = value;
	}

	public String getVolumeCount() {
		return volumeCount;
	}

	public void setVolumeCount(String volumeCount) {
		this.volumeCount = volumeCount;
	}

	public String getCampaignEnd() {
		return campaignEnd;
	}

	public void setCampaignEnd(String campaignEnd) {
		this.campaignEnd = campaignEnd;
	}

	public String getStartAt() {
		return startAt;
	}

	public void setStartAt(String startAt) {
		this.startAt = startAt;
	}

	public String getEndAt() {
		return endAt;
	}

	public void setEndAt(String endAt) {
		this.endAt = endAt;
	}

	public void setTitleId(String titleId) {
		setLocation(titleId);
	}

	public void setVolNo(String volNo) {
		setPublisher(volNo);
	}

	public void setAuthorName(String authorName) {
		setSubFolder(authorName);
	}

	public void setImageUrl(String imageUrl) {
		setSourceId(imageUrl);
	}
}
