package app.model;

/**
 * Book text details on top of DrmFileAccess. Every field starts null, and each setter stores its
 * argument unchanged, including null.
 */
public class BookMetadata extends DrmFileAccess implements AdapterCallback {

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

}
