/*
 * Mutable title-list entry whose type is fixed at construction, with every other value set one by
 * one. The store API setters setTitleId, setTitleName, setAuthorName, setImageUrl and setVolNo
 * write code, title, author, thumbnail and volume. getCode, getTitle, getAuthor, getThumbnail and
 * getVolume read those values back, and the later of two setters on one field wins. Price, volume
 * numbers, sample and promotion flags are kept as the strings given, unparsed.
 */
package app.model;

public class BookRecord implements AdapterCallback {
    /**
     * Primitive, so 0 until setDispOrder.
     */
    private int dispOrder;
    private String publishType;
    private String hasSample;
    private String maxVolNo;
    private String minVolNo;
    private String price;
    private String promoFlag;

	/** 書籍タイトルの略称 */
	private String code = null;

	/** 書籍名 */
	private String title = null;

	/** 著者 */
	private String author = null;

	/**
	 * Starts at 0 and only setCount changes it.
	 */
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
	 * type has no setter, so the value given here stays for the object's life.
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

    // Store API fields (StoreApiClient).

    public void setTitleId(String value) {
        // Shares code with setCode; read back through getCode.
        this.code = value;
    }

    public void setTitleName(String value) {
        this.title = value;
    }

    /**
     * Writes author, the same field as setAuthor.
     */
    public void setAuthorName(String value) {
        this.author = value;
    }

    public void setImageUrl(String value) {
        this.thumbnail = value;
    }

    /**
     * Puts the volume number into the same string field as setVolume.
     */
    public void setVolNo(String value) {
        this.volume = value;
    }

    public int getDispOrder() {
        return dispOrder;
    }

    public void setDispOrder(int dispOrder) {
        this.dispOrder = dispOrder;
    }

    public String getPublishType() {
        return publishType;
    }

    /**
     * Stored as given; getPublishType returns exactly this string, e.g. "1" stays "1" and is never
     * converted.
     */
    public void setPublishType(String publishType) {
        this.publishType = publishType;
    }

    public String getHasSample() {
        return hasSample;
    }

    /**
     * Kept as a string flag, not a boolean; its values are whatever the caller stores.
     */
    public void setHasSample(String hasSample) {
        this.hasSample = hasSample;
    }

    public String getMaxVolNo() {
        return maxVolNo;
    }

    public void setMaxVolNo(String maxVolNo) {
        this.maxVolNo = maxVolNo;
    }

    public String getMinVolNo() {
        return minVolNo;
    }

    public void setMinVolNo(String minVolNo) {
        this.minVolNo = minVolNo;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Also a string; no numeric check happens here.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public String getPromoFlag() {
        return promoFlag;
    }

    public void setPromoFlag(String promoFlag) {
        this.promoFlag = promoFlag;
    }
}
