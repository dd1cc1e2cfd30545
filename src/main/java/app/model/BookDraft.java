/*
 * Mutable record for one store title or volume, filled through setters and read through getters
 * with no checks or conversion. The store API setters (setTitleId, setVolNo, setTitleVolName,
 * setContentsId, setSampleContentsId, setFormat, setSampleFormat, setPublisherName, setPageNum,
 * setImageUrl) write into the fields behind setName, setPhone, setEmail, setSummary,
 * setDescription, setSaleType, setBookType, setPublisher, setPageCount and setCoverPath. A value
 * set under one name is therefore read back through the other getter, and the later call wins. The
 * constructor gives both formats and both timestamps non-null defaults; every other field keeps
 * its declared initializer.
 */
package app.model;

import jp.telbevo.reader.common.enumeration.ContentFormat;

public class BookDraft implements AdapterCallback {
    private String titleName;
    private String titleKana;
    private int dispOrder;
    private String authorName;
    private String authorNameKana;
    private String genreName;
    /**
     * Boxed, so getPrice returns null until set; unboxing that null into an int throws
     * NullPointerException.
     */
    private Integer price;
    private boolean hasSample;
    private Integer sampleFileSize;
    private Double reviewValue;
    private String abstractText;
    private boolean purchased;
    private Integer numberBooks;
    private int publishType;
    private int subscription;
    private int fileSize;
    private String supported;
    private String readExpiration;
    private int restrictNum;
    /**
     * Boxed timestamps start null; unlike createdAt and updatedAt, the constructor does not
     * default them.
     */
    private Long sampleLastModified;
    private Long lastModified;

	/** 種類 */
	private ContentFormat saleType;

	/**
	 * Written by setSampleFormat as well as setBookType; the constructor sets
	 * ContentFormat.UNDEFINED so it is non-null until a caller stores null.
	 */
	private ContentFormat bookType;

	/**
	 * Primitive counters such as count, pageCount and readCount start at 0.
	 */
	private int count = 0;

	/** ラベル */
	private String label = "";

	private String key = "";

	private boolean flag = false;

	/** 最小冊数 */
	private Integer minCount = null;

	/** 最大冊数 */
	private Integer maxCount = null;

	/**
	 * Replaced in the constructor by DownloadEntry.DEFAULT_DATE, so getCreatedAt does not return
	 * null on a new instance.
	 */
	private Long createdAt;

	private Long updatedAt;

	/** 許可/不許可 true:許可 false: 不許可 */
	private boolean enabled = false;

	/** 説明 */
	private String description = "";

	/**
	 * Starts at -1 rather than 0, so an unset position differs from index 0.
	 */
	private int position = -1;

	/** 本棚名 */
	private String name = "";

	/** 書籍ニックネーム */
	private String nickname = "";

	/**
	 * Also filled by setTitleVolName, so getEmail may return the title-volume name.
	 */
	private String email = "";

	/**
	 * Also filled by setVolNo, so getPhone returns the volume number as a string.
	 */
	private String phone = "";

	private double rating = 0;

	private String tagline = "";

	private boolean selected = false;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSaleType(ContentFormat saleType) {
		this.saleType = saleType;
	}

	public void setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setBookType(ContentFormat bookType) {
		this.bookType = bookType;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * sortOrder is declared further down; methods may use fields declared later in the class.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	/**
	 * Starts null, not "" like most strings here, so getUrl may return null.
	 */
	private String url = null;

	private int pageCount = 0;

	private int readCount = 0;

	private int offset = 0;

	/**
	 * Shared with setContentsId and read back through getSummary.
	 */
	private String summary = "";

	private int sortOrder = 0;

	private String author = "";

	/** 出版社名 */
	private String publisher = "";

	private String genre = "";

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	private String language = "";

	private String isbn = "";

	private int volume = 0;

	public void setMaxCount(Integer maxCount) {
		this.maxCount = maxCount;
	}

	private String category = "";

	/**
	 * Starts null; setImageUrl and setCoverPath both write it.
	 */
	private String coverPath = null;

	/**
	 * Starts at -1 until setStatus is called.
	 */
	private int status = -1;

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	/** コメント */
	private String note = "";

	/**
	 * Only the formats and the timestamps are set here; both timestamps get the same
	 * DownloadEntry.DEFAULT_DATE value.
	 */
	public BookDraft() {
		// Without these lines both formats would be null and both timestamps would be null Longs.
		bookType = ContentFormat.UNDEFINED;
		createdAt = DownloadEntry.DEFAULT_DATE;
		saleType = ContentFormat.UNDEFINED;
		updatedAt = DownloadEntry.DEFAULT_DATE;

	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Any int is stored, including negatives; -1 is also the initial value.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getLabel() {
		return label;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGenre() {
		return genre;
	}

	public String getSummary() {
		return summary;
	}

	public String getEmail() {
		return email;
	}

	public ContentFormat getSaleType() {
		return saleType;
	}

	public Long getUpdatedAt() {
		return updatedAt;
	}

	public ContentFormat getBookType() {
		return bookType;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public int getCount() {
		return count;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getUrl() {
		return url;
	}

	public int getReadCount() {
		return readCount;
	}

	public int getVolume() {
		return volume;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public String getDescription() {
		return description;
	}

	public int getPosition() {
		return position;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getAuthor() {
		return author;
	}

	public String getNickname() {
		return nickname;
	}

	public String getName() {
		return name;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getPhone() {
		return phone;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

    // Store API fields (StoreApiClient.fillProductDetail): title_id is name, vol_no phone, title_vol_name email, contents_id summary, sample_contents_id description (WebViewUtil.parseSchema reads a sample's id from description and a free-reading book's from summary), the formats saleType and bookType.

    public void setTitleId(String value) {
        this.name = value;
    }

    /**
     * Writes phone; read back with getPhone.
     */
    public void setVolNo(String value) {
        this.phone = value;
    }

    /**
     * Writes email; read back with getEmail.
     */
    public void setTitleVolName(String value) {
        this.email = value;
    }

    /**
     * Writes summary; read back with getSummary.
     */
    public void setContentsId(String value) {
        this.summary = value;
    }

    /**
     * Writes description; read back with getDescription.
     */
    public void setSampleContentsId(String value) {
        this.description = value;
    }

    /**
     * Same field as setSaleType; getSaleType returns this format.
     */
    public void setFormat(ContentFormat value) {
        this.saleType = value;
    }

    /**
     * Same field as setBookType; getBookType returns the sample format.
     */
    public void setSampleFormat(ContentFormat value) {
        this.bookType = value;
    }

    /**
     * Same field as setPublisher; getPublisher returns it.
     */
    public void setPublisherName(String value) {
        this.publisher = value;
    }

    /**
     * Same field as setPageCount.
     */
    public void setPageNum(int value) {
        this.pageCount = value;
    }

    /**
     * Writes coverPath, so getCoverPath returns the image URL.
     */
    public void setImageUrl(String value) {
        this.coverPath = value;
    }

    /**
     * titleName is its own field: setTitleId does not change it, and setTitleName does not change
     * getName.
     */
    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String getTitleKana() {
        return titleKana;
    }

    public void setTitleKana(String titleKana) {
        this.titleKana = titleKana;
    }

    public int getDispOrder() {
        return dispOrder;
    }

    public void setDispOrder(int dispOrder) {
        this.dispOrder = dispOrder;
    }

    /**
     * authorName is separate from author, so setAuthor and setAuthorName do not see each other's
     * value.
     */
    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorNameKana() {
        return authorNameKana;
    }

    public void setAuthorNameKana(String authorNameKana) {
        this.authorNameKana = authorNameKana;
    }

    /**
     * genreName is separate from genre.
     */
    public String getGenreName() {
        return genreName;
    }

    public void setGenreName(String genreName) {
        this.genreName = genreName;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    /**
     * Primitive, so false until setHasSample(true).
     */
    public boolean isHasSample() {
        return hasSample;
    }

    public void setHasSample(boolean hasSample) {
        this.hasSample = hasSample;
    }

    public Integer getSampleFileSize() {
        return sampleFileSize;
    }

    public void setSampleFileSize(Integer sampleFileSize) {
        this.sampleFileSize = sampleFileSize;
    }

    /**
     * May return null, like the other boxed getters, if the setter was never called.
     */
    public Double getReviewValue() {
        return reviewValue;
    }

    public void setReviewValue(Double reviewValue) {
        this.reviewValue = reviewValue;
    }

    /**
     * Backed by abstractText, since abstract is a Java keyword and cannot name a field.
     */
    public String getAbstract() {
        return abstractText;
    }

    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public Integer getNumberBooks() {
        return numberBooks;
    }

    public void setNumberBooks(Integer numberBooks) {
        this.numberBooks = numberBooks;
    }

    /**
     * Returns 0 until set, since the field is a primitive int.
     */
    public int getPublishType() {
        return publishType;
    }

    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }

    public int getSubscription() {
        return subscription;
    }

    public void setSubscription(int subscription) {
        this.subscription = subscription;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getSupported() {
        return supported;
    }

    public void setSupported(String supported) {
        this.supported = supported;
    }

    public String getReadExpiration() {
        return readExpiration;
    }

    public void setReadExpiration(String readExpiration) {
        this.readExpiration = readExpiration;
    }

    public int getRestrictNum() {
        return restrictNum;
    }

    public void setRestrictNum(int restrictNum) {
        this.restrictNum = restrictNum;
    }

    public Long getSampleLastModified() {
        return sampleLastModified;
    }

    public void setSampleLastModified(Long sampleLastModified) {
        this.sampleLastModified = sampleLastModified;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }
}
