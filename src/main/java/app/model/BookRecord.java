package app.model;

/**
 * Book list entry whose type is fixed by the constructor; no setter changes it afterwards. Text
 * fields start null and count starts at 0.
 */
public class BookRecord implements AdapterCallback {

	/** 書籍タイトルの略称 */
	private String code = null;

	/** 書籍名 */
	private String title = null;

	/** 著者 */
	private String author = null;

	private int count = 0;

	/** サムネイル */
	private String thumbnail = null;

	private String description = null;

	// 出版社
	private String publisher = null;

	// ISBN
	private String isbn = null;

	// ジャンル
	private String genre = null;

	// 言語
	private String language = null;

	// シリーズ
	private String series = null;

	// ボリューム
	private String volume = null;

	// 書籍タイプ
	private int type;

	/**
	 * The int passed here is stored as is, with no range check.
	 */
	public BookRecord(int type) {
		this.type = type;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public int getCount() {
		return count;
	}

	public int getType() {
		return type;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getSeries() {
		return series;
	}

	public String getVolume() {
		return volume;
	}

	public String getDescription() {
		return description;
	}

	public String getCode() {
		return code;
	}

	public String getAuthor() {
		return author;
	}

	public String getTitle() {
		return title;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Stored without checks, so negative values are kept.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
