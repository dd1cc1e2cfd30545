// Stand-in for the Phoenix engine's bibliographic reader (jp.co.gartevex.ttt.core7.BookInfoReader,
// part of the "Core7" engine, which can't be had). The real reader takes the title, author and
// publisher out of the book file; this one has no engine to read the file with and answers from
// what the viewer passes in: the title of the ViewerContents, and no author or publisher.
package jp.co.gartevex.ttt.core7;

import java.nio.charset.StandardCharsets;

import jp.telbevo.reader.viewer.ViewerContents;

public class BookInfoReader {
    private ViewerContents bookInfo;

    public void setBookInfo(ViewerContents bookInfo) {
        this.bookInfo = bookInfo;
    }

    /** The title, as bytes. */
    public byte[] getData() {
        String title = (bookInfo == null || bookInfo.getContentTitle() == null) ? "" : bookInfo.getContentTitle();
        return title.getBytes(StandardCharsets.UTF_8);
    }

    public String getAuthor() {
        return "";
    }

    public String getPublisher() {
        return "";
    }
}
