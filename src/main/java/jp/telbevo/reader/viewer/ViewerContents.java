/*
 * Extends DownloadEntry with the viewer options for one book and is Serializable, so viewers can
 * pass it to their activities as an Intent extra. Its enumerations record the format, where the
 * book was opened from, the shelf kind and the source. getContentType maps the inherited
 * ContentFormat to a ContentType, which the viewer classes use to choose an activity or a file
 * extension. Several accessors work on inherited fields instead of fields of their own. Content
 * and book details are held as BookStat and BookSnapshot values and turned back into new
 * SyncRecord and PurchaseItem objects on request.
 */
package jp.telbevo.reader.viewer;

import app.model.BookSnapshot;
import app.model.BookStat;
import app.model.DownloadEntry;
import app.model.PurchaseItem;
import app.model.SyncRecord;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.viewer.config.ViewerSettings;

import java.io.Serializable;

public class ViewerContents extends DownloadEntry implements Serializable{
	/**
	 * Values are produced only by getContentType, and any format it does not list maps to
	 * CONTENTS_TYPE_UNDEFINED.
	 */
	public static enum ContentType {
		CONTENTS_TYPE_UNDEFINED,          		//未定義
		CONTENTS_TYPE_ANDROID_XMDF,       		//XMDFコンテンツ
		CONTENTS_TYPE_ANDROID_EPUB_PAGE,  		//EPUBコンテンツ（OmfEpubViewerActivity起動）
		CONTENTS_TYPE_ANDROID_EPUB_FXL,   		//EPUBコンテンツ（FxlEpubViewerActivity起動）
		CONTENTS_TYPE_ANDROID_EPUB_FXL_BW,		//EPUBコンテンツ（FxlEpubViewerActivity起動）BWビューア
		CONTENTS_TYPE_ANDROID_EPUB_AEF,		    //EPUBコンテンツ（FxlEpubViewerActivity起動）AEF
		CONTENTS_TYPE_ANDROID_EPUB_AEF_BW 		//EPUBコンテンツ（FxlEpubViewerActivity起動）AEF_BWビューア
    };

	/**
	 * The default is SHELF. isRegistered accepts SHELF and FREE_READING, isSyncEnabled accepts
	 * SHELF only, and XMDFViewer.prepareMenu removes copy files for every other value.
	 */
	public static enum EntryPoint {
		SHELF,                          //	本棚
		STORE_SAMPLE,                   //	ストアのサンプル
		PROMOTION,                      //	プロモーション
		RECOMMEND,                      //	おすすめ
		FREE_READING,                   //  本棚（無料読み放題）
    };

	public static enum ShelfType {
		DEFAULT_SHELF,                  //	本棚
		HOME_SHELF,                     //	ホーム
		SAMPLE_SHELF,                   //	ストアサンプル
		GROUP_SHELF,                    //	グループ本棚
		RECOMMEND_SHELF,                //	おすすめ本棚
	}

	public static enum ContentSource{
		FROM_STORE,
		FROM_BOOKSHELF,
    };

	private ContentSource source = null;
	/**
	 * Starts empty; XMDFViewer.prepareMenu replaces it with the absolute path of the decrypted
	 * copy it writes.
	 */
	private String         filePath2 = "";
	private int            startPage = 1;
	private ViewerSettings viewerConfig = null;
	private String         contentKey = null;
	private String         bookId = null;

	private String         contentTitle = null;

	/**
	 * These defaults hold until a setter changes them, so a fresh object reads as a default-shelf
	 * book opened from the shelf.
	 */
	private EntryPoint     entryPoint = EntryPoint.SHELF;
	private ShelfType      shelfType = ShelfType.DEFAULT_SHELF;
	private boolean        autoClose = false;
	private String         lastLocation = "";
	private boolean        previewMode = false;
	private String         storeUrl = null;
	private long           lastOpenedTime = 0L;	
	private BookStat contentInfo = null;
	private BookSnapshot bookInfo = null;

	private long           shelfUniqueKey = 0L;
	/**
	 * Page to resume at when the viewer is reopened; the ByFormat one is used when the content
	 * has a format.
	 */
	private int            pageNo = 0;
	private int            pageNoByFormat = 0;

	/**
	 * Only the inherited state comes from book; the fields declared here start at their defaults.
	 */
	public ViewerContents(DownloadEntry book){
		super(book);
	}

	/** The shelf the book was opened from (BookShelfDao keeps shelf_id as the shelf order). */
	public int getShelfId() {
		// The id is stored in the inherited shelf order, so setShelfId and setShelfOrder change
		// the same value.
		return getShelfOrder();
	}

	public void setShelfId(int shelfId) {
		setShelfOrder(shelfId);
	}

	/** Identifies the shelf screen instance that opened the viewer ("SHELF_UNIQUE_KEY"). */
	public long getShelfUniqueKey() {
		return this.shelfUniqueKey;
	}

	public void setShelfUniqueKey(long shelfUniqueKey) {
		this.shelfUniqueKey = shelfUniqueKey;
	}

	/** The Marlin content id whose licence the viewer checks. */
	public String getLicenseId() {
		return getContentKey();
	}

	/** A book of the user's own shelf (not a store sample or recommendation). */
	public boolean isRegistered() {
		// For example, FREE_READING gives true here, while isSyncEnabled gives false for it.
		return this.entryPoint == EntryPoint.SHELF || this.entryPoint == EntryPoint.FREE_READING;
	}

	/** Reading position and bookmarks are synchronised with the store for shelf books. */
	public boolean isSyncEnabled() {
		return this.entryPoint == EntryPoint.SHELF;
	}

	/** The viewer support mode of the book ("supported": "1", "2" or "5"). */
	public String previewMode() {
		// Returns the inherited enabled flag as text, which is separate from the boolean that
		// isPreviewMode returns.
		return getEnabledFlag();
	}

	public int getPageNo() {
		return this.pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageNoByFormat() {
		return this.pageNoByFormat;
	}

	public void setPageNoByFormat(int pageNoByFormat) {
		this.pageNoByFormat = pageNoByFormat;
	}

	public ViewerSettings getViewerConfig() {
		return this.viewerConfig;
	}
	public ContentSource getSource() {
		return this.source;
	}
	public String getContentKey(){
		return this.contentKey;
	}

	public String getFilePath2() {
		return this.filePath2;
	}

	public String getBookId() {
		return this.bookId;
	}
	public ShelfType getShelfType() {
		return this.shelfType;
	}
	public EntryPoint getEntryPoint() {
		return this.entryPoint;
	}

	public ContentType getContentType() {
		// Switching on a null format throws a NullPointerException, as Java does for a switch on a
		// null enum.
		ContentFormat format = this.getContentFormat();
		ContentType contType;
		switch (format) {
		case XMDF:
			contType = ContentType.CONTENTS_TYPE_ANDROID_XMDF;
			break;
		case EPUB_FXL_BW:
			contType = ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW;
			break;
		case EPUB_FXL:
			contType = ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL;
			break;
		case EPUB_OMF:
			contType = ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE;
			break;
		case EPUB_AEF_BW:
			contType = ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW;
			break;
		case EPUB_AEF:
			contType = ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF;
			break;
		// Any ContentFormat value not named above ends up here.
		default:
			contType = ContentType.CONTENTS_TYPE_UNDEFINED;
			break;
		}
		return contType;
	}
	public long getLastOpenedTime() {
		return this.lastOpenedTime;
	}
	public String getStoreUrl() {
		return this.storeUrl;
	}

	public String getContentTitle() {
		return contentTitle;
	}
	public boolean isAutoClose() {
		return this.autoClose;
	}
	public boolean isPreviewMode() {
		return this.previewMode;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}
	
	public void setContentInfo(SyncRecord cont){
		// Keeps a BookStat built from the record rather than the record itself; buildContentInfo
		// later rebuilds a SyncRecord from it.
		this.contentInfo = new BookStat(cont);
	}
	public void setViewerConfig(ViewerSettings viewerConfig) {
		this.viewerConfig = viewerConfig;
	}
	public void setSource(ContentSource source) {
		this.source = source;
	}
	public void setContentKey(String contentKey){
		this.contentKey = contentKey;
	}

	public void setBookInfo(PurchaseItem book){
		this.bookInfo = new BookSnapshot(book);
	}

	public void setFilePath2(String filePath){
		this.filePath2 = filePath;
	}
	public void setBookId(String bookId){
		this.bookId = bookId;
	}
	public void setShelfType(ShelfType shelfType){
		this.shelfType = shelfType;
	}
	public void setEntryPoint(EntryPoint entryPoint){
		this.entryPoint = entryPoint;
	}
	public void setPreviewMode(boolean previewMode){
		this.previewMode = previewMode;
	}
	public void setLastOpenedTime(long lastOpenedTime){
		this.lastOpenedTime = lastOpenedTime;
	}
	public void setStoreUrl(String storeUrl){
		this.storeUrl = storeUrl;
	}
	public void setContentTitle(String contentTitle){
		this.contentTitle = contentTitle;
	}
	public SyncRecord buildContentInfo(){
		// Returns null until setContentInfo has been called. Otherwise every call builds a new
		// SyncRecord, so changes to the result do not reach this object.
		if (this.contentInfo != null) {
			SyncRecord book = new SyncRecord();
			book.setRank(this.contentInfo.getRank());
			book.setPrimaryText(this.contentInfo.getPrimaryText());
			book.setSecondaryText(this.contentInfo.getSecondaryText());
			book.setRating(this.contentInfo.getRating());
			book.setTimestamp(this.contentInfo.getTimestamp());
			book.setKind(this.contentInfo.getKind());
			book.setLabel(this.contentInfo.getLabel());
			book.setDate(this.contentInfo.getDate());
			book.setDuration(this.contentInfo.getDuration());
			book.setSize(this.contentInfo.getSize());
			book.setCount(this.contentInfo.getCount());
			book.setTag(this.contentInfo.getTag());
			book.setNote(this.contentInfo.getNote());			
			return book;
		}
		else{
			return null;
		}
	}
	public PurchaseItem buildBookInfo(){
		// Returns null until setBookInfo has been called, and otherwise builds a new PurchaseItem
		// on each call.
		if (this.bookInfo != null) {
			PurchaseItem book = new PurchaseItem();
			book.setQuantity(this.bookInfo.getQuantity());
			book.setTitle(this.bookInfo.getTitle());
			book.setCode(this.bookInfo.getCode());
			// The creation value is turned into text with String.valueOf, because the item's
			// setter takes a String.
			book.setCreatedAt(String.valueOf(this.bookInfo.getCreatedAt()));
			book.setStartTime(this.bookInfo.getStartTime());
			book.setNote(this.bookInfo.getNote());
			book.setEndTime(this.bookInfo.getEndTime());
			book.setDuration(this.bookInfo.getDuration());
			book.setSize(this.bookInfo.getSize());
			book.setCategory(this.bookInfo.getCategory());
			book.setPrice(this.bookInfo.getPrice());
			book.setMinAge(this.bookInfo.getMinAge());
			book.setMaxAge(this.bookInfo.getMaxAge());
			book.setImageUrl(this.bookInfo.getImageUrl());
			// The cast narrows the rating to int, so a fractional rating such as 3.9 would become
			// 3.
			book.setRating((int) this.bookInfo.getRating());
			return book;
		}
		else{
			return null;
		}
	}
	public void setLastLocation(String lastLocation) {
		this.lastLocation = lastLocation;
	}

}
