/*
 * Holds one coupon offer in a shared instance: the coupon mode state and its start date, the title
 * and volume, the offer's name, period, value, unit and price, the regular and discount prices, a
 * label, a comment, a stop flag and two booleans. Setters and getters touch only memory. load
 * reads every field from the coupon preference file, save writes all of them and commits in one
 * batch, and clearSaved overwrites the stored values with defaults. Values that are set but not
 * saved are overwritten by the next load.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;

public class CouponPreference {

    /**
     * Created eagerly, so getInstance returns this object.
     */
    private static CouponPreference instance = new CouponPreference();
    private String couponModeStartDate = "";
    /**
     * 0 is the default both in memory and when nothing is stored.
     */
    private int couponModeState = 0;
    private String titleId = "";
    private String volNo = "";
    private int offerId = 0;
    private String offerName = "";
    private String offerStart = "";
    private String offerEnd = "";
    private int offerValue = 0;

    private int offerUnit = 0;
    private int offerPrice = 0;
    private int price = 0;
    private int discountPrice = 0;
    private String discountEndDate = "";
    private String uiLabel = "";
    private String comment = "";
    private int stopFlg = 0;
    private boolean provisionalUser = false;
    private boolean affState = false;

    private CouponPreference() {

    }


    public static CouponPreference getInstance() {
        if (instance == null) {
            instance = new CouponPreference();
        }

        return instance;
    }



    public void setOfferEnd(String offerEnd) {
        this.offerEnd = offerEnd;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    public void setOfferPrice(int offerPrice) {
        this.offerPrice = offerPrice;
    }

    public void setOfferStart(String offerStart) {
        this.offerStart = offerStart;
    }


    public void setOfferUnit(int offerUnit) {
        this.offerUnit = offerUnit;
    }

    public void setOfferValue(int offerValue) {
        this.offerValue = offerValue;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProvisionalUser(boolean provisionalUser) {
        this.provisionalUser = provisionalUser;
    }

    public void setStopFlg(int stopFlg) {
        this.stopFlg = stopFlg;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public void setUiLabel(String uiLabel) {
        this.uiLabel = uiLabel;
    }

    public void setVolNo(String volNo) {
        this.volNo = volNo;
    }

    /**
     * クーポンデータを保存する.
     */
    public void save(Context context) {
        // プリファレンス
        BLPreferenceManager.getInstance().putString("coupon_mode_start_date", couponModeStartDate, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        // Each field goes under its own key. The keys must match those in load and clearSaved, or
        // a saved value would read back as its default.
        BLPreferenceManager.getInstance().putInt("coupon_mode_state", couponModeState, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("title_id", titleId, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("vol_no", volNo, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_id", offerId, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("offer_name", offerName, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("offer_start", offerStart, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("offer_end", offerEnd, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_value", offerValue, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_unit", offerUnit, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_price", offerPrice, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("price", price, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("discount_price", discountPrice, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("discount_end_date", discountEndDate, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("ui_label", uiLabel, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("comment", comment, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("stop_flg", stopFlg, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putBoolean("provisional_user", provisionalUser, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putBoolean("aff_state", affState, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);

        // 保存実行
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
    }

    /**
     * Resets the offer, title and price fields in memory only. The coupon mode state and start
     * date, the provisional-user flag and the aff state keep their values, and storage is
     * unchanged until save or clearSaved.
     */
    public void clear() {

        titleId = "";
        volNo = "";
        offerId = 0;
        offerName = "";
        offerStart = "";
        offerEnd = "";
        offerValue = 0;
        offerUnit = 0;
        offerPrice = 0;
        price = 0;
        discountPrice = 0;
        discountEndDate = "";
        uiLabel = "";
        comment = "";
        stopFlg = 0;
    }

    public boolean isAffState() {
        return affState;
    }

    public String getComment() {
        return comment;
    }

    public String getCouponModeStartDate() {
        return couponModeStartDate;
    }

    public int getCouponModeState() {
        return couponModeState;
    }

    public String getOfferEnd() {
        return offerEnd;
    }

    public int getOfferId() {
        return offerId;
    }

    public String getOfferName() {
        return offerName;
    }

    public String getOfferStart() {
        return offerStart;
    }

    public int getOfferUnit() {
        return offerUnit;
    }

    public int getOfferValue() {
        return offerValue;
    }

    /**
     * クーポンデータを読み込む.
     */
    public void load(Context context) {
        // プリファレンス
        couponModeStartDate = BLPreferenceManager.getInstance().getString("coupon_mode_start_date", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        // Missing keys fall back to the same defaults as the field initializers: empty strings, 0
        // and false. Any value set in memory and not yet saved is overwritten.
        couponModeState = BLPreferenceManager.getInstance().getInt("coupon_mode_state", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        titleId = BLPreferenceManager.getInstance().getString("title_id", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        volNo = BLPreferenceManager.getInstance().getString("vol_no", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerId = BLPreferenceManager.getInstance().getInt("offer_id", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerName = BLPreferenceManager.getInstance().getString("offer_name", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerStart = BLPreferenceManager.getInstance().getString("offer_start", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerEnd = BLPreferenceManager.getInstance().getString("offer_end", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerValue = BLPreferenceManager.getInstance().getInt("offer_value", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerUnit = BLPreferenceManager.getInstance().getInt("offer_unit", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        offerPrice = BLPreferenceManager.getInstance().getInt("offer_price", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        price = BLPreferenceManager.getInstance().getInt("price", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        discountPrice = BLPreferenceManager.getInstance().getInt("discount_price", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        discountEndDate = BLPreferenceManager.getInstance().getString("discount_end_date", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        uiLabel = BLPreferenceManager.getInstance().getString("ui_label", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        comment = BLPreferenceManager.getInstance().getString("comment", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        stopFlg = BLPreferenceManager.getInstance().getInt("stop_flg", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        provisionalUser = BLPreferenceManager.getInstance().getBoolean("provisional_user", false, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        affState = BLPreferenceManager.getInstance().getBoolean("aff_state", false, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
    }

    public int getPrice() {
        return price;
    }

    public boolean isProvisionalUser() {
        return provisionalUser;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getUiLabel() {
        return uiLabel;
    }

    public String getVolNo() {
        return volNo;
    }

    /**
     * Overwrites the stored values with their defaults and commits, leaving the in-memory fields
     * as they are; a later save would write those back.
     */
    public void clearSaved(Context context) {
        // プリファレンス
        BLPreferenceManager.getInstance().putString("coupon_mode_start_date", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("coupon_mode_state", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("title_id", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("vol_no", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_id", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("offer_name", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("offer_start", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("offer_end", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_value", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_unit", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("offer_price", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("price", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("discount_price", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("discount_end_date", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("ui_label", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putString("comment", "", BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        BLPreferenceManager.getInstance().putInt("stop_flg", 0, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
        // aff_state is not among the keys written here, so its stored value stays.
        BLPreferenceManager.getInstance().putBoolean("provisional_user", false, BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);


        // 保存実行
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.COUPON_PREFERENCE);
    }

    public void setAffState(boolean affState) {
        this.affState = affState;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCouponModeStartDate(String couponModeStartDate) {
        this.couponModeStartDate = couponModeStartDate;
    }

    public void setCouponModeState(int couponModeState) {
        this.couponModeState = couponModeState;
    }

    public void setDiscountEndDate(String discountEndDate) {
        this.discountEndDate = discountEndDate;
    }

    public void setDiscountPrice(int discountPrice) {
        this.discountPrice = discountPrice;
    }
}
