/*
 * Presents an EpubFile as an FxlPagerAdapter by turning the book's single and spread page lists
 * into FXL pages of EpubImageItemInfo. Image paths are not worked out when the lists are built;
 * getInputStream calls parseImagePathIfNeeded on an EpubImageItemInfo before opening its filepath.
 */
package jp.co.welvimex.android.epubviewer.fxl.app;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter.FxlPagerAdapter;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ImageInfo;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Item;

/**
 * PagerAdapterのEPUB用実装クラス。
 */
public class FxlPagerAdapterEpubImpl implements FxlPagerAdapter {
    private EpubFile mEpub;

    /**
     * コンストラクタ。
     * @param epub EPUBファイル
     */
    public FxlPagerAdapterEpubImpl(EpubFile epub) {
        // Kept for the adapter's whole life; close leaves it open.
        mEpub = epub;
    }

    /**
     * EPUBのページをFXLのページに変換する。
     * @param epubPage EPUBのページ
     * @return FXLのページ
     */
    private Page convertEpubPageToFxlPage(jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Page epubPage) {
        // A single page wraps its one item; otherwise each side is wrapped only if present, so a
        // spread can carry a null left or right image.
        if (epubPage.isSingle()) {
            Item item = epubPage.getSingleItem();
            return new Page(new EpubImageItemInfo(item));
        }

        Item itemLeft = epubPage.getLeftItem();
        Item itemRight = epubPage.getRightItem();

        EpubImageItemInfo imageItemLeft = null;
        EpubImageItemInfo imageItemRight = null;
        if (itemLeft != null) {
            imageItemLeft = new EpubImageItemInfo(itemLeft);
        }
        if (itemRight != null) {
            imageItemRight = new EpubImageItemInfo(itemRight);
        }
        return new Page(imageItemLeft, imageItemRight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // 何もしない
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream(ImageInfo info) {
        InputStream is = null;
        try {
            // Only EpubImageItemInfo is resolved against the EPUB here; any other ImageInfo must
            // already carry a filepath.
            if (info instanceof EpubImageItemInfo) {
                ((EpubImageItemInfo) info).parseImagePathIfNeeded(mEpub);
            }

            // No image path means no stream; the caller gets null rather than an exception.
            if (info.filepath == null) {
                return null;
            }

            is = mEpub.getInputStream(info.filepath);
        } catch (Exception e) {
            // Failures are printed and give null, the same as a missing path.
            e.printStackTrace();
        }
        return is;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> getSinglePageList() {
        // One FXL page per EPUB page, in the same order.
        List<Page> singleList = new ArrayList<Page>();
        List<jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Page> epubPages = mEpub.getSinglePages();
        for (jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Page epubPage : epubPages) {
            Page fxlPage = convertEpubPageToFxlPage(epubPage);
            singleList.add(fxlPage);
        }
        return singleList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> getSpreadPageList() {
        // Same conversion as getSinglePageList, applied to the spread layout.
        List<Page> spreadList = new ArrayList<Page>();
        List<jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Page> epubPages = mEpub.getSpreadPages();
        for (jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Page epubPage : epubPages) {
            Page fxlPage = convertEpubPageToFxlPage(epubPage);
            spreadList.add(fxlPage);
        }
        return spreadList;
    }
}
