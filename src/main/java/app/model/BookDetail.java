/*
 * Book-detail value that Android can pass between components as a Parcelable, and that is also
 * reused to carry a store notice. writeToParcel writes six strings and CREATOR.createFromParcel
 * reads them back into a new instance in the same order, so any field added to one must be added
 * to the other at the same position. The start and end dates and the three extra fields are not
 * part of the parcel, so a copy rebuilt from a Parcel has them null. The package-level assign
 * helpers write the same six fields as the public setters.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BookDetail implements Parcelable {
    private String startDate;
    private String endDate;

    /** 書籍ID */
    private String bookId = null;

    /** 書籍名 */
    private String title = null;

    /** 著者名 */
    private String author = null;

    /** 発行者名 */
    private String publisher = null;

    /** ISBN */
    private String isbn = null;

    /** 書籍形式 */
    private String format = null;

    /** 納品ブックリスト情報 */
    private String extraInfo = null;

    /** 納品ブックノート情報 */
    private String extraNote = null;

    /** 納品ブックタグ名情報 */
    private String extraTag = null;

    /** Parcelable生成Creator */
    public static final Parcelable.Creator<BookDetail> CREATOR = new Parcelable.Creator<BookDetail>() {

        /**
         * インスタンスを作成する。
         *
         * @param input Parcel
         * @return 書籍詳細情報
           */
        public BookDetail createFromParcel(Parcel input) {

            // A fresh instance starts with every field null, so any field not read below stays
            // null in the copy.
            BookDetail item = new BookDetail();
            // Parcel strings carry no names, only order: bookId, title, author, publisher, isbn,
            // format must match writeToParcel, or for example the title would land in bookId.
            item.bookId = input.readString();
            item.title = input.readString();
            item.author = input.readString();
            item.publisher = input.readString();
            item.isbn = input.readString();
            item.format = input.readString();
         return item;
        }

        /**
         * 書籍詳細情報配列を作成する。
         *
         * @param size 要素数
         * @return 書籍詳細情報配列
         */
        public BookDetail[] newArray(int size) {

            return new BookDetail[size];
        }
    };

    /**
     * コンテンツタイプを取得する。
     *
     * @return コンテンツタイプ
     */
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * ISBNを取得する。
     *
     * @return ISBN
     */
    public String getIsbn() {
        return isbn;
    }

    /**
     * 出版社を取得する。
     *
     * @return 出版社
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * タイトルを取得する。
     *
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * 書籍書式を取得する。
     *
     * @return 書籍書式
     */
    public String getFormat() {
        return format;
    }

    /**
     * 書籍IDを取得する。
     *
     * @return 書籍ID
     */
    public String getBookId() {
        return bookId;
    }

    /**
     * 著者を取得する。
     *
     * @return 著者
     */
    public String getAuthor() {
        return author;
    }

    /**
     * ISBNを設定する。
     *
     * @param isbn ISBN
     */
    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    /**
     * 出版社を設定する。
     *
     * @param publisher 出版社
     */
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * タイトルを設定する。
     *
     * @param title タイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 書籍書式を設定する。
     *
     * @param format 書籍書式
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * 書籍IDを設定する。
     *
     * @param bookId 書籍ID
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * 著者を設定する。
     *
     * @param author 著者
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Package-level static form of setIsbn; the other assign methods below do the same for their
     * own field.
     */
    static void assignIsbn(BookDetail myParcelable, String s) {
        myParcelable.isbn = s;
    }

    static void assignPublisher(BookDetail myParcelable, String s) {
        myParcelable.publisher = s;
    }

    static void assignTitle(BookDetail myParcelable, String s) {
        myParcelable.title = s;
    }

    static void assignFormat(BookDetail myParcelable, String s) {
        myParcelable.format = s;
    }

    static void assignBookId(BookDetail myParcelable, String s) {
        myParcelable.bookId = s;
    }

    static void assignAuthor(BookDetail myParcelable, String s) {
        myParcelable.author = s;
    }

    /**
     * flags is not used; the order here is the one createFromParcel reads.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(bookId);
        parcel.writeString(title);
        parcel.writeString(author);
        parcel.writeString(publisher);
        parcel.writeString(isbn);
        parcel.writeString(format);
    }

    // As a notice of the store: note_id in bookId, the message in extraInfo, the link in extraNote.

    public void setNoteId(String value) {
        // The note ID shares bookId, so unlike the message and link it survives writeToParcel and
        // createFromParcel.
        this.bookId = value;
    }

    public void setMessage(String value) {
        // extraInfo has no other accessor, so getMessage is the only way to read it back.
        this.extraInfo = value;
    }

    public String getMessage() {
        return this.extraInfo;
    }

    public void setLinkUrl(String value) {
        // extraNote backs the link; both it and the message are left out of the parcel.
        this.extraNote = value;
    }

    public String getLinkUrl() {
        return this.extraNote;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        // Plain string, stored unparsed; no format is checked.
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
