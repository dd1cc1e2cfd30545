/*
 * Parses a book-opening URI into title ID, volume number, order group, a sample flag, a
 * free-reading flag and a target shelf page. Query parameter names come from a resource bundle.
 * The constructor picks the shelf from which parameters are present and then stores each value
 * through its setter. The setters normalise input: IDs are URI-decoded, the sample flag goes
 * through Boolean.parseBoolean, and the issue falls back to 1. The constructor never sets issue,
 * so it stays 0 until setIssue is called.
 */
package jp.telbevo.reader.util.web;

import android.net.Uri;

import app.util.LogUtil2;

import java.io.Serializable;
import java.util.ResourceBundle;

import jp.telbevo.reader.main.MainProcessActivity.ShelfPage;

/**
 * URLパラメータから読み込む本の情報を保持するモデル
 *
 */
public class JSReadBookModel implements Serializable {

    private static final String LOG_TAG = "JSReadBookModel";

    // シリアライズID
    private static final long serialVersionUID = 922869070602696177L;

    /**
     * 巻数
     */
    private int issue;

    /**
     * サンプルの有無(true:サンプル)
     */
    private boolean sample;

    /**
     * 無料リーディングの有無(true:無料)
     */
    private boolean mFreeReading;

    /**
     * Both flags count as set only for the exact string "1".
     */
    private final String SAMPLECONTENTS = "1";
    private final String FREEREADING = "1";

    /**
     * タイトルID
     */
    private String titleId;

    /**
     * 巻No
     */
    private String volNo;

    /**
     * 注文ID
     */
    private String mOrderGroup = "";

    /**
     * リソース
     */
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private ShelfPage shelf;

    /**
     * コンストラクタ<br>
     *
     * @param uri URI
     */
    public JSReadBookModel(Uri uri) {

        String titleId = null;
        String volNo = null;
        String orderGroup = null;
        String sample = null;
        String freeReading = null;

        ShelfPage shelfType = ShelfPage.NONE;

        // A null URI leaves every parameter null. The result is empty IDs, sample false, free
        // reading false and the FIRST_SHELF shelf.
        if (uri != null) {
            // Names are looked up by key and trimmed; a key missing from the bundle makes
            // getString throw MissingResourceException.
            String primarySemple = resources.getString("primarySample").trim();
            String primaryTitleId = resources.getString("primaryQuery2").trim();
            String primaryVolNo = resources.getString("primaryQuery3").trim();
            String primaryOrderGourp = resources.getString("primaryQuery4").trim();
            String primaryFreeReading = resources.getString("primaryFreeReading").trim();

            sample = uri.getQueryParameter(primarySemple);
            titleId = uri.getQueryParameter(primaryTitleId);
            volNo = uri.getQueryParameter(primaryVolNo);
            orderGroup = uri.getQueryParameter(primaryOrderGourp);
            freeReading = uri.getQueryParameter(primaryFreeReading);

            // 遷移先の棚区分取得
            if (titleId == null && volNo == null) {
                shelfType = ShelfPage.NONE;
            } else if (orderGroup != null) {
                shelfType = ShelfPage.MULTIPLE_DOWNLOAD_SHELF;
            } else if (sample == null) {
                if ("1".equals(freeReading)) {
                    shelfType = ShelfPage.FREE_READING;
                } else {
                    shelfType = ShelfPage.DOWNLOAD_SHELF;
                }
            } else {
                if (sample.equals(SAMPLECONTENTS)) {
                    shelfType = ShelfPage.SAMPLE_SHELF;
                } else if ("1".equals(freeReading)) {
                    shelfType = ShelfPage.FREE_READING;
                } else {
                    shelfType = ShelfPage.DOWNLOAD_SHELF;
                }
            }
        }

        LogUtil2.logTagged(LOG_TAG, "## SAMPLE: " + sample);
        LogUtil2.logTagged(LOG_TAG, "## TITLE_ID: " + titleId);
        LogUtil2.logTagged(LOG_TAG, "## VOL_NO: " + volNo);
        LogUtil2.logTagged(LOG_TAG, "## ORDER_GROUP: " + orderGroup);

        // A missing or empty parameter is stored as "" instead of null, so the getters return
        // non-null strings.
        if(titleId != null && titleId.length()>0) {
            this.setTitleId(titleId);
        } else {
            this.setTitleId("");
        }

        if(volNo != null && volNo.length()>0) {
            this.setVolNo(volNo);
        } else {
            this.setVolNo("");
        }

        if (orderGroup != null && orderGroup.length() > 0) {
            this.setOrderGroup(orderGroup);
        } else {
            this.setOrderGroup("");
        }

        // 無料リーディング
        if (freeReading != null) {
            setFreeReading(freeReading.equals(FREEREADING));
        }

        // FIRST_SHELF is the default; the switch replaces it for every case except NONE.
        setShelfType(ShelfPage.FIRST_SHELF);

        // sample becomes true only for SAMPLE_SHELF, passed as a string through setSample.
        switch (shelfType) {
            case DOWNLOAD_SHELF:
                this.setSample("false");
                setShelfType(ShelfPage.DOWNLOAD_SHELF);
                break;
            case SAMPLE_SHELF:
                this.setSample("true");
                setShelfType(ShelfPage.SAMPLE_SHELF);
                break;
            case FREE_READING:
                this.setSample("false");
                setShelfType(ShelfPage.FREE_READING);
                break;
            case MULTIPLE_DOWNLOAD_SHELF:
                this.setSample("false");
                setShelfType(ShelfPage.MULTIPLE_DOWNLOAD_SHELF);
                break;
            default:
                this.setSample("false");
                break;
        }

    }

    /**
     * 巻数の取得
     *
     * @return 巻数
     */
    public int getIssue() {
        return this.issue;
    }

    /**
     * 注文IDの取得
     *
     * @return 注文ID
     */
    public String getOrderGroup() {
        return mOrderGroup;
    }

    /**
     * サンプルの有無
     *
     * @return サンプルがtrue
     */
    public boolean getSample() {
        return this.sample;
    }

    /**
     * 棚区分の取得
     *
     * @return 棚区分
     */
    public ShelfPage getShelfType() {
        return shelf;
    }

    /**
     * タイトルIDの取得
     *
     * @return タイトルID
     */
    public String getTitleId() {
        return this.titleId;
    }

    /**
     * Volume番号の取得
     *
     * @return Volume番号
     */
    public String getVolNo() {
        return this.volNo;
    }

    /**
     * 無料リーディングの判定
     *
     * @return true/false
     */
    public boolean isFreeReading() {
        return mFreeReading;
    }

    /**
     * 無料リーディングの設定
     */
    public void setFreeReading(Boolean freeReading) {
        // The Boolean is unboxed, so a null argument throws NullPointerException; the constructor
        // only passes non-null values.
        mFreeReading = freeReading;
    }

    /**
     * 巻数を設定
     *
     * @param issue 巻数
     */
    public void setIssue(String issue) {
        try {
            // Non-numeric or null input falls back to 1. For example, "3" stores 3 and "x" stores
            // 1.
            this.issue = Integer.parseInt(issue);
        } catch (NumberFormatException e) {
            this.issue = 1;
        }
    }

    /**
     * 発注グループIDの設定
     *
     * @param orderGroup 注文ID
     */
    public void setOrderGroup(String orderGroup) {
        this.mOrderGroup = orderGroup;
    }

    /**
     * サンプルの有無の設定
     *
     * @param sample サンプルの有無
     */
    public void setSample(String sample) {
        // Only "true", in any letter case, gives true; null and any other text give false.
        this.sample = Boolean.parseBoolean(sample);
    }

    /**
     * 棚区分のセット
     *
     * @param type 棚区分
     */
    public void setShelfType(ShelfPage type) {
        this.shelf = type;
    }

    /**
     * タイトルIDの設定
     *
     * @param titleId タイトルID
     */
    public void setTitleId(String titleId) {
        // Percent-escapes are decoded before storing, for example "a%20b" becomes "a b".
        this.titleId = Uri.decode(titleId);
    }

    /**
     * Volume番号の設定
     *
     * @param volNo Volume番号
     */
    public void setVolNo(String volNo) {
        this.volNo = Uri.decode(volNo);
    }
}
