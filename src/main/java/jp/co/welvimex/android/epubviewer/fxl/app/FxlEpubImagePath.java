/*
 * Finds the single image that stands for a fixed-layout page item. getImagePath tries three scans
 * of the page's XHTML in order (a meta tag, an image inside svg, then an img tag), each parsing
 * the document afresh with a pull parser and stopping at its first hit, while an image item
 * answers with its own href. When nothing is found it repeats on the item's fallback. Every path
 * taken from markup is made relative to the archive through xmlBuildPath.
 */
package jp.co.welvimex.android.epubviewer.fxl.app;

import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Item;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;
import jp.co.welvimex.android.epubviewer.libs.util.XmlUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * EPUBのファイルから画像ファイルを取得する
 */
class FxlEpubImagePath {
    private static final String LOG_TAG = "FxlEpubImagePath";

    /**
     * 画像のあるパスを取得する
     * @param epub EPUB
     * @param item アイテム
     * @return 画像のパス
     */
    public static String getImagePath(EpubFile epub, Item item) {
        if (item == null) {
            return null;
        }

        if (item.isXhtml()) {
            String path = getImagePathByBbook(epub, item);
            if (path != null) {
                return path;
            }

            path = getImagePathBySvg(epub, item);
            if (path != null) {
                return path;
            }

            path = getImagePathByImg(epub, item);
            if (path != null) {
                return path;
            }
        } else if (item.isImage()) {
            // An image item needs no parsing; its href is returned as it stands, without
            // xmlBuildPath.
            return item.getHref();
        }

        // Reached when the item is neither XHTML nor an image, or when all three scans return
        // null; a null fallback ends the chain with null.
        return getImagePath(epub, item.getFallback());
    }

    /**
     * XHTMLを解析して meta タグからbbook-page-image を取得する
     * @param epub EPUB
     * @param item 画像のアイテム
     * @return 画像のパス
     */
    private static String getImagePathByBbook(EpubFile epub, Item item) {
        try {
            // Any read or parse error is logged and gives null, so getImagePath moves on to the
            // next scan.
            XmlPullParser xpp = XmlUtil.newPullParser(epub.get(item.getHref()));
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The tag name is matched case-insensitively but the name attribute
                        // exactly; a meta with empty content is skipped.
                        if (xpp.getName().equalsIgnoreCase("meta")) {
                            String name = xpp.getAttributeValue(null, "name");
                            String content = xpp.getAttributeValue(null, "content");
                            if (name != null && name.equals("bbook-page-image") && content != null && content.length() > 0) {
                                // 見つかった
                                return xmlBuildPath(content, item.getHref());
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.dumpStackTrace(LOG_TAG, e);
        }

        return null;
    }

    /**
     * XHTMLを解析してimg タグからsrc="..." を取得する
     * @param epub EPUB
     * @param item 画像のアイテム
     * @return 画像のパス
     */
    private static String getImagePathByImg(EpubFile epub, Item item) {
        try {
            XmlPullParser xpp = XmlUtil.newPullParser(epub.get(item.getHref()));
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equalsIgnoreCase("img")) {
                            // Only the first img with a non-empty src counts.
                            String src = xpp.getAttributeValue(null, "src");
                            if (src != null && src.length() > 0) {
                                // 見つかった
                                return xmlBuildPath(src, item.getHref());
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.dumpStackTrace(LOG_TAG, e);
        }

        return null;
    }

    /**
     * XHTMLを解析してSVGタグからxlink:href="..." を取得する
     * @param epub EPUB
     * @param item 画像のアイテム
     * @return 画像のパス
     */
    private static String getImagePathBySvg(EpubFile epub, Item item) {
        try {
            XmlPullParser xpp = XmlUtil.newPullParser(epub.get(item.getHref()));
            // True between an svg start tag and the next svg end tag; image tags outside that span
            // are ignored.
            boolean hasSvg = false;
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (hasSvg && xpp.getName().equalsIgnoreCase("image")) {
                            String href = xpp.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                            if (href != null && href.length() > 0) {
                                // 見つかった
                                return xmlBuildPath(href, item.getHref());
                            }
                        } else if (xpp.getName().equalsIgnoreCase("svg")) {
                            hasSvg = true;
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equalsIgnoreCase("svg")) {
                            hasSvg = false;
                        }

                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.dumpStackTrace(LOG_TAG, e);
        }

        return null;
    }

    /**
     * パスを作成して返す
     * @param file ファイルパス
     * @param xhtmlPath XHTMLの場所
     * @return パス
     */
    private static String xmlBuildPath(String file, String xhtmlPath) {
        // Resolves file against the directory of xhtmlPath; each leading "../" drops one directory
        // level, and levels past the root are dropped without error.
        if (xhtmlPath == null) {
            // With no XHTML location, file is returned unchanged, leading "../" included.
            return file;
        }

        String path = "";
        if (xhtmlPath.contains("/")) {
            path = xhtmlPath.substring(0, xhtmlPath.lastIndexOf("/"));
        }

        // Example: file "../images/p1.jpg" with xhtmlPath "OEBPS/text/p1.xhtml" starts from
        // "OEBPS/text", strips one "../" to leave "images/p1.jpg" and path "OEBPS", and returns
        // "OEBPS/images/p1.jpg".
        while (file.startsWith("../")) {
            file = file.substring(3);
            if (path.contains("/")) {
                path = path.substring(0, path.lastIndexOf("/"));
            } else {
                path = "";
            }
        }

        // An XHTML file at the archive root, or a path climbed past it, leaves file without a
        // prefix.
        if (path.length() == 0) {
            return file;
        }

        return path + "/" + file;
    }
}
